package app.bluetooth.model;

/** A scan or stick request that cannot be carried out now (Bluetooth off, already scanning, not connected, busy). */
public class ScanException extends Exception {
    public ScanException(String message) {
        super(message);
    }
}
