package isus;

import isus.shared.Tracer;
import isus.shared.UpdateServiceProperties;
import isus.shared.Util;
import isus.util.LinuxUtil;
import isus.util.MessageBox;
import isus.util.WizardDialog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.util.Date;
import java.util.Map;
import java.util.Properties;

import javax.swing.LookAndFeel;

/**
 * Agent that checks a catalog server for messages for a product and shows, downloads or installs
 * them. Per-product settings live in UpdateServiceProperties under the product base directory. The
 * active instance, filters and headers held here apply to every later call on this object.
 */
public class AgentEx implements IAgentEx
{
	//Class Instances
	private IMessageFilter m_filter;
	private String m_currentinstance = "Default";
	private IInstances m_instances = new Instances();
	private int m_proxyport = 80;

	private LookAndFeel m_feel = null;

	private String m_proxyserver = null;
	private String m_basedir = null;
	// set by the background display's own thread only
	private ThreadLocal<Boolean> m_bScheduleMode = ThreadLocal.withInitial(() -> false);

	private String[] m_msgfilterCategories;
	private int m_msgfilterType = 0;

	private Map m_header_map;

	/** A default variable for the default profile name. */
	protected static final String DEFAULT_PROFILE_NAME = "Default";

	/** A default variable for the default "product GUID" field. */
	protected static final String DEFAULT_PROFILE_PRODUCT = "PRODUCT_GUID";
	
	/** A default variable for the default "product version" field. */
	protected static final String DEFAULT_PROFILE_VERSION = "PRODUCT_VERSION";

	/** A default variable for the default "operating system" field. */
	protected static final String DEFAULT_PROFILE_OS = "OS";
	/** A default variable for the default "machine name" field. */
	protected static final String DEFAULT_PROFILE_MACHINE = "MACHINE_NAME";
	/** A default variable for the default "machine IP address" field. */
	protected static final String DEFAULT_PROFILE_IP = "MACHINE_IP";
	/** A default variable for the default "Targeting" field. */
	protected static final String DEFAULT_PROFILE_TARGETING = "TARGETING_PROFILE";
	/** A default variable for the default "Instances" field. */
	protected static final String DEFAULT_PROFILE_INSTANCES = "PRODUCT_INSTANCES";

	/**
	 * Server version cache shared by every AgentEx in the process. "-1" means not fetched yet.
	 * After the first fetch the value is kept even when it is empty because the request failed.
	 */
	protected static String m_NotifServerVersion = "-1";

	/**
	 *	This call displays the messages UI.
	 */
	public boolean DisplayMessages(String prodcode) throws UpdateServiceException
	{
		UpdateServiceProperties prodprops = new UpdateServiceProperties(getProductBaseDir(), prodcode);
		Tracer.trace(this, "DisplayMessages(" + prodcode + ") called");
		try 
		{
			String siversion = prodprops.getProperty("Version");
			if (siversion == null || siversion.length() <= 0)
			{
				throw new UpdateServiceException(Strings.getUIString("IDS_E_VERSION_NOT_INSTALLED"));
			}		

			// ice Storm >= 6 or not?
			int bHasICECall = 1;
			// get server version
			String sServerVersion = getServerVersion(prodcode);
			try
			{
				if (Class.forName("ice.storm.StormBase") != null)
				{
					// Reads the first three characters as a number, so "5.5.1" gives 5.5. A
					// version shorter than three characters, a non-numeric prefix, or a missing
					// StormBase class all land in the catch below and clear bHasICECall.
					Double d = Double.valueOf( sServerVersion.substring(0,3) );
					if(d.doubleValue() < 6.0)
						bHasICECall = 0;
				}
			}
			catch (Exception ex)
			{
				bHasICECall = 0;
			}


			int iSaveMsgFilterType = 0;
			IMessages msgs;
			// a display on another thread (a background one) saves and restores the same filter
			synchronized(this)
			{
				if(bHasICECall == 0)
				{
					// temporarily narrow the message type filter
					iSaveMsgFilterType = m_msgfilterType;
					// Type filter 17 is applied only for this one retrieval. The caller's filter is
					// put back once GetMessages returns or throws.
					m_msgfilterType = 17;
				}

				try
				{
					msgs = GetMessages(prodcode);
				}
				finally
				{
					if(bHasICECall == 0)
						m_msgfilterType = iSaveMsgFilterType;
				}
			}

			int iWebUIVersion = 1;
			Integer status = new Integer(msgs.getlength());
			Tracer.trace(this, "DisplayMessages found " + status.toString() + " messages.");
			if (msgs.getlength() > 0)
			{				
				// The major version is the text before the first dot, so "6.1" gives 6. With no
				// dot, indexOf returns -1, substring throws, and the static UI is used.
				if (sServerVersion.length() > 0 && bHasICECall != 0)
				{					
					try
					{
						iWebUIVersion = Integer.valueOf( sServerVersion.substring(0, sServerVersion.indexOf(".")) );
					}
					catch (Exception ex)
					{
						iWebUIVersion = 1;
					}
				}
				
				if (iWebUIVersion >= 6)
				{
					Tracer.trace(this, "DisplayMessages using WebUI");
					WebUIBrowser wb = new WebUIBrowser();
					wb.DisplayMessages(prodprops);									
				}
				else
				{
					Tracer.trace(this, "DisplayMessages using static UI");
					boolean bShow = false;
					Message msg;
					// Messages with download type 1 are shown only once they are downloaded.
					// Others start their download here, so a later call can present them. Any
					// other download type can be shown at once.
					for(int i = 0; i < msgs.getlength(); ++i)
					{					
						msg = (Message)msgs.item(i);
						if (msg.getDownloadType() == 1)
						{
							if (msg.IsReadyToPresent())							
								bShow = true;
							else
								msg.DownloadBeforePresent();						
						}				
						else
							bShow = true;
					}

					if (bShow)
					{
						Browser browse = new Browser(prodprops);
						browse.show(msgs);						
					}
					else
					{
						MessageBox mb = new MessageBox ("FLEXnet Connect", 1);
						mb.setText( Strings.getUIString("IDS_NOUPDATES_MESSAGE") );
						mb.show();
					}
				}								
			}
			else if( m_bScheduleMode.get() == false )
			{
				MessageBox mb = new MessageBox ("FLEXnet Connect", 1);
				mb.setText( Strings.getUIString("IDS_NOUPDATES_MESSAGE") );
				mb.show();
			}
			else
				System.out.println("No Messages");
				
			// reset
			m_bScheduleMode.set(false);
		}	
		catch (UpdateServiceException ex)
		{
			MessageBox mb = new MessageBox ("FLEXnet Connect", 1);
			mb.setText( ex.toString() );
			mb.show();
		}
		catch (IOException ioe) 
		{
			MessageBox mb = new MessageBox ("FLEXnet Connect", 1);
			mb.setText( ioe.toString() );
			mb.show();
		}	
		
		
		// The result is always false. Outcomes are shown to the user instead of being returned.
		return false;
	}
	
