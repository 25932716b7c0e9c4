/*
 * Downloads a URL to a local file, with an optional progress dialog, resumption of partial files,
 * adaptive read sizes and listener notifications. Download opens a connection with a fixed
 * User-Agent, the headers from setHeaders and the optional proxy. It then compares the server's
 * last-modified time with the local file to decide whether to resume. That choice comes from a
 * stored preference, a dialog, or is made automatically in silent mode. When resuming, the
 * connection is reopened with a Range header. The read loop writes to the file, notifies
 * listeners, updates the dialog and, in silent mode, resizes each read. Cancel and CancelDownload
 * set a flag that the loop polls. At the end the local file is stamped with the server's
 * modification time, and both IsReadyToPresent and the next resume check compare against that
 * stamp.
 */
package isus;

import isus.shared.Tracer;
import isus.shared.Util;
import isus.util.Progress;
import isus.util.ResumeDownloadDialog;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Download Manager Implementation
 */
public class DownloadManager implements IDownloadManager, ICancel
{
    /**
     * Created only for non-silent downloads; every use is guarded by the silent flag.
     */
    private Progress m_progress = null;
    private boolean m_silent = true;
    /**
     * Enabled only for silent downloads; it selects the adaptive read-size loop.
     */
    private boolean m_throttling = false;
    /**
     * Applied to every connection this class opens; keys and values are cast to String.
     */
    private Map     m_headers_map = null;
    private ProxyInfo m_proxy = null;

    // Throttling constants
    private static final int MAX_DOWNLOAD_SIZE   =  40960; // 40k
    /**
     * First throttled read size. Later reads are clamped between MIN_DOWNLOAD_SIZE and
     * MAX_DOWNLOAD_SIZE.
     */
    private static final int START_DOWNLOAD_SIZE =   4096; // 4k
    private static final int MIN_DOWNLOAD_SIZE   =    512;
    /**
     * Percentage of the possible increase applied on each gradual step-up.
     */
    private static final int THROTTLE_UP_PCT     =     20; // Give 20% benefit of doubt
    /**
     * Number of gradual step-ups that must happen before a fast read may scale the size fully.
     */
    private static final int THROTTLE_UP_DELAY   =      3; // Gradual step-ups before scaling up fully

    /**
     * Holds IDownloadEvents listeners, notified in the order they were added.
     */
    private List _listeners = new ArrayList();
    /**
     * Cleared at the start of each Download and set by Cancel or CancelDownload.
     */
    private boolean m_bCancel = false;

    public DownloadManager()
    {
    }

    /**
     *Download Manager Specific
     */
    public void setProxy(ProxyInfo p)
    {
        m_proxy = p;
    }

    /**
     *Download Manager Specific
     */
    public void setHeaders(Map headers)
    {
        m_headers_map = headers;
    }


    /**
     * Returns true only when the local file exists and its modification time and length both equal
     * the server's Last-Modified and Content-Length. Any exception gives false.
     */
    public boolean IsReadyToPresent(String sFile, String sFileName)
    {
        File f = new File(sFileName);
        URL u;
        long time1 = 0;
        boolean state = false;

        Tracer.trace(this,  "IsReadyToPresent("+sFile+
                     ", "+sFileName+") called");

        try
        {
            DataInputStream dis = null;
            URLConnection urlc;

            StringBuffer sBuf = new StringBuffer();
            char p;
            // Replaces each space character with "%20" and leaves all others unchanged, e.g. "a
            // b.txt" becomes "a%20b.txt".
            for (int j = 0; j < sFile.length(); j++)
            {
                p = sFile.charAt(j);
                if (!Character.isSpaceChar(p))
                {
                    sBuf.append(p);
                }
                else
                {
                    sBuf.append("%20");
                }
            }
            u = new URL(sBuf.toString());
            urlc = u.openConnection();

            urlc.setRequestProperty ( "User-Agent", "ISUA 11.00MP Download Manager" );

            if ( m_proxy != null ) m_proxy.InitProxy ( urlc );
            setHeaders(m_headers_map, urlc);
            urlc.setDefaultUseCaches(false);
        //
        // Open the stream to the URL
        //
            DataOutputStream dos = null;
            // Opening the stream sends the request; only the response headers are used afterwards.
            dis = new DataInputStream(urlc.getInputStream());

            time1 = urlc.getLastModified();

            int nBytes = 0;
            int nBytesWritten = 0;
            if ((f.exists()) &&
                (urlc.getLastModified() == f.lastModified()) &&
                (urlc.getContentLength() == f.length()))
            {
                // Consider the file on client to be coherent
                state = true;
            }
            dis.close();
        }
        catch(Exception e)
        {
            Tracer.traceException(e);
        }

        return state;
    }

