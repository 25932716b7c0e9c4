package isus;

/**
 * Cancels the work a progress window shows.
 */
public interface ICancel
{
	public void Cancel();
}