	/*
	*	This method downloads and installs a message.
	*/
	public boolean AutoUpdate(String prodcode, boolean promptbeforereboot, int mode)
	{	
		return AutoUpdate(prodcode, promptbeforereboot, mode, null);
	}

	/**
	 * Returns true when an update was chosen, even if mode is not 0 and nothing was downloaded.
	 * Returns false when offline, on a retrieval error, or when nothing qualifies.
	 */
	public boolean AutoUpdate(String prodcode, boolean promptbeforereboot, int mode, IUpdateEvents updateEvents)
	{	
		//Check network connection and download the update if it exists
		if (IsConnected(prodcode))
		{
			IMessages msgs = null;
			boolean bDownloadAndInstall = false;
			// read before GetMessages stamps LastCheckDate, so it compares against the previous check
			boolean bDownload = HasIntervalElapsed(prodcode);
			try 
			{
				msgs = GetMessages(prodcode);
			}
			catch (UpdateServiceException e) 
			{
				Tracer.traceException(e);
				return false;
			}
			
			if(msgs != null)
			{
				// download any critical updates
				if (msgs.getlength() > 0)
				{
					IMessage un = null;
					// take the first critical message, or the first message once the interval has elapsed
					for(int i = 0; i < msgs.getlength(); ++i)
					{
						un = msgs.item(i);
						// Bit 0x10 marks a critical message. If none is found, un is left on the
						// last message and is replaced by the first one below.
						if( (un.getType() & 0x10) > 0 )
						{
							bDownloadAndInstall = true;
							break;
						}
					}
					if( bDownloadAndInstall == false )
					{
						if(bDownload && un != null)
						{
							bDownloadAndInstall = true;
							un = msgs.item(0);
						}
					}

					if( bDownloadAndInstall )
					{
						// Only mode 0 downloads and installs. Other modes only report that an
						// update is available.
						if(	mode == 0 )
						{
							if( updateEvents != null )
								un.addUpdateListener(updateEvents);
							
							un.DownloadAndInstall(promptbeforereboot);
						}
						return true;
					}
				}
			}
		}
		
		return false;
	}

	
	//
	//Checks for updates and presents them in a wizard
	//
	public boolean AppUpdate(String prodcode, int mode)
	{
		boolean bconnected = false;

		bconnected = IsConnected(prodcode);
		boolean bCancelled = false;
		UpdateServiceProperties prodprops = new UpdateServiceProperties(getProductBaseDir(), prodcode);
		// Register stores Language per instance as a numeric locale id such as 1033.
		int iLang = new Integer(prodprops.getProperty("Language", m_currentinstance)).intValue();
		// if not connected, ask to retry
		if( bconnected == false && ((mode == 8) | 
			(mode == 4)) )
		{
			WizardDialog message = new WizardDialog();			
			boolean retry = true;
			while( retry && (bconnected == false) )
			{
				message.setButtonText(WizardDialog.WIZ_NEXT, Strings.getUIString("IDS_RETRY"));
				message.DisplayText(Strings.getUIString("IDS_MSG_PROMPT_FOR_CONNECT"), false, true, true, iLang);
				message.setVisible(true);
				// Wizard action 1 means the user pressed Retry and -1 means Cancel. The loop ends
				// on any action other than Retry, or once the connection succeeds.
				retry = message.m_iWizAction == WizardDialog.WIZ_NEXT;
				bconnected = IsConnected(prodcode);
				bCancelled = message.m_iWizAction == WizardDialog.WIZ_CANCEL;
			}
		}
		if( bconnected && bCancelled == false)
		{
			IMessages msgs = null;
			
			try 
			{
				if( mode == 1 )
					msgs = GetMessages(prodcode, false);
				else
					msgs = GetMessages(prodcode);
			}
			catch (UpdateServiceException e) 
			{
				WizardDialog message = new WizardDialog();
				message.DisplayText(e.getMessage(), false, false, true, iLang);
				message.setVisible(true);
				msgs = null;
			}
			
			if(msgs != null)
			{										
				if (msgs.getlength() > 0)
				{
					int iIndex = 0;
					boolean bHasMsg = false;
					boolean bSelfInstall = false;
					// read before the mode 1 pass below stamps LastCheckDate
					boolean bFirstPass = HasIntervalElapsed(prodcode);
					IMessage un = msgs.item(iIndex);
								
					// Mode 8 takes the first message that can be presented now. Auto-download
					// messages that are not yet downloaded start downloading and are skipped.
					// bSelfInstall marks a message whose payload is already local.
					if( mode == 8 )
					{
						for(iIndex = 0; iIndex < msgs.getlength(); ++iIndex)
						{
							un = msgs.item(iIndex);
							// download OR if downloaded, then present.
							Message msg = ((Message)un);
							if( (msg.getDownloadType() & 1) <= 0 )
							{
								// no auto downloads, always ready to present
								bHasMsg = true;
								break;
							}
							else
							{
								// auto download
								if( msg.IsReadyToPresent()	)
								{
									bHasMsg = true;
									bSelfInstall = true;
									break;
								}
								else
									msg.DownloadBeforePresent();							
							}
						}
					}

					// Mode 1 looks only at critical (0x10) messages. If none is ready, un stays on
					// the last message scanned. The interval check below can then present that
					// message.
					if( mode == 1 )
					{
						for(iIndex = 0; iIndex < msgs.getlength(); ++iIndex)
						{
							un = msgs.item(iIndex);							
							int iT = un.getType();
							if( (iT & 0x10) > 0 )
							{
								// download OR if downloaded, then present.
								Message msg = ((Message)un);
								if( (msg.getDownloadType() & 1) <= 0  )
								{
									// no auto downloads, always ready to present
									bHasMsg = true;
									break;
								}
								else
								{
									// auto download
									if( msg.IsReadyToPresent() )
									{
										bHasMsg = true;
										bSelfInstall = true;
										break;
									}
									else
										msg.DownloadBeforePresent();							
								}
							}
						}
						boolean bDownload = bFirstPass;
						if(bDownload)
						{
							if( (((Message)un).getDownloadType() & 1) > 0 )
							{
								// auto download & has interval elapsed, present once downloaded
								if( ((Message)un).IsReadyToPresent()	)
								{
									bHasMsg = true;
								}
							}
							else
							{
								bHasMsg = true;
							}
						}
						// LastCheckDate is stamped only when something will be shown or the
						// interval has elapsed. Without this, the next scheduled check would be
						// pushed back for nothing.
						if( (bHasMsg | bDownload) )
						{
							UpdateServiceProperties props = new UpdateServiceProperties(getProductBaseDir(), prodcode);
							props.setProperty("LastCheckDate", new Long(new java.util.Date().getTime()).toString());
						}
					}

					// Mode 4 presents the first message with type bit 0x20.
					if( mode == 4 )
					{
						for(iIndex = 0; iIndex < msgs.getlength(); ++iIndex)
						{
							un = msgs.item(iIndex);							
							int iT = un.getType();
							if( (iT & 0x20) > 0 )
							{
								bHasMsg = true;
								break;
							}
						}
					}

					if(bHasMsg)
					{
						// switch between silent mode and window mode
						boolean bWiz = true;

						// UIType bits choose the silent display instead of the wizard. Bit 2
						// applies to a mode 1 first pass after the interval, bit 1 to other mode 1
						// calls, bit 4 to mode 4 and bit 8 to mode 8.
						switch( mode )
						{
						case 1:
							if( bFirstPass )
							{
								if( ( ((IMessage4)un).getUIType() & 2) > 0 )
									bWiz = false;
							}
							else if( ( ((IMessage4)un).getUIType() & 1) > 0 )
								bWiz = false;
							break;
						case 4:
							if( ( ((IMessage4)un).getUIType() & 4) > 0 )
								bWiz = false;
							break;
						case 8:
							if( (((IMessage4)un).getUIType() & 8) > 0 )
								bWiz = false;
							break;
						}

						if( bWiz == false)
						{
							try {
								DisplayMessages(prodcode);
							} catch (UpdateServiceException e) {
								Tracer.traceException(e);
							}
						}
						else
						{
							WizardDialog ui = new WizardDialog();											
							ui.DisplayUpdate(un);
							ui.setVisible(true);							
							boolean bContinue = false;
							if(ui.m_iWizAction == WizardDialog.WIZ_NEXT) //Next
								bContinue = true;										

							if(bContinue)
							{
								// set auth level to default or auth 1
								IMessage4 un4 = (IMessage4)un;
								boolean bAuth = false;
								StringBuffer bufAuth = new StringBuffer();

								// get server version								
								if (un4.getAuthID() == 0)
								{
									bAuth = true;
								}
								else
								{
									String sServerVersion = getServerVersion(prodcode);
									int iWebUIVersion = 1;
									try
									{
										iWebUIVersion = Integer.valueOf( sServerVersion.substring(0, sServerVersion.indexOf(".")) );
									}
									catch (Exception ex)
									{
										iWebUIVersion = 1;
									}
									if (iWebUIVersion < 5)
										bAuth = true;	//no need to authenticate 
								}

								// Repeats until Authenticate returns 1. The method returns false
								// if the server gives no parameters, after an authentication
								// error, or when the user cancels the failure prompt.
								while (!bAuth)
								{
									boolean bCont = false;
									boolean bErr = false;

									// ask again only when the user retries after an authentication error
									while( bCont == false )
									{
										bCont = true;
										String[][] args = null;

										args = un4.GetAuthenticationParameters();

										if (args == null || args.length == 0)
										{
											ui.setHeader( Strings.getUIString("IDS_AUTH_HEADER_TITLE"));
											ui.DisplayText(Strings.getUIString("IDS_AUTHENTICATION_ERROR"), false, false, true, iLang);
											ui.setVisible(true);
											return false;
										}

										ui.DisplayAuthentication( un );											
										ui.setVisible(true);

										String[][] defs = null;

										if (ui.m_iWizAction == WizardDialog.WIZ_NEXT)// Next
										{
											defs = ui.getAuthenticationResults();

											if (defs != null && defs.length > 0)
											{																
												long iRes = 0L;
												//responsibility of UI for validation and length match
												iRes = un4.Authenticate( defs, bufAuth );

												// Result 1 means success. Result -1 shows an error:
												// Retry asks again, and any other choice ends the
												// method. Any other result leaves bAuth false, so
												// the outer failure prompt is shown.
												if (iRes == 1L) //authentication OK
												{
													bAuth = true;
													bCont = true;
												}
												else if (iRes == -1L) // don't proceed with the onAuthenticate exit 
												{
													ui.setButtonText(WizardDialog.WIZ_NEXT, Strings.getUIString("IDS_RETRY"));
													ui.DisplayText(Strings.getUIString("IDS_AUTHENTICATION_ERROR"), false, true, true, iLang);
													ui.setVisible(true);													

													if (ui.m_iWizAction == WizardDialog.WIZ_NEXT)
														bCont = false;
													else
														bCont = true;

													if (bCont == true) 
														bErr = true;
												}										
											}

											if (bErr)
												return false;
										}
									}
									
									if (!bAuth)
									{
										ui.setButtonText(WizardDialog.WIZ_NEXT, Strings.getUIString("IDS_RETRY"));
										ui.DisplayText(un4.getAuthenticationFailedMessage(), false, true, true, iLang);
										ui.setVisible(true);
										if (ui.m_iWizAction == WizardDialog.WIZ_CANCEL)
											return false;
									}
								} 

								// A message that was already downloaded is only installed.
								// Otherwise it is downloaded first, with no reboot prompt.
								if( bSelfInstall )
									un.Install();
								else
									un.DownloadAndInstall(false);
							}// next
						}
					}
					else if(mode == 8)
					{
						WizardDialog ui = new WizardDialog();
						ui.DisplayText(Strings.getUIString("IDS_MSG_NOUPDATES"), false, true, false, iLang);
						ui.setVisible(true);
					}					
				} // msgCount > 0
				else if( (mode == 8) | (mode == 4) )
				{
					WizardDialog ui = new WizardDialog();
					ui.DisplayText(Strings.getUIString("IDS_MSG_NOUPDATES"), false, true, false, iLang);
					ui.setButtonText(WizardDialog.WIZ_NEXT, Strings.getUIString("IDS_FINISH"));
					ui.setVisible(true);
				}
			}// msg NULL
			// Returns true whenever the server was reached and the user did not cancel, even if
			// nothing was shown.
			return true;
		}

		return false;
	}
	
