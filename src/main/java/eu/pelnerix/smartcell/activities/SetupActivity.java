/*
 * Runs the setup screen for a connected measuring cell, editing a working copy of its settings
 * before they are saved and sent back to the device. onCreate builds that copy from MainActivity's
 * settings and registers it with the BLE service, and onResume wires the click listeners and
 * displays it. Picking a device runs ReadSettings, which sets _parMode to 2, and MyHandler then
 * parses the device's "@"/"#" parameter lines into the static _tmpSettings. A "<" or ">" line
 * after a "*" line calls convert(), which converts both channels, enables the controls and
 * redraws. ok_save stores the copy, hands it to MainActivity and sends it to the device, either as
 * one BLE batch or as separate commands.
 */
package eu.pelnerix.smartcell.activities;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import eu.pelnerix.smartcell.R;
import eu.pelnerix.smartcell.connection.ble.BLEConnectionService;
import eu.pelnerix.smartcell.connection.ble.BLEMessage;
import eu.pelnerix.smartcell.connection.ble.IActivityWithConvert;
import eu.pelnerix.smartcell.utils.CellSettings;

import java.lang.ref.WeakReference;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * The four spinners report to this activity through onItemSelected. MyHandler calls convert() once
 * a parameter dump has ended, so the converted settings are shown and the controls are enabled.
 */
public class SetupActivity extends AppCompatActivity implements AdapterView.OnItemSelectedListener, IActivityWithConvert {

    /**
     * These spinners are looked up in onCreate. showTmpSettings replaces the adapters of
     * _spinner4, _spinner204 and _spinnerB to suit the cell type and the device maximum rate, and
     * it reselects all four.
     */
    private Spinner _spinner3;   //measurement
    private Spinner _spinner4;   //unit
    private Spinner _spinner204; //unit2
    private Spinner _spinnerB;   //sample rate

    /**
     * These hold the last unit or rate label this screen applied. onItemSelected ignores a pick
     * equal to the stored label. They start empty, so the first real pick always counts.
     */
    private String _lastUnit = "";
    private String _lastUnit2 = "";
    private String _lastRate = "";

    /**
     * MyHandler stores parameter items only while this is 1 or 2. ReadSettings sets it to 2, and
     * convert() and onDestroy reset it to 0, so one device read is converted only once. It is
     * static because MyHandler is a static nested class and reads it directly.
     */
    private static int _parMode; //=0 nezjisterny, =1 inicializacni vytazeni informaci, =2 nekdo stiskl tlacitko
    /**
     * This is the working copy that every listener, the handler and ok_save change. It is static
     * so that MyHandler can write into it. resetTmpSettings swaps in a new object, and onDestroy
     * sets it to null, which is why most click handlers check for null first.
     */
    private static CellSettings _tmpSettings;


    /**
     * When true, the range labels show natRange and natUnit. When false, they show dispRange and
     * dispUnit. Tapping textViewST02 flips it, and showTmpSettings follows it.
     */
    private boolean bRangeNative = true; //fce prepinani zobrazeni rozsahu mezi native a display
    /**
     * These three flags guard the unit and rate spinners. showTmpSettings clears them before it
     * changes the adapters and selections. The next onItemSelected call for each spinner only sets
     * its flag back to true, so that event from the code's own redraw is not taken as the user's
     * choice.
     */
    private boolean bSpinEnab4 = false;
    private boolean bSpinEnab204 = false;
    private boolean bSpinEnabB = false;
    /**
     * This is set once showTmpSettings has written a device name or address. While it is false,
     * the device field shows val_none. Only the Clear button sets it back to false.
     */
    private boolean hasDisplayedDevice = false;
    private boolean dpld2 = false;
    /**
     * This is true when ReadSettings found nothing stored for the address. The handler then takes
     * the ranges, display scale and channel 2 trigger from the device's "@<M:"/"@>M:" items.
     * showTmpSettings shows the msg_not_found toast once natRange is known and then clears the
     * flag.
     */
    private static boolean newSetting_f = false;
    /**
     * This is set after a device is connected from this screen. onKeyDown then saves on Back, so
     * that the new connection's settings are not lost.
     */
    private boolean connectedToAnotherDev_f = false;
    /**
     * US locale gives a dot decimal separator and comma grouping on every device, with at most
     * three fraction digits; for example 1234.5678 is shown as "1,234.568".
     */
    NumberFormat formatter = NumberFormat.getInstance(Locale.US);

    private BLEConnectionService bleConnectionService;

    /**
     * This handler is passed to goConnected, so the device's data lines reach
     * MyHandler.handleMessage. It keeps only a weak reference to the activity.
     */
    private final MyHandler sHandler = new MyHandler(this);

