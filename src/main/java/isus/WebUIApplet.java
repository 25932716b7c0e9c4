/*
 * An applet whose public methods are called from page script to test rules and exception-list
 * state for update messages, keep messages by ordinal, and download or install them either singly
 * or as a queued batch. AddMessageInfo and SetMessageInfo fill mapMessages, and AddFileEx and
 * AddFileEx2 append ordinals to setQueue. DownloadAll and DownloadAndInstall start a thread that
 * runs DownloadNextInQueue. Each Message then calls back OnDownloadComplete or OnInstallEnd, and
 * those callbacks start the next step on a fresh thread. Script polls isComplete for progress, and
 * InitializeJSO must run before any callback that calls into the page.
 */
package isus;

import isus.shared.Tracer;
import isus.shared.UpdateServiceProperties;
import isus.shared.Util;
import isus.util.WizardDialog;

import java.applet.Applet;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.JFileChooser;

import netscape.javascript.JSObject;

public class WebUIApplet extends Applet implements IUpdateEvents 
{

	/**
	 * Messages keyed by Integer ordinal; the siteID arguments of the download methods and the
	 * queue entries look messages up by this same key.
	 */
	HashMap mapMessages;
	/**
	 * Properties per product, keyed by the upper-cased product code and replaced on each
	 * AddMessageInfo for that product.
	 */
	HashMap mapProductProperties;
	/**
	 * Created on the first Evaluate call and reused by later calls.
	 */
	MessageEngine messageengine;
	/**
	 * The message whose download or install was started last; CancelDownload acts on it.
	 */
	Message msgInProgress = null;
	/**
	 * Walks setQueue; the download pass and the install pass share it, and OnDownloadComplete
	 * restarts it for the install pass.
	 */
	Iterator queueIterator;
	/**
	 * Page window from InitializeJSO; OnDownloadComplete and OnDownloadError call script functions
	 * through it.
	 */
	JSObject jsoDoc = null;
	/**
	 * True while a queued batch runs; the callbacks only advance to the next queue entry when it
	 * is set.
	 */
	boolean bUsingQueue = false;
	boolean bInProgress = false;
	/**
	 * Download-only mode skips the install pass and downloads a queued message even when it is
	 * already ready to present.
	 */
	boolean bDownloadOnly = false;
	/**
	 * Set once a folder is chosen in AddFileEx2 and never cleared, so later queued messages reuse
	 * that folder.
	 */
	boolean bDestFolderSet = false;
	String sDestFolder = "";
	/**
	 * Value returned by isComplete: 0 when a run starts, 3 after an error, 6 when finished, 50
	 * after a cancel.
	 */
	int iCompletion = 0;
	/**
	 * QueuedMessage entries in insertion order, iterated once for downloads and again for
	 * installs.
	 */
	Vector setQueue;
	
	/**
	 * Create a list of messages.
	 */
	public WebUIApplet() {
		//set up the hashmap
		mapMessages = new HashMap();
		mapProductProperties = new HashMap();
		//set up the structure for the download queue
		setQueue = new Vector();
	}

	public void start() {
	}


	/**
	 * Runs the given rule for the message.
	 */
	public boolean Evaluate(String productCode, String ruleNumber, int msgID)
	{	
		Integer iMsgID = new Integer(msgID);
		boolean bResult = false;
		
		Tracer.trace(this, "WebUIApplet.Evaluate( " + productCode + ", " + ruleNumber + ") called.");
		try
		{
			// A fresh Message is built for each call and is not stored in mapMessages.
			UpdateServiceProperties props = new UpdateServiceProperties(Util.getHome(), productCode);
			Message msg = new Message(props);
			msg.setProductBaseDir(Util.getHome());
			msg.setProductCode(productCode);
			msg.setMsgID(iMsgID.toString());
			if ( messageengine == null )
			{
				messageengine = new MessageEngine();
			}
			// A non-numeric ruleNumber throws NumberFormatException, which the outer catch traces,
			// so the method returns false.
			Integer iRuleNumber = new Integer(ruleNumber);
			try
			{
				bResult = messageengine.runRule(productCode, msg, iRuleNumber.intValue());	
			}
			catch(UpdateServiceException use)
			{
				Tracer.traceException(use);
				bResult = false;
			}
		}
		catch( Exception e )
		{
			Tracer.traceException(e);
		}
		Tracer.trace(this, "WebUIApplet.Evaluate returning " + ( bResult ? "True" : "False"));
		return bResult;
	}


