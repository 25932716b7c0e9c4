package isus;

/**
 * The properties of a message, as callouts (ICalloutEvents) and the file synchronisation
 * module receive it.
 */
public interface IMessageProperties
{
	public String getMsgID();

	public String getDownloadURL();

	public String getLocalSyncDir();
}
