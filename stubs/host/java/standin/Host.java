// Stand-in for the phone the app runs on, with Robolectric as the host: Bluetooth LE, Bluetooth and
// location on, the app's permissions granted, the app's HTTP server stand-in on this machine and one
// 0120IP stick nearby. The start (AppStart) and the tests set it up through up().
package standin;

import android.Manifest;
import android.app.Application;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import app.ble.BleManager;
import app.ble.BluetoothHelper;
import app.bluetooth.scan.BleScanner;
import app.fragment.FragmentNavigator;
import app.fragment.GlobalPrefs;
import app.ticket.main.model.ConcertState;
import app.ticket.ui.BaseFragment;

public class Host {
    public static final String STICK_ADDRESS = "AA:BB:CC:00:01:20";
    static ApiServer server;

    public final Application app = RuntimeEnvironment.getApplication();
    public final ApiServer api;
    public final Stick stick;

    /** A phone with the stick at STICK_ADDRESS, on the given firmware with 80% battery. */
    public static Host up(String stickFirmware) {
        return new Host(stickFirmware);
    }

    Host(String stickFirmware) {
        // The app keeps its state in statics, which outlive one Robolectric application.
        BleManager.instance = null;
        BluetoothHelper.instance = null;
        BleScanner.instance = null;
        BleScanner.bluetoothAdapter = null;
        GlobalPrefs.prefs = null;
        ConcertState.concerts.clear();
        ConcertState.mode = 0;
        ConcertState.title = null;
        BaseFragment.tapCount = 0;
        FragmentNavigator.popping = false;

        ShadowLocationManager location = Shadow.extract(app.getSystemService(LocationManager.class));
        location.setLocationEnabled(true);
        ShadowApplication shadowApp = Shadow.extract(app);
        shadowApp.grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN, Manifest.permission.INTERNET);
        api = serve();
        stick = new Stick(STICK_ADDRESS, stickFirmware, 80).install(app);
    }

    /** The HTTP server stand-in on port 8080, started once per JVM, with its data fresh. */
    static synchronized ApiServer serve() {
        ApiServer fresh = new ApiServer();
        if (server == null) {
            server = fresh;
            try {
                server.start(8080);
            } catch (java.io.IOException e) {
                throw new IllegalStateException("port 8080 is taken", e);
            }
        } else {
            server.data = fresh.data;
            server.deliveredTickets.clear();
        }
        return server;
    }

    /** Runs the main looper (and lets the app's background tasks run) until done() or the timeout. */
    public static boolean waitFor(BooleanSupplier done, long timeoutMs) {
        ShadowLooper looper = Shadow.extract(Looper.getMainLooper());
        long end = System.currentTimeMillis() + timeoutMs;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            looper.idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return true;
    }

    /** Runs the main looper for the given time of the app's clock. */
    public static void run(long ms) {
        long[] left = {ms / 50 + 1};
        waitFor(() -> left[0]-- <= 0, ms + 10000);
    }

    /** The texts of the visible text views under view, in drawing order. */
    public static void texts(View view, List<String> into) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            into.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), into);
            }
        }
    }
}