	/**
	 * Returns true unless the message is on the exception list.
	 */
	public boolean EvaluateException(String productCode, String msgID)
	{	
		// Parsed outside the try, so a non-numeric msgID throws to the caller; the id is
		// normalised, e.g. "007" becomes "7".
		Integer iMsgID = new Integer(msgID);
		boolean bResult = false;
		
		Tracer.trace(this, "WebUIApplet.EvaluateException( " + productCode + ", " + iMsgID.toString() + ") called.");

		try
		{

			UpdateServiceProperties props = new UpdateServiceProperties(Util.getHome(), productCode);
			Message msg = new Message(props);
			msg.setProductBaseDir(Util.getHome());
			msg.setProductCode(productCode);
			msg.setMsgID(iMsgID.toString());

			bResult = msg.IsException();
		}
		catch( Exception e )
		{
			Tracer.traceException(e);
		}
		
		Tracer.trace(this, "WebUIApplet.EvaluateException returning " + ( !bResult ? "True" : "False"));
		
		// Inverted: a message on the exception list gives false, and if building the message
		// fails, bResult stays false and the method returns true.
		return !bResult;
	}


	public boolean AddMsgToExceptionList( String productCode, String msgID, String ruleNumber )
	{	
		Tracer.trace(this, "WebUIApplet.AddMsgToExceptionList( " + productCode + ", " + msgID + ", " + ruleNumber + ") called.");
		try
		{
			UpdateServiceProperties props = new UpdateServiceProperties(Util.getHome(), productCode);
			Message msg = new Message(props);
			msg.setProductBaseDir(Util.getHome());
			msg.setProductCode(productCode);
			msg.setMsgID(msgID);
			// true adds the message to the exception list; RemoveMsgFromExceptionList passes false
			// to take it off.
			msg.AddToExceptionList(true);
		}
		catch( Exception e )
		{
			Tracer.traceException(e);
		}
		// Returns true even when the update failed; failures are only traced.
		return true;
	}


	public boolean RemoveMsgFromExceptionList( String productCode, String msgID )
	{	
		Tracer.trace(this, "WebUIApplet.RemoveMsgFromExceptionList( " + productCode + ", " + msgID + ") called.");
		try
		{
			UpdateServiceProperties props = new UpdateServiceProperties(Util.getHome(), productCode);
			Message msg = new Message(props);
			msg.setProductBaseDir(Util.getHome());
			msg.setProductCode(productCode);
			msg.setMsgID(msgID);
			msg.AddToExceptionList(false);
		}
		catch( Exception e )
		{
			Tracer.traceException(e);
		}
		return true;
	}


	public void InitializeEx(String taskKey, String serverURL, String minimumConnectionType, String tempDir, long requireExplicitProxy)
	{	
		// Only the script window is acquired; the arguments are not read here.
		InitializeJSO();
	}


	private void InitializeJSO()
	{
		if ( jsoDoc == null )
		{
			jsoDoc = JSObject.getWindow( this );
		}

	}
	
	public void AddMessageInfo(int msgOrdinal, String product, String msgURL, String uniqueID)
	{	
		Integer iMsgOrdinal = new Integer(msgOrdinal);
		Tracer.trace(this, "AddMessageInfo(" + iMsgOrdinal.toString() + ", " + product + ", " + msgURL + ", " + uniqueID + ") called");
		/*
		 * Create message and add to internal hashmap
		 */
		UpdateServiceProperties props = new UpdateServiceProperties(Util.getHome(), product);
		// A later call for the same product replaces these properties.
		mapProductProperties.put(product.toUpperCase(), props);
		Message msg = new Message(props);
		msg.setProductCode(product);
		msg.setDownloadURL(msgURL);
		// A non-empty uniqueID is used as a URL. Its content is fetched to a temp file, which
		// becomes the callout; a failed fetch passes "" as the callout path.
		if ( uniqueID.length() > 0 )
		{	
			String sTempFile = DownloadToTemp(props, uniqueID);
			msg.setCalloutURL(uniqueID);
			msg.setCallout(sTempFile);
			msg.initCallout();
		}
		msg.setMsgID(iMsgOrdinal.toString());		
		
		// Re-adding an ordinal replaces the earlier message under that key.
		mapMessages.put( iMsgOrdinal, msg );
		
	
	}


