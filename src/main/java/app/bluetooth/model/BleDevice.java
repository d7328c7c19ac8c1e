/*
 * The 0120IP light stick's GATT protocol (the stick is a GATT server, the app a client).
 *
 *   service  0120ff00-7478-4170-8000-00000000c0de
 *   write    0120ff01-7478-4170-8000-00000000c0de  write with response: one command frame per write
 *   notify   0120ff02-7478-4170-8000-00000000c0de  notifications (CCCD 0x2902): one reply per notification
 *
 * A frame is [command byte][payload]; numbers are little-endian; a frame fits one attribute value
 * of the default MTU (20 bytes). A reply starts with its command byte | 0x80.
 *
 *   0x01 STATUS                          -> 0x81 [battery %, 0..100]
 *   0x02 VERSION                         -> 0x82 [firmware version, UTF-8, e.g. "1.3.0"]
 *   0x03 COLOR  [r][g][b][0]             -> no reply; the LED shows the colour steady
 *   0x10 BEGIN  [target][size u32]       -> 0x90 [target][status]  target 1 firmware, 2 library;
 *                                                                   starts a transfer of size bytes
 *   0x11 DATA   [seq u16][bytes...]      -> no reply; seq counts 0,1,2... per transfer (mod 65536),
 *                                           and each DATA is written after the previous write was
 *                                           answered
 *   0x12 END    [target][crc u32]        -> 0x92 [target][status]  crc = CRC-32 (CrcUtils) of all
 *                                                                   the bytes; the stick keeps them
 *                                                                   only when size, sequence and
 *                                                                   crc match
 *   0x13 LIBCRC                          -> 0x93 [crc u32][size u32] of the library the stick holds
 *
 *   status: 0 ok, anything else failed.
 *
 * A firmware image starts with the line "0120IP firmware <version>". After END ok for a firmware
 * the stick restarts into it: it drops the connection and advertises again a moment later, then
 * answers VERSION with the new version. The stick advertises (local name "0120IP", the service
 * UUID) while no central is connected to it.
 */
package app.bluetooth.model;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothStatusCodes;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Iterator;
import java.util.UUID;

import app.bluetooth.callback.BaseBleCallback;
import app.bluetooth.callback.BleCallback;
import app.bluetooth.callback.VersionCallback;
import app.bluetooth.scan.ConnectListener;
import app.bluetooth.stick.core.listener.TransferListener;
import app.bluetooth.stick.core.util.CrcUtils;

/**
 * One 0120IP stick over BLE GATT. Methods may be called from any thread; the GATT work and every
 * callback run on the main thread. Any callback field may be null.
 */
public class BleDevice {
    private static final String TAG = "BleDevice";

    private static final UUID SERVICE_UUID = UUID.fromString("0120ff00-7478-4170-8000-00000000c0de");
    private static final UUID WRITE_UUID = UUID.fromString("0120ff01-7478-4170-8000-00000000c0de");
    private static final UUID NOTIFY_UUID = UUID.fromString("0120ff02-7478-4170-8000-00000000c0de");
    private static final UUID CCCD_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private static final int CMD_STATUS = 0x01;
    private static final int CMD_VERSION = 0x02;
    private static final int CMD_COLOR = 0x03;
    private static final int CMD_BEGIN = 0x10;
    private static final int CMD_DATA = 0x11;
    private static final int CMD_END = 0x12;
    private static final int CMD_LIB_CRC = 0x13;
    private static final int REPLY = 0x80;

    private static final int TARGET_FIRMWARE = 1;
    private static final int TARGET_LIBRARY = 2;

    private static final int RESULT_FAILED = 0;
    private static final int RESULT_COMPLETE = 1;
    private static final int RESULT_PROGRESS = 2;

    private static final int VALUE_SIZE = 20; // the default MTU of 23, less 3
    private static final int DATA_HEADER = 3; // command byte + seq u16

    private static final int DISCONNECTED = 0;
    private static final int CONNECTING = 1;
    private static final int CONNECTED = 2;

    private static final int PHASE_NONE = 0;
    private static final int PHASE_BEGIN = 1;
    private static final int PHASE_DATA = 2;
    private static final int PHASE_END = 3;

