package app.ticket.ui;

/**
 * Success callback of the location settings check. It takes no action.
 */
public class LocationResultCallback implements c.e.a.a.k.d_2<c.e.a.a.h.c_2> {

    public LocationResultCallback(DeviceScanFragment deviceScanFragment) {
    }

    @Override
    public void a(c.e.a.a.h.c_2 locationSettingsResponse) {
    }
}