	/**
	 * Sets one field of a stored message; fieldID selects the field.
	 */
	public void SetMessageInfo(int msgOrdinal, int fieldID, String value)
	{	
		try
		{
			Message msg;
			Integer ordinal = new Integer(msgOrdinal);
			// An unknown ordinal is ignored without error.
			if( mapMessages.containsKey( ordinal ) == true)
			{
				msg = (Message)mapMessages.get(ordinal);
				if( msg != null )
				{
					// Field IDs not listed here are ignored. A parse failure throws into the catch
					// below, so that field keeps its old value.
					switch (fieldID)
					{	
						case 5:
							msg.setProductName( value );
							break;
						case 6:
							// The size is parsed as a float and truncated, e.g. "1536.9" gives
							// 1536.
							Float floatSize = new Float(value);
							msg.setDownloadSize(new Integer(floatSize.intValue() ).intValue());
							break;
						case 7:
							msg.setCommandLine( value );
							break;
						case 8:
							msg.setTargetDir( value );
							break;
						case 9:
							msg.setDetails( value );
							break;
						case 11:
							msg.setCategory( value );
							break;
						case 13:
							// An empty priority is stored as 0 instead of failing the Integer
							// parse.
							if ( value.length() == 0 )
							{
								value = "0";
							}
							msg.setBasketPriority(new Integer(value));
							break;
						case 15:
							msg.setMediaType(new Integer(value));
							break;
						case 17:
							msg.setVersionid(value);
							break;
						// IDs 3 and 17 both set the version id.
						case 3:
							msg.setVersionid( value );
							break;
						case 18:
							msg.setSecurityType( value );
							break;
						case 19:
							msg.setSecuritySignature( value );
							break;
						case 20:
							if ( value.length() == 0 )
							{
								value = "0";
							}
							msg.setAuthID(new Integer(value).intValue());
							break;
						case 21:
							msg.setAuthenticateMessage( value );
							break;
						case 22:
							msg.setAuthenticationFailedMessage( value );
							break;
						case 29:
							msg.setLocalSyncDir( value );
							break;
				}
				}
			}
		}
		catch(Exception e)
		{
			Tracer.traceException(e);
		}
	}


	/**
	 * Prints the main fields of a message to the console.
	 */
	public void ShowMessageInfo(long msgOrdinal)
	{	
		// The long is cast to int to match the map key; an unknown ordinal makes msg null and the
		// next line throws.
		Integer iMsgOrdinal = new Integer((int)msgOrdinal);
		Message msg = (Message)mapMessages.get(iMsgOrdinal);
		System.out.println(msg.getProductCode());
		System.out.println(msg.getDownloadURL());
		System.out.println(msg.getCommandLine());
		Integer i = new Integer(msg.getDownloadSize());
		System.out.println(i.toString());
	}


	/**
	 * starts the queued batch download without installing
	 */
	public void DownloadAll(boolean installAfterDownload)
	{
		InitializeJSO();
		// The installAfterDownload argument is not read; this path always runs in download-only
		// mode.
		iCompletion = 0;	// isComplete() is polled for this run, not the last one
		
		try
		{
			if ( setQueue.size() > 0 )
			{
				//prepare the iterator and IMMEDIATELY start a thread to do the download
				queueIterator = setQueue.iterator();
				bUsingQueue = true;
				bDownloadOnly = true;
					// Always true here because the queue is non-empty; the download runs on its
					// own thread so the script call returns at once.
					if ( queueIterator.hasNext() )
					{
						Runnable r = new Runnable()
						{
							public void run()
							{
								DownloadNextInQueue();
							}
						};
						new Thread(r).start();
					}		
			}
		}
		catch ( Exception e )
		{
			e.printStackTrace();
		}
	}


