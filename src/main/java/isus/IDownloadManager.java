package isus;

/**
 * Marks the object that downloads a message's file. DownloadManager implements it.
 */
public interface IDownloadManager
{
}
