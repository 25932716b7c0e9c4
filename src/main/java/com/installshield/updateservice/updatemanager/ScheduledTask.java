package com.installshield.updateservice.updatemanager;

import com.installshield.updateservice.scheduler.iScheduledTask3;
import com.installshield.updateservice.scheduler.iSchedulerLog;

import isus.Agent;
import isus.IAgent;
import isus.IMessage;
import isus.IMessages;
import isus.IUpdateEvents;
import isus.shared.Util;

import java.io.File;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/** 
 * Scheduled Task Object 
 */
public class ScheduledTask implements iScheduledTask3
{ 
	// members
	private String			sProductID;					// Product ID
	private Date			dateLastCheck;				// Last date we checked for an update
	private int				iScheduledDays;				// Days as parsed from a schedule record
	private String			sScheduledTime;				// Time to check on previous scheduled date
	private int				iAct;						// defined what to do whend update available
	private Map				mapNotify;			// specific notification actions
	public  HashSet			hsMessagesRun;				// messages we've performed this task for
	private boolean			bDateSet;					// set is the last check run date was set
	private String			sCategory;					// what category to check for
	private String			sTarget;					// Where to store update files if task says to download them.
	private int				iType;						// This type of messages we're looking for
	private int				interval;					// scheduling interval
	private iSchedulerLog	oLog;						// log to write to
	private ArrayList		alMessages;					// messages updates for this task
	private boolean			bForce;						// force perform
	private Date			dateOnceOnly;				// date to do a "one time only" scheduled task
	private String			m_instance = "";			// product instance being targeted
	private String			sBaseDir = null;			// product base that may have to override.

	public ScheduledTask ()
	{
		mapNotify = new TreeMap();
		bDateSet = false;
		bForce = false;
		oLog = null;
	}

	// perform the task
	public void perform () {
		try {

			NotificationHandler oNotify;
			String		sLabel;
     	
					
			oNotify = new NotificationHandler();
			// The label prefixes every log line.
			sLabel = sProductID + ":" + sCategory + ":";
			// Keys are copied once so the notify loop walks a fixed list for every message in this
			// run.
			List notificationKeyList = new ArrayList(mapNotify.keySet());

			IAgent agent = new Agent();

			// An explicit base directory wins; the fallback is used only when it returns a
			// non-empty value.
			if ( sBaseDir != null )
				agent.setProductBaseDir( sBaseDir );
			else
			{
				String sDef = Util.getOldHome50( sProductID );
				if ( sDef != null && sDef.length() > 0 )
					agent.setProductBaseDir( sDef );
			}

			IUpdateEvents		events = null;
					
			String sMessageTitle = sLabel + "Checking for updates";
			// Filters apply only for a named category; "all" leaves the agent unfiltered by
			// category and type.
			if(!sCategory.equalsIgnoreCase("all")){
				agent.setMsgCategoryFilter(new String[]{sCategory});
				agent.setMsgTypeFilter(this.iType);
			}
				
			// log this check
			oLog.appendMessage(this, sMessageTitle);

			IMessages oMessages	;

			try 
			{
				// The instance must be set before GetMessages so the query targets it; any failure
				// here ends the run without updating dateLastCheck.
				agent.setActiveInstance(sProductID, m_instance);
				oMessages = agent.GetMessages(sProductID);
			} 
			catch (Exception e) 
			{
				String sTitle	= "ERROR:" + e.getMessage();				
				if(oLog!=null)
					oLog.appendMessage(this,sTitle );
				return;
			}
			int i;
			int iCount = oMessages.getlength();             

			// what do we do when we find some?
			if (iCount > 0) 
			{
				// log
				sMessageTitle = sLabel + Integer.toString(iCount) + " Updates Available:";
				oLog.appendMessage(this, sMessageTitle);
     
				// should we start download now (bit 1 = download, bit 2 = download and install)
				boolean bDownload = (iAct & ACT_DOWNLOAD) != 0;
				boolean bInstall = (iAct & ACT_RUN) != 0;

				alMessages = new ArrayList();   
     			
				// add this message
				for (i = 0; i < iCount; i++) 
				{
					IMessage oMessage = oMessages.item(i);
     					
					// skip messages we've already run this for already
					String sMessageID = oMessage.getMsgID().toLowerCase();
					// hsMessagesRun is shared with each listener, which removes the ID when work
					// finishes, so a message is skipped only while still in progress. IDs are
					// lower-cased so case differences do not defeat the check.
					if(hsMessagesRun.contains(sMessageID))
						continue;
					else
						hsMessagesRun.add(sMessageID);
     					
					// notify (bit 4)
					if((iAct & ACT_NOTIFY)!=0)
					{
						Iterator notifyIter = notificationKeyList.iterator();
						while (notifyIter.hasNext())
						{
							String notificationKey = notifyIter.next().toString();
							String action = mapNotify.get( notificationKey ).toString();
							
							oNotify.notify(notificationKey, action, oMessage, null);
							sMessageTitle = sLabel + "Notification:" + notificationKey + ":" + action;     							
							oLog.appendMessage(this, sMessageTitle);
						}
					}
     					
					// used to tell when done
					events = new ScheduledTaskListener(sProductID,sCategory,oMessage.getTitle(),oLog,sMessageID,hsMessagesRun,bInstall);
					oMessage.addUpdateListener(events);
     					
					// save it
					alMessages.add(oMessage);
     					
					// if so, retrieve URL and initiate install or dowload
					String sURL = oMessage.getDownloadURL();
					
					// if download and install is requested...
					if(bInstall)
					{
						// A file: URL is already local, so it is installed without a download
						// step.
						if(sURL.startsWith("file:"))
						{
							// already local, just install it
							sMessageTitle  = sLabel + oMessage.getTitle() + ":Installing Update";
							if(oLog!=null)
								oLog.appendMessage(this, sMessageTitle);
							oMessage.Install();
						}
						else
						{
							// download it now
							sMessageTitle  = sLabel + oMessage.getTitle() + ":Downloading and Installing Update";
				
							if(oLog!=null)
								oLog.appendMessage(this, sMessageTitle);

							// download, then install
							oMessage.DownloadAndInstall(true);
						}
					}
					else
					{
						// if download requested
						if(bDownload )
						{
							String sFileName;
							File oFile;
							String sLabelFile;

							// fix string with %40's etc ...
							String sDecodedURL = URLDecoder.decode(sURL);
							int iLocation = sDecodedURL.indexOf("//");
	        				
							if(iLocation > 0)
								sFileName = sDecodedURL.substring(iLocation);
							else
								sFileName = sDecodedURL;
							
							// create local file object
							oFile = new File(sFileName);
	        				
							// get file name without path
							String sName = oFile.getName();
							File oExistingFile;

							// An empty target falls back to the system temp directory; sTarget
							// must not be null here.
							if (sTarget.length() > 0)
								oExistingFile = new File(sTarget);
							else
								oExistingFile = new File(System.getProperty("java.io.tmpdir"));
		      				
							if(!oExistingFile.exists())
								oExistingFile.mkdirs();
		       			
							// The download lands under the target directory with the URL's file
							// name, overwriting any file of the same name.
							oFile = new File(oExistingFile.toString() + File.separator + sName);
		      				
							sLabelFile = sLabel + oMessage.getTitle() + ":Downloading Update to " + oFile.getAbsolutePath();
							if(oLog!=null)
								oLog.appendMessage(this, sLabelFile);

							// queue up for local download. The event handler will clear this when done
							oMessage.Download(oFile.getAbsolutePath(), true);
						}
					}
				} // end not already queued or looked at
			}
			else
			{
				sMessageTitle = sLabel + "No Updates Available";
				if(oLog!=null)
					oLog.appendMessage(this, sMessageTitle);				
			}
		}
		catch(Exception e)
		{
			String sTitle = "ERROR:" + e.getMessage();				
			if(oLog!=null)
				oLog.appendMessage(this, sTitle);									
			return;
		}
		// last checked
		dateLastCheck = new Date(); 
	}