	public void Download(String productCode, String productIconFileName, String productName, long siteID, String downloadURL, String commandLine)
	{	
		InitializeJSO();
		iCompletion = 0;	// isComplete() is polled for this run, not the last one
		Integer iSiteID = new Integer((int)siteID);
		
		// siteID is used as the message ordinal; an unknown id makes msg null and the next line
		// throws.
		Message msg = (Message)mapMessages.get(iSiteID);
		// Media type 10 skips the folder prompt, and null is passed as the target path.
		if ( msg.getMediaType() != 10 )
		{
			/*
			 * Ask for the target folder here
			 */
			JFileChooser fc = new JFileChooser();
			fc.setFileSelectionMode( JFileChooser.DIRECTORIES_ONLY );
			// If the user cancels the chooser, no flag changes and nothing is downloaded.
			if ( fc.showSaveDialog( getParent() ) == JFileChooser.APPROVE_OPTION )
			{
				File tempFile = new File ( productIconFileName );
				// Only the file name of productIconFileName is kept, e.g. "C:\icons\setup.exe"
				// with folder "D:\dl" gives "D:\dl\setup.exe".
				File fullFile = new File ( fc.getSelectedFile(), tempFile.getName() );
				// Registering as listener routes this download's completion to OnDownloadComplete.
				// With bDownloadOnly set and no queue, that callback sets 6 and notifies the page.
				msg.addUpdateListener(this);
				msgInProgress = msg;
				bInProgress = true;
				bDownloadOnly = true;
				bUsingQueue = false;

				if ( Authenticate( msg ) )
				{
					msg.Download(fullFile.getAbsolutePath(), true);
				}
				else
				{
					// A failed or abandoned authentication goes through CancelDownload, which sets
					// iCompletion to 50.
					CancelDownload();
				}
			}
		}
		else
		{
			msg.addUpdateListener(this);
			msgInProgress = msg;
			bInProgress = true;
			bDownloadOnly = true;
			bUsingQueue = false;

			if ( Authenticate( msg ) )
			{
				msg.Download(null, true);
			}
			else
			{
				CancelDownload();
			}	
		}
	}


	public void DownloadAndExecute(String productCode, String productName, long siteID, String iconFileName, String folderName)
	{	
		InitializeJSO();
		iCompletion = 0;	// isComplete() is polled for this run, not the last one

		Integer iSiteID = new Integer((int)siteID);
		// An unknown siteID does nothing, and iCompletion stays 0.
		if( mapMessages.containsKey( iSiteID ) == true)
		{
			Message msg = (Message)mapMessages.get( iSiteID );
			if ( msg != null )
			{
				msg.addUpdateListener(this);
				msgInProgress = msg;
				bInProgress = true;
				bDownloadOnly = false;
				bUsingQueue = false;
				if ( msg.IsReadyToPresent() )
				{
					// A message already ready to present gets download type 1 before
					// DownloadAndInstall.
					msg.setDownloadType( 1 );
				}
				// With bUsingQueue false, OnInstallEnd sets iCompletion to 6 when the install
				// ends.
				msg.DownloadAndInstall(true);
			}
		}
	}


	/**
	 * Adds a message to the download queue.
	 */
	public void AddFileEx(String productCode, String productIconFileName, String productName, long siteID, String commandLine, int iPriority, boolean iMsgStatus)
	{
		QueuedMessage qMsg;
		
		try
		{
 			// Only siteID and iPriority are stored. The priority does not change the order, since
 			// the queue is iterated in insertion order, and adding an id twice queues it twice.
 			qMsg = new QueuedMessage();
			Integer iSiteID = new Integer((int)siteID);
			Integer iQueuePriority = new Integer(iPriority);
			qMsg.iMessageID = iSiteID;
			qMsg.iPriority = iQueuePriority;
			setQueue.add(qMsg);
		}
		catch ( Exception e )
		{
			e.printStackTrace();
		}		
	}


