package isus;

import isus.shared.Tracer;
import isus.shared.UpdateServiceProperties;

import java.net.Authenticator;
import java.net.PasswordAuthentication;

/**
 * Hands the product's proxy user name and password (ProxyUserName, ProxyPassword) to the JDK
 * when a proxy asks for credentials. ProxyInfo installs it as the default authenticator when a
 * proxy is used. Nothing is given when ProxyAuthentication does not start with "1", nor to a
 * server that is not the proxy.
 */
public class MyAuthenticator extends Authenticator
{
	private UpdateServiceProperties m_propset;

	public MyAuthenticator(UpdateServiceProperties properties)
	{
		m_propset = properties;
	}

	protected PasswordAuthentication getPasswordAuthentication()
	{
		if (m_propset == null || getRequestorType() != RequestorType.PROXY)
		{
			return null;
		}
		if (m_propset.getProperty("ProxyAuthentication").trim().indexOf("1") != 0)
		{
			return null;
		}
		Tracer.trace(this, "getPasswordAuthentication for proxy " + getRequestingHost());
		String user = m_propset.getProperty("ProxyUserName").trim();
		String password = m_propset.getProperty("ProxyPassword").trim();
		return new PasswordAuthentication(user, password.toCharArray());
	}
}
