/*
 * Stand-in for the display that the app forwards its readings to: a paired Bluetooth classic
 * (serial port) device, not rebuilt. Robolectric's shadows give the app one shared RFCOMM socket
 * whose streams are 1024-byte pipes and tell no device that the app connected, so the display
 * looks for that socket whenever it is asked whether it is linked, takes it once the app has
 * connected it, and drains what the app writes on a thread of its own (a full pipe would stop the
 * app). It keeps the lines it receives and shows the channels' latest readings ("<value" channel 1,
 * ">value" channel 2); other lines ("@Connected", "@|F:...", "@<U:...") are the app's notices.
 */
package eu.pelnerix.smartcell.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.PipedInputStream;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.util.ReflectionHelpers;

public class Display {
    private final String address;
    private final String name;
    private final List<String> lines = new ArrayList<>();
    private final StringBuilder partial = new StringBuilder();
    private final String[] shown = {"", ""};
    private int reported;
    private BluetoothDevice device;
    /** The app's socket to the display while it is served. */
    private BluetoothSocket socket;
    private PipedInputStream fromApp;

    public Display(String address, String name) {
        this.address = address;
        this.name = name;
    }

    /** Makes the device known to the phone's Bluetooth adapter, with its name. */
    public void install() {
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
    }

    public BluetoothDevice device() {
        return device;
    }

    /** True while the app's socket to the display is connected; takes a newly connected one first. */
    public synchronized boolean isLinked() {
        BluetoothSocket s = appSocket();
        if (s != null && s != socket && s.isConnected()) serve(s);
        if (socket != null && !socket.isConnected()) {
            drain();
            socket = null;
            fromApp = null;
        }
        return socket != null;
    }

    /** True while the app has made a socket and its connect has not run yet (it runs on a thread). */
    public synchronized boolean isConnecting() {
        BluetoothSocket s = appSocket();
        return s != null && s != socket && !s.isConnected()
                && !"CLOSED".equals(String.valueOf((Object) ReflectionHelpers.getField(Shadow.extract(s), "state")));
    }

    /** The latest reading of a channel (1 or 2), as received. */
    public synchronized String shown(int channel) {
        return shown[channel - 1];
    }

    /** Every line received. */
    public synchronized List<String> received() {
        drain();
        return new ArrayList<>(lines);
    }

    /** The lines received since the previous call, equal neighbours as one "line xN". */
    public synchronized List<String> news() {
        drain();
        List<String> out = new ArrayList<>();
        for (int i = reported, j; i < lines.size(); i = j) {
            for (j = i + 1; j < lines.size() && lines.get(j).equals(lines.get(i)); ) j++;
            out.add(Phone.quote(lines.get(i)) + (j - i > 1 ? " x" + (j - i) : ""));
        }
        reported = lines.size();
        return out;
    }

    /** The one RFCOMM socket that Robolectric hands out (createRfcommSocketToServiceRecord). */
    private static BluetoothSocket appSocket() {
        return ReflectionHelpers.getStaticField(ShadowBluetoothDevice.class, "bluetoothSocket");
    }

    private void serve(BluetoothSocket s) {
        socket = s;
        fromApp = shadowOf(s).getOutputStreamSink();
        // The next connect of the app gets a socket of its own, as on Android.
        ShadowBluetoothDevice.reset();
        Thread reader = new Thread(() -> {
            while (true) {
                synchronized (this) {
                    if (socket != s) return;
                    drain();
                }
                try {
                    Thread.sleep(2);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }, "display-reader");
        reader.setDaemon(true);
        reader.start();
    }

    /** Reads what the pipe holds, without waiting: lines end at CR or LF. */
    private void drain() {
        try {
            for (int n; fromApp != null && (n = fromApp.available()) > 0; ) {
                byte[] bytes = new byte[n];
                n = fromApp.read(bytes, 0, n);
                for (int i = 0; i < n; i++) {
                    char c = (char) (bytes[i] & 0xFF);
                    if (c != '\r' && c != '\n') {
                        partial.append(c);
                    } else if (partial.length() > 0) {
                        line(partial.toString());
                        partial.setLength(0);
                    }
                }
            }
        } catch (IOException e) {
            fromApp = null; // the app closed its end
        }
    }

    private void line(String line) {
        lines.add(line);
        if (line.startsWith("<")) shown[0] = line.substring(1);
        else if (line.startsWith(">")) shown[1] = line.substring(1);
    }
}