	/**
	 * Adds a message to the download queue, asking for the destination
	 * folder first if one is still needed.
	 * @return the destination folder
	 */
	public String AddFileEx2(String productCode, String productIconFileName, String productName, long siteID, String commandLine, int iPriority, boolean iMsgStatus, String authType, String iconURL)
	{
		Integer iSiteID = new Integer(new Long(siteID).intValue());
		/*
		 * Get the targetDir here
		 * For the first AddFileEx, we check if we need to ask for 
		 * the destination folder
		 */
		Message msg = (Message)mapMessages.get(iSiteID);
		// Media type 10 never prompts for a folder.
		if ( msg.getMediaType() != 10 )
		{
			if ( !bDestFolderSet )
			{
				JFileChooser fc = new JFileChooser();
				fc.setFileSelectionMode( JFileChooser.DIRECTORIES_ONLY );
				// Cancelling leaves bDestFolderSet false, so the next call asks again; the message
				// is still queued below.
				if ( fc.showSaveDialog( getParent() ) == JFileChooser.APPROVE_OPTION )
				{
					//we got it - now set the destfolder
					if ( fc.getSelectedFile().exists() )
					{
						// A chosen folder that does not exist is replaced by its parent, e.g.
						// "D:\dl\new" gives "D:\dl".
						sDestFolder = fc.getSelectedFile().toString();
					}
					else
					{
						/*
						 * The selected folder doesnt exist, so
						 * use its parent path
						 */
						sDestFolder = fc.getSelectedFile().getParent().toString();
					}
					bDestFolderSet = true;
				}
			}
		}
		AddFileEx(productCode, productIconFileName, productName, siteID, commandLine, iPriority, iMsgStatus);
		// Returns "" until a folder has been chosen.
		return sDestFolder;
	}


	/**
	 * starts the queued batch download
	 */
	public void DownloadAndInstall(boolean installAfterDownload)
	{
		InitializeJSO();
		iCompletion = 0;	// isComplete() is polled for this run, not the last one
		try
		{
			if ( setQueue.size() > 0 )
			{
				//prepare the iterator and IMMEDIATELY start a thread to do the download
				queueIterator = setQueue.iterator();
				bUsingQueue = true;
				// With download-only off, OnDownloadComplete restarts the iterator for an install
				// pass once the last download finishes.
				bDownloadOnly = false;
					if ( queueIterator.hasNext() )
					{
						Runnable r = new Runnable()
						{
							public void run()
							{
								DownloadNextInQueue();
							}
						};
						new Thread(r).start();
					}		
			}
		}
		catch ( Exception e )
		{
			e.printStackTrace();
		}
	}


	/**
	 * stops the download of the item currently being downloaded
	 */
	public void CancelDownload()
	{
		// Does nothing if no download was ever started; bUsingQueue is left as it is.
		if ( msgInProgress != null )
		{
			msgInProgress.CancelDownload();
			iCompletion = 50;
			bInProgress = false;
		}
	}


	public int isComplete()
	{
			return iCompletion;
	}


	/**
	 * @return 1 if the message is ready to present, 0 if a download was started
	 */
	public long ScheduleDownload(String productCode, long msgOrdinal, String msgURL)
	{
		// If building the message throws, the method still returns 1.
		long fReady = 1;
		Integer iMsgOrdinal = new Integer((int)msgOrdinal);
		try
		{
			UpdateServiceProperties props = new UpdateServiceProperties(Util.getHome(), productCode);
			Message msg = new Message(props);
			msg.setProductBaseDir(Util.getHome());
			msg.setProductCode(productCode);
			msg.setMsgID(iMsgOrdinal.toString());
			msg.setDownloadURL(msgURL);
			if ( msg.IsReadyToPresent() )
			{	
				fReady = 1;
			}
			else
			{
				// When the message is not ready, a download is started and 0 is returned.
				msg.DownloadBeforePresent();
				fReady = 0;
			}
			msg.setDownloadType( 1 );
		}
		catch( Exception e )
		{
			Tracer.traceException(e);
		}
		return fReady;
	}


