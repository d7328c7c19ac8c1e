/*
 * Checks that a ScanResultItem written to a Parcel and read back through its CREATOR keeps the
 * device address, the signal strength and the scan record byte for byte.
 */
package app.bluetooth.model;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.Host;

@RunWith(RobolectricTestRunner.class)
public class BluetoothModelTest {
    @Test
    public void scanResultItemSurvivesAParcel() {
        Host host = Host.up("1.3.0");
        byte[] record = {2, 1, 6, 7, 9, '0', '1', '2', '0', 'I', 'P'};
        Parcel parcel = Parcel.obtain();
        new ScanResultItem(host.stick.getDevice(), -35, record).writeToParcel(parcel, 0);
        // Reading starts where writing ended, so the position is rewound first.
        parcel.setDataPosition(0);
        ScanResultItem back = ScanResultItem.CREATOR.createFromParcel(parcel);
        assertEquals(Host.STICK_ADDRESS, back.device.getAddress());
        assertEquals(-35, back.rssi);
        assertArrayEquals(record, back.scanRecord);
    }
}
