/*
 * Scans for a stick over Bluetooth LE, connects to it and then opens the pairing screen. On start
 * it drops any existing stick connection, checks location permission and the location setting, and
 * then scans. The scan listener records each found device by address. It connects to the device
 * whose address came from a "TXT_" QR code, or to any device reporting rssi above -40. The connect
 * steps run as handler messages: a connect message starts the attempt and a 20 s timeout, and
 * DeviceConnectListener posts success or failure back. Success opens PairingFragment with the
 * connected device.
 */
package app.ticket.ui;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.bluetooth.model.BleDevice;
import app.bluetooth.model.ScanResultItem;
import app.bluetooth.listener.ScanListener;
import app.util.DensityUtils;
import app.ble.BleManager;
import app.ble.BluetoothHelper;
import app.ticket.main.model.ConcertInfo;
import app.ticket.main.model.ConcertState;
import app.fragment.FragmentNavigator;

import com.raltebex.txtapp.R;
import com.raltebex.txtapp.activity.MainActivity;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskExecutors;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DeviceScanFragment extends BaseFragment implements View.OnClickListener, MainActivity.ResultListener {
    // 블루트스 디바이스(스틱) 스캐너
    public BluetoothHelper scanner;
    // 스캔된 스틱 목록 (주소별)
    public HashMap<String, ScanResultItem> devicesByAddress = new HashMap<>();
    // 페어링 화면에 넘길 설정
    public ConcertInfo pairingConfig;
    // 스캔 할때 디바이스 한개만 목표로 해서 접속기능
    public String pendingAddress = null;
    // QR 스캔 결과 리스너
    public QrScanFragment.ResultListener qrResultListener = new QrScanFragment.ResultListener() {
        @Override
        public void onResult(int resultCode, String resultContent) {
            // QR 결과가 있으면, 이미 찾은 스틱은 바로 접속하고, 아니면 목표 디바이스를 찾기 위해서 스캐너를 시작한다.
            switch (resultCode) {
                // Only code 0 is handled. A cancelled QR scan arrives with QrScanFragment's
                // default -1 and changes nothing here.
                case 0 : {
                    if (resultContent != null && resultContent.startsWith("TXT_")) {

                        // Drops the 4-character prefix, so "TXT_ABC" yields "ABC", which is then
                        // looked up as a device address.
                        String devId = resultContent.substring(4);

                        // A device already seen in this scan session is connected directly,
                        // without scanning again.
                        if (devicesByAddress.containsKey(devId)) {
                            ScanResultItem item = devicesByAddress.get(devId);
                            Message message = handler.obtainMessage(HANDLER_CONNECT_DEVICE, item);
                            handler.sendMessageDelayed(message, 100);
                        }
                        else
                        {
                            // The address is kept until scanListener sees a device with the same
                            // address.
                            pendingAddress = devId;
                            startScan();
                        }
                    } else {
                        DensityUtils.showToast(getContext(), R.string.tx_not_found_stick);
                    }
                }
                break;
            }
        }
    };

    // 접속할 스틱
    public BleDevice device;
    /**
     * The first four codes are handler message types. The 2000x codes tag the permission and
     * activity results that come back to this fragment.
     */
    static final int HANDLER_CONNECT_DEVICE = 100;
    static final int HANDLER_CONNECT_SUCCESSED = 101;
    static final int HANDLER_CONNECT_TIMEOUT = 102;
    static final int HANDLER_CONNECT_FAILED = 103;
    static final int REQUEST_LOCATION_PERMISSIONS = 20000;
    static final int REQUEST_QR_CAMERA = 20001;
    static final int REQUEST_CHECK_SETTINGS = 20002;
    static final int REQUEST_ENABLE_BT = 20003;
    /**
     * Created in onActivityCreated. The connect steps and the delayed scan start all go through
     * it, so onDestroyView can cancel them in one call.
     */
    public Handler handler;

    /**
     * 스캐너로부터 장치가 스캐너 범위에 들어왔다는 통지를 받았을때 처리.
     * 멤버 변수의 pendingAddress 와 일치하거나 신호가 강한(rssi > -40) 스틱이면 접속한다.
     */
    public ScanListener scanListener = new ScanListener() {
        @Override
        public void onDeviceFound(ScanResultItem item, int rssi) {
            // Stored by address, and overwritten on repeats, so a later QR result can connect
            // without a new scan.
            devicesByAddress.put(item.device.getAddress(), item);
            // Both branches do the same thing and differ only in which device is chosen. A device
            // at rssi -35 is taken even while another QR address is pending, because the else
            // branch does not check pendingAddress.
            boolean exist = pendingAddress != null && pendingAddress.equals(item.device.getAddress());
            if (exist) {
                // Cleared before connecting, so a later report for the same address does not start
                // a second connect.
                pendingAddress = null;
                hideLoading();
                // The helper's stopScan() is called before every connect attempt. startScan uses
                // the same call on a scan that is still running.
                BluetoothHelper.getInstance(getActivity()).stopScan();
                Message message = handler.obtainMessage(HANDLER_CONNECT_DEVICE, item);
                handler.sendMessageDelayed(message, 100);
            }
            else if (rssi > -40) {
                pendingAddress = null;
                hideLoading();
                BluetoothHelper.getInstance(getActivity()).stopScan();
                Message message = handler.obtainMessage(HANDLER_CONNECT_DEVICE, item);
                handler.sendMessageDelayed(message, 100);
            }
        }

        // Brings back the rescan and QR buttons, so the user can try again.
        @Override
        public void onScanTimeout() {
            hideLoading();
            DensityUtils.showToast(getContext(), R.string.tx_not_found_stick);
            setBottomButtonsVisible(true);
        }
    };

    /**
     * With this constructor pairingConfig stays null, and startConnection hands null to
     * PairingFragment.
     */
    public DeviceScanFragment() {
        super();
    }

    /**
     * The config is handed unchanged to PairingFragment in startConnection.
     */
    public DeviceScanFragment(ConcertInfo config) {
        this.pairingConfig = config;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflateContent(inflater, R.layout.fragment_pairing, container);
    }

    @Override
    public void onStickChanged(BleDevice device) {
        // ?? 필요한가?
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setTitle(ConcertState.title);
        setBackButtonVisible(true);
        scanner = BluetoothHelper.getInstance(getContext());
        // When the helper has no adapter, the existing connection is left as it is.
        if (scanner.bleAdapter != null) {
            // 스틱 스캔 전에는, 스틱에 미리 맺어 놓은 커넥션을 끊어야 한다.
            scanner.bleAdapter.disableAutoConnect();
            BleManager.getInstance().disconnect();
        }

        // 버튼 관리
        this.getView().findViewById(R.id.btn_rescan).setOnClickListener(this);
        this.getView().findViewById(R.id.btn_qrcode).setOnClickListener(this);
        // Hidden until a scan or connection attempt ends in a timeout, a failure or a connection.
        this.getView().findViewById(R.id.ll_bottom_buttons).setVisibility(View.GONE);

        // 핸들러 생성
        this.handler = new Handler() {
            @Override
            public void handleMessage(Message inputMessage) {
                switch (inputMessage.what) {
                    // Any earlier timeout is removed first, so a previous attempt's 20 s timer
                    // cannot fail this one.
                    case HANDLER_CONNECT_DEVICE: {
                        // 기존에 기다리던 타임아웃 요청 디바이스 제거
                        handler.removeMessages(HANDLER_CONNECT_TIMEOUT);

                        ScanResultItem item = (ScanResultItem) inputMessage.obj;
                        // 접속 스틱에 대한 기본 정보 설정
                        DeviceScanFragment.this.showLoading();
                        // The timeout is posted before connect(), so an attempt that never reports
                        // back still ends in the failure branch after 20 s.
                        handler.sendEmptyMessageDelayed(HANDLER_CONNECT_TIMEOUT, 20000);
                        // Replaces the previous value of the device field. A scan item found twice
                        // yields two separate BleDevice objects.
                        DeviceScanFragment.this.device = new BleDevice(item.device, item.scanRecord, item.rssi);
                        // 접속 결과 리스너 설정
                        DeviceScanFragment.this.device.connectListener = new DeviceConnectListener(DeviceScanFragment.this);
                        // 접속
                        DeviceScanFragment.this.device.connect(getContext());
                    }
                    break;

                    // Removing the timeout stops a late timeout from showing a failure toast after
                    // pairing has opened.
                    case HANDLER_CONNECT_SUCCESSED: {
                        DeviceScanFragment.this.hideLoading();
                        handler.removeMessages(HANDLER_CONNECT_TIMEOUT);
                        startConnection();
                    }
                    break;

                    // A timeout and a reported failure get the same toast and the same button
                    // reset. Removing the timeout covers the case where the failure arrives first.
                    case HANDLER_CONNECT_TIMEOUT:
                    case HANDLER_CONNECT_FAILED: {
                        handler.removeMessages(HANDLER_CONNECT_TIMEOUT);
                        DeviceScanFragment.this.hideLoading();

                        DensityUtils.showToast(getContext(), R.string.failed_connect_stick);

                        setBottomButtonsVisible(true);
                    }
                    break;
                }
            }
        };

        // 액티비티 리스너 등록
        ((MainActivity) getActivity()).addResultListener(this);
        // 통계관리
        FirebaseAnalytics.getInstance(getContext()).setCurrentScreen(getActivity(), "device_scan", null);
        // 위치 권한
        String[] permissions = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
        // 권한확인
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Only permissions not yet granted are requested. If any are missing, setup stops here
            // and continues in onRequestPermissionsResult under REQUEST_LOCATION_PERMISSIONS.
            List<String> permissionsNeeded = new ArrayList<String>();
            for (int i = 0; i < permissions.length; i++) {
                if (ContextCompat.checkSelfPermission(getContext(), permissions[i]) != PackageManager.PERMISSION_GRANTED) {
                    permissionsNeeded.add(permissions[i]);
                }
            }

            if (!permissionsNeeded.isEmpty()) {
                requestPermissions(permissionsNeeded.toArray(new String[permissionsNeeded.size()]), REQUEST_LOCATION_PERMISSIONS);
                return;
            }
        }
        // 바로 위치 설정 확인
        if (checkLocationEnabled()) {
            // 바로 스캔 시작
            startScan();
        }
    }

    /**
     * Returns true when location is on. Otherwise it starts an asynchronous settings check and
     * returns false. A scan then starts only when the resolution dialog opened by
     * ResolutionFailureListener returns a non-cancel result to onActivityResult.
     */
    public final boolean checkLocationEnabled() {
        LocationManager lm = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
        boolean locationEnabled = false;
        // LocationManager.isLocationEnabled exists from API 28. Older versions count location as
        // on when either the network or the GPS provider is enabled.
        if (Build.VERSION.SDK_INT >= 28) {
            locationEnabled = lm.isLocationEnabled();
        }
        else {
            locationEnabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER) || lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        }

        if (!locationEnabled) {
            LocationRequest locationRequest = new LocationRequest();
            // 102 = PRIORITY_BALANCED_POWER_ACCURACY
            locationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);

            ArrayList<LocationRequest> requests = new ArrayList<>();
            requests.add(locationRequest);

            // 위치 설정 확인 요청
            LocationSettingsRequest settingsRequest = new LocationSettingsRequest.Builder().addAllLocationRequests(requests).build();
            Task<LocationSettingsResponse> task = LocationServices.getSettingsClient(getContext()).checkLocationSettings(settingsRequest);

            // The success listener runs on the task's default executor and the failure listener on
            // the main thread. LocationResultCallback does nothing with the response.
            task.addOnSuccessListener(new LocationResultCallback(DeviceScanFragment.this));
            ResolutionFailureListener failureListener = new ResolutionFailureListener(DeviceScanFragment.this);
            task.addOnFailureListener(TaskExecutors.MAIN_THREAD, failureListener);

            return false;
        }
        return true;
    }

    /**
     * Hides the buttons, then scans only when ensureEnabled returns true. If it returns false,
     * nothing starts here, but a REQUEST_ENABLE_BT result other than cancel calls this again.
     */
    public final void startScan() {
        this.getView().findViewById(R.id.ll_bottom_buttons).setVisibility(View.GONE);
        final BluetoothHelper scanner = BluetoothHelper.getInstance(getActivity());

        // When Bluetooth is not yet on, nothing more happens here. The REQUEST_ENABLE_BT branch of
        // onActivityResult calls this method again.
        if (scanner.ensureEnabled(getActivity(), REQUEST_ENABLE_BT)) {

            if (scanner.bleAdapter.isScanning) {
                scanner.stopScan();
            }

            // The loading view is hidden by scanListener when a device is chosen or the scan times
            // out.
            showLoading();
            // The scan is sent 500 ms later, after any running scan was stopped above, on this
            // screen's handler, so leaving the screen first cancels it.
            handler.postDelayed(new java.lang.Runnable() {
                @Override
                public void run() {
                    scanner.startScan(scanListener);
                }
            }, 500);
        }
    }

    /**
     * 버튼 클릭 처리
     */
    @Override
    public void onClick(final View v) {
        switch(v.getId()) {
            // 다시스캔
            case R.id.btn_rescan :
                // Both buttons clear pendingAddress first, so an address from an earlier QR code
                // no longer picks the device.
                FragmentNavigator.disableViewTemporarily(v);
                this.pendingAddress = null;
                startScan();
                break;

            // QR 코드 스캔
            case R.id.btn_qrcode :
                FragmentNavigator.disableViewTemporarily(v);
                this.pendingAddress = null;

                // When this returns false, the QR screen can still open from
                // onRequestPermissionsResult under REQUEST_QR_CAMERA once the camera is granted.
                if (DensityUtils.checkPermission(this, Manifest.permission.CAMERA, REQUEST_QR_CAMERA)) {
                    FragmentNavigator.addFragment(v, this, new QrScanFragment(QrScanFragment.TYPE_COMMAND, qrResultListener));
                }
                break;

        }
    }

    /**
     * 하단 버튼 전부 숨김 / 보여줌
     */
    public final void setBottomButtonsVisible(final boolean visible) {
        // getView() is null after the view is destroyed. The delayed call in startConnection can
        // run then, and the resulting exception is caught here.
        try {
            if (visible) {
                this.getView().findViewById(R.id.ll_bottom_buttons).setVisibility(View.VISIBLE);
            } else {
                this.getView().findViewById(R.id.ll_bottom_buttons).setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pending scans, connects and timeouts end with the screen; a stick not handed on to
        // pairing is let go.
        handler.removeCallbacksAndMessages(null);
        // Compared by reference: a device that became BleManager's stick is kept connected for the
        // later screens.
        if (device != null && device != BleManager.getInstance().stick) {
            device.disconnect();
        }
        BluetoothHelper.getInstance(getActivity()).stopScan();
        ((MainActivity) getActivity()).removeResultListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * The location-settings result and the Bluetooth-enable result share this handling. Cancel
     * leaves the screen; any other result retries startScan, which checks Bluetooth again.
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        switch (requestCode) {
            case REQUEST_CHECK_SETTINGS:
            case REQUEST_ENABLE_BT:
                if (resultCode == Activity.RESULT_CANCELED) {
                    try {
                        getParentFragmentManager().popBackStack();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return;
                }
                startScan();
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permission, int[] grantResult) {
        switch (requestCode) {
            case REQUEST_QR_CAMERA:
                // If request is cancelled, the result arrays are empty.
                if (permission != null && permission.length > 0 && permission[0].equals(Manifest.permission.CAMERA)) {
                    // grantResult[0] is read only after the permission array has been checked as
                    // non-empty.
                    if (grantResult[0] == PackageManager.PERMISSION_GRANTED) {
                        FragmentNavigator.addFragment(null, this, new QrScanFragment(QrScanFragment.TYPE_COMMAND, qrResultListener));
                    }
                }
                break;

            case REQUEST_LOCATION_PERMISSIONS:
                boolean fine = true;
                // An empty result, which the platform returns when the request is interrupted,
                // leaves fine true, so the code goes on to the location check.
                if (grantResult.length > 0) {
                    for (int i = 0; i < permission.length; i++) {
                        if (grantResult[i] != PackageManager.PERMISSION_GRANTED) {
                            fine = false;
                            ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), permission[i]);
                        }
                    }
                }
                if (fine) {
                    if (checkLocationEnabled()) {
                        // 정상동작시, 스캔 시작
                        startScan();
                    }
                } else {
                    // Any denied location permission calls getParentFragmentManager().popBackStack() instead of scanning.
                    getParentFragmentManager().popBackStack();
                }
                break;
        }
    }

    /**
     * The pairing flag is true only when ConcertState.mode is 1. Any exception from adding the
     * fragment is caught and printed, and then the buttons are not re-shown.
     */
    public final void startConnection() {
        try {
            FragmentNavigator.addFragment(null, this, new PairingFragment(this.device, ConcertState.mode == 1, this.pairingConfig));
            // 버튼 관련 처리
            Handler handler = new Handler();
            handler.postDelayed(new java.lang.Runnable() {
                @Override
                public void run() {
                    setBottomButtonsVisible(true);
                }
            }, 100);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
