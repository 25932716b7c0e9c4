package isus;

/**
 * Adds the user interface type, the download type and the authentication of a message.
 */
public interface IMessage4 extends IMessage2
{
	public int getUIType();

	public int getDownloadType();

	public int getAuthID();

	public String getAuthenticateMessage();

	public String getAuthenticationFailedMessage();

	public String[][] GetAuthenticationParameters();

	public long Authenticate(String data[][], StringBuffer rstring);
}
