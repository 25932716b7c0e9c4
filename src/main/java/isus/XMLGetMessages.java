package isus;

import org.w3c.dom.Element;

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
		Element recordset = (Element)getRootRecordset();
		Element rowElement = (recordset == null) ? null : getNthElementByTagName(recordset, row, "z:row");
		return (rowElement == null) ? "" : rowElement.getAttribute(attr);
	}
}
