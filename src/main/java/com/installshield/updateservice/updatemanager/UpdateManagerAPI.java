package com.installshield.updateservice.updatemanager;

import isus.shared.Util;

import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

/**
 * Wraps one config.xml DOM in memory. Every accessor except getProducts looks products and
 * categories up by id, and product and category ids are compared case-insensitively.
 */
public class UpdateManagerAPI implements iUpdateManagerAPI
{
	private Document 	 document; // XML document representing config.xml
	private Element   	 docRoot;  // XML document root.
	private NodeList  	 products; // List of all products knowledged by config.xml
	private Element  	 eCurrentProduct;
	private boolean  	 bOpen = false;
	private boolean		 bModified;

	public UpdateManagerAPI()
	{
		document = null;
		bModified = false;
	}

	/**
	 * Open the schedule ready for reading/editing. The schedule must be open before it can be read from or edited.
	 * @throws Exception On any error.
	 * @see UpdateManagerAPI#closeSchedule(boolean)
	 */
	public void openSchedule() throws Exception
	{
		bModified = false;
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// Refuse external entities in the config file.
		try
		{
			// A parser that does not support these features throws, and the catch below ignores
			// that, so parsing still goes ahead.
			dbf.setFeature( "http://xml.org/sax/features/external-general-entities", false );
			dbf.setFeature( "http://xml.org/sax/features/external-parameter-entities", false );
		}
		catch( Exception e ) { }
		DocumentBuilder db = dbf.newDocumentBuilder();

		String sConfigFile = findConfigFile();
		if ( new File( sConfigFile ).exists() )
		{
			// An unparsable config file is an error; it is never replaced by an empty schedule.
			document = db.parse( sConfigFile );
		}
		else
		{
			// A missing config file starts a fresh document holding only an empty "products"
			// root, and bModified is set so that closeSchedule writes it out.
			document = db.newDocument();
			Element eProducts = document.createElement("products");
			document.appendChild(eProducts);
			bModified = true;
		}
		bOpen = true;

		// Initialize rootElement and products for ease of access.
		docRoot = document.getDocumentElement();
		// This is a live NodeList. findProduct also refreshes it, so products added later still
		// show up in getProducts.
		products = docRoot.getElementsByTagName("product");

	}

	/**
	 * Write and close schedule.
	 * @param bSave Whether or not to save the changes (true = save, false = don't save)
	 * @throws Exception On any error.
	 * @see UpdateManagerAPI#openSchedule()
	 */
	public void closeSchedule( boolean bSave ) throws Exception
	{
        // Changes are written only when asked for and some setter marked the document modified.
        if ( bSave && bModified == true )
        {
	        String sFilename = findConfigFile();
	        File dFile = new File( sFilename );

	        // Save document
	        StreamResult result = new StreamResult( dFile );
	        // The default transformer serialises the whole DOM with indentation and overwrites
	        // config.xml in place.
	        Transformer tReformat = TransformerFactory.newInstance().newTransformer();
	        tReformat.setOutputProperty(OutputKeys.METHOD, "xml");
	        tReformat.setOutputProperty( OutputKeys.INDENT, "yes");
	    	tReformat.transform( new DOMSource(document), result );
        }
        bModified = false;
		bOpen = false;
		// After close the document is null, so any accessor other than open that runs before the
		// next openSchedule fails with a NullPointerException.
		document = null;

	}

	/**
	 * Remove a product box from the config file.
	 * @param szProductID Product ID
	 * @see UpdateManagerAPI#addProduct(String)
	 */
	public void removeProduct(String szProductID)
	{
		Element eProduct = null;
		try
		{
			// An unknown id makes findProduct throw, and this method turns that into a silent
			// no-op.
			eProduct = findProduct( szProductID );
		}
		catch (Exception e)
		{
			return;
		}

		// Remove the product
		docRoot.removeChild( eProduct );
		bModified = true;
	}

