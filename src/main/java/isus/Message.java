/*
 * Represents one update notification from the update server: it holds the fields describing the
 * update, downloads the payload on a background thread, checks an optional signature, launches the
 * installer and reports each stage back to the server. DownloadAndInstall or Download starts a
 * thread that runs DownloadImpl. DownloadImpl hands the transfer either to a file-sync class
 * loaded by reflection (media type 10) or to a DownloadManager, and registers this object as the
 * download listener, so OnDownloadBegin, OnDownloadProgress, OnDownloadComplete and
 * OnDownloadError are called back here. Those callbacks log through RPCReport and relay to the
 * listeners in _listeners; OnDownloadComplete then runs launchInstaller when m_bExecute is set.
 * GetAuthenticationParameters must run before Authenticate, because it stores the URL that
 * Authenticate posts to.
 */
package isus;

import isus.rpc.RPCAuthenticate;
import isus.rpc.RPCGetAuthenticationParameters;
import isus.rpc.RPCReport;
import isus.shared.ConfigurationManager;
import isus.shared.CrypterHelper;
import isus.shared.Tracer;
import isus.shared.UpdateServiceProperties;
import isus.shared.Util;
import isus.shared.WindowsHelper;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * <p/>
 * <p>Title: Message class</p>
 * <p>Description: Abstracts the messages sent from the Update Server</p>
 */

public class Message implements isus.IMessage, isus.IMessage5, isus.IPrivMessage, isus.IMessageProperties, isus.IDownloadEvents, isus.INotification {

    private String m_filter = null;
    private String m_basedir = "";
    /**
     * Read by OnDownloadComplete to decide whether to launch the installer; DownloadAndInstall and
     * the media-type-9 no-URL path set it, and Download clears it.
     */
    private boolean m_bExecute = false;
    /**
     * Target path of the current download, set by DownloadImpl and Install; the signature check
     * and launchInstaller both read it.
     */
    private String m_local = new String("");
    private UpdateServiceProperties m_prop = null;
    private String m_callout = "";
    private String m_calloutURL = "";
    private String m_currentinstance = "";
    /**
     * Latest transfer rate and total size reported by OnDownloadProgress; CreateLogEntry combines
     * them into the rate string.
     */
    private int m_rate = 0;
    private int m_size = 0;
    /**
     * Extra request headers, passed to the DownloadManager only when non-null.
     */
    private Map m_header_map;
    /**
     * Reflectively created file-sync handler for media type 10. DownloadImpl sets either this or
     * m_dm and nulls the other, and CancelDownload uses whichever is set.
     */
    private Object m_contenthandler = null;
    private Constructor constructor = null;
    private Class contentClass;
    private boolean m_bIsReadyToPresent = false;
    /**
     * Set once DownloadImpl has fired the message-pending event, so that Install does not fire it
     * a second time.
     */
    private boolean m_bFiredMessagePending = false;
    /**
     * The following private members describe the message.
     */

    private int m_type = 0; // Message type
    private String m_DownloadURL = ""; // Download URL
    private String m_Description; // Message description
    private String m_Title = ""; // Message title
    private String m_Name = ""; // Message name
    private String m_Category = ""; // Message category
    private String m_CommandLine = ""; // Command line
    private double m_DownloadSize = 0; // Size of download
    private String m_id = ""; // Message ID
    private String m_productCode = ""; // Product Code
    private String m_versionid = ""; // Product Version ID
    private int m_mediaType = 8; // Media Type
    private String m_DisplayVersion = "";
    private String m_DetailsURL = "";
    private String m_Details = "";
    private String m_TargetDir = "";
    private boolean m_Basketable = false;
    private int m_BasketPriority = 0;
    private String m_LocalFileName = "";
    private String m_ProductName = "";
    private String m_SecurityType = "";
    private String m_SecuritySignature = "";
    private String m_StartDate = "";
    private String m_ExpireDate = "";
    private String m_ReleaseName = "";
    private String m_AuthenticateURL = "";
    private int m_UIType = 0;
    private String m_Version = "";
    private int m_AuthID = 0;
    private String m_sdurl = "";
    /**
     * When this is 1 and the file is already on disk, DownloadAndInstall installs straight away,
     * and Install re-derives m_local from the temp directory.
     */
    private int m_DownloadType = 0;
    private String m_AuthenticateMessage = "";
    private String m_AuthFailMsg = "";
    private String m_ProductDisplayName = "";
    /**
     * The following private members are for event listeners.
     */

    private List _listeners = new ArrayList();
    private DownloadManager m_dm = null;

    /**
     * Initializes this class.
     */

    public Message(UpdateServiceProperties pp) {
        m_prop = pp;
    } // ctor

    /**
     * Sends a verb plus the message's id,product,version triplet. For verb MSGREAD, id 42, product
     * P and version 3 the query is "verb=MSGREAD&triplets=42,P,3". Failures go to logException and
     * are not propagated.
     */
    public void Report(String verb) {
        String urlstr = "verb=" + verb;
        urlstr += "&";
        urlstr += "triplets" + "=";
        urlstr += getMsgID();
        urlstr += ",";
        urlstr += getProductCode();
        urlstr += ",";
        urlstr += getVersionid();

        RPCReport report = new RPCReport(m_prop, urlstr);
        try {
            report.Run(false);
        } catch (UpdateServiceException use) {
            logException(use);
        } catch (IOException ioe) {
            logException(ioe);
        }
    }

