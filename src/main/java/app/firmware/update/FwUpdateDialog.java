/*
 * Runs a firmware-then-library update of a BLE device inside a non-cancelable dialog, as a state
 * machine over UpdateState. The confirm button downloads the firmware file, FwDownloadCallback
 * then starts uploadFirmware, and transferCallback reports progress and completion. Confirming
 * again enters showWaitStick, which scans until the device with the saved address reappears.
 * FwUpdateHandler, held in handler, orders the scan, connect, timeout and failure steps as delayed
 * messages and, when ConcertState.mode is 1, ends in uploadLibrary; autoStart jumps straight to
 * uploadLibrary. Outcomes reach resultListener as event codes 1 to 4 after the dialog is
 * dismissed.
 */
package app.firmware.update;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialog;

import app.bluetooth.callback.BleCallback;
import app.bluetooth.listener.ScanListener;
import app.bluetooth.stick.core.listener.TransferListener;
import app.bluetooth.model.BleDevice;
import app.bluetooth.model.ScanException;
import app.bluetooth.model.ScanResultItem;
import app.bluetooth.stick.core.util.CrcUtils;
import app.ble.BluetoothHelper;
import app.ticket.main.model.ConcertState;
import app.network.FileDownloadTask;
import app.fragment.GlobalPrefs;

import app.util.DensityUtils;

