package com.lorvezo.vpn.rmi;

import com.lorvezo.vpn.Settings;
import com.lorvezo.vpn.entity.MailServer;
import com.lorvezo.vpn.entity.WebDomain;
import com.lorvezo.vpn.entity.WebServer;
import com.lorvezo.vpn.rmi.resp.GetProfileResp;
import com.lorvezo.vpn.utils.DesBase64;
import com.lorvezo.vpn.utils.HttpClient;
import com.lorvezo.vpn.utils.LogUtil;
import com.lorvezo.vpn.utils.StringUtil;
import com.lorvezo.vpn.utils.Tools;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.Response;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Gets the product profile: web servers, web domains, mail servers and the support sites.
 */
public class GetProfile extends DefaultHandler {

    private static final String InterfaceUrl = "/Win/1.0/GetProfile";

    private SAXParserFactory factory = SAXParserFactory.newInstance();
    private List<String> elements = null;
    private GetProfileResp result = null;

    public boolean doSubmit(String webServer) {
        result = null;

        if (StringUtil.isEmpty(webServer)) {
            return false;
        }

        StringBuffer url = new StringBuffer();
        url.append(webServer).append(InterfaceUrl);

        FormBody.Builder formBodyBuilder = new FormBody.Builder();
        formBodyBuilder.add("domain", Tools.toString("SaveVPN"));
        formBodyBuilder.add("version", Tools.toString("4.0"));
        formBodyBuilder.add("deviceId", Tools.toString(Settings.Variable.deviceId));
        formBodyBuilder.add("platform", Tools.toString(Settings.Variable.appPlatform));
        formBodyBuilder.add("terminal", Tools.toString(Settings.Variable.terminal));
        formBodyBuilder.add("language", Tools.toString(Settings.Variable.language));

        Response response = null;
        boolean bRet = false;
        try {
            FormBody formBody = formBodyBuilder.build();
            Request.Builder requestBuilder = new Request.Builder();
            requestBuilder.post(formBody).url(url.toString());
            response = HttpClient.execute(requestBuilder.build());
            if (response.isSuccessful()) {
                String body = Objects.requireNonNull(response.body()).string();
                body = DesBase64.decrypt("DES_KEY_PLACEHOLDER", body);
                if (StringUtil.notEmpty(body)) {
                    elements = new ArrayList<>();
                    result = new GetProfileResp();
                    SAXParser parser = factory.newSAXParser();
                    parser.parse(new InputSource(new StringReader(body)), this);
                    bRet = true;
                }
            }
        } catch (Exception e) {
            result = null;
            bRet = false;
            LogUtil.e(e);
        } finally {
            HttpClient.close(response);
        }
        return bRet;
    }

    public GetProfileResp getResult() {
        return result;
    }

    // External entities in the response are never loaded.
    @Override
    public InputSource resolveEntity(String publicId, String systemId) {
        return new InputSource(new StringReader(""));
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        elements.add(qName);
        if (qName.equalsIgnoreCase("root")) {
            for (int i = 0; i < attributes.getLength(); i++) {
                String attName = attributes.getLocalName(i);
                String attValue = attributes.getValue(i);
                if (attName.equalsIgnoreCase("result")) {
                    result.setResult(Tools.toInt(attValue));
                } else if (attName.equalsIgnoreCase("supportSite")) {
                    result.setSupportSite(attValue);
                } else if (attName.equalsIgnoreCase("standbySite")) {
                    result.setStandbySite(attValue);
                }
            }
        } else if (qName.equalsIgnoreCase("webServer")) {
            WebServer item = new WebServer();
            for (int i = 0; i < attributes.getLength(); i++) {
                String attName = attributes.getLocalName(i);
                String attValue = attributes.getValue(i);
                if (attName.equalsIgnoreCase("server")) {
                    item.setServer(attValue);
                } else if (attName.equalsIgnoreCase("useSSL")) {
                    item.setUseSSL(Tools.toBool(attValue));
                } else if (attName.equalsIgnoreCase("httpPort")) {
                    item.setHttpPort(Tools.toInt(attValue));
                } else if (attName.equalsIgnoreCase("httpsPort")) {
                    item.setHttpsPort(Tools.toInt(attValue));
                } else if (attName.equalsIgnoreCase("context")) {
                    item.setContext(attValue);
                }
            }
            result.getWebServer().add(item);
        } else if (qName.equalsIgnoreCase("webDomain")) {
            WebDomain item = new WebDomain(Tools.toString(attributes.getValue("url")));
            for (int i = 0; i < attributes.getLength(); i++) {
                String attName = attributes.getLocalName(i);
                String attValue = attributes.getValue(i);
                if (attName.equalsIgnoreCase("useSSL")) {
                    item.setUseSSL(Tools.toBool(attValue));
                } else if (attName.equalsIgnoreCase("httpPort")) {
                    item.setHttpPort(Tools.toInt(attValue));
                } else if (attName.equalsIgnoreCase("httpsPort")) {
                    item.setHttpsPort(Tools.toInt(attValue));
                }
            }
            result.getWebDomain().add(item);
        } else if (qName.equalsIgnoreCase("mailServer")) {
            MailServer item = new MailServer();
            for (int i = 0; i < attributes.getLength(); i++) {
                String attName = attributes.getLocalName(i);
                String attValue = attributes.getValue(i);
                if (attName.equalsIgnoreCase("protocal")) {
                    item.setProtocal(attValue);
                } else if (attName.equalsIgnoreCase("host")) {
                    item.setHost(attValue);
                } else if (attName.equalsIgnoreCase("port")) {
                    item.setPort(Tools.toInt(attValue));
                } else if (attName.equalsIgnoreCase("useSSL")) {
                    item.setUseSSL(Tools.toBool(attValue));
                } else if (attName.equalsIgnoreCase("account")) {
                    item.setAccount(attValue);
                } else if (attName.equalsIgnoreCase("password")) {
                    item.setPassword(attValue);
                }
            }
            result.getMailServer().add(item);
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        elements.remove(elements.size() - 1);
    }
}