	/**
	 * Add a product box to the config file.
	 * @param szProductID Product to add.
	 * @see UpdateManagerAPI#removeProduct(String)
	 */
	public void addProduct(String szProductID)
	{
		// See if it exists already
		Element eProduct = null;
		boolean bProductFound = true;

		try
		{
			// The lookup ignores case, so adding "ABC" when "abc" already exists adds nothing.
			eProduct = findProduct( szProductID );
		}
		catch (Exception e)
		{
			bProductFound = false;
		}

		// Only add product if it is not already there.
		if ( bProductFound == false )
		{
			// The "notificationData" and "target" children are created here so that setTarget and
			// setNotificationData can always find them by getFirstElement.
			eProduct = document.createElement( "product" );
			eProduct.setAttribute( "id", szProductID );
			eProduct.setAttribute( "enabled", "1" );
			Element eNotificationData = document.createElement("notificationData");
			eProduct.appendChild( eNotificationData );
			Element eTarget = document.createElement("target");
			eProduct.appendChild( eTarget );

			docRoot.appendChild( eProduct );
			bModified = true;
		}
	}

	/**
	 * Set a product box to be enabled or disabled.
	 * @param szProductID Product to enable/disable.
	 * @param bEnabled Enable/disable (true = enabled, false = disabled)
	 */
	public void enableProduct( String szProductID, boolean bEnabled )
	{
		String szEnabled;

		if ( bEnabled ) szEnabled = "1";
		else szEnabled = "0";

		// Try to find specified product
		Element eProduct = null;
		try
		{
			eProduct = findProduct( szProductID );
		}
		catch (Exception e)
		{
			return;
		}

		eProduct.setAttribute( "enabled", szEnabled );
		bModified = true;
	}

	/**
	 * Set the target for a given product.
	 * @param szProductID Product to set target for.
	 * @param szTarget Target to set.
	 */
	public void setTarget( String szProductID, String szTarget )
	{
		// Try to find specified product
		Element eProduct = null;
		try
		{
			eProduct = findProduct( szProductID );
		}
		catch (Exception e)
		{
			return;
		}

		// Write new target text into the "target" element.
		Element e = getFirstElement( eProduct, "target" );

		setSimpleElementText( e , szTarget );
		bModified = true;
	}

	/**
	 * Add a category to a specified product.
	 * @param szProductID Product ID
	 * @param szCategoryID Category to add.
	 */
	public void addCategory( String szProductID, String szCategoryID )
	{
		// Try to find specified product
		Element eProduct = null;
		try
		{
			eProduct = findProduct( szProductID );
		}
		catch (Exception e)
		{
			return;
		}

		// See if it exists already.
		Element eCategory = null;
		boolean bCategoryFound = true;

		try
		{
			// This runs findProduct a second time, and a failure here only means that the category
			// is absent.
			eCategory = findCategory( szProductID, szCategoryID );
		}
		catch (Exception e)
		{
			bCategoryFound = false;
		}

		// Only add Category if it is not already there.
		if ( bCategoryFound == false )
		{
			eCategory = document.createElement( "category" );
			eCategory.setAttribute( "id", szCategoryID );

			// Create empty stuff for it
			Element eScheduling = document.createElement("scheduling");
			Element eInterval = document.createElement("interval");
				// The defaults are a weekly interval, time "1:00", all three actions on, lastCheck
				// "0", an empty notify element and includeInfo "1". getInterval and the other
				// readers rely on every child here existing.
				setSimpleElementText( eInterval, "weekly" );
			Element eLastCheck = document.createElement("lastCheck");
			Element eTime = document.createElement("time");
				setSimpleElementText( eTime, "1:00" );
			Element eActions = document.createElement("actions");
				eActions.setAttribute("download", "1");
				eActions.setAttribute("execute", "1");
				eActions.setAttribute("notify", "1");
			Element eNotify = document.createElement("notify");
				setSimpleElementText(eLastCheck, "0");

			// Attach them all
			eScheduling.appendChild( eInterval );
			eScheduling.appendChild( eLastCheck );
			eScheduling.appendChild( eTime );
			eCategory.appendChild( eScheduling );
			eCategory.appendChild( eActions );
			eCategory.appendChild( eNotify );

			eProduct.appendChild( eCategory );
			// This has to come after appendChild, because setIncludeInfo finds the category
			// through the document.
			setIncludeInfo( szProductID, szCategoryID, true );
			bModified = true;
		}
	}

	/**
	 * Set a notification for a product.
	 * @param szProductID The product ID to set the notification for.
	 * @param szDataType The data type to store (eg: UserName).
	 * @param szText The text (eg: Pat)
	 */
	public void setNotificationData( String szProductID, String szDataType, String szText )
	{
		// Try to find specified product
		Element eProduct = null;
		try
		{
			eProduct = findProduct( szProductID );
		}
		catch (Exception e)
		{
			return;
		}

		// Find and get specified notification data type element.
		Element notify = getFirstElement( eProduct, "notificationData" );
		Element e = null;
		try { e = getFirstElement( notify, szDataType ); }
		catch (Exception ex) { e = document.createElement( szDataType ); notify.appendChild( e ); }

		setSimpleElementText( e, szText );
		bModified = true;
	}

