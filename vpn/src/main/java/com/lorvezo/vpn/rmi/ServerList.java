/*
 * Fetches the service list from the configured web servers and builds a ServiceListResp from the
 * decrypted XML reply. The no-argument doSubmit tries each entry of Variable.webServer until one
 * request succeeds and leaves a result. The per-server doSubmit posts the client form, decrypts
 * the body and SAX-parses it with this object as handler. startElement and endElement share the
 * fields server, node and the two index counters: an opening private, traffic, bridge or server
 * element starts a Server, each node element inside it builds one node, and the closing tags file
 * them into result.
 */
package com.lorvezo.vpn.rmi;

import com.lorvezo.vpn.Settings;
import com.lorvezo.vpn.Settings.Variable;
import com.lorvezo.vpn.entity.WebServer;
import com.lorvezo.vpn.rmi.resp.ServiceListResp;
import com.lorvezo.vpn.rmi.resp.ServiceListResp.NodeBase;
import com.lorvezo.vpn.rmi.resp.ServiceListResp.PrivateNode;
import com.lorvezo.vpn.rmi.resp.ServiceListResp.PublicNode;
import com.lorvezo.vpn.rmi.resp.ServiceListResp.RelayNode;
import com.lorvezo.vpn.rmi.resp.ServiceListResp.Server;
import com.lorvezo.vpn.rmi.resp.ServiceListResp.ServerType;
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
 * 取服务列表(XML格式)
 */
public class ServerList extends DefaultHandler
{

	/*##########################################################################*/
	//接口地址
	private static final String InterfaceUrl = "/Win/1.0/ServerList";
	
	/*##########################################################################*/
	private SAXParserFactory factory = SAXParserFactory.newInstance();
	/**
	 * Filled by the SAX callbacks during a parse; it is null before one, after any exception, and
	 * when the decrypted body is empty.
	 */
	private ServiceListResp result = null;
	private List<String> elements = null;  //元素堆栈
	/**
	 * Server being filled between its opening and closing tags; null when none has opened yet or
	 * when a server element had an unknown type, which makes node and closing-tag handling skip
	 * it.
	 */
	private Server server = null;
	/**
	 * Node built by the last node element; endElement adds it to the current server when that
	 * element closes.
	 */
	private NodeBase node = null;
	/**
	 * Running counters for node and server indexes; doSubmit does not reset them, so numbering
	 * continues across parses on the same instance.
	 */
	private int nodeIndex = 0;
	private int serverIndex = 0;
	
	/*##########################################################################*/
	public ServerList()
	{
		//构造函数
	}

	/**
	 * 发起请求
	 * @return 发起
	 */
	public boolean doSubmit()
	{
		//参数检查
		if( Variable.webServer == null )
			return false;
		// A null or empty list sends nothing and returns false. Otherwise servers are tried in
		// list order, and an entry counts only when its call returns true and result is non-null;
		// any other outcome falls through to the next entry.
		if( Variable.webServer.size() < 1 )
			return false;
		
		//逐个请求
		for( WebServer record : Variable.webServer )
			if( doSubmit( record.getUrl() ) )
				if( result != null )
					return true;
		
		//请求服务失败
		return false;
	}

	/**
	 * 发起请求
	 * @param webServer Web请求地址
	 * @return 发起
	 */
	public boolean doSubmit( String webServer )
	{
		//准备数据
		result = null;
		// result is cleared first so a failed attempt never leaves an earlier server's list
		// visible through getResult.
		StringBuffer url = new StringBuffer();
	
		//组包
		url.append(webServer).append(InterfaceUrl);

		// Client identity fields go into a POST form; account is added only when it is non-empty.
		FormBody.Builder formBodyBuilder = new FormBody.Builder();
		formBodyBuilder.add("domain", "SaveVPN");		
		formBodyBuilder.add("version", Settings.Constant.appVersion );
		formBodyBuilder.add("deviceId", Tools.toString(Variable.deviceId));
		formBodyBuilder.add("platform", Tools.toString(Variable.appPlatform));
		formBodyBuilder.add("terminal", Tools.toString(Variable.terminal));
		formBodyBuilder.add("language", Tools.toString(Variable.language));
		if( StringUtil.notEmpty( Variable.account ) )
			formBodyBuilder.add("account", Tools.toString(Variable.account));
		
		//发起请求
		Response response = null;
		boolean bRet = false;
		
		try
		{
			//组包
			FormBody formBody = formBodyBuilder.build();
			Request.Builder requestBuilder = new Request.Builder();		
			requestBuilder.post(formBody).url(url.toString());
			
			//发起请求
			response = HttpClient.execute( requestBuilder.build(), 0, 120 );
			
			//解析数据
			if( response.isSuccessful() )
			{
				//取服务数据
				String body = Objects.requireNonNull( response.body() ).string();
				// The reply is decrypted before parsing; an empty decrypted string skips the parse
				// and the call returns false.
				body = DesBase64.decrypt("YOUR_DES_KEY_HERE", body);

				//解析
				if( StringUtil.notEmpty( body ) )
				{
					//创建存储器
					elements = new ArrayList<String>();
					// The stack and result must exist before parse starts, because the callbacks
					// write into them directly.
					result = new ServiceListResp();
					
					//解析
					SAXParser parser = factory.newSAXParser();
					// Parsing is synchronous: every callback below runs inside this call, so
					// result is complete once it returns.
					parser.parse( new InputSource( new StringReader( body ) ), this );
					
					//成功
					bRet = true;
				}
			}	
		}
		catch( Exception e )
		{
			//失败
			result = null;
			// A failure in the middle of parsing discards the partial result, so callers never see
			// a half-built list.
			bRet = false;
			
			//记录日志
			LogUtil.e(e);
		}
		finally
		{
			//关闭回话
			HttpClient.close( response );
		}
		
		return bRet;		
	}
	
