/*
 * Base for update-service calls. It resolves the server URL, sends a query by POST or GET,
 * collects the response body into m_result, and turns a body of "-1" or "-2" into an
 * UpdateServiceException with localized text. m_bUsePost chooses the path and defaults to true.
 * Subclasses build the query and call Execute, and GetResult returns the collected text. The GET
 * path also copies any UID header value back into the properties.
 */
package isus.rpc;

import isus.HeaderElement;
import isus.ProxyInfo;
import isus.Strings;
import isus.UpdateServiceException;
import isus.shared.Tracer;
import isus.shared.UpdateServiceProperties;
import isus.shared.Util;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;

public class RPCObject implements IRPCObject 
{
	protected  String  m_proxy;
	protected  int     m_proxyport;
	private    String  m_host;
	private    String  m_hostfile;
	private    String  m_result;
	
	/**
	 * Protected so a subclass can choose GET by setting it to false before calling Execute.
	 */
	protected  boolean m_bUsePost = true;
	
	/**
	 * Returns null after tracing when the id cannot be read; callers then leave out the u
	 * parameter, and on GET the cookie too.
	 */
	private String getUserID()
	{
		String userID = null;
		try
		{
			userID = Util.getUserID();
		}
		catch (IOException e)
		{
			Tracer.traceException(e);
		}
		return userID;
	}

	public RPCObject()
	{
		// The isushost system property overrides the default host from the string table; setHost
		// adds a trailing slash.
		if (System.getProperty("isushost") == null)
			setHost(Strings.getString("RPCObject.http//updates.installshield.com/"));
		else
			setHost(System.getProperty("isushost"));

		// m_result is reset only here, so successive Execute calls on one object append to the
		// earlier text.
		m_result = "";
	}

	public String GetResult()
	{
		return m_result;
	}

	public String GetFileName()
	{
		return m_hostfile;
	}


	/**
	 * Returns a fully qualified host - like http://foo/bar/
	 * if none found on UpdateServiceProperties
	 * uses the default one. Watch for ending '/'
	 *
	 */
	public String GetHost(UpdateServiceProperties def)
	{
		String host = def.getProperty("Server");

		if (host.length() == 0)
		{
			if (System.getProperty("isushost") == null)
				host = Strings.getString("RPCObject.http//updates.installshield.com/"); 
			else
				host = System.getProperty("isushost");
		}

		if (host.endsWith("/") == false)
		{
			host += "/";
		}

		Tracer.trace(this, "GetHost return: " + host);
		return host;
	}

	public void Execute(UpdateServiceProperties def, String file, String query, String header) throws UpdateServiceException
	{
		if (m_bUsePost == true)
		{
			ExecuteWithPost(def, file, query, header);
			return;
		}
		
		URLConnection  con  = null;
		URL  url;
		String filename;
		String host ="";
		filename = file;

		if (filename.indexOf("http://") == -1)
		{
			host = GetHost(def);

			if (host.endsWith("/") == false)
			{
				host += "/";
			}

			filename = host + filename;
		}

		String agent = "ISUA 11.00MP";
		// The v parameter always opens the query string, so the query and the user id follow after
		// "&".
		filename = filename + "?v=" + agent;
		if (query.length() > 0)
		{
			filename = filename + "&" + query;
		}
	
		String userID = getUserID();

		if (userID != null)
		{
			if (query.length() ==0)
			{
				filename +="&"; // the version parameter opened the query
			}
			else
			{
				filename +="&";
			}
			filename += "u=" + userID;
				
		}

		// Proxy settings come from the properties through ProxyInfo, not from m_proxy and
		// m_proxyport.
		ProxyInfo proxy = new ProxyInfo(def);

		Tracer.trace(this, "Execute - URL:" + filename);

		try
		{
		     url = new URL(filename);
	     
	    	 con = url.openConnection();

	    	 con.setRequestProperty("User-Agent", agent);
	    	 if (userID != null)
			 {
	    		 con.setRequestProperty("Cookie", "UID=" + userID);
			 }
				
			 proxy.InitProxy(con);
		}
		catch(IOException e)
		{
			Tracer.traceException(e);
			throw new UpdateServiceException(e.getMessage());
		}


		if (con == null)
		{
			return;
		}
			
		con.setDefaultUseCaches(false);
		int x = 0;
		String UID = null;
		String currentheader;
		// Header fields are read by index until getHeaderField returns null. A UID element in any
		// header is kept, so a later header overrides an earlier one, and an IOException while
		// parsing ends the scan.
		for(x =0; (currentheader = con.getHeaderField(x)) != null; x++)
		{
			try
			{
				int i;
				HeaderElement[] pe;
				pe = HeaderElement.parse(currentheader);
				for (i=0; i<pe.length; i++)
				{
					if (pe[i].getName().equals("UID"))
					{
						UID=pe[i].getValue();
						break;
					}
				}
			}
			catch(IOException e)
			{
				break;
			}
		}

		// Written into the passed properties so that later calls can use it.
		if (UID != null && def != null )
		{
			def.setProperty("UID",UID);
		}

		// Lines are joined with no separator, so a multi-line body arrives as one string.
		try (BufferedReader br = new BufferedReader(new InputStreamReader(con.getInputStream())))
		{
			String line; 
			while ((line = br.readLine()) != null)
			{ 
				m_result += line;
			} 
		} 
		catch (IOException e)
		{
			Tracer.traceException(e);
			// Read failures are reported with a fixed message rather than the IOException text.
			throw new UpdateServiceException("Not Connected or Update Service is not available");
		}

		Tracer.trace(this, "Execute result: " + m_result);

		// Only a whole body of exactly "-1" or "-2" raises the matching localized error.
		if (m_result.equals("-1"))
		{
			String msgtitle = Strings.getUIString("IDS_E_PRODUCT_NOT_REGISTERED_SERVER");
			throw new UpdateServiceException(msgtitle);
		}

		if (m_result.equals("-2"))
		{
			String msgtitle = Strings.getUIString("IDS_E_VERSION_NOT_REGISTERED");
			throw new UpdateServiceException(msgtitle);
		}

		return;
		
	}

