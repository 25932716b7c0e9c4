package isus.rpc;

import isus.Strings;
import isus.UpdateServiceException;
import isus.shared.UpdateServiceProperties;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Reports a message event to the server: either a verb for a message triplet (query
 * "verb=<VERB>&triplets=<ID>,<productid>,<versionid>", made by the caller) or a log entry
 * (triplets, event, status, rate and the URL-encoded message text). The reply is not used.
 */
public class RPCReport extends RPCObject
{
	private UpdateServiceProperties  m_info;
	private String   m_query;

	public RPCReport(UpdateServiceProperties info, String query)
	{
		m_info = info;
		m_query = query;
	}

	public RPCReport(UpdateServiceProperties info, String triplets, String event, long status, String rate, String message)
	{
		m_info = info;

		String query = "triplets=" + triplets;
		query += "&event=" + event;
		query += "&status=" + Long.toString(status);
		query += "&rate=" + rate;
		query += "&msg=" + URLEncoder.encode((message == null) ? "" : message, StandardCharsets.UTF_8);
		m_query = query;
	}

	public void Run(boolean  bUsePost) throws UpdateServiceException, IOException
	{
		Execute(m_info, Strings.getString("RPCReport.Report.asp"), m_query, "");
	}
}