	/**
	 * Enable/Disable auto-check for a product category.
	 * @param szProductID Product ID
	 * @param szCategoryID Category to enable/disable.
	 * @param iAction Auto-Check Action
	 * @param bEnable Enable/Disable (true = enable, false = disable)
	 * @see iUpdateManagerAPI#ACT_NOTIFY
	 * 
	 * @see iUpdateManagerAPI#ACT_DOWNLOAD
	 * 
	 * @see iUpdateManagerAPI#ACT_RUN
	 */
	public void enableAction( String szProductID, String szCategoryID, int iAction, boolean bEnable )
	{
		// Try to find specified Category
		Element eCategory = null;
		try
		{
			eCategory = findCategory( szProductID, szCategoryID );
		}
		catch (Exception e)
		{
			return;
		}

		// Which element to modify?
		String			szAttribute = "";
		// An iAction outside the three ACT_ values leaves szAttribute empty, and setAttribute with
		// an empty name throws. The values are matched exactly, not as bits, so a combination such
		// as 0x03 is also rejected.
		if ( iAction == ACT_DOWNLOAD )	szAttribute = "download";
		if ( iAction == ACT_NOTIFY )	szAttribute = "notify";
		if ( iAction == ACT_RUN )		szAttribute = "execute";

		// Get element, set attribute.
		Element e = getFirstElement( eCategory, "actions" );
		e.setAttribute( szAttribute, (bEnable ? "1" : "0" ) );
		bModified = true;

	}

	/**
	 * Enable/Disable auto-check notification settings for a category.
	 * @param szProductID Product ID,
	 * @param szCategoryID Category ID,
	 * @param szAttribute Notify type (attribute name on the "notify" element)
	 * @param bEnable Enable/Disable (true = enable, false = disable)
	 */
	public void enableNotify( String szProductID, String szCategoryID, String szAttribute, boolean bEnable )
	{
		// Try to find specified Category
		Element eCategory = null;
		try
		{
			eCategory = findCategory( szProductID, szCategoryID );
		}
		catch (Exception e)
		{
			return;
		}

		// Get element, set attribute.
		Element e = getFirstElement( eCategory, "notify" );
		e.setAttribute( szAttribute, (bEnable ? "1" : "0" ) );
		bModified = true;
	}

	/**
	 * Set the interval for auto-check.
	 * @param szProductID Product ID,
	 * @param szCategoryID Category ID
	 * @param iInterval One of:
	 * @see iUpdateManagerAPI#INT_NONE
	 * 
	 * @see iUpdateManagerAPI#INT_HOURLY
	 * 
	 * @see iUpdateManagerAPI#INT_DAILY
	 * 
	 * @see iUpdateManagerAPI#INT_WEEKLY
	 * 
	 * @see iUpdateManagerAPI#INT_ONCEONLY
	 * 
	 * @see iUpdateManagerAPI#INT_HIGHFREQUENCY
	 */
	public void setInterval(String szProductID, String szCategoryID, int iInterval)
	{
		// Try to find specified Category
		Element eCategory = null;
		try
		{
			eCategory = findCategory( szProductID, szCategoryID );
		}
		catch (Exception e)
		{
			return;
		}

		String szInterval;

		// Get scheduling element.
		Element eScheduling = getFirstElement( eCategory, "scheduling" );
		// Get Interval element.
		Element e = getFirstElement( eScheduling, "interval");

		// Work out the interval text for schedule.
		if (iInterval == INT_HOURLY)
			szInterval = "hourly";
		else if (iInterval == INT_DAILY)
			szInterval = "daily";
		else if (iInterval == INT_WEEKLY)
			szInterval = "weekly";
		else if (iInterval == INT_NONE)
			szInterval = "custom";
		else if ( iInterval == INT_ONCEONLY )
			szInterval = "onceonly";
		else if ( iInterval == INT_HIGHFREQUENCY )
			szInterval = "highfrequency";
		else
			szInterval = "weekly";

		// Set the interval text.
		setSimpleElementText( e, szInterval );
		bModified = true;
	}

