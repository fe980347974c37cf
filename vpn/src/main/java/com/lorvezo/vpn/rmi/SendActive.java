/*
 * Sends an account to an activation endpoint on the configured servers and records the integer
 * result carried by the encrypted XML reply. There is no response object: result is a plain int,
 * set to -1 at the start of each submit and after any exception. startElement overwrites it only
 * when a root element has a result attribute. The list overload tries servers in order until one
 * submit parses a reply.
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

public class SendActive extends DefaultHandler {

    private static final String InterfaceUrl = "/Win/1.0/SendActive";

    /**
     * Supplies a new parser on each submit.
     */
    private SAXParserFactory factory = SAXParserFactory.newInstance();
    private List<String> elements = null;
    /**
     * -1 means no code was read. It is set at the start, set again on an exception, and kept when
     * root has no result attribute.
     */
    private int result;

    public boolean doSubmit(String account) {
        // Uses the shared server list from the settings.
        return doSubmit(Settings.Variable.webServer, account);
    }

    public boolean doSubmit(List<WebServer> server, String account) {
        // A null or empty list gives false without sending anything.
        if (server == null || server.size() < 1) return false;
        for (WebServer record : server) {
            if (this.doSubmit(record.getUrl(), account)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true once a non-empty decrypted reply has been parsed. Only account is checked up
     * front; the server base is used as given.
     */
    public boolean doSubmit(String webServer, String account) {

        this.result		= -1;

        if(StringUtil.isEmpty(account)){
            return false;
        }

        StringBuffer url = new StringBuffer();
        // The base and the path are concatenated with no slash trimming.
        url.append(webServer)
                .append(SendActive.InterfaceUrl);
        FormBody.Builder formBodyBuilder = new FormBody.Builder();
        formBodyBuilder.add("domain", "SaveVPN");
        formBodyBuilder.add("version", Settings.Constant.appVersion);
        formBodyBuilder.add("deviceId", Tools.toString(Settings.Variable.deviceId));
        formBodyBuilder.add("platform", Tools.toString(Settings.Variable.appPlatform));
        formBodyBuilder.add("terminal", Tools.toString(Settings.Variable.terminal));
        formBodyBuilder.add("language", Tools.toString(Settings.Variable.language));
        formBodyBuilder.add("account", Tools.toString(account));
        Response response = null;
        boolean bRet = false;
        try {
            FormBody formBody = formBodyBuilder.build();
            Request.Builder requestBuilder = new Request.Builder();
            requestBuilder.post(formBody).url(url.toString());
            response = HttpClient.execute(requestBuilder.build());
            // 判断请求是否成功
            if (response.isSuccessful()) {
                String body = Objects.requireNonNull(response.body()).string();
                //解密xml
                body = DesBase64.decrypt("DES_KEY_PLACEHOLDER", body);
                if (StringUtil.notEmpty(body)) {
                    // Must be created before parse, because startElement pushes onto it.
                    this.elements = new ArrayList<>();
                    SAXParser parser = this.factory.newSAXParser();
                    parser.parse(new InputSource(new StringReader(body)), this);
                    // True does not mean success on the server side; getResult may still be -1
                    // when root lacks the attribute.
                    bRet = true;
                }
            }
        } catch (Exception e) {
            //解析异常
            this.result = -1;
            // With result reset to -1 just above, a failed submit reports both false and -1.
            bRet = false;
            LogUtil.e(e);
        }finally {
            // Closes the response on every path, even when execute threw before response was
            // assigned.
            HttpClient.close(response);
        }
        return bRet;
    }

    public int getResult(){
        return this.result;
    }

    // 不解析外部实体
    @Override
    public InputSource resolveEntity(String publicId, String systemId) {
        // External entities expand to empty text and are not loaded.
        return new InputSource(new StringReader(""));
    }

    @Override
    public void startElement(String uri, String localName, String qName,
                             Attributes attributes) throws SAXException {
        this.elements.add(qName);
        if(qName.equalsIgnoreCase("root")){
            for(int i=0;i<attributes.getLength();++i){
                String attName	= attributes.getLocalName(i);
                String attValue	= attributes.getValue(i);
                if(attName.equalsIgnoreCase("result")){
                    // Only a result attribute on the root element sets the code; other attributes
                    // and elements are ignored.
                    this.result	= Tools.toInt(attValue);
                }
            }
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName)
            throws SAXException {
        // Pops the name pushed by the matching startElement.
        this.elements.remove(this.elements.size() - 1);
    }
}
