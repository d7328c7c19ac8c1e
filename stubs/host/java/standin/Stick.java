// Stand-in for the 0120IP light stick (the concert light stick the app drives over Bluetooth LE),
// which can't be had here. Under Robolectric it advertises, takes GATT connections, bonds, and
// answers the GATT protocol written at the top of app.bluetooth.model.BleDevice from its own state.
package standin;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.bluetooth.stick.core.util.CrcUtils;

/**
 * A 0120IP stick at one address. It lives on the main looper, so tests let time pass there:
 * <ul>
 * <li>while on and no central is connected it advertises every 100 ms to the app's active BLE
 * scans whose filters match (local name "0120IP", the protocol's service UUID, rssi -35 unless
 * set);</li>
 * <li>connectGatt to it connects at its next advertising event (while off, once it is on again);
 * each GATT exchange takes 5 ms; it takes attribute values of the default MTU (20 bytes);</li>
 * <li>BluetoothDevice.createBond() makes it bond: BONDING, then BONDED 300 ms later, with the
 * ACTION_BOND_STATE_CHANGED broadcasts, and it joins the adapter's bonded devices;</li>
 * <li>after a complete firmware image it restarts: drops its connections, boots 2 s, takes its
 * version from the image's first line "0120IP firmware &lt;version&gt;", and advertises again.</li>
 * </ul>
 * install() also makes the phone side ready for it: FEATURE_BLUETOOTH_LE and the adapter on.
 */
public class Stick {
    public static final String NAME = "0120IP";

    // The protocol, as BleDevice's header comment writes it down.
    static final UUID SERVICE = UUID.fromString("0120ff00-7478-4170-8000-00000000c0de");
    static final UUID WRITE = UUID.fromString("0120ff01-7478-4170-8000-00000000c0de");
    static final UUID NOTIFY = UUID.fromString("0120ff02-7478-4170-8000-00000000c0de");
    static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final int STATUS = 0x01, VERSION = 0x02, COLOR = 0x03;
    private static final int BEGIN = 0x10, DATA = 0x11, END = 0x12, LIB_CRC = 0x13;
    private static final int REPLY = 0x80;
    private static final int FIRMWARE = 1, LIBRARY = 2;
    private static final int OK = 0, FAILED = 1;
    private static final Pattern IMAGE_HEADER = Pattern.compile("0120IP firmware (\\S+)");

    private static final int MAX_VALUE = 20;
    private static final long ADVERTISING_INTERVAL_MS = 100;
    private static final long LINK_LATENCY_MS = 5;
    private static final long BONDING_MS = 300;
    private static final long RESTART_DELAY_MS = 300;
    private static final long BOOT_MS = 2000;

    private final String address;
    private String firmwareVersion;
    private int battery;
    private int rssi = -35;
    private int red, green, blue;
    private final List<Integer> colors = new ArrayList<>();
    private byte[] firmware = new byte[0];
    private byte[] library = new byte[0];
    private boolean on = true;
    private boolean bonded;
    private int restarts;

    private Application app;
    private BluetoothAdapter adapter;
    private BluetoothDevice device;
    private Handler handler;
    private final List<Link> links = new ArrayList<>();

    // The transfer being received.
    private Link rxLink;
    private int rxTarget;
    private int rxSize;
    private int rxSeq;
    private ByteArrayOutputStream rx;

    public Stick(String address, String firmwareVersion, int battery) {
        this.address = address;
        this.firmwareVersion = firmwareVersion;
        this.battery = battery;
    }

    // ---------------------------------------------------------------------------------------------
    // Public API

    /** Puts the stick in range of the phone of this application (on the main looper). */
    public Stick install(Application application) {
        app = application;
        handler = new Handler(Looper.getMainLooper());
        ShadowPackageManager pm = Shadow.extract(app.getPackageManager());
        pm.setSystemFeature(PackageManager.FEATURE_BLUETOOTH, true);
        pm.setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        adapter = ((BluetoothManager) app.getSystemService(Application.BLUETOOTH_SERVICE)).getAdapter();
        ShadowBluetoothAdapter sa = Shadow.extract(adapter);
        if (!adapter.isEnabled()) {
            sa.setEnabled(true);
        }
        device = adapter.getRemoteDevice(address);
        ShadowBluetoothDevice sd = Shadow.extract(device);
        sd.setName(NAME);
        sd.setType(BluetoothDevice.DEVICE_TYPE_LE);
        sd.setCreatedBond(true);
        sd.setGattConnectionInterceptor(this::onGattConnection);
        handler.post(tick);
        return this;
    }

