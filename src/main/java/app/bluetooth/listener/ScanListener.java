package app.bluetooth.listener;

import app.bluetooth.model.ScanResultItem;

/** Results of a BleScanner scan: each advertisement report, and the end of a scan by timeout. */
public interface ScanListener {
    void onDeviceFound(ScanResultItem item, int rssi);

    void onScanTimeout();
}
