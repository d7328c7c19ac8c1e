package app.bluetooth.scan;

import app.bluetooth.model.BleDevice;

/**
 * Outcome of one BleDevice.connect() attempt: connected once the link is fully set up, or failed
 * before that (no link, services missing, notifications refused, timeout).
 */
public interface ConnectListener {
    void onDeviceConnected(BleDevice device);

    void onDeviceConnectFailed(BleDevice device);
}
