/*
 * Forwards the stick's connect result to DeviceScanFragment's handler as a delayed message:
 * success after 200 ms, failure after 100 ms.
 */
package app.ticket.ui;

import app.bluetooth.model.BleDevice;
import app.bluetooth.scan.ConnectListener;

public class DeviceConnectListener implements ConnectListener {
    public final DeviceScanFragment owner;

    public DeviceConnectListener(DeviceScanFragment owner) {
        this.owner = owner;
    }
    @Override
    public void onDeviceConnected(final BleDevice device) {
        owner.handler.sendEmptyMessageDelayed(DeviceScanFragment.HANDLER_CONNECT_SUCCESSED, 200);
    }

    @Override
    public void onDeviceConnectFailed(final BleDevice device) {
        owner.handler.sendEmptyMessageDelayed(DeviceScanFragment.HANDLER_CONNECT_FAILED, 100);
    }
}
