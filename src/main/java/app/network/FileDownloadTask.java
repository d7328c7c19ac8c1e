/*
 * Downloads the first URL passed to execute into the given file on a background thread, then
 * reports the outcome, with that file's name, to the callback on the main thread. doInBackground
 * returns false for any status other than 200 or any I/O error, and true once the whole body is
 * copied; onPostExecute maps that result to one of the two callback methods.
 */
package app.network;

import android.content.Context;
import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Saves a URL to the given file off the main thread and reports the outcome on the main thread.
 */
public class FileDownloadTask extends AsyncTask<String, Void, Boolean> {
    public final File file;
    public DownloadCallback callback;

    public FileDownloadTask(Context context, File file) {
        this.file = file;
    }

    public void setCallback(DownloadCallback callback) {
        this.callback = callback;
    }

    @Override
    public Boolean doInBackground(String... urls) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(urls[0]).openConnection();
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return false;
            }
            // Both streams close even when copying fails; bytes written before a failure stay in
            // the file while the result is false.
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public void onPostExecute(Boolean saved) {
        // With no callback set, the outcome is dropped.
        if (callback == null) {
            return;
        }
        if (saved) {
            callback.onDownloadComplete(file.getName());
        } else {
            callback.onDownloadFailed(file.getName());
        }
    }
}
