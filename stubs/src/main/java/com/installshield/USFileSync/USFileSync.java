/*
 * USFileSync: a small working replacement for the separate file-synchronisation module that
 * isus.Message loads by name for messages of MediaType 10 (Message.DownloadImpl and
 * Message.FileSynchronization). It has only the members Message calls through reflection.
 *
 * Download(msg, lang, silent) fetches msg.getDownloadURL() into the message's local sync folder,
 * msg.getLocalSyncDir() (the catalog row's SDURL attribute); DownloadEx(msg, dest, lang, silent)
 * fetches it into the folder dest instead. A folder may be a path or a file: URL; a relative one
 * is taken under java.io.tmpdir. The file keeps the last segment of the URL's path as its name
 * and replaces an older copy only once it is complete. The copy runs in the calling thread
 * (Message already calls Download from its own download thread). The language id and the silent
 * flag are not used: there is no window and no proxy or header handling.
 *
 * The listeners get OnDownloadBegin, OnDownloadProgress(bytesRead, totalSize, bytesPerSecond)
 * after each block, then OnDownloadComplete, or OnDownloadError(text) on a failure;
 * "Download Cancelled" when Cancel() was called or a listener returned false from
 * OnDownloadBegin or OnDownloadProgress.
 */
package com.installshield.USFileSync;

import isus.IDownloadEvents;
import isus.IMessageProperties;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

public class USFileSync {
    private final List<IDownloadEvents> listeners = new ArrayList<>();
    private volatile boolean cancelled;

    public synchronized void addDownloadListener(IDownloadEvents listener) {
        listeners.add(listener);
    }

    public boolean Download(IMessageProperties msg, int lang, boolean silent) {
        return sync(msg.getDownloadURL(), msg.getLocalSyncDir());
    }

    public boolean DownloadEx(IMessageProperties msg, String dest, int lang, boolean silent) {
        return sync(msg.getDownloadURL(), dest);
    }

    public void Cancel() {
        cancelled = true;
    }

    private boolean sync(String url, String folder) {
        if (url == null || url.length() == 0 || folder == null || folder.length() == 0) {
            return error("Download Error - no download URL or no local sync folder");
        }
        File part = null;
        try {
            File dir = folder.startsWith("file:") ? new File(URI.create(folder)) : new File(folder);
            if (!dir.isAbsolute()) {
                dir = new File(System.getProperty("java.io.tmpdir"), folder);
            }
            URL u = new URL(url);
            String name = u.getPath().substring(u.getPath().lastIndexOf('/') + 1);
            if (name.length() == 0) {
                return error("Download Error - no file name in " + url);
            }
            File target = new File(dir, name);
            part = new File(dir, name + ".part");
            if (!dir.isDirectory() && !dir.mkdirs()) {
                return error("Download Error - cannot create " + dir);
            }
            URLConnection con = u.openConnection();
            con.setUseCaches(false);
            boolean go = true;
            try (InputStream in = con.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                int total = con.getContentLength();
                for (IDownloadEvents l : listeners()) {
                    go &= l.OnDownloadBegin();
                }
                byte[] buffer = new byte[8192];
                int read = 0;
                long start = System.currentTimeMillis();
                for (int n; go && !cancelled && (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                    read += n;
                    int rate = (int) (read * 1000L / Math.max(1, System.currentTimeMillis() - start));
                    for (IDownloadEvents l : listeners()) {
                        go &= l.OnDownloadProgress(read, total, rate);
                    }
                }
            }
            if (!go || cancelled) {
                part.delete();
                return error("Download Cancelled");
            }
            Files.move(part.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException | IllegalArgumentException e) {
            if (part != null) {
                part.delete();
            }
            return error("Download Error - " + e.getMessage());
        }
        for (IDownloadEvents l : listeners()) {
            l.OnDownloadComplete();
        }
        return true;
    }

    private boolean error(String text) {
        for (IDownloadEvents l : listeners()) {
            l.OnDownloadError(text);
        }
        return false;
    }

    private synchronized List<IDownloadEvents> listeners() {
        return new ArrayList<>(listeners);
    }
}
