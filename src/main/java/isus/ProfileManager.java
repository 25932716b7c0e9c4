package isus;

import isus.rpc.RPCSendProfile;
import isus.shared.Tracer;
import isus.shared.UpdateServiceProperties;
import isus.shared.Util;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The profiles of a product, kept in home + separator + convert2UID(productcode) + ".pf":
 *
 * <pre>
 * &lt;xml uploadrequired="1"&gt;
 * 	&lt;profiles&gt;
 * 		&lt;profile name="Default"&gt;
 * 			&lt;property name="OS" value="Linux"/&gt;
 * 		&lt;/profile&gt;
 * 	&lt;/profiles&gt;
 * &lt;/xml&gt;
 * </pre>
 *
 * Every change sets uploadrequired="1" on the root element. synchProfiles sends the profiles
 * record set to the server and removes the attribute once the server answers OK, so a change
 * made before a restart is still sent afterwards.
 */
public class ProfileManager
{
	private static final String RECORDSET = "profiles";
	private static final String PROFILE = "profile";
	private static final String PROPERTY = "property";
	private static final String NAME = "name";
	private static final String VALUE = "value";
	private static final String UPLOAD_REQUIRED = "uploadrequired";

	private String m_productCode;
	private String m_pfFile;
	private File file;
	private XMLWrapper xml;

	public ProfileManager(String productcode)
	{
		m_productCode = productcode;
		m_pfFile = new StringBuffer(Util.getHome()).append(System.getProperty("file.separator")).append(Util.convert2UID(m_productCode)).append(".pf").toString();
		file = new File(m_pfFile);
		xml = null;
		if (file.exists())
		{
			xml = new XMLWrapper(file, RECORDSET, true);
			if (xml.getDocument() == null || xml.getRootRecordset() == null)
			{
				Tracer.trace(this, "unreadable profile file: " + m_pfFile);
				xml = null;
			}
			else
			{
				dropBlankText(xml.getRootElement());
			}
		}
	}

	/**
	 * Returns the names of the profiles, in the order they were added.
	 */
	public IProfileList enumProfile()
	{
		List names = new ArrayList();
		if (xml != null)
		{
			NodeList list = getRecordset().getElementsByTagName(PROFILE);
			for (int i=0; i<list.getLength(); i++)
			{
				names.add(((Element)list.item(i)).getAttribute(NAME));
			}
		}
		return new ProfileList(names);
	}

	/**
	 * Adds a profile. Adding a profile that exists changes nothing.
	 */
	public void profileAdd(String name)
	{
		Tracer.trace(this, "profileAdd(" + name + ") called");
		if (findProfile(name) != null)
		{
			return;
		}
		addProfile(name);
		changed();
	}

	/**
	 * Deletes a profile and its properties.
	 */
	public void profileDelete(String name)
	{
		Tracer.trace(this, "profileDelete(" + name + ") called");
		Element profile = findProfile(name);
		if (profile == null)
		{
			return;
		}
		profile.getParentNode().removeChild(profile);
		changed();
	}

	/**
	 * Sets a property of a profile, adding the profile if it does not exist. A null value is
	 * stored as "".
	 */
	public void profileSetValue(String name, String property, String value)
	{
		Tracer.trace(this, "profileSetValue(" + name + ", " + property + ", " + value + ") called");
		if (value == null)
		{
			value = "";
		}
		Element profile = findProfile(name);
		if (profile == null)
		{
			profile = addProfile(name);
		}

		Element prop = null;
		NodeList list = profile.getElementsByTagName(PROPERTY);
		for (int i=0; i<list.getLength() && prop == null; i++)
		{
			if (((Element)list.item(i)).getAttribute(NAME).equals(property))
			{
				prop = (Element)list.item(i);
			}
		}

		if (prop == null)
		{
			prop = xml.getDocument().createElement(PROPERTY);
			prop.setAttribute(NAME, property);
			profile.appendChild(prop);
		}
		else if (prop.getAttribute(VALUE).equals(value))
		{
			return;
		}
		prop.setAttribute(VALUE, value);
		changed();
	}

	/**
	 * True when a change has not been sent to the server yet.
	 */
	public boolean isUploadRequired()
	{
		if (xml == null)
		{
			return false;
		}
		return xml.getRootElement().getAttribute(UPLOAD_REQUIRED).equals("1");
	}

