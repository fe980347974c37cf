/*
 * Login reply with an int result code, -1 until set, plus session, last login and stop dates, the
 * client address, phone, account and credential strings, country details and a web management
 * flag.
 */
package com.lorvezo.vpn.rmi.resp;

import java.util.Date;

public class UserLoginResp
{
    public int     result = -1;
    public String  session;
    public Date    lastLogin;
    public Date    stopDate;
    public String  yourip;
    public String  phoneNum;
    public String  account;
    public String  password;
    public String  vpnAccount;
    public String  vpnPassword;
    public String  isoCode;                     // 国别 ISO3166 代码
    public String  telCode;                     // 所在国的电话前缀
    public boolean managedWeb;                  // 网站端是否由服务器管理
}
