package com.lorvezo.vpn.entity;

import lombok.Getter;
import lombok.Setter;

/**
 * A mailbox the profile can be fetched from; protocal is the javax.mail store protocol, e.g. pop3.
 */
@Getter
@Setter
public class MailServer {

    private String protocal;
    private String host;
    private int port;
    /**
     * Starts true; ProfileParser overwrites it from the useSSL attribute.
     */
    private boolean useSSL = true;
    private String account;
    private String password;
}
