/*
 * Turns profile XML into a GetProfileResp by running the SAX parser with this object as its own
 * handler. doParser puts a fresh response in the shared result field and starts the parse. The
 * parser then calls startElement once per element, which copies root attributes onto the response
 * or appends a new web server, web domain or mail server to its lists. Other element names are
 * passed over, and entries are added in document order whatever their nesting. Because the
 * response lives in a field, calls to doParser on one instance must not overlap.
 */
package com.lorvezo.vpn.parser;

import com.lorvezo.vpn.entity.MailServer;
import com.lorvezo.vpn.entity.WebDomain;
import com.lorvezo.vpn.entity.WebServer;
import com.lorvezo.vpn.rmi.resp.GetProfileResp;
import com.lorvezo.vpn.utils.LogUtil;
import com.lorvezo.vpn.utils.Tools;

import java.io.StringReader;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads the profile XML that GetProfile receives and a "VpnConfig" mail carries:
 * {@code <root result supportSite standbySite>} with {@code <webServer>}, {@code <webDomain>} and
 * {@code <mailServer>} children whose attributes are the entity fields.
 */
public class ProfileParser extends DefaultHandler {

    /**
     * Filled during a parse and returned by doParser; it is null after a failed parse.
     */
    private GetProfileResp result = null;

    /**
     * Returns null when the text is not well-formed XML.
     */
    public GetProfileResp doParser(String xml) {
        // Must exist before parsing starts, because startElement writes into it without a null
        // check.
        result = new GetProfileResp();
        try {
            SAXParserFactory.newInstance().newSAXParser().parse(new InputSource(new StringReader(xml)), this);
        } catch (Exception e) {
            LogUtil.e(e);
            // Any setup or parse failure throws away the partly filled response, so callers never
            // get half a profile.
            result = null;
        }
        return result;
    }

    // External entities are never loaded.
    @Override
    public InputSource resolveEntity(String publicId, String systemId) {
        return new InputSource(new StringReader(""));
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) {
        if (qName.equalsIgnoreCase("root")) {
            // -1 is the fallback handed to toInt when the result attribute is absent.
            result.setResult(Tools.toInt(value(attributes, "result"), -1));
            result.setSupportSite(value(attributes, "supportSite"));
            result.setStandbySite(value(attributes, "standbySite"));
        } else if (qName.equalsIgnoreCase("webServer")) {
            WebServer item = new WebServer();
            item.setServer(value(attributes, "server"));
            // SSL defaults to on when useSSL is not given; the same default applies to web domains
            // and mail servers below.
            item.setUseSSL(Tools.toBool(value(attributes, "useSSL"), true));
            // The entity's own preset port is the fallback, so an absent httpPort keeps whatever
            // WebServer starts with; httpsPort and the WebDomain ports work the same way.
            item.setHttpPort(Tools.toInt(value(attributes, "httpPort"), item.getHttpPort()));
            item.setHttpsPort(Tools.toInt(value(attributes, "httpsPort"), item.getHttpsPort()));
            item.setContext(value(attributes, "context"));
            result.getWebServer().add(item);
        } else if (qName.equalsIgnoreCase("webDomain")) {
            // The url goes through Tools.toString before reaching the constructor, so an absent
            // attribute is not passed in raw.
            WebDomain item = new WebDomain(Tools.toString(value(attributes, "url")));
            item.setUseSSL(Tools.toBool(value(attributes, "useSSL"), true));
            item.setHttpPort(Tools.toInt(value(attributes, "httpPort"), item.getHttpPort()));
            item.setHttpsPort(Tools.toInt(value(attributes, "httpsPort"), item.getHttpsPort()));
            result.getWebDomain().add(item);
        } else if (qName.equalsIgnoreCase("mailServer")) {
            MailServer item = new MailServer();
            item.setProtocal(value(attributes, "protocal"));
            item.setHost(value(attributes, "host"));
            // Unlike the web ports, no fallback is supplied for the mail port.
            item.setPort(Tools.toInt(value(attributes, "port")));
            item.setUseSSL(Tools.toBool(value(attributes, "useSSL"), true));
            item.setAccount(value(attributes, "account"));
            item.setPassword(value(attributes, "password"));
            result.getMailServer().add(item);
        }
    }

    // Attribute names are matched without case, as in the rmi classes.
    private static String value(Attributes attributes, String name) {
        // Scans in attribute order and returns the value of the first name that matches.
        for (int i = 0; i < attributes.getLength(); i++) {
            if (attributes.getLocalName(i).equalsIgnoreCase(name)) {
                return attributes.getValue(i);
            }
        }
        // Null marks an absent attribute; setters receive it as is unless a Tools conversion wraps
        // it.
        return null;
    }
}
