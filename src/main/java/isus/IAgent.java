package isus;

import javax.swing.LookAndFeel;

/**
 * The agent a product calls to register itself, check the catalog server and present its
 * messages. Implemented by Agent and, through IAgentEx, by AgentEx.
 */
public interface IAgent
{
	public void SetMessageFilter(IMessageFilter ipmf);

	public void Register(String prodID, String prodVersion, String baseInstallDir);

	public boolean DisplayScheduledMessages(String prodID) throws UpdateServiceException;

	public boolean DisplayMessages(String lpProductID) throws UpdateServiceException;

	public void getUserPreferences(String prd_id, LookAndFeel lnf);

	public boolean IsConnected(String prodID);

	public IMessages GetMessages(String lpProductID) throws UpdateServiceException;

	public void setProductBaseDir(String dir);

	public void setMsgCategoryFilter(String[] filter);

	public void setMsgTypeFilter(int filter);

	public void setActiveInstance(String key, String id);

	public IInstances EnumInstances(String key);
}
