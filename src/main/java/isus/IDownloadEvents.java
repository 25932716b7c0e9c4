package isus;

/**
 * Download events. A listener that returns false from OnDownloadBegin or OnDownloadProgress
 * cancels the download.
 */
public interface IDownloadEvents
{
	public boolean OnDownloadBegin();

	public boolean OnDownloadProgress(int percent, int totalSize, int rateOfTransfert);

	public boolean OnDownloadComplete();

	public boolean OnDownloadError(String error);
}
