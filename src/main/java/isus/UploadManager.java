/*
 * Sends a local file to an HTTP URL by PUT or POST, optionally gzip-compressed and with extra
 * request headers. UploadFile runs UploadFileImpl on a new thread, and both always return 0, so
 * outcomes reach callers only as listener events. The inner UploadEventHandler delivers begin,
 * progress, error and completion events. A listener can veto the upload at begin or cancel it
 * during progress through the shared m_bcancel flag.
 */
package isus;

import isus.shared.Tracer;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.Iterator;
import java.util.Vector;
import java.util.zip.GZIPOutputStream;

public class UploadManager {
	private UploadEventHandler m_evthandler = new UploadEventHandler();

	/**
	 * Reset at the start of each upload and set when a progress listener returns false. While set,
	 * the request is not finished and no complete event fires.
	 */
	private boolean m_bcancel = false;

	public static void main(String[] args) {
		UploadManager um = new UploadManager();
		um.UploadFile("c:\\t.txt", "http://uploadhost.example:80/USMips/junk101.txt", false, null, true);
	}

	public int UploadFile(final String localfile, final String remotefile, final boolean bcompress,
			final String headers, final boolean bput) {
		Runnable r = new Runnable() {
			public void run() {
				UploadFileImpl(localfile, remotefile, bcompress, headers, bput);
			}
		};

		Thread t = new Thread(r);
		t.start();

		return 0;
	}

	public int UploadFileImpl(final String localfile, final String remotefile, final boolean bcompress,
			final String headers, final boolean bput) {
		URL url = null;
		OutputStream out = null;

		m_bcancel = false;

		try {
			url = new URL(remotefile);
		} catch (MalformedURLException e) {
			m_evthandler._fireUploadError(e.getLocalizedMessage());
			return 0;
		}

		// A false return from any begin listener stops the upload before a connection is opened,
		// and no error event is sent.
		if (!m_evthandler._fireUploadBegin()) {
			return 0;
		}

		HttpURLConnection httpcon = null;

		try {
			httpcon = (HttpURLConnection) url.openConnection();
			httpcon.setDoOutput(true);
		} catch (IOException e) {
			// handle the error
			m_evthandler._fireUploadError(e.getLocalizedMessage());
			return 0;
		}

		// A ProtocolException is reported as an error, but the upload still continues.
		try {
			httpcon.setRequestMethod(bput ? "PUT" : "POST");
		} catch (ProtocolException e1) {
			m_evthandler._fireUploadError(e1.getLocalizedMessage());
		}

		httpcon.setRequestProperty("User-Agent", "ISUA 6.10MP UploadManager");
		httpcon.setRequestProperty("Content-Type", "application/octet-stream");
		// headers: "Name: value" lines; bcompress sends the file gzip-compressed
		for (String h : headers == null ? new String[0] : headers.split("\r?\n")) {
			int c = h.indexOf(':');
			if (c > 0) httpcon.setRequestProperty(h.substring(0, c).trim(), h.substring(c + 1).trim());
		}
		if (bcompress) httpcon.setRequestProperty("Content-Encoding", "gzip");

		try {
			out = httpcon.getOutputStream();
			// The gzip wrapper goes on after the connection stream is obtained, so compressed
			// bytes are what the server receives. The Content-Encoding header has to be set before
			// getOutputStream is called.
			if (bcompress) out = new GZIPOutputStream(out);
		} catch (IOException e) {
			m_evthandler._fireUploadError(e.getLocalizedMessage());
			return 0;
		}

		File f = new File(localfile);

		FileInputStream fin = null;

		try {
			fin = new FileInputStream(f.getAbsoluteFile());
		} catch (FileNotFoundException e1) {
			m_evthandler._fireUploadError(e1.getLocalizedMessage());
			return 0;
		}

		DataInputStream din = new DataInputStream(fin);

		int read = 0;
		int BUFFER_SIZE = 10240;

		byte[] buff = new byte[BUFFER_SIZE];

		long total;
		int totalread = 0;

		total = f.length();
		Tracer.trace(this, "Total=" + new Long(total).toString());

		try {
			while ((read = din.read(buff, 0, BUFFER_SIZE)) > 0) {
				totalread += read;

				// The percentage is based on f.length(); for example, 10240 bytes read of 40960
				// gives 25. Each chunk is written before listeners are told, so a cancel takes
				// effect only after that chunk has been sent.
				int progress = (int) (((double) totalread / total) * 100);
				out.write(buff, 0, read);

				if (!m_evthandler._fireUploadProgress(read, progress, total)) {
					m_bcancel = true;
					break;
				}

				Tracer.trace(this, "TotalRead=" + new Long(totalread).toString());
			}
		} catch (IOException e1) {
			m_evthandler._fireUploadError(e1.toString());

			return 0;
		}

		// finish writes the gzip trailer. getInputStream then completes the request and reads the
		// response, so an HTTP failure surfaces here as an IOException.
		if (m_bcancel == false) {
			try {
				if (bcompress) ((GZIPOutputStream) out).finish();
				httpcon.getInputStream();
			} catch (IOException e1) {
				Tracer.trace(this, e1.toString());
				m_evthandler._fireUploadError(e1.toString());
				return 0;
			}
		}

		try {
			din.close();
		} catch (IOException e1) {
			Tracer.trace(this, e1.toString());
			m_evthandler._fireUploadError(e1.toString());
			return 0;
		}

		try {
			out.close();
		} catch (IOException e1) {
			Tracer.trace(this, e1.toString());
			m_evthandler._fireUploadError(e1.toString());
			return 0;
		}

		if (m_bcancel == false) {
			m_evthandler._fireUploadComplete();
		}

		Tracer.trace(this, "Upload Complete");

		return 0;
	}

