/*
 * Checks that the product registry reads a properties file of '|'-separated keys and values. It
 * keeps only entries whose last value field equals their own key, and it fills each object's name,
 * display name, install location, UID and major version from those fields. A second test expects
 * ISMPProductRegistryException when the registry file does not exist.
 */
package com.installshield.updateservice.updatemanager.utils.ismpvpd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileWriter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.junit.Test;

public class ISMPProductRegistryTest
{
	private static String key( String uid, String major )
	{
		return uid + "|" + major + "|0|0|0|" + major + ".0.0.0|0";
	}

	// a product is its own single parent; a feature names another object as parent
	private static String value( String name, String location, String parentKey )
	{
		// The parent key is the last field. The location comes three fields before it, and the
		// second field becomes the display name, as the checks on productB show.
		return name + "|" + name + " display|" + name + " description|vendor|web|num|" + location
			+ "|0|0|1|" + parentKey;
	}

	@Test
	public void keepsOnlyTheEntriesThatAreTheirOwnParent() throws Exception
	{
		File file = File.createTempFile( "vpd", ".properties" );
		file.deleteOnExit();
		try (FileWriter w = new FileWriter( file )) {
			w.write( "# registry\n" );
			w.write( key( "uidA", "1" ) + "=" + value( "productA", "/opt/a", key( "uidA", "1" ) ) + "\n" );
			w.write( key( "uidB", "2" ) + "=" + value( "productB", "/opt/b", key( "uidB", "2" ) ) + "\n" );
			// featureC names productA's key as its parent, so it is left out and the inventory
			// holds two objects.
			w.write( key( "uidC", "3" ) + "=" + value( "featureC", "/opt/c", key( "uidA", "1" ) ) + "\n" );
		}
		ProductRegistry pr = ISMPProductRegistry.getInstance();
		pr.initialize( file );

		Map byName = new HashMap();
		for (Iterator it = pr.getProducttInventory().iterator(); it.hasNext();) {
			SoftwareObject so = (SoftwareObject) it.next();
			byName.put( so.getName(), so );
		}
		assertEquals( 2, byName.size() );
		SoftwareObject b = (SoftwareObject) byName.get( "productB" );
		assertEquals( "/opt/b", b.getInstallLocation() );
		assertEquals( "productB display", b.getDisplayName() );
		assertEquals( "uidB", b.getKey().getUID() );
		assertEquals( "2", b.getKey().getVersion().getMajor() );
	}

	@Test
	public void aMissingRegistryFileIsAnError() throws Exception
	{
		File file = File.createTempFile( "vpd", ".properties" );
		// Creating and then deleting a temporary file gives a path that does not exist when
		// initialize reads it.
		file.delete();
		try {
			ISMPProductRegistry.getInstance().initialize( file );
			fail( "a missing registry file was read" );
		} catch (ISMPProductRegistryException expected) {
		}
	}
}
