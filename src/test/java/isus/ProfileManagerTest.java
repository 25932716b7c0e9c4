package isus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import isus.shared.TemporaryHomes;

import java.io.File;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Rule;
import org.junit.Test;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ProfileManagerTest
{
	private static final String PRODUCT = "{E5D5D9E8-178A-4312-B9C0-094442490497}";

	@Rule
	public TemporaryHomes tmp = new TemporaryHomes();

	@Test
	public void profilesAreKeptInTheProfileFileAndMarkedForUpload() throws Exception
	{
		File home = tmp.home;
		assertFalse( new ProfileManager( PRODUCT ).isUploadRequired() );

		// a new manager for each call, as the agent makes them
		new ProfileManager( PRODUCT ).profileAdd( "Default" );
		new ProfileManager( PRODUCT ).profileSetValue( "Default", "OS", "Linux" );
		new ProfileManager( PRODUCT ).profileSetValue( "Default", "OS", "Solaris" );
		new ProfileManager( PRODUCT ).profileSetValue( "Extra", "Edition", "Pro" );
		new ProfileManager( PRODUCT ).profileAdd( "Last" );
		new ProfileManager( PRODUCT ).profileDelete( "Extra" );

		IProfileList names = new ProfileManager( PRODUCT ).enumProfile();
		assertEquals( 2, names.getlength() );
		assertEquals( "Default", names.item( 0 ) );
		assertEquals( "Last", names.item( 1 ) );
		assertTrue( new ProfileManager( PRODUCT ).isUploadRequired() );

		NodeList properties = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse( new File( home, "E5D5D9E8178A4312B9C0094442490497.pf" ) ).getElementsByTagName( "property" );
		assertEquals( 1, properties.getLength() );
		assertEquals( "OS", ( (Element) properties.item( 0 ) ).getAttribute( "name" ) );
		assertEquals( "Solaris", ( (Element) properties.item( 0 ) ).getAttribute( "value" ) );
	}
}