    /**
     * Errors are reported to listeners and the dialog rather than thrown; IOException can still
     * escape from the final close calls.
     */
    public void Download(String sUILabel, String sFile, String sFileName, boolean bSilent) throws IOException
    {
        this.m_silent = bSilent;
        m_throttling = bSilent;
        File f = new File(sFileName);
        URL u;
        long time1 = 0;

        if ( bSilent )
        {
            Tracer.trace(this,  "Download("+sUILabel+", "+sFile+", "+sFileName+", true) called");
        }
        else
        {
            Tracer.trace(this,  "Download("+sUILabel+", "+sFile+", "+sFileName+", false) called");
        }

        DataInputStream dis = null;
        DataOutputStream dos = null;
        try
        {
            if (!bSilent)
            {
                m_progress = new Progress(sUILabel, sUILabel, this);
                m_progress.show();
            }

            // Reset before any reading, so a cancel left over from an earlier download does not
            // stop this one.
            m_bCancel = false;
            URLConnection urlc;
            StringBuffer sBuf = new StringBuffer();
            char p;
            for (int j = 0; j < sFile.length(); j++)
            {
                p = sFile.charAt(j);
                if (!Character.isSpaceChar(p))
                {
                    sBuf.append(p);
                }
                else
                {
                    sBuf.append("%20");
                }
            }
            u = new URL(sBuf.toString());
            urlc = u.openConnection();

            urlc.setRequestProperty ( "User-Agent", "ISUA 11.00MP Download Manager" );
            setHeaders(m_headers_map, urlc);

            if (urlc == null)
            {
              String sErrorText = new String("File Not Found " + sFile);
              _fireDownloadError(sErrorText);

              if(!bSilent)
              {
                m_progress.setFinish(new String("File Not Found - " + sFile));
              }
              return;
            }

            if ( m_proxy != null ) m_proxy.InitProxy ( urlc );
            urlc.setDefaultUseCaches(false);
            //
            // Open the stream to the URL
            //
            FileOutputStream fos = null;
            dis = new DataInputStream(urlc.getInputStream());

            time1 = urlc.getLastModified();

            int nBytes = 0;
            int nBytesWritten = 0;
            boolean shouldResume = false;
            // Resuming is considered only when the local file carries the server's modification
            // time, which the stamp at the end of a previous Download gives even to a partial
            // file. Length is not compared here; the full-length case is handled below.
            if ((f.exists()) && (urlc.getLastModified() == f.lastModified()))
            {
                if (!bSilent)
                {
                    boolean shouldAsk = true;
                    try
                    {
                        // "YES" means resume; any other non-null value means restart. Both skip
                        // the dialog.
                        String s = Util.getGlobalProperty("ResumePartialDownloadPrompt");
                        if (s != null)
                        {
                            shouldResume = s.trim().equalsIgnoreCase("YES");
                            // We already loaded the preference; don't ask
                            shouldAsk = false;
                        }
                    }
                    catch(Exception e)
                    {
                        // If the preference can't be read, don't prompt either
                        Tracer.traceException(e);
                        shouldAsk = false;
                    }
                    if (shouldAsk)
                    {
                        ResumeDownloadDialog rdd = new ResumeDownloadDialog();
                        rdd.setVisible(true);
                        // 3: the user has canceled
                        if (rdd.result == ResumeDownloadDialog.CANCEL)
                        {
                            // Cancel the download and throw away the progress, if it exists
                            Cancel();
                            if(m_progress != null)
                            {
                                m_progress.actionPerformed(null);
                            }
                            dis.close();
                            return;
                        }
                        // 1: the user chose to resume
                        shouldResume = rdd.result == ResumeDownloadDialog.RESUME;
                        // When the box is checked, the choice is stored so that later non-silent
                        // downloads skip the dialog.
                        if (rdd.hideCheck.isSelected())
                        {
                            String pref;
                            if (shouldResume)
                            {
                                pref = "YES";
                            }
                            else
                            {
                                pref = "NO";
                            }
                            // If can't access the setGlobalProperty function, continue anyway
                            try
                            {
                                Util.setGlobalProperty("ResumePartialDownloadPrompt", pref);
                            }
                            catch(Exception e)
                            {
                                Tracer.traceException(e);
                            }
                        }
                    }
                }
                else
                {
                    // Silent downloads always resume a file whose modification time matches.
                    shouldResume = true;
                }
            }
            if (shouldResume)
            {
                // Resuming continues counting from the bytes already on disk.
                nBytes = (int)f.length();
            }
            File f2 = new File(f.getParent());
            if (!f2.exists())
            {
                // Creates any missing directories above the target file.
                f2.mkdirs();
            }
            // Opens in append mode when resuming; otherwise the file is truncated.
            fos = new FileOutputStream(f.toString(), shouldResume);
            dos = new DataOutputStream(fos);

            // Non-throttled reads always use 10240 bytes; throttled reads start at
            // START_DOWNLOAD_SIZE and change after each read.
            int iSize = 10240;
            if(m_throttling)
            {
              iSize = START_DOWNLOAD_SIZE;
            }

            // Sized to the maximum plus slack, so any clamped iSize fits.
            byte buffer[] = new byte[MAX_DOWNLOAD_SIZE + 10];

            int nLength = urlc.getContentLength();
            // The local copy already has the full length, e.g. 5000 bytes on disk and a
            // Content-Length of 5000, so the download finishes without reading. When not resuming,
            // nBytes is 0, so an empty response also ends here.
            if (nLength == nBytes)
            {
                dis.close();
                dos.close();
                if(!bSilent)
                {
                    m_progress.setTitle(Strings.getUIString("IDS_FINISHED_SINGLEFILE_TITLE"));
                    m_progress.StepIt(100);
                }
                if(!m_bCancel)
                {
                    _fireDownloadComplete();
                }
                Tracer.trace(this,  "Download Complete");
                return;
            }
            if (shouldResume)
            {
                dis.close();
                urlc = null;
                urlc = u.openConnection();

                urlc.setRequestProperty ( "User-Agent", "ISUA 11.00MP Download Manager" );
                setHeaders(m_headers_map, urlc);
                if ( m_proxy != null ) m_proxy.InitProxy ( urlc );
                // Requests the rest of the file, e.g. "bytes=5000-" after 5000 bytes on disk.
                // nLength still holds the full length from the first connection, so percentages
                // stay relative to the whole file.
                urlc.setRequestProperty("Range",
                                        "bytes=" + nBytes + "-");
                urlc.setDefaultUseCaches(false);
                dis = new DataInputStream(urlc.getInputStream());
                // a server that ignores the range sends the whole file: write it from the start
                if (!(urlc instanceof HttpURLConnection) || ((HttpURLConnection)urlc).getResponseCode() != 206)
                {
                    // Clears what was already written and restarts the count, because this body
                    // starts at byte 0.
                    fos.getChannel().truncate(0);
                    nBytes = 0;
                }
            }

            int nIncrementValue = 0;
            int nPerc = -1;
            int nPrevPerc = 0;
            long startTime = 0;
            long bytesPerSecond = 0;
            long estSeconds = 0;

            long lDownloadBytes = 0;

            boolean start = true;
            int numSlowDownloads = 0;

            _fireDownloadBegin();

            // Kept in whole seconds. Until the clock moves on by one second, bytesPerSecond stays
            // 0 and the estimate is -1.
            startTime = System.currentTimeMillis() / 1000;

            long oldTime = System.currentTimeMillis();

            // Ends on a zero-length read here, or on -1 through the break below.
            while ((nBytesWritten = dis.read(buffer, 0, iSize)) != 0)
            {
                long newTime = System.currentTimeMillis();
                long endTime = newTime / 1000;

                if (nBytesWritten == -1)
                {
                  break;
                }

                dos.write(buffer, 0, nBytesWritten);

                nBytes += nBytesWritten;
                lDownloadBytes += nBytesWritten;

                // For example, 2500 of 10000 bytes gives 25.
                nPerc = (int)(nBytes * 100.0 / nLength);

                if ((endTime - startTime) > 0)
                {
                    // Average over this session's bytes only, excluding resumed bytes; e.g. 20000
                    // bytes over 4 seconds gives 5000.
                    bytesPerSecond = lDownloadBytes / (endTime - startTime);
                }

                _fireDownloadProgress(nPerc, nLength, (int)bytesPerSecond);

                // For example, (10000 - 5000) / 5000 gives 1 second left.
                if ( bytesPerSecond != 0 ) estSeconds = (nLength - nBytes )/ bytesPerSecond;
                else estSeconds = -1;

                if(!bSilent)
                {
                    m_progress.StepIt(nBytes,
                                      nLength, bytesPerSecond, estSeconds );
                }
                // Checked only after the current block is written, so a cancel takes effect once
                // the pending read returns. The input stream is closed after the loop.
                if (m_bCancel)
                {
                    dos.close();
                    String sErrorText = new String("Download Cancelled");
                    _fireDownloadError(sErrorText);
                    Tracer.trace(this,  "Download cancelled");
                    break;
                }
                //
                // Adapt the read size so that each read takes about a second
                //
                if (m_throttling)
                {
                    // Milliseconds from the end of the previous adjustment to the end of this
                    // read.
                    long timeth = newTime - oldTime;

                    if (timeth > 0)
                    {
                      /*
                       * On the first read, scale the read size by the time
                       * left in the second.  After that, step it up gradually
                       * while reads are fast and scale it down when a read
                       * takes longer than 1.1 seconds.
                       */
                      if (start)
                      {
                          // This is the first 'query'
                          if (timeth < 1000)
                          {
                              // We have extra time left
                              iSize = (int)(iSize *
                                            (1000.0F / timeth));
                          }
                      }
                      /*
                       * Only consider the time it took us to write 'iSize'
                       * bytes, and add a 'fudge factor' of ~20%
                       */
                      else if ((timeth < 1000) && (iSize < MAX_DOWNLOAD_SIZE))
                      {
                        /*
                         * We got some savings.
                         */

                          if(numSlowDownloads > THROTTLE_UP_DELAY)
                          {
                            // Just scale iSize based on benefit
                            iSize = (int)(iSize * (1000.0F / timeth));
                            // Four gradual steps (counter values 0 to 3) come first; the next fast
                            // read scales fully and restarts the count.
                            numSlowDownloads = 0;
                          }
                          else
                          {
                            // Move iSize up by fudge factor percentage
                            iSize += (THROTTLE_UP_PCT * ((int)(iSize * (1000.0F / timeth)) - iSize)) / 100;
                            ++numSlowDownloads;
                          }
                      }
                      else if (timeth > 1100)
                      {
                        // The read was slow; scale the size down
                        numSlowDownloads = 0;
                        // For example, 20000 bytes in 2000 ms gives 10000. Reads taking 1000 to
                        // 1100 ms leave the size unchanged.
                        iSize *= (1000.0F / timeth);
                      }
                      start = false;
                    }
                    // Keeps every later read between 512 and 40960 bytes.
                    if (iSize > MAX_DOWNLOAD_SIZE)
                    {
                      iSize = MAX_DOWNLOAD_SIZE;
                    }
                    else if (iSize < MIN_DOWNLOAD_SIZE)
                    {
                      iSize =  MIN_DOWNLOAD_SIZE;
                    }
                    // Taken after the adjustment, so the next interval measures only the next
                    // read.
                    oldTime = System.currentTimeMillis();
                }
            }

             if(!bSilent)
             {
               m_progress.setTitle(Strings.getUIString("IDS_FINISHED_SINGLEFILE_TITLE"));
             }

             // A cancelled download skips the completion event, and its streams are closed after
             // the catch instead.
             if(!m_bCancel)
             {
               dos.close();
               dis.close();
               _fireDownloadComplete();
             }
             Tracer.trace(this,  "Download Complete");
        }
        catch(IOException e)
        {
            Tracer.traceException(e);

            if(!bSilent)
            {
                // The UI text has "%s" replaced by the exception message and "%i" removed.
                String sErrorText = Strings.getUIString("IDS_WININET_ERROR_TEXT");
                sErrorText = Util.replaceAll(sErrorText, "%s", e.getMessage());
                sErrorText = Util.replaceAll(sErrorText, "%i", "");

                m_progress.setFinish(sErrorText);
            }
            if (dos != null) dos.close();
            if (dis != null) dis.close();

            _fireDownloadError(new String("Download Error - " + e.getMessage()));
        }

        if(m_bCancel)
        {
            dis.close();
            dos.close();
        }

        // Stamps the file with the server's Last-Modified time, so the next Download or
        // IsReadyToPresent can recognise it. This runs after errors and cancels too.
        if (f.exists())
        {
            f.setLastModified(time1);
        }
    }

