package isus;

/**
 * The notification agent a product calls: it registers the product with its notification
 * server and hands out the notifications found there. Implemented by USAgent.
 */
public interface IUSAgent
{
	public void register(String proguid, String version, String language, String serverURL, String stringNS);

	public boolean isConnectedToNotificationServer(String proguid);

	public INotificationCollection getNotificationCollection(String proguid) throws UpdateServiceException;
}