    /**
     * Download events send a rate string of the form "size/average", where the average is m_rate
     * divided by m_size. For example, size 2000 and rate 500000 give "2000/250". A size of 0 gives
     * "0/0" so the division is never reached; non-download events send an empty rate.
     */
    public void CreateLogEntry(String event, long status, String message, boolean bDownload) {
        String triplets = getMsgID() + "," + getProductCode() + "," + getVersionid();
        String rate = "";
        if (bDownload) {
            if (m_size == 0)
                rate = "0/0";
            else {
                int avg_rate = m_rate / m_size;
                rate = Integer.toString(m_size) + "/" + Integer.toString(avg_rate);
            }
        }
        RPCReport report = new RPCReport(m_prop,
                triplets,
                event,
                status,
                rate,
                message);
        try {
            report.Run(false);
        } catch (UpdateServiceException use) {
            logException(use);
        } catch (IOException ioe) {
            logException(ioe);
        }
    }

    public String getDownloadURL() {
        return m_DownloadURL;
    }

    public void setName(String name) {
        m_Name = name;
    }

    public void setTitle(String _title) {
        m_Title = _title;
    }

    public void setDownloadURL(String _url) {
        m_DownloadURL = _url;
    }

    public String getName() {
        return m_Name;
    }

    public String getDescription() {
        return m_Description;
    }

    private String createLocalFileName() {
        String tempdir = System.getProperty("java.io.tmpdir");
        String tempsubdir = m_productCode + "_" + m_id;
        File td = new File(tempdir, tempsubdir);
        File outfile = null;
        if (td.exists() || td.mkdir()) {
            URL url = null;
            try {
                url = new URL(m_DownloadURL);
            } catch (MalformedURLException ez) {
                Tracer.traceException(ez);
            }
            if (url != null) {
                String file = url.getFile();
                if (file.indexOf("/") > -1) {
                    file = file.substring(file.lastIndexOf("/") + 1);
                }
                outfile = new File(td, file);
            }
        }

        if (outfile != null) {
            return outfile.toString();
        } else {
            return "";
        }
    }

    /**
     * Returns true as soon as the silent download thread starts, not when the file has arrived;
     * returns false only when no local path could be derived.
     */
    protected boolean DownloadBeforePresent() {
        String outfile = createLocalFileName();
        if (outfile.length() > 0) {
            Download(outfile, true);
            return true;
        }
        Tracer.trace(this, "DownloadBeforePresent FAILURE: m_DownloadURL");
        return false;
    }

    /**
     * Also stores the derived path in m_LocalFileName, which OnDownloadComplete later marks for
     * deletion on exit, and caches the answer in m_bIsReadyToPresent.
     */
    protected boolean IsReadyToPresent() {
        String localfile = createLocalFileName();
        m_LocalFileName = localfile;
        DownloadManager dmp = new DownloadManager();
        m_bIsReadyToPresent = dmp.IsReadyToPresent(m_DownloadURL, localfile);
        return m_bIsReadyToPresent;
    }

    /**
     * Always returns true; the real outcome arrives through listener events. The ready-to-present
     * shortcut installs on the calling thread, while every other case downloads and then installs
     * from the worker thread through OnDownloadComplete.
     */
    public boolean DownloadAndInstall(boolean silent) {
        if (m_DownloadType == 1 && IsReadyToPresent()) {
            Install();
        } else {
            m_bExecute = true;
            Runnable runnable = new Runnable() {
                public void run() {
                    String localfile = createLocalFileName();
                    File fLoc = null;
                    if (localfile.length() > 0)
                        fLoc = new File(localfile);
                    else {
                        try {
                            if (m_DownloadURL.endsWith(".exe"))
                                fLoc = File.createTempFile("tmp", ".exe");
                            else if (m_DownloadURL.endsWith(".jar"))
                                fLoc = File.createTempFile("tmp", ".jar");
                            else if (m_DownloadURL.endsWith(".msi"))
                                fLoc = File.createTempFile("tmp", ".msi");
                            else if (m_DownloadURL.endsWith(".msp"))
                                fLoc = File.createTempFile("tmp", ".msp");
                            else if (m_DownloadURL.endsWith(".rpm"))
                                fLoc = File.createTempFile("tmp", ".rpm");
                            else if (m_DownloadURL.endsWith(".tar"))
                                fLoc = File.createTempFile("tmp", ".tar");
                            else if (m_DownloadURL.endsWith(".tgz"))
                                fLoc = File.createTempFile("tmp", ".tgz");
                            else
                                fLoc = File.createTempFile("tmp", ".tmp");
                        } catch (IOException e) {
                            // If the temp file can't be created, the thread ends without firing
                            // any listener event.
                            logException(e);
                            return;
                        }
                    }
                    String outfile = fLoc.getAbsolutePath();
                    // Media type 9 with no URL passes an empty path, so DownloadImpl takes its
                    // no-download branch and goes straight to completion.
                    if (m_DownloadURL.length() == 0 && getMediaType() == 9) {
                        outfile = "";
                    }
                    DownloadImpl(outfile, silent);
                }
            };
            Thread thread = new Thread(runnable);
            thread.start();
        }
        return true;
    }

    /**
     * Clears m_bExecute so completion stores the file without launching it; returns true once the
     * thread has started.
     */
    public boolean Download(final String localpath, final boolean silent) {
        m_bExecute = false;
        Runnable runnable = new Runnable() {
            public void run() {
                DownloadImpl(localpath, silent);
            }
        };
        Thread thread = new Thread(runnable);
        thread.start();
        return true;
    }

