package isus.rpc;

import isus.Strings;
import isus.TransactionLogManager;
import isus.UpdateServiceException;
import isus.shared.Tracer;
import isus.shared.UpdateServiceProperties;

import java.io.IOException;

/**
 * Sends the rows of the transaction log logged since the last upload. When the server answers
 * OK, an upload marker is added to the log so those rows are not sent again.
 */
public class RPCSendTransactionLog extends RPCObject
{
	private UpdateServiceProperties  m_info;
	private TransactionLogManager m_log;

	public RPCSendTransactionLog(UpdateServiceProperties info, TransactionLogManager log)
	{
		m_info = info;
		m_log = log;
	}

	public void Run(boolean  bUsePost) throws UpdateServiceException, IOException
	{
		Execute(m_info, Strings.getString("RPCSendTransactionLog.SendTransactionLog.asp"), m_log.buildRequestData(), "");
		if (GetResult().equalsIgnoreCase("OK"))
		{
			m_log.putUploadMarker();
		}
		else
		{
			Tracer.trace(this, "transaction log not accepted: " + GetResult());
		}
	}
}
