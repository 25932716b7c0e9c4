package isus;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Reads a catalog server reply: the rows (z:row elements) of its rs:data record set.
 */
public class XMLGetMessages extends XMLWrapper
{
	public XMLGetMessages(String xml)
	{
		super(xml, "rs:data");
	}

	/**
	 * Returns the attribute of the given row. An absent row or attribute reads as "".
	 */
	public String GetAttributeValue(int row, String attr)
	{
		Node recordset = getRootRecordset();
		if (recordset == null || row < 0)
		{
			return "";
		}

		NodeList children = recordset.getChildNodes();
		int current = 0;
		for (int i=0; i<children.getLength(); i++)
		{
			Node child = children.item(i);
			if (child.getNodeType() == Node.ELEMENT_NODE)
			{
				if (current == row)
				{
					return ((Element)child).getAttribute(attr);
				}
				current++;
			}
		}
		return "";
	}
}
