package isus;

/**
 * The properties of a message, as callouts (ICalloutEvents) and the file synchronisation
 * module receive it.
 */
public interface IMessageProperties
{
	public String getMsgID();

	public String getTitle();

	public String getDescription();

	public String getDownloadURL();

	public int getType();

	public String getCategory();

	public String getCommandLine();

	public String getLocalFileName();

	public String getLocalSyncDir();
}
