package isus;

/**
 * The names of a product's profiles.
 */
public interface IProfileList
{
	public int getlength();

	public String item(int index);
}