    /**
     * Runs on the worker thread. It returns true only when the file-sync handler took the job; the
     * DownloadManager path returns false even while its transfer goes on, and its results come
     * through the OnDownload callbacks.
     */
    public boolean DownloadImpl(String localpath, boolean silent) {
        Report("MSGREAD");
        m_local = localpath;

        // Messages with type bit 2 carry no payload, so no download is attempted.
        if ((getType() & 2) != 0) {
            Tracer.trace(this, "Download FAILURE: trying to download a message");
            return false;
        }

        // media type 10 is handled by USFileSync
        if (getMediaType() == 10) {
            try {
                // Loading the class by name means it is needed only for media type 10. A load
                // failure reaches the outer catch and returns false, while reflective call
                // failures inside are traced and still return true.
                contentClass = Class.forName("com.installshield.USFileSync.USFileSync");

                try {
                    // m_dm is cleared so that CancelDownload routes to the handler's reflective
                    // Cancel.
                    m_dm = null;
                    constructor = contentClass.getConstructor(
                    );
                    m_contenthandler = constructor.newInstance(
                    );
                    // Registers this object with the handler so its progress and completion events
                    // arrive in the OnDownload callbacks.
                    java.lang.reflect.Method m = contentClass.getMethod(
                            "addDownloadListener", IDownloadEvents.class);
                    m.invoke(m_contenthandler,
                            new Object[]
                            {this});
                    java.lang.reflect.Method st = contentClass.getMethod(
                            "Download", IMessageProperties.class, int.class, boolean.class);

                    Object[] param = new Object[3];
                    param[0] = this;
                    param[1] = new Integer(1033);
                    param[2] = new Boolean(silent);
                    st.invoke(m_contenthandler,
                            param);

                } catch (java.lang.IllegalAccessException iae) {
                    Tracer.traceException(iae);
                } catch (java.lang.InstantiationException ie) {
                    Tracer.traceException(ie);
                } catch (java.lang.NoSuchMethodException e) {
                    Tracer.traceException(e);
                } catch (java.lang.reflect.InvocationTargetException ie) {
                    Tracer.traceException(ie);
                }
                return true;
            } catch (Exception e) {
                Tracer.traceException(e);
                return false;
            }
        }

        // Nothing to fetch here: m_bExecute is forced so that OnDownloadComplete goes on to launch
        // whatever m_local holds.
        if (getMediaType() == 9 && getDownloadURL().length() == 0) {
            m_bExecute = true;
            OnDownloadComplete();
            return false;
        }

//download

        m_contenthandler = null;

        m_dm = new DownloadManager();

        //create a proxy now
        ProxyInfo pi = new ProxyInfo(m_prop);
        m_dm.setProxy(pi);

        try {
            // Message-pending listeners hear about the message before the transfer begins; the
            // flag stops Install from repeating the event.
            _fireMessagePending();
            m_bFiredMessagePending = true;
            if (m_header_map != null) {
                m_dm.setHeaders(m_header_map);
            }
            // This object is registered before Download is called, so the manager's events reach
            // the callbacks below.
            m_dm.addDownloadListener(this);
            m_dm.Download(getTitle(), getDownloadURL(), m_local, silent);
        } catch (java.io.IOException ex) {
            logException(ex);
        }
        return false;
    }

    /**
     * Get message category
     * @return String
     */

    public String getCategory() {
        return m_Category;
    }

    /**
     * Set message category
     * @param item String
     */

    public void setCategory(String item) {
        m_Category = item;
    }

    /**
     * An int size is stored as a double; getDownloadSize truncates toward zero, so 1.9 reads back
     * as 1.
     */
    public void setDownloadSize(int size) {
        m_DownloadSize = new Integer(size).doubleValue();
    }

    public int getDownloadSize() {
        return new Double(m_DownloadSize).intValue();
    }

    public double getDownloadSizeEx() {
        return m_DownloadSize;
    }

    public void setDownloadSize(double size) {
        m_DownloadSize = size;
    }

    public void setDescription(String desc) {
        m_Description = desc;
    }

    public String getProductDisplayName() {
        return m_ProductDisplayName;
    }

    public void setProductDisplayName(String dn) {
        m_ProductDisplayName = dn;
    }

    public String getAuthenticateMessage() {
        return m_AuthenticateMessage;
    }

    public void setAuthenticateMessage(String m) {
        m_AuthenticateMessage = m;
    }

    public String getTitle() {
        return m_Title;
    }

    public void setType(int type) {
        m_type = type;
    }

    public int getType() {
        return m_type;
    }

    public void addUpdateListener(IUpdateEvents listener) {
        _listeners.add(listener);
    }

    public void removeUpdateListener(IUpdateEvents listener) {
        _listeners.remove(listener);
    }

    /**
     * Listeners are asked in order, and the first one returning false stops the loop; later
     * listeners are skipped and false is returned. The other three download fire methods follow
     * the same veto rule.
     */
    private synchronized boolean _fireDownloadBegin() {

        boolean bRet = true;

        Iterator iter = _listeners.iterator();

        while (iter.hasNext() && bRet) {
            bRet = ((IDownloadEvents) iter.next()).OnDownloadBegin();
        } // while

        return bRet;
    }

    private synchronized boolean _fireDownloadComplete() {

        boolean bRet = true;

        Iterator iter = _listeners.iterator();

        while (iter.hasNext() && bRet) {
            bRet = ((IDownloadEvents) iter.next()).OnDownloadComplete();
        } // while

        return bRet;
    }

    private synchronized boolean _fireDownloadProgress(int percent, int totalSize, int rateOfTransfert) {

        boolean bRet = true;

        Iterator iter = _listeners.iterator();

        while (iter.hasNext() && bRet) {
            bRet = ((IDownloadEvents) iter.next()).OnDownloadProgress(percent, totalSize, rateOfTransfert);
        } // while

        return bRet;
    }

    private synchronized boolean _fireDownloadError(String error) {

        boolean bRet = true;

        Iterator iter = _listeners.iterator();

        while (iter.hasNext() && bRet) {
            bRet = ((IDownloadEvents) iter.next()).OnDownloadError(error);
        } // while

        return bRet;
    }

    /**
     * Install events have no veto: every listener is notified.
     */
    private synchronized void _fireInstallStart() {

        Iterator iter = _listeners.iterator();

        while (iter.hasNext()) {
            ((IUpdateEvents) iter.next()).OnInstallStart();
        } // while
    }

