package com.installshield.updateservice.updatemanager;

import java.util.ArrayList;
import java.util.Date;

/**
 * The UpdateManager API does have some advanced features when you NEED them.  However, most callers
 * will just want to call the basic methods, addProduct, addCategory and setInterval.  Don't mind the rest.
 */
public interface iUpdateManagerAPI
{
	/*************************
	 * Constants.			 *
	 *************************/

	public final static int DAY_SUN   = 0x01;
	/**
	 * Each day is one bit, so a week fits in 7 bits. For example, Monday, Wednesday and Friday
	 * give 0x02|0x08|0x20 = 0x2A.
	 */
	public final static int DAY_MON   = 0x02;
	public final static int DAY_TUES  = 0x04;
	public final static int DAY_WED   = 0x08;
	public final static int DAY_THUR  = 0x10;
	public final static int DAY_FRI   = 0x20;
	public final static int DAY_SAT   = 0x40;

	/**
	 * The actions use distinct bits, but enableAction and getActionEnabled each accept exactly one
	 * of them per call.
	 */
	public final static int ACT_DOWNLOAD = 0x01;
	public final static int ACT_RUN	= 0x02;
	public final static int ACT_NOTIFY = 0x04;

	/**
	 * INT_NONE is stored as "custom" in the schedule.
	 */
	public final static int INT_NONE = 0;
	public final static int INT_HOURLY = 1;
	public final static int INT_DAILY = 2;
	public final static int INT_WEEKLY = 3;
	/**
	 * The negative codes are kept apart from the periodic intervals 0 to 3. Any other value is
	 * written and read back as weekly.
	 */
	public final static int INT_ONCEONLY = -1;
	public final static int INT_HIGHFREQUENCY = -2;

	/**
	 * Open the schedule ready for reading/editing. The schedule must be open before it can be read from or edited.
	 * @throws Exception On any error.
	 * @see iUpdateManagerAPI#closeSchedule(boolean)
	 */
	public void openSchedule() throws Exception;

	/**
	 * Write and close schedule.
	 * @param bSave Whether or not to save the changes (true = save, false = don't save)
	 * @throws Exception On any error.
	 * @see iUpdateManagerAPI#openSchedule()
	 */
	public void closeSchedule( boolean bSave ) throws Exception;

	/**
	 * Remove a product box from the config file.
	 * @param szProductID Product ID
	 * @see iUpdateManagerAPI#addProduct(String)
	 */
	public void removeProduct( String szProductID );

	/**
	 * Add a product box to the config file.
	 * @param szProductID Product to add.
	 * @see iUpdateManagerAPI#removeProduct(String)
	 */
	public void addProduct( String szProductID );

	/**
	 * Set a product box to be enabled or disabled.
	 * @param szProductID Product to enable/disable.
	 * @param bEnabled Enable/disable (true = enabled, false = disabled)
	 */
	public void enableProduct( String szProductID, boolean bEnabled );

	/**
	 * Set the target for a given product.
	 * @param szProductID Product to set target for.
	 * @param szTarget Target to set.
	 */
	public void setTarget( String szProductID, String szTarget );

	/**
	 * Add a category to a specified product.
	 * @param szProductID Product ID
	 * @param szCategoryID Category to add.
	 */
	public void addCategory( String szProductID, String szCategoryID );

	/**
	 * Set a notification for a product.
	 * @param szProductID The product ID to set the notification for.
	 * @param szDataType The data type to store (eg: UserName).
	 * @param szText The text (eg: Pat)
	 */
	public void setNotificationData( String szProductID, String szDataType, String szText );


	/**
	 * Enable/Disable auto-check for a product category.
	 * @param szProductID Product ID
	 * @param szCategoryID Category to enable/disable.
	 * @param iAction Auto-Check Action
	 * @param bEnable Enable/Disable (true = enable, false = disable)
	 * @see iUpdateManagerAPI#ACT_NOTIFY
	 * @see iUpdateManagerAPI#ACT_DOWNLOAD
	 * @see iUpdateManagerAPI#ACT_RUN
	 */
	public void enableAction( String szProductID, String szCategoryID, int iAction, boolean bEnable );


	/**
	 * Enable/Disable auto-check notification settings for a category.
	 * @param szProductID Product ID,
	 * @param szCategoryID Category ID,
	 * @param szAttribute Notify type
	 * @param bEnable Enable/Disable (true = enable, false = disable)
	 */
	public void enableNotify( String szProductID, String szCategoryID, String szAttribute, boolean bEnable );

	/**
	 * Set the interval for auto-check.
	 * @param szProductID Product ID,
	 * @param szCategoryID Category ID
	 * @param iInterval One of:
	 * @see iUpdateManagerAPI#INT_NONE
	 * @see iUpdateManagerAPI#INT_HOURLY
	 * @see iUpdateManagerAPI#INT_DAILY
	 * @see iUpdateManagerAPI#INT_WEEKLY
	 * @see iUpdateManagerAPI#INT_ONCEONLY
	 * @see iUpdateManagerAPI#INT_HIGHFREQUENCY
	 */
	public void setInterval( String szProductID, String szCategoryID, int iInterval );

	/**
	 * Set the time to auto-check updates.
	 * @param szProductID Product ID,
	 * @param szCategoryID Category ID,
	 * @param szTime NN:NN (no leading zero's)
	 */
	public void setScheduleTime( String szProductID, String szCategoryID, String szTime );

