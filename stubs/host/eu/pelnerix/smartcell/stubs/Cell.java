/*
 * Stand-in for the force-measuring cell, a Bluetooth LE device (not rebuilt). It lives in the
 * Robolectric host: it advertises the cell's service, accepts the app's GATT connection through
 * Robolectric's Bluetooth shadows, sends its parameters as text lines on RX once the app subscribes
 * (and its battery state every 10 s after that),
 * streams 16-bit samples on CH1 (and CH2) computed from its zero, gain and the load put on it, and
 * stores every parameter the app writes, using it from then on (dump, sample rate, channel count,
 * the name it advertises). Its name has the form the app reads: name-design-serial.
 */
package eu.pelnerix.smartcell.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.robolectric.util.ReflectionHelpers;

public class Cell {
    static final UUID SERVICE = UUID.fromString("6E400001-B5A3-F393-E0A9-E50E24DCCA9E");
    static final UUID WRITE = UUID.fromString("6E400002-B5A3-F393-E0A9-E50E24DCCA9E");
    static final UUID RX = UUID.fromString("6E400003-B5A3-F393-E0A9-E50E24DCCA9E");
    static final UUID CH1 = UUID.fromString("6E400011-B5A3-F393-E0A9-E50E24DCCA9E");
    static final UUID CH2 = UUID.fromString("6E400012-B5A3-F393-E0A9-E50E24DCCA9E");
    static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /** The app asks for an MTU of 244; a notification carries at most MTU - 3 bytes. */
    static final int PAYLOAD = 241;
    static final int TICK_MS = 20;
    /** The battery state is reported again every 10 s while the link is up. */
    static final int BATTERY_TICKS = 500;

    /** Order of the parameter dump: cell-wide factory data, per channel ("<", ">"), settings, calibration ("{", "}"). */
    private static final String[] CELL_FACTORY = {"|X1", "|X2", "|Sn", "|CN", "|SM"};
    private static final String[] CHANNEL_FACTORY = {"CT", "U0", "R0", "PG", "ZR"};
    private static final String[] CELL_SETTINGS = {"|N1", "|SR", "|TM", "|TO", "|OT", "|AS", "|Sp", "<Sp", "|AT"};
    private static final String[] CHANNEL_SETTINGS = {"Tr", "Hi", "Lo", "YS", "U1", "Ta"};
    private static final String[] CHANNEL_CALIBRATION = {"CM", "CV", "CU", "TC", "TA", "P0", "P1", "N0", "N1", "M0", "MV", "MG"};
    private static final float[] RATES = {0f, 6.25f, 12.5f, 25f, 50f, 100f, 200f, 400f, 800f, 1200f};

    private final String address;
    private final Map<String, String> values = new HashMap<>();
    /** What the app wrote since taken() was last asked, in order, the latest value a key. */
    private final Map<String, String> written = new LinkedHashMap<>();
    private final float[] zero = new float[2];
    private final float[] gain = new float[2];
    private final float[] load = new float[2];
    private final List<BluetoothGatt> clients = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
    private final BluetoothGattCharacteristic rx, ch1, ch2;
    private boolean rxOn, ch1On, ch2On, running = true, streaming;
    private float owed;
    private int ticks;
    private int rssi = -12;
    private BluetoothDevice device;
    private ScanResult advertised;