    private synchronized void _fireInstallEnd(int result) {

        Iterator iter = _listeners.iterator();

        IUpdateEvents l;

        while (iter.hasNext()) {
            l = (IUpdateEvents) iter.next();
            l.OnInstallEnd(result);
        } // while
    }

    /**
     * Only CalloutHolder listeners receive this event; all other entries are skipped.
     */
    private synchronized void _fireMessagePending() {

        Iterator iter = _listeners.iterator();

        while (iter.hasNext()) {
            Object o = iter.next();
            if (CalloutHolder.class.isInstance(o)) {
                ((CalloutHolder) o).OnMessagePending();
            }
        } // while
    }

    // isus.IDownloadEvents impl

    /**
     * Notifies caller that download has started
     * @return boolean
     */

    public boolean OnDownloadBegin() {

        // Any listener returning false cancels the transfer; the caller is always told true.
        CreateLogEntry("DOWNLOADSTART", 0, Strings.getString("Report.DownloadStart.Desc"), true);

        if (!_fireDownloadBegin()) {
            CancelDownload();
        } // if

        return true;
    }

    public boolean OnDownloadProgress(int percent, int totalSize, int rateOfTransfert) {

        // Stored so that the rate string in later log entries reflects the latest progress.
        m_rate = rateOfTransfert;
        m_size = totalSize;

        if (!_fireDownloadProgress(percent, totalSize, rateOfTransfert)) {
            CancelDownload();
        }

        return true;
    }

    /**
     * Steps run in this order: log success; ask listeners, where a veto stops everything after it;
     * verify the signature when required; then launch when m_bExecute is set and the media type is
     * not 10. The install-end event always reports 0.
     */
    public boolean OnDownloadComplete() {
        // Built from m_LocalFileName, which IsReadyToPresent or setLocalFileName set, not from
        // m_local.
        File fLoc = new File(m_LocalFileName);
        CreateLogEntry("DOWNLOADSUCCESS", 0, Strings.getString("Report.DownloadSuccess.Desc"), true);
        //  we generate DownloadComplete event
        if (_fireDownloadComplete()) {
            // The "signed" type is matched case-insensitively; the file at m_local is checked
            // against the stored signature.
            if (m_SecurityType.equalsIgnoreCase("signed")) {
                CrypterHelper ch = new CrypterHelper();
                boolean verify = ch.VerifySignature2(m_local, m_SecuritySignature);
                if (!verify) {
                    Report("SIGNATURECHECKFALURE");
                    // A file that fails verification is deleted and reported, and nothing is
                    // launched.
                    new File(m_local).delete();
                    return false;
                }
            }

            if (m_mediaType != 10) {
                if (m_bExecute) {
                    fLoc.deleteOnExit();
                    if (getMediaType() == 10) {
                        _fireInstallStart();
                        _fireInstallEnd(0);
                        return true;
                    }
                    _fireInstallStart();
                    try {
                        if (m_CommandLine == null)
                            m_CommandLine = "";
                        // Replaces the $(INSTANCE) token with the current instance, so "/q
                        // $(INSTANCE)" with instance A becomes "/q A". The field itself is
                        // overwritten, so later calls find the token already gone.
                        m_CommandLine = Util.replaceAll(m_CommandLine, "$(INSTANCE)", getInstance());
                        launchInstaller(m_local, m_CommandLine);
                    } catch (UpdateServiceException use) {
                        // handle the excpetion
                        LOG.dumpStack(use);
                    }
                    _fireInstallEnd(0);
                }
            }
        } // if

        return true;
    }

    public boolean OnDownloadError(String error) {
        int hr = -1;
        // Every error is logged with status -1, except the text "Download Cancelled" (any case),
        // which gets 13002. The rate string is empty because bDownload is false.
        if (error.equalsIgnoreCase("Download Cancelled")) {
            hr = 13002;
        }
        CreateLogEntry("DOWNLOADFAILURE", hr, error, false);
        //  we generate DownloadError event
        _fireDownloadError(error);

        return true;
    }

    /**
     * Cancels the current download.
     */
    public void CancelDownload() {
        if (m_dm != null) {
            m_dm.CancelDownload();
        } else if (m_contenthandler != null) {
            try {
                java.lang.reflect.Method m = contentClass.getMethod("Cancel",
                        null);
                try {
                    m.invoke(m_contenthandler,
                            null);
                } catch (java.lang.IllegalArgumentException ne) {
                    Tracer.traceException(ne);
                } catch (java.lang.IllegalAccessException nse) {
                    Tracer.traceException(nse);
                } catch (java.lang.reflect.InvocationTargetException nse) {
                    Tracer.traceException(nse);
                }

            } catch (java.lang.SecurityException se) {
                Tracer.traceException(se);
            } catch (java.lang.NoSuchMethodException ne) {
                Tracer.traceException(ne);
            }

        }
    }

    /**
     * Get command line
     * @return String
     */

    public String getCommandLine() {
        return m_CommandLine;
    }

    /**
     * Set command line
     * @param item String
     */

    public void setCommandLine(String item) {
        m_CommandLine = item;
    }

    /**
     * Installs the downloaded file.
     */

