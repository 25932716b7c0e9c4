/*
 * Runs one download on its own thread: run passes the pilot, URL, callback, scripter and document
 * id captured at construction to ThePilot.do_download inside SecurityKit.doPrivileged, and returns
 * nothing.
 */
package ice.pilots.html4;

import ice.storm.Scripter;
import ice.util.security.BoxedCode;
import ice.util.security.SecurityKit;

class DownloadThread extends Thread
{
	private final String url;
	private final Object callback;
	private final Scripter scripter;
	private final int documentId;
  private final ThePilot pilot;

	DownloadThread(ThePilot pilot,String url,Object callback,Scripter scripter,int documentId)
	{
    this.pilot=pilot;
		this.url=url;
		this.callback=callback;
		this.scripter=scripter;
		this.documentId=documentId;
	}

	public void run()
	{
    SecurityKit.doPrivileged( new BoxedCode()
    {
      public Object run()
      {
	      pilot.do_download(url,callback,scripter,documentId);
        return null;
      }
    } );
	}
}