	/**
	 * Set the time to auto-check updates.
	 * @param szProductID Product ID,
	 * @param szCategoryID Category ID,
	 * @param szTime NN:NN (no leading zero's)
	 */
	public void setScheduleTime( String szProductID, String szCategoryID, String szTime )
	{
		// Try to find specified Category
		Element eCategory = null;
		try
		{
			eCategory = findCategory( szProductID, szCategoryID );
		}
		catch (Exception e)
		{
			return;
		}

		// Get element, set text.
		Element e = getFirstElement( getFirstElement( eCategory, "scheduling" ), "time" );
		setSimpleElementText( e, szTime );
		bModified = true;
	}

	/**
	 * Enable/Disable a day on the auto-check schedule.
	 * @param szProductID Product ID
	 * @param szCategoryID Category ID
	 * @param iDay iDay of week.
	 * @param bEnabled Enabled/Disabled (true = enable, false = disable)
	 * @see iUpdateManagerAPI#DAY_SUN
	 * 
	 * @see iUpdateManagerAPI#DAY_MON
	 * 
	 * @see iUpdateManagerAPI#DAY_TUES
	 * 
	 * @see iUpdateManagerAPI#DAY_WED
	 * 
	 * @see iUpdateManagerAPI#DAY_THUR
	 * 
	 * @see iUpdateManagerAPI#DAY_FRI
	 * 
	 * @see iUpdateManagerAPI#DAY_SAT
	 */
	public void addScheduleDay( String szProductID, String szCategoryID, int iDay, boolean bEnabled )
	{
		// Try to find specified Category
		Element eCategory = null;
		try
		{
			eCategory = findCategory( szProductID, szCategoryID );
		}
		catch (Exception e)
		{
			return;
		}

		Element e;
		String szDay = null;
		if (iDay == DAY_SUN) szDay = "sunday"; else
		if (iDay == DAY_MON) szDay = "monday"; else
		if (iDay == DAY_TUES) szDay = "tuesday"; else
		if (iDay == DAY_WED) szDay = "wednesday"; else
		if (iDay == DAY_THUR) szDay = "thursday"; else
		if (iDay == DAY_FRI) szDay = "friday"; else
		if (iDay == DAY_SAT) szDay = "saturday";
		else return;

		Element eScheduling = getFirstElement( eCategory, "scheduling" );

		// Now see if the day already exists in the schedule.
		NodeList nl = eScheduling.getElementsByTagName( "day" );
		int i = 0;
		boolean bDayOnSched = false;
		while ( i < nl.getLength() )
		{
			e = (Element)nl.item( i );
			String szDay2 = getSimpleElementText( e );
			// Day text is compared case-insensitively. Only the first matching "day" element is
			// removed, so duplicates already in the file survive a disable.
			if ( szDay2.equalsIgnoreCase(szDay) == true )
			{
				bDayOnSched = true;
				if ( bEnabled == false ) { eScheduling.removeChild( e ); bModified = true; }
				break;
			}
			
			i++;
		}

		// When the day is already present and enabled, nothing changes and bModified is left as it
		// was.
		if ( bDayOnSched == false && bEnabled == true )
		{
			e = document.createElement("day");
			setSimpleElementText( e , szDay );
			eScheduling.appendChild(e);
			bModified = true;
		}
	}

	/**
	 * Get all products.
	 * @return An ArrayList of product IDs.
	 * @see UpdateManagerAPI#getCategories(String)
	 */
	public ArrayList getProducts()
	{
		ArrayList arl = new ArrayList();

		// For each product, get the product name (id)
		for ( int i=0; i < products.getLength(); i++ )
		{
			// This reads the cached live list, so it reflects every product element in the
			// document, including nested ones.
			Element eProduct = (Element)products.item(i);
			arl.add( eProduct.getAttribute("id") );
		}
		return arl;
	}

	/**
	 * Get whether a product is enabled or disabled.
	 * @param szProductID Product to get enabled/disabled status of.
	 * @return Can be enabled (true) or disabled (false).
	 */
	public boolean getProductEnabled( String szProductID )
	{
		// Try to find specified product
		Element eProduct = null;
		try
		{
			eProduct = findProduct( szProductID );
		}
		catch (Exception e)
		{
			return false;
		}

		// A missing "enabled" attribute reads as "", and therefore as disabled.
		return (eProduct.getAttribute("enabled").equalsIgnoreCase("1"));
	}