	public IMessages GetMessages(String prodcode) throws UpdateServiceException
	{
		return GetMessages(prodcode, true);
	}

	public IMessages GetMessages(String prodcode, boolean bStampTime) throws UpdateServiceException
	{
		UpdateServiceProperties prodprops = new UpdateServiceProperties(getProductBaseDir(), prodcode);
		MessageEngine msgengine = new MessageEngine();
		
		if (m_header_map != null)
			msgengine.setHeaders(m_header_map);

		msgengine.setActiveInstance(m_currentinstance);

		msgengine.SetMsgCategoryFilter(m_msgfilterCategories);
		msgengine.SetMsgTypeFilter(m_msgfilterType);
		IMessages msgs = msgengine.Retrieve(prodprops, true, m_filter);	
		// The server reports an extension failure as a single message with this title. It is
		// turned into an exception so callers do not show it as an update.
		if(msgs.getlength() == 1)
		{
			// a single server extension error message is reported as an exception
			IMessage msg = msgs.item(0);
			if(msg != null)
			{
				if(msg.getTitle() != null && 
					msg.getTitle().equals("ISUS Server Extension Error"))
				{
					throw new UpdateServiceException("Title:" + msg.getTitle() + " Description:" + msg.getDescription());
				}
			}
		}

		Integer status = new Integer(msgs.getlength());
		Tracer.trace(this, "GetMessages(" + prodcode + ") found " + status.toString() + " messages");
		// The stamp feeds HasIntervalElapsed. AppUpdate mode 1 passes false so it can run the
		// interval test against the previous check first.
		if (bStampTime)
		{
			prodprops.setProperty("LastCheckDate", new Long(new java.util.Date().getTime()).toString());
		}

		return msgs;
	}

