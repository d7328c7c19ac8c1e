package app.bluetooth.callback;

import app.bluetooth.model.BleDevice;

/**
 * Events of a connected stick, with empty defaults to override. BleDevice reports: onResult
 * (firmware transfer result), onStatusChanged (library transfer result), onProgress (battery level
 * in percent, the answer to requestStatus), onResponse (firmware version, the answer to
 * requestVersion). Transfer results: 0 failed, 1 complete, 2 progress (see BleDevice.transfer).
 */
public class BaseBleCallback {
    public void onStatusChanged(BleDevice device, int status) {
    }

    public void onResult(BleDevice device, int result) {
    }

    public void onMessage(String message) {
    }

    public void onResponse(String response) {
    }

    public void onProgress(int progress) {
    }

    public void onPositionChanged(int position) {
    }

    public void onStateChanged(int state) {
    }
}
