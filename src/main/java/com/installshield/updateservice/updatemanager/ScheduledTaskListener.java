package com.installshield.updateservice.updatemanager;

import com.installshield.updateservice.scheduler.iSchedulerLog;

import isus.IUpdateEvents;

import java.util.HashSet;

public class ScheduledTaskListener implements IUpdateEvents {
	String			sProductID;
	String			sCategory;
	String			sMessageName;
	iSchedulerLog	oLog;
	HashSet			hsMessagesRun;
	String			sMessageID;
	boolean			bInstall;
	
	/**
	 * Without a message ID or set, completion events cannot clear anything from the run set.
	 */
	public ScheduledTaskListener(String sProductID, String sCategory, String sMessageName, iSchedulerLog oLog)
	{
		this.sProductID = sProductID;
		this.sCategory = sCategory;
		this.sMessageName = sMessageName;
		this.oLog = oLog;
		
		// if no arguments passed, assume we're installing, not downloading
		bInstall = true;
	}
	public ScheduledTaskListener(String sProductID, String sCategory, String sMessageName, iSchedulerLog oLog, String sMessageID, HashSet hsMessagesRun, boolean bInstall)
	{
		this.sProductID = sProductID;
		this.sCategory = sCategory;
		this.sMessageName = sMessageName;
		this.oLog = oLog;
		this.bInstall = bInstall;	
		this.hsMessagesRun = hsMessagesRun;
		this.sMessageID = sMessageID;
	}
	/**
	 * OnInstallStart event - return true to allow, false to disallow
	 */
	public boolean OnInstallStart()
	{
		String sLog = buildID() + ":" + "OnInstallStart";
		oLog.appendMessage(this, sLog);

		// if installing, make a note so we don't restart if asked to schedule again
		setUpdateStatus( "InstallStart" );
		
		return true;
	}
	
	/**
	 * OnInstallEnd event
	 */
	public boolean OnInstallEnd(int error)
	{
		String sLog = buildID() + ":" + "OnInstallEnd ReturnCode:" + Integer.toString(error);
		oLog.appendMessage(this, sLog);

		// no longer installing
		// Clearing the status to empty is what getInProgress treats as idle.
		setUpdateStatus( "" );
		
		// mark as no longer being processed.. can be checked for right away again
		if(hsMessagesRun!=null && hsMessagesRun.contains(sMessageID))
			hsMessagesRun.remove(sMessageID);

		// return false to cancel it
		return true;
	}

	/**
	 * OnDownloadBegin event - return true to allow, false to disallow
	 */
	public boolean OnDownloadBegin(){
		String sLog = buildID() + ":" + "OnDownloadBegin";
		oLog.appendMessage(this, sLog);			
		
		// if downloading, make a note so we don't restart if asked to schedule again
		setUpdateStatus( "DownloadBegin" );
		return true;
	}
	
	/** 
	 * OnDownloadProgress event
	 */
	public boolean OnDownloadProgress( int current, int total, int rate){
		return true;			
	}
	
	/**
	 * OnDownloadComplete event
	 */
	public boolean OnDownloadComplete(){
		String sLog = buildID() + ":" + "OnDownloadComplete";
		oLog.appendMessage( this, sLog );

		// no longer downloading anything
		setUpdateStatus( "" );
	
		// if we started this and we're not suppose to install, mark as finished
		if(bInstall==false && hsMessagesRun!=null && hsMessagesRun.contains(sMessageID))
			hsMessagesRun.remove(sMessageID);
		
		// return false to cancel it
		return true;
	}
	
	/**
	 * OnDownloadError event
	 */
	public boolean OnDownloadError(String err)
	{
		String sLog = "ERROR:" + err;
		oLog.appendMessage( this, sLog );			

		// no longer downloading; the message can be checked for again
		setUpdateStatus( "" );
		if(hsMessagesRun!=null)
			hsMessagesRun.remove(sMessageID);
		return false;
	}
	
	/** Stores the task's status in the schedule; an empty status is idle. */
	private void setUpdateStatus( String sStatus )
	{
		UpdateManagerAPI api = new UpdateManagerAPI();
		try{
			api.openSchedule();
			api.setUpdateStatus( sProductID, sCategory, sStatus );
			api.closeSchedule( true );
		}catch(Exception e){}
	}

	private String buildID()
	{
		String sID = sProductID + ":" + sCategory + ":" + sMessageName;
		return sID;
	}
		
}