	/*
	*	This method checks the Internet connectivity to the ISUS catalog site
	*    This method performs a request to Catalog site
	*    to obtain ACK .
	*/
	public boolean IsConnected(String prodcode)
	{
		java.net.URLConnection connection = null;//java.net.URLConnection
		java.net.URL server = null;
		String line = null;
		UpdateServiceProperties prodprops = new UpdateServiceProperties(getProductBaseDir(), prodcode);
		String strcatalog = GetHost(prodprops);

		try 
		{
			// GetHost always ends in "/", so the page name is appended directly.
			server = new java.net.URL(strcatalog + "ping.asp");
			java.io.BufferedReader rd = null;
			try 
			{
				//open and initiate connection
				connection = server.openConnection();
				connection.setRequestProperty("User-Agent", "ISUA 11.00MP");
				
			} 
			catch( java.io.IOException ee  ) 
			{
				connection = null;
				return false;
			}			

			if (connection == null)
				return false;

			ProxyInfo proxyinf = new ProxyInfo(prodprops);
			proxyinf.InitProxy(connection);
			connection.setDefaultUseCaches(false);
  			
  			rd = null;
  			String strParseResponse = null;
			try 
			{
	  			rd = new java.io.BufferedReader(new java.io.InputStreamReader(connection.getInputStream()));

  				// Only the last line of the response counts. The server is reachable only if that
  				// line is "ACK", ignoring case. An empty body leaves it null and gives false.
  				while ((line = rd.readLine()) != null) 
  				{
  					strParseResponse = line;
  				}
  				rd.close();
			} 
			catch (java.io.IOException ei) 
			{
				Tracer.traceException(ei);
				return false;
			}	

			if ("ACK".equalsIgnoreCase(strParseResponse))
				return true;	
			else
				return false;
		} 
		catch (MalformedURLException ex) {
			Tracer.traceException(ex);
			return false;
		}
	}

