/*
 * Wraps the shared BleScanner: the constructor creates and initialises it once, startScan and
 * stopScan attach a listener and run a filtered scan, and the rest query Bluetooth state and the
 * registered device.
 */
package app.ble;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import app.bluetooth.model.ScanException;
import app.bluetooth.listener.ScanListener;
import app.bluetooth.model.BleDevice;
import app.bluetooth.scan.BleScanner;

public class BluetoothHelper {
    public static BluetoothHelper instance;

    public BleScanner bleAdapter = null;

    public BluetoothHelper(Context context) {
        // appContext is set only when the scanner is first created; a context passed on a later
        // call is ignored.
        if (BleScanner.instance == null) {
            BleScanner.instance = new BleScanner();
            BleScanner.appContext = context;
        }

        // Initialises the scanner if it is not ready, whether it was just created or already
        // existed.
        if (!BleScanner.instance.isReady()) {
            BleScanner.instance.init();
        }

        this.bleAdapter = BleScanner.instance;
    }

    public void startScan(ScanListener listener) {
        if (this.bleAdapter == null) {
            return;
        }

        // Set before the scan starts so the first results reach it; only one listener is kept at a
        // time.
        this.bleAdapter.listener = listener;
        try {
            // The scan is filtered by one fixed string; a ScanException is only printed, and the
            // caller gets no signal.
            this.bleAdapter.startScan(new String[]{"0120IP"});
        } catch (ScanException e) {
            e.printStackTrace();
        }
    }

    public void stopScan() {
        if (this.bleAdapter == null) {
            return;
        }
        // The listener is cleared before stopping, so results arriving during the stop are not
        // delivered.
        this.bleAdapter.listener = null;
        this.bleAdapter.stopScan();
    }

    /**
     * The context is used only by the first call, which builds the helper.
     */
    public static synchronized BluetoothHelper getInstance(Context context) {
        BluetoothHelper bluetoothHelper;
        synchronized (BluetoothHelper.class) {
            if (instance == null) {
                instance = new BluetoothHelper(context);
            }
            bluetoothHelper = instance;
        }
        return bluetoothHelper;
    }

    /**
     * Returns the device the scanner has registered, or null when no scanner is set.
     */
    public BleDevice getStick() {
        if (this.bleAdapter != null) {
            return this.bleAdapter.getRegisteredDevice();
        }
        return null;
    }

    /**
     * Returns false only after launching the system enable request, whose answer arrives in the
     * activity's result callback under requestCode; an exception is printed and true is returned.
     */
    public boolean ensureEnabled(Activity activity, int requestCode) {
        try {
            if (!this.bleAdapter.isBluetoothEnabled()) {
                activity.startActivityForResult(new Intent("android.bluetooth.adapter.action.REQUEST_ENABLE"), requestCode);
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    public boolean isAutoConnectEnabled() {
        return this.bleAdapter.isAutoConnectEnabled();
    }
}