    /** Drops the connections as if the stick went out of range; it advertises again at once. */
    public void dropConnection() {
        dropLinks();
    }

    /** Switches the stick off (connections drop, no advertising) or on again. */
    public void setPoweredOn(boolean on) {
        this.on = on;
        if (!on) {
            dropLinks();
        }
    }

    /** A bond made before the test (after install()), without broadcasts. */
    public void setBonded(boolean bonded) {
        this.bonded = bonded;
        ShadowBluetoothDevice sd = Shadow.extract(device);
        sd.setBondState(bonded ? BluetoothDevice.BOND_BONDED : BluetoothDevice.BOND_NONE);
        setBondedInAdapter(bonded);
    }

    /** The phone's BluetoothDevice for this stick (after install()). */
    public BluetoothDevice getDevice() {
        return device;
    }

    public String getFirmwareVersion() {
        return firmwareVersion;
    }

    public void setFirmwareVersion(String version) {
        firmwareVersion = version;
    }

    public void setBattery(int percent) {
        battery = percent;
    }

    public void setRssi(int rssi) {
        this.rssi = rssi;
    }

    /** The LED colour as an opaque colour int (black until a colour was set). */
    public int getColor() {
        return Color.rgb(red, green, blue);
    }

    /** Every colour set since the stick was made, in order. */
    public List<Integer> getColors() {
        return new ArrayList<>(colors);
    }

    /** The last firmware image it took (empty before any). */
    public byte[] getFirmware() {
        return firmware.clone();
    }

    /** The library it holds (empty before any). */
    public byte[] getLibrary() {
        return library.clone();
    }

    /** Whether a central is connected to it. */
    public boolean isConnected() {
        for (Link l : links) {
            if (l.up) {
                return true;
            }
        }
        return false;
    }

    /** How many times it restarted into a new firmware. */
    public int getRestarts() {
        return restarts;
    }