	/**
	 * Keeps a trailing slash on m_host; Execute builds its URL from GetHost(def), not from m_host.
	 */
	public void setHost(String host)
	{
		m_host = host;

		if (m_host.endsWith("/") == false)
		{
			m_host += "/";
		}
	}

	public String getHost()
	{
		return m_host;
	}

	public void setProxy(String host, int port)
	{
		Tracer.trace(this, "setProxy(" + host + ", " + port + ") called");
		m_proxy = host;
		m_proxyport = port;
	}

	private void ExecuteWithPost(UpdateServiceProperties def, String file, String query, String header) throws UpdateServiceException
	{
		URLConnection  con  = null;
		URL  url;
		String filename;
		String host ="";
		DataOutputStream oStream;
		
		filename = file;

		if (filename.indexOf("http://") == -1)
		{
			host = GetHost(def);

			if (host.endsWith("/") == false)
			{
				host += "/";
			}

			filename = host + filename;
		}

		String agent = "ISUA 11.00MP";
		// The query, the v parameter and the user id go in the request body while the URL carries
		// no query string; an empty query makes the body begin with "&".
		String postData = query + "&v=" + agent;
	
		String userID = getUserID();

		if (userID != null)
		{
			postData +="&u=" + userID;
		}

		ProxyInfo proxy = new ProxyInfo(def);

		Tracer.trace(this, "ExecuteWithPost URL: " + filename);

		try
		{
		     url = new URL(filename);
	     
	    	 con = url.openConnection();

	    	 con.setRequestProperty("User-Agent", agent);
	    	 con.setDoInput(true);
	    	 // Enabling output lets the body be written, which turns an HTTP request into a POST.
	    	 con.setDoOutput(true);
	    	 con.setAllowUserInteraction( false);
	    	 
			 proxy.InitProxy(con);
			 
			 // writeBytes writes only the low byte of each char, so non-ASCII characters in the
			 // body are not preserved.
			 oStream = new DataOutputStream( con.getOutputStream());
			 oStream.writeBytes(postData);
			 oStream.close();
		}
		catch(IOException e)
		{
			Tracer.traceException(e);
			throw new UpdateServiceException(e.getMessage());
		}


		if (con == null)
		{
			return;
		}
			
		con.setDefaultUseCaches(false);

		try (BufferedReader br = new BufferedReader(new InputStreamReader(con.getInputStream())))
		{
			String line; 
			while ((line = br.readLine()) != null)
			{ 
				m_result += line;
			} 
		} 
		catch (IOException e)
		{
			Tracer.traceException(e);
			throw new UpdateServiceException("Not Connected or Update Service is not available");
		}

		Tracer.trace(this, "ExecuteWithPost result: " + m_result);

		// Same result codes as the GET path; no UID header is read on this path.
		if (m_result.equals("-1"))
		{
			String msgtitle = Strings.getUIString("IDS_E_PRODUCT_NOT_REGISTERED_SERVER");
			throw new UpdateServiceException(msgtitle);
		}

		if (m_result.equals("-2"))
		{
			String msgtitle = Strings.getUIString("IDS_E_VERSION_NOT_REGISTERED");
			throw new UpdateServiceException(msgtitle);
		}
	}
	
}
