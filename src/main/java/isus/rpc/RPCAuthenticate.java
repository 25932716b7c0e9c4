package isus.rpc;

import isus.UpdateServiceException;
import isus.shared.UpdateServiceProperties;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Sends the values the user typed for an authentication to its AuthURL, relative to the server
 * or absolute: "<FieldName>=<value>&..." with each value URL-encoded. A reply of OK means the
 * user is authenticated.
 */
public class RPCAuthenticate extends RPCObject
{
	private UpdateServiceProperties  m_info;
	private String[][] m_data;
	private String   m_authURL;

	public RPCAuthenticate(UpdateServiceProperties info, String[][] data, String authURL)
	{
		m_info = info;
		m_data = data;
		m_authURL = (authURL == null) ? "" : authURL;
	}

	public void Run(boolean  bUsePost) throws UpdateServiceException
	{
		String query = "";
		for (int i=0; m_data != null && i<m_data.length; i++)
		{
			if (query.length() > 0)
			{
				query += "&";
			}
			String value = (m_data[i][1] == null) ? "" : m_data[i][1];
			query += m_data[i][0] + "=" + URLEncoder.encode(value, StandardCharsets.UTF_8);
		}
		Execute(m_info, m_authURL, query, "");
	}
}
