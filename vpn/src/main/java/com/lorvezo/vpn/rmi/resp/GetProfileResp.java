/*
 * Bean for a profile reply: a result code, two site strings and three lists of domain, web server
 * and mail server entries. Each list starts empty rather than null. getWebServerUrl turns the web
 * server list into URL strings. webDomain has only a getter, so callers fill it through the
 * returned list, while the other two lists can be swapped through setters.
 */
package com.lorvezo.vpn.rmi.resp;

import com.lorvezo.vpn.entity.MailServer;
import com.lorvezo.vpn.entity.WebDomain;
import com.lorvezo.vpn.entity.WebServer;

import java.util.ArrayList;
import java.util.List;

/**
 * 获取产品的配置信息
 *
 * 包括：邮件服务器，Web服务器，服务器列表
 */
public class GetProfileResp
{
    private int                 result     = -1;
    private String              supportSite;
    private String              standbySite;
    private List<WebDomain>     webDomain  = new ArrayList<>();
    private List<WebServer>     webServer  = new ArrayList<>();
    private List<MailServer>    mailServer = new ArrayList<>();

    /**
     * 产品的常规官网地址
     * @return 返回官网地址
     */
    public List<String> getWebServerUrl()
    {
        // An empty list yields null, not an empty list, so callers must null-check; a null list
        // stored through setWebServer makes this size call throw NullPointerException.
        if( webServer.size() < 1 )
            return null;

        // The local result shadows the result field; one URL is added per WebServer in list order,
        // so two servers give a two-element list.
        List<String> result = new ArrayList<>();
        for (WebServer record : webServer)
            result.add( record.getUrl() );

        return result;
    }

    public int getResult()
    {
        return result;
    }

    public void setResult( int result )
    {
        this.result = result;
    }

    public String getSupportSite()
    {
        return supportSite;
    }

    public void setSupportSite( String supportSite )
    {
        this.supportSite = supportSite;
    }

    public String getStandbySite()
    {
        return standbySite;
    }

    public void setStandbySite( String standbySite )
    {
        this.standbySite = standbySite;
    }

    /**
     * Returns the stored list itself, so additions through it change this response.
     */
    public List<WebDomain> getWebDomain()
    {
        return webDomain;
    }

    public List<WebServer> getWebServer()
    {
        return webServer;
    }

    /**
     * Replaces the list reference outright rather than copying entries into the existing list.
     */
    public void setWebServer( List<WebServer> webServer )
    {
        this.webServer = webServer;
    }

    public List<MailServer> getMailServer()
    {
        return mailServer;
    }

    public void setMailServer( List<MailServer> mailServer )
    {
        this.mailServer = mailServer;
    }
}
