/*
 * Hosts the app's fragment screens, a slide-in side menu and the Bluetooth glue for the stick.
 * onCreate hands this activity to the shared BleManager, asks BluetoothHelper to enable Bluetooth
 * with request code 10000, shows MainMenuFragment, and registers a receiver for adapter and bond
 * broadcasts, which onDestroy unregisters. The receiver keeps bondingAddresses in step with bond
 * broadcasts; isBonding and requestBond read that list, and bond states are passed to the
 * registered bond listener. Menu clicks and loadEvents navigate through FragmentNavigator, and
 * loadEvents fills ConcertState with the fetched concerts before proceedWithSelection picks the
 * next screen.
 */
package com.raltebex.txtapp.activity;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentTransaction;

import app.ticket.ui.BatteryFragment;
import app.ticket.ui.ColorPickerFragment;
import app.ticket.ui.ConcertListFragment;
import app.ticket.ui.DeviceScanFragment;
import app.ticket.ui.LanguageFragment;
import app.ticket.ui.MainMenuFragment;
import app.ticket.ui.OtaFragment;
import app.ticket.ui.PairingFragment;
import app.ticket.ui.SeatConfirmFragment;
import app.ticket.ui.TermsFragment;
import app.ticket.ui.BaseFragment;
import app.ui.activity.BaseActivity;
import app.fragment.FragmentNavigator;
import app.fragment.GlobalPrefs;
import app.ble.BleManager;
import app.ble.BluetoothHelper;
import app.ble.StickHandler;
import app.bluetooth.model.BleDevice;
import app.util.DensityUtils;
import app.ticket.main.model.ConcertInfo;
import app.ticket.main.model.ConcertState;
import app.network.JsonTask;
import app.network.RequestCallback;