    /**
     * A cell with plausible factory data and calibration: range 500 N per channel, zero at 100
     * counts and 60 counts per newton, calibrated at 250 N.
     */
    public Cell(String address, int channels) {
        this.address = address;
        put("|X1", "2.4.1");
        put("|X2", "1.8");
        put("|Sn", "100234");
        put("|CN", "" + channels);
        put("|SM", "800");
        put("|N1", "SLC-500");
        put("|N0", "SmartCell-" + get("|N1") + "-" + get("|Sn"));
        put("|SR", "4");
        put("|TM", "0");
        put("|TO", "10.0");
        put("|OT", "1800");
        put("|AS", "0");
        put("|Sp", "0");
        put("<Sp", "0.0");
        put("|AT", "0.0");
        put("|BP", "87");
        put("|CS", "0");
        for (int c = 0; c < 2; c++) {
            zero[c] = 100;
            gain[c] = 60;
            String f = c == 0 ? "<" : ">", k = c == 0 ? "{" : "}";
            put(f + "CT", "F");
            put(f + "U0", "N");
            put(f + "R0", "500.0");
            put(f + "PG", "128");
            put(f + "ZR", "0.0");
            put(f + "Tr", "5.0");
            put(f + "Hi", "0.0");
            put(f + "Lo", "0.0");
            put(f + "YS", "500.0");
            put(f + "U1", "N");
            put(f + "Ta", "0.0");
            put(k + "CM", "1");
            put(k + "CV", "250.0");
            put(k + "CU", "N");
            put(k + "TC", "2026-01-15T09:30:00");
            put(k + "TA", "2026-01-15T09:30:00");
            put(k + "P0", "" + Math.round(zero[c]));
            put(k + "P1", "" + Math.round(zero[c] + gain[c] * 250));
            put(k + "N0", "" + Math.round(zero[c]));
            put(k + "N1", "" + Math.round(zero[c] - gain[c] * 250));
            put(k + "M0", "" + Math.round(zero[c]));
            put(k + "MV", "0.0");
            put(k + "MG", "0.0");
        }
        rx = new BluetoothGattCharacteristic(RX, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        ch1 = new BluetoothGattCharacteristic(CH1, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        ch2 = new BluetoothGattCharacteristic(CH2, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        // What the app writes arrives through setValue, before writeCharacteristic sends it.
        BluetoothGattCharacteristic write = new BluetoothGattCharacteristic(WRITE,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                BluetoothGattCharacteristic.PERMISSION_WRITE) {
            @Override
            public boolean setValue(byte[] value) {
                super.setValue(value);
                receive(new String(value, StandardCharsets.UTF_8));
                return true;
            }
        };
        for (BluetoothGattCharacteristic c : Arrays.asList(rx, ch1, ch2)) {
            c.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE) {
                // Read when the app's writeDescriptor sends the value, not when the app sets it.
                @Override
                public byte[] getValue() {
                    byte[] value = super.getValue();
                    subscribed(getCharacteristic(), Arrays.equals(value, ENABLE_NOTIFICATION_VALUE));
                    return value;
                }
            });
            service.addCharacteristic(c);
        }
        service.addCharacteristic(write);
    }

    /**
     * Advertises the service with the cell's name (delivered to the app's scan) and accepts GATT
     * connections to its address.
     */
    public void install() {
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setGattConnectionInterceptor(gatt -> {
            shadowOf(gatt).addDiscoverableService(service);
            shadowOf(gatt).setRssi(rssi);
            for (BluetoothGattCharacteristic c : Arrays.asList(rx, ch1, ch2))
                shadowOf(gatt).allowCharacteristicNotification(c);
            clients.add(gatt);
            // Connected only after connectGatt has returned the GATT to the app.
            handler.post(() -> shadowOf(gatt).notifyConnection(address));
        });
        advertise();
    }

    /** From the next scan on, the cell is found under its current name. */
    private void advertise() {
        shadowOf(device).setName(get("|N0"));
        Set<ScanResult> results = ReflectionHelpers.getField(
                shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()), "scanResults");
        results.remove(advertised);
        advertised = new ScanResult(device, 1, 1, 0, 255, 127, rssi, 0, ScanRecord.parseFromBytes(advertisement()), 0);
        results.add(advertised);
    }

    /** Flags, the 128-bit service UUID (little-endian), the complete local name. */
    private byte[] advertisement() {
        ByteArrayOutputStream adv = new ByteArrayOutputStream();
        adv.write(2);
        adv.write(1);
        adv.write(6);
        adv.write(17);
        adv.write(7);
        long[] halves = {SERVICE.getLeastSignificantBits(), SERVICE.getMostSignificantBits()};
        for (long half : halves)
            for (int i = 0; i < 8; i++) adv.write((int) (half >>> (8 * i)) & 0xFF);
        byte[] name = get("|N0").getBytes(StandardCharsets.UTF_8);
        adv.write(name.length + 1);
        adv.write(9);
        adv.write(name, 0, name.length);
        return adv.toByteArray();
    }

    public BluetoothDevice device() {
        return device;
    }

    /** The load on a channel (1 or 2), in the cell's native unit. */
    public void setLoad(int channel, float value) {
        load[channel - 1] = value;
    }

    /** The cell's own start/stop button: samples stop or go on, and the app is told. */
    public void pressButton() {
        running = !running;
        notify(rx, (running ? "@!Rn:\r\n" : "@!Sp:\r\n").getBytes(StandardCharsets.UTF_8), PAYLOAD);
    }

    public String get(String key) {
        return values.get(key);
    }

    /** The settings the app wrote since the previous call, as "KEY:VALUE", in order. */
    public List<String> taken() {
        List<String> out = new ArrayList<>();
        written.forEach((key, value) -> out.add(key + ":" + value));
        written.clear();
        return out;
    }

    /** True while an app GATT client is connected. */
    public boolean isLinked() {
        for (BluetoothGatt gatt : clients)
            if (shadowOf(gatt).isConnected()) return true;
        return false;
    }

    /** True while the app is still subscribing to the cell's notifications. */
    public boolean isSubscribing() {
        return isLinked() && !(rxOn && ch1On && ch2On);
    }

    private void put(String key, String value) {
        values.put(key, value);
    }

    private int channels() {
        return "2".equals(get("|CN")) ? 2 : 1;
    }

    private void subscribed(BluetoothGattCharacteristic c, boolean on) {
        if (c == rx) {
            rxOn = on;
            if (on) handler.post(() -> notify(rx, dump().getBytes(StandardCharsets.UTF_8), PAYLOAD));
        } else if (c == ch1) {
            ch1On = on;
            if (on && !streaming) {
                streaming = true;
                handler.postDelayed(this::tick, TICK_MS);
            }
        } else if (c == ch2) {
            ch2On = on;
        }
    }

