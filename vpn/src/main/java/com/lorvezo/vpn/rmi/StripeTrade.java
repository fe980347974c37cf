/*
 * Submits a card payment for a package, with token, card number, expiry and cvc, to each
 * configured web server in turn until one answers. Each reply is decrypted and parsed with this
 * object as the SAX handler. Only the result attribute of the root element is kept, in a
 * StripeTradeResp that getResult exposes after doSubmit returns true.
 */
package com.lorvezo.vpn.rmi;

import com.lorvezo.vpn.Settings;
import com.lorvezo.vpn.entity.WebServer;
import com.lorvezo.vpn.rmi.resp.StripeTradeResp;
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

public class StripeTrade extends DefaultHandler {
	private static final String InterfaceUrl="/AOS/1.0/StripeTrade";
	
	private SAXParserFactory factory=SAXParserFactory.newInstance();
	/**
	 * Element-name stack kept by the SAX callbacks; it is created fresh before each parse because
	 * both callbacks dereference it.
	 */
	private List<String> elements=null;
	
	/**
	 * Null until a reply is parsed, and cleared at the start of each attempt and on any exception.
	 */
	private StripeTradeResp result;
	
	/**
	 * Server loop: the first attempt that returns true with a non-null result ends it; a null or
	 * empty list returns false at once.
	 */
	public boolean doSubmit(String packageId,String channel,String token,String card,int year,int month,String cvc){
		if(Settings.Variable.webServer==null)return false;
		if(Settings.Variable.webServer.size()<1)return false;
		for(WebServer server:Settings.Variable.webServer){
			if(this.doSubmit(server.getUrl(), packageId, channel, token, card, year, month, cvc)==true&&this.result!=null)return true;
		}
		return false;
	}
	
	public boolean doSubmit(String server,String packageId,String channel,String token,String card,int year,int month,String cvc){
		this.result=null;
		String account=Settings.Variable.account;
		// Only lower bounds are checked: year 16 or month 0 returns false before any request,
		// while values such as 30 and 12 are sent as given.
		if(year<17)return false;
		if(month<1)return false;
		// Account comes from shared settings; an empty value in it or in any card argument stops
		// the call with result null.
		if(StringUtil.isEmpty(server,packageId,account,channel,token,card,cvc))return false;
		StringBuilder url=new StringBuilder(server);
		// Drops one trailing slash so "x/" yields "x/AOS/1.0/StripeTrade".
		if(server.endsWith("/"))url.deleteCharAt(url.length()-1);
		url.append(InterfaceUrl);
		
		FormBody.Builder formBodyBuilder=new FormBody.Builder();
		formBodyBuilder.add("domain",Tools.toString("SaveVPN"));
		formBodyBuilder.add("version",Tools.toString("4.0"));
		formBodyBuilder.add("deviceId",Tools.toString(Settings.Variable.deviceId));
		formBodyBuilder.add("platform",Tools.toString(Settings.Variable.appPlatform));
		formBodyBuilder.add("terminal",Tools.toString(Settings.Variable.terminal));
		formBodyBuilder.add("language",Tools.toString(Settings.Variable.language));
		formBodyBuilder.add("account",Tools.toString(account));
		formBodyBuilder.add("channel",Tools.toString(channel));
		formBodyBuilder.add("packageId",Tools.toString(packageId));
		formBodyBuilder.add("token",Tools.toString(token));
		formBodyBuilder.add("card",Tools.toString(card));
		formBodyBuilder.add("year",Tools.toString(year));
		formBodyBuilder.add("month",Tools.toString(month));
		formBodyBuilder.add("cvc",Tools.toString(cvc));
		
		Response response=null;
		boolean bRet=false;
		try{
			FormBody formBody=formBodyBuilder.build();
			Request.Builder requestBuilder=new Request.Builder();
			requestBuilder.post(formBody).url(url.toString());
			Request request=requestBuilder.build();
		    response=HttpClient.execute(request);
		    if(response.isSuccessful()){
		    	String xmlString=Objects.requireNonNull(response.body()).string();
		    	// Decrypt first; an empty outcome skips parsing and returns false.
		    	xmlString=DesBase64.decrypt("YOUR_DES_KEY", xmlString);
		    	
			    if(StringUtil.notEmpty(xmlString)){
			    	this.elements=new ArrayList<String>();
			    	// Created before parse because startElement assigns into it.
			    	this.result=new StripeTradeResp();
			    	
					try{
						// Rejects DOCTYPE declarations where the factory supports the feature;
						// otherwise the exception is ignored.
						this.factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl",true);
					}catch(Exception ignored){
					}
					SAXParser parser=this.factory.newSAXParser();
					parser.parse(new InputSource(new StringReader(xmlString)),this);
					// Set only after a complete parse; a parse error goes to the catch, which
					// nulls result.
					bRet=true;
			    }
		    }
		}catch(Exception e){
			this.result=null;
			bRet=false;
			LogUtil.e(e);
		}finally{
			HttpClient.close(response);
		}
		return bRet;
	}
	
	public StripeTradeResp getResult(){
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
					// Stored as a long through Tools.toLong; every other root attribute is
					// ignored.
					this.result.result=Tools.toLong(attValue);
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