    public void Install() {
        // For download type 1 the local path is re-derived, and the file and its directory are
        // only scheduled for deletion when the JVM exits, so the installer can still read them.
        if (m_DownloadType == 1) {
            m_local = createLocalFileName();
            CleanDTPFiles();
        }
        if (!m_bFiredMessagePending)
            _fireMessagePending();
        // Media type 10 has nothing to launch, so only the start and end events fire.
        if (m_mediaType == 10) {
            _fireInstallStart();
            _fireInstallEnd(0);
            return;
        }
        if (m_local.length() == 0) {
            String url = getDownloadURL();
            if (url.startsWith("file://")) {
                m_local = url.substring(7);
                m_local = m_local.replace('/', File.separatorChar);
            }
        }
        if (m_local.length() != 0) {
            _fireInstallStart();
            try {
                launchInstaller(m_local, m_CommandLine);
            } catch (UpdateServiceException use) {
                // handle the excpetion
                LOG.dumpStack(use);
            }
            _fireInstallEnd(0);
        }
    }

    // isus.INotification impl

    /**
     * A message whose type has bit 0x02 is text only and has nothing to download.
     */
    public boolean isUpdate() {
        return (getType() & 2) == 0;
    }

    /**
     * Returns a property named by a NotificationProperty constant, or null for any other value.
     */
    public String getProperty(int property) {
        switch (property) {
            case NotificationProperty.NP_TITLE:
                return getTitle();
            case NotificationProperty.NP_DESCRIPTION:
                return getDescription();
            case NotificationProperty.NP_DOWNLOAD_URL:
                return getDownloadURL();
            case NotificationProperty.NP_CATEGORY:
                return getCategory();
            case NotificationProperty.NP_ADDITIONAL_INFO_URL:
                return getDetailsURL();
            default:
                return null;
        }
    }

    public void execute() {
        Install();
    }

    public boolean downloadAndExecute(boolean silent) {
        return DownloadAndInstall(silent);
    }

    public boolean download(String localpath, boolean silent) {
        return Download(localpath, silent);
    }

    public void SetProxy(String pstr, int port) {

    } // SetProxy

    public void setProductBaseDir(String basedir) {
        m_basedir = basedir;
    }

    public String getProductBaseDir() {
        // The lazy "." default applies only after the base dir has been set to null; the initial
        // value is "".
        if (m_basedir == null)
            m_basedir = new String(".");
        return m_basedir;
    }

    /**
     * Method that gets the UpdateServiceProperties object
     *
     * @return m_prop UpdateServiceProperties object with the configuration
     */
    public UpdateServiceProperties getUpdateServiceProperties() {
        return m_prop;
    }

    /**
     * Method that gets the Message ID
     *
     * @return m_id Id of the message
     */
    public String getMsgID() {
        return m_id;
    } // getMsgID()


    /**
     * Method that gets the Product Code
     *
     * @return m_productCode String that represents the product code
     */
    public String getProductCode() {
        return m_productCode;
    } // getProductCode()

    /**
     * Method that gets the Product VersionID
     *
     * @return m_versionid String that represents the VersionID
     */
    public String getVersionid() {
        return m_versionid;
    } // getVersionid()

    /**
     * Method that sets the Message Id
     *
     * @param m_id String that represents the Message Id
     */
    public void setMsgID(String m_id) {
        this.m_id = m_id;
    } // setMsgID()

    /**
     * Method that sets the ProductCode
     *
     * @param m_productCode String that represents the Product Code
     */
    public void setProductCode(String m_productCode) {
        this.m_productCode = m_productCode;
    } // setProductCode()

    /**
     * Method that sets the VersionID
     *
     * @param m_versionid String that represents the Product VersionID
     */
    public void setVersionid(String m_versionid) {
        this.m_versionid = m_versionid;
    } // setVersionid()

    public String getFilterKey() {
        return m_filter;
    }

    public void setFilterKey(String filter) {
        m_filter = filter;
    }

    public int getMediaType() {
        return m_mediaType;
    }

    public void setMediaType(int mt) {
        m_mediaType = mt;
    }

    public void setStartDate(String date) {
        m_StartDate = date;
    }

    public String getStartDate() {
        return m_StartDate;
    }

    public void setExpireDate(String date) {
        m_ExpireDate = date;
    }

    public String getExpireDate() {
        return m_ExpireDate;
    }

