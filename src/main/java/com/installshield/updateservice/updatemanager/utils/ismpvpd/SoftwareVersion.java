/*
 * Holds a four-part version (major, minor, maintenance, update) as strings, plus a separate
 * display string, and orders versions part by part. Setters reject null and can optionally
 * normalize numeric text. equals and hashCode use only the four parts, while toString returns only
 * the display string, which is never built from the parts and must be set on its own. compareTo
 * walks from major downward and stops at the first difference or at the requested depth.
 */
package com.installshield.updateservice.updatemanager.utils.ismpvpd;

public class SoftwareVersion implements Cloneable
{
	private String major        = "";
	private String minor        = "";
	private String maintenance  = "";
	private String update       = "";

	/**
	 * Independent of the four parts and ignored by equals and hashCode, so two equal versions can
	 * print differently.
	 */
	private String formatted    = "";

	public Object clone() {
		SoftwareVersion rval = new SoftwareVersion();
		rval.setMajor( major );
		rval.setMinor( minor );
		rval.setMaintenance( maintenance );
		rval.setUpdate( update );
		rval.setFormatted( formatted );
		return rval;
	}

	/**
	 * Joins the parts with no separator, so "1","23" and "12","3" share a hash; equal objects
	 * still get equal hashes, which is all equals needs.
	 */
	public int hashCode() {
		StringBuffer buf = new StringBuffer();
		buf.append( major );
		buf.append( minor );
		buf.append( maintenance );
		buf.append( update );
		return buf.toString().hashCode();
	}

	public void setMajor( String major )
	{
		setMajor( major, false );
	}

	/**
	 * With the flag set, numeric text is stored in canonical form, so "007" becomes "7", and
	 * non-numeric text is kept as given. This matters because equals compares raw strings: "07"
	 * and "7" are unequal there, though compareTo treats them as equal.
	 */
	public void setMajor( String major, boolean defending_against_stupidity )
	{
		if (major == null) {
			throw new IllegalArgumentException( "major cannot be null" );
		}
		if (defending_against_stupidity == true) {
			try {
				Integer i = new Integer( major );
				this.major = i.toString();
			} catch( NumberFormatException nfe ) {
				this.major = major;
			}
		} else {
			this.major = major;
		}
	}

	public String getMajor()
	{
		return major;
	}

	public void setMinor( String minor )
	{
		setMinor( minor, false );
	}

	/**
	 * Same null check and optional normalization as setMajor.
	 */
	public void setMinor( String minor, boolean defending_against_stupidity )
	{
		if (minor == null) {
			throw new IllegalArgumentException( "minor cannot be null" );
		}
		if (defending_against_stupidity == true) {
			try {
				Integer i = new Integer( minor );
				this.minor = i.toString();
			} catch( NumberFormatException nfe ) {
				this.minor = minor;
			}
		} else {
			this.minor = minor;
		}
	}

	public String getMinor()
	{
		return minor;
	}

	public void setMaintenance( String maintenance )
	{
		setMaintenance( maintenance, false );
	}

	/**
	 * Same null check and optional normalization as setMajor.
	 */
	public void setMaintenance( String maintenance, boolean defending_against_stupidity )
	{
		if (maintenance == null) {
			throw new IllegalArgumentException( "maintenance cannot be null" );
		}
		if (defending_against_stupidity == true) {
			try {
				Integer i = new Integer( maintenance );
				this.maintenance = i.toString();
			} catch( NumberFormatException nfe ) {
				this.maintenance = maintenance;
			}
		} else {
			this.maintenance = maintenance;
		}
	}

	public String getMaintenance()
	{
		return maintenance;
	}

	public void setUpdate( String update )
	{
		setUpdate( update, false );
	}

	/**
	 * Same null check and optional normalization as setMajor.
	 */
	public void setUpdate( String update, boolean defending_against_stupidity )
	{
		if (update == null) {
			throw new IllegalArgumentException( "update cannot be null" );
		}
		if (defending_against_stupidity == true) {
			try {
				Integer i = new Integer( update );
				this.update = i.toString();
			} catch( NumberFormatException nfe ) {
				this.update = update;
			}
		} else {
			this.update = update;
		}
	}

	public String getUpdate()
	{
		return update;
	}

	public void setFormatted( String formatted )
	{
		if (formatted == null) {
			throw new IllegalArgumentException( "version cannot be null" );
		}
		this.formatted = formatted;
	}

	public String getFormatted()
	{
		return formatted;
	}

	public boolean equals( Object object )
	{
		boolean rval = false;
		if( object instanceof SoftwareVersion ) {
			SoftwareVersion instance2 = (SoftwareVersion) object;
			if( major.equals(instance2.major) &&
				minor.equals(instance2.minor) &&
				maintenance.equals(instance2.maintenance) &&
				update.equals( instance2.update) ) {
				rval = true;
			}
		}
		return rval;
	}

	/**
	 * Depths rise from major to update, and compareTo goes one level deeper for each depth greater
	 * than a level's value.
	 */
	public static int COMPARISON_DEPTH_MAJOR = 0;
	public static int COMPARISON_DEPTH_MINOR = 1;
	public static int COMPARISON_DEPTH_MAINTENANCE = 2;
	public static int COMPARISON_DEPTH_UPDATE = 3;

	public int compareTo( SoftwareVersion instance2 )
	{
		return compareTo(instance2, COMPARISON_DEPTH_UPDATE);
	}

	/*	SoftwareVersion.compareTo(instance2, depth) : The version fields are compared
		level by level, down to the given depth, and 1, 0 or -1 is returned for
		numeric fields.  Non-numeric fields are compared as strings. */
	public int compareTo( SoftwareVersion instance2, int depth )
	{
		int rval;

		rval = compareVersionLevel( this.major, instance2.major );
		if ( (rval == 0) && (depth > COMPARISON_DEPTH_MAJOR) ) {
			rval = compareVersionLevel( this.minor, instance2.minor );
		    if ( (rval == 0) && (depth > COMPARISON_DEPTH_MINOR) ) {
				rval = compareVersionLevel( this.maintenance, instance2.maintenance );
			    if ( (rval == 0) && (depth > COMPARISON_DEPTH_MAINTENANCE) ) {
					rval = compareVersionLevel( this.update, instance2.update );
				}
			}
		}
		return rval;
	}

	private int compareVersionLevel( String level1, String level2 ) {
		int rval;

		try {
			int i1, i2;
			// Blank counts as 0, so an empty minor compares equal to "0".
			if ( (level1 == null) || (level1.trim().length() == 0) ) {
				i1 = 0;
			} else {
				i1 = Integer.parseInt( level1 );
			}
			if ( (level2 == null) || (level2.trim().length() == 0) ) {
				i2 = 0;
			} else {
				i2 = Integer.parseInt( level2 );
			}

			rval = i1 - i2;
			// Reduces a numeric difference to its sign, giving -1, 0 or 1.
			if (rval != 0) {
				if (rval > 0) {
					rval = 1;
				} else {
					rval = -1;
				}
			}
		} catch( NumberFormatException nfe ) {
			// If either side fails to parse, the raw strings are compared by character. The result
			// can be any magnitude: "10" against "9a" is negative, because '1' sorts before '9'.
			rval = level1.compareTo( level2 );
		}
		return rval;
	}

	/**
	 * Returns "" until setFormatted is called, whatever the parts hold.
	 */
	public String toString()
	{
		return getFormatted();
	}
}