    // ---------------------------------------------------------------------------------------------
    // Radio: advertising, links, bonding

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            for (Link l : new ArrayList<>(links)) {
                if (l.sg.isClosed()) {
                    links.remove(l); // the app closed its client: the link is gone
                    l.up = false;
                    lost(l);
                } else if (!l.up && on) {
                    l.establish();
                }
            }
            checkBond();
            if (on && !isConnected()) {
                advertise();
            }
            handler.postDelayed(this, ADVERTISING_INTERVAL_MS);
        }
    };

    private void advertise() {
        BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
        if (scanner == null) {
            return; // the phone's Bluetooth is off
        }
        ShadowBluetoothLeScanner ss = Shadow.extract(scanner);
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(advertisement()), rssi,
                SystemClock.elapsedRealtimeNanos());
        for (ShadowBluetoothLeScanner.ScanParams p : new ArrayList<>(ss.getActiveScans())) {
            ScanCallback cb = p.scanCallback();
            if (cb != null && ss.getActiveScans().contains(p) && matches(p.scanFilters(), result)) {
                cb.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
            }
        }
    }

    private static boolean matches(List<ScanFilter> filters, ScanResult result) {
        if (filters == null || filters.isEmpty()) {
            return true;
        }
        for (ScanFilter f : filters) {
            if (f.matches(result)) {
                return true;
            }
        }
        return false;
    }

    /** Flags, complete local name, 128-bit service UUID. */
    private static byte[] advertisement() {
        byte[] name = NAME.getBytes(StandardCharsets.US_ASCII);
        ByteBuffer b = ByteBuffer.allocate(31).order(ByteOrder.LITTLE_ENDIAN);
        b.put((byte) 2).put((byte) 0x01).put((byte) 0x06);
        b.put((byte) (name.length + 1)).put((byte) 0x09).put(name);
        b.put((byte) 17).put((byte) 0x07).putLong(SERVICE.getLeastSignificantBits()).putLong(SERVICE.getMostSignificantBits());
        return Arrays.copyOf(b.array(), b.position());
    }

    /** connectGatt to this device: the link waits for the stick's next advertising event. */
    private void onGattConnection(BluetoothGatt gatt) {
        ShadowBluetoothGatt sg = Shadow.extract(gatt);
        Link link = new Link(gatt, sg, sg.getGattCallback());
        sg.setGattCallback(link);
        links.add(link);
    }

    private void dropLinks() {
        for (Link l : new ArrayList<>(links)) {
            if (l.up) {
                l.sg.notifyDisconnection(address);
            }
        }
    }

    private void lost(Link link) {
        if (rxLink == link) {
            abandonRx();
        }
    }

    private void checkBond() {
        int state = device.getBondState();
        ShadowBluetoothDevice sd = Shadow.extract(device);
        if (state == BluetoothDevice.BOND_BONDED && !bonded) {
            // createBond() was called (the shadow marks it bonded at once): pair for real.
            sd.setBondState(BluetoothDevice.BOND_BONDING);
            bondBroadcast(BluetoothDevice.BOND_BONDING, BluetoothDevice.BOND_NONE);
            handler.postDelayed(() -> {
                bonded = true;
                sd.setBondState(BluetoothDevice.BOND_BONDED);
                setBondedInAdapter(true);
                bondBroadcast(BluetoothDevice.BOND_BONDED, BluetoothDevice.BOND_BONDING);
            }, BONDING_MS);
        }
    }

    private void setBondedInAdapter(boolean in) {
        ShadowBluetoothAdapter sa = Shadow.extract(adapter);
        Set<BluetoothDevice> set = new HashSet<>(adapter.getBondedDevices());
        if (in) {
            set.add(device);
        } else {
            set.remove(device);
        }
        sa.setBondedDevices(set);
    }

    private void bondBroadcast(int state, int previous) {
        Intent intent = new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        intent.putExtra(BluetoothDevice.EXTRA_DEVICE, device);
        intent.putExtra(BluetoothDevice.EXTRA_BOND_STATE, state);
        intent.putExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, previous);
        app.sendBroadcast(intent);
    }

    /**
     * One GATT client connection. It sits between the phone's GATT client (the shadow) and the
     * app's callback: it sees what the app writes and hands every event on after the link latency.
     */
    private final class Link extends BluetoothGattCallback {
        final BluetoothGatt gatt;
        final ShadowBluetoothGatt sg;
        final BluetoothGattCallback app;
        boolean up;
        BluetoothGattCharacteristic notifyChar;

        Link(BluetoothGatt gatt, ShadowBluetoothGatt sg, BluetoothGattCallback app) {
            this.gatt = gatt;
            this.sg = sg;
            this.app = app;
        }

        void establish() {
            BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
            BluetoothGattCharacteristic write = new BluetoothGattCharacteristic(WRITE,
                    BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
            notifyChar = new BluetoothGattCharacteristic(NOTIFY,
                    BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
            notifyChar.addDescriptor(new BluetoothGattDescriptor(CCCD,
                    BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
            service.addCharacteristic(write);
            service.addCharacteristic(notifyChar);
            sg.addDiscoverableService(service);
            sg.allowCharacteristicNotification(notifyChar);
            up = true;
            sg.notifyConnection(address);
        }

        void forward(Runnable r) {
            handler.postDelayed(() -> {
                if (!sg.isClosed()) {
                    r.run();
                }
            }, LINK_LATENCY_MS);
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                up = false;
                links.remove(this);
                lost(this);
            }
            forward(() -> app.onConnectionStateChange(g, status, newState));
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            forward(() -> app.onServicesDiscovered(g, status));
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            forward(() -> app.onDescriptorWrite(g, d, status));
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            byte[] v = c.getValue().clone();
            if (v.length > MAX_VALUE) {
                forward(() -> app.onCharacteristicWrite(g, c, BluetoothGatt.GATT_INVALID_ATTRIBUTE_LENGTH));
            } else {
                forward(() -> {
                    app.onCharacteristicWrite(g, c, status);
                    if (up) {
                        command(this, v);
                    }
                });
            }
        }

        /** A notification to the app, while the link is up. */
        void notify(byte[] frame) {
            forward(() -> {
                if (!up) {
                    return;
                }
                app.onCharacteristicChanged(gatt, notifyChar, frame.clone());
            });
        }
    }

    // ---------------------------------------------------------------------------------------------
    // The protocol

    private void command(Link link, byte[] v) {
        switch (v[0]) {
            case STATUS:
                link.notify(frame(REPLY | STATUS, battery));
                break;
            case VERSION: {
                byte[] text = firmwareVersion.getBytes(StandardCharsets.UTF_8);
                byte[] reply = new byte[1 + text.length];
                reply[0] = (byte) (REPLY | VERSION);
                System.arraycopy(text, 0, reply, 1, text.length);
                link.notify(reply);
                break;
            }
            case COLOR:
                red = v[1] & 0xFF;
                green = v[2] & 0xFF;
                blue = v[3] & 0xFF;
                colors.add(getColor());
                break;
            case BEGIN:
                begin(link, v);
                break;
            case DATA:
                data(link, v);
                break;
            case END:
                end(link, v);
                break;
            case LIB_CRC: {
                byte[] reply = new byte[9];
                reply[0] = (byte) (REPLY | LIB_CRC);
                putU32(reply, 1, CrcUtils.calculate(library));
                putU32(reply, 5, library.length);
                link.notify(reply);
                break;
            }
        }
    }

    private void begin(Link link, byte[] v) {
        int target = v[1] & 0xFF;
        int size = u32(v, 2);
        if (target != FIRMWARE && target != LIBRARY) {
            link.notify(frame(REPLY | BEGIN, target, FAILED));
            return;
        }
        rxLink = link;
        rxTarget = target;
        rxSize = size;
        rxSeq = 0;
        rx = new ByteArrayOutputStream(size);
        link.notify(frame(REPLY | BEGIN, target, OK));
    }

    /** A DATA out of sequence or past the size ends the transfer, so its END fails. */
    private void data(Link link, byte[] v) {
        if (rx == null || rxLink != link) {
            return;
        }
        if (u16(v, 1) != rxSeq || rx.size() + v.length - 3 > rxSize) {
            abandonRx();
            return;
        }
        rx.write(v, 3, v.length - 3);
        rxSeq = (rxSeq + 1) & 0xFFFF;
    }

    private void end(Link link, byte[] v) {
        int target = v[1] & 0xFF;
        if (rx == null || rxLink != link || target != rxTarget) {
            link.notify(frame(REPLY | END, target, FAILED));
            return;
        }
        byte[] received = rx.toByteArray();
        int size = rxSize;
        abandonRx();
        boolean ok = received.length == size && CrcUtils.calculate(received) == u32(v, 2)
                && (target == LIBRARY || imageVersion(received) != null);
        if (ok) {
            if (target == LIBRARY) {
                library = received;
            } else {
                firmware = received;
                handler.postDelayed(this::restart, RESTART_DELAY_MS);
            }
        }
        link.notify(frame(REPLY | END, target, ok ? OK : FAILED));
    }

    private void abandonRx() {
        rx = null;
        rxLink = null;
        rxTarget = 0;
    }

    /** Restarts into the stored firmware: off, boot, version from the image, on. */
    private void restart() {
        on = false;
        dropLinks();
        handler.postDelayed(() -> {
            String version = imageVersion(firmware);
            if (version != null) {
                firmwareVersion = version;
            }
            restarts++;
            on = true;
        }, BOOT_MS);
    }

    /** The version on an image's first line "0120IP firmware <version>", or null. */
    static String imageVersion(byte[] image) {
        int end = 0;
        while (end < image.length && end < 128 && image[end] != '\n') {
            end++;
        }
        String line = new String(image, 0, end, StandardCharsets.UTF_8).trim();
        Matcher m = IMAGE_HEADER.matcher(line);
        return m.matches() ? m.group(1) : null;
    }

    private static byte[] frame(int... bytes) {
        byte[] f = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            f[i] = (byte) bytes[i];
        }
        return f;
    }

    private static int u16(byte[] b, int at) {
        return (b[at] & 0xFF) | (b[at + 1] & 0xFF) << 8;
    }

    private static int u32(byte[] b, int at) {
        return (b[at] & 0xFF) | (b[at + 1] & 0xFF) << 8 | (b[at + 2] & 0xFF) << 16 | (b[at + 3] & 0xFF) << 24;
    }

    private static void putU32(byte[] b, int at, int v) {
        b[at] = (byte) v;
        b[at + 1] = (byte) (v >> 8);
        b[at + 2] = (byte) (v >> 16);
        b[at + 3] = (byte) (v >> 24);
    }
}