    /* Private */
    private void setHeaders(Map m, URLConnection urlc)
    {
        // A null map adds no headers.
        if(m == null) return;

        Set s = m.entrySet();
        Iterator i = s.iterator();
        Map.Entry e = null;
        while ( i.hasNext() )
        {
            e = (Map.Entry)i.next();
            urlc.setRequestProperty((String)e.getKey(), (String)e.getValue() );
        }
    }

    private void _fireDownloadError()
    {

    }

    public void addDownloadListener(IDownloadEvents aListener) {
        _listeners.add(aListener);
    }

    public void removeDownloadListener(IDownloadEvents aListener) {
        _listeners.remove(aListener);
    }

    /**
     * Each fire method stops at the first listener that returns false and returns that result;
     * they synchronize on this manager.
     */
    private synchronized boolean _fireDownloadBegin() {
        boolean b = true;
        for (Iterator iter  = _listeners.iterator(); iter.hasNext() && b;) {
            IDownloadEvents c = (IDownloadEvents)iter.next();
            b = c.OnDownloadBegin();

        }
        return b;
    }

    private synchronized boolean _fireDownloadComplete() {
        boolean bIsComplete = true;
        for (Iterator iter  = _listeners.iterator(); iter.hasNext() && bIsComplete;) {
            IDownloadEvents c = (IDownloadEvents)iter.next();
            bIsComplete = c.OnDownloadComplete();
        }
        return bIsComplete;
    }

    private synchronized boolean _fireDownloadProgress(int iPercent, int iBytesTotal, int iBytesPerSec) {
        boolean b = true;
        for (Iterator iter  = _listeners.iterator(); iter.hasNext() && b;) {
            IDownloadEvents c = (IDownloadEvents)iter.next();
            b = c.OnDownloadProgress( iPercent,  iBytesTotal,  iBytesPerSec);
        }
        return b;
    }

    private synchronized boolean _fireDownloadError(String sErrorText) {
        boolean b = true;
        for (Iterator iter  = _listeners.iterator(); iter.hasNext() && b;) {
            IDownloadEvents c = (IDownloadEvents)iter.next();
            b = c.OnDownloadError(sErrorText);
        }
        return b;
    }

    /**
     * Same effect as Cancel: sets the flag that the read loop polls once per read.
     */
    public void CancelDownload() {
        m_bCancel = true;
    }
    public void Cancel() {
        m_bCancel = true;
    }
}
