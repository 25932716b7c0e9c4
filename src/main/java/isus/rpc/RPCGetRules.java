package isus.rpc;

import isus.Strings;
import isus.UpdateServiceException;
import isus.shared.UpdateServiceProperties;

import java.io.IOException;

/**
 * Fetches a rule set (query "P=<ProductCode>&ruleset=<RuleSetID>"). The reply is the rules
 * XML that MessageEngine evaluates.
 */
public class RPCGetRules extends RPCObject
{
	private UpdateServiceProperties  m_info;
	private int      m_ruleSetID;

	public RPCGetRules(UpdateServiceProperties info, int ruleSetID)
	{
		m_info = info;
		m_ruleSetID = ruleSetID;
	}

	public void Run(boolean  bUsePost) throws UpdateServiceException, IOException
	{
		String query = "P=" + m_info.getProperty("ProductCode");
		query += "&ruleset=" + Integer.toString(m_ruleSetID);
		Execute(m_info, Strings.getString("RPCGetRules.GetRules.asp"), query, "");
	}
}
