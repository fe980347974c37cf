/*
 * Sends an account name and phone number to the web servers under GetPassword and records the
 * integer result code from the reply. The two-argument doSubmit uses Settings.Variable.webServer;
 * the list overload tries each server in order until one call succeeds. The single-server overload
 * posts the form, decrypts the body with DesBase64 and SAX-parses it, and startElement stores the
 * root's result attribute. getResult() is -1 after a failed call.
 */
package com.lorvezo.vpn.rmi;

import com.lorvezo.vpn.Settings;
import com.lorvezo.vpn.entity.WebServer;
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

public class GetPassword extends DefaultHandler {

    private final static String InterfaceUrl = "/Win/1.0/GetPassword";

    public GetPassword() {
        factory = SAXParserFactory.newInstance();
    }

    /**
     * Convenience entry that uses the globally configured server list.
     */
    public boolean doSubmit(String account, String phoneNum) {
        return doSubmit(Settings.Variable.webServer, account, phoneNum);
    }

    /**
     * Success means a server returned a non-empty body that parsed as XML, not that the request
     * was accepted. Callers read getResult() for the outcome.
     */
    public boolean doSubmit(List<WebServer> server, String account, String phoneNum) {
        if (server == null || server.size() < 1) {
            return false;
        } else {
            for (WebServer record : server) {
                if (doSubmit(record.getUrl(), account, phoneNum)) {
                    return true;
                }
            }
            return false;
        }
    }

    public boolean doSubmit(String webServer, String account, String phoneNum)
    {
        // -1 marks "no code received". It stays -1 if the call fails or the root lacks a result
        // attribute.
        result =  -1;
        
        if (StringUtil.isEmpty(webServer)) {
            return false;
        }

        // The server URL is joined to the path as given: "srv" gives "srv/Win/1.0/GetPassword".
        StringBuffer url = new StringBuffer();
        url.append(webServer)
            .append(InterfaceUrl);

        FormBody.Builder formBodyBuilder = new FormBody.Builder();
        formBodyBuilder.add("domain", "SaveVPN");
        formBodyBuilder.add("version", Settings.Constant.appVersion);
        formBodyBuilder.add("deviceId", Tools.toString(Settings.Variable.deviceId));
        formBodyBuilder.add("platform", Tools.toString(Settings.Variable.appPlatform));
        formBodyBuilder.add("terminal", Tools.toString(Settings.Variable.terminal));
        formBodyBuilder.add("language", Tools.toString(Settings.Variable.language));

        // The account and phone number are the only caller-supplied form fields; the rest come
        // from Settings.
        formBodyBuilder.add("account", Tools.toString(account));
        formBodyBuilder.add("phoneNum", Tools.toString(phoneNum));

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
                    // The stack must exist before parsing because startElement and endElement push
                    // and pop on it.
                    elements = new ArrayList<>();
                    SAXParser parser = factory.newSAXParser();
                    parser.parse(new InputSource(new StringReader(body)), this);
                    // Set even when the root carried no result attribute, so a true return can
                    // still leave result at -1.
                    bRet = true;
                } else {
                    bRet = false;
                }
            } else {
                bRet = false;
            }
        } catch (Exception e) {
            // Any exception, including malformed XML, restores the -1 sentinel.
            result = -1;
            bRet = false;
            LogUtil.e(e);
        } finally {
            HttpClient.close(response);
        }
        return bRet;
    }

    private SAXParserFactory factory = null;

    private List<String> elements = null;
    /**
     * Holds 0 until the first doSubmit call resets it to -1.
     */
    private int result;

    public int getResult() {
        return result;
    }

    // External entities in the response are never loaded.
    @Override
    public InputSource resolveEntity(String publicId, String systemId)
    {
        return new InputSource(new StringReader(""));
    }

    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException
    {
        elements.add(qName);
        // Only the root's result attribute is read, case-insensitively. Other attributes and
        // nested elements are ignored.
        if (qName.equalsIgnoreCase("root")) {
            for (int i = 0; i < attributes.getLength(); i++) {
                String attName = attributes.getLocalName(i);
                String attValue = attributes.getValue(i);
                if (attName.equalsIgnoreCase("result")) {
                    result = Tools.toInt(attValue);
                }
            }
        }
    }

    public void endElement(String uri, String localName, String qName) throws SAXException
    {
        // Pops the name pushed by the matching startElement call.
        elements.remove(elements.size() - 1);
    }
}