	/**
	 * Get the target for a product.
	 * @param szProductID Product ID
	 * @return Target 
	 */
	public String getTarget( String szProductID )
	{
		// Try to find specified product
		Element eProduct = null;
		try
		{
			eProduct = findProduct( szProductID );
		}
		catch (Exception e)
		{
			return "";
		}
		return getSimpleElementText(eProduct, "target");
	}

	/**
	 * Get the types of notification data stored for a product.
	 * @param szProductID Product ID
	 * @return ArrayList  with datatype as element (eg: UserName)
	 */
	public ArrayList getNotifyDataTypes( String szProductID )
	{
		ArrayList arl = new ArrayList();;
		// Try to find specified product
		Element eProduct = null;
		try
		{
			eProduct = findProduct( szProductID );
		}
		catch (Exception e)
		{
			return arl;
		}

		// Find and iterate all notification text stored for this product.
		Element notify = getFirstElement( eProduct, "notificationData" );

		NodeList nodes = notify.getChildNodes();

		for ( int i=0; i < nodes.getLength(); i++ )
		{
			// Only element children count. Whitespace text left by the indented output is skipped.
			if ( nodes.item(i).getNodeType() == Node.ELEMENT_NODE )
				arl.add(nodes.item(i).getNodeName());
		}

		return arl;
	}

	/**
	 * Get the text for the given category/products notification
	 * @param szProductID Product
	 * @param szDataType Data type Stored
	 * @return szText Example: Pat Example ("" if none)
	 */
	public String getNotifyData( String szProductID, String szDataType )
	{
		String szText = "";

		// Try to find specified product
		Element eProduct = null;
		try
		{
			eProduct = findProduct( szProductID );
		}
		catch (Exception e)
		{
			return szText;
		}
		Element notify = getFirstElement( eProduct, "notificationData" );
		szText = getSimpleElementText( notify, szDataType );
		return szText;
	}

	/**
	 * Get all categories for given product.
	 * @param szProductID Product ID
	 * @return ArrayList of Category IDs.
	 */
	public ArrayList getCategories( String szProductID )
	{
		ArrayList arl = new ArrayList();

		// Try to find specified product
		Element eProduct = null;
		try
		{
			eProduct = findProduct( szProductID );
		}
		catch (Exception e)
		{
			return arl;
		}

		// This matches descendant categories at any depth under the product.
		NodeList nl = eProduct.getElementsByTagName( "category" );

		// We have all categories now, roll 'em and put them in ArrayList
		// For each category....
		for ( int i = 0; i < nl.getLength(); i++ )
		{
			Element eCategory = (Element) nl.item(i);
			arl.add( eCategory.getAttribute("id") );
		}

		return arl;
	}

	/**
	 * Get whether auto-check action is enabled or disabled for category.
	 * @param szProductID Product ID
	 * @param szCategoryID Category ID
	 * @param iAction Action to test.
	 * @return true = enabled, false = disabled.
	 * @see iUpdateManagerAPI#ACT_NOTIFY
	 * 
	 * @see iUpdateManagerAPI#ACT_DOWNLOAD
	 * 
	 * @see iUpdateManagerAPI#ACT_RUN
	 */
	public boolean getActionEnabled( String szProductID, String szCategoryID, int iAction )
	{
		// Try to find specified Category
		Element eCategory = null;
		try
		{
			eCategory = findCategory( szProductID, szCategoryID );
		}
		catch (Exception e)
		{
			return false;
		}

		String szAttr = null;
		Element e = getFirstElement( eCategory, "actions" );
		if ( iAction == ACT_DOWNLOAD ) szAttr = "download";
		if ( iAction == ACT_NOTIFY ) szAttr = "notify";
		if ( iAction == ACT_RUN ) szAttr = "execute";

		// An unknown iAction leaves szAttr null. That is passed to getAttribute, and what happens
		// then depends on the DOM implementation.
		return (e.getAttribute(szAttr).equalsIgnoreCase("1"));
	}

