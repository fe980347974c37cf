/*
 * Registers an account by posting the account, password and device details to web servers, trying
 * them in turn. Each reply is decrypted and parsed as XML with this object as the SAX handler.
 * Only the result attribute of the root element is kept, as an int that getResult returns, with -1
 * standing for no parsed value.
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

public class UserRegist extends DefaultHandler {
	private static final String InterfaceUrl="/Win/1.0/UserRegist";
	
	private SAXParserFactory factory=SAXParserFactory.newInstance();
	/**
	 * Element-name stack kept by the SAX callbacks, created fresh before each parse.
	 */
	private List<String> elements=null;
	
	/**
	 * Set to -1 at the start of each attempt and on any exception; replaced only when the root
	 * element carries a result attribute.
	 */
	private int result;
	
	public boolean doSubmit(String account,String password){
		// Uses the shared server list from settings.
		return this.doSubmit(Settings.Variable.webServer,account,password);
	}
	
	public boolean doSubmit(List<WebServer>server,String account,String password){
		if(server==null)return false;
		if(server.size()<1)return false;
		for(WebServer srv:server){
			// Success here is only the boolean return, so any reply that parses ends the loop,
			// even if result is still -1.
			if(this.doSubmit(srv.getUrl(),account,password)==true)return true;
		}
		return false;
	}
	
	public boolean doSubmit(String server,String account,String password){
		this.result=-1;
		// An empty server, account or password returns false with result -1 and sends nothing.
		if(StringUtil.isEmpty(server,account,password))return false;
		
		StringBuffer url=new StringBuffer();
		url.append(server).append(InterfaceUrl);

		FormBody.Builder formBodyBuilder=new FormBody.Builder();
		formBodyBuilder.add("domain","SaveVPN");
		formBodyBuilder.add("version",Settings.Constant.appVersion);
		formBodyBuilder.add("deviceId",Tools.toString(Settings.Variable.deviceId));
		formBodyBuilder.add("platform",Tools.toString(Settings.Variable.appPlatform));
		formBodyBuilder.add("terminal",Tools.toString(Settings.Variable.terminal));
		formBodyBuilder.add("language",Tools.toString(Settings.Variable.language));
		formBodyBuilder.add("account",Tools.toString(account));
		formBodyBuilder.add("password",Tools.toString(password));
		
		Response response=null;
		boolean bRet=false;
		try{
		    FormBody formBody=formBodyBuilder.build();
		    Request.Builder requestBuilder=new Request.Builder();
		    requestBuilder.post(formBody).url(url.toString());
		    response=HttpClient.execute(requestBuilder.build());
		    if(response.isSuccessful()){
		    	String xmlString=Objects.requireNonNull(response.body()).string();
		    	// Decrypt before parsing; an empty outcome returns false and leaves result at -1.
		    	xmlString=DesBase64.decrypt("YOUR_DES_KEY", xmlString);
		    	
			    if(StringUtil.notEmpty(xmlString)){
					// Needed before parse because both callbacks dereference it; there is no
					// response object to build here.
					elements=new ArrayList<String>();
					try{
						// Rejects DOCTYPE declarations when supported; an unsupported feature is
						// ignored.
						this.factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl",true);
					}catch(Exception ignored){
					}
					SAXParser parser=this.factory.newSAXParser();
					parser.parse(new InputSource(new StringReader(xmlString)),this);
					// Set after a full parse even when no result attribute was found.
					bRet=true;
			    }
		    }
		}catch(Exception e){
			this.result=-1;
			bRet=false;
			LogUtil.e(e);
		}finally{
			HttpClient.close(response);
		}
		return bRet;
	}

	public int getResult(){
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
					// Converted with Tools.toInt; later root elements with the same attribute
					// overwrite it.
					this.result=Tools.toInt(attValue);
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