    /**
     * launchInstaller launches the downloaded installer
     *
     * @param localPath String the Downloaded file
     * @param cmdLineCmd String command line
     * @return none
     */
    private void launchInstaller(String localPath, String cmdLineCmd) throws UpdateServiceException {

        Tracer.trace(this, "launchInstaller(" + localPath + ", " + cmdLineCmd + ") called.");

        // media type 6 is run through the configured launcher or as a jar
        if (getMediaType() != 6) {
            // On systems other than Windows and macOS the file is made executable first; if chmod
            // cannot be started, the error is traced and the launch goes ahead.
            String osName = System.getProperty("os.name").toLowerCase();
            if (!(osName.startsWith("window") || osName.startsWith("mac"))) {
                try {
                    Runtime r = Runtime.getRuntime();
                    Tracer.trace(this, "launchInstaller: calling chmod");
                    r.exec(new String[] {"/bin/chmod", "u+x", localPath});
                } catch (IOException ioe) {
                    Tracer.traceException(ioe);
                }
            }

            //  let's launch the installer
            long hr = 0;
            try {
                ProcessExec pe = null;

                // INSTALLSTART is logged before any launcher runs, but only on the non-type-6
                // branch.
                CreateLogEntry("INSTALLSTART", 0, Strings.getString("Report.InstallStart.Desc"), false);

                // Checked in order: a $DOWNLOADFILE template, .jar, .msi and .msp (Windows only),
                // .rpm, and otherwise the file is run directly. "msiexec /i $DOWNLOADFILE /qn"
                // with path "C:\Temp dir\a.msi" becomes msiexec /i "C:\Temp dir\a.msi" /qn.
                if (cmdLineCmd.indexOf("$DOWNLOADFILE") >= 0) {
                    //put quotes around file path if needed
                    if (localPath.indexOf(' ') > 0) {
                        // Quotes are added only when a space occurs after the first character.
                        localPath = "\"" + localPath + "\"";
                    }
                    String task = Util.replaceAll(cmdLineCmd, "$DOWNLOADFILE", localPath);
                    try {
                        Tracer.trace(this, "launchInstaller: " + task);
                        // waitFor blocks this thread until the process exits; the exit code isn't
                        // read, so INSTALLCOMPLETE reports 0 for this branch.
                        Process p = Runtime.getRuntime().exec(task);
                        p.waitFor();
                    } catch (IOException ex) {
                        throw new UpdateServiceException(ex.getMessage());
                    } catch (java.lang.InterruptedException ix) {
                        throw new UpdateServiceException(ix.getMessage());
                    }
                } else if (localPath.endsWith(".jar")) {
                    String java = getJavaCmd();
                    if (java != null) {
                        String task = java + " -jar " + localPath + " " + cmdLineCmd;
                        Tracer.trace(this, "launchInstaller: " + task);
                        Process p = Runtime.getRuntime().exec(task);
                        p.waitFor();
                    }
                } else if ((localPath.endsWith(".msi")) && (osName.startsWith("window"))) {
                    Tracer.trace(this, "launchInstaller: MSIEXEC.EXE /i" + localPath + " " + cmdLineCmd);
                    String parm = "/i " + localPath;
                    parm = parm + " ";
                    parm = parm + cmdLineCmd;
                    WindowsHelper wh = new WindowsHelper();
                    // The result of shellExecute becomes the status logged with INSTALLCOMPLETE.
                    hr = wh.shellExecute("MSIEXEC.EXE", parm);
                } else if ((localPath.endsWith(".msp")) && (osName.startsWith("window"))) {
                    Tracer.trace(this, "launchInstaller: MSIEXEC.EXE /p" + localPath + " " + cmdLineCmd);
                    String parm = "/p " + localPath;
                    parm = parm + " ";
                    parm = parm + cmdLineCmd;
                    WindowsHelper wh = new WindowsHelper();
                    hr = wh.shellExecute("MSIEXEC.EXE", parm);
                } else if ((localPath.endsWith(".rpm"))) {
                    Tracer.trace(this, "launchInstaller: rpm -i" + localPath + " " + cmdLineCmd);
                    String sCmd = "rpm";
                    // The whole command line is passed to rpm as a single third argument.
                    String[] args = new String[3];
                    args[0] = "-i";
                    args[1] = localPath;
                    args[2] = cmdLineCmd;
                    pe = new ProcessExec(sCmd, args);
                    pe.executeProcess();
                } else {
                    Tracer.trace(this, "launchInstaller: " + localPath + " " + cmdLineCmd);
                    if (osName.startsWith("window")) {
                        WindowsHelper wh = new WindowsHelper();
                        hr = wh.shellExecute(localPath, cmdLineCmd);
                    } else {
                        pe = new ProcessExec(localPath, new String[]
                                {cmdLineCmd});
                        pe.executeProcess();
                    }
                }

                // Only the ProcessExec branches set pe; the shellExecute branches have already set
                // hr, and all others leave it at 0.
                if (pe != null) {
                    hr = pe.getExitCode();
                }
                Tracer.trace(this, "launchInstaller: INSTALLCOMPLETE");
                CreateLogEntry("INSTALLCOMPLETE", hr, Strings.getString("Report.InstallComplete.Desc"), false);
            } catch (ProcessExecException pee) {
                // Each launch failure is rethrown as UpdateServiceException, so INSTALLCOMPLETE is
                // not logged.
                throw new UpdateServiceException(pee.getMessage());
            } catch (IOException ex) {
                throw new UpdateServiceException(ex.getMessage());
            } catch (java.lang.InterruptedException ix) {
                throw new UpdateServiceException(ix.getMessage());
            }
        } else {
            // A non-empty LAUNCHER property sends the file through that configured command.
            // Otherwise it is run as java -jar, and this branch writes no INSTALLSTART or
            // INSTALLCOMPLETE entries.
            if ((m_prop != null) && (m_prop.getProperty(ConfigurationManager.LAUNCHER).length() > 0)) {
                Tracer.trace(this, "launchInstaller: Going through ConfigurationManager.LAUNCHER");
                Tracer.trace(this, "launchInstaller: ConfigurationManager.LAUNCHER=" + m_prop.getProperty(ConfigurationManager.LAUNCHER));
                CommandLineInterface cmdLineUtility = new CommandLineInterface(m_prop.getProperty(ConfigurationManager.LAUNCHER), localPath, cmdLineCmd);
                cmdLineUtility.runCommand();
            } else {
                String java = getJavaCmd();
                if (java != null) {
                    String task = java + " -jar " + localPath + " " + cmdLineCmd;
                    try {
                        Tracer.trace(this, "launchInstaller: " + task);
                        Process p = Runtime.getRuntime().exec(task);
                        p.waitFor();
                    } catch (IOException ex) {
                        throw new UpdateServiceException(ex.getMessage());
                    } catch (java.lang.InterruptedException ix) {
                        throw new UpdateServiceException(ix.getMessage());
                    }
                }
            }
        }

    } // launchInstaller

    public void setCalloutURL(String URL) {
        m_calloutURL = URL;
    }

    public String getCalloutURL() {
        return m_calloutURL;
    }

    /**
     * Method that sets the callout class path
     *
     * @param callout String that represents the callout class path
     */
    public void setCallout(String callout) {
        m_callout = callout;
    } // setCallout()

    /**
     * Method that gets the callout class path
     *
     * @return m_callout String that represents the callout class path
     */
    public String getCallout() {
        return m_callout;
    } // getCallout()

