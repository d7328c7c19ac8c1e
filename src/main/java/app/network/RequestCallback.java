package app.network;

/**
 * Reply of a JsonTask, on the main thread. code is -2 when the server can't be reached, else the
 * HTTP status.
 */
public interface RequestCallback {
    void onSuccess(String response);

    void onError(int code, String message);
}
