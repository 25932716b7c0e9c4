package isus;

/**
 * Implemented by a callout class, which a message's callout jar names in
 * META-INF/Callouts.properties (key implementor). CalloutHolder forwards the message's events
 * to it.
 */
public interface ICalloutEvents
{
	public boolean OnMessagePending(IMessageProperties msg);

	public boolean OnDownloadBegin(IMessageProperties msg);

	public boolean OnDownloadComplete(IMessageProperties msg);

	public boolean OnInstallStart(IMessageProperties msg);

	public boolean OnInstallEnd(IMessageProperties msg, int nExitCode);
}
