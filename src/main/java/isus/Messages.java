package isus;

import java.util.ArrayList;
import java.util.List;

/**
 * The messages MessageEngine keeps from one retrieval, in the order the server sent them.
 */
public class Messages implements IMessages
{
	private List m_messages = new ArrayList();

	public void addMessage(Message msg)
	{
		m_messages.add(msg);
	}

	public int getlength()
	{
		return m_messages.size();
	}

	public IMessage item(int index)
	{
		return (IMessage)m_messages.get(index);
	}
}