import com.raltebex.txtapp.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class FwUpdateDialog extends AppCompatDialog implements DialogInterface, View.OnClickListener {
    /**
     * What codes for messages handled by FwUpdateHandler; they are posted, mostly with a delay,
     * from this dialog's callbacks or from the handler itself.
     */
    public static final int MSG_FOUND_DEVICE            = 100;
    public static final int MSG_CONNECTED_DEVICE        = 101;
    public static final int MSG_CONNECT_TIMEOUT         = 102;
    public static final int MSG_DISCONNECT              = 103;
    public static final int MSG_WAIT_STICK_MODE         = 104;
    public static final int MSG_START_SCAN              = 105;
    public static final int MSG_TIMEOUT_POWER_ON        = 106;
    public static final int MSG_LIB_COMPLETE            = 107;
    public static final int MSG_UPDATE_FAILED           = 108;
    public static final int MSG_START_LIB_UPLOAD        = 109;

    public        Activity activity;
    public        String deviceVersion;
    /**
     * Captured once at construction; scan results are matched against it, so it stays fixed after
     * device is replaced by a new BleDevice in MSG_FOUND_DEVICE.
     */
    public        String deviceAddress;
    /**
     * Replaced when the device is found again after the firmware step, so bindCallbacks has to be
     * run on each new instance.
     */
    public        BleDevice device;
    public        Handler handler;

    /**
     * onClick and connectionCallback branch on this value, so each step sets it before posting the
     * next message.
     */
    public        UpdateState state;
    public        TextView titleView;
    public        TextView messageView;
    public        TextView cancelButton;
    public        TextView confirmButton;
    public        TextView currentVersionView;
    public        TextView updateVersionView;
    public        TextView percentView;
    public        ProgressBar progressBar;
    /**
     * Library bytes kept after uploadLibrary so onLibraryVerify can compare their CRC with the one
     * the device reports; while null, verification does nothing.
     */
    public        byte[] libData;
    public        boolean autoStart = false;
    /**
     * Optional; receives 1 after confirming a finished library, 2 after reconnecting outside mode
     * 1, 3 on user cancel or power-on timeout, and 4 on disconnect, connect timeout or failed
     * transfer.
     */
    public        ResultListener resultListener = null;

    public FwUpdateDialog(Activity activity, String deviceVersion, BleDevice device, boolean autoStart) {
        super(activity, 0);
        this.activity = activity;
        this.deviceVersion = deviceVersion;
        this.device = device;
        this.autoStart = autoStart;
        this.deviceAddress = this.device.address;
        // Back key and outside touches cannot close the dialog; closing goes through its buttons
        // or FwUpdateHandler.
        setCancelable(false);

        // Configure Dialog Views
        setContentView(R.layout.layout_popup_fw_down);
        titleView = (TextView) findViewById(R.id.tv_alert_title);
        messageView = (TextView) findViewById(R.id.tv_alert_message);
        cancelButton = (TextView) findViewById(R.id.tv_alert_cancel);
        confirmButton = (TextView) findViewById(R.id.tv_alert_confirm);
        currentVersionView = (TextView) findViewById(R.id.tv_curr_ver);
        updateVersionView = (TextView) findViewById(R.id.tv_update_ver);
        percentView = (TextView) findViewById(R.id.tv_percent);
        progressBar = (ProgressBar) findViewById(R.id.pb_fw_download);
        confirmButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);

        // Set versions
        String strCurrent = getContext().getString(R.string.alert_firmware_current) + " v" + deviceVersion;
        currentVersionView.setText(strCurrent);
        // The target version comes from the stored "fw_version" preference, the same store that
        // supplies "fw_url" for the download.
        String strUpdate = getContext().getString(R.string.alert_firmware_update) + " v" + GlobalPrefs.getString(getContext(), "fw_version");
        updateVersionView.setText(strUpdate);

        // Update Handler
        handler = new FwUpdateHandler(this);

        // Runs after the views and handler exist, which uploadLibrary needs; otherwise the dialog
        // waits in FW_READY for the confirm button.
        if (autoStart) {
            uploadLibrary();
        } else{
            state = UpdateState.FW_READY;
        }
    }

    /**
     * Callbacks live on the device instance, so this runs before each download and again for every
     * new BleDevice created after a scan.
     */
    public final void bindCallbacks(BleDevice device) {
        device.connectionCallback = connectionCallback;
        device.transferListener = transferCallback;
    }

    /**
     * On a matching address, scanning stops and the ScanResultItem goes to the handler as
     * MSG_FOUND_DEVICE; a scan timeout restarts the scan a second later, so the search goes on
     * until MSG_TIMEOUT_POWER_ON stops it.
     */
    public ScanListener scanCallback = new ScanListener() {
        @Override
        public void onScanTimeout() {
            handler.sendEmptyMessageDelayed(MSG_START_SCAN, 1000);
        }

        @Override
        public void onDeviceFound(ScanResultItem item, int state) {
            if (deviceAddress.equals(item.device.getAddress())) {
                BluetoothHelper.getInstance(activity).stopScan();
                Message msg = handler.obtainMessage(MSG_FOUND_DEVICE, item);
                handler.sendMessage(msg);
            }
        }
    };

    /**
     * A connect posts MSG_CONNECTED_DEVICE only in WAIT_STICK; outside WAIT_STICK, a drop in any
     * state except FW_COMPLETE ends the update through MSG_DISCONNECT.
     */
    public BleCallback connectionCallback = new BleCallback() {
        @Override
        public void onConnected(BleDevice connectedDevice) {
            if (state == UpdateState.WAIT_STICK) {
                handler.sendEmptyMessageDelayed(MSG_CONNECTED_DEVICE, 100);
            }
        }

        @Override
        public void onDisconnected(BleDevice disconnectedDevice) {
            if (state == UpdateState.WAIT_STICK) {
                handler.sendEmptyMessageDelayed(MSG_START_SCAN, 5000); // Retry after 5sec
            } else if (state != UpdateState.FW_COMPLETE) {
                handler.sendEmptyMessage(MSG_DISCONNECT);
            }
        }
    };

    public interface ResultListener {
        void onResult(int event, BleDevice device);
    }

    public enum UpdateState {
        FW_READY,       // 펌웨어 다운로드 전
        FW_DOWNLOAD,    // 펌웨어 다운로드 중
        FW_COMPLETE,    // 펌웨어 다운로드 완료
        WAIT_STICK,     // 펌웨어 완료 후 + 스틱인
        LIB_READY,      // 라이브러리 다운로드 전
        LIB_DOWNLOAD,   // 라이브러리 다운로드 중
        LIB_COMPLETE    // 라이브러리 다운로드 완료
    }

    /**
     * Switches the layout to the waiting message and arms a 60 s power-on timeout, first removing
     * any earlier one. The text depends on ConcertState.mode and on the version prefix, e.g. mode
     * 1 with version "1.1.4" picks the concert_old message.
     */
    public final void showWaitStick() {
        state = UpdateState.WAIT_STICK;

        handler.sendEmptyMessageDelayed(MSG_START_SCAN, 1000);
        titleView.setVisibility(View.GONE);
        findViewById(R.id.ll_version).setVisibility(View.GONE);
        findViewById(R.id.ll_progress).setVisibility(View.GONE);
        findViewById(R.id.tv_wait_stick).setVisibility(View.VISIBLE);
        findViewById(R.id.bottom_buttons).setVisibility(View.GONE);
        if (ConcertState.mode == 1) {
            if (deviceVersion.startsWith("1.1")) {
                messageView.setText(R.string.alert_waiting_stick_desc_concert_old);
            } else {
                messageView.setText(R.string.alert_waiting_stick_desc_concert);
            }
        } else {
            if (deviceVersion.startsWith("1.1")) {
                messageView.setText(R.string.alert_waiting_stick_desc_self_old);
            } else {
                messageView.setText(R.string.alert_waiting_stick_desc_self);
            }
        }

        // 타이머 작동
        if (!device.isConnected()) {
            handler.sendEmptyMessageDelayed(MSG_START_SCAN, 1000);
        }

        handler.removeMessages(FwUpdateDialog.MSG_TIMEOUT_POWER_ON);
        handler.sendEmptyMessageDelayed(FwUpdateDialog.MSG_TIMEOUT_POWER_ON, (60 * 1000));
    }

    @Override
    public void onClick(View v) {
        // Cancel asks for confirmation first. Confirm advances by state: FW_READY starts the
        // download, FW_COMPLETE moves to waiting for the stick, and LIB_COMPLETE closes with event
        // 1.
        switch (v.getId()) {
            case R.id.tv_alert_cancel:
                // The first listener only closes the prompt and the update goes on; the second
                // also closes this dialog and reports event 3.
                DensityUtils.showConfirmDialog(activity, R.string.alert_fw_update_cancel, R.string.fw_download_retry, R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        FwUpdateDialog.this.dismiss();
                        if (resultListener != null) {
                            resultListener.onResult(3, device);
                        }
                    }
                });
                break;
            case R.id.tv_alert_confirm:
                if (state == UpdateState.FW_READY) {
                    // The state leaves FW_READY before anything else, so a second tap cannot start
                    // a second download.
                    state = UpdateState.FW_DOWNLOAD;
                    titleView.setText(R.string.alert_firmware_download);
                    messageView.setText(R.string.alert_firmware_download_desc);
                    findViewById(R.id.ll_version).setVisibility(View.GONE);
                    findViewById(R.id.ll_progress).setVisibility(View.VISIBLE);
                    findViewById(R.id.tv_alert_message_sub).setVisibility(View.GONE);
                    percentView.setText("0%");
                    progressBar.setProgress(0);
                    updateButtonVisibility(false, false);

                    // Bound here so the firmware write that follows the download reports its
                    // progress to this dialog.
                    bindCallbacks(device);
                    String url = GlobalPrefs.getString(activity, "fw_url");
                    // Saved as fw.bin in the app files directory, the same path uploadFirmware
                    // reads.
                    FileDownloadTask downloadTask = new FileDownloadTask(activity, new File(activity.getFilesDir(), "fw.bin"));
                    downloadTask.setCallback(new FwDownloadCallback(FwUpdateDialog.this));
                    downloadTask.execute(url);

                } else if (state == UpdateState.LIB_READY) {

                } else if (state == UpdateState.LIB_COMPLETE) {
                    dismiss();
                    if (resultListener != null) {
                        resultListener.onResult(1, device);
                    }
                } else if (state == UpdateState.FW_COMPLETE) {
                    // The layout switch runs as its own handler message after this click returns.
                    handler.sendEmptyMessageDelayed(MSG_WAIT_STICK_MODE, 0);
                }
                break;
        }
    }

    // result: 0 = failed, 1 = complete, 2 = progress update
    public TransferListener transferCallback = new TransferListener() {
        // Every branch touches views only inside runOnUiThread, so the listener can be invoked
        // from any thread.
        @Override
        public void onFirmwareTransfer(final BleDevice device, int result) {
            switch (result) {
                case 0:
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            messageView.setText(R.string.alert_firmware_fail);
                            // The failure text stays on screen for 2 s before MSG_UPDATE_FAILED
                            // disconnects, dismisses and reports event 4.
                            handler.sendEmptyMessageDelayed(MSG_UPDATE_FAILED, 2000);
                        }
                    });
                    break;
                case 1:
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressBar.setProgress(100);
                            progressBar.setMax(100);
                            percentView.setText("100%");
                            messageView.setText(R.string.alert_firmware_download_complete);
                            // FW_COMPLETE keeps connectionCallback from treating the next
                            // disconnect as a failure, and the confirm button shown next leads to
                            // showWaitStick.
                            state = UpdateState.FW_COMPLETE;
                            updateButtonVisibility(false, true);
                        }
                    });
                    break;
                case 2:
                    // Read before posting, so the UI shows the value at callback time, e.g. 42
                    // sets the bar to 42 and the text to "42%".
                    final int percent = device.transfer.progress;
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressBar.setProgress(percent);
                            progressBar.setMax(100);
                            percentView.setText(percent + "%");
                        }
                    });
                    break;
            }
        }

        @Override
        public void onLibraryTransfer(final BleDevice device, int result) {
            switch (result) {
                case 0:
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            messageView.setText(R.string.failed_lib_upload);
                            handler.sendEmptyMessageDelayed(MSG_UPDATE_FAILED, 2000);
                        }
                    });
                    break;
                case 1:
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressBar.setProgress(100);
                            progressBar.setMax(100);
                            percentView.setText("100%");
                            FwUpdateDialog.this.device.onUploadFinished();
                        }
                    });
                    break;
                case 2:
                    final int percent = device.transfer.progress;
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressBar.setProgress(percent);
                            progressBar.setMax(100);
                            percentView.setText(percent + "%");
                        }
                    });
                    break;
            }
        }

        @Override
        public void onLibraryVerify(final int deviceCrc) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (libData != null) {
                        int libCrc = CrcUtils.calculate(libData);
                        if (deviceCrc == libCrc) {
                            state = UpdateState.LIB_COMPLETE;
                            messageView.setText(R.string.alert_lib_download_complete);
                            handler.sendEmptyMessageDelayed(MSG_LIB_COMPLETE, 0);
                        } else {
                            messageView.setText(R.string.failed_lib_upload);
                            handler.sendEmptyMessageDelayed(MSG_UPDATE_FAILED, 2000);
                        }
                    }
                }
            });
        }
    };

    /**
     * Called by FwDownloadCallback once fw.bin is saved; loads the file and hands it to
     * writeFirmware. A read error or ScanException becomes transfer result 0, which leads to
     * MSG_UPDATE_FAILED.
     */
    public final void uploadFirmware() {
        byte[] fwData = null;
        state = UpdateState.FW_DOWNLOAD;
        try (FileInputStream inputStream = new FileInputStream(new File(activity.getFilesDir(), "fw.bin"))) {
            int size = inputStream.available();
            fwData = new byte[size];
            inputStream.read(fwData);
        } catch (IOException e) {
            e.printStackTrace();
            transferCallback.onFirmwareTransfer(device, 0);
            // Keeps writeFirmware from running on a buffer that was not filled.
            return;
        }
        try {
            device.writeFirmware(fwData);
        } catch (ScanException e) {
            e.printStackTrace();
            transferCallback.onFirmwareTransfer(device, 0);
        }
    }

    /**
     * Resets the layout for the library step with the buttons hidden, then moves through LIB_READY
     * to LIB_DOWNLOAD and writes event.lib to the device. Reached from the constructor with
     * autoStart, or from MSG_START_LIB_UPLOAD after the device reconnects.
     */
    public final void uploadLibrary() {
        state = UpdateState.LIB_READY;
        titleView.setVisibility(View.VISIBLE);
        titleView.setText(R.string.alert_lib_download);
        messageView.setText(R.string.alert_lib_download_start);
        findViewById(R.id.ll_version).setVisibility(View.GONE);
        findViewById(R.id.ll_progress).setVisibility(View.VISIBLE);
        findViewById(R.id.tv_alert_message_sub).setVisibility(View.GONE);
        findViewById(R.id.tv_wait_stick).setVisibility(View.GONE);
        findViewById(R.id.bottom_buttons).setVisibility(View.GONE);

        percentView.setText("0%");
        progressBar.setProgress(0);

        bindCallbacks(device);

        state = UpdateState.LIB_DOWNLOAD;
        messageView.setText(R.string.alert_firmware_download_desc);

        try (FileInputStream inputStream = new FileInputStream(new File(activity.getFilesDir(), "event.lib"))) {
            int size = inputStream.available();
            libData = new byte[size];
            inputStream.read(libData);
        } catch (IOException e) {
            e.printStackTrace();
            // Reported like a device-side failure, so the dialog closes through MSG_UPDATE_FAILED
            // with event 4.
            transferCallback.onLibraryTransfer(device, 0);
            return;
        }
        try {
            device.writeLibrary(libData);
        } catch (ScanException e) {
            e.printStackTrace();
            transferCallback.onLibraryTransfer(device, 0);
        }
    }

    /**
     * Static entry point used by FwDownloadCallback after the download.
     */
    public static void startFirmwareUpload(FwUpdateDialog dialog) {
        dialog.uploadFirmware();
    }

    public static void startLibraryUpload(FwUpdateDialog dialog) {
        dialog.uploadLibrary();
    }

    /**
     * Splits the R.color.green resource into red, green and blue and sends them to the device with
     * a fourth argument of 0; FwUpdateHandler calls it 300 ms before the library upload.
     */
    public static void setGreenLight(FwUpdateDialog dialog) {
        int color = dialog.getContext().getResources().getColor(R.color.green);
        int r = Color.red(color);
        int g = Color.green(color);
        int b = Color.blue(color);
        dialog.device.setColor(r, g, b, 0);
    }

    public static void onWaitStick(FwUpdateDialog dialog) {
        dialog.showWaitStick();
    }

    /**
     * Sets only the button bar and the cancel button; the confirm button keeps its layout
     * visibility. (true, any) shows bar and cancel, (false, true) shows the bar without cancel, as
     * after a finished transfer, and (false, false) hides the bar.
     */
    public final void updateButtonVisibility(boolean showCancel, boolean showConfirm) {
        if (showCancel || showConfirm) {
            if (showCancel) {
                findViewById(R.id.bottom_buttons).setVisibility(View.VISIBLE);
                findViewById(R.id.tv_alert_cancel).setVisibility(View.VISIBLE);
            } else if (showConfirm) {
                findViewById(R.id.bottom_buttons).setVisibility(View.VISIBLE);
                findViewById(R.id.tv_alert_cancel).setVisibility(View.GONE);
            }
        } else {
            findViewById(R.id.bottom_buttons).setVisibility(View.GONE);
        }
    }
}
