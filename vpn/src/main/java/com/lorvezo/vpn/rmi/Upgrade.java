/*
 * Asks each configured web server in turn whether a newer application build exists, posting the
 * device, language and region details. Each reply is decrypted and parsed as XML with this object
 * as the SAX handler. The root element's attributes fill an UpgradeResp with a result code,
 * download url, force flag and version, readable through getResult after doSubmit returns true.
 */
package com.lorvezo.vpn.rmi;

import com.lorvezo.vpn.Settings;
import com.lorvezo.vpn.entity.WebServer;
import com.lorvezo.vpn.rmi.resp.UpgradeResp;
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

public class Upgrade extends DefaultHandler {
	private static final String InterfaceUrl="/Win/1.0/Upgrade";
	
	private SAXParserFactory factory=SAXParserFactory.newInstance();
	/**
	 * Element-name stack for the SAX callbacks, rebuilt before each parse.
	 */
	private List<String> elements=null;
	
	private UpgradeResp result=null;
	
	/**
	 * Server loop: the first attempt returning true with a result wins; a null or empty list
	 * returns false.
	 */
	public boolean doSubmit(){
		if(Settings.Variable.webServer==null)return false;
		if(Settings.Variable.webServer.size()<1)return false;
		for(WebServer server:Settings.Variable.webServer){
			if(this.doSubmit(server.getUrl())==true&&this.result!=null)return true;
		}
		return false;
	}

	/**
	 * The server argument is not checked for emptiness and is joined to the path as given, so a
	 * trailing slash stays in the URL.
	 */
	public boolean doSubmit(String server){
		this.result=null;
		
		StringBuffer url=new StringBuffer();
		url.append(server).append(InterfaceUrl);

		FormBody.Builder formBodyBuilder=new FormBody.Builder();
		formBodyBuilder.add("domain","SaveVPN");
		// version comes from Settings.Constant.appVersion; package and channel are fixed values
		// rather than parameters.
		formBodyBuilder.add("version",Settings.Constant.appVersion);
		formBodyBuilder.add("deviceId",Tools.toString(Settings.Variable.deviceId));
		formBodyBuilder.add("platform",Tools.toString(Settings.Variable.appPlatform));
		formBodyBuilder.add("terminal",Tools.toString(Settings.Variable.terminal));
		formBodyBuilder.add("language",Tools.toString(Settings.Variable.language));
		formBodyBuilder.add("package","com.lorvezo.jfx.SaveVPN");
		formBodyBuilder.add("channel","Official");
		formBodyBuilder.add("isoCode",Tools.toString(Settings.Variable.isoCode));
		
		Response response=null;
		boolean bRet=false;
		try{
			FormBody formBody=formBodyBuilder.build();
			Request.Builder requestBuilder=new Request.Builder();
			requestBuilder.post(formBody).url(url.toString());
		    response=HttpClient.execute(requestBuilder.build());
		    if(response.isSuccessful()){
		    	String xmlString=Objects.requireNonNull(response.body()).string();
		    	// Decrypt before parsing; an empty outcome leaves result null and returns false.
		    	xmlString=DesBase64.decrypt("YOUR_DES_KEY", xmlString);
		    	
			    if(StringUtil.notEmpty(xmlString)){
					elements=new ArrayList<String>();
					// Must be set before parse, because startElement writes into its fields.
					this.result=new UpgradeResp();
					
					try{
						// Rejects DOCTYPE declarations when supported; an unsupported feature is
						// ignored.
						this.factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl",true);
					}catch(Exception ignored){
					}
					SAXParser parser=this.factory.newSAXParser();
					parser.parse(new InputSource(new StringReader(xmlString)),this);
					// Only reached after a full parse; a parse failure goes to the catch and
					// clears result.
					bRet=true;
			    }
		    }
		}catch(Exception e){
			this.result=null;
			bRet=false;
			LogUtil.e(e);
		}finally{
			// Called on every path, with a null response when execute threw.
			HttpClient.close(response);
		}
		return bRet;
	}
	
	public UpgradeResp getResult(){
		return this.result;
	}
	
	@Override
	public void startElement(String uri,String localName,String qName,Attributes attributes)throws SAXException{
		this.elements.add(qName);
		
		if(qName.equalsIgnoreCase("root")){
			int iAttCount=attributes.getLength();
			for(int i=0;i<iAttCount;i++){
				String attName=attributes.getLocalName(i);
				String attValue=attributes.getValue(i);
				if(attName.equalsIgnoreCase("result")){
					// result becomes an int, version a double and force a boolean through Tools;
					// url is kept untrimmed. Attributes that are absent leave UpgradeResp
					// defaults.
					this.result.result=Tools.toInt(attValue);
				}else if(attName.equalsIgnoreCase("url")){
					this.result.url=Tools.toString(attValue);
				}else if(attName.equalsIgnoreCase("force")){
					this.result.force=Tools.toBool(attValue);
				}else if(attName.equalsIgnoreCase("version")){
					this.result.version=Tools.toDouble(attValue);
				}
			}
		}
	}

	@Override
	public void endElement(String uri,String localName,String qName)throws SAXException{
		// Pops the name pushed by the matching startElement.
		this.elements.remove(this.elements.size()-1);
	}
}
