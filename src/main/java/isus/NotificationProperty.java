/*
 * Integer codes passed to getProperty; the private constructor prevents instances, so only the
 * constants are used.
 */
package isus;

/**
 * The properties INotification.getProperty reads.
 */
public class NotificationProperty
{
	public static final int NP_TITLE = 1;
	public static final int NP_DESCRIPTION = 2;
	public static final int NP_DOWNLOAD_URL = 3;
	public static final int NP_CATEGORY = 4;
	public static final int NP_ADDITIONAL_INFO_URL = 5;

	private NotificationProperty()
	{
	}
}
