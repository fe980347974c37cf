/*
 * Logs an account in by posting the account, password and device details to web servers, trying
 * them in turn. Each reply is decrypted and parsed as XML with this object as the SAX handler.
 * Three overloads narrow down: the settings server list, then a given list, then one server. The
 * parsed root attributes, such as session, stop date and connection credentials, fill a
 * UserLoginResp that getResult returns.
 */
package com.lorvezo.vpn.rmi;

import com.lorvezo.vpn.Settings;
import com.lorvezo.vpn.entity.WebServer;
import com.lorvezo.vpn.rmi.resp.UserLoginResp;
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

public class UserLogin extends DefaultHandler {
	private static final String InterfaceUrl="/Win/1.0/UserLogin";
	
	private SAXParserFactory factory=SAXParserFactory.newInstance();
	/**
	 * Element-name stack for the SAX callbacks, rebuilt before every parse.
	 */
	private List<String> elements=null;
	
	/**
	 * Null until a reply is parsed; cleared at each attempt and on any exception.
	 */
	private UserLoginResp result;
	
	public boolean doSubmit(String account,String password){
		// Uses the shared server list from settings.
		return this.doSubmit(Settings.Variable.webServer,account,password);
	}
	
	/**
	 * The first server whose attempt returns true with a result ends the loop; a null or empty
	 * list returns false without a request.
	 */
	public boolean doSubmit(List<WebServer>server,String account,String password){
		if(server==null)return false;
		if(server.size()<1)return false;
		for(WebServer srv:server){
			if(this.doSubmit(srv.getUrl(),account,password)==true&&this.result!=null)return true;
		}
		return false;
	}

	public boolean doSubmit(String server,String account,String password){
		
		result=null;
		
		// Only account and password are checked for emptiness; the server text is used as given.
		if(StringUtil.isEmpty(account,password))return false;
		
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
		    	// Decrypt before parsing; an empty outcome returns false with result null.
		    	xmlString=DesBase64.decrypt("YOUR_DES_KEY", xmlString);
		    	
			    if(StringUtil.notEmpty(xmlString)){
					elements=new ArrayList<String>();
					// Created before parse and prefilled with the credentials that were sent, so
					// they stay in the result. The reply's password attribute goes to vpnPassword,
					// so it cannot overwrite them.
					this.result=new UserLoginResp();
					this.result.account=account;
					this.result.password=password;
					try{
						this.factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl",true);
					}catch(Exception ignored){
					}
					SAXParser parser=this.factory.newSAXParser();
					parser.parse(new InputSource(new StringReader(xmlString)),this);
					// Set only once the parse finishes; an exception lands in the catch, which
					// nulls result.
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
	
	public UserLoginResp getResult(){
		return this.result;
	}
	
	@Override
	public void startElement(String uri,String localName,String qName,Attributes attributes)throws SAXException{
		this.elements.add(qName);
		
		// Only elements named root, compared without case, supply values; absent attributes leave
		// UserLoginResp defaults.
		if(qName.equalsIgnoreCase("root")){
			int iAttCount=attributes.getLength();
			for(int i=0;i<iAttCount;i++){
				String attName=attributes.getLocalName(i);
				String attValue=attributes.getValue(i);
				if(attName.equalsIgnoreCase("result")){
					this.result.result=Tools.toInt(attValue);
				}else if(attName.equalsIgnoreCase("session")){
					this.result.session=attValue;
				}else if(attName.equalsIgnoreCase("lastLogin")){
					// lastLogin and stopdate become dates through Tools.toDate, while session,
					// yourip, phoneNum, isocode and telcode are stored raw.
					this.result.lastLogin=Tools.toDate(attValue);
				}else if(attName.equalsIgnoreCase("stopdate")){
					this.result.stopDate=Tools.toDate(attValue);
				}else if(attName.equalsIgnoreCase("yourip")){
					this.result.yourip=attValue;
				}else if(attName.equalsIgnoreCase("username")){
					// The reply's username maps to vpnAccount, not to the login account.
					this.result.vpnAccount=attValue;
				}else if(attName.equalsIgnoreCase("password")){
					this.result.vpnPassword=attValue;
				}else if(attName.equalsIgnoreCase("phoneNum")){
					this.result.phoneNum=attValue;
				}else if(attName.equalsIgnoreCase("isocode")){
					this.result.isoCode=attValue;
				}else if(attName.equalsIgnoreCase("telcode")){
					this.result.telCode=attValue;
				}else if(attName.equalsIgnoreCase("managedWeb")){
					// managedWeb becomes a boolean through Tools.toBool.
					this.result.managedWeb=Tools.toBool(attValue);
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
