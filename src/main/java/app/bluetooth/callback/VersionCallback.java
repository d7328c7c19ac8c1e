package app.bluetooth.callback;

/** Receives the stick's firmware version string, the answer to BleDevice.requestVersion(). */
public interface VersionCallback {
    void onVersionRead(String version);
}