	/**
	 * gets the next item in the queue and downloads it
	 */
	private void DownloadNextInQueue()
	{
		QueuedMessage qMsg;
		Message msg;
		String sFullPath;
		String sAbsolutePath;
		
		try
		{
			// An exhausted iterator ends the chain without touching the completion state.
			if ( queueIterator.hasNext() )
			{
				bInProgress = true;
				qMsg = (QueuedMessage)queueIterator.next();
				// An id missing from mapMessages makes msg null; the exception lands in the outer
				// catch and the chain stops.
				msg = (Message)mapMessages.get(qMsg.iMessageID);
				msgInProgress = msg;
				/*
				 * Download unless the message is already ready to present;
				 * in download-only mode always download.
				 */
				if( ( !msg.IsReadyToPresent() ) ||
					( bDownloadOnly ) )
				{
					// Removing before adding keeps a single registration, so a message queued
					// again or reused across runs does not fire callbacks twice.
					msg.removeUpdateListener(this);
					msg.addUpdateListener(this);

					
					//if we have destination folder set, then we just pass this on
					//to the download location.
					sFullPath = msg.getDownloadURL();
					File targetFile;
					
					// With a chosen folder, the file name is the last part of the download URL,
					// e.g. ".../setup.msi" with folder "D:\dl" gives "D:\dl\setup.msi".
					if ( bDestFolderSet )
					{
						//get just the filename
						File temp = new File(sFullPath);
						targetFile = new File( sDestFolder, temp.getName() );
					}
					else
					{
						try
						{
							// If the local file name cannot be resolved, targetFile becomes null
							// and a temp file is used instead.
							targetFile = new File( msg.getLocalFileName() );
							
						}
						catch ( Exception e )
						{
							Tracer.traceException(e);
							targetFile = null;
						}
					}
				
					if ( targetFile == null )
					{
						// The temp file keeps the URL's extension when it is one of the listed
						// types; any other URL gets ".tmp".
						try
						{
							if ( sFullPath.endsWith(".exe") )
								targetFile = File.createTempFile("tmp",".exe");
							else
							if ( sFullPath.endsWith(".jar") )
								targetFile = File.createTempFile("tmp",".jar");
							else
							if ( sFullPath.endsWith(".msi") )
								targetFile = File.createTempFile("tmp",".msi");
							else
							if ( sFullPath.endsWith(".msp") )
								targetFile = File.createTempFile("tmp",".msp");
							else
							if ( sFullPath.endsWith(".rpm") )
								targetFile = File.createTempFile("tmp",".rpm");
							else
							if ( sFullPath.endsWith(".tar") )
								targetFile = File.createTempFile("tmp",".tar");
							else
							if ( sFullPath.endsWith(".tgz") )
								targetFile = File.createTempFile("tmp",".tgz");
							else
								targetFile = File.createTempFile("tmp",".tmp");
						}
						catch (IOException e)
						{
							Tracer.traceException(e);
						}
					}
					sAbsolutePath = targetFile.getAbsolutePath();
					if ( Authenticate( msg ) )
					{
						// The second argument is false for queued downloads, where Download passes
						// true.
						msg.Download( sAbsolutePath, false);
					}
					else
					{
						CancelDownload();
					}
				}
				else
				{	
					// listen for its Install too (once, as above)
					msg.removeUpdateListener(this);
					msg.addUpdateListener(this);
					//download type flag is same for download and install 
					msg.setDownloadType( 1 );
					// A message that is already ready skips the download; calling the callback
					// directly on this thread moves the queue on.
					OnDownloadComplete();
				}
			}
		}
		catch ( Exception e )
		{
			e.printStackTrace();
		}
		
	}


	/**
	 * gets the next item in the queue and installs it
	 */
	private void InstallNextInQueue()
	{
		QueuedMessage qMsg;
		Message msg;
		
		if ( queueIterator.hasNext() )
		{
			qMsg = (QueuedMessage)queueIterator.next();
			msg = (Message)mapMessages.get(qMsg.iMessageID);
			msgInProgress = msg;
			// Install reports back through OnInstallEnd, which calls this method again on a new
			// thread for the next entry.
			msg.Install();
		}
		else
		{
			// we've finished
			iCompletion = 6;
			bInProgress = false;
			bUsingQueue = false;
		}
	}


