/*
 * Fetches the app's share title, text and link for the current account. The no-server overload
 * tries each configured web server in order until one replies with a non-empty decrypted body. SAX
 * parses that body with this object as handler, and startElement copies the root element's result,
 * title, content and url attributes into a GetShareResp while the element-name stack is pushed and
 * popped. result and elements are instance state reset by each call, so getResult is read after
 * doSubmit and calls must not overlap.
 */
package com.lorvezo.vpn.rmi;

import com.lorvezo.vpn.Settings;
import com.lorvezo.vpn.entity.WebServer;
import com.lorvezo.vpn.rmi.resp.GetShareResp;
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
 * Gets the share text and link of the app.
 */
public class GetShareData extends DefaultHandler {

    /**
     * Appended to the server's base URL to form the endpoint.
     */
    private static final String InterfaceUrl = "/Win/1.0/GetShareData";

    /**
     * One factory per instance; each reply gets its own parser.
     */
    private SAXParserFactory factory = SAXParserFactory.newInstance();
    /**
     * Stack of open element names, pushed in startElement and popped in endElement.
     */
    private List<String> elements = null;
    /**
     * Null until a reply decrypts to a non-empty body; startElement writes into it.
     */
    private GetShareResp result = null;

    public boolean doSubmit() {
        // With no configured servers the call fails at once and result is untouched.
        if (Settings.Variable.webServer == null || Settings.Variable.webServer.size() < 1) {
            return false;
        }
        for (WebServer record : Settings.Variable.webServer) {
            // On failure the next server in list order is tried; the first success ends the loop.
            if (doSubmit(record.getUrl())) {
                return true;
            }
        }
        return false;
    }

    public boolean doSubmit(String webServer) {
        // Cleared first so a failed call never leaves earlier share data readable.
        result = null;

        if (StringUtil.isEmpty(webServer)) {
            return false;
        }

        StringBuffer url = new StringBuffer();
        url.append(webServer).append(InterfaceUrl);

        FormBody.Builder formBodyBuilder = new FormBody.Builder();
        formBodyBuilder.add("domain", "SaveVPN");
        // The app version constant is sent, unlike the fixed "4.0" of the billing and host
        // requests.
        formBodyBuilder.add("version", Settings.Constant.appVersion);
        formBodyBuilder.add("deviceId", Tools.toString(Settings.Variable.deviceId));
        formBodyBuilder.add("platform", Tools.toString(Settings.Variable.appPlatform));
        formBodyBuilder.add("terminal", Tools.toString(Settings.Variable.terminal));
        formBodyBuilder.add("language", Tools.toString(Settings.Variable.language));
        // The account goes with the request, so the link returned can depend on who shares it.
        formBodyBuilder.add("account", Tools.toString(Settings.Variable.account));

        Response response = null;
        boolean bRet = false;
        try {
            FormBody formBody = formBodyBuilder.build();
            Request.Builder requestBuilder = new Request.Builder();
            requestBuilder.post(formBody).url(url.toString());
            response = HttpClient.execute(requestBuilder.build());
            // A non-2xx status returns false with result still null.
            if (response.isSuccessful()) {
                String body = Objects.requireNonNull(response.body()).string();
                // Decryption comes before the empty check; an empty decrypted body returns false.
                body = DesBase64.decrypt("DES_KEY_PLACEHOLDER", body);
                if (StringUtil.notEmpty(body)) {
                    elements = new ArrayList<>();
                    // A fresh response for each reply means fields missing from it never carry
                    // over from an earlier call.
                    result = new GetShareResp();
                    SAXParser parser = factory.newSAXParser();
                    parser.parse(new InputSource(new StringReader(body)), this);
                    // True once parsing ends without an exception, even if the root lacks some
                    // attributes.
                    bRet = true;
                }
            }
        } catch (Exception e) {
            // Network, decryption and parse errors all leave result null.
            result = null;
            bRet = false;
            LogUtil.e(e);
        } finally {
            // Runs on every path so the response is released even after an exception.
            HttpClient.close(response);
        }
        return bRet;
    }

    /**
     * Valid only after doSubmit has returned true.
     */
    public GetShareResp getResult() {
        return result;
    }

    // External entities in the response are never loaded.
    @Override
    public InputSource resolveEntity(String publicId, String systemId) {
        return new InputSource(new StringReader(""));
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        // Every element is pushed, matching the pop in endElement.
        elements.add(qName);
        // Only root is read, with names compared without case, so a reply such as <root result="0"
        // title="t" content="c" url="u"/> fills all four fields.
        if (qName.equalsIgnoreCase("root")) {
            for (int i = 0; i < attributes.getLength(); i++) {
                String attName = attributes.getLocalName(i);
                String attValue = attributes.getValue(i);
                if (attName.equalsIgnoreCase("result")) {
                    // Only the result code is converted; title, content and url are stored as the
                    // raw attribute strings.
                    result.result = Tools.toInt(attValue);
                } else if (attName.equalsIgnoreCase("title")) {
                    result.title = attValue;
                } else if (attName.equalsIgnoreCase("content")) {
                    result.content = attValue;
                } else if (attName.equalsIgnoreCase("url")) {
                    result.url = attValue;
                }
            }
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        // SAX reports nested end tags in order, so the top of the stack is always the closing
        // element.
        elements.remove(elements.size() - 1);
    }
}