	public String getServerVersion(String productCode)
	{
		//check if its already set
		if (m_NotifServerVersion != "-1")
			return m_NotifServerVersion;
		else
		{
			String sVersion = new String("");

			UpdateServiceProperties prodprops = new UpdateServiceProperties(getProductBaseDir(), productCode);
			String strcatalog = GetHost(prodprops);

			URLConnection connection = null;//java.net.URLConnection
			URL server = null;
			String line = null;

			try 
			{
				server = new URL(strcatalog + "Version.asp?format=PLAIN"); 			

				try 
				{
					//open and initiate connection
					connection = server.openConnection();
					connection.setRequestProperty("User-Agent", "ISUA 11.00MP");
				} 
				catch( java.io.IOException ee  ) 
				{
					connection = null;
					Tracer.traceException(ee);
				}

				if (connection != null)
				{
					ProxyInfo proxyinf = new ProxyInfo(prodprops);
					proxyinf.InitProxy(connection);
					connection.setDefaultUseCaches(false);

					BufferedReader rd = null;
					try 
					{
						rd = new BufferedReader(new InputStreamReader(connection.getInputStream()));

						// The version is the last line of the plain-text reply. It stays empty if
						// the request fails.
						while ((line = rd.readLine()) != null) 
						{
							sVersion = line;
						}
						rd.close();
					}
					catch (java.io.IOException ei) 
					{
						Tracer.traceException(ei);
					}
				}
			} 
			catch (MalformedURLException ex) 
			{
				Tracer.traceException(ex);
			}

			m_NotifServerVersion = sVersion;
			return m_NotifServerVersion;
		}
	}

	//
	//Class Methods
	//

	private void SetProxy(String server, int port)
	{
		Tracer.trace(this, "SetProxy called.  This should not be used!!");
		m_proxyserver = server;
		m_proxyport = port;
	}
	
	public void setProductBaseDir(String base)
	{
		Tracer.trace(this, "setProductBaseDir(" + base + ") called");
		Util.setHome(base);
		m_basedir = base;
	}

	/**
	 * Falls back to Util.getHome() on first use and keeps that value for later calls.
	 */
	private String getProductBaseDir()
	{
		if (m_basedir == null)
		{
			m_basedir = Util.getHome();
		}
		Tracer.trace(this, "getProductBaseDir() returns " + m_basedir);
		return m_basedir;
	}

	public void Register(String prodcode, String prodversion, String prodlng)
	{
		//Register the product with ISUS
		UpdateServiceProperties prodprops = new UpdateServiceProperties(getProductBaseDir(), prodcode);
		prodprops.setProperty("Version", prodversion, m_currentinstance);
		prodprops.setProperty("Language", prodlng, m_currentinstance);

		// With no language, the locale id 1033 is used.
		if (prodlng.length() > 0)
			Strings.setLanguage(prodlng);
		else
			Strings.setLanguage("1033");

		// check if totally unregesitered
		if(prodversion.length() == 0 && prodlng.length() == 0)
		{		
			// destroy inst if necc(default); its places stay as blanks
			prodprops.setProperty("Instances", "", m_currentinstance);
			String sIDs = prodprops.getProperty("Instances");
			if( sIDs.replace(UpdateServiceProperties.INSTANCE_SEPRETOR, "").trim().length() == 0 )
			{
				prodprops.delete();
			}
		}		

		try 
		{
			Util.getUserID();
		} 
		catch (IOException e)
		{
			Tracer.traceException(e);
		}
		String strIncDefault = prodprops.getProperty("IncludeDefault");
		// Default profile data is collected again only if it was included before.
		// collectDefaultProfileData sets IncludeDefault to "1".
		if ( strIncDefault.equals("1") )
		{
			collectDefaultProfileData(prodcode);
		}
	}
	
	public void SetHost(String prodcode, String strcatalogurl)
	{
		//Store the host string in the product properties.
		UpdateServiceProperties prodprops = new UpdateServiceProperties(getProductBaseDir(), prodcode);
		prodprops.setProperty("Server", strcatalogurl);
		Tracer.trace(this, "SetHost(" + prodcode + ", " + strcatalogurl + ") called");
	}
	
	public void getUserPreferences(String prodcode, LookAndFeel feel)
	{
		Tracer.trace(this, "getUserPreferences(" + prodcode + ", ... ) called");
		UpdateServiceProperties prodprops = new UpdateServiceProperties(getProductBaseDir(), prodcode);
  	
  		USPreferencesDialog userpref = new USPreferencesDialog();
  		userpref.AskUserPreferences(null,  prodprops );
  		userpref = null;
	}
	
	public boolean HasIntervalElapsed(String prodcode) 
	{
		java.net.URL catalog = null;
		java.io.BufferedReader reader = null;
		long now = new java.util.Date().getTime();

		UpdateServiceProperties props = new UpdateServiceProperties(getProductBaseDir(), prodcode);
		String lastcheck = props.getProperty("LastCheckDate");
		String interval = props.getProperty("ScheduleInterval");
		
		// A product that was never checked is always due.
		if (lastcheck.length() == 0)
			return true;

		//Based on the schedule retreived, return true of false if an interval has elapsed
		
		long schedint = 0L;
		try
		{
			// ScheduleInterval is in days. For example, 7 days compared against millisecond times
			// is 7 × 86,400,000 = 604,800,000 ms. An unparsable interval becomes 0, so any time
			// after the last check counts as elapsed.
			schedint = new Integer(interval).longValue();
		}
		catch (NumberFormatException num) 
		{
			schedint = 0L;	
		}
		long last = 0L;
		try
		{
			// An unparsable LastCheckDate becomes 0, which makes the interval count as elapsed.
			last = new Long(lastcheck);
		}
		catch (NumberFormatException num) 
		{
			last = 0L;	
		}
		if (now - last > schedint * 1000 * 60 * 60 * 24)
			return true;
		else
			return false;
	}
				
