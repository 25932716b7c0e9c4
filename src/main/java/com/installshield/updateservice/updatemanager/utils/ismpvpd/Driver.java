/*
 * Loads the product registry file named by the first command-line argument through the shared
 * ISMPProductRegistry instance, then prints each product it kept: name, display name, description,
 * install location, UID and the four version levels, with a dashed line between products.
 */
package com.installshield.updateservice.updatemanager.utils.ismpvpd;

import java.io.File;
import java.util.Collection;
import java.util.Iterator;

public class Driver
{
	public static void main( String args[] )
	{
		ProductRegistry pr = ISMPProductRegistry.getInstance();

		try {
			// With no arguments, reading args[0] throws ArrayIndexOutOfBoundsException, which the
			// catch below prints.
			if (args[0] != null) {
				pr.initialize( new File( args[0] ));
				Collection c = pr.getProducttInventory();
				for (Iterator iter = c.iterator(); iter.hasNext();) {
					SoftwareObject so = (SoftwareObject)iter.next();
					System.out.println( "name=" + so.getName() );
					System.out.println( "displayname=" + so.getDisplayName() );
					System.out.println( "description=" + so.getDescription() );
					System.out.println( "installlocation=" + so.getInstallLocation() );
					SoftwareObjectKey key = so.getKey();
					System.out.println( "uid=" + key.getUID() );
					System.out.println( "major=" + key.getVersion().getMajor() );
					System.out.println( "minor=" + key.getVersion().getMinor() );
					System.out.println( "maintenance=" + key.getVersion().getMaintenance() );
					System.out.println( "update=" + key.getVersion().getUpdate() );
					System.out.println( "-------------------------------------------" );
				}
			}
		}catch(Throwable t) {
			// Failures, including ISMPProductRegistryException from initialize, are only printed,
			// and main returns normally.
			t.printStackTrace();
		}
	}
}
