/*
 * Lets the user pick a Bluetooth device and returns it as the activity result. When the request is
 * the forwarding target, the bonded devices are added first, so they fill the top rows. After
 * that, a BLE scan adds each device it reports. addDevice appends to _addresses, _names and the
 * adapter in step, so a list position indexes both lists. A tap or None stops the scan and
 * finishes; onDestroy stops it as well, which covers leaving with Back. A static flag records
 * whether the screen is between onResume and onPause.
 */
package eu.pelnerix.smartcell.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import eu.pelnerix.smartcell.R;
import eu.pelnerix.smartcell.connection.ble.BLEScanService;

import java.util.ArrayList;
import java.util.List;

/**
 * Device picker. Lists the cells that BLEScanService finds, by name and address; for the
 * forwarding target (extra "requestCode" 21) the paired devices as well. The picked address comes
 * back as "result" and its name as "name"; None returns an empty address.
 */
public class ConnectActivity extends Activity {
    /**
     * Static, so it reflects whichever instance was last resumed or paused and can be read without
     * a reference to the activity.
     */
    private static boolean _visible = false;

    private BLEScanService _scanService;
    /**
     * Kept parallel with _names and the adapter rows: index i in all three describes the same
     * device. Entries are only appended and never removed, which keeps the indexes aligned.
     */
    private final List<String> _addresses = new ArrayList<>();
    private final List<String> _names = new ArrayList<>();
    private ArrayAdapter<String> _adapter;

    public static boolean isConnectActivityVisible() {
        return _visible;
    }

    @SuppressLint("MissingPermission")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_connect);

        final ListView listView = findViewById(R.id.listViewDevices);
        final Button buttonNone = findViewById(R.id.buttonConnectNone);
        _adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        listView.setAdapter(_adapter);

        BluetoothAdapter bluetoothAdapter = ((BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        // The display that readings are forwarded to is a paired classic device, which does not
        // advertise the cell's service.
        if (getIntent().getIntExtra("requestCode", 0) == MainActivity.REQUEST_BT_SPP2) {
            // Bonded devices are listed before the scan starts, so they take the first rows. A
            // bonded device later seen by the scan keeps its bonded name, because addDevice drops
            // the repeat address.
            for (BluetoothDevice device : bluetoothAdapter.getBondedDevices()) {
                addDevice(device.getAddress(), device.getName());
            }
        }

        // Each scan result goes through addDevice, so repeated advertisements of one address
        // produce a single row. A result without a scan record is listed with an empty name.
        _scanService = new BLEScanService(bluetoothAdapter, new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                String name = result.getScanRecord() != null ? result.getScanRecord().getDeviceName() : null;
                addDevice(result.getDevice().getAddress(), name);
            }
        });
        _scanService.scanLeDevice(this);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The clicked position maps straight into both lists, because addDevice appends
                // each device to the adapter and to the lists in the same order.
                returnDevice(_addresses.get(position), _names.get(position));
            }
        });

        buttonNone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                returnDevice("", "");
            }
        });
    }

    /**
     * A device found again by the scan is listed once.
     */
    private void addDevice(String address, String name) {
        // Duplicates are detected by address only, with a linear search over the addresses seen so
        // far.
        if (_addresses.contains(address)) return;
        // A null name becomes "", so the row reads "\n" plus the address and the returned "name"
        // extra is never null.
        if (name == null) name = "";
        _addresses.add(address);
        _names.add(name);
        _adapter.add(name + "\n" + address);
    }

    private void returnDevice(String address, String name) {
        _scanService.stopScan(this);
        Intent intent = new Intent();
        intent.putExtra("result", address);
        intent.putExtra("name", name);
        // None also reports RESULT_OK; the caller tells it apart only by the empty "result"
        // address.
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        _visible = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        _visible = false;
    }

    @Override
    protected void onDestroy() {
        // Stops a scan still running when the screen closes without a pick.
        _scanService.stopScan(this);
        super.onDestroy();
    }
}