import com.raltebex.txtapp.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Set in onCreate; onResume and onActivityResult use it without a null check, so they rely on
     * onCreate having run first, which the activity lifecycle provides.
     */
    public BluetoothHelper bluetoothHelper;
    /**
     * Filled by fragments through addResultListener and removeResultListener; onActivityResult
     * passes every result whose request code is not 10000 to each entry.
     */
    public ArrayList<ResultListener> resultListeners = new ArrayList<>();
    /**
     * Set through setBondListener; the receiver casts it to PairingFragment to deliver bond states
     * and skips delivery while it is null.
     */
    public BondListener bondListener = null;
    /**
     * backPressedOnce opens a two-second window in which a second back press exits; seatMode is
     * stored by loadEvents and read by proceedWithSelection; menuOpen records whether openMenu or
     * closeMenu ran last.
     */
    public boolean backPressedOnce=false,seatMode=false,menuOpen=false;
    /**
     * Addresses seen entering BOND_BONDING and not yet bonded or unbonded; every access
     * synchronizes on the list itself, both in the receiver and in isBonding.
     */
    public ArrayList<String> bondingAddresses=new ArrayList<>();

    public final BroadcastReceiver bluetoothReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                // Both STATE_OFF and STATE_ON show an alert whose button pops every fragment; the
                // transitional TURNING_ON and TURNING_OFF states match no case and do nothing.
                switch (state) {
                    case BluetoothAdapter.STATE_OFF:
                        DensityUtils.showAlert(MainActivity.this, R.string.dia_toast_ble_disable, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                FragmentNavigator.popAllFragments(MainActivity.this);
                            }
                        });
                        break;
                    case BluetoothAdapter.STATE_ON:
                        DensityUtils.showAlert(MainActivity.this, R.string.dia_toast_ble_enable, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                FragmentNavigator.popAllFragments(MainActivity.this);
                            }
                        });
                        break;
                }
            } else if (action.equals(BluetoothDevice.ACTION_PAIRING_REQUEST)) {
                try {
                    BluetoothDevice btDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (action.equals(BluetoothDevice.ACTION_BOND_STATE_CHANGED)) {
                final BluetoothDevice btDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // Only bond changes for devices named exactly "0120IP" are tracked; devices
                // reporting no name are ignored as well.
                if (btDevice.getName() == null || !btDevice.getName().equals("0120IP"))
                    return;

                final int state = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.ERROR);
                final int prevState = intent.getIntExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, BluetoothDevice.ERROR);

                // Each branch also requires state != prevState, so a broadcast repeating the
                // previous state changes nothing. Example: BONDING to BONDED removes the address,
                // so a later requestBond is stopped by isBondedDevice instead.
                if (state == BluetoothDevice.BOND_BONDED && state != prevState) {
                    synchronized (bondingAddresses) {
                        bondingAddresses.remove(btDevice.getAddress());
                    }
                    if (bondListener != null)
                        ((PairingFragment)bondListener).onBondStateChanged(state);
                } else if (state == BluetoothDevice.BOND_BONDING && state != prevState) {
                    // The contains check keeps one entry per address even if BONDING is reported
                    // more than once.
                    synchronized (bondingAddresses) {
                        if (!bondingAddresses.contains(btDevice.getAddress()))
                            bondingAddresses.add(btDevice.getAddress());
                    }
                    if (bondListener != null)
                        ((PairingFragment)bondListener).onBondStateChanged(state);
                } else if(state == BluetoothDevice.BOND_NONE && state != prevState) {
                    synchronized (bondingAddresses) {
                        bondingAddresses.remove(btDevice.getAddress());
                    }
                    if (bondListener != null)
                        ((PairingFragment)bondListener).onBondStateChanged(state);
                }
            }
        }
    };

    @Override
    public void onBackPressed() {
        // Back handling runs in priority order: the current fragment may consume it, then the back
        // stack pops, then an open menu closes, and only then does the double-press exit apply.
        BaseFragment baseFragment = (BaseFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_layout);
        if(baseFragment!=null && baseFragment.handleBackPressed())
            return;

        if(getSupportFragmentManager().getBackStackEntryCount() > 0)
            super.onBackPressed();
        else if(isMenuOpen())
            closeMenu();
        else if(backPressedOnce)
            super.onBackPressed();
        else {
            backPressedOnce = true;
            Toast.makeText(this, R.string.main_backpress_toast, Toast.LENGTH_SHORT).show();
            // The no-argument Handler posts to the current thread's looper; resetting the flag
            // after 2000 ms means the exit press must follow within two seconds.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    backPressedOnce = false;
                }
            }, 2000);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);
        setStatusBarColor(Color.LTGRAY);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // The BleManager singleton is given this activity, the application context and a new
        // StickHandler, so a recreated activity overwrites these fields.
        BleManager manager = BleManager.getInstance();
        manager.activity = this;
        manager.context = getApplicationContext();
        manager.handler = new StickHandler(manager);

        bluetoothHelper = BluetoothHelper.getInstance(getApplicationContext());
        // 10000 is the request code that onActivityResult treats as the enable result.
        bluetoothHelper.ensureEnabled(this, 10000);

        // replace without addToBackStack makes the main menu the base screen, so the back stack
        // count is zero there, which onBackPressed relies on.
        FragmentTransaction mainFrTransaction = getSupportFragmentManager().beginTransaction();
        mainFrTransaction.replace(R.id.fragment_layout, new MainMenuFragment(), null);
        mainFrTransaction.commit();

        findViewById(R.id.fl_menu_dim).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeMenu();
            }
        });

        int[] menuIds=new int[] {R.id.menu_home,R.id.menu_seat,R.id.menu_stick,R.id.menu_terms,R.id.menu_lang};
        for(int menuId: menuIds)
            findViewById(menuId).setOnClickListener(this);
        // With DEV_MODE set to "1", two extra entries get ids 30000 + i; onClick subtracts 30000,
        // so index 0 opens OtaFragment(2) and index 1 opens OtaFragment(1).
        if(GlobalPrefs.getString(this, "DEV_MODE").equals("1")) {
            String[] devMenus = {"LIBRARY TEST", "OTA TEST"};
            for(int i = 0; i < devMenus.length; i++) {
                TextView devMenu = (TextView) getLayoutInflater().inflate(R.layout.item_language, (ViewGroup) findViewById(R.id.ll_menu), false);
                devMenu.setId(30000 + i);
                devMenu.setText(devMenus[i]);
                devMenu.setOnClickListener(this);
                ((ViewGroup) findViewById(R.id.ll_menu)).addView(devMenu);
            }
        }

        // Registered here and unregistered in onDestroy, so the receiver lives exactly as long as
        // the activity.
        IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        filter.addAction(BluetoothDevice.ACTION_PAIRING_REQUEST);
        filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        registerReceiver(bluetoothReceiver, filter);
    }

    /**
     * Both request callbacks call this first; it hides the loading state of whatever fragment is
     * current when the response arrives.
     */
    public static void refreshFragment(MainActivity activity){
        BaseFragment baseFragment = (BaseFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_layout);
        if(baseFragment!=null)
            baseFragment.hideLoading();
    }

    @Override
    public void onResume() {
        super.onResume();

        // try to recover the stick session when returning to the app
        BleManager manager = BleManager.getInstance();
        // With auto-connect on and a saved stick, it is handed to the manager; a disconnected
        // stick is reconnected and a connected one refreshed. No saved stick returns early.
        if(bluetoothHelper.isAutoConnectEnabled()) {
            BleDevice stick = bluetoothHelper.getStick();
            if(stick == null)
                return;

            manager.setStick(stick);
            if(!manager.isStickConnected()) {
                // Reads the manager's stick field and connects it with the application context; a
                // null field skips the connect.
                BleDevice enabler = manager.stick;
                if(enabler != null)
                    enabler.connect(manager.context);
            } else
                manager.refresh();
        }
    }

    /**
     * An empty concert list only shows a toast. Otherwise mode 1 is set and, in seat mode, the
     * first concert with a stored seat opens its confirmation; if none has one, the concert list
     * opens.
     */
    public final void proceedWithSelection(){
        if(ConcertState.concerts.size()==0)
            DensityUtils.showToast(this, R.string.cv_selectconcertmode_toast);
        else {
            ConcertState.setMode(1);
            if (seatMode) {
                ArrayList<ConcertInfo> concerts = ConcertState.concerts;
                // loadEvents reverses the server order, so scanning from the end visits concerts
                // in the order the server sent them.
                for (int i = concerts.size() - 1; i >= 0; i--) {
                    ConcertInfo concert = concerts.get(i);
                    // Stored seats use key "SEAT_" + eventId and five slash-separated parts.
                    // Example: "3/1F/A/12/7" gives ticketIdx 3, floor "1F", area "A", row "12",
                    // seat "7".
                    String seatInfo = GlobalPrefs.getString(this, "SEAT_" + concert.eventId);
                    if (seatInfo != null && seatInfo.length() > 0) {
                        String[] arrSeatInfo = seatInfo.split("/");
                        concert.ticketIdx = Integer.parseInt(arrSeatInfo[0]);
                        concert.floor = arrSeatInfo[1];
                        concert.area = arrSeatInfo[2];
                        concert.row = arrSeatInfo[3];
                        concert.seat = arrSeatInfo[4];
                        // The return stops at the first concert with a seat, so at most one
                        // confirmation screen is added.
                        FragmentNavigator.addFragment(null, this, new SeatConfirmFragment(concert,seatMode));
                        return;
                    }
                }
            }
            FragmentNavigator.addFragment(null, this, new ConcertListFragment(ConcertState.concerts));
        }
    }

    public void loadEvents(boolean seatMode){
        this.seatMode=seatMode;

        BaseFragment baseFragment = (BaseFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_layout);
        // Calls setLoadingBlocking(false) on the current fragment before the request;
        // refreshFragment later calls hideLoading on the fragment current at response time.
        if(baseFragment!=null)
            baseFragment.setLoadingBlocking(false);

        JsonTask jsonTask=new JsonTask();
        jsonTask.callback= new RequestCallback() {
            @Override
            public void onSuccess(String content) {
                refreshFragment(MainActivity.this);
                // A null body only hides loading; no toast is shown and proceedWithSelection is
                // not called.
                if(content!=null){
                    try {
                        JSONObject returnData = new JSONObject(content);
                        int code=returnData.getInt("code");
                        // Code 200 with a non-empty data array replaces the list; an empty array
                        // keeps the previous list; 204 clears it; any other code leaves it
                        // unchanged. All of these then call proceedWithSelection, and a parse
                        // failure, such as a missing "code", shows the server error toast.
                        if(code==200){
                            JSONArray arrJson = returnData.getJSONArray("data");
                            if (arrJson != null && arrJson.length() > 0) {
                                ArrayList<ConcertInfo> concerts = new ArrayList<>();
                                for(int i=0;i<arrJson.length();i++) {
                                    JSONObject concertInfoJson = arrJson.getJSONObject(i);
                                    ConcertInfo concertInfo = ConcertInfo.fromJson(concertInfoJson,DensityUtils.getLanguage(MainActivity.this));
                                    concerts.add(concertInfo);
                                }
                                if(concerts.size()>0){
                                    // The list is reversed, then copied into ConcertState.concerts
                                    // with clear and addAll, so holders of that same list object,
                                    // such as ConcertListFragment, see the new contents.
                                    Collections.reverse(concerts);
                                    ConcertState.concerts.clear();
                                    ConcertState.concerts.addAll(concerts);
                                }
                            }
                        } else if(code==204)
                            ConcertState.concerts.clear();
                        proceedWithSelection();
                    } catch (Exception e) {
                        e.printStackTrace();
                        DensityUtils.showToast(MainActivity.this, R.string.alertdialog_server_errorcode_message);
                    }
                }
            }

            @Override
            public void onError(int statusCode,String message) {
                refreshFragment(MainActivity.this);
                // Status -2 gets the no-connection message; every other status gets the generic
                // server error message.
                if(statusCode==-2)
                    DensityUtils.showToast(MainActivity.this, R.string.alertdialog_server_error_noconnect_message);
                else
                    DensityUtils.showToast(MainActivity.this, R.string.alertdialog_server_errorcode_message);
            }
        };
        // The query values id 2 and day 50 are fixed, and an empty string is passed as the second
        // argument.
        jsonTask.execute(String.format("http://events.example:8080/api/events/view?id=%d&day=%d", 2, 50), "");
    }

    public void addResultListener(ResultListener resultListener){
        resultListeners.add(resultListener);
    }

    public void setBondListener(BondListener bondListener){
        this.bondListener=bondListener;
    }

    /**
     * Compares the address as an exact string against the adapter's bonded set; with no adapter it
     * reports false.
     */
    public boolean isBondedDevice(String address){
        BluetoothAdapter bluetoothAdapter = ((BluetoothManager) getSystemService(BLUETOOTH_SERVICE)).getAdapter();
        if(bluetoothAdapter==null)
            return false;

        Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
        if (pairedDevices.size() > 0) {
            for (BluetoothDevice device : pairedDevices) {
                if(device.getAddress().equals(address))
                    return true;
            }
        }
        return false;
    }

    /**
     * Asks the system to bond with the stick unless it is bonded or bonding; false when it did not ask.
     */
    public boolean requestBond(String address){
        // isBonding only knows addresses from broadcasts for devices named "0120IP", so for other
        // devices only the bonded check can stop a new request.
        if(isBondedDevice(address) || isBonding(address))
            return false;
        BluetoothAdapter bluetoothAdapter = ((BluetoothManager) getSystemService(BLUETOOTH_SERVICE)).getAdapter();
        // createBond returns false when the system does not start bonding, so the result also
        // reports that failure.
        return bluetoothAdapter != null && bluetoothAdapter.getRemoteDevice(address).createBond();
    }

    public void removeResultListener(ResultListener resultListener){
        resultListeners.remove(resultListener);
    }

    /**
     * Synchronized on the same list the receiver updates, so the check sees a consistent list.
     */
    public boolean isBonding(String address){
        synchronized (bondingAddresses) {
            return bondingAddresses.contains(address);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode == 10000){		// BLE enable result code
            // A cancelled enable request leaves the manager untouched.
            if(resultCode == RESULT_CANCELED)
                return;

            // try to recover bluetooth connection when returning
            BleManager manager = BleManager.getInstance();
            // Only the saved stick is handed to the manager here; onResume, which runs after this,
            // does the connect or refresh.
            if(bluetoothHelper.isAutoConnectEnabled()) {
                BleDevice stick = bluetoothHelper.getStick();
                if (stick != null)
                    manager.setStick(stick);
            }
        } else {
            // Every registered listener receives the result, treated as a DeviceScanFragment.
            for(DeviceScanFragment resultListener:(ArrayList<DeviceScanFragment>) (ArrayList) resultListeners)
                resultListener.onActivityResult(requestCode,resultCode,data);
            BaseFragment current = FragmentNavigator.getCurrentFragment(this);
            // Of the current fragments, only the main menu gets the result directly.
            if(current instanceof MainMenuFragment)
                current.onActivityResult(requestCode,resultCode,data);
        }
        // The superclass call comes last, after the listeners and the main menu have handled the
        // result.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View v) {
        // A click passes through all three switches: the first matches the fixed menu ids, the
        // second the developer entries at 30000 + index, and the third only id 35000, which just
        // closes the menu.
        switch(v.getId()){
            case R.id.menu_seat:
                closeMenu();
                loadEvents(true);
                break;
            case R.id.menu_stick:
                closeMenu();
                FragmentNavigator.popAllFragments(this);
                // The scan screen opens when auto-connect is off, no stick is saved, or the stick
                // is not connected; otherwise the battery screen opens, with mode 3.
                BleDevice ble = BluetoothHelper.getInstance(this).isAutoConnectEnabled() ? BluetoothHelper.getInstance(this).getStick() : null;
                boolean isConnect = ble == null || !ble.isConnected();
                ConcertState.setMode(3);

                FragmentNavigator.addFragment(v, this, isConnect ? new DeviceScanFragment() : new BatteryFragment());
                break;
            case R.id.menu_terms:
                closeMenu();
                FragmentNavigator.addFragment(v, this, new TermsFragment());
                break;
            case R.id.menu_home:
                closeMenu();
                FragmentNavigator.popAllFragments(this);
                break;
            case R.id.menu_lang:
                closeMenu();
                FragmentNavigator.addFragment(v, this, new LanguageFragment());
                break;
        }

        switch(v.getId()-30000) {
            case 0:
                closeMenu();
                FragmentNavigator.addFragment(v, this, new OtaFragment(2));
                break;
            case 1:
                closeMenu();
                FragmentNavigator.addFragment(v, this, new OtaFragment(1));
                break;
        }

        switch(v.getId()-35000) {
            case 0:
                closeMenu();
                break;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();		// always call super class's implementation
        // Unregistering here pairs with the registration in onCreate.
        unregisterReceiver(bluetoothReceiver);
    }

    public void closeMenu() {
        menuOpen=false;
        // menuOpen clears at once, but the dim layer is hidden only when the slide-out animation
        // ends, so it keeps taking taps until then.
        View ll = findViewById(R.id.ll_menu);

        Animation animSlideOutLeft = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.anim_slide_out_left);
        ll.startAnimation(animSlideOutLeft);
        animSlideOutLeft.setAnimationListener(new Animation.AnimationListener() {
            @Override public void onAnimationStart(Animation animation) {}
            @Override public void onAnimationRepeat(Animation animation) {}
            @Override public void onAnimationEnd(Animation animation) {
                findViewById(R.id.fl_menu_dim).setVisibility(View.GONE);
            }
        });
    }

    public void goHome(){
        FragmentNavigator.popAllFragments(this);
    }

    /**
     * Uses the same connection test as the stick menu entry, but sets mode 2 and opens the color
     * picker when the stick is connected.
     */
    public void openBleScreen(){
        FragmentNavigator.popAllFragments(this);
        BleDevice ble = BluetoothHelper.getInstance(this).isAutoConnectEnabled() ? BluetoothHelper.getInstance(this).getStick() : null;
        boolean isConnect = ble == null || !ble.isConnected();
        ConcertState.setMode(2);
        FragmentNavigator.addFragment(null, this, isConnect ? new DeviceScanFragment() : new ColorPickerFragment());
    }

    public boolean isMenuOpen(){
        return menuOpen;
    }

    /**
     * The dim layer is shown first, so a tap outside the sliding menu reaches its listener and
     * closes the menu.
     */
    public void openMenu(){
        menuOpen=true;
        findViewById(R.id.fl_menu_dim).setVisibility(View.VISIBLE);
        View ll = findViewById(R.id.ll_menu);

        Animation animSlideInLeft = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.anim_slide_in_left);
        ll.startAnimation(animSlideInLeft);
    }

    /**
     * Declares no methods; the receiver casts the registered listener to PairingFragment to
     * deliver bond states.
     */
    public interface BondListener {
    }

    /**
     * Declares no methods; onActivityResult treats the registered listeners as DeviceScanFragment
     * instances.
     */
    public interface ResultListener {
    }
}
