package isus.rpc;

import isus.Strings;
import isus.UpdateServiceException;
import isus.shared.UpdateServiceProperties;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Sends a product's profiles (query "P=<ProductCode>&profiles=<URL-encoded profiles XML>").
 * The server answers OK when it has stored them.
 */
public class RPCSendProfile extends RPCObject
{
	private UpdateServiceProperties  m_info;
	private String   m_profiles;

	public RPCSendProfile(UpdateServiceProperties info, String profiles)
	{
		m_info = info;
		m_profiles = profiles;
	}

	public void Run(boolean  bUsePost) throws UpdateServiceException, IOException
	{
		String query = "P=" + m_info.getProperty("ProductCode");
		query += "&profiles=" + URLEncoder.encode(m_profiles, StandardCharsets.UTF_8);
		Execute(m_info, Strings.getString("RPCSendProfile.SendProfile.asp"), query, "");
	}
}
