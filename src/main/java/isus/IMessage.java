package isus;

/**
 * A message sent by the catalog server for a product: its text, its download and its install.
 */
public interface IMessage
{
	public int getType();

	public String getMsgID();

	public String getTitle();

	public String getDescription();

	public String getDownloadURL();

	public String getFilterKey();

	public int getDownloadSize();

	public void addUpdateListener(IUpdateEvents listener);

	public boolean Download(String localpath, boolean silent);

	public boolean DownloadAndInstall(boolean silent);

	public void Install();
}
