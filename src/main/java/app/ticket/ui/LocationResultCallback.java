/*
 * Success listener for the location-settings check started in
 * DeviceScanFragment.checkLocationEnabled. It keeps no reference to the fragment and ignores the
 * response.
 */
package app.ticket.ui;

import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.tasks.OnSuccessListener;

public class LocationResultCallback implements OnSuccessListener<LocationSettingsResponse> {

    public LocationResultCallback(DeviceScanFragment deviceScanFragment) {
    }

    @Override
    public void onSuccess(LocationSettingsResponse locationSettingsResponse) {
    }
}
