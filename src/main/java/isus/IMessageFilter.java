package isus;

/**
 * Decides whether a retrieved message that carries a filter key is kept.
 */
public interface IMessageFilter
{
	public boolean IsMessageIncluded(IMessage msg);
}