	/**
	 * Get whether the given auto-check notification action is enabled or disabled for the category.
	 * @param szProductID Product ID
	 * @param szCategoryID Category ID
	 * @param szNotifyType Notification option (attribute name on the "notify" element)
	 * @return true = enabled, false = disabled;
	 */
	public boolean getNotifyEnabled( String szProductID, String szCategoryID, String szNotifyType )
	{
		// Try to find specified Category
		Element eCategory = null;
		try
		{
			eCategory = findCategory( szProductID, szCategoryID );
		}
		catch (Exception e)
		{
			return false;
		}

		String szEnabled = getFirstElement( eCategory, "notify" ).getAttribute( szNotifyType );
		// DOM returns "" for an absent attribute, so that case also ends up false through the
		// comparison below.
		if ( szEnabled == null ) return false;
		return szEnabled.equalsIgnoreCase("1");
	}

	/**
	 * Gets the interval for auto-check for the given product and category.
	 * @param szProductID Product ID,
	 * @param szCategoryID Category ID,
	 * @return an int with one of:
	 * @see iUpdateManagerAPI#INT_NONE
	 * 
	 * @see iUpdateManagerAPI#INT_HOURLY
	 * 
	 * @see iUpdateManagerAPI#INT_DAILY
	 * 
	 * @see iUpdateManagerAPI#INT_WEEKLY
	 * 
	 * @see iUpdateManagerAPI#INT_ONCEONLY
	 * 
	 * @see iUpdateManagerAPI#INT_HIGHFREQUENCY
	 */
	public int getInterval( String szProductID, String szCategoryID )
	{
		// Try to find specified Category
		Element eCategory = null;
		try
		{
			eCategory = findCategory( szProductID, szCategoryID );
		}
		catch (Exception e)
		{
			return INT_WEEKLY;
		}

		Element eScheduling = getFirstElement( eCategory, "scheduling" );
		// getFirstElement throws instead of returning null, so a category with no "scheduling"
		// throws a RuntimeException before this check.
		if ( eScheduling == null ) return INT_WEEKLY;
		String szInterval = getSimpleElementText( eScheduling, "interval" );

		// Work out the interval text for schedule.
		if (szInterval.equalsIgnoreCase("hourly"))
			return INT_HOURLY;
		else if (szInterval.equalsIgnoreCase("daily"))
			return INT_DAILY;
		else if (szInterval.equalsIgnoreCase("weekly"))
			return INT_WEEKLY;
		else if (szInterval.equalsIgnoreCase("custom"))
			return INT_NONE;
		else if (szInterval.equalsIgnoreCase("onceonly"))
			return INT_ONCEONLY;
		else if (szInterval.equalsIgnoreCase("highfrequency"))
			return INT_HIGHFREQUENCY;
		else
			return INT_WEEKLY;
	}

	/**
	 * Get the days of the week that are enabled in the auto-check schedule.
	 * @param szProductID Product ID
	 * @param szCategoryID Category ID
	 * @return int OR'ed of values:
	 * @see iUpdateManagerAPI#DAY_SUN
	 * 
	 * @see iUpdateManagerAPI#DAY_MON
	 * 
	 * @see iUpdateManagerAPI#DAY_TUES
	 * 
	 * @see iUpdateManagerAPI#DAY_WED
	 * 
	 * @see iUpdateManagerAPI#DAY_THUR
	 * 
	 * @see iUpdateManagerAPI#DAY_FRI
	 * 
	 * @see iUpdateManagerAPI#DAY_SAT
	 */
	public int getScheduleDays( String szProductID, String szCategoryID )
	{
		// Try to find specified Category
		Element eCategory = null;
		try
		{
			eCategory = findCategory( szProductID, szCategoryID );
		}
		catch (Exception e)
		{
			return 0;
		}

		Element eScheduling = getFirstElement( eCategory, "scheduling" );
		if ( eScheduling == null ) return 0;

		int dayBits = 0;
		// OR in the bit of every day on the schedule.
		NodeList nl = eScheduling.getElementsByTagName( "day" );
		int i = 0;
		while ( i < nl.getLength() )
		{
			Element eDay = (Element)nl.item( i );
			String szDay = getSimpleElementText( eDay );

			if ( szDay.equalsIgnoreCase( "sunday" )    ) dayBits |= DAY_SUN; else
			if ( szDay.equalsIgnoreCase( "monday" )    ) dayBits |= DAY_MON; else
			if ( szDay.equalsIgnoreCase( "tuesday" )   ) dayBits |= DAY_TUES; else
			if ( szDay.equalsIgnoreCase( "wednesday" ) ) dayBits |= DAY_WED; else
			if ( szDay.equalsIgnoreCase( "thursday" )  ) dayBits |= DAY_THUR; else
			if ( szDay.equalsIgnoreCase( "friday" )    ) dayBits |= DAY_FRI; else
			if ( szDay.equalsIgnoreCase( "saturday" )  ) dayBits |= DAY_SAT;

			i++;
		}
		return dayBits;
	}

