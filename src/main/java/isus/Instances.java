package isus;

import java.util.ArrayList;
import java.util.List;

/**
 * The instances a product is registered with, in the order of its Instances property.
 */
public class Instances implements IInstances
{
	private List m_instances = new ArrayList();

	public void add(Instance instance)
	{
		m_instances.add(instance);
	}

	public int getlength()
	{
		return m_instances.size();
	}

	public Instance item(int index)
	{
		return (Instance)m_instances.get(index);
	}
}