	/**
	 * 取请求结果
	 * @return 结果
	 */
	public ServiceListResp getResult()
	{
		return result;
	}

	/**
	 * Every external entity resolves to an empty input, so a DOCTYPE reference in the reply loads
	 * nothing from outside the body.
	 */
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
		
		//根节点
		if( qName.equalsIgnoreCase("root") )
		{
			//读取属性
			for( int i=0; i<attributes.getLength(); ++i )
			{
				//读取属性
				String attName = attributes.getLocalName(i);
				// Root attributes set the result code, route version and ISO code; names are
				// matched ignoring case and any others are ignored.
				String attValue = attributes.getValue(i);
				
				//返回结果
				if( attName.equalsIgnoreCase( "result" ) )
					result.result = Tools.toInt(attValue);
				else if( attName.equalsIgnoreCase( "route" ) )
					result.routeVer = Tools.toInt(attValue);
				else if( attName.equalsIgnoreCase( "isocode" ) )
					result.isoCode = attValue;
			}
		}
		else if( qName.equalsIgnoreCase("private") )
		{
			//新建服务器数据
			server = new Server();
			// private, traffic and bridge each start a server of fixed type. Indexes come from the
			// shared counter in document order: with a fresh counter, private, server, bridge get
			// 0, 1 and 2.
			server.index = serverIndex++;
			server.type = ServerType.plivate;
		}
		else if( qName.equalsIgnoreCase("traffic") )
		{
			//新建服务器数据
			server = new Server();
			server.index = serverIndex++;
			server.type = ServerType.traffic;
		}
		else if( qName.equalsIgnoreCase("bridge") )
		{
			//新建服务器数据
			server = new Server();
			server.index = serverIndex++;
			server.type = ServerType.bridge;
		}
		else if( qName.equalsIgnoreCase("server") )
		{
			//新建服务器数据
			server = new Server();
			// For server elements the type comes from the type attribute; the loop condition stops
			// reading attributes as soon as server becomes null.
			server.index = serverIndex++;
			
			//读取属性
			for( int i=0; server != null && i<attributes.getLength(); ++i )
			{
				//读取属性
				String attName = attributes.getLocalName(i);
				String attValue = attributes.getValue(i);
				
				//设置属性
				if( attName.equalsIgnoreCase( "name" ) )
					server.name = attValue;
				else if( attName.equalsIgnoreCase( "type" ) )
				{
					// An unrecognised type value drops the whole server: server becomes null, its
					// nodes are skipped and its closing tag files nothing.
					if( "domestic".equalsIgnoreCase( attValue ) )
						server.type = ServerType.domestic;
					else if( "overseas".equalsIgnoreCase( attValue ) )
						server.type = ServerType.overseas;
					else if( "private".equalsIgnoreCase( attValue ) )
						server.type = ServerType.plivate;
					else
						server = null;
				}
				else if( attName.equalsIgnoreCase( "code" ) )
					server.code = attValue;
			}
		}
		else if( qName.equalsIgnoreCase("node") )
		{
			//必须先发现服务器
			if( server == null )
				return;
			
			//新建节点数据
			RelayNode relayNode = new RelayNode();
			// Three node variants are filled from the same attributes. The end of this branch
			// keeps the private node for a plivate server, the relay node for a bridge server and
			// the public node for any other type.
			PublicNode publicNode = new PublicNode();
			PrivateNode privateNode = new PrivateNode();
			
			// Public and relay nodes share one index from nodeIndex, and the private node gets
			// none. Seeding code and type from the server means a node without a non-empty code
			// attribute inherits the server's code.
			publicNode.setIndex( nodeIndex++ );
			publicNode.setCode( server.code );
			publicNode.setType( server.type );
			privateNode.setType( server.type );
			relayNode.setCode( server.code );
			relayNode.setType( server.type );
			relayNode.setIndex( publicNode.getIndex() );
			
			//读取属性
			for( int i=0; i<attributes.getLength(); ++i )
			{
				//读取属性
				String attName = attributes.getLocalName(i);
				String attValue = attributes.getValue(i);
				
				//设置属性
				if( attName.equalsIgnoreCase( "id" ) )
				{
					//做非空检测
					if( StringUtil.notEmpty( attValue ) )
					{
						// Empty id, name, comment and code values are skipped so the seeded or
						// earlier values stay.
						privateNode.setHostId( attValue );
						publicNode.setHostId( attValue );
						relayNode.setHostId( attValue );
					}
				}
				else if( attName.equalsIgnoreCase( "ip" ) )
					privateNode.setIpAddr( attValue );
				else if( attName.equalsIgnoreCase( "name" ) )
				{
					//做非空检测
					if( StringUtil.notEmpty( attValue ) )
					{
						privateNode.setName( attValue );
						publicNode.setName( attValue );
						relayNode.setName( attValue );
					}
				}
				else if( attName.equalsIgnoreCase( "comment" ) )
				{
					if( StringUtil.notEmpty( attValue ) )
					{
						privateNode.setComment( attValue );
						publicNode.setComment( attValue );
						relayNode.setComment( attValue );
					}	
				}
				else if( attName.equalsIgnoreCase( "expire" ) )
					privateNode.setExpire( Tools.toLong(attValue) );
				else if( attName.equalsIgnoreCase( "code" ) )
				{
					//做非空检测
					if( StringUtil.notEmpty( attValue ) )
					{
						privateNode.setCode( attValue );
						publicNode.setCode( attValue );
						relayNode.setCode( attValue );
					}
				}
				else if( attName.equalsIgnoreCase( "load" ) )
				{
					// ip and expire go only to the private node, load and ping settings only to
					// the public and relay nodes, and the brge attributes only to the relay node.
					publicNode.setLoad( Tools.toDouble( attValue ) );
					relayNode.setLoad( Tools.toDouble( attValue ) );
				}
				else if( attName.equalsIgnoreCase( "pingHost" ) )
				{
					//做非空检测
					if( StringUtil.notEmpty( attValue ) )
					{
						publicNode.setPingHost( attValue );
						relayNode.setPingHost( attValue );
					}
				}
				else if( attName.equalsIgnoreCase( "pingPort" ) )
				{
					publicNode.setPingPort( Tools.toInt( attValue ) );
					relayNode.setPingPort( publicNode.getPingPort() );
				}
				else if( attName.equalsIgnoreCase( "bridgeable" ) )
				{
					publicNode.setBridgeable( Tools.toBool(attValue) );
					relayNode.setBridgeable( publicNode.isBridgeable() );
				}
				else if( attName.equalsIgnoreCase( "brgeId" ) )
					relayNode.setBrgeId( attValue );
				else if( attName.equalsIgnoreCase( "brgeIso" ) )
					relayNode.setBrgeIso( attValue );
				else if( attName.equalsIgnoreCase( "brgeName" ) )
					relayNode.setBrgeName( attValue );
			}
			
			//设置节点
			if( server.type == ServerType.plivate )
				node = privateNode;
			else if( server.type == ServerType.bridge )
				node = relayNode;
			else
				node = publicNode;
		}
	}

	/**
	 * Runs for every closing tag: it pops the stack, then files the current node or server by tag
	 * name. A closing server tag of plivate type replaces privateServer, and any other type is
	 * appended to publicServer.
	 */
	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException 
	{
		//元素出栈
		elements.remove( elements.size() - 1 );
		
		//必须先发现服务器
		if( server == null )
			return;

		//审核模式下不显示中国内地、香港、台湾
		boolean isFiltered = ( "CN".equalsIgnoreCase( server.code ) );
		// In review mode a server coded CN, HK or TW, in any case, is hidden: every closing tag
		// returns here, so neither its nodes nor the server itself reach result.
		if( !isFiltered )
			isFiltered = ( "HK".equalsIgnoreCase( server.code ) );
		if( !isFiltered )
			isFiltered = ( "TW".equalsIgnoreCase( server.code ) );
		if( Variable.isReview && isFiltered )
			return;		
		
		// A node is filtered again by its own code, which can differ from the server's. For
		// example, in review mode a server coded US with a node coded CN is kept while that node
		// is dropped.
		if( node != null && "node".equalsIgnoreCase( qName ) )
		{
			//审核模式下不显示中国内地、香港、台湾
			isFiltered = ( "CN".equalsIgnoreCase( node.getCode() ) );
			if( !isFiltered )
				isFiltered = ( "HK".equalsIgnoreCase( node.getCode() ) );
			if( !isFiltered )
				isFiltered = ( "TW".equalsIgnoreCase( node.getCode() ) );
			if( Variable.isReview && isFiltered )
				return;
			
			//添加节点
			server.node.add( node );
		}
		else if( "private".equalsIgnoreCase( qName ) )
		{
			//存储私有服务器
			result.privateServer = server;
		}
		else if( "traffic".equalsIgnoreCase( qName ) )
		{
			//存储流量服务器
			result.trafficServer = server;
		}
		else if( "bridge".equalsIgnoreCase( qName ) )
		{
			//存储桥梁服务器
			result.bridgeServer = server;
		}
		else if( "server".equalsIgnoreCase( qName ) )
		{
			//添加一个服务器
			if( server.type == ServerType.plivate )
				result.privateServer = server;
			else
				result.publicServer.add( server );
		}
	}
}
