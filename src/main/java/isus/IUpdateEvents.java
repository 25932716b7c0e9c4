package isus;

/**
 * Download and install events of a message, as Message.addUpdateListener receives them.
 */
public interface IUpdateEvents extends IDownloadEvents
{
	public boolean OnInstallStart();

	public boolean OnInstallEnd(int result);
}
