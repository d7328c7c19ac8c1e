/*
 * The 0120IP light stick's GATT protocol (the stick is a GATT server, the app a client).
 *
 *   service  0120ff00-7478-4170-8000-00000000c0de
 *   write    0120ff01-7478-4170-8000-00000000c0de  write with response: one command frame per write
 *   notify   0120ff02-7478-4170-8000-00000000c0de  notifications (CCCD 0x2902): one reply per notification
 *
 * A frame is [command byte][payload]; numbers are little-endian; a frame fits one attribute value
 * (MTU - 3 bytes: the app asks for MTU 247 after service discovery and keeps what it gets, 23 at
 * least). A reply starts with its command byte | 0x80.
 *
 *   0x01 STATUS                          -> 0x81 [battery %, 0..100]
 *   0x02 VERSION                         -> 0x82 [firmware version, UTF-8, e.g. "1.3.0"]
 *   0x03 COLOR  [r][g][b][mode]          -> 0x83 [status]          mode 0 steady, 1 blink, 2 fade
 *   0x10 BEGIN  [target][size u32]       -> 0x90 [target][status]  target 1 firmware, 2 library;
 *                                                                   starts a transfer of size bytes
 *   0x11 DATA   [seq u16][bytes...]      -> no reply when fine, 0x91 [target][status] on an error;
 *                                           seq counts 0,1,2... per transfer (mod 65536), and each
 *                                           DATA is written after the previous write was answered
 *   0x12 END    [target][crc u32]        -> 0x92 [target][status]  crc = CRC-32 (CrcUtils) of all
 *                                                                   the bytes; the stick keeps them
 *                                                                   only when size and crc match
 *   0x13 LIBCRC                          -> 0x93 [crc u32][size u32] of the library the stick holds
 *   anything else or malformed           -> 0xEE [command][status]
 *
 *   status: 0 ok, 1 wrong state (no transfer running), 2 bad parameter or length, 3 bad size,
 *           4 sequence error, 5 CRC mismatch, 6 not a firmware image, 7 unknown command.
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
    private static final int RSP_ERROR = 0xEE;

    private static final int TARGET_FIRMWARE = 1;
    private static final int TARGET_LIBRARY = 2;

    private static final int RESULT_FAILED = 0;
    private static final int RESULT_COMPLETE = 1;
    private static final int RESULT_PROGRESS = 2;

    private static final int MTU_DEFAULT = 23;
    private static final int MTU_WANTED = 247;
    private static final int DATA_HEADER = 3; // command byte + seq u16

    private static final long CONNECT_TIMEOUT_MS = 10000;
    private static final long REPLY_TIMEOUT_MS = 5000;
    private static final long END_TIMEOUT_MS = 15000;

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

    private final byte[] scanRecord;
    private final int rssi;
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
    private int mtu = MTU_DEFAULT;
    private boolean awaitingMtu;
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
        this.scanRecord = scanRecord;
        this.rssi = rssi;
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
                    handler.removeCallbacks(connectTimeout);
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
        mtu = MTU_DEFAULT;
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
            connectFailed("connectGatt refused");
            return;
        }
        handler.postDelayed(connectTimeout, CONNECT_TIMEOUT_MS);
    }

    private final Runnable connectTimeout = new Runnable() {
        @Override
        public void run() {
            if (state == CONNECTING && gatt != null && gattSession == session) {
                connectFailed("timeout");
            }
        }
    };

    private boolean current(BluetoothGatt g) {
        return g != null && g == gatt && gattSession == session;
    }

    private void closeGatt() {
        BluetoothGatt g = gatt;
        gatt = null;
        gattSession = -1;
        writeChar = null;
        notifyChar = null;
        awaitingMtu = false;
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
    private void connectFailed(String reason) {
        Log.w(TAG, address + ": connect failed: " + reason);
        handler.removeCallbacks(connectTimeout);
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
    private void linkLost(int status) {
        if (state == CONNECTING) {
            connectFailed("link lost during setup, status " + status);
            return;
        }
        Log.i(TAG, address + ": link lost, status " + status);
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
                connectFailed("service discovery did not start");
            }
        } else if (newState == BluetoothProfile.STATE_DISCONNECTED || status != BluetoothGatt.GATT_SUCCESS) {
            linkLost(status);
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
            connectFailed("no 0120IP service (status " + status + ")");
            return;
        }
        writeChar = w;
        notifyChar = n;
        awaitingMtu = g.requestMtu(MTU_WANTED);
        if (!awaitingMtu) {
            enableNotifications(g);
        }
    }

    private void onMtu(BluetoothGatt g, int newMtu, int status) {
        if (!current(g)) {
            return;
        }
        if (status == BluetoothGatt.GATT_SUCCESS && newMtu >= MTU_DEFAULT) {
            mtu = newMtu;
        }
        if (awaitingMtu && state == CONNECTING) {
            awaitingMtu = false;
            enableNotifications(g);
        }
    }

    private void enableNotifications(BluetoothGatt g) {
        if (!g.setCharacteristicNotification(notifyChar, true)) {
            connectFailed("notifications refused");
            return;
        }
        BluetoothGattDescriptor cccd = notifyChar.getDescriptor(CCCD_UUID);
        if (cccd == null) {
            connectFailed("no notification descriptor");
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
            connectFailed("notification descriptor write did not start");
        }
    }

    private void onDescriptorWritten(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
        if (!current(g) || state != CONNECTING || !CCCD_UUID.equals(d.getUuid())) {
            return;
        }
        if (status != BluetoothGatt.GATT_SUCCESS) {
            connectFailed("notification descriptor write failed, status " + status);
            return;
        }
        handler.removeCallbacks(connectTimeout);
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
        public void onMtuChanged(final BluetoothGatt g, final int newMtu, final int status) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    onMtu(g, newMtu, status);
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

    /** Sets the LED colour (each channel 0..255); mode 0 steady, 1 blink, 2 fade. */
    public void setColor(int r, int g, int b, int mode) {
        send(new byte[]{CMD_COLOR, channel(r), channel(g), channel(b), (byte) mode});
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

    private static byte channel(int v) {
        return (byte) Math.max(0, Math.min(255, v));
    }

    /** Queues one frame; frames sent while not connected are dropped. */
    private void send(final byte[] frame) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (state != CONNECTED || gatt == null) {
                    Log.w(TAG, address + ": not connected, command 0x" + Integer.toHexString(frame[0] & 0xFF) + " dropped");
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
                writeFailed(frame, -1);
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
                writeFailed(frame, status);
            } else if (frame == tChunk) {
                chunkWritten();
            }
        }
        pump();
    }

    private void writeFailed(byte[] frame, int status) {
        int cmd = frame[0] & 0xFF;
        Log.w(TAG, address + ": write of command 0x" + Integer.toHexString(cmd) + " failed, status " + status);
        if (cmd == CMD_BEGIN || cmd == CMD_DATA || cmd == CMD_END) {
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
            case REPLY | CMD_COLOR:
                if (v.length >= 2 && v[1] != 0) {
                    Log.w(TAG, address + ": colour refused, status " + v[1]);
                }
                break;
            case REPLY | CMD_BEGIN:
                if (v.length >= 3 && tPhase == PHASE_BEGIN && v[1] == tTarget) {
                    if (v[2] != 0) {
                        Log.w(TAG, address + ": transfer refused, status " + v[2]);
                        finishTransfer(RESULT_FAILED);
                    } else {
                        tPhase = PHASE_DATA;
                        sendChunk();
                    }
                }
                break;
            case REPLY | CMD_DATA:
            case RSP_ERROR:
                if (tPhase != PHASE_NONE) {
                    Log.w(TAG, address + ": transfer error 0x" + Integer.toHexString(code)
                            + (v.length >= 3 ? ", status " + v[2] : ""));
                    if (code == (REPLY | CMD_DATA) || (v.length >= 2 && isTransferCommand(v[1] & 0xFF))) {
                        finishTransfer(RESULT_FAILED);
                    }
                } else {
                    Log.w(TAG, address + ": stick error " + toHex(v));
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
            default:
                Log.w(TAG, address + ": unknown reply " + toHex(v));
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
        armTimeout(REPLY_TIMEOUT_MS);
        queue.add(frame);
        pump();
    }

    private void sendChunk() {
        int n = Math.min(mtu - 3 - DATA_HEADER, tData.length - tOffset);
        byte[] frame = new byte[DATA_HEADER + n];
        frame[0] = CMD_DATA;
        frame[1] = (byte) tSeq;
        frame[2] = (byte) (tSeq >> 8);
        System.arraycopy(tData, tOffset, frame, DATA_HEADER, n);
        tChunk = frame;
        tChunkLength = n;
        armTimeout(REPLY_TIMEOUT_MS);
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
            armTimeout(END_TIMEOUT_MS);
            queue.add(frame);
            pump();
        }
    }

    private void armTimeout(long ms) {
        handler.removeCallbacks(transferTimeout);
        handler.postDelayed(transferTimeout, ms);
    }

    private final Runnable transferTimeout = new Runnable() {
        @Override
        public void run() {
            if (tPhase != PHASE_NONE) {
                Log.w(TAG, address + ": transfer timed out in phase " + tPhase);
                finishTransfer(RESULT_FAILED);
            }
        }
    };

    private void finishTransfer(int result) {
        int target = tTarget;
        if (target == 0) {
            return;
        }
        handler.removeCallbacks(transferTimeout);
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

    private static String toHex(byte[] v) {
        StringBuilder sb = new StringBuilder();
        for (byte b : v) {
            sb.append(String.format("%02x", b & 0xFF));
        }
        return sb.toString();
    }

    @Override
    public String toString() {
        return "BleDevice{" + address + ", rssi " + rssi + (scanRecord != null ? ", advertised" : "") + "}";
    }
}