    /**
     * This receives the device picked in ConnectActivity. On API 31 and above, getRemoteDevice and
     * the connection need BLUETOOTH_CONNECT, so without it the result is dropped silently.
     */
    ActivityResultLauncher<Intent> getConnectActivityResult = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
        if ( Build.VERSION.SDK_INT >= 31 ) {
            if ( ActivityCompat.checkSelfPermission( this, Manifest.permission.BLUETOOTH_CONNECT ) != PackageManager.PERMISSION_GRANTED ) {
                return;
            }
        }
        if (RESULT_OK == result.getResultCode()) {
            BluetoothAdapter mBluetoothAdapter = ((BluetoothManager) getSystemService(BLUETOOTH_SERVICE)).getAdapter();
            TextView textViewSV01 = findViewById(R.id.textViewSV01); //SetupActivity - zarizeni, pripojit
            // ConnectActivity returns the address under "result" and the display name under
            // "name". An empty or missing address leaves the device field at val_none.
            String address = result.getData().getStringExtra("result");
            String name = result.getData().getStringExtra("name");
            if (address != null && address.length() > 0) {
                BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
                // The connection starts first. ReadSettings then replaces _tmpSettings and sets
                // _parMode to 2, which lets the handler store the parameter items arriving from
                // the new device.
                MainActivity.Instance.goConnected(device, sHandler, 1);
                ReadSettings(address, name);
                connectedToAnotherDev_f = true;
            } else {
                textViewSV01.setText(getResources().getString(R.string.val_none));
            }
        }
    });

    /**
     * Both BLUETOOTH_SCAN and BLUETOOTH_CONNECT must be granted. If so, the flag in MainActivity
     * is set and the device picker opens at once. If either is refused, only a toast is shown.
     */
    ActivityResultLauncher<String[]> permissionsLauncher = registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(),result -> {
        if(Boolean.TRUE.equals(result.get(Manifest.permission.BLUETOOTH_SCAN)) &&
                Boolean.TRUE.equals(result.get(Manifest.permission.BLUETOOTH_CONNECT))) {
            // Permissions granted
            MainActivity.Instance.isBTPermissionsGranted = true;
            Intent intent = new Intent(SetupActivity.this, ConnectActivity.class);
            getConnectActivityResult.launch(intent);
        } else {
            // Handle the case where permissions are denied
            MainActivity.Instance.showCustomToast(R.string.msg_need_bt_permission);
        }
    });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setup);
        bSpinEnab4 = false;
        bSpinEnabB = false;
        newSetting_f = false;
        bleConnectionService = MainActivity.Instance.getBleConnectionService();
        // This registers the screen with the BLE service before resetTmpSettings runs, because
        // resetTmpSettings also hands the new settings object to that same service.
        bleConnectionService.setActivity(this);

        // Order matters here: resetTmpSettings creates the object and registers it with the BLE
        // service, and copyFrom then fills that same object from the main settings.
        resetTmpSettings();
        _tmpSettings.copyFrom(MainActivity.Instance.getMainSettings());

        //SetupActivity - spinner1
        _spinner3 = findViewById(R.id.spinnerSV03);
        // The mode adapter is never replaced. showTmpSettings selects its positions 0 to 3 by the
        // mode label.
        ArrayAdapter<CharSequence> adapter3 = ArrayAdapter.createFromResource(this, R.array.mode_array, android.R.layout.simple_spinner_item);
        adapter3.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        _spinner3.setAdapter(adapter3);
        _spinner3.setOnItemSelectedListener(this);

        //SetupActivity - spinner2
        _spinner4 = findViewById(R.id.spinnerSV04);
        // This starts with the force units only. showTmpSettings installs the force, torque,
        // pressure or displacement list to match channel 0's cellType.
        ArrayAdapter<CharSequence> adapter4 = ArrayAdapter.createFromResource(this, R.array.force_array, android.R.layout.simple_spinner_item);
        adapter4.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        _spinner4.setAdapter(adapter4);
        _spinner4.setOnItemSelectedListener(this);

        //SetupActivity - spinner3
        _spinner204 = findViewById(R.id.spinnerSV204);
        // Channel 2's unit spinner also starts with force units, and showTmpSettings swaps the
        // list to match channel 1's cellType.
        ArrayAdapter<CharSequence> adapterB = ArrayAdapter.createFromResource(this, R.array.force_array, android.R.layout.simple_spinner_item);
        adapterB.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        _spinner204.setAdapter(adapterB);
        _spinner204.setOnItemSelectedListener(this);

        _spinnerB = findViewById(R.id.spinnerSV12);
        // This plain rate adapter is replaced in showTmpSettings by one that disables rates above
        // maxRate.
        ArrayAdapter<CharSequence> adapterC = ArrayAdapter.createFromResource(this, R.array.sampleRate_array, android.R.layout.simple_spinner_item);
        adapterC.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        _spinnerB.setAdapter(adapterC);
        _spinnerB.setOnItemSelectedListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        bSpinEnab4 = false;
        bSpinEnabB = false;
        final TextView textViewSV01 = findViewById(R.id.textViewSV01); //SetupActivity - zarizeni
        final TextView textViewST02 = findViewById(R.id.textViewST02); //SetupActivity - zmena rozsahu
        final TextView textViewSV05 = findViewById(R.id.textViewSV05); //SetupActivity - trigger1
        final TextView textViewSV205 = findViewById(R.id.textViewSV205); //SetupActivity - trigger2
        final TextView textViewSV06 = findViewById(R.id.textViewSV06); //SetupActivity - timeout
        final TextView textViewSV07 = findViewById(R.id.textViewSV07); //SetupActivity - max1
        final TextView textViewSV207 = findViewById(R.id.textViewSV207); //SetupActivity - max2
        final TextView textViewSV08 = findViewById(R.id.textViewSV08); //SetupActivity - min1
        final TextView textViewSV208 = findViewById(R.id.textViewSV208); //SetupActivity - min2
        final TextView textViewSV14 = findViewById(R.id.textViewSV14); //SetupActivity - max displej
        final TextView textViewSV214 = findViewById(R.id.textViewSV214); //SetupActivity - max displej2
        final TextView textViewSV15 = findViewById(R.id.textViewSV15); //SetupActivity - offtine
        final TextView tvAlarm = findViewById(R.id.tvAlarm); //SetupActivity - autoalarm
        final RadioGroup radioGroup = findViewById(R.id.radioSelect);
        final Button buttonSOK = findViewById(R.id.buttonSOK); //SetupActivity - tlacitko OK
        final Button buttonSClr = findViewById(R.id.buttonSClr); //SetupActivity - tlacitko Clear
        final CheckBox checkBox = findViewById(R.id.checkBoxSV16); //SetupActivity - autosave
        final TextView textViewSV19 = findViewById(R.id.textViewSV19); //SetupActivity - advanced...

        //SetupActivity - zarizeni
        textViewSV01.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                BluetoothAdapter mBluetoothAdapter = ((BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
                boolean enabled = checkIfGpsIsEnabled();
                if (enabled) {
                    if (mBluetoothAdapter.isEnabled()) {
                        //pokud uz je zarizeni pripojeno, zavri spojeni a zobraz dalsi dialog
                        MainActivity.Instance.cancelConnection();
                        if (Build.VERSION.SDK_INT >= 31) {
                            // On API 31 and above the picker opens only when both Bluetooth
                            // permissions are held. Otherwise permissionsLauncher asks for them
                            // and opens the picker itself once they are granted.
                            if (ContextCompat.checkSelfPermission(SetupActivity.this, Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED &&
                                    ContextCompat.checkSelfPermission(SetupActivity.this, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED) {
                                Intent intent = new Intent(SetupActivity.this, ConnectActivity.class);
                                getConnectActivityResult.launch(intent);
                            } else {
                                permissionsLauncher.launch(MainActivity.BLUETOOTH_PERMISSIONS_S);
                            }
                        } else {
                            Intent intent = new Intent(SetupActivity.this, ConnectActivity.class);
                            getConnectActivityResult.launch(intent);
                        }
                    } else {
                        if (Build.VERSION.SDK_INT >= 31) {
                            // On API 31 and above, the enable request needs BLUETOOTH_CONNECT.
                            // Without it, the permissions are requested, and a grant leads
                            // straight to the picker rather than to the enable dialog.
                            if (ContextCompat.checkSelfPermission(SetupActivity.this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                                permissionsLauncher.launch(MainActivity.BLUETOOTH_PERMISSIONS_S);
                            }else
                            {
                                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                                startActivityForResult(enableBtIntent, MainActivity.REQUEST_ENABLE_BT);
                            }
                        } else {
                            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                            startActivityForResult(enableBtIntent, MainActivity.REQUEST_ENABLE_BT);
                        }
                    }
                } else {
                    MainActivity.Instance.showCustomToast(R.string.msg_turn_on_location);
                }
            }
        });

        //SetupActivity - tlacitko advanced
        textViewSV19.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(SetupActivity.this, SetupActivityAdvanced.class);
                Bundle b = new Bundle();
                b.putString("address", _tmpSettings.sendto_address); //adresa zarizeni pro dalsi posilani
                b.putString("name", _tmpSettings.sendto_name); //jmeno zarizeni pro dalsi posilani
                b.putBoolean("sendto", _tmpSettings.sendTo);
                b.putString("mode", _tmpSettings.mode);
                b.putInt("triggermode", _tmpSettings.stopTriggerMode);
                b.putFloat("stopon", _tmpSettings.stopOn);
                b.putFloat("stopontrigger", _tmpSettings.stopOnTrigger);
                // Displacement Cell
                b.putBoolean("displacementcell", _tmpSettings.displacementCell);
                // The displacement values always come from channel index 1, and they are added
                // only for a displacement cell, so the advanced screen must allow for those keys
                // being absent.
                if (_tmpSettings.displacementCell) {
                    b.putFloat("stopondisplacement", _tmpSettings.stopOnDisplacement);
                    b.putFloat("displacementdispconv", _tmpSettings.channels.get(1).dispConv);
                    b.putString("displacementunit", _tmpSettings.channels.get(1).dispUnit);
                }
                // "dispconv", "unit" and "trigger" describe whichever channel the radio buttons
                // select, so the advanced screen works on one channel at a time.
                if (_tmpSettings.ch2Selected) {
                    b.putFloat("dispconv", _tmpSettings.channels.get(1).dispConv);
                    b.putString("unit", _tmpSettings.channels.get(1).dispUnit);
                    b.putFloat("trigger", _tmpSettings.channels.get(1).trigger);
                } else {
                    b.putFloat("dispconv", _tmpSettings.channels.get(0).dispConv);
                    b.putString("unit", _tmpSettings.channels.get(0).dispUnit);
                    b.putFloat("trigger", _tmpSettings.channels.get(0).trigger);
                }
                intent.putExtras(b);
                startActivityForResult(intent, MainActivity.ADVANCEDSETUP);
            }
        });

        //SetupActivity - kliknuti na tlacitko rozsahu
        textViewST02.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                TextView ibmax1 = findViewById(R.id.textViewSV02); //max rozsah prvni bunky
                TextView ibmax2 = findViewById(R.id.textViewSU02); //max rozsah druhe bunky

                bRangeNative = !bRangeNative; //prepinani zobrazeni rozsahu mezi native a display
                if (_tmpSettings != null) {
                    if (bRangeNative) {
                        //spodni oblast
                        ibmax1.setText(formatter.format(_tmpSettings.channels.get(0).natRange) + " " + _tmpSettings.channels.get(0).natUnit); //maximalni rozsah
                        ibmax2.setText(formatter.format(_tmpSettings.channels.get(1).natRange) + " " + _tmpSettings.channels.get(1).natUnit); //maximalni rozsah
                    } else {
                        ibmax1.setText(formatter.format(_tmpSettings.channels.get(0).dispRange) + " " + _tmpSettings.channels.get(0).dispUnit); //maximalni rozsah
                        ibmax2.setText(formatter.format(_tmpSettings.channels.get(1).dispRange) + " " + _tmpSettings.channels.get(1).dispUnit); //maximalni rozsah
                    }
                }
            }
        });

        //SetupActivity - trigger1
        textViewSV05.setOnClickListener(new View.OnClickListener() {
            // Each value editor shows its number in display units, which is the stored value times
            // dispConv. The CHANGE_SETUP case in onActivityResult divides by dispConv again. For
            // example, a stored trigger of 10 with dispConv 0.5 opens as 5, and entering 6 stores
            // 12.
            public void onClick(View v) {  //otevre okno zmena bodu pro "jake je nenulove zatizeni"
                if (_tmpSettings != null) {
                    Intent intent = new Intent(SetupActivity.this, itemfActivity.class);
                    // Every editor returns under CHANGE_SETUP, and onActivityResult tells them
                    // apart only by this itemName string, so each editor needs its own distinct
                    // label.
                    intent.putExtra("itemName", getResources().getString(R.string.setup_trigger));
                    intent.putExtra("itemValue", (_tmpSettings.channels.get(0).trigger * _tmpSettings.channels.get(0).dispConv));
                    intent.putExtra("itemUnit", _tmpSettings.channels.get(0).dispUnit);
                    startActivityForResult(intent, MainActivity.CHANGE_SETUP);
                }
            }
        });

        //SetupActivity - trigger2
        textViewSV205.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {  //otevre okno zmena bodu pro "jake je nenulove zatizeni"
                if (_tmpSettings != null) {
                    Intent intent = new Intent(SetupActivity.this, itemfActivity.class);
                    intent.putExtra("itemName", getResources().getString(R.string.setup_trigger2));
                    intent.putExtra("itemValue", (_tmpSettings.channels.get(1).trigger * _tmpSettings.channels.get(1).dispConv));
                    intent.putExtra("itemUnit", _tmpSettings.channels.get(1).dispUnit);
                    startActivityForResult(intent, MainActivity.CHANGE_SETUP);
                }
            }
        });

        //SetupActivity - tmo
        textViewSV06.setOnClickListener(new View.OnClickListener() {
            // tmo is passed and stored unscaled, in the seconds unit that setup_sec labels, with
            // no dispConv involved.
            public void onClick(View v) {  //otevre okno zmena casu, za ktery se prejde do spanku, pokud se nic nedeje
                if (_tmpSettings != null) {
                    Intent intent = new Intent(SetupActivity.this, itemfActivity.class);
                    intent.putExtra("itemName", getResources().getString(R.string.setup_tmo));
                    intent.putExtra("itemValue", _tmpSettings.tmo);
                    intent.putExtra("itemUnit", getResources().getString(R.string.setup_sec));
                    startActivityForResult(intent, MainActivity.CHANGE_SETUP);
                }
            }
        });

        //SetupActivity - High 1
        textViewSV07.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (_tmpSettings != null) {
                    Intent intent = new Intent(SetupActivity.this, itemfActivity.class);
                    intent.putExtra("itemName", getResources().getString(R.string.setup_hi));
                    intent.putExtra("itemValue", (_tmpSettings.channels.get(0).upper * _tmpSettings.channels.get(0).dispConv));
                    intent.putExtra("itemUnit", _tmpSettings.channels.get(0).dispUnit);
                    startActivityForResult(intent, MainActivity.CHANGE_SETUP);
                }
            }
        });

        //SetupActivity - High 2
        textViewSV207.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (_tmpSettings != null) {
                    Intent intent = new Intent(SetupActivity.this, itemfActivity.class);
                    intent.putExtra("itemName", getResources().getString(R.string.setup_hi2));
                    intent.putExtra("itemValue", (_tmpSettings.channels.get(1).upper * _tmpSettings.channels.get(1).dispConv));
                    intent.putExtra("itemUnit", _tmpSettings.channels.get(1).dispUnit);
                    startActivityForResult(intent, MainActivity.CHANGE_SETUP);
                }
            }
        });

        // This flips limitAlarm and keeps the icon in step. showTmpSettings sets the same icon
        // from the flag when the screen is redrawn.
        tvAlarm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (_tmpSettings.limitAlarm) {
                    _tmpSettings.limitAlarm = false;
                    tvAlarm.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.alarm_off, 0);
                } else {
                    _tmpSettings.limitAlarm = true;
                    tvAlarm.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.alarm_on, 0);
                }
            }
        });

        //SetupActivity - Low 1
        textViewSV08.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (_tmpSettings != null) {
                    Intent intent = new Intent(SetupActivity.this, itemfActivity.class);
                    intent.putExtra("itemName", getResources().getString(R.string.setup_lo));
                    intent.putExtra("itemValue", (_tmpSettings.channels.get(0).lower * _tmpSettings.channels.get(0).dispConv));
                    intent.putExtra("itemUnit", _tmpSettings.channels.get(0).dispUnit);
                    startActivityForResult(intent, MainActivity.CHANGE_SETUP);
                }
            }
        });

        //SetupActivity - Low 2
        textViewSV208.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (_tmpSettings != null) {
                    Intent intent = new Intent(SetupActivity.this, itemfActivity.class);
                    intent.putExtra("itemName", getResources().getString(R.string.setup_lo2));
                    intent.putExtra("itemValue", (_tmpSettings.channels.get(1).lower * _tmpSettings.channels.get(1).dispConv));
                    intent.putExtra("itemUnit", _tmpSettings.channels.get(1).dispUnit);
                    startActivityForResult(intent, MainActivity.CHANGE_SETUP);
                }
            }
        });

        //SetupActivity - Maximum y 1
        textViewSV14.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (_tmpSettings != null) {
                    Intent intent = new Intent(SetupActivity.this, itemfActivity.class);
                    intent.putExtra("itemName", getResources().getString(R.string.setup_y));
                    intent.putExtra("itemValue", (_tmpSettings.channels.get(0).dispScale * _tmpSettings.channels.get(0).dispConv));
                    intent.putExtra("itemUnit", _tmpSettings.channels.get(0).dispUnit);
                    startActivityForResult(intent, MainActivity.CHANGE_SETUP);
                }
            }
        });

        //SetupActivity - Maximum y 2
        textViewSV214.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (_tmpSettings != null) {
                    Intent intent = new Intent(SetupActivity.this, itemfActivity.class);
                    intent.putExtra("itemName", getResources().getString(R.string.setup_y2));
                    intent.putExtra("itemValue", (_tmpSettings.channels.get(1).dispScale * _tmpSettings.channels.get(1).dispConv));
                    intent.putExtra("itemUnit", _tmpSettings.channels.get(1).dispUnit);
                    startActivityForResult(intent, MainActivity.CHANGE_SETUP);
                }
            }
        });

        //SetupActivity - OFFtime
        textViewSV15.setOnClickListener(new View.OnClickListener() {
            // offTime is held in milliseconds and edited as whole minutes with the integer editor
            // itemiActivity. For example, 150000 is offered as 2, because the cast to int
            // truncates.
            public void onClick(View v) {  //otevre okno zmena casu, za ktery se prejde do spanku, pokud se nic nedeje
                if (_tmpSettings != null) {
                    Intent intent = new Intent(SetupActivity.this, itemiActivity.class);
                    intent.putExtra("itemName", getResources().getString(R.string.setup_offTime));
                    intent.putExtra("itemValue", (int) (_tmpSettings.offTime / 60000));
                    startActivityForResult(intent, MainActivity.CHANGE_SETUP);
                }
            }
        });

        //SetupActivity - tlacitko OK
        buttonSOK.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ok_save();
            }
        });

        //SetupActivity - tlacitko Clr
        buttonSClr.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (_tmpSettings != null) {
                    // The connection is cancelled only when an address is set. Settings are then
                    // cleared and read again for the same address, and hasDisplayedDevice is reset so the field
                    // can show "none".
                    if (_tmpSettings.address != null && _tmpSettings.address.length() > 0) {
                        MainActivity.Instance.cancelConnection();
                    }
                    _tmpSettings.ClearSettings(_tmpSettings.address); //smaz nastaveni
                    hasDisplayedDevice = false; //tlacitko Dsel zamkni
                    // ReadSettings replaces _tmpSettings with a new object and sets _parMode to 2.
                    // Whether it finds stored values decides newSetting_f, so that a device which
                    // is still sending can refill the zeros.
                    ReadSettings(_tmpSettings.address, _tmpSettings.name); //prepis nuly
                    showTmpSettings();
                }
            }
        });

        //SetupActivity - prepinani Chanel
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                chSelect();
            }
        });

        //SetupActivity - stisknuti Autosave
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            // The checkbox writes straight into the working copy, and only ok_save saves it.
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                _tmpSettings.autoSave = isChecked;
            }
        });

        // With no device address, every control except the device field is disabled, so nothing
        // can be edited or saved without a device.
        if (_tmpSettings != null) {
            showTmpSettings();
            if (_tmpSettings.address != null && _tmpSettings.address.length() > 0) {
                enableSettings(true);
            } else {
                enableSettings(false);
            }
        }
    }

    /**
     * Returns true only when the GPS provider itself is on; network-only location does not count,
     * and the device picker is not opened without it.
     */
    private boolean checkIfGpsIsEnabled() {
        LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        return lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        _parMode = 0;
        _tmpSettings = null;
        if (MainActivity.Instance != null && MainActivity.Instance.ctTh != null) {
            MainActivity.Instance.ctTh.passBack();
        }
        this.finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // On Back after connecting from this screen, the settings are saved first. If ok_save
        // refuses because the ranges have not loaded, only a toast is shown, and super still
        // handles Back.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (connectedToAnotherDev_f) {
                ok_save();
                connectedToAnotherDev_f = false;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    //SetupActivity - spinner zmena
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
        final Button buttonOK = findViewById(R.id.buttonSOK); //SetupActivity - tlacitko OK

        if (parent.equals(_spinner3)) //SetupActivity - spinner1
        {
            // showTmpSettings selects the current mode, and the spinner reports that selection
            // at its next layout, or not at all when the position stays the same. So only a label
            // other than the current mode is the user's choice; swallowing the first event after a
            // redisplay instead would lose the user's pick when the redisplay changed nothing.
            String newValue = parent.getItemAtPosition(pos).toString();
            if (_tmpSettings != null && !newValue.equals(_tmpSettings.mode)) {
                _tmpSettings.mode = newValue;
                showTmpSettings();
                buttonOK.requestFocus();
            }
        } else if (parent.equals(_spinner4)) //SetupActivity - spinner2
        {
            // A false guard means this event came from showTmpSettings' own setSelection, so it
            // only re-arms the spinner for the next real pick.
            if (bSpinEnab4) {
                String newValue = parent.getItemAtPosition(pos).toString();
                if (!newValue.equals(_lastUnit)) {
                    // mVLast_f records that mV/V was the last unit applied, and picking mV/V
                    // zeroed the values. Leaving mV/V restores the defaults: the display scale
                    // becomes natRange, the trigger becomes natRange/100 (for example 500 gives
                    // 5), and both limits are cleared.
                    if (MainActivity.mVLast_f) {
                        _tmpSettings.channels.get(0).dispScale = _tmpSettings.channels.get(0).natRange; //automatic set max
                        _tmpSettings.channels.get(0).trigger = _tmpSettings.channels.get(0).natRange / 100; //nastaveni standartni hodnoty triggeru
                        _tmpSettings.channels.get(0).upper = 0.0f; //dr0 Upper
                        _tmpSettings.channels.get(0).lower = 0.0f; //dr0 Lower
                        MainActivity.mVLast_f = false;
                    }
                    _lastUnit = newValue;
                    if (_tmpSettings != null) {
                        _tmpSettings.channels.get(0).dispUnit = newValue;
                        // "%" scales natRange to 100; natRange 200 gives dispConv 0.5, so 200
                        // shows as 100. mV/V zeroes trigger, limits and scale and sets mVLast_f.
                        // Any other unit is left to convertRange.
                        switch (_tmpSettings.channels.get(0).dispUnit) {
                            case "%":
                                _tmpSettings.channels.get(0).dispConv = 100f / _tmpSettings.channels.get(0).natRange;
                                break;
                            case "mV/V":
                                _tmpSettings.channels.get(0).trigger = 0.0f;
                                _tmpSettings.channels.get(0).upper = 0.0f;
                                _tmpSettings.channels.get(0).lower = 0.0f;
                                _tmpSettings.channels.get(0).dispScale = 0.0f;
                                MainActivity.mVLast_f = true; //nepocita procenta
                                MainActivity.Instance.showCustomToast(R.string.msg_mv_percent_selected);
                                break;
                            default:
                                _tmpSettings.channels.get(0).convertRange();
                                break;
                        }
                        showTmpSettings();
                    }
                    buttonOK.requestFocus();
                }
            } else {
                bSpinEnab4 = true;
            }
        } else if (parent.equals(_spinner204)) //SetupActivity - spinner3
        {
            // This is the channel 2 copy of the branch above. It uses _lastUnit2, mVLast2_f and
            // channel index 1.
            if (bSpinEnab204) {
                String newValue = parent.getItemAtPosition(pos).toString();
                if (!newValue.equals(_lastUnit2)) {
                    if (MainActivity.mVLast2_f) {
                        _tmpSettings.channels.get(1).dispScale = _tmpSettings.channels.get(1).natRange; //automatic set max
                        _tmpSettings.channels.get(1).trigger = (_tmpSettings.channels.get(1).natRange / 100); //nastaveni standartni hodnoty triggeru
                        _tmpSettings.channels.get(1).upper = 0.0f;
                        _tmpSettings.channels.get(1).lower = 0.0f;
                        MainActivity.mVLast2_f = false;
                    }
                    _lastUnit2 = newValue;
                    if (_tmpSettings != null) {
                        _tmpSettings.channels.get(1).dispUnit = newValue;
                        switch (_tmpSettings.channels.get(1).dispUnit) {
                            case "%":
                                _tmpSettings.channels.get(1).dispConv = 100f / _tmpSettings.channels.get(1).natRange;
                                break;
                            case "mV/V":
                                _tmpSettings.channels.get(1).trigger = 0.0f;
                                _tmpSettings.channels.get(1).upper = 0.0f;
                                _tmpSettings.channels.get(1).lower = 0.0f;
                                _tmpSettings.channels.get(1).dispScale = 0.0f;
                                MainActivity.mVLast2_f = true;
                                MainActivity.Instance.showCustomToast(R.string.msg_mv_percent_selected);
                                break;
                            default:
                                _tmpSettings.channels.get(1).convertRange();
                                break;
                        }
                        showTmpSettings();
                    }
                    buttonOK.requestFocus();
                }
            } else {
                bSpinEnab204 = true;
            }
        } else if (parent.equals(_spinnerB)) //SetupActivity - sample rate
        {
            // A rate change is sent to the device at once as "@|F:n", and does not wait for OK.
            // The label is mapped to a code: "1" and "6.25" both send 1, and "1200" sends 9, so
            // "50" sends "@|F:4". Any label not listed sends 5. MyHandler maps these codes back to
            // rates.
            if (bSpinEnabB) {
                String newValue = parent.getItemAtPosition(pos).toString();
                if (!newValue.equals(_lastRate)) {
                    _lastRate = newValue;
                    if (_tmpSettings != null) {
                        try {
                            // If the label does not parse as a float, the catch below skips the
                            // command and the redraw, and dispRate keeps its old value. _lastRate
                            // has already been updated by then.
                            _tmpSettings.dispRate = Float.parseFloat(newValue);
                            int index = 0;
                            switch (newValue) {
                                case "1":
                                    index = 0;
                                    break;
                                case "6.25":
                                    index = 1;
                                    break;
                                case "12.5":
                                    index = 2;
                                    break;
                                case "25":
                                    index = 3;
                                    break;
                                case "50":
                                    index = 4;
                                    break;
                                case "100":
                                    index = 5;
                                    break;
                                case "200":
                                    index = 6;
                                    break;
                                case "400":
                                    index = 7;
                                    break;
                                case "800":
                                    index = 8;
                                    break;
                                case "1200":
                                    index = 9;
                                    break;
                                default:
                                    index = -1;
                                    break;
                            }
                            switch (index) {
                                case 0:
                                case 1:
                                    MainActivity.Instance.sensorMessage("@|F:1");
                                    break;
                                case 2:
                                    MainActivity.Instance.sensorMessage("@|F:2");
                                    break;
                                case 3:
                                    MainActivity.Instance.sensorMessage("@|F:3");
                                    break;
                                case 4:
                                    MainActivity.Instance.sensorMessage("@|F:4");
                                    break;
                                case 5:
                                    MainActivity.Instance.sensorMessage("@|F:5");
                                    break;
                                case 6:
                                    MainActivity.Instance.sensorMessage("@|F:6");
                                    break;
                                case 7:
                                    MainActivity.Instance.sensorMessage("@|F:7");
                                    break;
                                case 8:
                                    MainActivity.Instance.sensorMessage("@|F:8");
                                    break;
                                case 9:
                                    MainActivity.Instance.sensorMessage("@|F:9");
                                    break;
                                default:
                                    MainActivity.Instance.sensorMessage("@|F:5");
                                    break;
                            }
                            showTmpSettings();
                        } catch (Exception e) {
                            // Failures from parsing or sending the rate are deliberately ignored,
                            // so a bad pick changes nothing further.
                            dummyCatch();
                        }
                    }
                    buttonOK.requestFocus();
                }
            } else {
                bSpinEnabB = true;
            }
        }
    }

    //ActivityForResult
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Handles the results of the screens opened with startActivityForResult, such as the
        // enable-Bluetooth dialog, the legacy device pickers and the value editors. Each case acts
        // only on RESULT_OK.
        super.onActivityResult(requestCode, resultCode, data);
        BluetoothAdapter mBluetoothAdapter = ((BluetoothManager) getSystemService(BLUETOOTH_SERVICE)).getAdapter();
        TextView textViewSV01 = findViewById(R.id.textViewSV01); //SetupActivity - zarizeni
        switch (requestCode) {
            // Bluetooth was requested to be enabled
            case MainActivity.REQUEST_ENABLE_BT:
                // Once Bluetooth is on, the picker opens under REQUEST_BT_SPP. That case below
                // connects the device just as the getConnectActivityResult launcher does.
                if (RESULT_OK == resultCode) {
                    if (mBluetoothAdapter.isEnabled()) {
                        Intent serverIntent = new Intent(SetupActivity.this, ConnectActivity.class);
                        startActivityForResult(serverIntent, MainActivity.REQUEST_BT_SPP);
                    }
                }
                break;
            case MainActivity.REQUEST_BT_SPP:
                if (RESULT_OK == resultCode) {
                    String address = data.getStringExtra("result");
                    String name = data.getStringExtra("name");
                    if (address != null && address.length() > 0) {
                        BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
                        MainActivity.Instance.goConnected(device, sHandler, 1);
                        ReadSettings(address, name);
                        connectedToAnotherDev_f = true;
                    } else {
                        textViewSV01.setText(getResources().getString(R.string.val_none));
                    }
                }
                break;
            // Each editor returns its value as a string. The value is parsed and divided by the
            // channel's dispConv to get back to stored units. A missing extra or a value that does
            // not parse is caught and ignored, so the setting stays as it was.
            case MainActivity.CHANGE_SETUP: {
                if (RESULT_OK == resultCode) {
                    try {
                        String itemName = data.getStringExtra("itemName");
                        String itemValue = data.getStringExtra("itemValue");
                        if (_tmpSettings != null) {
                            if (itemName.equals(getResources().getString(R.string.setup_trigger))) {
                                _tmpSettings.channels.get(0).trigger = (Float.parseFloat(itemValue)) / _tmpSettings.channels.get(0).dispConv;
                            }
                            if (itemName.equals(getResources().getString(R.string.setup_trigger2))) {
                                _tmpSettings.channels.get(1).trigger = (Float.parseFloat(itemValue)) / _tmpSettings.channels.get(1).dispConv;
                            } else if (itemName.equals(getResources().getString(R.string.setup_tmo))) {
                                _tmpSettings.tmo = Float.parseFloat(itemValue);
                            } else if (itemName.equals(getResources().getString(R.string.setup_hi))) {
                                _tmpSettings.channels.get(0).upper = (Float.parseFloat(itemValue)) / _tmpSettings.channels.get(0).dispConv;
                            } else if (itemName.equals(getResources().getString(R.string.setup_lo))) {
                                _tmpSettings.channels.get(0).lower = (Float.parseFloat(itemValue)) / _tmpSettings.channels.get(0).dispConv;
                            } else if (itemName.equals(getResources().getString(R.string.setup_hi2))) {
                                _tmpSettings.channels.get(1).upper = (Float.parseFloat(itemValue)) / _tmpSettings.channels.get(1).dispConv;
                            } else if (itemName.equals(getResources().getString(R.string.setup_lo2))) {
                                _tmpSettings.channels.get(1).lower = (Float.parseFloat(itemValue)) / _tmpSettings.channels.get(1).dispConv;
                            } else if (itemName.equals(getResources().getString(R.string.setup_y))) {
                                _tmpSettings.channels.get(0).dispScale = (Float.parseFloat(itemValue)) / _tmpSettings.channels.get(0).dispConv;
                            } else if (itemName.equals(getResources().getString(R.string.setup_y2))) {
                                _tmpSettings.channels.get(1).dispScale = (Float.parseFloat(itemValue)) / _tmpSettings.channels.get(1).dispConv;
                            } else if (itemName.equals(getResources().getString(R.string.setup_offTime))) {
                                int minutes = Integer.parseInt(itemValue);
                                // The off time is capped at 120 minutes. Entering 200 shows a
                                // toast and stores 120*60000 = 7200000 ms, while 30 stores
                                // 1800000.
                                if (minutes > 120) {
                                    MainActivity.Instance.showCustomToast(R.string.msg_value_too_big);
                                    _tmpSettings.offTime = (120 * 60000);
                                } else {
                                    _tmpSettings.offTime = (minutes * 60000);
                                }
                            }
                            showTmpSettings();
                        }
                    } catch (Exception e) {
                        dummyCatch();
                    }
                }
            }
            break;
            // Only the forwarding target, the stop-trigger mode and the three stop values are
            // copied back. Extras that are missing fall back to 0 or false, so stopOnDisplacement
            // becomes 0 when no displacement value was passed.
            case MainActivity.ADVANCEDSETUP: {
                if (RESULT_OK == resultCode) {
                    _tmpSettings.sendto_address = data.getStringExtra("address"); //adresa zarizeni pro dalsi posilani
                    _tmpSettings.sendto_name = data.getStringExtra("name"); //jmeno zarizeni pro dalsi posilani
                    _tmpSettings.sendTo = data.getBooleanExtra("sendto", false);
                    _tmpSettings.stopTriggerMode = data.getIntExtra("triggermode", 0); //mod triggeru pro zastaveni
                    _tmpSettings.stopOn = data.getFloatExtra("stopon", 0); //cas, ktery se ceka pri zastavovani casem
                    _tmpSettings.stopOnTrigger = data.getFloatExtra("stopontrigger", 0); //cas, ktery se ceka pri zastavovani triggerem
                    _tmpSettings.stopOnDisplacement = data.getFloatExtra("stopondisplacement", 0); //cas, ktery se ceka pri zastavovani displacementem
                }
            }
            break;
            // This picks a second device that values are forwarded to. It connects through
            // goConnected2 with MainActivity's own handler and records the target as sendto_name
            // and sendto_address. An empty address clears both.
            case MainActivity.REQUEST_BT_SPP2: {
                if (RESULT_OK == resultCode) {
                    String address = data.getStringExtra("result");
                    String name = data.getStringExtra("name");
                    if (address != null && address.length() > 0) {
                        BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
                        MainActivity.Instance.goConnected2(device, MainActivity.Instance.handlr); //pripojeni dale
                        if (_tmpSettings != null) {
                            _tmpSettings.sendto_name = name;
                            _tmpSettings.sendto_address = address;
                        }
                    } else {
                        _tmpSettings.sendto_name = "";
                        _tmpSettings.sendto_address = "";
                        textViewSV01.setText(getResources().getString(R.string.val_none));
                    }
                }
            }
            break;
            default:
                break;
        }
    }

    /**
     * Saves and sends the working copy. The save only goes ahead once channel 0's natRange is
     * non-zero, which shows the device parameters have loaded. It then fills in default display
     * scales, stores the settings under the device address, hands them to MainActivity and sends
     * them to the device. The screen closes only when the save succeeds.
     */
    private void ok_save() {
        //kliknuti na OK+ulozeni nastaveni
        if (_tmpSettings != null) {
            // A connected forwarding device gets the rate and display units first. For example, a
            // dispRate of 100 is sent as "@|F:100.0", because the Float is joined into the string
            // as it is.
            if (MainActivity._isConnected2) {
                MainActivity.Instance.sensorMessage2("@|F:" + _tmpSettings.dispRate);
                MainActivity.Instance.sensorMessage2("@<U:" + _tmpSettings.channels.get(0).dispUnit);
                if (_tmpSettings.channelCount == 2) {
                    MainActivity.Instance.sensorMessage2("@>U:" + _tmpSettings.channels.get(1).dispUnit);
                }
            }
            if (_tmpSettings.channels.get(0).natRange != 0) {
                // disp_lower and disp_upper hold the selected channel's limits in display units;
                // for example, lower 20 with dispConv 0.5 gives 10.
                if (_tmpSettings.ch2Selected) {
                    _tmpSettings.disp_lower = (_tmpSettings.channels.get(1).lower * _tmpSettings.channels.get(1).dispConv); //dr0
                    _tmpSettings.disp_upper = (_tmpSettings.channels.get(1).upper * _tmpSettings.channels.get(1).dispConv); //dr0
                } else {
                    _tmpSettings.disp_lower = (_tmpSettings.channels.get(0).lower * _tmpSettings.channels.get(0).dispConv); //dr0
                    _tmpSettings.disp_upper = (_tmpSettings.channels.get(0).upper * _tmpSettings.channels.get(0).dispConv); //dr0
                }
                // A display scale of 0 means none is set. It becomes 2.0 when the unit matches
                // calib_voltage_unit, and natRange otherwise.
                if (_tmpSettings.channels.get(0).dispScale == 0) {
                    if (_tmpSettings.channels.get(0).dispUnit.equals(getResources().getString(R.string.calib_voltage_unit))) //mV/V
                    {
                        _tmpSettings.channels.get(0).dispScale = 2.0f;
                    } else {
                        _tmpSettings.channels.get(0).dispScale = _tmpSettings.channels.get(0).natRange; //automatic set max
                    }
                }
                if (_tmpSettings.channelCount == 2) {
                    if (_tmpSettings.channels.get(1).dispScale == 0) {
                        if (_tmpSettings.channels.get(1).dispUnit.equals(getResources().getString(R.string.calib_voltage_unit))) //mV/V
                        {
                            _tmpSettings.channels.get(1).dispScale = 2.0f;
                        } else {
                            _tmpSettings.channels.get(1).dispScale = _tmpSettings.channels.get(1).natRange; //automatic set max
                        }
                    }
                }
                _tmpSettings.SaveSettings(_tmpSettings.address); //ulozit zmenena nastaveni
                MainActivity.Instance.saveNewSettings(_tmpSettings);
                MainActivity.Instance.ReFactory();
                // The mode label becomes the device's numeric code. "Continuous" and any label not
                // listed stay 0. MyHandler's "#|M:" case maps the codes back to labels.
                int mode = 0;
                switch (_tmpSettings.mode) {
                    case "Single Peak":
                        mode = 1;
                        break;
                    case "Double Peaks":
                        mode = 2;
                        break;
                    case "Multiple Peaks":
                        mode = 3;
                        break;
                }
                // Over BLE every setting goes in one batched message, with values in stored
                // (native) units rather than display units. offTime is sent in seconds, so 300000
                // ms is sent as 300. Both the "<" and ">" stop items carry stopOnTrigger.
                if (MainActivity.Instance.isBleConnected) {
                    BLEMessage bleMessage = new BLEMessage()
                            .add("@|OT:" + (_tmpSettings.offTime / 1000)) //offTime
                            .add("@|TO:" + _tmpSettings.tmo) //tmo
                            .add("@|TM:" + mode) //mode
                            .add("@|Sp:" + _tmpSettings.stopTriggerMode) //Stop Trigger Mode
                            .add("@<Sp:" + _tmpSettings.stopOnTrigger) //Stop Trigger Mode
                            .add("@>Sp:" + _tmpSettings.stopOnTrigger) //Stop Trigger Mode
                            .add("@<Tr:" + _tmpSettings.channels.get(0).trigger) //ALARM
                            .add("@<Hi:" + _tmpSettings.channels.get(0).upper) //ALARM
                            .add("@<Lo:" + _tmpSettings.channels.get(0).lower)  //ALARM
                            .add("@<YS:" + _tmpSettings.channels.get(0).dispScale) //horni limit MC
                            .add("@<U1:" + _tmpSettings.channels.get(0).dispUnit);
                    // Channel 2's trigger, limits, scale and unit are added only when the device
                    // reports two channels.
                    if (_tmpSettings.channelCount == 2) {
                        bleMessage.add("@>Tr:" + _tmpSettings.channels.get(1).trigger) //ALARM2
                                .add("@>Hi:" + _tmpSettings.channels.get(1).upper) //ALARM2
                                .add("@>Lo:" + _tmpSettings.channels.get(1).lower) //ALARM2
                                .add("@>YS:" + _tmpSettings.channels.get(1).dispScale) //horni limit MC2
                                .add("@>U1:" + _tmpSettings.channels.get(1).dispUnit);
                    }
                    // AT carries stopOn only in stop-trigger mode 2. Every other mode sends 0.
                    if (_tmpSettings.stopTriggerMode == 2) {
                        bleMessage.add("@|AT:" + _tmpSettings.stopOn); //poslat po jakem case se ma zastavit mereni
                    } else {
                        bleMessage.add("@|AT:0"); //poslat po jakem case se ma zastavit mereni
                    }
                    // RC:1 is added for a channel only when it has a non-zero limit. A channel
                    // with no limits gets no RC item at all.
                    if (_tmpSettings.channels.get(0).lower != 0 || _tmpSettings.channels.get(0).upper != 0) //ALARM
                    {
                        bleMessage.add("@<RC:1"); //ALARM - je alarm nastaven
                    }
                    if (_tmpSettings.channels.get(1).lower != 0 || _tmpSettings.channels.get(1).upper != 0) //ALARM
                    {
                        bleMessage.add("@>RC:1"); //ALARM - je alarm nastaven
                    }
                    MainActivity.Instance.sensorMessageBLE(bleMessage.get());
                } else {
                    // Without BLE the commands are sent one by one. Only the selected channel's
                    // high, low and trigger are sent. offTime goes in raw milliseconds, and stopOn
                    // is multiplied by 1000; for example, 2.5 is sent as "#|I:2500.0".
                    if (_tmpSettings.ch2Selected) {
                        MainActivity.Instance.sensorMessage("#|H:" + _tmpSettings.channels.get(1).upper); //dr0 Upper
                        MainActivity.Instance.sensorMessage("#|L:" + _tmpSettings.channels.get(1).lower); //dr0 Lower
                        MainActivity.Instance.sensorMessage("#|T:" + _tmpSettings.channels.get(1).trigger); //dr0 Trigger
                    } else {
                        MainActivity.Instance.sensorMessage("#|H:" + _tmpSettings.channels.get(0).upper); //dr0 Upper
                        MainActivity.Instance.sensorMessage("#|L:" + _tmpSettings.channels.get(0).lower); //dr0 Lower
                        MainActivity.Instance.sensorMessage("#|T:" + _tmpSettings.channels.get(0).trigger); //dr0 Trigger
                    }
                    MainActivity.Instance.sensorMessage("@|S:" + _tmpSettings.offTime); //dr0 OffTime
                    MainActivity.Instance.sensorMessage("#<U:" + _tmpSettings.channels.get(0).dispUnit); //dr0 Displej Channel 1
                    if (_tmpSettings.channelCount == 2) {
                        MainActivity.Instance.sensorMessage("#>U:" + _tmpSettings.channels.get(1).dispUnit); //dr0 Displej Channel 2
                    }
                    MainActivity.Instance.sensorMessage("#|M:" + mode);
                    if (_tmpSettings.stopTriggerMode == 2) {
                        MainActivity.Instance.sensorMessage("#|I:" + _tmpSettings.stopOn * 1000);
                    } else {
                        MainActivity.Instance.sensorMessage("#|I:" + 0);
                    }
                }
                this.finish();
            } else {
                // When natRange is still 0, the device parameters have not arrived yet, so nothing
                // is saved or sent and the screen stays open.
                MainActivity.Instance.showCustomToast(R.string.msg_datas_not_yet_loaded);
            }
        }
    }

    /**
     * Runs on the UI thread. Only the checked channel's high and low fields are made editable, and
     * ch2Selected is set to match, which later decides which channel ok_save and the "#|H/L/T:"
     * items use.
     */
    private void chSelect() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                TextView textViewSV07 = findViewById(R.id.textViewSV07); //SetupActivity - max1
                TextView textViewSV207 = findViewById(R.id.textViewSV207); //SetupActivity - max2
                TextView textViewSV08 = findViewById(R.id.textViewSV08); //SetupActivity - min1
                TextView textViewSV208 = findViewById(R.id.textViewSV208); //SetupActivity - min2
                RadioButton radioButtonSV217 = findViewById(R.id.radioButtonSV217); //SetupActivity - radioButtonSV217
                if (radioButtonSV217.isChecked()) {
                    textViewSV07.setEnabled(false); //SetupActivity - max1
                    textViewSV207.setEnabled(true); //SetupActivity - max2
                    textViewSV08.setEnabled(false); //SetupActivity - min1
                    textViewSV208.setEnabled(true); //SetupActivity - min2
                    _tmpSettings.ch2Selected = true;
                } else {
                    textViewSV07.setEnabled(true); //SetupActivity - max1
                    textViewSV207.setEnabled(false); //SetupActivity - max2
                    textViewSV08.setEnabled(true); //SetupActivity - min1
                    textViewSV208.setEnabled(false); //SetupActivity - min2
                    _tmpSettings.ch2Selected = false;
                }
            }
        });
    }

    //SetupActivity - zjistit nastaveni z databaze
    private void ReadSettings(String address, String name) {
        resetTmpSettings();
        if (_tmpSettings.ReadStored(address)) {
            _parMode = 2;
            _tmpSettings.name = name;
            newSetting_f = false;
            showTmpSettings();
        } else {
            _parMode = 2;
            _tmpSettings.address = address; //posilejici
            _tmpSettings.name = name; //posilejici
            newSetting_f = true;
        }
    }

    //SetupActivity - enable/disable
    public void enableSettings(boolean enab) {
        Spinner spinnerSV03 = findViewById(R.id.spinnerSV03); //SetupActivity - spinner1
        if (_tmpSettings.displacementCell) {
            spinnerSV03.setEnabled(false);
        } else {
            spinnerSV03.setEnabled(enab);
        }
        Spinner spinnerSV04 = findViewById(R.id.spinnerSV04); //SetupActivity - spinner2
        spinnerSV04.setEnabled(enab);
        TextView textViewSV06 = findViewById(R.id.textViewSV06); //SetupActivity - timeout
        textViewSV06.setEnabled(enab);
        Spinner spinnerSV12 = findViewById(R.id.spinnerSV12); //SetupActivity - spinner3
        spinnerSV12.setEnabled(enab);
        TextView textViewSV14 = findViewById(R.id.textViewSV14); //SetupActivity - max displej
        textViewSV14.setEnabled(enab);
        TextView textViewSV15 = findViewById(R.id.textViewSV15); //SetupActivity - offTime
        textViewSV15.setEnabled(enab);
        TextView textViewSV19 = findViewById(R.id.textViewSV19); //SetupActivity - advanced
        textViewSV19.setEnabled(enab);
        Button buttonSOK = findViewById(R.id.buttonSOK); //SetupActivity - tlacitko OK
        buttonSOK.setEnabled(enab);
        CheckBox checkBox = findViewById(R.id.checkBoxSV16); //SetupActivity - Autosave
        checkBox.setEnabled(enab);
        RadioButton radioButtonSV17 = findViewById(R.id.radioButtonSV17);
        // If the device does not report two channels, every channel 2 control is disabled whatever
        // enab says. The channel 1 radio button, trigger and limits follow enab.
        if (_tmpSettings.channelCount == 2) { //je povolen druhy channel
            TextView textViewSU02 = findViewById(R.id.textViewSU02);
            textViewSU02.setEnabled(enab);
            Spinner spinnerSV204 = findViewById(R.id.spinnerSV204); //SetupActivity - spinner3
            spinnerSV204.setEnabled(enab);
            TextView textViewSV05 = findViewById(R.id.textViewSV05); //SetupActivity - trigger1
            textViewSV05.setEnabled(enab);
            TextView textViewSV205 = findViewById(R.id.textViewSV205); //SetupActivity - trigger2
            if (_tmpSettings.displacementCell) {
                textViewSV205.setEnabled(false);
            } else {
                textViewSV205.setEnabled(enab);
            }
            // With two channels, only the selected channel's limit fields follow enab, and the
            // unselected channel's fields are disabled, just as chSelect does.
            if (_tmpSettings.ch2Selected) {
                TextView textViewSV207 = findViewById(R.id.textViewSV207); //SetupActivity - max2
                textViewSV207.setEnabled(enab);
                TextView textViewSV08 = findViewById(R.id.textViewSV08); //SetupActivity - min1
                textViewSV08.setEnabled(false);
                TextView textViewSV208 = findViewById(R.id.textViewSV208); //SetupActivity - min2
                textViewSV208.setEnabled(enab);
            } else {
                TextView textViewSV07 = findViewById(R.id.textViewSV07); //SetupActivity - max1
                textViewSV07.setEnabled(enab);
                TextView textViewSV207 = findViewById(R.id.textViewSV207); //SetupActivity - max2
                textViewSV207.setEnabled(false);
                TextView textViewSV08 = findViewById(R.id.textViewSV08); //SetupActivity - min1
                textViewSV08.setEnabled(enab);
                TextView textViewSV208 = findViewById(R.id.textViewSV208); //SetupActivity - min2
                textViewSV208.setEnabled(false);
            }
            TextView textViewSV214 = findViewById(R.id.textViewSV214); //SetupActivity - Y
            textViewSV214.setEnabled(enab);
            radioButtonSV17.setEnabled(enab);
            RadioButton radioButtonSV217 = findViewById(R.id.radioButtonSV217); //SetupActivity - radioButtonSV217
            if (_tmpSettings.displacementCell) {
                radioButtonSV217.setEnabled(false);
            } else {
                radioButtonSV217.setEnabled(enab);
            }
        } else {
            TextView textViewSV05 = findViewById(R.id.textViewSV05); //SetupActivity - trigger1
            textViewSV05.setEnabled(enab);
            TextView textViewSV07 = findViewById(R.id.textViewSV07); //SetupActivity - max1
            textViewSV07.setEnabled(enab);
            TextView textViewSV08 = findViewById(R.id.textViewSV08); //SetupActivity - min1
            textViewSV08.setEnabled(enab);
            TextView textViewSU02 = findViewById(R.id.textViewSU02);
            textViewSU02.setEnabled(false);
            Spinner spinnerSV204 = findViewById(R.id.spinnerSV204); //SetupActivity - spinner3
            spinnerSV204.setEnabled(false);
            TextView textViewSV205 = findViewById(R.id.textViewSV205); //SetupActivity - trigger2
            textViewSV205.setEnabled(false);
            TextView textViewSV207 = findViewById(R.id.textViewSV207); //SetupActivity - max2
            textViewSV207.setEnabled(false);
            TextView textViewSV208 = findViewById(R.id.textViewSV208); //SetupActivity - min2
            textViewSV208.setEnabled(false);
            TextView textViewSV214 = findViewById(R.id.textViewSV214); //SetupActivity - Y
            textViewSV214.setEnabled(false);
            radioButtonSV17.setEnabled(enab);
            RadioButton radioButtonSV217 = findViewById(R.id.radioButtonSV217); //SetupActivity - radioButtonSV217
            radioButtonSV217.setEnabled(false);
        }
    }

    //SetupActivity - zobrazeni nastaveni
    public void showTmpSettings() {
        bSpinEnab4 = false;
        bSpinEnab204 = false;
        bSpinEnabB = false;
        TextView tvAlarm = findViewById(R.id.tvAlarm); //SetupActivity - autoalarm
        if (_tmpSettings.limitAlarm) {
            tvAlarm.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.alarm_on, 0);
        } else {
            tvAlarm.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.alarm_off, 0);
        }
        TextView textViewSV01 = findViewById(R.id.textViewSV01); //SetupActivity - zarizeni
        if (_tmpSettings != null) {
            // The device name is preferred over the address. Once hasDisplayedDevice is set here, the "none"
            // text is not shown again until the Clear button resets it.
            if (_tmpSettings.address != null && _tmpSettings.address.length() > 0) {
                if (_tmpSettings.name != null && _tmpSettings.name.length() > 0) {
                    textViewSV01.setText(_tmpSettings.name);
                    hasDisplayedDevice = true; //tlacitko Dsel rozviet
                } else {
                    textViewSV01.setText(_tmpSettings.address);
                    hasDisplayedDevice = true; //tlacitko Dsel rozviet
                }
            }
        }
        // After a Clear, hasDisplayedDevice is false, so val_none is shown even when the new copy
        // has no address yet.
        if (!hasDisplayedDevice) {
            textViewSV01.setText(getResources().getString(R.string.val_none));
        }

        TextView ibmax1 = findViewById(R.id.textViewSV02); //SetupActivity - max rozsah prvni bunky
        TextView ibmax2 = findViewById(R.id.textViewSU02); //SetupActivity - max rozsah druhe bunky

        if (bRangeNative) {
            ibmax1.setText(formatter.format(_tmpSettings.channels.get(0).natRange) + " " + _tmpSettings.channels.get(0).natUnit); //maximalni rozsah
            ibmax2.setText(formatter.format(_tmpSettings.channels.get(1).natRange) + " " + _tmpSettings.channels.get(1).natUnit); //maximalni rozsah
        } else {
            ibmax1.setText(formatter.format(_tmpSettings.channels.get(0).dispRange) + " " + _tmpSettings.channels.get(0).dispUnit); //maximalni rozsah
            ibmax2.setText(formatter.format(_tmpSettings.channels.get(1).dispRange) + " " + _tmpSettings.channels.get(1).dispUnit); //maximalni rozsah
        }

        // The "not found" toast waits until natRange is non-zero, which shows that the device has
        // sent its range for the new settings.
        if (_tmpSettings.channels.get(0).natRange != 0f) {
            if (newSetting_f)
            {
                MainActivity.Instance.showCustomToast(R.string.msg_not_found);
                newSetting_f = false;
            }
        }

        Spinner spinner3 = findViewById(R.id.spinnerSV03); //SetupActivity - spinner1
        // A displacement cell always shows position 1, the position the switch below uses for
        // "Single Peak". A mode label not in the list leaves the selection unchanged.
        if (_tmpSettings.displacementCell) {
            spinner3.setSelection(1);
        } else {
            switch (_tmpSettings.mode) {
                case "Continuous":
                    spinner3.setSelection(0);
                    break;
                case "Single Peak":
                    spinner3.setSelection(1);
                    break;
                case "Double Peaks":
                    spinner3.setSelection(2);
                    break;
                case "Multiple Peaks":
                    spinner3.setSelection(3);
                    break;
            }
        }

        Spinner spinner4 = findViewById(R.id.spinnerSV04); //SetupActivity - spinner2
        ArrayAdapter<CharSequence> adapter4 = null;
        // The unit list comes from the cell type, one of "F", "M", "P" or "H". Any other type
        // keeps the adapter already set. The stored dispUnit is then selected in the new list.
        switch (_tmpSettings.channels.get(0).cellType) {
            case "F":
                adapter4 = ArrayAdapter.createFromResource(this, R.array.force_array, android.R.layout.simple_spinner_item);
                break;
            case "M":
                adapter4 = ArrayAdapter.createFromResource(this, R.array.torque_array, android.R.layout.simple_spinner_item);
                break;
            case "P":
                adapter4 = ArrayAdapter.createFromResource(this, R.array.pressure_array, android.R.layout.simple_spinner_item);
                break;
            case "H":
                adapter4 = ArrayAdapter.createFromResource(this, R.array.displacement_array, android.R.layout.simple_spinner_item);
                break;
        }
        if (adapter4 != null) {
            adapter4.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinner4.setAdapter(adapter4);
            int spinnerPosition = adapter4.getPosition(_tmpSettings.channels.get(0).dispUnit);
            spinner4.setSelection(spinnerPosition);
        }

        Spinner spinner5 = findViewById(R.id.spinnerSV204); //SetupActivity - spinner3
        ArrayAdapter<CharSequence> adapter204 = null;
        switch (_tmpSettings.channels.get(1).cellType) {
            case "F":
                adapter204 = ArrayAdapter.createFromResource(this, R.array.force_array, android.R.layout.simple_spinner_item);
                break;
            case "M":
                adapter204 = ArrayAdapter.createFromResource(this, R.array.torque_array, android.R.layout.simple_spinner_item);
                break;
            case "H":
                adapter204 = ArrayAdapter.createFromResource(this, R.array.displacement_array, android.R.layout.simple_spinner_item);
                break;
            case "P":
                adapter204 = ArrayAdapter.createFromResource(this, R.array.pressure_array, android.R.layout.simple_spinner_item);
                break;
        }
        if (adapter204 != null) {
            adapter204.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinner5.setAdapter(adapter204);
            int spinnerPosition2 = adapter204.getPosition(_tmpSettings.channels.get(1).dispUnit);
            spinner5.setSelection(spinnerPosition2);
        }

        // Trigger 1 = trigger * dispConv
        TextView textViewSV05 = findViewById(R.id.textViewSV05); //SetupActivity - trigger
        Float trigger = (_tmpSettings.channels.get(0).trigger * _tmpSettings.channels.get(0).dispConv);
        textViewSV05.setText(formatter.format(trigger));

        // Trigger 2 = trigger * dispConv
        TextView textViewSV205 = findViewById(R.id.textViewSV205); //SetupActivity - trigger2
        Float trigger2 = (_tmpSettings.channels.get(1).trigger * _tmpSettings.channels.get(1).dispConv);
        textViewSV205.setText(formatter.format(trigger2));

        TextView textViewSV06 = findViewById(R.id.textViewSV06); //SetupActivity - tmo
        textViewSV06.setText(formatter.format(_tmpSettings.tmo));

        // High 1 = upper * dispConv
        TextView textViewSV07 = findViewById(R.id.textViewSV07); //SetupActivity -  High
        Float alarm = (_tmpSettings.channels.get(0).upper * _tmpSettings.channels.get(0).dispConv);
        textViewSV07.setText(formatter.format(alarm));

        // High 2 = upper * dispConv
        TextView textViewSV207 = findViewById(R.id.textViewSV207); //SetupActivity -  High2
        Float alarm2 = (_tmpSettings.channels.get(1).upper * _tmpSettings.channels.get(1).dispConv);
        textViewSV207.setText(formatter.format(alarm2));

        // Lower 1 = lower * dispConv
        TextView textViewSV08 = findViewById(R.id.textViewSV08); //SetupActivity - lower
        Float disp_lower = (_tmpSettings.channels.get(0).lower * _tmpSettings.channels.get(0).dispConv);
        textViewSV08.setText(formatter.format(disp_lower));

        // Lower 2 = lower * dispConv
        TextView textViewSV208 = findViewById(R.id.textViewSV208); //SetupActivity - lower2
        Float disp_lower2 = (_tmpSettings.channels.get(1).lower * _tmpSettings.channels.get(1).dispConv);
        textViewSV208.setText(formatter.format(disp_lower2));

        Spinner spinnerB = findViewById(R.id.spinnerSV12); //SetupActivity - sample rate

        final String[] rates = getResources().getStringArray(R.array.sampleRate_array);
        final List<String> arrayList = new ArrayList<>(Arrays.asList(rates));

        // rates above the device maximum are disabled and greyed out
        final ArrayAdapter<CharSequence> adapterB = new ArrayAdapter<CharSequence>(this, android.R.layout.simple_spinner_item, rates) {
            @Override
            public boolean isEnabled(int position) {
                return Float.parseFloat(arrayList.get(position)) <= _tmpSettings.maxRate;
            }

            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View mView = super.getDropDownView(position, convertView, parent);
                TextView mTextView = (TextView) mView;
                if (Float.parseFloat(arrayList.get(position)) > _tmpSettings.maxRate) {
                    mTextView.setTextColor(Color.GRAY);
                } else {
                    mTextView.setTextColor(Color.BLACK);
                }
                return mView;
            }
        };

        adapterB.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerB.setAdapter(adapterB);
        spinnerB.setSelection(0);

        int spinnerPosition = 0;
        // Float.toString adds ".0" to whole rates, so the last two characters are removed to match
        // labels such as "100" from "100.0" or "1" from "1.0". "6.25" and "12.5" are looked up as
        // they are. If no label matches, position 2 is selected.
        String rate = _tmpSettings.dispRate.toString();
        if (rate.equals("6.25") || rate.equals("12.5")) {
            spinnerPosition = adapterB.getPosition(rate);
        } else {
            spinnerPosition = adapterB.getPosition(rate.substring(0, rate.length() - 2));
        }

        if (spinnerPosition >= 0) {
            spinnerB.setSelection(spinnerPosition);
        } else {
            spinnerB.setSelection(2);
        }

        // Y1 = dispScale * dispConv
        TextView textViewSV14 = findViewById(R.id.textViewSV14); //SetupActivity - Y1
        Float skala = (_tmpSettings.channels.get(0).dispScale * _tmpSettings.channels.get(0).dispConv);
        textViewSV14.setText(formatter.format(skala));

        // Y2 = dispScale * dispConv
        TextView textViewSV214 = findViewById(R.id.textViewSV214); //SetupActivity - Y2
        Float skala2 = (_tmpSettings.channels.get(1).dispScale * _tmpSettings.channels.get(1).dispConv);
        textViewSV214.setText(formatter.format(skala2));

        TextView textViewSV15 = findViewById(R.id.textViewSV15); //SetupActivity - offTime
        // The off time is shown in minutes; 300000 ms is shown as 5.
        textViewSV15.setText(formatter.format(_tmpSettings.offTime / 60000));

        // Channel 2's radio button is checked only when it was selected and the cell is not a
        // displacement cell. In every other case, channel 1 is checked.
        if (!_tmpSettings.displacementCell && _tmpSettings.ch2Selected) {
            RadioButton radioButtonSV17 = findViewById(R.id.radioButtonSV17); //SetupActivity - radioButtonSV17
            radioButtonSV17.setChecked(false);
            RadioButton radioButtonSV217 = findViewById(R.id.radioButtonSV217); //SetupActivity - radioButtonSV217
            radioButtonSV217.setChecked(true);
        } else {
            RadioButton radioButtonSV17 = findViewById(R.id.radioButtonSV17); //SetupActivity - radioButtonSV17
            radioButtonSV17.setChecked(true);
            RadioButton radioButtonSV217 = findViewById(R.id.radioButtonSV217); //SetupActivity - radioButtonSV217
            radioButtonSV217.setChecked(false);
        }
        CheckBox checkBox = findViewById(R.id.checkBoxSV16); //SetupActivity - Autosave
        checkBox.setChecked(_tmpSettings.autoSave);

    }

    //temp kalib->natKal
    @Override
    public void convert() {
        if (2 == _parMode) //zjistovani nastaveni z D/S
        {
            _parMode = 0;
            _tmpSettings.channels.get(0).convertRange(); //prevod rozsahu a zmena jednotek
            _tmpSettings.channels.get(0).convertCalib(); //natCal
            _tmpSettings.channels.get(0).convertCheck();
            _tmpSettings.channels.get(1).convertRange(); //prevod rozsahu a zmena jednotek
            _tmpSettings.channels.get(1).convertCalib(); //natCal
            _tmpSettings.channels.get(1).convertCheck();

            //Displacement cell
            _tmpSettings.displacementCell = _tmpSettings.channels.get(0).cellType.equals("F") && _tmpSettings.channels.get(1).cellType.equals("H");
            if (_tmpSettings.displacementCell) {
                _tmpSettings.mode = "Single Peak";
            }

            //Enable Settings
            enableSettings(true);

            showTmpSettings();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_setup, menu);
        return true;
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    /**
     * Holds the activity through a WeakReference and writes into the static _tmpSettings. The
     * activity is needed only to call convert(), and this class never keeps it alive.
     */
    private static class MyHandler extends Handler {
        private final WeakReference<SetupActivity> mActivity;

        private MyHandler(SetupActivity activity) {
            mActivity = new WeakReference<>(activity);
        }

        @Override
        public synchronized void handleMessage(Message msg) {
            SetupActivity activity = mActivity.get();
            if (activity != null) {
                switch (msg.what) {
                    case MainActivity.MESSAGE_READ: { //prijata data
                        try {
                            // Parsing happens under the lock returned by MainActivity.getQueueLock(), so
                            // settings are never read half-updated by code that holds the same
                            // lock.
                            synchronized (MainActivity.getQueueLock()) {
                                String item = (String) msg.obj;
                                // Lines that start with neither "@" nor "#" mark the parameter
                                // dump. "*" clears isParametersFinished_f, and the first "<" or
                                // ">" line after that sets it and calls convert(). Later "<" and
                                // ">" lines are ignored until the next "*".
                                if (!item.startsWith("@") && !item.startsWith("#")) {
                                    if (item.startsWith("*")) {
                                        MainActivity.isParametersFinished_f = false;
                                    } else if ((item.startsWith("<") || item.startsWith(">"))
                                            && !MainActivity.isParametersFinished_f) {
                                        MainActivity.isParametersFinished_f = true;
                                        activity.convert();
                                    }
                                } else {
                                    if (item.startsWith("#")) {
                                        // Any "#" line marks the device as one with a display.
                                        _tmpSettings.isDisplayedDevice = true;
                                    }
                                    // Every prefix is four characters, so the value is everything
                                    // after it; "@|H:2" gives s = "2". Lines of four characters or
                                    // fewer are skipped.
                                    if (4 < item.length()) {
                                        String s = item.substring(4); //orizni prefix
                                        // Values are stored only while a read is in progress, so
                                        // lines that arrive after convert() or onDestroy change
                                        // nothing.
                                        if ((_parMode == 1 || _parMode == 2)) //zjistovani nastaveni z D
                                        {
                                            if (item.startsWith("@|H:")) _tmpSettings.channelCount = Integer.parseInt(s);
                                            else if (item.startsWith("@|R:")) _tmpSettings.maxRate = Integer.parseInt(s);
                                            else if (item.startsWith("@|X:")) {
                                                MainActivity.isParametersFinished_f = false;
                                                if (s.startsWith("1")) {
                                                    int v = Integer.parseInt(s.substring(1));
                                                    _tmpSettings.firmware = "9." + (v >> 24) + "." + ((v >> 8) & 0x00ff) + "." + (v & 0x0000ff);
                                                } else if (s.startsWith("2")) {
                                                    _tmpSettings.laird_version = s.substring(1);
                                                }
                                            } else if (item.startsWith("@|F:")) {
                                                // Maps device rate codes 1 to 9 onto the rates 6.25
                                                // to 1200, the reverse of the table in
                                                // onItemSelected. An unknown code leaves dispRate
                                                // unchanged, but the code is still echoed back to
                                                // the device.
                                                switch (Integer.parseInt(s)) {
                                                    case 1:
                                                        _tmpSettings.dispRate = 6.25f;
                                                        break;
                                                    case 2:
                                                        _tmpSettings.dispRate = 12.5f;
                                                        break;
                                                    case 3:
                                                        _tmpSettings.dispRate = 25.0f;
                                                        break;
                                                    case 4:
                                                        _tmpSettings.dispRate = 50.0f;
                                                        break;
                                                    case 5:
                                                        _tmpSettings.dispRate = 100.0f;
                                                        break;
                                                    case 6:
                                                        _tmpSettings.dispRate = 200.0f;
                                                        break;
                                                    case 7:
                                                        _tmpSettings.dispRate = 400.0f;
                                                        break;
                                                    case 8:
                                                        _tmpSettings.dispRate = 800.0f;
                                                        break;
                                                    case 9:
                                                        _tmpSettings.dispRate = 1200.0f;
                                                        break;
                                                }
                                                MainActivity.Instance.sensorMessage("@|F:" + s);
                                            } else if (item.startsWith("@<Y:")) {
                                                _tmpSettings.channels.get(0).cellType = s;
                                            } else if (item.startsWith("@<U:"))
                                            {  //natRange
                                                _tmpSettings.channels.get(0).natUnit = s;
                                                _tmpSettings.channels.get(0).chkUnit = s;
                                                // The native unit is stored, and the display unit is
                                                // set only when it is still empty, so a display unit
                                                // that was already stored is kept.
                                                if (_tmpSettings.channels.get(0).dispUnit.equals("")) {
                                                    _tmpSettings.channels.get(0).dispUnit = s;
                                                }
                                            } else if (item.startsWith("@<M:")) {
                                                Float f = Float.parseFloat(s);
                                                // For new settings, the device's range also becomes
                                                // the display and check range and the default
                                                // display scale. convertRange runs in every case,
                                                // new settings or not.
                                                if (newSetting_f) {
                                                    _tmpSettings.channels.get(0).natRange = f;
                                                    _tmpSettings.channels.get(0).dispRange = f; //zobrazovany rozsah
                                                    _tmpSettings.channels.get(0).checkRange = f; //zobrazovany rozsah
                                                    _tmpSettings.channels.get(0).dispScale = f; //defaultni displej nastavit na max
                                                }
                                                _tmpSettings.channels.get(0).convertRange(); //prevod rozsahu a zmena jednotek
                                            } else if (item.startsWith("@<I:")) {
                                                _tmpSettings.channels.get(0).direction = Integer.parseInt(s);
                                            } else if (item.startsWith("@<0:")) {
                                                _tmpSettings.channels.get(0).rawZero = Long.parseLong(s); //raw na 0
                                            } else if (item.startsWith("@<1:")) {
                                                _tmpSettings.channels.get(0).rawFull = Long.parseLong(s); //raw_plny rozsah
                                            } else if (item.startsWith("@<2:")) {
                                                _tmpSettings.channels.get(0).rawNZero = Long.parseLong(s); //? raw nuly
                                            } else if (item.startsWith("@<3:")) {
                                                _tmpSettings.channels.get(0).rawNFull = Long.parseLong(s); //? raw plny rozsah
                                            } else if (item.startsWith("@<4:")) {
                                                _tmpSettings.channels.get(0).raw0mv1 = Long.parseLong(s); //? raw nuly
                                            } else if (item.startsWith("@<5:")) {
                                                _tmpSettings.channels.get(0).maxmv1 = Float.parseFloat(s); //? raw plny rozsah
                                            } else if (item.startsWith("@<6:")) {
                                                _tmpSettings.channels.get(0).grad1 = Float.parseFloat(s);
                                            } else if (item.startsWith("@<E:")) {
                                                _tmpSettings.channels.get(0).tareZero = Float.parseFloat(s); //calTare
                                            } else if (item.startsWith("@<C:")) //calUnit
                                            {
                                                _tmpSettings.channels.get(0).calUnit = s;
                                                _tmpSettings.channels.get(0).chkUnit = s;
                                                _tmpSettings.channels.get(0).convertCalib(); //natCal
                                                _tmpSettings.channels.get(0).convertCheck(); //chkCal
                                            } else if (item.startsWith("@<N:")) {
                                                _tmpSettings.channels.get(0).calNominal = Float.parseFloat(s); //ressult - ekvivalentni zatizeni
                                            } else if (item.startsWith("@<L:")) {
                                                _tmpSettings.channels.get(0).holdZ1 = Float.parseFloat(s); //dr0 Hold ekvivalentni zatizeni
                                            } else if (item.startsWith("@<V:")) {
                                                // Only the two values "64" and "128" set volt1, from
                                                // MainActivity.volt or twice that value. Any other
                                                // value leaves it unchanged.
                                                if (s.equals("64")) {
                                                    _tmpSettings.channels.get(0).volt1 = MainActivity.volt; //dr0 napeti baterky
                                                } else if (s.equals("128")) {
                                                    _tmpSettings.channels.get(0).volt1 = (MainActivity.volt * 2); //dr0 napeti baterky
                                                }
                                            } else if (item.startsWith("@>Y:")) {
                                                _tmpSettings.channels.get(1).cellType = s;
                                            } else if (item.startsWith("@>U:"))
                                            {  //natRange2
                                                _tmpSettings.channels.get(1).natUnit = s;
                                                if (_tmpSettings.channels.get(1).dispUnit.equals("")) { //SetupActivity - zobrazovane jednotky
                                                    _tmpSettings.channels.get(1).dispUnit = s;
                                                }
                                                _tmpSettings.channels.get(1).chkUnit = s;
                                            } else if (item.startsWith("@>M:")) {
                                                Float f = Float.parseFloat(s);
                                                // Channel 2's range is applied, converted and given
                                                // a default trigger of range/100 only for new
                                                // settings; for example, 200 gives a trigger of 2.
                                                // For stored settings this line changes nothing.
                                                if (newSetting_f) {
                                                    _tmpSettings.channels.get(1).natRange = f;
                                                    _tmpSettings.channels.get(1).dispRange = f; //zobrazovany rozsah
                                                    _tmpSettings.channels.get(1).checkRange = f; //zobrazovany rozsah
                                                    _tmpSettings.channels.get(1).dispScale = f; //defaultni displej nastavit na max
                                                    _tmpSettings.channels.get(1).convertRange(); //prevod rozsahu a zmena jednotek
                                                    _tmpSettings.channels.get(1).trigger = (f / 100); //nastaveni standartni hodnoty triggeru
                                                }
                                            } else if (item.startsWith("@>I:")) {
                                                _tmpSettings.channels.get(1).direction = Integer.parseInt(s);
                                            } else if (item.startsWith("@>0:")) {
                                                _tmpSettings.channels.get(1).rawZero = Long.parseLong(s); //? raw nuly
                                            } else if (item.startsWith("@>1:")) {
                                                _tmpSettings.channels.get(1).rawFull = Long.parseLong(s); //? raw plny rozsah
                                            } else if (item.startsWith("@>2:")) {
                                                _tmpSettings.channels.get(1).rawNZero = Long.parseLong(s); //? raw nuly
                                            } else if (item.startsWith("@>3:")) {
                                                _tmpSettings.channels.get(1).rawNFull = Long.parseLong(s); //? raw plny rozsah
                                            } else if (item.startsWith("@>4:")) {
                                                _tmpSettings.channels.get(1).raw0mv1 = Long.parseLong(s); //? raw nuly
                                            } else if (item.startsWith("@>5:")) {
                                                _tmpSettings.channels.get(1).maxmv1 = Float.parseFloat(s); //? raw plny rozsah
                                            } else if (item.startsWith("@>6:")) {
                                                _tmpSettings.channels.get(1).grad1 = Float.parseFloat(s);
                                            } else if (item.startsWith("@>E:")) {
                                                _tmpSettings.channels.get(1).tareZero = Float.parseFloat(s); //calTare2
                                            } else if (item.startsWith("@>C:")) //calUnit2
                                            {
                                                _tmpSettings.channels.get(1).calUnit = s;
                                                _tmpSettings.channels.get(1).chkUnit = s;
                                                _tmpSettings.channels.get(1).convertCalib(); //natCal
                                                _tmpSettings.channels.get(1).convertCheck(); //chkCal
                                            } else if (item.startsWith("@>N:")) {
                                                _tmpSettings.channels.get(1).calNominal = Float.parseFloat(s); //ressult2 - ekvivalentni zatizeni
                                            } else if (item.startsWith("@>L:")) {
                                                _tmpSettings.channels.get(1).holdZ1 = Float.parseFloat(s); //dr0 Hold2 ekvivalentni zatizeni
                                            } else if (item.startsWith("@>V:")) {
                                                if (s.equals("64")) {
                                                    _tmpSettings.channels.get(1).volt1 = MainActivity.volt; //dr0 napeti baterky
                                                } else if (s.equals("128")) {
                                                    _tmpSettings.channels.get(1).volt1 = (MainActivity.volt * 2); //dr0 napeti baterky
                                                }
                                            } else if (item.startsWith("@|D:")) //dr0 datum kalibrace
                                            {
                                                _tmpSettings.calDate = s;
                                            } else if (item.startsWith("@|K:")) //dr0 datum nastaveni zarizeni
                                            {
                                                _tmpSettings.setDate = s;
                                            } else if (item.startsWith("@|S:")) {
                                                // The off time arrives and is stored in the same
                                                // milliseconds that ok_save sends with "@|S:".
                                                _tmpSettings.offTime = Integer.parseInt(s);
                                            } else if (item.startsWith("#<U:")) //dr0 Displej
                                            {
                                                _tmpSettings.channels.get(0).dispUnit = s;
                                            } else if (item.startsWith("#>U:")) //dr0 Displej2
                                            {
                                                _tmpSettings.channels.get(1).dispUnit = s;
                                            } else if (item.startsWith("#|H:")) {
                                                // The single high, low and trigger values sent by a
                                                // display device go to whichever channel ch2Selected
                                                // names. The non-BLE path of ok_save sends the same
                                                // values back in the same way.
                                                Float f = Float.parseFloat(s);
                                                if (_tmpSettings.ch2Selected) {
                                                    _tmpSettings.channels.get(1).upper = f; //dr0 Upper
                                                } else {
                                                    _tmpSettings.channels.get(0).upper = f; //dr0 Upper
                                                }
                                            } else if (item.startsWith("#|L:")) {
                                                Float f = Float.parseFloat(s);
                                                if (_tmpSettings.ch2Selected) {
                                                    _tmpSettings.channels.get(1).lower = f; //dr0 Lower
                                                } else {
                                                    _tmpSettings.channels.get(0).lower = f; //dr0 Lower
                                                }
                                            } else if (item.startsWith("#<E:")) {
                                                _tmpSettings.channels.get(0).tareZero = Float.parseFloat(s); //tareZero
                                            } else if (item.startsWith("#>E:")) {
                                                _tmpSettings.channels.get(1).tareZero = Float.parseFloat(s); //tareZero
                                            } else if (item.startsWith("#|T:")) {
                                                Float f = Float.parseFloat(s);
                                                if (_tmpSettings.ch2Selected) {
                                                    _tmpSettings.channels.get(1).trigger = f; //SetupActivity trigger2
                                                } else {
                                                    _tmpSettings.channels.get(0).trigger = f; //SetupActivity trigger
                                                }
                                            } else if (item.startsWith("#|M:")) {
                                                // Maps the mode code back to its label. 0 and any
                                                // code not listed mean "Continuous".
                                                switch (Integer.parseInt(s)) {
                                                    case 1:
                                                        _tmpSettings.mode = "Single Peak";
                                                        break;
                                                    case 2:
                                                        _tmpSettings.mode = "Double Peaks";
                                                        break;
                                                    case 3:
                                                        _tmpSettings.mode = "Multiple Peaks";
                                                        break;
                                                    default:
                                                        _tmpSettings.mode = "Continuous";
                                                        break;
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        } catch (Exception e) {
                            Log.d("sHandler", e.toString());
                        }
                    }
                    break;
                }
            }
        }
    }

    /**
     * Let other classes check whether the current read began without stored settings, and whether
     * a read is in progress.
     */
    public static boolean isNewSetting_f() {
        return newSetting_f;
    }

    public static int getParMode() {
        return _parMode;
    }

    /**
     * Creates a new working copy and registers it with the BLE service so both refer to the same
     * object. bleConnectionService must already be set, as onCreate does before calling this.
     */
    private void resetTmpSettings() {
        _tmpSettings = new CellSettings();
        bleConnectionService.setCellSetting(_tmpSettings);
    }

    /**
     * Empty on purpose; the callers use it to ignore a failed parse.
     */
    private void dummyCatch() {
    }
}
