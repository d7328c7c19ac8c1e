/*
 * Holds one BLE scan hit (the device, its signal strength and the raw advertisement bytes) and
 * carries it across a Parcel. The Parcel constructor reads the fields in the same order
 * writeToParcel writes them: device, rssi, array length, then bytes.
 */
package app.bluetooth.model;

import android.bluetooth.BluetoothDevice;
import android.os.Parcel;
import android.os.Parcelable;

public class ScanResultItem implements Parcelable {

    public BluetoothDevice device;
    public int rssi;
    /**
     * Raw advertisement bytes as reported with the scan result.
     */
    public byte[] scanRecord;

    public ScanResultItem(BluetoothDevice device, int rssi, byte[] scanRecord) {
        this.device = device;
        this.rssi = rssi;
        this.scanRecord = scanRecord;
    }

    public ScanResultItem(Parcel in) {
        device = in.readParcelable(ScanResultItem.class.getClassLoader());
        rssi = in.readInt();

        // The length written by writeToParcel ahead of the bytes sizes the array that
        // readByteArray then fills.
        int scanRecordLength = in.readInt();
        scanRecord = new byte[scanRecordLength];

        in.readByteArray(scanRecord);
    }

    /**
     * Android uses CREATOR to rebuild items and arrays of items when they are unparcelled, for
     * example from an Intent or Bundle.
     */
    public static final Creator<ScanResultItem> CREATOR = new Creator<ScanResultItem>() {
        @Override
        public ScanResultItem createFromParcel(Parcel in) {
            return new ScanResultItem(in);
        }

        @Override
        public ScanResultItem[] newArray(int size) {
            return new ScanResultItem[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeParcelable(device, 0);
        parcel.writeInt(rssi);

        parcel.writeInt(scanRecord.length);
        parcel.writeByteArray(scanRecord);
    }
}
