package isus;

/**
 * An entry of the WebUIApplet download queue.
 */
public class QueuedMessage
{
	public Integer iMessageID;
	public Integer iPriority;
}
