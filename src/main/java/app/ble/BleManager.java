/*
 * Keeps one shared connection to a BLE stick and passes its events on to the UI. setStick installs
 * stickCallback for connect and disconnect events and a BleCallbackAdapter for transfer events. A
 * connect shows a toast once, posts message 101 so StickHandler requests status, and tells every
 * StickListener. A disconnect while connected shows a dialog offering reconnect or leave, unless
 * the concert end screen is showing. activity and handler are used by the callbacks without null
 * checks, so both must be set before the stick reports any event.
 */
package app.ble;

import android.content.Context;
import android.os.Handler;
import android.widget.Toast;

import app.bluetooth.callback.BaseBleCallback;
import app.bluetooth.callback.BleCallback;
import app.bluetooth.model.BleDevice;
import app.fragment.FragmentNavigator;
import app.ticket.ui.BaseFragment;
import app.ticket.ui.BatteryRefreshTask;
import app.ticket.ui.ConcertEndFragment;
import app.ui.activity.BaseActivity;
import app.util.DensityUtils;

import com.raltebex.txtapp.R;

import java.util.ArrayList;

public class BleManager {
    /**
     * Created lazily by getInstance, but the field is public and can also be assigned directly.
     */
    public static BleManager instance;

    /**
     * Used for toasts, dialogs and fragment lookups from the callbacks, so it must hold a live
     * activity whenever the stick can report.
     */
    public BaseActivity activity;
    public Context context;
    /**
     * The current device; disconnect sets it back to null, and refresh and StickHandler do nothing
     * while it is null.
     */
    public BleDevice stick;
    /**
     * Receives message 101 after each connect; StickHandler turns that into refresh(), and message
     * 100 into stick.connect(context).
     */
    public Handler handler;
    /**
     * Last transfer progress reported by the adapter, reset to 0 on each disconnect.
     */
    public int progress = 0;
    /**
     * Guards the toast and the dialog so each shows once per change; two onConnected calls in a
     * row give one toast.
     */
    public boolean connected = false;
    /**
     * Every entry is cast to BaseFragment on disconnect, so only fragments attached to an activity
     * may be registered here.
     */
    public ArrayList<StickListener> stickListeners = new ArrayList<StickListener>();
    public StatusListener statusListener = null;
    public ResultListener resultListener = null;
    /**
     * One-shot: onResponse clears it after the first response, so a caller must set it again for
     * each request.
     */
    public ResponseListener responseCallback = null;
    public BleCallback stickCallback =  new BleCallback() {
        @Override
        public void onConnected(BleDevice stick) {
            // Adopts the device that reported the connection, so later refresh and connect calls
            // act on it.
            if (stick != BleManager.this.stick) {
                BleManager.this.stick = stick;
            }

            if (!BleManager.this.connected) {
                BleManager.this.connected = true;
                BleManager.this.activity.runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(BleManager.this.activity, R.string.stick_connected, Toast.LENGTH_SHORT).show();
                    }
                });
            }
            // After 100 ms StickHandler's case 101 calls refresh(), which asks the stick for its
            // status.
            BleManager.this.handler.sendEmptyMessageDelayed(101, 100);

            if (BleManager.this.stickListeners != null) {
                for (StickListener l : BleManager.this.stickListeners) {
                    l.onStickChanged(BleManager.this.stick);
                }
            }
        }

        @Override
        public void onDisconnected(BleDevice stick) {
            // A null device is ignored completely: connected, progress and the listeners stay as
            // they were.
            if(stick == null)
                return;
            if (BleManager.this.connected) {
                // Cleared before the dialog runs, so a second disconnect event shows no second
                // dialog.
                BleManager.this.connected = false;
                BleManager.this.activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        BaseFragment nowFragment = FragmentNavigator.getCurrentFragment(BleManager.this.activity);
                        // On the concert end screen no dialog is shown, yet connected stays false,
                        // so the next connect still gets its toast.
                        if (nowFragment instanceof ConcertEndFragment) {
                            return;
                        }

                        // Confirm goes to ReconnectClickListener, which leads to the scan screen;
                        // cancel goes to ClearStackClickListener, which unwinds the back stack.
                        DensityUtils.showConfirmDialog(
                                BleManager.this.activity,
                                R.string.alertdialog_ble_disconnect_message,
                                R.string.confirm,
                                R.string.cancel,
                                new ReconnectClickListener(BleManager.this),
                                new ClearStackClickListener(BleManager.this)
                        );
                    }
                });
            }
            BleManager.this.progress = 0;
            if (BleManager.this.stickListeners != null) {
                for (StickListener l : BleManager.this.stickListeners) {
                    // The battery refresh is posted on each listener fragment's own activity,
                    // which must not be null here.
                    BaseFragment frag = (BaseFragment) l;
                    frag.getActivity().runOnUiThread(new BatteryRefreshTask(frag));
                }
            }
        }
    };

    public void setStick(BleDevice stick) {
        // A null argument only detaches the callbacks from the current stick; the reference and
        // the connected flag are kept.
        if (stick == null) {
            this.stick.connectionCallback = null;
            this.stick.eventCallback = null;
            return;
        }
        this.stick = stick;
        // setStick only sets connected, never clears it.
        if (this.stick.isConnected()) {
            this.connected = true;
        }
        // Both callbacks are installed on every call, so events from the new stick are routed
        // here.
        this.stick.connectionCallback = this.stickCallback;
        this.stick.eventCallback = new BleCallbackAdapter();
    }

    /**
     * Callbacks are detached first, so this disconnect fires no onDisconnected and shows no
     * dialog. connected is cleared, so the next connect shows its toast again.
     */
    public void disconnect() {
        if (this.stick == null) {
            return;
        }
        this.stick.connectionCallback = null;
        this.stick.eventCallback = null;
        if (!this.stick.isDisconnected()) {
            this.stick.disconnect();
        }
        this.progress = 0;
        this.connected = false;
        if (this.stickListeners != null) {
            for (StickListener ltr : this.stickListeners) {
                ((BaseFragment) ltr).getActivity().runOnUiThread(new BatteryRefreshTask((BaseFragment) ltr));
            }
        }

        this.stick = null;
    }

    /**
     * Class-level locking makes every caller share one instance.
     */
    public static synchronized BleManager getInstance() {
        BleManager stickManager;
        synchronized (BleManager.class) {
            if (instance == null) {
                instance = new BleManager();
            }
            stickManager = instance;
        }
        return stickManager;
    }

    /**
     * Asks the device itself, so the result can differ from the connected flag, which setStick
     * only ever sets.
     */
    public boolean isStickConnected() {
        if (this.stick == null) {
            return false;
        }
        return this.stick.isConnected();
    }

    /**
     * Does nothing without a stick; otherwise the answer comes back through the callbacks.
     */
    public void refresh() {
        if (this.stick == null) {
            return;
        }
        this.stick.requestStatus();
    }
    /**
     * Implemented by fragments that show the stick and the transfer progress.
     */
    public interface StickListener {
        void onStickChanged(BleDevice bleDevice);
        void onProgress(int progress);
    }
    /**
     * onStatus gets the position from onPositionChanged, and onLibraryResult gets the status from
     * onStatusChanged.
     */
    public interface StatusListener {
        void onStatus(int result);
        void onLibraryResult(BleDevice device, int result);
    }
    public interface ResultListener{
        void onFirmwareResult(BleDevice device, int result);
    }
    public interface ResponseListener {
        void onResponse(String response);
    }

    /**
     * Hands the stick's transfer results to the listeners OtaFragment installs.
     */
    public class BleCallbackAdapter extends BaseBleCallback {
        @Override
        public void onStatusChanged(BleDevice stick, int status) {
            if (BleManager.this.statusListener != null) {
                BleManager.this.statusListener.onLibraryResult(stick, status);
            }
        }

        @Override
        public void onResult(BleDevice stick, int result) {
            if (BleManager.this.resultListener != null) {
                BleManager.this.resultListener.onFirmwareResult(stick, result);
            }
        }

        @Override
        public void onMessage(String response) {
            super.onMessage(response);
        }

        @Override
        public void onResponse(String response) {
            if (BleManager.this.responseCallback != null) {
                BleManager.this.responseCallback.onResponse(response);
                // Cleared after delivery, so later responses are dropped until a new callback is
                // set.
                BleManager.this.responseCallback = null;
            }
        }

        @Override
        public void onProgress(int progress) {
            // Stored before notifying, so a listener registered later can read the last value.
            BleManager.this.progress = progress;
            if (BleManager.this.stickListeners != null) {
                for (StickListener l : BleManager.this.stickListeners) {
                    l.onProgress(BleManager.this.progress);
                }
            }
        }

        @Override
        public void onPositionChanged(int position) {
            // The base behaviour runs first, then the position goes to the status listener as a
            // status value.
            super.onPositionChanged(position);
            if (BleManager.this.statusListener != null) {
                BleManager.this.statusListener.onStatus(position);
            }
        }

        @Override
        public void onStateChanged(int position) {
            super.onStateChanged(position);
        }

    }
}
