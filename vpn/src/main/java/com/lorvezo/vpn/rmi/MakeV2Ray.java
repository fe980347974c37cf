/*
 * Sends a connection request for one remote node, with an optional bridge, to the configured web
 * servers in turn, and parses the decrypted XML reply into a MakeV2RayResp. The class is its own
 * SAX handler: doSubmit creates a fresh element stack and result just before parsing, the
 * callbacks fill that result, and getResult reads it afterwards. Calls on one instance must not
 * overlap, because the request state lives in these fields.
 */
package com.lorvezo.vpn.rmi;

import com.lorvezo.vpn.Settings;
import com.lorvezo.vpn.entity.WebServer;
import com.lorvezo.vpn.rmi.resp.MakeV2RayResp;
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
 * Asks for a connection to a node: the reply names the protocol and the node, and the text of its
 * data element is the outbound config that V2RayParser reads.
 */
public class MakeV2Ray extends DefaultHandler {

    /**
     * Path appended to each web server's base URL to form the endpoint.
     */
    private static final String InterfaceUrl = "/Win/1.0/MakeV2Ray";

    /**
     * Shared factory; each parse asks it for a new parser.
     */
    private SAXParserFactory factory = SAXParserFactory.newInstance();

    /**
     * Stack of the currently open element names, innermost last; characters checks its top to find
     * text inside data.
     */
    private List<String> elements = null;
    /**
     * Null before the first submit and after any submit that returns false.
     */
    private MakeV2RayResp result = null;

    /**
     * Servers are tried in Settings order and the first success ends the loop; when every server
     * fails, result is null, because each failing path of the inner doSubmit leaves it null.
     */
    public boolean doSubmit(String remoteId, String bridgeId) {
        if (Settings.Variable.webServer == null || Settings.Variable.webServer.size() < 1) return false;
        for (WebServer record : Settings.Variable.webServer) {
            if (this.doSubmit(record.getUrl(), remoteId, bridgeId)) {
                return true;
            }
        }
        return false;
    }

    public boolean doSubmit(String webServer, String remoteId, String bridgeId) {
        // Reset first so an early return or a failure never exposes the previous reply.
        result = null;
        if (StringUtil.isEmpty(webServer, remoteId)) {
            return false;
        }
        StringBuffer url = new StringBuffer();
        // The endpoint is the server's base URL followed by the fixed path above.
        url.append(webServer).append(MakeV2Ray.InterfaceUrl);
        FormBody.Builder formBodyBuilder = new FormBody.Builder();
        formBodyBuilder.add("domain", "SaveVPN");
        formBodyBuilder.add("version", Settings.Constant.appVersion);
        formBodyBuilder.add("deviceId", Tools.toString(Settings.Variable.deviceId));
        formBodyBuilder.add("platform", Tools.toString(Settings.Variable.appPlatform));
        formBodyBuilder.add("terminal", Tools.toString(Settings.Variable.terminal));
        formBodyBuilder.add("language", Tools.toString(Settings.Variable.language));
        formBodyBuilder.add("account", Tools.toString(Settings.Variable.account));
        formBodyBuilder.add("password", Tools.toString(Settings.Variable.password));
        formBodyBuilder.add("session", Tools.toString(Settings.Variable.session));
        formBodyBuilder.add("remoteId", Tools.toString(remoteId));
        // The bridge field is left out entirely when no bridge is given, rather than being sent
        // empty.
        if (StringUtil.notEmpty(bridgeId)) {
            formBodyBuilder.add("bridgeId", Tools.toString(bridgeId));
        }
        Response response = null;
        boolean bRet = false;
        try {
            FormBody formBody = formBodyBuilder.build();
            Request.Builder requestBuilder = new Request.Builder();
            requestBuilder.post(formBody).url(url.toString());
            response = HttpClient.execute(requestBuilder.build());
            if (response.isSuccessful()) {
                // A missing body becomes a NullPointerException, which the catch below turns into
                // false.
                String body = Objects.requireNonNull(response.body()).string();
                // The reply body is encrypted text; it must be decrypted before it can be parsed
                // as XML.
                body = DesBase64.decrypt("DES_KEY_PLACEHOLDER", body);
                if (StringUtil.notEmpty(body)) {
                    // Both must exist before parsing, because startElement and characters write
                    // into them.
                    this.elements = new ArrayList<>();
                    this.result = new MakeV2RayResp();
                    SAXParser parser = this.factory.newSAXParser();
                    parser.parse(new InputSource(new StringReader(body)), this);
                    // True only means the reply parsed; the server's own code is in
                    // result.getResult() and must be checked separately.
                    bRet = true;
                }
            }
        } catch (Exception e) {
            // Drops a result that a failed parse may have partly filled.
            this.result = null;
            bRet = false;
            LogUtil.e(e);
        } finally {
            // Runs on every path, so the response is released whether or not parsing succeeded.
            HttpClient.close(response);
        }
        return bRet;
    }

    public MakeV2RayResp getResult() {
        return this.result;
    }

    // External entities in the response are never loaded.
    @Override
    public InputSource resolveEntity(String publicId, String systemId) {
        return new InputSource(new StringReader(""));
    }

    /**
     * Every element is pushed here and popped in endElement, keeping the stack balanced; only the
     * root element's attributes are read, names are matched case-insensitively, and unknown
     * attributes are ignored.
     */
    @Override
    public void startElement(String uri, String localName, String qName,
                             Attributes attributes) throws SAXException {
        this.elements.add(qName);
        if (qName.equalsIgnoreCase("root")) {
            for (int i = 0; i < attributes.getLength(); ++i) {
                String attName = attributes.getLocalName(i);
                String attValue = attributes.getValue(i);
                if (attName.equalsIgnoreCase("result")) {
                    this.result.setResult(Tools.toInt(attValue));
                } else if (attName.equalsIgnoreCase("session")) {
                    this.result.setSession(attValue);
                } else if (attName.equalsIgnoreCase("app")) {
                    this.result.setApp(attValue);
                } else if (attName.equalsIgnoreCase("remoteIp")) {
                    this.result.setRemoteIp(attValue);
                } else if (attName.equalsIgnoreCase("remotePort")) {
                    this.result.setRemotePort(Tools.toInt(attValue));
                } else if (attName.equalsIgnoreCase("bridgeIp")) {
                    this.result.setBridgeIp(attValue);
                } else if (attName.equalsIgnoreCase("bridgePort")) {
                    this.result.setBridgePort(Tools.toInt(attValue));
                } else if (attName.equalsIgnoreCase("timeZone")) {
                    this.result.setTimeZone(Tools.toInt(attValue));
                } else if (attName.equalsIgnoreCase("serverTime")) {
                    this.result.setServerTime(Tools.toDate(attValue));
                } else if (attName.equalsIgnoreCase("enablePac")) {
                    this.result.setEnablePac(Tools.toBool(attValue));
                } else if (attName.equalsIgnoreCase("enableSsc")) {
                    this.result.setEnableSsc(Tools.toBool(attValue));
                }
            }
        }
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        // SAX may deliver one text node in several chunks, so they are appended; text is kept only
        // while data is the innermost open element, which excludes text inside any child of data.
        if (this.elements.size() > 0 && "data".equalsIgnoreCase(this.elements.get(this.elements.size() - 1))) {
            this.result.getData().append(ch, start, length);
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName)
            throws SAXException {
        // Pops the element that the matching startElement pushed.
        this.elements.remove(this.elements.size() - 1);
    }
}