    /**
     * Each call with a loadable callout adds another CalloutHolder. It should run before a
     * download so that the holder receives the message-pending event.
     */
    public void initCallout() {
        //	if m_callout is not blank, then run the call out
        if (m_callout.length() > 0) {
            //	instantiate the Callout handler
            CalloutHolder listener = new CalloutHolder();

            //	check that it was loaded properly
            if (listener.loadCalloutClass(m_callout)) {
                addUpdateListener(listener);
                // The holder is registered first and then given this message.
                listener.setMessage(this);
            }
        } // if
    }

    public void setDisplayVersion(String displayVersion) {
        m_DisplayVersion = displayVersion;
    }

    public String getDisplayVersion() {
        return m_DisplayVersion;
    }

    public void setDetailsURL(String detailsURL) {
        m_DetailsURL = detailsURL;
    }

    public String getDetailsURL() {
        return m_DetailsURL;
    }

    public void setDetails(String details) {
        m_Details = details;
    }

    public String getDetails() {
        return m_Details;
    }

    public void setTargetDir(String targetDir) {
        m_TargetDir = targetDir;
    }

    public String getTargetDir() {
        return m_TargetDir;
    }

    public void setBasketable(boolean b) {
        m_Basketable = b;
    }

    public boolean getBasketable() {
        return m_Basketable;
    }

    public void setBasketPriority(int bp) {
        m_BasketPriority = bp;
    }

    public int getBasketPriority() {
        return m_BasketPriority;
    }

    public void setLocalFileName(String fileName) {
        m_LocalFileName = fileName;
    }

    public String getLocalFileName() {
        return m_LocalFileName;
    }

    public void setProductName(String pn) {
        m_ProductName = pn;
    }

    public String getProductName() {
        return m_ProductName;
    }

    public String getSecurityType() {
        return m_SecurityType;
    }

    public void setSecurityType(String st) {
        m_SecurityType = st;
    }

    public String getSecuritySignature() {
        return m_SecuritySignature;
    }

    public void setSecuritySignature(String ss) {
        m_SecuritySignature = ss;
    }

    /**
     * Copies the URL contents to a temp file whose suffix follows the URL (.class, .jar, else
     * .tmp), in reads of at most 10240 bytes. It returns the absolute path, or "" on an IO
     * failure.
     */
    private String DownloadToTemp(String url) {

        try {

            File f = null;
            if (url.endsWith(".class"))
                f = File.createTempFile("tmp", ".class");
            else if (url.endsWith(".jar"))
                f = File.createTempFile("tmp", ".jar");
            else
                f = File.createTempFile("tmp", ".tmp");

            FileOutputStream fileoutput = new FileOutputStream(f);

            DataInputStream inputstream = null;
            URLConnection con = null;

            URL source = new URL(url);

            con = source.openConnection();
            con.setRequestProperty("User-Agent",
                    "ISUA 11.00MP Downloader");
            if (con == null) {
                return "";
            }
            // The proxy is applied to the connection before getInputStream opens it.
            ProxyInfo pi = new ProxyInfo(m_prop);
            pi.InitProxy(con);
            con.setDefaultUseCaches(false);
            inputstream = null;
            inputstream = new DataInputStream(con.getInputStream());
            DataOutputStream outputstream = new DataOutputStream(fileoutput);
            byte[] data = new byte[10250];
            int count;
            int downloaded = 0;

            int blocksSize = 10240;

            while ((count = inputstream.read(data, 0, blocksSize)) != -1) {

                outputstream.write(data, 0, count);

            } // while

            inputstream.close();
            outputstream.close();

            return f.getAbsolutePath();
        } catch (IOException ex) {
            logException(ex);
        }

        return "";
    }

    /**
     * @param e
     *            Exception thrown
     * @return void
     */
    private void logException(Exception e) {

    }

    /**
     * Builds the path to the java binary of the running JVM from java.home. "C:\Program
     * Files\Java\jre" becomes the quoted "C:\Program Files\Java\jre\bin\java".
     */
    private String getJavaCmd() {
        String java_home = System.getProperty("java.home");
        String fileSeperator = System.getProperty("file.separator");
        String pathSeperator = System.getProperty("path.separator");
        StringTokenizer stringTokenizer = new StringTokenizer(System.getProperty("java.class.path"), pathSeperator);
        StringBuffer classPath = new StringBuffer();
        String fName;
        while (stringTokenizer.hasMoreTokens()) {
            fName = stringTokenizer.nextToken();
            if (fName.indexOf(' ') > 0) {
                classPath.append("\"" + fName + "\"" + pathSeperator);
            } else {
                classPath.append(fName + pathSeperator);
            }
        }

        String javaName = java_home + fileSeperator + "bin" + fileSeperator + "java";
        //put quotes around javaName if needed
        if (javaName.indexOf(" ") > 0) {
            javaName = "\"" + javaName + "\"";
        }
        return javaName;
    }

    public void setInstance(String instance) {
        m_currentinstance = instance;
    }

    public String getInstance() {
        return m_currentinstance;
    }

    public void setHeaders(Map m) {
        if (m == null)
            System.out.println("m is NULL ");
        // A null map is stored as well, and DownloadImpl then sends no extra headers.
        m_header_map = m;
    }

    public String getLocalSyncDir() {
        // The local sync dir and the SD URL share the field m_sdurl, so setting either one changes
        // both getters.
        return getSDURL();
    }

    public void setLocalSyncDir(String localsyncdir) {
        setSDURL(localsyncdir);
    }

    public void setReleaseName(String _ReleaseName) {
        m_ReleaseName = _ReleaseName;
    }

    public String getReleaseName() {
        return m_ReleaseName;
    }

