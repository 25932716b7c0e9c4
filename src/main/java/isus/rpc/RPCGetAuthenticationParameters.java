package isus.rpc;

import isus.Message;
import isus.Strings;
import isus.UpdateServiceException;
import isus.shared.UpdateServiceProperties;

import java.io.IOException;

/**
 * Fetches the fields a message's authentication asks for (query
 * "P=<ProductCode>&authid=<AuthID>&msgid=<ID>"). The reply is a record set with one row per
 * field (FieldName, DisplayName, FieldType) and the AuthURL on the first row.
 */
public class RPCGetAuthenticationParameters extends RPCObject
{
	private UpdateServiceProperties  m_info;
	private Message  m_msg;

	public RPCGetAuthenticationParameters(UpdateServiceProperties info, Message msg)
	{
		m_info = info;
		m_msg = msg;
	}

	public void Run(boolean  bUsePost) throws UpdateServiceException, IOException
	{
		String query = "P=" + m_msg.getProductCode();
		query += "&authid=" + Integer.toString(m_msg.getAuthID());
		query += "&msgid=" + m_msg.getMsgID();
		Execute(m_info, Strings.getString("RPCGetAuthenticationParameters.GetAuthenticationParameters.asp"), query, "");
	}
}
