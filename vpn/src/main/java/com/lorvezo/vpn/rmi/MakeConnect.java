/*
 * Asks the configured web servers for the connection parameters of a remote endpoint and turns the
 * encrypted XML reply into a MakeConnectResp. A submit builds a form POST from the global settings
 * plus the remote id and an optional bridge id, and sends it through HttpClient. The reply body is
 * decrypted with DesBase64, and a SAX parser then runs with this object as its own handler.
 * startElement writes into the result object that doSubmit creates just before parsing, so the
 * callbacks only work inside a submit. Because result and the element stack are instance fields,
 * one instance should serve one submit at a time, and getResult returns whatever the last submit
 * left.
 */
package com.lorvezo.vpn.rmi;

import com.lorvezo.vpn.Settings;
import com.lorvezo.vpn.entity.WebServer;
import com.lorvezo.vpn.rmi.resp.MakeConnectResp;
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

public class MakeConnect extends DefaultHandler{

    /**
     * The server base and this path are joined as they stand, so a base that already ends in "/"
     * gives a doubled slash.
     */
    private static String InterfaceUrl = "/Win/1.0/MakeConnect";

    /**
     * Kept for the life of the instance; each submit asks it for a new parser.
     */
    private SAXParserFactory factory = SAXParserFactory.newInstance();

    /**
     * startElement pushes each element name and endElement pops it, so the size of the list is the
     * current nesting depth. A new list replaces it before each parse.
     */
    private List<String> elements = null;	//记录元素堆栈
    /**
     * Stays null until a decrypted, non-empty reply is being parsed. It is reset to null when a
     * submit starts and again when a submit throws.
     */
    private MakeConnectResp result = null;

    /**
     * Uses the shared server list from Settings.Variable.webServer.
     */
    public boolean doSubmit(String remoteId, String bridgeId){
        return this.doSubmit(Settings.Variable.webServer, remoteId, bridgeId);
    }

