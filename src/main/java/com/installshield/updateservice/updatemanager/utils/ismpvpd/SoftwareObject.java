/*
 * Holds one registry entry as plain mutable state: each setter stores its argument as given and
 * each getter returns it, with no checks, defaults or copies, so an array passed to setParents is
 * the same array getParents returns, and later changes to it show through.
 */
package com.installshield.updateservice.updatemanager.utils.ismpvpd;

/**
 * A software object read from the product registry: its key, descriptive fields and the keys
 * of its parents.
 */
public class SoftwareObject
{
	/**
	 * Stays null until setKey is called; nothing here derives it from the other fields.
	 */
	private SoftwareObjectKey key;
	/**
	 * Null until setParents is called; an empty array and null are kept as given.
	 */
	private SoftwareObjectKey[] parents;
	private String name;
	private String displayName;
	private String description;
	private String vendor;
	private String vendorWebsite;
	private String productNumber;
	private String installLocation;

	public void setKey( SoftwareObjectKey key )
	{
		this.key = key;
	}

	public SoftwareObjectKey getKey()
	{
		return key;
	}

	public void setParents( SoftwareObjectKey[] parents )
	{
		this.parents = parents;
	}

	public SoftwareObjectKey[] getParents()
	{
		return parents;
	}

	public void setName( String name )
	{
		this.name = name;
	}

	public String getName()
	{
		return name;
	}

	public void setDisplayName( String displayName )
	{
		this.displayName = displayName;
	}

	public String getDisplayName()
	{
		return displayName;
	}

	public void setDescription( String description )
	{
		this.description = description;
	}

	public String getDescription()
	{
		return description;
	}

	public void setVendor( String vendor )
	{
		this.vendor = vendor;
	}

	public void setVendorWebsite( String vendorWebsite )
	{
		this.vendorWebsite = vendorWebsite;
	}

	public void setProductNumber( String productNumber )
	{
		this.productNumber = productNumber;
	}

	public void setInstallLocation( String installLocation )
	{
		this.installLocation = installLocation;
	}

	public String getInstallLocation()
	{
		return installLocation;
	}
}
