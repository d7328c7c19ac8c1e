package app.bluetooth.callback;

import app.bluetooth.model.BleDevice;

/**
 * Connection state of a stick: onConnected once the link is fully set up (services found,
 * notifications on), onDisconnected when an established link drops. A disconnect the app asks for
 * itself (BleDevice.disconnect()) is not reported here.
 */
public interface BleCallback {
    void onConnected(BleDevice device);

    void onDisconnected(BleDevice device);
}
