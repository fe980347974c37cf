/*
 * Asks the configured web servers for delay measurements of given hosts and collects them into a
 * map from host to delay. The three-argument doSubmit tries each server in list order and stops at
 * the first that yields a parsed map. The per-server call posts the form, decrypts the reply and
 * SAX-parses it with this object as handler, and startElement adds one entry per ping element.
 */
package com.lorvezo.vpn.rmi;

import com.lorvezo.vpn.Settings;
import com.lorvezo.vpn.Settings.Variable;
import com.lorvezo.vpn.entity.WebServer;
import com.lorvezo.vpn.utils.DesBase64;
import com.lorvezo.vpn.utils.HttpClient;
import com.lorvezo.vpn.utils.LogUtil;
import com.lorvezo.vpn.utils.StringUtil;
import com.lorvezo.vpn.utils.Tools;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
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
 * 服务器ping结果
 */
public class ServerPing extends DefaultHandler
{
	
	/*##########################################################################*/
	//接口地址
	private static final String InterfaceUrl = "/Win/1.0/ServerPing";
	
	/*##########################################################################*/
	private SAXParserFactory factory = SAXParserFactory.newInstance();
	/**
	 * Null until a parse starts and reset to null on any exception. The per-server doSubmit
	 * returns whether it is non-null, so a reply with no ping elements still succeeds with an
	 * empty map.
	 */
	private Map<String, Long> resp = null;
	private List<String> elements = null;  //元素堆栈
	/**
	 * Host from the most recent host attribute; it carries over from one ping element to the next.
	 */
	private String host = null;			   //Host
	
	/*##########################################################################*/
	public ServerPing()
	{
		//构造函数
	}

	/**
	 * 发起请求
	 * @param remoteId 云端id
	 * @param hosts 检测节点
	 * @return 发起
	 */
	public boolean doSubmit( String remoteId, String hosts )
	{
		//参数检查
		if( Variable.webServer == null )
			return false;
		// A null or empty server list returns false without sending a request.
		if( Variable.webServer.size() < 1 )
			return false;
		
		//逐个请求
		for( WebServer record : Variable.webServer )
			if( doSubmit( record.getUrl(), remoteId, hosts ) )
				return true;
		
		//请求服务失败
		return false;		
	}
	
	/**
	 * 发起请求
	 * @param webServer Web请求地址
	 * @param remoteId 云端id
	 * @param hosts 检测节点
	 * @return 发起
	 */
	public boolean doSubmit( String webServer, String remoteId, String hosts )
	{
		//准备数据
		resp = null;
		// resp is cleared first so a failed attempt returns false and getResult never shows an
		// earlier server's map.
		StringBuffer url = new StringBuffer();
	
		//组包
		url.append(webServer).append(InterfaceUrl);

		FormBody.Builder formBodyBuilder = new FormBody.Builder();
		formBodyBuilder.add("domain", "SaveVPN");		
		formBodyBuilder.add("version", Settings.Constant.appVersion );
		formBodyBuilder.add("deviceId", Tools.toString(Variable.deviceId));
		formBodyBuilder.add("platform", Tools.toString(Variable.appPlatform));
		formBodyBuilder.add("terminal", Tools.toString(Variable.terminal));
		formBodyBuilder.add("language", Tools.toString(Variable.language));
		// remoteId is sent under the hostId field, and hosts under hosts.
		formBodyBuilder.add("hostId", Tools.toString(remoteId));
		formBodyBuilder.add("hosts", Tools.toString(hosts));

		//发起请求
		Response response = null;
		
		try
		{
			//组包
			FormBody formBody = formBodyBuilder.build();
			Request.Builder requestBuilder = new Request.Builder();		
			requestBuilder.post(formBody).url(url.toString());
			
			//发起请求
			response = HttpClient.execute( requestBuilder.build(), 0, 180 );
			
			//解析数据
			if( response.isSuccessful() )
			{
				//取服务数据
				String body = Objects.requireNonNull( response.body() ).string();
				body = DesBase64.decrypt("YOUR_DES_KEY_HERE", body);

				//解析
				if( StringUtil.notEmpty( body ) )
				{
					//创建存储器
					elements = new ArrayList<String>();
					// The map is created only once the body decrypts to non-empty text; an empty
					// body leaves it null and the call returns false.
					resp = new HashMap<String, Long>();
					
					//解析
					SAXParser parser = factory.newSAXParser();
					parser.parse( new InputSource( new StringReader( body ) ), this );
				}
			}	
		}
		catch( Exception e )
		{
			//失败
			resp = null;
			
			//记录日志
			LogUtil.e(e);
		}
		finally
		{
			//关闭回话
			HttpClient.close( response );
		}
		
		return resp != null;		
	}
	
	/**
	 * 取请求结果
	 * @return 结果
	 */
	public Map<String, Long> getResult()
	{
		return resp;
	}

	@Override
	public InputSource resolveEntity(String publicId, String systemId)
	{
		//禁止加载外部实体
		return new InputSource( new StringReader( "" ) );
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException 
	{
		//元素入栈
		elements.add( qName );
		
		//ping节点
		if( qName.equalsIgnoreCase("ping") )
		{
			//读取属性
			for( int i=0; i<attributes.getLength(); ++i )
			{
				//读取属性
				String attName = attributes.getLocalName(i);
				// delay is stored under whatever host holds when delay is read, so an entry is
				// keyed by its own element only when host is read before delay; for example host a
				// then delay 30 stores a mapped to 30.
				String attValue = attributes.getValue(i);
				
				//返回结果
				if( attName.equalsIgnoreCase( "host" ) )
					host = attValue;
				else if( attName.equalsIgnoreCase( "delay" ) )
					resp.put( host, Tools.toLong( attValue ) );
			}
		}
	}

	/**
	 * Pops the name pushed by startElement, so the stack holds only the elements still open.
	 */
	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException 
	{
		//元素出栈
		elements.remove( elements.size() - 1 );
	}
}
