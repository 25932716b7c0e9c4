package isus;

/**
 * A notification sent by the notification server: a text message or an update.
 */
public interface INotification
{
	public boolean isUpdate();

	public String getProperty(int property);

	public void execute();

	public boolean downloadAndExecute(boolean silent);

	public boolean download(String localpath, boolean silent);

	public void addUpdateListener(IUpdateEvents listener);
}
