package isus;

import java.util.ArrayList;
import java.util.List;

/**
 * The notifications MessageEngine keeps from one retrieval, in the order the server sent them.
 */
public class NotificationCollection implements INotificationCollection
{
	private List m_notifications = new ArrayList();

	public void addNotification(Message msg)
	{
		m_notifications.add(msg);
	}

	public int getCount()
	{
		return m_notifications.size();
	}

	public INotification item(int index)
	{
		return (INotification)m_notifications.get(index);
	}
}
