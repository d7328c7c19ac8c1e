/*
 * Connects the firmware file download to the dialog: a finished download starts the firmware
 * write, and a failed one is reported as transfer result 0.
 */
package app.firmware.update;

import app.network.DownloadCallback;

public class FwDownloadCallback implements DownloadCallback {
    public final FwUpdateDialog dialog;
    public FwDownloadCallback(FwUpdateDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onDownloadComplete(String fileName) {
        dialog.startFirmwareUpload(dialog);
    }

    @Override
    public void onDownloadFailed(String fileName) {
        dialog.transferCallback.onFirmwareTransfer(dialog.device, 0);
    }
}
