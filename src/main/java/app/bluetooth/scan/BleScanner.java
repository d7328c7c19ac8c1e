/*
 * Wraps Android BLE scanning with a 20-second timeout and remembers one registered device in
 * preferences. init must run after appContext is set; it loads preferences, checks for BLE, and
 * builds the timeout Handler, the LE scanner and low-latency settings. startScan calls init when
 * not ready, clears results, posts message 100, and starts a name-filtered scan whose callback
 * appends each hit and notifies the listener. stopScan, or the timeout message, ends it.
 * registerDevice stores a MAC address that getRegisteredDevice later matches against bonded
 * devices.
 */
package app.bluetooth.scan;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import app.bluetooth.listener.ScanListener;
import app.bluetooth.model.BleDevice;
import app.bluetooth.model.Preferences;
import app.bluetooth.model.ScanException;
import app.bluetooth.model.ScanResultItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class BleScanner {

    public static BleScanner instance = null;

    /**
     * Must be assigned before init, which reads preferences, package features and the Bluetooth
     * service from it.
     */
    public static Context appContext;

    public static BluetoothAdapter bluetoothAdapter = null;

    public BluetoothLeScanner leScanner = null;

    /**
     * Created in init and shared by every instance because it is static; it delivers the scan
     * timeout message.
     */
    public static Handler handler = null;

    public ScanSettings scanSettings = null;

    /**
     * Cleared at each startScan; a device that advertises repeatedly is added once per report.
     */
    public List<ScanResultItem> scanResults = new ArrayList<>();
    /**
     * Acts as a cache: registerDevice leaves exactly one entry, and getRegisteredDevice returns
     * the last one.
     */
    public List<BleDevice> registeredDevices = new ArrayList<>();

    public String[] deviceNameFilters;
    /**
     * Blocks a second startScan and makes stopScan do nothing when idle.
     */
    public boolean isScanning = false;
    public ScanListener listener = null;
    public static Preferences preferences;


    public ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            super.onScanResult(callbackType, result);

            ScanResultItem item = new ScanResultItem(result.getDevice(), result.getRssi(), result.getScanRecord().getBytes());

            // The listener runs before the item is appended, so scanResults does not yet hold it
            // during the call.
            if(listener != null) {
                listener.onDeviceFound(item, result.getRssi());
            }

            scanResults.add(item);
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            super.onBatchScanResults(results);
        }

        @Override
        public void onScanFailed(int errorCode) {
            super.onScanFailed(errorCode);
        }
    };

    public BleScanner() {
        // Legacy scan callback; created but never registered.
        new BluetoothAdapter.LeScanCallback() {
            @Override
            @SuppressLint("MissingPermission")
            public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
                for(String name :deviceNameFilters) {
                    if(name.equals(device.getName())) {
                        Log.d("Yes","device : " + device.getName() + ", rssi : " + rssi) ;
                        if(listener != null) {
                            listener.onDeviceFound(new ScanResultItem(device, rssi, scanRecord), rssi);
                        }

                        scanResults.add(new ScanResultItem(device, rssi, scanRecord));
                    }
                }
            }
        } ;
    }

    //----------------------------------------------------------------------------------------------
    // BLE 장치 검색
    //----------------------------------------------------------------------------------------------

    @SuppressLint("MissingPermission")
    public void startScan(String[] deviceNameFilters) throws ScanException{

        // Each init call replaces preferences and the handler.
        if(!isReady()) {
            init();
        }
        // Still not ready while Bluetooth is off: there is no LE scanner to start.
        if(!isReady()) {
            throw new ScanException("bluetooth is off");
        }

        if(isScanning) {
            throw new ScanException("현재 스캐닝 중입니다.") ;
        }

        // Message 100 fires after 20000 ms unless stopScan removes it first.
        scanResults.clear();
        handler.sendEmptyMessageDelayed(100, 20000L) ;
        isScanning = true;

        // An empty list, used when deviceNameFilters is null, reports every device; with several
        // names, a device matching any one of them is reported.
        List<ScanFilter> filters = new ArrayList<>();

        if (deviceNameFilters != null) {
            for(String deviceName : deviceNameFilters) {
                ScanFilter filter = new ScanFilter.Builder().setDeviceName(deviceName).build();
                filters.add(filter);
            }

        }

        leScanner.startScan(filters, scanSettings, scanCallback);

    }

    @SuppressLint("MissingPermission")
    public void stopScan() {
        if(isScanning == true) {
            isScanning = false;
            // Removing the pending message keeps a manual stop from later firing onScanTimeout.
            handler.removeMessages(100) ;
            leScanner.stopScan(scanCallback);
        }
    }

    /**
     * 페어링된 장치 중 자동 연결하려는 BLE 장치가 있는지 여부
     */
    public boolean isAutoConnectEnabled() {
        return preferences.getBoolean("PREF_USE_AUTO_CONNECT", false);
    }


    /**
     * 페어링된 장치중 자동 연결하려는 장치가 있는지 확인한다.
     */
    @SuppressLint("MissingPermission")
    public BleDevice getRegisteredDevice() {
        Log.e("Yes", "getRegisteredYesDevice()");
        // The cached entry is returned without checking that it is still bonded.
        if(registeredDevices.size() > 0) {
            return registeredDevices.get(registeredDevices.size()-1);
        }

        // Needs bluetoothAdapter and preferences from a completed init.
        Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();

        if (pairedDevices.size() > 0) {
            for (BluetoothDevice device : pairedDevices) {
                Log.d("Mac Addresses", "are:  " + bluetoothAdapter.getRemoteDevice(device.getAddress()));

                // The first bonded device whose address equals the stored one is cached and
                // returned.
                if(device.getAddress().equals(preferences.getString("PREF_REGISTERED_MAC_ADDRESS", ""))) {
                    BleDevice bleDevice = new BleDevice(device, null, 0);
                    registeredDevices.add(bleDevice);
                    return bleDevice;
                }
            }
        }
        // Reached when no address is stored or the stored device is no longer bonded.
        return null;
    }

    /**
     * BLE 장치를 등록하고, 자동 재연결 여부를 활성화 한다.
     */
    public void registerDevice(BleDevice bleDevice) {

        // Replaces any earlier registration, both in preferences and in the cache.
        preferences.putString("PREF_REGISTERED_MAC_ADDRESS", bleDevice.address);
        preferences.putBoolean("PREF_USE_AUTO_CONNECT", true);

        registeredDevices.clear();
        registeredDevices.add(bleDevice);
    }

    /**
     * 등록된 BLE 장치와의 자동 페어링을 비 활성화 한다.
     */
    public void disableAutoConnect() {
        // The stored MAC address stays, so getRegisteredDevice can still find the bonded device
        // afterwards.
        preferences.putBoolean("PREF_USE_AUTO_CONNECT", false);

        registeredDevices.clear();
    }

    //----------------------------------------------------------------------------------------------
    // 초기화 메소드들
    //----------------------------------------------------------------------------------------------

    @SuppressLint("MissingPermission")
    public boolean isBluetoothEnabled() {
        return bluetoothAdapter.isEnabled();
    }

    public final boolean isReady() {
        // Android returns no LE scanner while Bluetooth is off, so leScanner stays null and this
        // stays false.
        return !((bluetoothAdapter == null) || (leScanner == null));
    }


    public final void init() {

        // Created before the feature checks, so the preference methods work even without BLE
        // support.
        preferences =  new Preferences(appContext);

        // 블루투스 사용이 가능한 기기인지 확인한다.
        boolean hasBluetooth = appContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
        if(!hasBluetooth) {
            // Returning early leaves leScanner null, so isReady stays false.
            return;
        }

        BluetoothManager bluetoothManager = (BluetoothManager)appContext.getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = bluetoothManager.getAdapter();
        if(bluetoothAdapter == null) {
            return;
        }

        // The no-argument Handler binds to the calling thread's Looper, so init must run on a
        // thread that has one, such as the main thread.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 100 :
                        // Stopping first means isScanning is already false when the listener hears
                        // of the timeout.
                        stopScan();

                        if(listener != null) {
                            listener.onScanTimeout();
                        }

                        break;
                }
            }
        };

        leScanner = bluetoothAdapter.getBluetoothLeScanner();
        // Low latency with a report delay of 0 delivers each result at once through onScanResult.
        scanSettings = (new ScanSettings.Builder())
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                .setReportDelay(0L).build();

    }


}
