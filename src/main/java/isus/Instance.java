package isus;

/**
 * One instance a product is registered with, known by its name.
 */
public class Instance
{
	private String m_name = "";

	public void setName(String name)
	{
		m_name = name;
	}

	public String getName()
	{
		return m_name;
	}
}
