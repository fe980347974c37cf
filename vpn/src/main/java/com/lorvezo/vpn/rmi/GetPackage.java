/*
 * Fetches the purchasable catalogue from the web servers and builds a PackageResp. The catalogue
 * holds package kinds, package items, private hosts and payment channels. doSubmit() tries each
 * server in Settings.Variable.webServer until one succeeds. doSubmit(String) posts the device,
 * account, country and client IP fields, decrypts the body with DesBase64 and runs a SAX parse
 * with this object as the handler. startElement recognises element names at any depth and appends
 * one entity per element to the matching list in the result. getResult() holds the catalogue only
 * after a call has returned true.
 */
package com.lorvezo.vpn.rmi;

import com.lorvezo.vpn.Settings;
import com.lorvezo.vpn.entity.PackageItem;
import com.lorvezo.vpn.entity.PackageKind;
import com.lorvezo.vpn.entity.PayChannel;
import com.lorvezo.vpn.entity.PrivateHost;
import com.lorvezo.vpn.entity.WebServer;
import com.lorvezo.vpn.rmi.resp.PackageResp;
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

import org.bouncycastle.util.encoders.Base64;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class GetPackage extends DefaultHandler {

    /**
     * Relative path appended to each server base URL.
     */
    private static final String InterfaceUrl = "/AOS/1.0/GetPackage";

    /**
     * Created when the field is initialised, which is why the constructor does nothing. A new
     * SAXParser is taken from it on every call.
     */
    private SAXParserFactory factory = SAXParserFactory.newInstance();

    public GetPackage() {

    }

    /**
     * Returns false for a null or empty server list. Otherwise returns true at the first server
     * whose call succeeds and false if every server fails.
     */
    public boolean doSubmit() {
        if (Settings.Variable.webServer == null || Settings.Variable.webServer.size() < 1) {
            return false;
        } else {
            for (WebServer record : Settings.Variable.webServer) {
                if (doSubmit(record.getUrl())) {
                    if (result == null) {
                        continue;
                    } else {
                        return true;
                    }
                }
            }
            return false;
        }
    }

    public boolean doSubmit(String webServer) {
        // Cleared up front so a skipped or failed call cannot expose an earlier catalogue.
        result = null;

        if (StringUtil.isEmpty(webServer)) {
            return false;
        }

        StringBuffer url = new StringBuffer(webServer);
        // One trailing slash is removed, so "srv/" gives "srv/AOS/1.0/GetPackage".
        if (webServer.endsWith("/")) {
            url.deleteCharAt(url.length() - 1);
        }
        url.append(InterfaceUrl);

        FormBody.Builder formBodyBuilder = new FormBody.Builder();

        formBodyBuilder.add("domain", Tools.toString("SaveVPN"));
        // The version field is a fixed literal here, not Settings.Constant.appVersion.
        formBodyBuilder.add("version", Tools.toString("4.0"));
        formBodyBuilder.add("deviceId", Tools.toString(Settings.Variable.deviceId));
        formBodyBuilder.add("platform", Tools.toString(Settings.Variable.appPlatform));
        formBodyBuilder.add("terminal", Tools.toString(Settings.Variable.terminal));
        formBodyBuilder.add("language", Tools.toString(Settings.Variable.language));

        // Beyond the common device fields, this request sends the account, the stored ISO code and
        // the public IP taken from Settings.Variable.
        formBodyBuilder.add("account", Tools.toString(Settings.Variable.account));
        formBodyBuilder.add("isoCode", Tools.toString(Settings.Variable.isoCode));
        formBodyBuilder.add("clientIp", Tools.toString(Settings.Variable.publicIp));

        Response response = null;
        
        boolean bRet = false;
        try {
            FormBody formBody = formBodyBuilder.build();

            Request.Builder requestBuilder = new Request.Builder();
            requestBuilder.post(formBody).url(url.toString());

            response = HttpClient.execute(requestBuilder.build());
            if (response.isSuccessful()) {
                // A missing body makes requireNonNull throw, and the catch turns that into a false
                // return.
                String body = Objects.requireNonNull(response.body()).string();
                body = DesBase64.decrypt("DES_KEY_PLACEHOLDER", body);
                if (StringUtil.notEmpty(body)) {
                    // Result and stack are created just before parse because every callback adds
                    // to them; the lists they fill must exist on a new PackageResp.
                    elements = new ArrayList<>();
                    result = new PackageResp();
                    SAXParser parser = factory.newSAXParser();
                    parser.parse(new InputSource(new StringReader(body)), this);
                    bRet = true;
                } else {
                    bRet = false;
                }
            } else {
                bRet = false;
            }
        } catch (Exception e) {
            // A parse failure partway through drops the partly built catalogue, so getResult()
            // returns null instead of a truncated list.
            result = null;
            bRet = false;
            LogUtil.e(e);
        } finally {
            // Called on every path, with response still null if execute threw.
            HttpClient.close(response);
        }
        return bRet;
    }

    /**
     * Stack of open element names. startElement pushes and endElement pops, so during a parse its
     * size is the current nesting depth.
     */
    private List<String> elements = null;
    private PackageResp result = null;

    public PackageResp getResult() {
        return result;
    }

    // External entities in the response are never loaded.
    @Override
    public InputSource resolveEntity(String publicId, String systemId) {
        return new InputSource(new StringReader(""));
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        // The name is pushed before any branching, so every element, recognised or not, gets a
        // matching pop in endElement.
        elements.add(qName);
        // On the root element, only the result attribute is read, and it is parsed as a long.
        if (qName.equalsIgnoreCase("root")) {
            for (int i = 0; i < attributes.getLength(); i++) {
                String attName = attributes.getLocalName(i);
                String attValue = attributes.getValue(i);
                if (attName.equalsIgnoreCase("result")) {
                    result.result = Tools.toLong(attValue);
                }
            }
        } else if (qName.equalsIgnoreCase("kind")) {
            PackageKind item = new PackageKind();
            for (int i = 0; i < attributes.getLength(); i++) {
                String attName = attributes.getLocalName(i);
                String attValue = attributes.getValue(i);
                if (attName.equalsIgnoreCase("id")) {
                    item.setId(Tools.toByte(attValue));
                } else if (attName.equalsIgnoreCase("name")) {
                    item.setName(Tools.toString(attValue));
                } else if (attName.equalsIgnoreCase("ishot")) {
                    item.setHot(Tools.toBool(attValue));
                }
            }
            result.kinds.add(item);
        } else if (qName.equalsIgnoreCase("package")) {
            // Attribute names match case-insensitively, so "hotflag" also sets the hot flag.
            // Numeric fields go through the Tools converters, and attributes not listed here are
            // ignored.
            PackageItem item = new PackageItem();
            for (int i = 0; i < attributes.getLength(); i++) {
                String attName = attributes.getLocalName(i);
                String attValue = attributes.getValue(i);
                if (attName.equalsIgnoreCase("id")) {
                    item.setId(Tools.toString(attValue));
                } else if (attName.equalsIgnoreCase("kind")) {
                    item.setKind(Tools.toByte(attValue));
                } else if (attName.equalsIgnoreCase("purchase")) {
                    item.setPurchase(Tools.toString(attValue));
                } else if (attName.equalsIgnoreCase("subscribe")) {
                    item.setSubscribe(Tools.toString(attValue));
                } else if (attName.equalsIgnoreCase("quantity")) {
                    item.setQuantity(Tools.toLong(attValue));
                } else if (attName.equalsIgnoreCase("units")) {
                    item.setUnits(Tools.toInt(attValue));
                } else if (attName.equalsIgnoreCase("hotFlag")) {
                    item.setHotFlag(Tools.toBool(attValue));
                } else if (attName.equalsIgnoreCase("name")) {
                    item.setName(Tools.toString(attValue));
                } else if (attName.equalsIgnoreCase("description")) {
                    item.setDesc(Tools.toString(attValue));
                } else if (attName.equalsIgnoreCase("price")) {
                    item.setPrice(Tools.toDouble(attValue));
                } else if (attName.equalsIgnoreCase("validUnit")) {
                    item.setValidUnit(Tools.toByte(attValue));
                } else if (attName.equalsIgnoreCase("validValue")) {
                    item.setValidValue(Tools.toLong(attValue));
                } else if (attName.equalsIgnoreCase("currency")) {
                    // The currency value is trimmed, so " USD " is stored as "USD".
                    item.setCurrency(Tools.toString(attValue).trim());
                }
            }
            result.items.add(item);
        } else if (qName.equalsIgnoreCase("host")) {
            // Host prices for the monthly, quarterly, semiannual and yearly periods are stored as
            // doubles. priority is parsed as an int.
            PrivateHost item = new PrivateHost();
            for (int i = 0; i < attributes.getLength(); i++) {
                String attName = attributes.getLocalName(i);
                String attValue = attributes.getValue(i);
                if (attName.equalsIgnoreCase("id")) {
                    item.setId(Tools.toString(attValue));
                } else if (attName.equalsIgnoreCase("location")) {
                    item.setLocation(Tools.toString(attValue));
                } else if (attName.equalsIgnoreCase("isoCode")) {
                    item.setIsoCode(Tools.toString(attValue));
                } else if (attName.equalsIgnoreCase("monthly")) {
                    item.setMonthly(Tools.toDouble(attValue));
                } else if (attName.equalsIgnoreCase("quarterly")) {
                    item.setQuarterly(Tools.toDouble(attValue));
                } else if (attName.equalsIgnoreCase("semiannually")) {
                    item.setSemiannually(Tools.toDouble(attValue));
                } else if (attName.equalsIgnoreCase("yearly")) {
                    item.setYearly(Tools.toDouble(attValue));
                } else if (attName.equalsIgnoreCase("priority")) {
                    item.setPriority(Tools.toInt(attValue));
                } else if (attName.equalsIgnoreCase("currency")) {
                    item.setCurrency(Tools.toString(attValue).trim());
                } else if(attName.equalsIgnoreCase("desc")) {
                    item.setDesc(Tools.toString(attValue));
                }
            }
            result.hosts.add(item);
        } else if (qName.equalsIgnoreCase("channel")) {
            PayChannel channel = new PayChannel();
            for (int i = 0; i < attributes.getLength(); i++) {
                String attName = attributes.getLocalName(i);
                String attValue = attributes.getValue(i);
                if (attName.equalsIgnoreCase("id")) {
                    channel.setId(Tools.toString(attValue));
                } else if (attName.equalsIgnoreCase("payName")) {
                    channel.setPayName(Tools.toString(attValue));
                } else if (attName.equalsIgnoreCase("payCode")) {
                    channel.setPayCode(Tools.toString(attValue));
                } else if (attName.equalsIgnoreCase("imgName")) {
                    channel.setImgName(Tools.toString(attValue));
                } else if (attName.equalsIgnoreCase("isoCode")) {
                    channel.setIsoCode(Tools.toString(attValue));
                } else if (attName.equalsIgnoreCase("gateway")) {
                    channel.setGateway(Tools.toString(attValue));
                } else if (attName.equalsIgnoreCase("config") && attValue != null) {
                    byte[] data = Base64.decode(attValue.getBytes());
                    channel.setConfig(new String(data));
                }
            }
            result.channels.add(channel);
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        // Removes the last pushed name, undoing the push made for the matching start tag.
        elements.remove(elements.size() - 1);
    }
}
