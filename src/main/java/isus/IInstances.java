package isus;

/**
 * The instances a product is registered with.
 */
public interface IInstances
{
	public int getlength();

	public Instance item(int index);
}