    /** Every parameter as "@KEY:VALUE" CRLF lines, channel 2 only on a two-channel cell, battery last. */
    String dump() {
        StringBuilder sb = new StringBuilder("*\r\n");
        for (String key : CELL_FACTORY) line(sb, key);
        for (int c = 0; c < channels(); c++)
            for (String key : CHANNEL_FACTORY) line(sb, (c == 0 ? "<" : ">") + key);
        for (String key : CELL_SETTINGS) line(sb, key);
        for (int c = 0; c < channels(); c++)
            for (String key : CHANNEL_SETTINGS) line(sb, (c == 0 ? "<" : ">") + key);
        for (int c = 0; c < channels(); c++)
            for (String key : CHANNEL_CALIBRATION) line(sb, (c == 0 ? "{" : "}") + key);
        line(sb, "|BP");
        line(sb, "|CS");
        return sb.toString();
    }

    private void line(StringBuilder sb, String key) {
        if (values.containsKey(key)) sb.append('@').append(key).append(':').append(get(key)).append("\r\n");
    }

    /** One write of the app: CRLF-separated "@KEY:VALUE" lines, the key cut at the first ':'. */
    void receive(String text) {
        for (String line : text.split("[\r\n]+")) {
            int colon = line.indexOf(':');
            if (!line.startsWith("@") || colon < 2) {
                if (!line.isEmpty()) unknown(line);
                continue;
            }
            String key = line.substring(1, colon), value = line.substring(colon + 1);
            switch (key) {
                case "!Rn":
                    running = true;
                    break;
                case "!Sp":
                    running = false;
                    break;
                case "!Of":
                    if (value.equals("1")) {
                        handler.post(() -> {
                            notify(rx, "@!Of:1\r\n".getBytes(StandardCharsets.UTF_8), PAYLOAD);
                            for (BluetoothGatt gatt : clients)
                                if (shadowOf(gatt).isConnected()) shadowOf(gatt).notifyDisconnection(address);
                        });
                    } else unknown(line);
                    break;
                case "!Au":
                    if (!value.equals(get("|Sn"))) unknown(line);
                    break;
                case "<RC":
                case ">RC":
                    Log.i("Cell", "range check " + value);
                    break;
                default:
                    // Channel 2's stop level is kept with channel 1's: the cell has one.
                    if (key.equals(">Sp")) key = "<Sp";
                    if (values.containsKey(key) || key.startsWith(">") || key.startsWith("}")) {
                        put(key, value);
                        written.remove(key); // a key written again moves to the end
                        written.put(key, value);
                        if (key.equals("|N0")) advertise();
                    } else unknown(line);
            }
        }
    }

    private void unknown(String line) {
        Log.i("Cell", "not taken: " + line);
    }

    /** Samples owed at the current rate, CH1 then CH2, every TICK_MS while subscribed. */
    private void tick() {
        if (!isLinked()) {
            streaming = false;
            rxOn = ch1On = ch2On = false;
            return;
        }
        int code;
        try {
            code = Integer.parseInt(get("|SR"));
        } catch (NumberFormatException e) {
            code = 0;
        }
        float rate = code >= 0 && code < RATES.length ? RATES[code] : 0f;
        owed += rate * TICK_MS / 1000f;
        int n = (int) owed;
        owed -= n;
        if (rxOn && ++ticks % BATTERY_TICKS == 0) {
            StringBuilder battery = new StringBuilder();
            line(battery, "|BP");
            line(battery, "|CS");
            notify(rx, battery.toString().getBytes(StandardCharsets.UTF_8), PAYLOAD);
        }
        if (running && ch1On && n > 0) {
            notify(ch1, samples(0, n), PAYLOAD - 1);
            if (channels() == 2 && ch2On) notify(ch2, samples(1, n), PAYLOAD - 1);
        }
        handler.postDelayed(this::tick, TICK_MS);
    }

    /** raw = zero + gain x load, big-endian, clamped to 16 bits. */
    private byte[] samples(int c, int n) {
        long raw = Math.round(zero[c] + gain[c] * load[c]);
        raw = Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, raw));
        byte[] out = new byte[2 * n];
        for (int i = 0; i < n; i++) {
            out[2 * i] = (byte) (raw >> 8);
            out[2 * i + 1] = (byte) raw;
        }
        return out;
    }

    /** Sends the bytes to every connected client in notifications of at most max bytes. */
    private void notify(BluetoothGattCharacteristic c, byte[] bytes, int max) {
        for (int from = 0; from < bytes.length; from += max) {
            c.setValue(Arrays.copyOfRange(bytes, from, Math.min(bytes.length, from + max)));
            for (BluetoothGatt gatt : new ArrayList<>(clients))
                if (shadowOf(gatt).isConnected()) shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, c);
        }
    }
}