	public void SetMessageFilter(IMessageFilter filt)
	{
		m_filter = filt;
		
	}
	public void setLookAndFeel(LookAndFeel feel)
	{
		m_feel = feel;
	}
	
	//This is the new method for display scheduled messages	
	public boolean DisplayScheduledMessages(String prodcode) throws UpdateServiceException
	{
		Tracer.trace(this, "DisplayScheduledMessages(" + prodcode + ") called");		
		if (HasIntervalElapsed(prodcode))
		{					
			BackgroundDisplayMessage bgd = new BackgroundDisplayMessage(this, prodcode, getProductBaseDir());		
			bgd.start();
		}
		
		return false;
	}

	private String GetHost(UpdateServiceProperties prodprops)
	{
		String strHost = "";
		
		// set global var from ini file						
		strHost = prodprops.getProperty("Server");
		// Without a stored Server, the isushost system property is used if set. Otherwise the
		// default comes from the string table.
		if(strHost.length() == 0)
		{
			// if too early in product
			if (System.getProperty("isushost") == null)
				strHost = Strings.getString("RPCObject.http//updates.installshield.com/");
			else
				strHost = System.getProperty("isushost");
		}
			
		// A trailing "/" is added so page names such as ping.asp can be appended.
		if( strHost.endsWith("/") == false )
			strHost += "/";

		Tracer.trace(this, "GetHost return: " + strHost);	
		return strHost;
	}

	public String GetHost(String prodcode) 
	{
		return GetHost(new UpdateServiceProperties(getProductBaseDir(), prodcode));
	}

    	//=========
	//	Profile Management interface

	/**
	 *	Return the active profile list.
	 */
    	public IProfileList profileEnum(String prodcode) 
	{
		ProfileManager manager = new ProfileManager(prodcode);
		return manager.enumProfile();
	}

	/**
	 *	Set the value of an active profile property to the given value.
	 */
    	public void profileSetValue(String prodcode, String name, String property, String value) 
	{
		ProfileManager manager = new ProfileManager(prodcode);
		manager.profileSetValue(name, property, value);
	}

	/**
	 *	Clear the value of an active profile property by setting it to an empty string.
	 */
    	public void profileClearValue(String prodcode, String name, String property) 
	{
		ProfileManager manager = new ProfileManager(prodcode);
		manager.profileSetValue(name, property, "");
	}

	/**
	 *	Add a new active profile.
	 */
    	public void profileAdd(String prodcode, String name, long reserve) 
	{
		ProfileManager manager = new ProfileManager(prodcode);
		manager.profileAdd(name);
	}

	/**
	 *	Delete a profile from the active profile list.
	 */
    	public void profileDelete(String prodcode, String profile) 
	{
		ProfileManager manager = new ProfileManager(prodcode);
		manager.profileDelete(profile);
	}

	/**
	 *	Synchronizes the active profile list with the server.
	 */
    	public void synchProfiles(String prodcode) throws UpdateServiceException
	{
		ProfileManager manager = new ProfileManager(prodcode);
		manager.synchProfiles();
	}
    
    	/** 
	 * Set the ability to filter the messages on getMessages() and Retrieve()
	 *	using a collection of categories.
	 * @param pCategories you can filter my messages based on categories that
	 * you construct.
	 */
    	public void setMsgCategoryFilter(String[] pCategories)
	{
		m_msgfilterCategories = pCategories;	
	}

	/** 
	 * Set the ability to filter the messages on getMessages() and Retrieve() 
	 *	using message types allowing the user to filter what kinds of messages he sees.
	 * @param type is the message type filter.
	 */
    	public void setMsgTypeFilter(int type)
	{
		m_msgfilterType = type;
	}

	/**
	 * Gets the database directory.
	 */
	public String getDatabaseDir()
	{
		String s = getProductBaseDir();
		Tracer.trace(this, "getDatabaseDir() returned " + s);
		return s;
	}

	/**
	 * Sets the configuration of this AgentEx object w/ the property path passed in.
	 * @param props - the property file to read from
	 */
	public void setConfigProperties(String prodcode, String props)
	{
		try
		{
			Tracer.trace(this, "setConfigProperties(" + prodcode + ", " + props + ") called");
			// open props file
			File f = new File(props);
			// get stream
			Properties prop = new Properties();
			FileInputStream fis = new FileInputStream(f);
			prop.load(fis);
			fis.close();

			String server = prop.getProperty("Server");
			// if exist
			if( server != null )
			{
				UpdateServiceProperties prodprops = new UpdateServiceProperties(getProductBaseDir(), prodcode);
				prodprops.setProperty("Server", server);
			}

			String sCompID = prop.getProperty("CompanyID");
			if( sCompID != null )
			{
				// The CompanyID is written with an empty profile name.
				profileSetValue(prodcode, "", "CompanyID", sCompID);
			}
		}
		catch (IOException ex)
		{
			Tracer.traceException(ex);
		}	
	}

	/**
	 * Collects and sets the default profile data having only a product GUID.
	 * @param prodcode - the product GUID
	 */
	public void collectDefaultProfileData(String prodcode)
	{
		collectDefaultProfileData(prodcode, false);
	}

