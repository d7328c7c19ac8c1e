package app.bluetooth.stick.core.listener;

import app.bluetooth.model.BleDevice;

/**
 * Transfers to the stick. result: 0 failed, 1 complete, 2 progress (device.transfer.progress holds
 * the percent). onLibraryVerify gets the CRC the stick computed over the library it holds (see
 * BleDevice.onUploadFinished and CrcUtils).
 */
public interface TransferListener {
    void onFirmwareTransfer(BleDevice device, int result);

    void onLibraryTransfer(BleDevice device, int result);

    void onLibraryVerify(int crc);
}
