/*
 * Loads an XML document into a DOM, either from a file that may be encrypted (detected by a
 * trailing marker) or from a string. It then offers element lookups and can write the document
 * back out as indented XML. Both constructors turn off external general and parameter entities
 * before building the parser. Parse and I/O failures are traced rather than thrown and leave
 * m_xmldoc null, in which case getRootRecordset returns null and getCount returns 0. m_roottag
 * names the element whose element children count as records.
 */
package isus;

import isus.shared.EncryptedFileInputStream;
import isus.shared.EncryptedFileOutputStream;
import isus.shared.Tracer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class XMLWrapper 
{
	private Document  m_xmldoc = null;
	private String    m_roottag;
	private boolean   m_bUseEncryption;

			
	public XMLWrapper(File file, String roottag, boolean bUseEncryption)
	{
		m_roottag = roottag;
		m_bUseEncryption = bUseEncryption;

		FileInputStream fis = null;
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		DocumentBuilder builder = null;
		try
		{
			// do not resolve external entities
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		}
		catch(ParserConfigurationException e)
		{
			// A parser that rejects these features is only traced, and construction carries on
			// with its default settings.
			logException(e);
		}
		try
		{
			builder = factory.newDocumentBuilder();
		}
		catch(ParserConfigurationException e)
		{
			logException(e);
		}

		try
		{
			if (bUseEncryption)
			{
				// A plain stream reads the file's tail first to decide which stream the parser
				// gets.
				fis = new FileInputStream(file.getAbsolutePath());
				byte b[] = new byte[3];
				// the last three bytes hold the encryption marker
				fis.skip(file.length() - 3);
				fis.read(b);
				String strMarker = new String(b);

				// Only an exact "v01" tail routes parsing through EncryptedFileInputStream; any
				// other tail falls back to a plain parse of the whole file.
				if (strMarker.compareTo("v01") == 0)
				{
					EncryptedFileInputStream encryptedInStream = new EncryptedFileInputStream(file);
					m_xmldoc = builder.parse(encryptedInStream);
					encryptedInStream.close();
					fis.close();
					// Returning here skips the plain parse below, so the file is parsed only once.
					return;
				}
				else
				{
					fis.close();
				}
			}
			
		    // Reached when encryption is off or the marker did not match, after the first stream
		    // has been closed.
		    fis = new FileInputStream(file.getAbsolutePath());
			m_xmldoc = builder.parse(fis);
			fis.close();
		}
		catch(org.xml.sax.SAXException e)
		{
			// A malformed document leaves m_xmldoc null.
			logException(e);
		}
		catch(IOException e)
		{
			logException(e);
		}
	}

	public XMLWrapper(String xmlContent, String roottag)
	{
		m_roottag = roottag;
		FileInputStream fis = null;
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		DocumentBuilder builder = null;
		try
		{
			// do not resolve external entities
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		}
		catch(ParserConfigurationException e)
		{
			logException(e);
		}
		try
		{
			builder = factory.newDocumentBuilder();
		}
		catch(ParserConfigurationException e)
		{
			logException(e);
		}

		try
		{
			// Empty content and content starting with the exact uppercase text "<HTML>" are not
			// parsed, so m_xmldoc stays null; a lowercase "<html>" still goes to the parser.
			if (xmlContent.length() != 0 && !xmlContent.startsWith("<HTML>"))
			{
				// The string is parsed from a temp file. deleteOnExit removes the file only when
				// the JVM exits, and it is registered only if parsing did not throw first.
				File temp = File.createTempFile("ISUSMP_","_TEMP");
				FileWriter writer = new FileWriter(temp);
				writer.write(xmlContent);
				writer.flush();
				writer.close();
				m_xmldoc = builder.parse(temp.getAbsolutePath());
				temp.deleteOnExit();
			} 
		}
		catch(org.xml.sax.SAXException e)
		{
			logException(e);
		}
		catch(IOException e)
		{
			logException(e);
		}
	}
	
	/**
	 * Counts only the element children of the record root, so text and comments between records
	 * are ignored; for example, <rs><r/> <r/><!--x--></rs> gives 2.
	 */
	long getCount()
	{
		int    nodetype;
		long   count;
		Node   recordset;

		count = 0;
		if ((recordset = getRootRecordset()) == null) 
		{
			return 0;
		}

		for (int i=0; i<recordset.getChildNodes().getLength(); i++)
		{
			nodetype = recordset.getChildNodes().item(i).getNodeType();
	        if (nodetype == org.w3c.dom.Node.ELEMENT_NODE)
				count++;
		}

		return (count);
	}
	
	/**
	 * Searches the descendants of the document element for m_roottag and returns the first match
	 * in document order. The document element itself never matches, and no match yields null.
	 */
	public Node getRootRecordset()
	{
		if (m_xmldoc == null)
		{
			return null;
		}

		NodeList list;
		Node roots;

		Element el = m_xmldoc.getDocumentElement();
		list = el.getElementsByTagName(m_roottag);
		roots = list.item(0);
		return (roots);
	}

	public Document getDocument()
	{
		return m_xmldoc;
	}

	/**
	 * Serializes the current DOM through an identity Transformer with indentation; any failure is
	 * traced and the caller is not told.
	 */
	public void Save(File outfile) 
	{
		try
		{
			Transformer transformer;
			StreamResult  result;
			FileOutputStream   fos = null;
			EncryptedFileOutputStream  eos = null;

			if (m_bUseEncryption)
			{
				eos = null;
			}
				
			// While eos is null, the output goes to a plain FileOutputStream on outfile.
			if (eos == null)
			{
				fos = new FileOutputStream(outfile);
				result =  new StreamResult(fos);
			}
			else
			{
				result =  new StreamResult(eos);
			}
		
			transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.METHOD,"xml");
			transformer.setOutputProperty(OutputKeys.INDENT,"yes");

			Source xmlSource  = new DOMSource(getDocument());
			transformer.transform(xmlSource, result);

			if (eos != null)
			{
				eos.flush();
				eos.close();
				eos = null;
			}
			else
			{
				fos.flush();
				fos.close();
				fos = null;
			}
		}
		catch (TransformerConfigurationException e)
		{
			logException(e);
		}
		catch (TransformerException e)
		{
			logException(e);
		}
		catch (IOException e)
		{
			logException(e);
		}
	}

	/**
	 * Requires a successfully loaded document, since getDocument returns null otherwise.
	 */
	public Element getRootElement()
	{
		return getDocument().getDocumentElement();
	}

	/**
	 * nth is zero-based over every descendant named tagname in document order, not just direct
	 * children; an index past the end gives null.
	 */
	public Element getNthElementByTagName(Element parent, int nth, String tagname)
	{
		Node child;
		NodeList nodelist;

		nodelist = parent.getElementsByTagName(tagname);
		child = nodelist.item(nth);
		return (Element)child;
	}

	/**
	 * Every caught failure in this class ends here as a trace entry.
	 */
	private void logException(Exception exp)
	{
		Tracer.traceException(exp);
	}
}