	/*
	 * ======================================================
	 * implementation of IUpdateEvents
	 * ======================================================
	 */
	/**
	 * @see isus.IUpdateEvents#OnDownloadComplete()
	 */
	public boolean OnDownloadComplete()
	{
		Runnable r = null;
		// Without a queue, only the download-only check below applies; DownloadAndExecute reaches
		// neither branch.
		if ( bUsingQueue )
		{
			if ( queueIterator.hasNext() )
			{
				//go to download queue
				r = new Runnable()
				{
					public void run()
					{
						DownloadNextInQueue();
					}
				};
			}
			else
			if ( !bDownloadOnly )
			{
				//now go to install queue
				queueIterator = setQueue.iterator();
				r = new Runnable()
				{
					public void run()
					{
						InstallNextInQueue();
					}
				};
			}
			else
			{
				r = null;
			}
			if ( r != null )
			{
				new Thread(r).start();
			}
		}
		// a download-only queue is complete once no next download was started
		if ( bDownloadOnly && r == null )
		{
			bInProgress = false;
			iCompletion = 6;
			Object[] args  =  {};

			jsoDoc.call( "jsOnDownloadComplete", args );			
			
			return true;
		}
		else
		{
			return true;
		}
	}


	public boolean OnDownloadError(String strError)
	{
		iCompletion = 3;
		bInProgress = false;
		Object[] args  =  {};
		
		// Errors whose text contains "Download Error" go to jsOnDownloadInetError; all others go
		// to jsOnDownloadComplete after iCompletion has been set to 3.
		if ( strError.indexOf("Download Error") == -1 ) 
			jsoDoc.call( "jsOnDownloadComplete", args );
		else
			jsoDoc.call( "jsOnDownloadInetError", args);
		return true;
	}


	public boolean OnInstallEnd(int installStatus)
	{	
		// installStatus is not read; a queued batch goes on to the next install, and a single
		// install sets iCompletion to 6.
		if ( bUsingQueue )
		{
			Runnable r = new Runnable()
			{
				public void run()
				{
					InstallNextInQueue();
				}
			};
			new Thread(r).start();
		}	
		else
		{
			iCompletion = 6;
		}
		return true;
	}


	public boolean OnDownloadBegin()
	{
		return true;
	}


	public boolean OnDownloadProgress(int percent, int bytesTotal, int bytesRateBPS)
	{
		Object[] args = {
							new Integer(bytesTotal),
							new Integer(percent),
							new Integer(bytesRateBPS).toString()
						};
		return true;
	}


	public boolean OnInstallStart()
	{
		return true;
	}