    /** The running (or last) transfer; progress is its percent. */
    public static final class Transfer {
        public volatile int progress;
    }

    public BluetoothDevice bluetoothDevice;
    public String address;
    public BleCallback connectionCallback;
    /** Answers the next connect() once (connected or failed), then is cleared. */
    public ConnectListener connectListener;
    public BaseBleCallback eventCallback;
    public TransferListener transferListener;
    public VersionCallback versionCallback;
    public final Transfer transfer = new Transfer();

    private final Handler handler = new Handler(Looper.getMainLooper());

    // Changed under the lock by the public methods and the main-thread handlers. session grows
    // with every connect() and disconnect(), so work and callbacks of an older one are ignored.
    private volatile int state = DISCONNECTED;
    private volatile int session;
    private volatile boolean transferring;

    // Main thread only.
    private BluetoothGatt gatt;
    private int gattSession = -1;
    private BluetoothGattCharacteristic writeChar;
    private BluetoothGattCharacteristic notifyChar;
    private final ArrayDeque<byte[]> queue = new ArrayDeque<>();
    private byte[] inFlight;

    private int tTarget;
    private int tPhase = PHASE_NONE;
    private byte[] tData;
    private int tOffset;
    private int tSeq;
    private byte[] tChunk;
    private int tChunkLength;

    public BleDevice(BluetoothDevice device, byte[] scanRecord, int rssi) {
        this.bluetoothDevice = device;
        this.address = device != null ? device.getAddress() : null;
    }

    // ---------------------------------------------------------------------------------------------
    // Connection

    public void connect(Context context) {
        final int s;
        synchronized (this) {
            if (state != DISCONNECTED) {
                return;
            }
            state = CONNECTING;
            s = ++session;
        }
        final Context ctx = context != null && context.getApplicationContext() != null
                ? context.getApplicationContext() : context;
        handler.post(new Runnable() {
            @Override
            public void run() {
                openGatt(ctx, s);
            }
        });
    }

