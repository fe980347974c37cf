/*
 * Posts a purchase request for a product to a trade endpoint and reads a numeric result and a URL
 * from the encrypted XML reply. The no-server overload walks Settings.Variable.webServer in order.
 * The per-server overload checks the input, builds the form, sends it, decrypts the body with
 * DesBase64 and SAX-parses it into a PaddleTradeResp that startElement fills in. result and the
 * element stack are instance fields reset on each submit, so one instance handles one submit at a
 * time.
 */
package com.lorvezo.vpn.rmi;

import com.lorvezo.vpn.Settings;
import com.lorvezo.vpn.entity.WebServer;
import com.lorvezo.vpn.rmi.resp.PaddleTradeResp;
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

public class PaddleTrade extends DefaultHandler {

    //接口目录
    private static final String InterfaceUrl = "/Win/1.0/PaddleTrade";

    /**
     * Each submit asks this factory for a new parser.
     */
    private SAXParserFactory factory = SAXParserFactory.newInstance();

    private List<String> elements = null;	//记录元素堆栈
    /**
     * Null unless the last submit finished parsing a non-empty reply.
     */
    private PaddleTradeResp result = null;

    /**
     * Moves to the next server unless a submit returns true and leaves a result; a null or empty
     * list gives false.
     */
    public boolean doSubmit(String product, String channel, byte kind, int total, boolean append) {
        List<WebServer> webServer = Settings.Variable.webServer;
        if (webServer == null || webServer.size() < 1) return false;
        for (WebServer record : webServer) {
            //顺测试
            if (this.doSubmit(record.getUrl(), product, channel, kind, total, append)) {
                if(this.result != null) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns true only after a successful status, a non-empty decrypted body and a parse without
     * exceptions. Any failure returns false and leaves result null.
     */
    public boolean doSubmit(String webServer, String product, String channel, byte kind, int total, boolean append) {
        this.result	= null;
        // Clamps the quantity: 0 or -5 becomes 1, and positive values pass through unchanged.
        if(total < 1){
            total	= 1;
        }
        // The account comes from the settings rather than from a parameter, and an empty one stops
        // the submit below.
        String account	= Settings.Variable.account;
        /* 输入条件过滤
         */
        if(StringUtil.isEmpty(webServer,
                product, account,
                channel)){
            return false;
        }
        /* 获取提交地址
         */
        StringBuilder url	= new StringBuilder(webServer);
        // Removes one trailing slash so that adding the path does not give "//"; a base ending in
        // two slashes keeps one of them.
        if(webServer.endsWith("/")){
            url.deleteCharAt(url.length() - 1);
        }
        url.append(PaddleTrade.InterfaceUrl);
        FormBody.Builder formBodyBuilder = new FormBody.Builder();
        formBodyBuilder.add("domain", Tools.toString("SaveVPN"));
        // The version here is a fixed "4.0", not the app constant.
        formBodyBuilder.add("version", Tools.toString("4.0"));
        formBodyBuilder.add("deviceId", Tools.toString(Settings.Variable.deviceId));
        formBodyBuilder.add("platform", Tools.toString(Settings.Variable.appPlatform));
        formBodyBuilder.add("terminal", Tools.toString(Settings.Variable.terminal));
        formBodyBuilder.add("language", Tools.toString(Settings.Variable.language));
        // kind 4 sends the product as vpsMarket and every other kind sends it as packageId, so the
        // server gets exactly one of the two fields.
        if(kind == 4){
            formBodyBuilder.add("vpsMarket", Tools.toString(product));
        }
        else{
            formBodyBuilder.add("packageId", Tools.toString(product));
        }
        formBodyBuilder.add("account", Tools.toString(account));
        formBodyBuilder.add("channel", Tools.toString(channel));
        formBodyBuilder.add("total", Tools.toString(total));
        // The boolean flag is sent as "1" or "0".
        formBodyBuilder.add("append", append ? "1":"0");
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
                String body = Objects.requireNonNull(response.body()).string();
                //解密xml
                body = DesBase64.decrypt("DES_KEY_PLACEHOLDER", body);
                if (StringUtil.notEmpty(body)) {
                    this.elements = new ArrayList<>();
                    this.result 	= new PaddleTradeResp();
                    SAXParser parser = this.factory.newSAXParser();
                    parser.parse(new InputSource(new StringReader(body)), this);
                    // True even when root has no result attribute; result.result then keeps
                    // whatever default PaddleTradeResp gives it.
                    bRet = true;
                }
            }
        } catch (Exception e) {
            //解析异常
            this.result = null;
            // result was cleared just above, so no partly parsed reply is left behind.
            bRet = false;
            LogUtil.e(e);
        }finally {
            HttpClient.close(response);
        }
        return bRet;
    }

    public PaddleTradeResp getResult(){
        return this.result;
    }

    // 不解析外部实体
    @Override
    public InputSource resolveEntity(String publicId, String systemId) {
        // External entity references expand to empty text instead of being loaded.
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
                    // The result code is parsed as a long, and url is trimmed of surrounding
                    // whitespace.
                    this.result.result	= Tools.toLong(attValue);
                }
                else if(attName.equalsIgnoreCase("url")){
                    this.result.url	= Tools.toString(attValue).trim();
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
