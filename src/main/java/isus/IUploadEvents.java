package isus;

/**
 * Upload events fired by UploadManager. A listener that returns false stops the remaining
 * listeners from being called.
 */
public interface IUploadEvents
{
	public boolean OnUploadBegin();

	public boolean OnUploadProgress(int read, int progress, long total);

	public boolean OnUploadComplete();

	public boolean OnUploadError(String error);
}