	/**
	 * Asks the user for credentials until authentication succeeds or
	 * the user gives up.
	 * @return true if no authentication is needed or it succeeded
	 */
	private boolean Authenticate( Message msg )
	{
		StringBuffer sbError = new StringBuffer();
		boolean bEndLoop;
		boolean bAuthenticated = true;

		// An authID of 0 means no authentication is needed, so the method returns true without a
		// dialog.
		if ( msg.getAuthID() != 0 )
		{
			bAuthenticated = false;

			bEndLoop = false;
			WizardDialog wizdialogAuth = new WizardDialog();
			
			boolean bAbort = false;
			String szCred[][] = null;
			
			UpdateServiceProperties props = msg.getUpdateServiceProperties();
			String sLanguage = props.getProperty( "Language", msg.getInstance() );
			// A non-numeric Language property throws NumberFormatException to the caller.
			Integer iLanguageID = new Integer( sLanguage );
			// Runs once, and repeats only when a retry sets bEndLoop back to false.
			for (;!bEndLoop;)
			{
				bEndLoop = true;
				
				szCred = msg.GetAuthenticationParameters();
				
				// Without authentication parameters, an error dialog is shown and false is
				// returned.
				if( ( szCred == null ) ||
					( szCred.length == 0 ) )
				{
					wizdialogAuth.setHeader(Strings.getUIString("IDS_AUTH_HEADER_TITLE"));
					wizdialogAuth.DisplayText(Strings.getUIString("IDS_AUTHENTICATION_ERROR"), false, false, true, iLanguageID.intValue());
					wizdialogAuth.setVisible(true);
					return bAuthenticated;
				}
				
				wizdialogAuth.DisplayAuthentication( msg );
				wizdialogAuth.setVisible(true);
				if( wizdialogAuth.m_iWizAction == WizardDialog.WIZ_NEXT )
				{
					String szUserCred[][] = wizdialogAuth.getAuthenticationResults();
					if ( ( szUserCred != null ) &&
						 ( szUserCred.length > 0 ) )
					{
						// A return of 1 means success and -1 offers a retry; any other value
						// leaves bAuthenticated false, and the failure message below is shown.
						long lRc = msg.Authenticate( szUserCred, sbError );
						bAuthenticated = ( lRc == 1L );
	
						// wrong credentials: offer a retry
						if( lRc == -1L )
						{
							wizdialogAuth.setButtonText(WizardDialog.WIZ_NEXT, Strings.getUIString("IDS_RETRY" ));
							wizdialogAuth.DisplayText(Strings.getUIString("IDS_AUTHENTICATION_ERROR"), false, true, true, iLanguageID.intValue());
							wizdialogAuth.setVisible(true);
							if( wizdialogAuth.m_iWizAction == WizardDialog.WIZ_NEXT )
							{
								bEndLoop = false;
							}
							else
							{
								// Declining the retry returns false immediately.
								bAbort = true;
							}
						}
					}
					if ( bAbort )
					{
						return bAuthenticated;
					}
				}
				
				// Also reached after a -1 retry was accepted, so the failure dialog is shown as
				// well. bEndLoop is only ever set back to false, so the earlier retry choice still
				// repeats the loop.
				if( !bAuthenticated )
				{
					wizdialogAuth.setButtonText(WizardDialog.WIZ_NEXT, Strings.getUIString("IDS_RETRY" ));
					wizdialogAuth.DisplayText( msg.getAuthenticationFailedMessage(), false, true, true, iLanguageID.intValue());
					wizdialogAuth.setVisible(true);
					if( wizdialogAuth.m_iWizAction == WizardDialog.WIZ_NEXT )
					{
						bEndLoop = false;
					}
				}
			}
		}
	
		return bAuthenticated;
	}


	/**
	 * Downloads the given URL into a temporary file.
	 * @return the path of the temporary file, or "" on failure
	 */
	private String DownloadToTemp(UpdateServiceProperties props, String sURL)
	{
		int iBufferSize = 10240;
		File tempFile;
		FileOutputStream fos;
		
		try
		{
			// The temp file's extension follows the URL: ".class", ".jar", or else ".tmp".
			if ( sURL.endsWith(".class") )
				tempFile = File.createTempFile("tmp",".class");
			else
			if ( sURL.endsWith(".jar") )
				tempFile = File.createTempFile("tmp",".jar");
			else
				tempFile = File.createTempFile("tmp",".tmp");

			fos = new FileOutputStream(tempFile);
		
			DataOutputStream out = null;
			DataInputStream in = null;
			int iCounter = 0;
			URL url = new URL( sURL );
			URLConnection con = url.openConnection();
			con.setRequestProperty( "User-Agent", "ISUA 6.10MP WebUI Downloader" );
			if ( null == con )
			{
				return "";
			}
			else
			{
				// Proxy settings from the product properties are applied to the connection before
				// it is read.
				ProxyInfo pi = new ProxyInfo( props );
				pi.InitProxy( con );
			}
			con.setDefaultUseCaches(false);
			in = null;
			out = null;
			in = new DataInputStream(con.getInputStream());
			out = new DataOutputStream(fos);
			
			// Each read takes at most 10240 bytes into the buffer, and each write copies exactly
			// the bytes read.
			byte[] bytebuffer = new byte[ iBufferSize + 10 ];
			for (; (iCounter = in.read(bytebuffer, 0, iBufferSize)) != -1; )
			{
				out.write(bytebuffer, 0, iCounter);
			}
			in.close();
			out.close();
			return tempFile.getAbsolutePath();
		}
		catch (IOException e)
		{
			Tracer.traceException(e);
			return "";
		}
	}
}