	/**
	 * Sends the profiles to the server. Once the server answers OK, no upload is required until
	 * the next change.
	 */
	public void synchProfiles() throws UpdateServiceException
	{
		Tracer.trace(this, "synchProfiles called");
		if (xml == null)
		{
			return;
		}

		UpdateServiceProperties props = new UpdateServiceProperties(Util.getHome(), m_productCode);
		RPCSendProfile rpc = new RPCSendProfile(props, buildRequestData());
		try
		{
			rpc.Run(true);
		}
		catch (IOException io)
		{
			Tracer.traceException(io);
			throw new UpdateServiceException(io.getMessage());
		}

		if (rpc.GetResult().equalsIgnoreCase("OK"))
		{
			xml.getRootElement().removeAttribute(UPLOAD_REQUIRED);
			xml.Save(file);
		}
		else
		{
			Tracer.trace(this, "synchProfiles: profiles not accepted: " + rpc.GetResult());
		}
	}

	/**
	 * Returns the profiles record set as XML text, without the upload flag.
	 */
	private String buildRequestData()
	{
		if (xml == null)
		{
			return "";
		}
		StringWriter out = new StringWriter();
		try
		{
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			transformer.transform(new DOMSource(getRecordset()), new StreamResult(out));
		}
		catch (TransformerException e)
		{
			Tracer.traceException(e);
		}
		Tracer.trace(this, "Profile request data: " + out.toString());
		return out.toString();
	}

	private Element getRecordset()
	{
		return (Element)xml.getRootRecordset();
	}

	private Element findProfile(String name)
	{
		if (xml == null)
		{
			return null;
		}
		NodeList list = getRecordset().getElementsByTagName(PROFILE);
		for (int i=0; i<list.getLength(); i++)
		{
			Element profile = (Element)list.item(i);
			if (profile.getAttribute(NAME).equals(name))
			{
				return profile;
			}
		}
		return null;
	}

	private Element addProfile(String name)
	{
		if (xml == null)
		{
			createFile();
		}
		Element profile = xml.getDocument().createElement(PROFILE);
		profile.setAttribute(NAME, name);
		getRecordset().appendChild(profile);
		return profile;
	}

	// marks the profiles for upload and saves them
	private void changed()
	{
		xml.getRootElement().setAttribute(UPLOAD_REQUIRED, "1");
		xml.Save(file);
	}

	private void createFile()
	{
		try
		{
			Tracer.trace(this, "Creating profile file: " + m_pfFile);
			FileWriter fos = new FileWriter(file);
			fos.write("<xml>\r\n\t<profiles>\r\n\t</profiles>\r\n</xml>");
			fos.close();
			String OS_name = System.getProperty("os.name").toLowerCase();
			// On systems other than Windows and macOS, the file is made readable and writable by
			// all users.
			if (!(OS_name.startsWith("window") || OS_name.startsWith("mac")))
			{
				Runtime.getRuntime().exec(new String[] {"/bin/chmod", "666", m_pfFile});
			}
		}
		catch (IOException io)
		{
			Tracer.traceException(io);
		}
		xml = new XMLWrapper(file, RECORDSET, true);
		if (xml.getDocument() == null)
		{
			// the file could not be written: keep the profiles in memory only
			xml = new XMLWrapper("<xml><profiles/></xml>", RECORDSET);
		}
		dropBlankText(xml.getRootElement());
	}

	// Whitespace between elements is dropped so that the indenting of each save does not add
	// to the indenting read from the file.
	private void dropBlankText(Node parent)
	{
		Node child = parent.getFirstChild();
		while (child != null)
		{
			Node next = child.getNextSibling();
			if (child.getNodeType() == Node.TEXT_NODE && child.getNodeValue().trim().length() == 0)
			{
				parent.removeChild(child);
			}
			else if (child.getNodeType() == Node.ELEMENT_NODE)
			{
				dropBlankText(child);
			}
			child = next;
		}
	}

	private static class ProfileList implements IProfileList
	{
		private List m_names;

		ProfileList(List names)
		{
			m_names = names;
		}

		public int getlength()
		{
			return m_names.size();
		}

		public String item(int index)
		{
			return (String)m_names.get(index);
		}
	}
}
