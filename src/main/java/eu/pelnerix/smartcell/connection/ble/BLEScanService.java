/*
 * Runs a low-latency BLE scan for devices that advertise the cell's service UUID and reports
 * results to the ScanCallback given at construction. scanLeDevice toggles: a call while idle
 * starts a scan and posts a timeout that stops it, and a call while scanning stops it and drops
 * the timeout. The scanning flag and the handler's pending timeout are the state that
 * scanLeDevice, the timeout and stopScan keep in step. On Android 12 and later, the scanner calls
 * are skipped without the BLUETOOTH_SCAN permission.
 */
package eu.pelnerix.smartcell.connection.ble;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.ParcelUuid;

import androidx.core.app.ActivityCompat;

import java.util.ArrayList;
import java.util.List;

public class BLEScanService {
    private BluetoothAdapter bluetoothAdapter;
    private BluetoothLeScanner bluetoothLeScanner;
    private boolean scanning;
    /**
     * Built with the no-argument constructor, so it posts to the looper of the thread that creates
     * this object; that thread must have one.
     */
    private Handler handler = new Handler();
    private ScanCallback leScanCallback;

    /**
     * In milliseconds: 60000 stops a scan after one minute.
     */
    private static final long SCAN_PERIOD = 60000;

    public BLEScanService(BluetoothAdapter btAdapter, ScanCallback callback) {
        this.bluetoothAdapter = btAdapter;
        // The scanner is fetched once here, so the adapter must not be null.
        this.bluetoothLeScanner = bluetoothAdapter.getBluetoothLeScanner();
        this.leScanCallback = callback;
    }

    public void scanLeDevice(final Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
                ActivityCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        if (!scanning) { // Stops scanning after a pre-defined scan period.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The flag is cleared before the permission check, so it reads idle even when
                    // the scanner can't be stopped.
                    scanning = false;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
                            ActivityCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) {
                        return;
                    }
                    bluetoothLeScanner.stopScan(leScanCallback);
                }
            }, SCAN_PERIOD);

            // Only advertisements carrying BLEUuids.SERVICE_UUID reach the callback.
            final List<ScanFilter> serviceFilters = new ArrayList<>();
            serviceFilters.add(
                    new ScanFilter.Builder().setServiceUuid(ParcelUuid.fromString(BLEUuids.SERVICE_UUID.toString())).build()
            );

            ScanSettings scanSettings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
            scanning = true;
            bluetoothLeScanner.startScan(serviceFilters, scanSettings, leScanCallback);
        } else {
            scanning = false;
            // The pending timeout would otherwise stop the next scan early.
            handler.removeCallbacksAndMessages(null);
            bluetoothLeScanner.stopScan(leScanCallback);
        }
    }
    /**
     * IllegalStateException from stopScan is ignored. The scanning flag is cleared and the pending
     * timeout dropped even so.
     */
    public void stopScan(Context context) {
        scanning = false;
        handler.removeCallbacksAndMessages(null);
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
                    ActivityCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
            bluetoothLeScanner.stopScan(leScanCallback);
        } catch (IllegalStateException e) {
        }
    }

    public boolean isScanning() {
        return scanning;
    }
}