    /** Closes the link (or the attempt). Reports no onDisconnected; a running transfer fails. */
    public void disconnect() {
        synchronized (this) {
            state = DISCONNECTED;
            session++;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (gatt != null && gattSession != session) {
                    closeGatt();
                }
                if (state != CONNECTED) {
                    finishTransfer(RESULT_FAILED);
                }
            }
        });
    }

    public boolean isConnected() {
        return state == CONNECTED;
    }

    public boolean isDisconnected() {
        return state == DISCONNECTED;
    }

    private void openGatt(Context ctx, int s) {
        if (s != session) {
            return;
        }
        closeGatt();
        BluetoothGatt g;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                g = bluetoothDevice.connectGatt(ctx, false, gattCallback, BluetoothDevice.TRANSPORT_LE);
            } else {
                g = bluetoothDevice.connectGatt(ctx, false, gattCallback);
            }
        } catch (RuntimeException e) { // e.g. SecurityException without BLUETOOTH_CONNECT
            Log.w(TAG, "connectGatt failed", e);
            g = null;
        }
        gatt = g;
        gattSession = s;
        if (g == null) {
            connectFailed();
        }
    }

    private boolean current(BluetoothGatt g) {
        return g != null && g == gatt && gattSession == session;
    }

    private void closeGatt() {
        BluetoothGatt g = gatt;
        gatt = null;
        gattSession = -1;
        writeChar = null;
        notifyChar = null;
        queue.clear();
        inFlight = null;
        if (g != null) {
            try {
                g.disconnect();
                g.close();
            } catch (RuntimeException e) {
                Log.w(TAG, "closing GATT", e);
            }
        }
    }

    /** The attempt failed before the link was set up. */
    private void connectFailed() {
        Log.w(TAG, address + ": connect failed");
        closeGatt();
        synchronized (this) {
            if (state == CONNECTING) {
                state = DISCONNECTED;
            }
        }
        ConnectListener l = connectListener;
        connectListener = null;
        if (l != null) {
            l.onDeviceConnectFailed(this);
        }
    }

    /** The link went down (the stick dropped it, went out of range or restarted). */
    private void linkLost() {
        if (state == CONNECTING) {
            connectFailed();
            return;
        }
        closeGatt();
        synchronized (this) {
            state = DISCONNECTED;
        }
        finishTransfer(RESULT_FAILED);
        BleCallback cb = connectionCallback;
        if (cb != null) {
            cb.onDisconnected(this);
        }
    }

    private void onLinkState(BluetoothGatt g, int status, int newState) {
        if (!current(g)) {
            return;
        }
        if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
            if (state == CONNECTING && !g.discoverServices()) {
                connectFailed();
            }
        } else if (newState == BluetoothProfile.STATE_DISCONNECTED || status != BluetoothGatt.GATT_SUCCESS) {
            linkLost();
        }
    }

    private void onServices(BluetoothGatt g, int status) {
        if (!current(g) || state != CONNECTING) {
            return;
        }
        BluetoothGattService service = status == BluetoothGatt.GATT_SUCCESS ? g.getService(SERVICE_UUID) : null;
        BluetoothGattCharacteristic w = service != null ? service.getCharacteristic(WRITE_UUID) : null;
        BluetoothGattCharacteristic n = service != null ? service.getCharacteristic(NOTIFY_UUID) : null;
        if (w == null || n == null) {
            connectFailed();
            return;
        }
        writeChar = w;
        notifyChar = n;
        if (!g.setCharacteristicNotification(notifyChar, true)) {
            connectFailed();
            return;
        }
        BluetoothGattDescriptor cccd = notifyChar.getDescriptor(CCCD_UUID);
        if (cccd == null) {
            connectFailed();
            return;
        }
        boolean started;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            started = g.writeDescriptor(cccd, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)
                    == BluetoothStatusCodes.SUCCESS;
        } else {
            cccd.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            started = g.writeDescriptor(cccd);
        }
        if (!started) {
            connectFailed();
        }
    }

    private void onDescriptorWritten(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
        if (!current(g) || state != CONNECTING || !CCCD_UUID.equals(d.getUuid())) {
            return;
        }
        if (status != BluetoothGatt.GATT_SUCCESS) {
            connectFailed();
            return;
        }
        synchronized (this) {
            if (state != CONNECTING) {
                return;
            }
            state = CONNECTED;
        }
        ConnectListener l = connectListener;
        connectListener = null;
        if (l != null) {
            l.onDeviceConnected(this);
        }
        BleCallback cb = connectionCallback;
        if (cb != null) {
            cb.onConnected(this);
        }
    }

    // GATT callbacks arrive on a binder thread; all handling happens on the main thread.
    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(final BluetoothGatt g, final int status, final int newState) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    onLinkState(g, status, newState);
                }
            });
        }

        @Override
        public void onServicesDiscovered(final BluetoothGatt g, final int status) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    onServices(g, status);
                }
            });
        }

        @Override
        public void onDescriptorWrite(final BluetoothGatt g, final BluetoothGattDescriptor d, final int status) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    onDescriptorWritten(g, d, status);
                }
            });
        }

        @Override
        public void onCharacteristicWrite(final BluetoothGatt g, BluetoothGattCharacteristic c, final int status) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    onWritten(g, status);
                }
            });
        }

        // Before API 33 only this one is called, with the value in the characteristic.
        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c) {
            byte[] v = c.getValue();
            notified(g, c, v != null ? v.clone() : null);
        }

        // API 33+: the value comes as an argument (and this does not call the one above).
        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value) {
            notified(g, c, value != null ? value.clone() : null);
        }

        private void notified(final BluetoothGatt g, BluetoothGattCharacteristic c, final byte[] value) {
            if (value == null || !NOTIFY_UUID.equals(c.getUuid())) {
                return;
            }
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (current(g) && state == CONNECTED) {
                        onReply(value);
                    }
                }
            });
        }
    };

    // ---------------------------------------------------------------------------------------------
    // Commands

    /** Asks for the battery level; it comes back as eventCallback.onProgress(level). */
    public void requestStatus() {
        send(new byte[]{CMD_STATUS});
    }

    /** Asks for the firmware version; it comes back to versionCallback and eventCallback.onResponse. */
    public void requestVersion() {
        send(new byte[]{CMD_VERSION});
    }

    /** Sets the LED colour (each channel 0..255); mode 0, steady. */
    public void setColor(int r, int g, int b, int mode) {
        send(new byte[]{CMD_COLOR, (byte) r, (byte) g, (byte) b, (byte) mode});
    }

    /** Asks for the CRC of the library the stick holds; it comes back to transferListener.onLibraryVerify. */
    public void onUploadFinished() {
        send(new byte[]{CMD_LIB_CRC});
    }

    public void writeFirmware(byte[] data) throws ScanException {
        startTransfer(TARGET_FIRMWARE, data);
    }

    public void writeLibrary(byte[] data) throws ScanException {
        startTransfer(TARGET_LIBRARY, data);
    }

    /** Queues one frame; frames sent while not connected are dropped. */
    private void send(final byte[] frame) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (state != CONNECTED || gatt == null) {
                    return;
                }
                queue.add(frame);
                pump();
            }
        });
    }

    /** Writes the next queued frame once the previous write was answered. */
    private void pump() {
        while (inFlight == null && state == CONNECTED && gatt != null && !queue.isEmpty()) {
            byte[] frame = queue.poll();
            inFlight = frame;
            boolean started;
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    started = gatt.writeCharacteristic(writeChar, frame, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT)
                            == BluetoothStatusCodes.SUCCESS;
                } else {
                    writeChar.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                    writeChar.setValue(frame);
                    started = gatt.writeCharacteristic(writeChar);
                }
            } catch (RuntimeException e) {
                Log.w(TAG, "write failed", e);
                started = false;
            }
            if (!started) {
                inFlight = null;
                writeFailed(frame);
            }
        }
    }

    private void onWritten(BluetoothGatt g, int status) {
        if (!current(g)) {
            return;
        }
        byte[] frame = inFlight;
        inFlight = null;
        if (frame != null) {
            if (status != BluetoothGatt.GATT_SUCCESS) {
                writeFailed(frame);
            } else if (frame == tChunk) {
                chunkWritten();
            }
        }
        pump();
    }

    /** A failed write of a transfer frame fails the transfer; other commands are just lost. */
    private void writeFailed(byte[] frame) {
        if (isTransferCommand(frame[0] & 0xFF)) {
            finishTransfer(RESULT_FAILED);
        }
    }

    private void onReply(byte[] v) {
        if (v.length == 0) {
            return;
        }
        int code = v[0] & 0xFF;
        switch (code) {
            case REPLY | CMD_STATUS:
                if (v.length >= 2) {
                    BaseBleCallback ec = eventCallback;
                    if (ec != null) {
                        ec.onProgress(v[1] & 0xFF);
                    }
                }
                break;
            case REPLY | CMD_VERSION: {
                String version = new String(v, 1, v.length - 1, StandardCharsets.UTF_8);
                VersionCallback vc = versionCallback;
                if (vc != null) {
                    vc.onVersionRead(version);
                }
                BaseBleCallback ec = eventCallback;
                if (ec != null) {
                    ec.onResponse(version);
                }
                break;
            }
            case REPLY | CMD_BEGIN:
                if (v.length >= 3 && tPhase == PHASE_BEGIN && v[1] == tTarget) {
                    if (v[2] != 0) {
                        finishTransfer(RESULT_FAILED);
                    } else {
                        tPhase = PHASE_DATA;
                        sendChunk();
                    }
                }
                break;
            case REPLY | CMD_END:
                if (v.length >= 3 && tPhase == PHASE_END && v[1] == tTarget) {
                    finishTransfer(v[2] == 0 ? RESULT_COMPLETE : RESULT_FAILED);
                }
                break;
            case REPLY | CMD_LIB_CRC:
                if (v.length >= 5) {
                    TransferListener tl = transferListener;
                    if (tl != null) {
                        tl.onLibraryVerify(readU32(v, 1));
                    }
                }
                break;
        }
    }

    private static boolean isTransferCommand(int cmd) {
        return cmd == CMD_BEGIN || cmd == CMD_DATA || cmd == CMD_END;
    }

    // ---------------------------------------------------------------------------------------------
    // Transfers

    private void startTransfer(final int target, byte[] data) throws ScanException {
        if (data == null || data.length == 0) {
            throw new ScanException("nothing to send");
        }
        final byte[] copy = data.clone();
        synchronized (this) {
            if (state != CONNECTED) {
                throw new ScanException("stick not connected");
            }
            if (transferring) {
                throw new ScanException("a transfer is running");
            }
            transferring = true;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                beginTransfer(target, copy);
            }
        });
    }

    private void beginTransfer(int target, byte[] data) {
        tTarget = target;
        tData = data;
        tOffset = 0;
        tSeq = 0;
        tChunk = null;
        transfer.progress = 0;
        if (state != CONNECTED || gatt == null) {
            finishTransfer(RESULT_FAILED);
            return;
        }
        tPhase = PHASE_BEGIN;
        byte[] frame = new byte[6];
        frame[0] = CMD_BEGIN;
        frame[1] = (byte) target;
        writeU32(frame, 2, data.length);
        queue.add(frame);
        pump();
    }

    private void sendChunk() {
        int n = Math.min(VALUE_SIZE - DATA_HEADER, tData.length - tOffset);
        byte[] frame = new byte[DATA_HEADER + n];
        frame[0] = CMD_DATA;
        frame[1] = (byte) tSeq;
        frame[2] = (byte) (tSeq >> 8);
        System.arraycopy(tData, tOffset, frame, DATA_HEADER, n);
        tChunk = frame;
        tChunkLength = n;
        queue.add(frame);
        pump();
    }

    private void chunkWritten() {
        tChunk = null;
        tOffset += tChunkLength;
        tSeq = (tSeq + 1) & 0xFFFF;
        int percent = (int) ((long) tOffset * 100 / tData.length);
        if (percent != transfer.progress) {
            transfer.progress = percent;
            report(tTarget, RESULT_PROGRESS);
            if (tPhase != PHASE_DATA) {
                return; // a listener ended it
            }
        }
        if (tOffset < tData.length) {
            sendChunk();
        } else {
            tPhase = PHASE_END;
            byte[] frame = new byte[6];
            frame[0] = CMD_END;
            frame[1] = (byte) tTarget;
            writeU32(frame, 2, CrcUtils.calculate(tData));
            queue.add(frame);
            pump();
        }
    }

    private void finishTransfer(int result) {
        int target = tTarget;
        if (target == 0) {
            return;
        }
        for (Iterator<byte[]> it = queue.iterator(); it.hasNext(); ) {
            if (isTransferCommand(it.next()[0] & 0xFF)) {
                it.remove();
            }
        }
        tTarget = 0;
        tPhase = PHASE_NONE;
        tData = null;
        tChunk = null;
        if (result == RESULT_COMPLETE) {
            transfer.progress = 100;
        }
        transferring = false;
        report(target, result);
    }

    private void report(int target, int result) {
        TransferListener tl = transferListener;
        BaseBleCallback ec = eventCallback;
        if (target == TARGET_FIRMWARE) {
            if (tl != null) {
                tl.onFirmwareTransfer(this, result);
            }
            if (ec != null) {
                ec.onResult(this, result);
            }
        } else {
            if (tl != null) {
                tl.onLibraryTransfer(this, result);
            }
            if (ec != null) {
                ec.onStatusChanged(this, result);
            }
        }
    }

    // ---------------------------------------------------------------------------------------------

    private static void writeU32(byte[] b, int at, int v) {
        b[at] = (byte) v;
        b[at + 1] = (byte) (v >> 8);
        b[at + 2] = (byte) (v >> 16);
        b[at + 3] = (byte) (v >> 24);
    }

    private static int readU32(byte[] b, int at) {
        return (b[at] & 0xFF) | (b[at + 1] & 0xFF) << 8 | (b[at + 2] & 0xFF) << 16 | (b[at + 3] & 0xFF) << 24;
    }
}
