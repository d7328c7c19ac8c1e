package app.network;

/**
 * Outcome of a FileDownloadTask, on the main thread, with the saved file's name.
 */
public interface DownloadCallback {
    void onDownloadComplete(String fileName);

    void onDownloadFailed(String fileName);
}