	public void addUploadListener(IUploadEvents iue) {
		m_evthandler.addUploadListener(iue);
	}

	public void removeUploadListener(IUploadEvents iue) {
		m_evthandler.removeUploadListener(iue);
	}

	/**
	 * Listeners are kept in registration order. Each _fire method calls them in turn, stops at the
	 * first false and returns false, and returns true when none are registered. The methods are
	 * synchronized on this handler.
	 */
	class UploadEventHandler {
		private Vector _listeners = new Vector();

		public void addUploadListener(IUploadEvents l) {
			_listeners.add(l);
		}

		public void removeUploadListener(IUploadEvents l) {
			_listeners.remove(l);
		}

		private synchronized boolean _fireUploadBegin() {
			boolean bSuccess = true;

			Iterator i = _listeners.iterator();

			while ((i.hasNext()) && bSuccess) {
				IUploadEvents l = (IUploadEvents) i.next();
				bSuccess = l.OnUploadBegin();
			}

			return bSuccess;
		}

		private synchronized boolean _fireUploadComplete() {
			boolean bSuccess = true;

			Iterator i = _listeners.iterator();

			while ((i.hasNext()) && bSuccess) {
				IUploadEvents l = (IUploadEvents) i.next();
				bSuccess = l.OnUploadComplete();
			}

			return bSuccess;
		}

		private synchronized boolean _fireUploadProgress(int read, int progress, long total) {
			boolean bSuccess = true;

			Iterator i = _listeners.iterator();

			while ((i.hasNext()) && bSuccess) {
				IUploadEvents l = (IUploadEvents) i.next();
				bSuccess = l.OnUploadProgress(read, progress, total);
			}

			return bSuccess;
		}

		/**
		 * UploadFileImpl ignores this result, so a listener returning false here only stops the
		 * remaining listeners from hearing the error.
		 */
		private synchronized boolean _fireUploadError(final String error) {
			boolean bSuccess = true;

			Iterator i = _listeners.iterator();

			while ((i.hasNext()) && bSuccess) {
				IUploadEvents l = (IUploadEvents) i.next();
				bSuccess = l.OnUploadError(error);
			}

			return bSuccess;
		}
	}
}
