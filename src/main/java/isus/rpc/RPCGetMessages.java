package isus.rpc;

import isus.ProxyInfo;
import isus.Strings;
import isus.UpdateServiceException;
import isus.shared.Tracer;
import isus.shared.UpdateServiceProperties;
import isus.shared.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

public class RPCGetMessages extends RPCObject
{
	private String   m_basedir;
	private String   m_proxyserver;
	private String   m_header = "";
	private UpdateServiceProperties  m_info;
	private boolean  m_log;
	private String   m_currentinstance = "";

	public RPCGetMessages(UpdateServiceProperties  info, boolean log, String header)
	{
		m_log = log;
		m_info = info;
		setHeader(header);
	}


	public void setActiveInstance(String current)
	{
		m_currentinstance = current;
	}

	public String WebQuery(boolean bUsePost, boolean bUseXML)
	{
		String   query       = "";
		String   product     = "P=";
		String   version     = "R=";
		String   language    = "L=";
		String   instance    = "I=";
		String   useXML = "";

		if (bUseXML)
		{
			useXML  = "&xml=YES";
		}
	
		product  += m_info.getProperty("ProductCode");
		
		if (m_currentinstance.length() != 0)
		{
			instance += m_currentinstance;
		}


		// Version and language are looked up with the active instance as the second argument.
		version  += m_info.getProperty("Version", m_currentinstance);
	
		language += m_info.getProperty("Language", m_currentinstance);
	
		// For example, product A, version 1.0, language en, instance "default" and XML on give
		// P=A&R=1.0&L=en&xml=YES.
		query += product;		
		query += "&";

		query += version;
		query += "&";
		query += language;

		// the default instance is not sent
		//
		if (m_currentinstance.length() != 0 && m_currentinstance.equalsIgnoreCase("default") == false)
		{
			query += "&";
			query += instance;
		}

		// for xml=yes indicator..
		//
		query += useXML;

		// Escape spaces in the query
		//
		StringBuffer buf  = new StringBuffer();

		// Character.isSpaceChar matches Unicode space separators such as ' ' but not tabs or line
		// breaks; each match becomes %20.
		for (int k=0; k<query.length(); k++)
		{
			char q = query.charAt(k);

			if (Character.isSpaceChar(q))
			{
				buf.append("%20");
			}
			else
			{
				buf.append(q);
			}
		}
		query = buf.toString();

		// get pin id...

		try
		{
			Properties props = new Properties();
			FileInputStream in;
			
			// The value stored under the product code is appended as pin after escaping, so it is
			// sent as is; any failure, including a missing file or key, leaves the query
			// unchanged.
			if( System.getProperty("os.name").toLowerCase().startsWith("windows"))
				in = new FileInputStream( new File("C:\\FCTest.properties"));
			else
				in = new FileInputStream( new File("/FCTest.properties"));
			
			props.load(in);
			in.close();

			String pass = props.getProperty(m_info.getProperty("ProductCode"));
			if( pass.length() > 0){
				query = query + "&pin=";
				query = query + pass;
			}

		}
		catch (Exception e){
		}
		
		return query;
	}

	public void Run(boolean  bUsePost) throws UpdateServiceException, IOException
	{
		// Unlike RunHTML, Run leaves m_bUsePost as it stands, which is true by default.
		String query = WebQuery(bUsePost,true);
		Execute(m_info, Strings.getString("RPCGetMessages.GetMessages.asp"),query, getHeader());
	}

	public void RunHTML(boolean  bUsePost) throws UpdateServiceException, IOException
	{
		String query = WebQuery(bUsePost, false);
		this.m_bUsePost = bUsePost;
		Execute(m_info, Strings.getString("RPCGetMessages.GetMessages.asp"),query, getHeader());
	}

	private void setHeader(String header)
	{
		m_header  = header;
	}

	private String getHeader()
	{
		return m_header;
	}

	// Allows to set a proxy manually
	public void SetProxy(String server, int port)
	{
	    // Stores the server in m_proxyserver and the port in the inherited m_proxyport.
	    m_proxyserver = server;
	    m_proxyport = port;
	}

	public String getWebUIURL()
	{
		String filename;
		String query;

		filename = Strings.getString("RPCGetMessages.GetMessages.asp");
		query = WebQuery(true, false);
		String host ="";

		String query2="";

		if (filename.indexOf("http://") == -1)
		{
			host = GetHost(m_info);

			if (host.endsWith("/") == false)
			{
				host += "/";
			}

			filename = host + filename;
		}

		if (query.length() > 0)
		{
			query = query + "&";
		}
		// This v value is already escaped, and the query here is built without the xml flag.
		query2 = query + "v=ISUA%206.10MP";

		filename = filename + "?" + query2;

		String userID = null;
		try
		{
			userID = Util.getUserID();
		}
		catch (IOException e)
		{
			Tracer.traceException(e);
		}

		if (userID != null)
		{
			if (query2.length() ==0)
			{
				filename += "?";
			}
			else
			{
				filename += "&";
			}
			filename += "u=" + userID;			
		}
				

		ProxyInfo proxy = new ProxyInfo(m_info);
		Tracer.trace(this, "GetWebUIURL returns " + filename);
		return filename;
	}
	
}