    /**
     * Tries the servers in list order and stops at the first one that returns true. A null or
     * empty list gives false without sending anything. True means a reply was parsed, not that the
     * server accepted the request, so callers still read the result code through getResult().
     */
    public boolean doSubmit(List<WebServer> webServer, String remoteId, String bridgeId) {
        if (webServer == null || webServer.size() < 1) return false;
        for (WebServer record : webServer) {
            //顺测试
            if (this.doSubmit(record.getUrl(), remoteId, bridgeId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Sends one request to a single server base. It returns true only when the HTTP status is
     * successful, the decrypted body is non-empty and parsing finishes without an exception. Every
     * other path returns false with result left null.
     */
    public boolean doSubmit(String webServer, String remoteId, String bridgeId) {
        /* 接口: /Win/1.0/MakeConnect
         *      --method: post
         *      --param: {domain, version, deviceId, platform, terminal, language, account, password, session, remoteId, bridgeId}
         *      --return: xml
         */
        result = null;
        /* 输入条件过滤
         */
        if(StringUtil.isEmpty(webServer, remoteId)){
            // Nothing is sent when isEmpty flags the server base or the remote id; bridgeId is not
            // checked here.
            return false;
        }
        /* 提交服务器判断
         */
        StringBuffer url = new StringBuffer();
        url.append(webServer)
                .append(MakeConnect.InterfaceUrl);
        FormBody.Builder formBodyBuilder = new FormBody.Builder();
        // The domain value is fixed, while version comes from the app constant rather than from a
        // literal.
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
        // An empty bridgeId means the field is left out of the form entirely, not sent blank.
        if (StringUtil.notEmpty(bridgeId)) {
            formBodyBuilder.add("bridgeId", Tools.toString(bridgeId));
        }
        /* 解析返回内容
         * >>通讯超时
         * >>应答格式错误
         * <<处理成功
         */
        Response response = null;
        boolean bRet = false;
        try {
            FormBody formBody = formBodyBuilder.build();
            Request.Builder requestBuilder = new Request.Builder();
            requestBuilder.post(formBody).url(url.toString());
            response = HttpClient.execute(requestBuilder.build());
            // 判断请求是否成功
            if (response.isSuccessful()) {
                // requireNonNull turns a missing body into an exception, which the catch logs and
                // turns into false.
                String body = Objects.requireNonNull(response.body()).string();
                //解密xml
                body = DesBase64.decrypt("DES_KEY_PLACEHOLDER", body);
                // An empty decrypted body skips parsing, which leaves result null and bRet false.
                if (StringUtil.notEmpty(body)) {
                    // Both must exist before parse is called, because startElement and endElement
                    // write into them directly.
                    this.elements = new ArrayList<>();
                    this.result 	= new MakeConnectResp();
                    SAXParser parser = this.factory.newSAXParser();
                    parser.parse(new InputSource(new StringReader(body)), this);
                    // Set only after parse returns, so a SAXException thrown part-way through
                    // reaches the catch with bRet still false.
                    bRet = true;
                }
            }
        } catch (Exception e) {
            //解析异常
            this.result = null;
            // The catch clears result first, so a partly filled response is never exposed through
            // getResult.
            bRet = false;
            LogUtil.e(e);
        }finally {
            // Runs on every path, including when execute threw and response is still null.
            HttpClient.close(response);
        }
        return bRet;
    }

    // 不解析外部实体
    @Override
    public InputSource resolveEntity(String publicId, String systemId) {
        // Any external entity the reply refers to resolves to empty text, so the parser reads
        // nothing beyond the decrypted body.
        return new InputSource(new StringReader(""));
    }

    @Override
    public void startElement(String uri, String localName, String qName,
                             Attributes attributes) throws SAXException {
        // Every element is pushed, whether or not a branch below handles it, so it stays paired
        // with the pop in endElement.
        this.elements.add(qName);
        // Element and attribute names are compared ignoring case. Attributes that match no branch
        // are skipped.
        if(qName.equalsIgnoreCase("root")){
            for(int i=0;i<attributes.getLength();++i){
                String attName	= attributes.getLocalName(i);
                String attValue	= attributes.getValue(i);
                if(attName.equalsIgnoreCase("result")){
                    // Only result is converted to a number; remoteIp and bridgeIp are copied as
                    // text.
                    this.result.result	= Tools.toInt(attValue);
                }
                else if(attName.equalsIgnoreCase("remoteIp")){
                    this.result.remoteIp	= attValue;
                }
                else if(attName.equalsIgnoreCase("bridgeIp")){
                    this.result.bridgeIp	= attValue;
                }
            }
        }
        else if(qName.equalsIgnoreCase("bridge")){
            // A new SSData is made for each bridge element, so a repeated element replaces the
            // earlier one rather than merging with it.
            this.result.bridge	= new MakeConnectResp.SSData();
            for(int i=0;i<attributes.getLength();++i){
                String attName	= attributes.getLocalName(i);
                String attValue	= attributes.getValue(i);
                if(attName.equalsIgnoreCase("obfProt")){
                    this.result.bridge.obfProt	= Tools.toInt(attValue);
                }
                else if(attName.equalsIgnoreCase("obfSecret")){
                    this.result.bridge.obfSecret = attValue;
                }
                else if(attName.equalsIgnoreCase("method")){
                    this.result.bridge.method	= attValue;
                }
                else if(attName.equalsIgnoreCase("protocol")){
                    this.result.bridge.protocol	= attValue;
                }
                else if(attName.equalsIgnoreCase("proParam")){
                    this.result.bridge.proParam	= attValue;
                }
                else if(attName.equalsIgnoreCase("obfs")){
                    this.result.bridge.obfs	= attValue;
                }
                else if(attName.equalsIgnoreCase("obfsParam")){
                    this.result.bridge.obfsParam	= attValue;
                }
                else if(attName.equalsIgnoreCase("redirect")){
                    this.result.bridge.redirect	= attValue;
                }
                else if(attName.equalsIgnoreCase("dnsIpV6")){
                    this.result.bridge.dnsIpV6	= attValue;
                }
            }
        }
        else if(qName.equalsIgnoreCase("confuse")){
            // Reads the same attribute set as bridge, but into its own SSData.
            this.result.confuse	= new MakeConnectResp.SSData();
            for(int i=0;i<attributes.getLength();++i){
                String attName	= attributes.getLocalName(i);
                String attValue	= attributes.getValue(i);
                if(attName.equalsIgnoreCase("obfProt")){
                    this.result.confuse.obfProt	= Tools.toInt(attValue);
                }
                else if(attName.equalsIgnoreCase("obfSecret")){
                    this.result.confuse.obfSecret = attValue;
                }
                else if(attName.equalsIgnoreCase("method")){
                    this.result.confuse.method	= attValue;
                }
                else if(attName.equalsIgnoreCase("protocol")){
                    this.result.confuse.protocol	= attValue;
                }
                else if(attName.equalsIgnoreCase("proParam")){
                    this.result.confuse.proParam	= attValue;
                }
                else if(attName.equalsIgnoreCase("obfs")){
                    this.result.confuse.obfs	= attValue;
                }
                else if(attName.equalsIgnoreCase("obfsParam")){
                    this.result.confuse.obfsParam	= attValue;
                }
                else if(attName.equalsIgnoreCase("redirect")){
                    this.result.confuse.redirect	= attValue;
                }
                else if(attName.equalsIgnoreCase("dnsIpV6")){
                    this.result.confuse.dnsIpV6	= attValue;
                }
            }
        }
        else if(qName.equalsIgnoreCase("openvpn")){
            // port is the only numeric attribute; cipher, compact, connect and forward are stored
            // as text.
            this.result.openVPN	= new MakeConnectResp.OpenVPN();
            for(int i=0;i<attributes.getLength();++i){
                String attName	= attributes.getLocalName(i);
                String attValue	= attributes.getValue(i);
                if(attName.equalsIgnoreCase("port")){
                    this.result.openVPN.port	= Tools.toInt(attValue);
                }
                else if(attName.equalsIgnoreCase("cipher")){
                    this.result.openVPN.cipher	= attValue;
                }
                else if(attName.equalsIgnoreCase("compact")){
                    this.result.openVPN.compact	= attValue;
                }
                else if(attName.equalsIgnoreCase("connect")){
                    this.result.openVPN.connect	= attValue;
                }
                else if(attName.equalsIgnoreCase("forward")){
                    this.result.openVPN.forward	= attValue;
                }
            }
        }
        else if(qName.equalsIgnoreCase("shadowvpn")){
            // Only port, secret and forward are read; a repeated element replaces the earlier
            // object.
            this.result.shadowVPN	= new MakeConnectResp.ShadowVPN();
            for(int i=0;i<attributes.getLength();++i){
                String attName	= attributes.getLocalName(i);
                String attValue	= attributes.getValue(i);
                if(attName.equalsIgnoreCase("port")){
                    this.result.shadowVPN.port	= Tools.toInt(attValue);
                }
                else if(attName.equalsIgnoreCase("secret")){
                    this.result.shadowVPN.secret = attValue;
                }
                else if(attName.equalsIgnoreCase("forward")){
                    this.result.shadowVPN.forward	= attValue;
                }
            }
        }
    }

    /**
     * Returns null before any submit, after a failed one, or when the last reply decrypted to
     * nothing.
     */
    public MakeConnectResp getResult(){
        return this.result;
    }

    @Override
    public void endElement(String uri, String localName, String qName)
            throws SAXException {
        // Removes the most recently pushed name; SAX pairs each end event with a start event, so a
        // well-formed reply never empties the list early.
        this.elements.remove(this.elements.size() - 1);
    }
}
