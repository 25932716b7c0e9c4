package com.installshield.updateservice.updatemanager.utils.ismpvpd;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Collection;
import java.util.HashSet;
import java.util.StringTokenizer;

/**
 * Reads a registry file of "key=value" lines and keeps only the entries that are products.
 */
public class ISMPProductRegistry implements ProductRegistry
{
	private static ProductRegistry registry = null;
	private HashSet inventory = new HashSet();
    private static final String FIELD_DELIMITER = "|";

	/**
	 * Lazily creates a single shared instance; this method is not synchronized, so two threads
	 * calling it at once could each create one.
	 */
	public static ProductRegistry getInstance()
	{
	    if( registry == null ) {
			registry = new ISMPProductRegistry();
		}

		return registry;
	}

	private ISMPProductRegistry()
	{
	}

    /** The initialize method initializes the registry so that the registry
     * methods may be used.
     * @param registryFile A java.io.File object specifying the name and disk
     * location of the registry file
     * @throws ISMPProductRegistryException Thrown if the registry file cannot be read or closed
     */
	public synchronized void initialize( File registryFile ) throws ISMPProductRegistryException
	{
		FileInputStream fis = null;
        BufferedReader reader = null;
        try {

			// When registryFile is null, building this message throws a NullPointerException
			// instead, which the catch below passes on the same way.
			if (registryFile == null || !registryFile.isFile() || registryFile.exists() == false || registryFile.canRead() == false) {
				throw new ISMPProductRegistryException( ISMPProductRegistryException.FATAL_ERROR, "registry file " + registryFile.getAbsolutePath() + " either does not exist or not readable");
			}
            fis = new FileInputStream( registryFile );
			reader = new BufferedReader( new InputStreamReader( fis, "UTF8" ) );

			boolean eof = false;
			while( eof == false ) {
				String nextLine = reader.readLine();
				if (nextLine == null) {
					eof = true;
				} else {
					// Blank lines are skipped, and lines whose first character is '#' or '!' are
					// treated as comments.
					if (nextLine.trim().length() > 0) {
						char firstChar = nextLine.charAt( 0 );
						if( firstChar != '#' && firstChar != '!' ) {
			                // A line without '=' gives -1 here, so substring throws and the rest
			                // of the file is abandoned through the catch below, which passes it on.
			                int equalsIndex = nextLine.indexOf( '=' );
	        		        String key = nextLine.substring( 0, equalsIndex );
	                		String value = nextLine.substring( equalsIndex + 1 );

							// The key holds the UID, five version fields and an instance number,
							// all separated by "|".
							SoftwareObjectKey  softwareObjectKey = loadSoftwareObjectKey( key );
		                	SoftwareObject softwareObject = getSoftwareObject( value );
							softwareObject.setKey( softwareObjectKey );
							SoftwareObjectKey[] parents = softwareObject.getParents();
							// only objects that are their own single parent are products
							if (parents != null && parents.length == 1 && softwareObjectKey.equals( parents[0] )) {
								// Calling initialize again adds to the existing set rather than
								// replacing it.
								inventory.add( softwareObject );
							}
						}
					}
				}
			}
        } catch (Throwable t ) {
					throw new ISMPProductRegistryException( t );
        } finally {
            try {
                if (fis != null) {
                    fis.close();
                }
            } catch (IOException io) {
                throw new ISMPProductRegistryException( ISMPProductRegistryException.JAVA_EXCEPTION,
		                                                "error closing the file stream",
														io );
            }

            // Closing the reader also closes fis a second time; if the first close throws, this
            // block never runs.
            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (IOException io) {
                throw new ISMPProductRegistryException( ISMPProductRegistryException.JAVA_EXCEPTION,
		                                                "error closing the file stream",
														io );
            }
        }
	}
	
    /** Closes the registry; nothing needs to be released.
     */
	public synchronized void close() throws ISMPProductRegistryException
	{
	}

	/** Returns the products loaded from the registry file
	 * @return A java.util.Collection object containing the products
	 */
	public synchronized Collection getProducttInventory()
	{
		// Returns the live set, so callers that change it change the registry itself.
		return inventory;
	}

