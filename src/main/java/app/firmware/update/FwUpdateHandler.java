/*
 * Runs the dialog's update steps as messages on one looper, so scanning, connecting, timeouts and
 * the library upload happen in order. A found device is connected under a 20 s timeout; a
 * connection either starts the library upload when ConcertState.mode is 1 or closes the dialog.
 * Failure, disconnect and timeout paths tear down and report to the dialog's resultListener. The
 * handler reads and replaces the FwUpdateDialog's fields, including device.
 */
package app.firmware.update;

import static app.firmware.update.FwUpdateDialog.MSG_CONNECTED_DEVICE;
import static app.firmware.update.FwUpdateDialog.MSG_CONNECT_TIMEOUT;
import static app.firmware.update.FwUpdateDialog.MSG_DISCONNECT;
import static app.firmware.update.FwUpdateDialog.MSG_FOUND_DEVICE;
import static app.firmware.update.FwUpdateDialog.MSG_LIB_COMPLETE;
import static app.firmware.update.FwUpdateDialog.MSG_START_LIB_UPLOAD;
import static app.firmware.update.FwUpdateDialog.MSG_START_SCAN;
import static app.firmware.update.FwUpdateDialog.MSG_TIMEOUT_POWER_ON;
import static app.firmware.update.FwUpdateDialog.MSG_UPDATE_FAILED;
import static app.firmware.update.FwUpdateDialog.MSG_WAIT_STICK_MODE;

import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;

import app.bluetooth.model.BleDevice;
import app.bluetooth.model.ScanResultItem;
import app.ble.BluetoothHelper;
import app.ticket.main.model.ConcertState;

import app.util.DensityUtils;

import com.raltebex.txtapp.R;

/**
 * Built without an explicit Looper, so it uses the looper of the thread running the dialog's
 * constructor.
 */
public class FwUpdateHandler extends Handler {
    public final FwUpdateDialog dialog;

    public FwUpdateHandler(FwUpdateDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case MSG_FOUND_DEVICE: {
                // A match cancels the power-on timeout and any earlier connect timeout before a
                // new one is armed.
                dialog.handler.removeMessages(MSG_CONNECT_TIMEOUT);
                dialog.handler.removeMessages(MSG_TIMEOUT_POWER_ON);

                // Start device connection
                ScanResultItem msgObj = (ScanResultItem) msg.obj;
                dialog.handler.sendEmptyMessageDelayed(MSG_CONNECT_TIMEOUT, 20 * 1000); // 20초 후에도 연결 안되면
                // The new BleDevice gets this dialog's callbacks before connecting, so its
                // onConnected can post MSG_CONNECTED_DEVICE.
                dialog.device = new BleDevice(msgObj.device, msgObj.scanRecord, msgObj.rssi);
                dialog.bindCallbacks(dialog.device);
                dialog.device.connect(dialog.getContext());
                break;
            }
            case MSG_CONNECTED_DEVICE: {
                dialog.handler.removeMessages(MSG_CONNECT_TIMEOUT);
                dialog.handler.removeMessages(MSG_TIMEOUT_POWER_ON);
                // In mode 1 the library upload starts 3 s after connecting; otherwise the dialog
                // closes with event 2 after 3 s if the link still holds.
                if (ConcertState.mode == 1) {
                    dialog.handler.sendEmptyMessageDelayed(MSG_START_LIB_UPLOAD, 3000);
                    break;
                }
                dialog.handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (!dialog.device.isConnected()) {
                            return; // dropped meanwhile: the stick is searched for again
                        }
                        dialog.dismiss();
                        if (dialog.resultListener != null) {
                            dialog.resultListener.onResult(2, dialog.device);
                        }
                    }
                }, 3000);
                break;
            }
            case MSG_START_SCAN: {
                BluetoothHelper.getInstance(dialog.activity).startScan(dialog.scanCallback);
                break;
            }
            case MSG_DISCONNECT:
            case MSG_CONNECT_TIMEOUT:
            case MSG_UPDATE_FAILED: {
                // Shared teardown for a dropped link, a connect that took over 20 s, and a failed
                // transfer or CRC check: disconnect if still connected, clear the queue, dismiss,
                // report event 4.
                if (dialog.device != null && dialog.device.isConnected()) {
                    dialog.device.disconnect();
                }
                dialog.handler.removeCallbacksAndMessages(null); // nothing queued outlives the dialog

                dialog.dismiss();
                if (dialog.resultListener != null) {
                    dialog.resultListener.onResult(4, dialog.device);
                }
                break;
            }
            case MSG_TIMEOUT_POWER_ON: {
                // Fires 60 s after showWaitStick if the device never connected; pending rescans
                // are dropped so none restarts after the dialog closes, and event 3 is reported
                // once the user closes the retry alert.
                BluetoothHelper.getInstance(dialog.activity).stopScan();
                dialog.handler.removeMessages(MSG_START_SCAN);
                dialog.handler.removeMessages(MSG_TIMEOUT_POWER_ON);

                dialog.dismiss();
                DensityUtils.showAlert(dialog.getContext(), R.string.alert_power_on_retry, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface alert, int which) {
                        alert.dismiss();
                        if (dialog.resultListener != null) {
                            dialog.resultListener.onResult(3, dialog.device);
                        }
                    }
                });
                break;
            }
            case MSG_WAIT_STICK_MODE: {
                dialog.onWaitStick(dialog);
                break;
            }
            case MSG_START_LIB_UPLOAD: {
                if (!dialog.device.isConnected()) {
                    break; // dropped meanwhile: the stick is searched for again
                }
                // The green light is sent first, then the library upload starts 300 ms later.
                dialog.setGreenLight(dialog);
                dialog.handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        dialog.startLibraryUpload(dialog);
                    }
                }, 300);
                break;
            }
            case MSG_LIB_COMPLETE: {
                // Callbacks are detached before disconnecting; if connectionCallback were still
                // bound and called, onDisconnected would see LIB_COMPLETE and post MSG_DISCONNECT,
                // turning success into event 4. The confirm button shown next closes with event 1.
                BleDevice device = dialog.device;
                device.connectionCallback = null;
                device.transferListener = null;
                device.disconnect();
                dialog.updateButtonVisibility(false, true);
                break;
            }
            default:
                break;
        }
    }
}
