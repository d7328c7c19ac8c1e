/*
 * Sends one HTTP request on a background thread and hands the body to callback on the main thread.
 * doInBackground stores the status in code and returns the decoded body, or the exception text
 * when an I/O error occurs. onPostExecute chooses the callback method from code alone, so 3xx
 * replies and -2 both reach onError.
 */
package app.network;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * One HTTP request off the main thread: execute(url, params) sends a GET, or a form POST when
 * params is not empty, and hands the body to callback on the main thread.
 */
public class JsonTask extends AsyncTask<String, Void, String> {
    public RequestCallback callback;
    /**
     * -2 means no HTTP status was obtained; the catch resets it, so a failure after the status was
     * read still reports -2.
     */
    public int code = -2;

    @Override
    public String doInBackground(String... args) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(args[0]).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            // The second argument must already be form-encoded; a missing, null or empty one
            // leaves the default GET.
            if (args.length > 1 && args[1] != null && args[1].length() > 0) {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(args[1].getBytes(StandardCharsets.UTF_8));
                }
            }
            code = connection.getResponseCode();
            // Statuses from 400 up carry their body in the error stream, which may be null when
            // there is none; that case yields an empty string.
            InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
            return in == null ? "" : read(in);
        } catch (IOException e) {
            code = -2;
            return e.toString();
        }
    }

    static String read(InputStream in) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            body.write(buffer, 0, n);
        }
        in.close();
        // The bytes are decoded only once, at the end, so a UTF-8 character split across two reads
        // stays intact.
        return body.toString("UTF-8");
    }

    @Override
    public void onPostExecute(String body) {
        if (callback == null) {
            return;
        }
        if (code >= 200 && code < 300) {
            callback.onSuccess(body);
        } else {
            callback.onError(code, body);
        }
    }
}