	/**
	 * Stores the log before running, since perform() writes to oLog without a null check at
	 * several points.
	 */
	public void perform(iSchedulerLog oLog)
	{
		this.oLog = oLog;
		perform();
	}
	// last checked date
	public Date getLastCheckDate () {
		 return dateLastCheck;
	}
	public void setLastCheckDate (Date d) {
		 dateLastCheck = d;

		// set flag to indicate this object knows the date it was last run
		 bDateSet = true;
	}

	// scheduled days	
	public int getScheduleDays () {
		return iScheduledDays;
	}
	
	// interval	
	public int getInterval () {
		return interval;
	}
	public void setInterval (int iInt) {
		interval = iInt;
	}

 	// product ID 	
	public String getProductID () {
		return sProductID;
	}
	public void setProductID (String s) {
		sProductID = s;
	}

	// schedule days	
	public void setScheduleDays (int iDays) {
		iScheduledDays = iDays;
	}

	// schedule time	
	public String getScheduleTime () {
		return sScheduledTime;
	}
	public void setScheduleTime (String sTime) {
		sScheduledTime = sTime;
	}
	
	// actions
	public int getActions () {
		return iAct;
	}
	public void setActions (int i) {
		iAct = i;
	}
	
	// add notification action
	public void addNotifyAction (String sKey, String sAction) {
		mapNotify.put(sKey, sAction);
	}

    public void setCategory( String sCategory ) {
		this.sCategory = sCategory;
	}
		
	public String getCategory() {
		return sCategory;
	}

	/** target to download updates to
	 * @param sTarget
	 */
	public void setTarget( String sTarget ) {
		this.sTarget = sTarget;	
	}
	
	/** should we also download info?
	 * @param bInfo
	 */
	public void setIncludeInfo( boolean bInfo ) {
		
		// iType feeds setMsgTypeFilter: 0 when info messages are wanted, 17 otherwise.
		if(bInfo)
			iType = 0;
		else
			iType = 17;
					
	}
	
	public boolean getForcedPerform() {
		return bForce;
	}
	public void setForcedPerform( boolean bVal ) {
		bForce = bVal;	
	}
	
	public Date getOnceOnlyDate(){
		return dateOnceOnly;
	}
	public void setOnceOnlyDate( Date dateVal ){
		dateOnceOnly = dateVal;
	}
	
	/**
	 * Any non-empty stored status means a download or install is under way; a failure reading it
	 * reads as not in progress.
	 */
	public boolean getInProgress(){
		String sVal = "";
		UpdateManagerAPI api = new UpdateManagerAPI();
		try{
			api.openSchedule();
			sVal = api.getUpdateStatus( sProductID, sCategory );
			api.closeSchedule( false );					
		}catch(Exception e){}
		
		if(sVal.length() > 0)
			return true;
		else
			return false;	
	}
	
	public void setInstance( String sVal )
	{
		m_instance = sVal;		
	}
	
	public void setBaseDir( String sVal )
	{
		sBaseDir = sVal;	
	}
	
	public String getBaseDir()
	{
		return sBaseDir;	
	}
}