	/**
	 * Get the time of day that updates will be checked.
	 * @param szProductID Product ID
	 * @param szCategoryID Category ID
	 * @return A string, formatted NN:NN (no leading zero's)
	 */
	public String getScheduleTime( String szProductID, String szCategoryID )
	{
		// Try to find specified Category
		Element eCategory = null;
		try
		{
			eCategory = findCategory( szProductID, szCategoryID );
		}
		catch (Exception e)
		{
			return null;
		}

		Element eScheduling = getFirstElement( eCategory, "scheduling" );
		if ( eScheduling == null ) return null;
		String szTime = getSimpleElementText( eScheduling, "time" );

		return szTime;
	}

	// Helper function, gets first element of specified tag name.
	private Element getFirstElement( Element parent, String szTagname )
	{
		NodeList nl = parent.getElementsByTagName( szTagname );
		if ( nl.getLength() < 1 )
			throw new RuntimeException("Element: "+parent+" does not contain: "+szTagname );
		return (Element)nl.item( 0 );
	}

	private String getSimpleElementText( Element parent, String szTagname )
	{
		return getSimpleElementText( getFirstElement(parent, szTagname ) );
	}

	// Gets all text (CDATA and CharData tags) from the given element, returns a string.
	private String getSimpleElementText( Element ele  )
	{
		StringBuffer szBuf = new StringBuffer();
		NodeList nodes = ele.getChildNodes();

		for ( int i=0; i < nodes.getLength(); i++ )
		{
			Node n = nodes.item( i );
			// CDATA sections are Text nodes too, so their content is concatenated along with plain
			// text.
			if ( n instanceof Text )
				szBuf.append( n.getNodeValue() );
		}

		return szBuf.toString();
	}

	// Set the text (CDATA and CharData tags) from the given element, backwards of get..
	private void setSimpleElementText( Element ele, String szText )
	{
		boolean bSet = false;
		NodeList nodes = ele.getChildNodes();

		// Only the first Text child is overwritten. Any later text or CDATA children stay, so the
		// read value can still contain old text.
		for ( int i=0; i < nodes.getLength(); i++ )
		{
			Node n = nodes.item( i );
			if ( n instanceof Text )
			{
				bSet = true;
				n.setNodeValue( szText );
				break;
			}
		}

		if (! bSet )
		{
			Node n = document.createTextNode( szText );
			ele.appendChild( n );
		}
	}




	// Helper function, used to get a specified product.
	private Element findProduct( String szProductID ) throws Exception
	{
		Element eProduct = null;
		// The search is re-run on every call, so elements added since open are found. The first id
		// match in document order wins.
		products = docRoot.getElementsByTagName("product");
		boolean bProductFound = false;

		// For each product, see if it matches the ID we need
		for ( int i=0; i < products.getLength(); i++ )
		{
			eProduct = (Element)products.item(i);
			if ( eProduct.getAttribute("id").equalsIgnoreCase( szProductID ) )
			{
				bProductFound = true;
				break;
			}
		}

		// If we didn't find the product, punt out with an exception.
		if ( bProductFound == false
		) throw new Exception();

		return eProduct;
	}

	// Helper function, used to get a specified category from a product.
	private Element findCategory( String szProductID, String szCategoryID ) throws Exception
	{
		// Try to find specified product
		Element eCategory = null;
		Element eProduct = findProduct( szProductID );

		// Now get the requested category.
		NodeList nl = eProduct.getElementsByTagName( "category" );
		boolean bCategoryFound = false;

		// This will be an Element object for the specified category in the specified product, if found.
		for ( int i=0; i < nl.getLength(); i++ )
		{
			eCategory = (Element)nl.item( i );
			if ( eCategory.getAttribute("id").equalsIgnoreCase( szCategoryID ))
			{
				bCategoryFound = true;
				break;
			}
		}

		if ( bCategoryFound == false ) throw new Exception();

		return eCategory;
	}

	private String findConfigFile()
	{
		File f = new File( Util.getCentralHome() );
		// The path is resolved on every open and close, so a change of central home between the
		// two calls writes to a different file.
		return f.getAbsolutePath()+File.separator+"config.xml";
	}