	/**
	 * Log a transaction information.
	 * @param prodcode - the Product GUID
	 * @param msgtype - the message type
	 * @param msgid - the message ID
	 * @param result - the result of a transaction
	 * @param data - the current data
	 */
	public void logTransaction(String prodcode, String msgtype, String msgid, 
		java.lang.Integer result, java.lang.Integer data)
	{
		logTransaction(prodcode, msgtype, msgid, result, (data == null ? "" : data.toString()) );
	}

	/**
	 * Log a transaction information.
	 * @param prodcode - the Product GUID
	 * @param msgtype - the message type
	 * @param msgid - the message ID
	 * @param result - the result of a transaction
	 * @param data - the current data
	 */
	public void logTransaction(String prodcode, String msgtype, String msgid, 
		java.lang.Integer result, String data)
	{
		Tracer.trace(this, "logTransaction(" + prodcode + ", " + msgtype + ", "
			+ msgid + ", " + result.toString() + ", " + data + ") called");
		TransactionLogManager mgr = new TransactionLogManager(prodcode, getProductBaseDir());
		mgr.setActiveInstance(m_currentinstance);
		mgr.log(msgtype, msgid, result, data);
	}

	/**
	 * Upload active transaction log to the server.
	 * @param prodcode - the Product GUID
	 */
	public void uploadTransactionLog(String prodcode) throws UpdateServiceException
	{
		Tracer.trace(this, "uploadTransactionLog(" + prodcode + ") called");
		TransactionLogManager mgr = new TransactionLogManager(prodcode, getProductBaseDir());
		mgr.setActiveInstance(m_currentinstance);
		mgr.upload();
	}

	/**
	 * Collects and sets the default profile data having only a product GUID.
	 * @param prodcode - the product GUID
	 * @param istargeting - if the profile is to be targeted
	 */
	public void collectDefaultProfileData(String prodcode, boolean istargeting)
	{
		// The profile is rebuilt as the "Default" profile each time, setting GUID, version, OS,
		// instances, machine name and IP.
		System.gc();
		Tracer.trace(this, "collectDefaultProfileData(" + prodcode + ") called");
		UpdateServiceProperties prodprops = new UpdateServiceProperties(getProductBaseDir(), prodcode);
		//add the default profile
		profileAdd(prodcode, DEFAULT_PROFILE_NAME, 0);

		//check if this is a targeting profile or not
		if (istargeting)
		{
			profileSetValue(prodcode, DEFAULT_PROFILE_NAME, 
				DEFAULT_PROFILE_TARGETING, "yes");
		}

		//set the product GUID
		profileSetValue(prodcode, DEFAULT_PROFILE_NAME, 
			DEFAULT_PROFILE_PRODUCT, prodcode);
		profileSetValue(prodcode, DEFAULT_PROFILE_NAME, 
			DEFAULT_PROFILE_VERSION, prodprops.getProperty("Version", null));

		//set the OS
		profileSetValue(prodcode, DEFAULT_PROFILE_NAME, 
			DEFAULT_PROFILE_OS, System.getProperty("os.name").toString());
		
		//set the Product Instances
		IInstances instances = prodprops.EnumInstances();
		// The instance list is written only when there is more than the single "default" instance.
		if (instances.getlength() != 1 || 
			!instances.item(0).getName().equalsIgnoreCase("default"))
		{
			profileSetValue(prodcode, DEFAULT_PROFILE_NAME, 
				DEFAULT_PROFILE_INSTANCES, 
				prodprops.getProperty("Instances", null));
		}
		
		prodprops.setProperty("IncludeDefault", "1");

		try
		{
			//set the machine name on the network
			profileSetValue(prodcode, DEFAULT_PROFILE_NAME, 
				DEFAULT_PROFILE_MACHINE, 
				InetAddress.getLocalHost().getHostName());

			//checking if it's loopback. if so, then we're on a dialup
			String sIP = InetAddress.getLocalHost().getHostAddress();	
			// The loopback address does not identify the machine. A socket to the catalog host on
			// port 80 shows which local address is used toward the network.
			if (sIP.equals("127.0.0.1"))
			{
				//we have to open a socket to form the correct IP address
				try 
				{
					java.net.URL source = new java.net.URL(GetHost(prodprops));
					//just connect to HTTP port (80)
					java.net.Socket sock = new java.net.Socket(source.getHost(), 80);
					sIP = sock.getLocalAddress().toString();
					// InetAddress.toString gives "name/address" and here the name part is empty.
					// The leading "/" is removed to leave only the address.
					if (sIP.startsWith("/")) sIP = sIP.substring(1);
					sock.close();
					sock = null;
				} 
				catch( Exception e ) 
				{
					Tracer.traceException(e);
					try
					{
						// If the socket fails, the Linux helpers supply the host name and address.
						// If they return null, the loopback value is kept.
						String sn = LinuxUtil.alternateGetHostName();
						if( sn != null )
						{
							//set the machine name on the network
							profileSetValue(prodcode, DEFAULT_PROFILE_NAME, 
								DEFAULT_PROFILE_MACHINE, sn);
						}
						String sip = LinuxUtil.alternateGetIPAddr();
						if( sip != null )
						{
							//set the machine IP address
							profileSetValue(prodcode, DEFAULT_PROFILE_NAME, 
								DEFAULT_PROFILE_IP, sip);
							sIP = sip;
						}								
					}	
					catch (Exception ex)
					{
						Tracer.traceException(ex);
					}				
				}
			}

			profileSetValue(prodcode, DEFAULT_PROFILE_NAME, 
				DEFAULT_PROFILE_IP, sIP);
		} 
		catch (UnknownHostException e)
		{
			Tracer.traceException(e);
			try
			{
				String sn = LinuxUtil.alternateGetHostName();
				if( sn != null )
				{
					//set the machine name on the network
					profileSetValue(prodcode, DEFAULT_PROFILE_NAME, 
						DEFAULT_PROFILE_MACHINE, sn);
				}
				String sip = LinuxUtil.alternateGetIPAddr();
				if( sip != null )
				{
					//set the machine IP address
					profileSetValue(prodcode, DEFAULT_PROFILE_NAME, 
						DEFAULT_PROFILE_IP, sip);
				}
			}
			catch (Exception ex)
			{
				Tracer.traceException(ex);
			}
		}
	}

