package com.installshield.updateservice.updatemanager.utils.ismpvpd;

import java.io.File;
import java.util.Collection;

/**
 * Instances must be initialized with a registry file before the query methods return meaningful
 * data.
 */
public interface ProductRegistry
{
	/** The initialize method initializes the registry so that the registry
	 * methods may be used
	 * @param registryFile A java.io.File object specifying the name and disk
	 * location of the registry file
	 * @throws ISMPProductRegistryException Thrown for errors while initializing
	 */
	public void initialize( File registryFile ) throws ISMPProductRegistryException;

	/** Closes the registry
	 * @throws ISMPProductRegistryException Thrown for errors in releasing sources used by the registry
	 */
	public void close() throws ISMPProductRegistryException;

	/** Returns the products in the registry
	 * @return A java.util.Collection object containing the products
	 */
	public Collection getProducttInventory();

	/** Returns the history of the product uniquely identified by the product key
	 * @return A SoftwareObject describing the product history
	 */
	public SoftwareObject getProductHistory( SoftwareObjectKey key );
}
