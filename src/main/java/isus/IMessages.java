package isus;

/**
 * The messages retrieved for a product.
 */
public interface IMessages
{
	public int getlength();

	public IMessage item(int index);
}