	/** Product history is not supported by this registry
	 * @return always null
	 */
	public synchronized SoftwareObject getProductHistory( SoftwareObjectKey key )
	{
		return null;
	}

	/**
	 * Fields must be read in this exact order because each one consumes the next token from the
	 * shared tokenizer.
	 */
	private SoftwareObject getSoftwareObject( String s )
	{

		SoftwareObject softwareObject = new SoftwareObject();
        // StringTokenizer merges adjacent delimiters, so an empty field such as "a||b" is dropped
        // and every later field shifts by one.
        StringTokenizer st = new StringTokenizer( s, FIELD_DELIMITER, false );

        softwareObject.setName( getFieldValue( st ) );
        softwareObject.setDisplayName( getFieldValue( st ) );
        softwareObject.setDescription( getFieldValue( st ) );
        softwareObject.setVendor( getFieldValue( st ) );
        softwareObject.setVendorWebsite( getFieldValue( st ) );
        softwareObject.setProductNumber( getFieldValue( st ) );
        softwareObject.setInstallLocation( getFieldValue( st ) );
        // images and requirements are read only to skip past them
        loadStringArray( st );

        loadSoftwareObjectReferenceArray( st );

        SoftwareObjectKey[] parent = loadSoftwareObjectKeyArray( st );
        softwareObject.setParents( parent );

		return softwareObject;
	}

    /**
     * Throws NoSuchElementException when the value runs out of fields.
     */
    private String getFieldValue( StringTokenizer st ) {
        String str = st.nextToken();
        if( str.trim().length() == 0 ) {

            // blank fields are stored as empty strings
            str = "";
        }

        return str;
    }

    private String[] loadStringArray( StringTokenizer st ) {
        // The leading count must parse as an integer; a negative count makes the array allocation
        // throw.
        int i = loadInt( st );
        String[] rval = new String[i];
        for( int j=0; j<rval.length; j++ ) {
            rval[j] = getFieldValue( st );
        }
        return rval;
    }

    private int loadInt( StringTokenizer st ) {
        String s = getFieldValue( st );
        return Integer.parseInt( s );
    }

    private void loadSoftwareObjectReferenceArray( StringTokenizer st ) {
        int i = loadInt( st );
        for( int j=0; j<i; j++ ) {
            loadSoftwareObjectReference( st );
        }
    }

    /**
     * A reference is read only to advance the tokenizer: a key, a string list, an integer and one
     * more field.
     */
    private void loadSoftwareObjectReference( StringTokenizer st ) {
        loadSoftwareObjectKey( st );
        loadStringArray( st );
        loadInt( st );
        getFieldValue( st );
    }

    private SoftwareObjectKey loadSoftwareObjectKey( String s ) {
        StringTokenizer st = new StringTokenizer( s, FIELD_DELIMITER, false );
        return loadSoftwareObjectKey( st );
    }

    private SoftwareObjectKey loadSoftwareObjectKey( StringTokenizer st ) {
        SoftwareObjectKey key = new SoftwareObjectKey();
        key.setUID( getFieldValue( st ) );
        key.setVersion( loadSoftwareVersion( st ) );
        key.setInstance( loadInt( st ) );
        return key;
    }

    /**
     * The field order in the file is major, minor, update, maintenance, formatted; maintenance and
     * update are not adjacent.
     */
    private SoftwareVersion loadSoftwareVersion( StringTokenizer st ) {
        SoftwareVersion version = new SoftwareVersion();
        version.setMajor( getFieldValue( st ) );
        version.setMinor( getFieldValue( st ) );
        version.setUpdate( getFieldValue( st ) );
        version.setMaintenance( getFieldValue( st ) );
        version.setFormatted( getFieldValue( st ) );
        return version;
    }

    private SoftwareObjectKey[] loadSoftwareObjectKeyArray( StringTokenizer st ) {
        int i = loadInt( st );
        SoftwareObjectKey[] rval = new SoftwareObjectKey[i];
        for( int j=0; j<rval.length; j++ ) {
            rval[j] = loadSoftwareObjectKey( st );
        }
        return rval;
    }
}