	public void setProperty(String prodcode, String sKey, String sValue)
	{
		UpdateServiceProperties prodprops = new UpdateServiceProperties(getProductBaseDir(), prodcode);
		prodprops.setProperty(sKey, sValue);
	}

	public String getProperty(String prodcode, String sKey)
	{
		UpdateServiceProperties prodprops = new UpdateServiceProperties(getProductBaseDir(), prodcode);
		return prodprops.getProperty(sKey);
	}

	/**
	 * Sets the machine user ID.
	 * @param uuid - the user ID that should be set.
	 */
	public int setUserID(String uuid)
	{
		// Returns -1 when Util.setUserID throws an IOException.
		int lRet = -1;
		try
		{
			lRet = Util.setUserID(uuid);
		} 
		catch (IOException e)
		{
			e.printStackTrace();
		}
		return lRet;
	}

	/**
	 * Gets the machine user ID.
	 */
	public String getUserID()
	{
		String uuid = "";
		try
		{
			uuid = Util.getUserID();
		} 
		catch (IOException e)
		{
			Tracer.traceException(e);
		}
		Tracer.trace(this, "getUserID() returned " + uuid);
		return uuid;
	}
	
	/**
	 * The instance stays active for all later calls on this agent, including registration,
	 * messages and logs. prodcode is not used.
	 */
	public void setActiveInstance(String prodcode, String sinstance)
	{
		m_currentinstance = sinstance;		
	}

	public IInstances EnumInstances(String prodcode)
	{
		UpdateServiceProperties prodprops = new UpdateServiceProperties(getProductBaseDir(), prodcode);
		return prodprops.EnumInstances();
	}

	
	public void RegisterEx(String prodcode, String prodversion, String prodlng, 
		String instanceName)
	{
		setActiveInstance(prodcode, instanceName);
		Register(prodcode, prodversion, prodlng);
	}

	public void UnRegister(String prodcode, String instanceName)
	{
		setActiveInstance(prodcode, instanceName);
		Register(prodcode, "", "");
	}

	public void SetHeaders(Map hm)
	{
		m_header_map = hm;
	}

	public void setCentralHome(String home)
	{
		Util.setCentralHome(home);
	}

	public String getVersion()
	{
		return "5.0";
	}

	public INotificationCollection GetNotificationCollection(String prodcode)
	throws UpdateServiceException
	{
		UpdateServiceProperties prodprops = new UpdateServiceProperties(getProductBaseDir(), prodcode);
		MessageEngine msgengine = new MessageEngine();
		
		if (m_header_map != null)
			msgengine.setHeaders(m_header_map);

		msgengine.setActiveInstance(m_currentinstance);

		msgengine.SetMsgCategoryFilter(m_msgfilterCategories);
		msgengine.SetMsgTypeFilter(m_msgfilterType);
		INotificationCollection msgs = msgengine.RetrieveNotifications(prodprops, true, m_filter);	
		if(msgs.getCount() == 1)
		{
			// a single server extension error notification is reported as an exception
			INotification msg = msgs.item(0);
			if(msg != null)
			{
				if(msg.getProperty( NotificationProperty.NP_TITLE ) != null && 
					msg.getProperty( NotificationProperty.NP_TITLE ).equals("ISUS Server Extension Error"))
				{
					throw new UpdateServiceException("Title:" + msg.getProperty( NotificationProperty.NP_TITLE ) + 
						" Description:" + msg.getProperty( NotificationProperty.NP_DESCRIPTION ));
				}
			}
		}

		Integer status = new Integer(msgs.getCount());
		Tracer.trace(this, "GetMessages(" + prodcode + ") found " + status.toString() + " messages");
		prodprops.setProperty("LastCheckDate", new Long(new java.util.Date().getTime()).toString());

		return msgs;
	}

	public void setIntervalElapse(String prodcode, long lInterval)
	{
		UpdateServiceProperties props = new UpdateServiceProperties(getProductBaseDir(), prodcode);
		props.setProperty("ScheduleInterval", (new Long(lInterval)).toString() );
	}

	public long getIntervalElapse(String prodcode)
	{
		UpdateServiceProperties props = new UpdateServiceProperties(getProductBaseDir(), prodcode);
		String sVal = props.getProperty("ScheduleInterval");
		// Throws NumberFormatException when ScheduleInterval is empty or not numeric.
		return (new Long(sVal)).longValue();
	}

	//
	// private to get the message in a different thread
	// so that the caller can return immediately after starting this thread
	//
	private class BackgroundDisplayMessage extends Thread
	{
		private IAgent m_agent = null;
		private String m_base = null;
		private String m_productcode = null;

		public BackgroundDisplayMessage(AgentEx agent, String prodcode, String basedir)
		{
			m_base = basedir;
			m_productcode = prodcode;
			m_agent = agent;
		}

		public void run()
		{
				try {				
				m_agent.setProductBaseDir( getProductBaseDir() );
				if (m_agent.IsConnected(m_productcode))
				{
					// Schedule mode keeps DisplayMessages from showing a "no updates" box when
					// nothing is found.
					m_bScheduleMode.set(true);
					m_agent.DisplayMessages(m_productcode);
				}
			} catch (UpdateServiceException e) {
				Tracer.traceException(e);
			}
		}
	}

}
