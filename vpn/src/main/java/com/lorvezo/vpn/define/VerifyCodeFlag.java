/*
 * Integer flags telling which flow a verification code is for.
 */
package com.lorvezo.vpn.define;

public class VerifyCodeFlag {

    public static final int UserRegist = 1;
    public static final int FindPasswd = 2;
}
