package com.installshield.updateservice.updatemanager.utils.ismpvpd;

/**
 * Identifies a software object by UID and version; equals and hashCode ignore the instance, and
 * only equalsWithInstance compares it.
 */
public class SoftwareObjectKey implements Cloneable
{
	private String uid;
	private SoftwareVersion version = new SoftwareVersion();
	private int instance = 0;

	public Object clone() {
		SoftwareObjectKey rval = new SoftwareObjectKey();
		rval.setUID( uid );
		rval.setVersion( (SoftwareVersion) version.clone() );
		rval.setInstance( instance );
		return rval;
	}

	public int hashCode() {
		// A key whose UID was never set throws NullPointerException here, and in equals too.
		int rval = uid.hashCode();
		rval = rval + version.hashCode();
		// The Integer round trip gives back the same value, since an Integer's hash is its int
		// value.
		Integer i = new Integer(rval);
		rval = i.hashCode();
		return rval;
	}

	/*	SoftwareObjectKey.setUID : Sets the unique identifier (UID) for the particular
		software object. */
	public void setUID( String uid )
	{
		this.uid = uid;
	}

	/*	SoftwareObjectKey.getUID : Gets the unique identifier (UID) for the particular
		software object. */
	public String getUID()
	{
		return uid;
	}

	/*	SoftwareObjectKey.setVersion : Sets the version for the particular software
		object. */
	public void setVersion( SoftwareVersion version )
	{
		this.version = version;
	}

	/*	SoftwareObjectKey.getVersion : Gets the version for the particular software
		object. */
	public SoftwareVersion getVersion()
	{
		return version;
	}

	/*	SoftwareObjectKey.setInstance : Sets the instance number for the particular
		software object. */
	public void setInstance( int instance )
	{
		if (instance < 0) {
			throw new IllegalArgumentException( "instance cannot be negative" );
		}
		this.instance = instance;
	}

	/*	SoftwareObjectKey.getInstance : Gets the instance number for the particular
		software object.  The instance number allows several of the same objects (Same
		UID and version) to be registered on one system. */
	public int getInstance()
	{
		return instance;
	}

    /**
     * Stricter than equals: instance numbers must match as well.
     */
    public boolean equalsWithInstance(Object object) {
        boolean rval = false;
        if( object instanceof SoftwareObjectKey ) {
            SoftwareObjectKey other = (SoftwareObjectKey) object;
            if( equals(other) ) {
                if( instance == other.instance ) {
                    rval = true;
                }
            }
        }
        return rval;
    }

	/*	SoftwareObjectKey.equals(object) : The second instance object is compared
		against the first instance and the boolean result is returned. */
	public boolean equals( Object object )
	{
		boolean rval = false;
		if( object instanceof SoftwareObjectKey ) {
			SoftwareObjectKey instance2 = (SoftwareObjectKey) object;
			if( uid.equals(instance2.uid) &&
					(version.equals(instance2.version) == true)  ) {
				rval = true;
			}
		}
		return rval;
	}

	/*	SoftwareObjectKey.compareTo(object) : The second instance object is compared
		against the first instance and an integer value is returned to reflect if
		the second instance is of a higher numerical value, same numerical value, or
		a lower numerical value.  -1 is returned when the UIDs differ.  This comparison
		includes all of the major, minor, update ,and maintenance version fields in
		the comparison. */
	public int compareTo( SoftwareObjectKey instance2 )
	{
		return compareTo(instance2, SoftwareVersion.COMPARISON_DEPTH_UPDATE);
	}

	/*	SoftwareObjectKey.compareTo(object, depth) : The second instance object is
		compared against the first instance to the version depth specifies the depth
		of the version (SoftwareVersion.COMPARISON_DEPTH_MAJOR,
		SoftwareVersion.COMPARISON_DEPTH_MINOR,
		SoftwareVersion.COMPARISON_DEPTH_MAINTENANCE,
		SoftwareVersion.COMPARISON_DEPTH_UPDATE) and an integer value is returned
		to reflect if the second instance is of a higher numerical value, same
		numerical value, or a lower numerical value.  -1 is returned when the UIDs
		differ.  Equal versions are ordered by instance number. */
	public int compareTo( SoftwareObjectKey instance2, int depth )
	{
		int rval = 0;
		if( instance2.uid.equals(uid) ) {
			rval = version.compareTo( instance2.version, depth );
			if (rval == 0) {
				// For example, instances 3 and 1 give 2, so the result here is not limited to -1,
				// 0 or 1.
				rval = instance - instance2.instance;
			}
		} else {
			// UIDs that differ always give -1 in both directions, so this ordering is not
			// symmetric and is unsuitable for sorting mixed UIDs.
			rval = -1;
		}
		return rval;
	}

	public String toString( ) {
		StringBuffer buf = new StringBuffer();

		buf.append( "uid = " );
		buf.append( uid );

		buf.append( " : version = " );
		buf.append( version.getFormatted() );

		buf.append( " : instance = " );
		buf.append( instance );

		return buf.toString();
	}
}