	/**
	 * Enable/Disable a day on the auto-check schedule.
	 * @param szProductID Product ID
	 * @param szCategoryID Category ID
	 * @param iDay iDay of week.
	 * @param bEnabled Enabled/Disabled (true = enable, false = disable)
	 * @see iUpdateManagerAPI#DAY_SUN
	 * @see iUpdateManagerAPI#DAY_MON
	 * @see iUpdateManagerAPI#DAY_TUES
	 * @see iUpdateManagerAPI#DAY_WED
	 * @see iUpdateManagerAPI#DAY_THUR
	 * @see iUpdateManagerAPI#DAY_FRI
	 * @see iUpdateManagerAPI#DAY_SAT
	 */
	public void addScheduleDay( String szProductID, String szCategoryID, int iDay, boolean bEnabled );

	/**
	 * Defines whether or not information about the Category is included.
	 * @param szProductID Product ID
	 * @param szCategoryID Category ID
	 * @param bInclude true (default) or false
	 */
	public void setIncludeInfo( String szProductID, String szCategoryID, boolean bInclude );

	/**
	 * Sets a once-only date/time interval.
	 * @param szProductID Product ID
	 * @param szCategoryID Category ID
	 * @param dTime Date and time of the once-only check.
	 */
	public void setOnceOnlyDate( String szProductID, String szCategoryID, Date dTime );

	/**
	 * Sets the Base Directory for a product.
	 * @param szProductID Product to set basedir for.
	 * @param szBaseDir Directory to use as product basedir.
	 */
	public void setProductBaseDir( String szProductID, String szBaseDir );

	/**
	 * Get the Base Directory for a product.
	 * @param szProductID Product to get basedir for.
	 * @return Directory used as product basedir.
	 */
	public String getProductBaseDir( String szProductID );

	/**
	 * Get all products.
	 * @return An ArrayList of product IDs.
	 * @see iUpdateManagerAPI#getCategories(String)
	 */
	public ArrayList getProducts();

	/**
	 * Get whether a product is enabled or disabled.
	 * @param szProductID Product to get enabled/disabled status of.
	 * @return Can be enabled (true) or disabled (false).
	 */
	public boolean getProductEnabled( String szProductID );

	/**
	 * Get the target for a product.
	 * @param szProductID Product ID
	 * @return Target
	 */
	public String getTarget( String szProductID );

	/**
	 * Get the types of notification data stored for a product.
	 * @param szProductID Product ID
	 * @return ArrayList  with datatype as element (eg: UserName)
	 */
	public ArrayList getNotifyDataTypes( String szProductID );

	/**
	 * Get the text for the given category/products notification
	 * @param szProductID Product
	 * @param szDataType Data type Stored
	 * @return szText Example: Pat Example ("" if none)
	 */
	public String getNotifyData( String szProductID, String szDataType );

	/**
	 * Get all categories for given product.
	 * @param szProductID Product ID
	 * @return ArrayList of Category IDs.
	 */
	public ArrayList getCategories( String szProductID );


	/**
	 * Get whether auto-check action is enabled or disabled for category.
	 * @param szProductID Product ID
	 * @param szCategoryID Category ID
	 * @param iAction Action to test.
	 * @return true = enabled, false = disabled.
	 * @see iUpdateManagerAPI#ACT_NOTIFY
	 * @see iUpdateManagerAPI#ACT_DOWNLOAD
	 * @see iUpdateManagerAPI#ACT_RUN
	 */
	public boolean getActionEnabled( String szProductID, String szCategoryID, int iAction );


	/**
	 * Get whether the given auto-check notification action is enabled or disabled for the category.
	 * @param szProductID Product ID
	 * @param szCategoryID Category ID
	 * @param szNotifyType Notification option
	 * @return true = enabled, false = disabled;
	 */
	public boolean getNotifyEnabled( String szProductID, String szCategoryID, String szNotifyType );

	/**
	 * Gets the interval for auto-check for the given product and category.
	 * @param szProductID Product ID,
	 * @param szCategoryID Category ID,
	 * @return an int with one of:
	 * @see iUpdateManagerAPI#INT_NONE
	 * @see iUpdateManagerAPI#INT_HOURLY
	 * @see iUpdateManagerAPI#INT_DAILY
	 * @see iUpdateManagerAPI#INT_WEEKLY
	 */
	public int getInterval( String szProductID, String szCategoryID );

	/**
	 * Get the days of the week that are enabled in the auto-check schedule.
	 * @param szProductID Product ID
	 * @param szCategoryID Category ID
	 * @return int OR'ed of values:
	 * @see iUpdateManagerAPI#DAY_SUN
	 * @see iUpdateManagerAPI#DAY_MON
	 * @see iUpdateManagerAPI#DAY_TUES
	 * @see iUpdateManagerAPI#DAY_WED
	 * @see iUpdateManagerAPI#DAY_THUR
	 * @see iUpdateManagerAPI#DAY_FRI
	 * @see iUpdateManagerAPI#DAY_SAT
	 */
	public int getScheduleDays( String szProductID, String szCategoryID );
	/**
	 * Gets whether or not information about the Category is included.
	 * @param szProductID Product ID
	 * @param szCategoryID Category ID
	 * @return true (default) or false
	 */
	public boolean getIncludeInfo( String szProductID, String szCategoryID );

	/**
	 * Gets the once-only date/time interval.
	 * @param szProductID Product ID
	 * @param szCategoryID Category ID
	 * @return The once-only date, or null if none.
	 */
	public Date getOnceOnlyDate( String szProductID, String szCategoryID );

	/**
	 * Get the time of day that updates will be checked.
	 * @param szProductID Product ID
	 * @param szCategoryID Category ID
	 * @return A string, formatted NN:NN (no leading zero's)
	 */
	public String getScheduleTime( String szProductID, String szCategoryID );

}