	public void setIncludeInfo( String szProductID, String szCategoryID, boolean bInclude )
	{
		Element eCat = null;

		try
		{
			eCat = findCategory( szProductID, szCategoryID );
		}
		catch ( Exception e )
		{
			e.printStackTrace();
			return;
		}

		String szVal;
		if ( bInclude ) szVal = "1"; else szVal = "0";
		eCat.setAttribute( "includeInfo", szVal );
		bModified = true;
	}

	public boolean getIncludeInfo( String szProductID, String szCategoryID )
	{
		Element eCat = null;

		try
		{
			eCat = findCategory( szProductID, szCategoryID );
		}
		catch ( Exception e )
		{
			e.printStackTrace();
			return false;
		}

		if ( !eCat.hasAttribute( "includeInfo" ) || eCat.getAttribute( "includeInfo" ).equals("1") )
			return true;
		return false;
	}

	public void setOnceOnlyDate( String szProductID, String szCategoryID, Date dTime )
	{
		Element eCat = null;
		try
		{
			eCat = findCategory( szProductID, szCategoryID );
		}
		catch ( Exception e ) { return; }

		Element eSched = getFirstElement( eCat, "scheduling" );
		// This uses the default locale's short date-time format, so the stored text is
		// locale-dependent and loses seconds. getOnceOnlyDate must parse it back under the same
		// locale.
		DateFormat df = DateFormat.getInstance();
		eSched.setAttribute( "onceonlydate", df.format(dTime) );
		bModified = true;
	}

	public Date getOnceOnlyDate( String szProductID, String szCategoryID )
	{
		Element eCat = null;
		try
		{
			eCat = findCategory( szProductID, szCategoryID );
		}
		catch ( Exception e ) { return null; }

		Element eSched = getFirstElement( eCat, "scheduling" );
		String szTime = eSched.getAttribute( "onceonlydate" );
		Date d = null;

		// getAttribute returns "" rather than null when the attribute is absent. The parse then
		// fails and the method returns null.
		if ( szTime != null )
		{
			DateFormat df = DateFormat.getInstance();
			try
			{
				d = df.parse( szTime );
			}
			catch ( Exception e )
			{
				d = null;
			}
		}
		return d;
	}

	public void setUpdateStatus( String szProductID, String szCategoryID, String szStatus )
	{
		// Try to find specified Category
		Element eCategory = null;
		try
		{
			eCategory = findCategory( szProductID, szCategoryID );
		}
		catch (Exception e)
		{
			return;
		}

		Element updatestat = null;
		NodeList nl = eCategory.getElementsByTagName( "updatestatus" );
		if ( nl.getLength() > 0 )
			updatestat = (Element)nl.item( 0 );
		else
		{
			updatestat = document.createElement( "updatestatus" );
			eCategory.appendChild( updatestat );
		}
		setSimpleElementText( updatestat, szStatus );
		bModified = true;
	}

	public String getUpdateStatus( String szProductID, String szCategoryID )
	{
		// Try to find specified Category
		Element eCategory = null;
		try
		{
			eCategory = findCategory( szProductID, szCategoryID );
		}
		catch (Exception e)
		{
			return "";
		}

		String szStat = "";

		Element updatestat = null;
		NodeList nl = eCategory.getElementsByTagName( "updatestatus" );
		if ( nl.getLength() > 0 )
		{
			updatestat = (Element)nl.item( 0 );
			szStat = getSimpleElementText( updatestat );
		}
		return szStat;
	}

	public void setProductBaseDir( String szProductID, String szBaseDir )
	{
		// Try to find specified product
		Element eProduct = null;
		try
		{
			eProduct = findProduct( szProductID );
		}
		catch (Exception e)
		{
			return;
		}

		eProduct.setAttribute( "basedir", szBaseDir );
		bModified = true;
	}

	public String getProductBaseDir( String szProductID )
	{
		Element eProduct = null;
		try
		{
			eProduct = findProduct( szProductID );
		}
		catch (Exception e)
		{
			return "";
		}

		String szBaseDir = "";
		// The hasAttribute check makes an absent basedir explicit as "".
		if ( eProduct.hasAttribute("basedir") == true )
			szBaseDir = eProduct.getAttribute( "basedir" );
		return szBaseDir;
	}

}
