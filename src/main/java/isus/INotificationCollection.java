package isus;

/**
 * The notifications retrieved for a product.
 */
public interface INotificationCollection
{
	public int getCount();

	public INotification item(int index);
}
