/*
 * Checks three steps on the BLE scan screen. While the shadowed location service reports disabled,
 * it must not scan. A resolvable settings failure must become an intent-sender request with
 * REQUEST_CHECK_SETTINGS. Once MainActivity receives an OK result for that request, scanning must
 * start. The order is: open the scan screen, fail the settings check with a resolution, then
 * deliver the result through the activity so that it reaches the fragment.
 */
package app.ticket.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.common.api.Status;
import com.raltebex.txtapp.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import app.ble.BluetoothHelper;
import app.fragment.FragmentNavigator;
import standin.Host;

@RunWith(RobolectricTestRunner.class)
public class LocationCheckTest {
    @Test
    public void locationOffChecksTheSettingsAndScansOnceTheyAreResolved() {
        Host host = Host.up("1.3.0");
        // Location is turned off before the activity is built, so the first scan attempt already
        // sees it disabled.
        shadowOf(host.app.getSystemService(LocationManager.class)).setLocationEnabled(false);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.openBleScreen();
        Host.run(1000);
        DeviceScanFragment scan = (DeviceScanFragment) FragmentNavigator.getCurrentFragment(main);
        // The scan flag comes from the adapter returned by BluetoothHelper.getInstance(main), the
        // same one polled at the end for the scan start.
        assertFalse("no scan while location is off", BluetoothHelper.getInstance(main).bleAdapter.isScanning);

        // The settings check fails with a resolution: the app starts it for REQUEST_CHECK_SETTINGS.
        PendingIntent settings = PendingIntent.getActivity(main, 0, new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), PendingIntent.FLAG_IMMUTABLE);
        // onFailure is called directly instead of waiting for an asynchronous settings result. The
        // status carries RESOLUTION_REQUIRED and a PendingIntent, which makes the exception
        // resolvable.
        new ResolutionFailureListener(scan).onFailure(new ResolvableApiException(new Status(CommonStatusCodes.RESOLUTION_REQUIRED, null, settings)));
        ShadowActivity.IntentSenderRequest request = shadowOf(main).getLastIntentSenderRequest();
        assertEquals(DeviceScanFragment.REQUEST_CHECK_SETTINGS, request.requestCode);

        // The user turns location on: the result reaches the scan screen, which scans.
        main.onActivityResult(DeviceScanFragment.REQUEST_CHECK_SETTINGS, Activity.RESULT_OK, null);
        // Polls for up to 5 seconds, since the scan starts asynchronously after the result
        // arrives.
        assertTrue(Host.waitFor(() -> BluetoothHelper.getInstance(main).bleAdapter.isScanning, 5000));
    }
}