    /**
     * Each row is [FieldName, DisplayName, FieldType], with type "1" mapped to "text", "2" to
     * "password" and other values kept. A failure in Run is not rethrown, and parsing continues on
     * whatever GetResult returns.
     */
    public String[][] GetAuthenticationParameters() {
        RPCGetAuthenticationParameters rga = new RPCGetAuthenticationParameters(m_prop, this);
        try {
            rga.Run(true);
        } catch (UpdateServiceException use) {
        } catch (IOException ex) {
            Tracer.traceException(ex);
        }
        String xml = rga.GetResult();
        XMLGetMessages xgm = new XMLGetMessages(xml);

        int l = (int) xgm.getCount();
        String tdata[][] = new String[l][3];

        for (int i = 0; i < l; i++) {
            tdata[i][0] = xgm.GetAttributeValue(i, "FieldName");
            tdata[i][1] = xgm.GetAttributeValue(i, "DisplayName");
            tdata[i][2] = xgm.GetAttributeValue(i, "FieldType");
            if (tdata[i][2].equals("1")) {
                tdata[i][2] = "text";
            } else if (tdata[i][2].equals("2")) {
                tdata[i][2] = "password";
            }
        }
        // The AuthURL of the first entry is kept for Authenticate, which is why this call must
        // come first.
        m_AuthenticateURL = xgm.GetAttributeValue(0, "AuthURL");
        return tdata;
    }

    /**
     * Returns 1 when the reply equals "OK" in any case, 0 for any other reply and -1 on
     * UpdateServiceException; the reply text is appended to rstring only when one arrives.
     */
    public long Authenticate(String data[][], StringBuffer rstring) {
        RPCAuthenticate au = new RPCAuthenticate(m_prop,
                data,
                m_AuthenticateURL);
        long hr = 0;
        try {
            au.Run(false);
            String result = au.GetResult();
            if (result.equalsIgnoreCase("OK")) {
                hr = 1;
            }
            rstring.append(result);
        } catch (UpdateServiceException ex) {
            Tracer.traceException(ex);
            hr = -1;
        }
        return hr;
    }

    public void AddToExceptionList(boolean add) {
        // The flag is stored in the shared properties under "ExceptionMsg.<id>" (id 42 gives
        // "ExceptionMsg.42"); IsException reads it back and accepts "TRUE" in any case.
        String k = "ExceptionMsg." + m_id;
        if (add) {
            k = "ExceptionMsg." + m_id;
            m_prop.setProperty(k, "TRUE");
        } else {
            m_prop.removeProperty(k);
        }
    }

    public boolean IsException() {
        boolean bret = false;
        String k = "ExceptionMsg." + m_id;
        String v = m_prop.getProperty(k);
        if (v != null && v.equalsIgnoreCase("TRUE")) {
            bret = true;
        }
        return bret;
    }

    private void CleanDTPFiles() {
        String localfile = createLocalFileName();
        File f = new File(localfile);
        // Only an existing file is scheduled. deleteOnExit runs in reverse order of registration,
        // so the file, registered last, is deleted before its directory, letting the directory's
        // deletion succeed once it is empty.
        if (f.exists()) {
            String dirname = f.getParent();
            if (dirname != null) {
                File dir = new File(dirname);
                dir.deleteOnExit();
            }
            f.deleteOnExit();
        }
    }

    public int getUIType() {
        return m_UIType;
    }

    public void setUIType(int ui) {
        m_UIType = ui;
    }

    public String getVersion() {
        return m_Version;
    }

    public void setVersion(String v) {
        m_Version = v;
    }

    public int getAuthID() {
        return m_AuthID;
    }

    public void setAuthID(String aid) {
        // Parses a decimal string; non-numeric text throws NumberFormatException.
        m_AuthID = new Integer(aid).intValue();
    }

    public void setAuthID(int aid) {
        m_AuthID = aid;
    }

    public String getSDURL() {
        return m_sdurl;
    }

    public void setSDURL(String sdurl) {
        m_sdurl = sdurl;
    }

    public int getDownloadType() {
        return m_DownloadType;
    }

    public void setDownloadType(int type) {
        m_DownloadType = type;
    }

    public void setAuthenticationFailedMessage(String afmsg) {
        m_AuthFailMsg = afmsg;
    }

    public String getAuthenticationFailedMessage() {
        return m_AuthFailMsg;
    }

    /**
     * Works like the media-type-10 branch of DownloadImpl, but calls DownloadEx with a destination
     * URL. It returns 0 only when loading fails; reflective errors and other media types, which
     * get only the MSGREAD report, return 1.
     */
    public int FileSynchronization(String destURL, boolean silent) {
        Report("MSGREAD");
        if (getMediaType() == 10) {
            try {
                contentClass = Class.forName("com.installshield.USFileSync.USFileSync");

                try {
                    m_dm = null;
                    constructor = contentClass.getConstructor(
                    );
                    m_contenthandler = constructor.newInstance(
                    );
                    java.lang.reflect.Method m = contentClass.getMethod(
                            "addDownloadListener", IDownloadEvents.class);
                    m.invoke(m_contenthandler,
                            new Object[]
                            {this});
                    java.lang.reflect.Method st = contentClass.getMethod(
                            "DownloadEx", IMessageProperties.class, String.class, int.class, boolean.class);

                    Object[] param = new Object[4];
                    param[0] = this;
                    param[1] = new String(destURL);
                    param[2] = new Integer(1033);
                    param[3] = new Boolean(silent);
                    st.invoke(m_contenthandler,
                            param);

                } catch (java.lang.IllegalAccessException iae) {
                    Tracer.traceException(iae);
                } catch (java.lang.InstantiationException ie) {
                    Tracer.traceException(ie);
                } catch (java.lang.NoSuchMethodException e) {
                    Tracer.traceException(e);
                } catch (java.lang.reflect.InvocationTargetException ie) {
                    Tracer.traceException(ie);
                }
            } catch (Exception e) {
                Tracer.traceException(e);
                return 0;
            }
        }
        return 1;
    }

} // Message
