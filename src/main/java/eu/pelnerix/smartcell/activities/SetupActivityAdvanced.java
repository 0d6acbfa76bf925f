/*
 * Lets the user edit advanced measurement settings that arrive as launch extras: a forwarding
 * on/off flag, a Bluetooth target device, and a stop trigger mode with its stop value. readIntent
 * copies the extras into fields, and showTmpSettings renders those fields. The spinner, the target
 * label, the stop-value label and the Bluetooth result callbacks change the fields and then
 * re-render. Stop values are kept in raw units, shown multiplied by a conversion factor, and
 * divided back when edited. The OK button returns every setting as result extras, while Clear
 * re-reads the launch extras.
 */
package eu.pelnerix.smartcell.activities;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import eu.pelnerix.smartcell.R;

import java.text.NumberFormat;
import java.util.Locale;

public class SetupActivityAdvanced extends AppCompatActivity implements AdapterView.OnItemSelectedListener {
    /**
     * Forwarding flag, toggled by the tvSendto label and shown as its forward or forward_on icon;
     * null until readIntent runs with a bundle.
     */
    private Boolean sendTo;
    /**
     * Measurement mode from the extras; itemEnabled only compares it with "Continuous", so the
     * timeout item is offered only in that mode.
     */
    private String mode;
    /**
     * Set from the as_same, as_diff, as_timout and as_displacement texts as 0, 1, 2 and 3;
     * showTmpSettings selects the spinner position equal to it and picks the shown value and unit
     * from it.
     */
    private int stopTriggerMode;
    /**
     * stopOn is the timeout for mode 2, shown unscaled with the setup_sec unit; stopOnTrigger is
     * the raw stop level for mode 1, shown times dispConv.
     */
    private Float stopOn, stopOnTrigger;
    /**
     * Raw stop level for mode 3; stays 0 unless the extras mark a displacement cell.
     */
    private Float stopOnDisplacement = 0.0f;
    /**
     * Multiplier from raw displacement to displacementUnit; with its default 0 the mode 3 display
     * reads 0.
     */
    private Float displacementDispConv = 0.0f;
    private String displacementUnit = "mm";
    /**
     * True when the extras mark a displacement cell; it enables spinner item 3 and the reading of
     * the displacement extras.
     */
    private boolean displacementCell;
    /**
     * Multiplier from raw values to dispUnit for modes 0 and 1, e.g. raw 200 with dispConv 0.5
     * shows as 100.
     */
    private Float dispConv;
    private String dispUnit;
    /**
     * Raw trigger level from the extras, shown read-only (times dispConv) in mode 0 and returned
     * unchanged.
     */
    private Float trigger;
    /**
     * Forwarding target; set to empty strings by an empty picker result, and only replaced by a
     * picked device when launch extras exist.
     */
    private String sendto_name;
    private String sendto_address;
    /**
     * Last spinner text handled by onItemSelected; a callback for the same text is skipped, one
     * for a different text runs.
     */
    private String _lastMode = "";
    private Spinner _spinnerAV01;
    /**
     * Gate for onItemSelected: while false, a callback only sets it back to true and is otherwise
     * ignored.
     */
    private boolean bSpinEnabAV01 = false;
    /**
     * Sticky: once a name or address has been shown, showTmpSettings no longer falls back to
     * val_none when there are no extras.
     */
    private boolean hasDisplayedTarget = false;
    /**
     * Launch extras, kept so Clear can reload them; when null, the settings are neither displayed
     * nor changed by edits or device results.
     */
    Bundle intentExtras;

    /**
     * Installs the spinner with the trigger names and this listener, then loads the launch extras
     * into fields; rendering them waits for onResume.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setupadvanced);
        bSpinEnabAV01 = false;

        _spinnerAV01 = findViewById(R.id.spinnerAV01);

        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
                this, R.array.stopTrigger_array, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        _spinnerAV01.setAdapter(adapter);
        _spinnerAV01.setOnItemSelectedListener(this);

        // Set true again before onCreate returns, so the selection callback that follows layout is
        // handled.
        bSpinEnabAV01 = true;

        Intent intent = getIntent();

        intentExtras = intent.getExtras();
        readIntent(intentExtras);
    }

    /**
     * Wires the click listeners on every resume, then renders the fields and enables the controls
     * if launch extras exist. Results from child screens are delivered before onResume, so this
     * also shows a device just picked in ConnectActivity.
     */
    @Override
    protected void onResume() {
        super.onResume();

        TextView targetText = findViewById(R.id.textViewAV00);
        TextView tvSendto = findViewById(R.id.tvSendto);
        TextView stopOnText = findViewById(R.id.textViewAV02);

        Button okButton = findViewById(R.id.buttonAOK);
        Button clearButton = findViewById(R.id.buttonAClr);

        tvSendto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Flips forwarding and updates the icon directly, without a full re-render.
                if (sendTo) {
                    sendTo = false;
                    tvSendto.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.forward, 0);
                } else {
                    sendTo = true;
                    tvSendto.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.forward_on, 0);
                }
            }
        });

        targetText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
                BluetoothAdapter bluetoothAdapter = bluetoothManager != null ? bluetoothManager.getAdapter() : null;
                // No adapter or Bluetooth off: ask the system to enable it. That request is not
                // handled in onActivityResult, so the picker opens on a later tap.
                if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
                    // BT ist nicht an
                    Intent enableBTintent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    startActivityForResult(enableBTintent, MainActivity.REQUEST_ENABLE_BT);
                } else {
                    MainActivity.Instance.cancelConnection2();
                    // From Android 12 (S), scanning and connecting need BLUETOOTH_SCAN and
                    // BLUETOOTH_CONNECT at runtime; if either is missing, permissionsLauncher asks
                    // for both and opens the picker from its callback.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        if ((ContextCompat.checkSelfPermission(SetupActivityAdvanced.this,
                                Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED) &&
                                (ContextCompat.checkSelfPermission(SetupActivityAdvanced.this,
                                        Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED)) {
                            Intent intent = new Intent(SetupActivityAdvanced.this, ConnectActivity.class);
                            // The request code travels as an extra, since a launcher result
                            // carries no request code.
                            intent.putExtra("requestCode", MainActivity.REQUEST_BT_SPP2);
                            getConnectActivityResult.launch(intent);
                        } else {
                            permissionsLauncher.launch(BT_PERMISSIONS);
                        }
                    } else {
                        Intent intent = new Intent(SetupActivityAdvanced.this, ConnectActivity.class);
                        intent.putExtra("requestCode", MainActivity.REQUEST_BT_SPP2);
                        getConnectActivityResult.launch(intent);
                    }
                }
            }
        });

        stopOnText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the stop editor only with launch extras, giving it the value in display
                // units from itemValue and the unit from itemUnit; the edit comes back as
                // CHANGE_SETUP in onActivityResult.
                if (intentExtras != null) {
                    Intent intent = new Intent(SetupActivityAdvanced.this, itemfActivity.class);
                    intent.putExtra("itemName", getResources().getString(R.string.setup_stopOn));
                    intent.putExtra("itemValue", itemValue());
                    intent.putExtra("itemUnit", itemUnit());
                    SetupActivityAdvanced.this.startActivityForResult(intent, MainActivity.CHANGE_SETUP);
                }
            }
        });

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // finish is in finally so the screen closes even if building the result throws; in
                // that case no result is set.
                try {
                    Intent intent = new Intent();
                    // Vorsicht: alle Intent-Rückgaben auswählen!
                    intent.putExtra("address", sendto_address);
                    intent.putExtra("name", sendto_name);
                    intent.putExtra("sendto", sendTo);
                    intent.putExtra("triggermode", stopTriggerMode);
                    // The Float and Boolean fields are boxed objects, so these calls resolve to
                    // Intent's Serializable overload rather than the primitive ones.
                    intent.putExtra("stopon", stopOn);
                    intent.putExtra("stopontrigger", stopOnTrigger);
                    intent.putExtra("stopondisplacement", stopOnDisplacement);
                    intent.putExtra("dispconv", dispConv);
                    intent.putExtra("unit", dispUnit);
                    intent.putExtra("trigger", trigger);

                    setResult(RESULT_OK, intent);
                } catch (Exception e) {
                    Log.e("SetupActivityAdvanced", "onClick: " + e.toString());
                } finally {
                    finish();
                }
            }
        });

        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Discards unsaved edits by reloading the launch extras; the displacement fields
                // keep their values when the extras do not mark a displacement cell.
                readIntent(intentExtras);
                showTmpSettings();
            }
        });

        if (intentExtras != null) {
            showTmpSettings();
            enableSettings();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Calls passBack on MainActivity.Instance.ctTh, when both exist, as this screen is
        // destroyed.
        if (MainActivity.Instance != null) {
            if (MainActivity.Instance.ctTh != null) MainActivity.Instance.ctTh.passBack();
        }
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_setup, menu);
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK) && connectedToAnotherDev_f) {
            connectedToAnotherDev_f = false;
        }

        return super.onKeyDown(keyCode, event);
    }

    private boolean connectedToAnotherDev_f = false;

    /**
     * US locale gives a dot decimal separator; the default format still groups and rounds to three
     * fraction digits, e.g. 1234.5678 shows as 1,234.568.
     */
    NumberFormat formatter = NumberFormat.getInstance(Locale.US);

    /**
     * Maps the chosen spinner text to stopTriggerMode and re-renders. showTmpSettings installs a
     * new adapter and selection, which can fire this callback again for the same item; the
     * _lastMode check keeps that from looping.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
        // An item was selected. You can retrieve the selected item using
        // parent.getItemAtPosition(pos)
        final Button okButton = findViewById(R.id.buttonAOK);

        if (parent.equals(_spinnerAV01)) {

            if (bSpinEnabAV01) {

                String newMode = parent.getItemAtPosition(pos).toString();
                if (!newMode.equals(_lastMode)) {
                    _lastMode = newMode;

                    if (intentExtras != null) {
                        // Modes are matched by display text, so these strings must match the
                        // stopTrigger_array entries; any other text gives mode 0.
                        if (newMode.equals(getResources().getString(R.string.as_same)))
                            stopTriggerMode = 0;
                        else if (newMode.equals(getResources().getString(R.string.as_diff)))
                            stopTriggerMode = 1;
                        else if (newMode.equals(getResources().getString(R.string.as_timout)))
                            stopTriggerMode = 2;
                        else if (newMode.equals(getResources().getString(R.string.as_displacement)))
                            stopTriggerMode = 3;
                        else stopTriggerMode = 0;
                    }

                    // Without launch extras there is nothing to show, as in onResume.
                    if (intentExtras != null) showTmpSettings();

                }

                okButton.requestFocus();
            } else bSpinEnabAV01 = true;

        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        // Do nothing.
    }

    /**
     * Handles results started with startActivityForResult: REQUEST_BT_SPP2 in the same way as
     * getConnectActivityResult, and CHANGE_SETUP from the stop editor.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter bluetoothAdapter = bluetoothManager != null ? bluetoothManager.getAdapter() : null;
        BluetoothDevice remoteDevice = null;

        TextView targetText = findViewById(R.id.textViewAV00);

        switch (requestCode) {
            case MainActivity.REQUEST_BT_SPP2:
                if (RESULT_OK == resultCode) {
                    String address = data.getStringExtra("result");
                    String sName = data.getStringExtra("name");
                    if (address == null || address.length() <= 0) {
                        sendto_name = "";
                        sendto_address = "";
                        targetText.setText(getResources().getString(R.string.val_none));
                    } else {
                        if (bluetoothAdapter != null) {
                            remoteDevice = bluetoothAdapter.getRemoteDevice(address);
                        }
                        // An address the adapter cannot resolve leaves the stored target
                        // unchanged.
                        if (remoteDevice == null) return;
                        // The connection is started even without launch extras; only remembering
                        // the target needs them.
                        MainActivity.Instance.goConnected2(remoteDevice, MainActivity.Instance.handlr);
                        if (intentExtras != null) {
                            sendto_name = sName;
                            sendto_address = address;
                        }
                    }
                }
                break;

            case MainActivity.CHANGE_SETUP:
                if (RESULT_OK == resultCode) {
                    // Any failure, such as missing data or text that Float.parseFloat rejects, is
                    // swallowed and leaves the settings unchanged.
                    try {
                        // Take the result
                        String itemName = data.getStringExtra("itemName");
                        String itemNewValue = data.getStringExtra("itemValue");
                        if (intentExtras != null) {
                            if (itemName.equals(getResources().getString(R.string.setup_stopOn))) {
                                Float value = Float.parseFloat(itemNewValue);
                                // Timeout seconds are stored as typed, with no scaling.
                                if (stopTriggerMode == 2) stopOn = value;
                                else if (stopTriggerMode == 3) {
                                    // Mode 3 divides by displacementDispConv, e.g. a factor of 0.5
                                    // turns an entered 2 into a raw 4.
                                    stopOnDisplacement = value / displacementDispConv;
                                } else {
                                    // The typed value is in display units and is divided back to
                                    // raw: with dispConv 0.5, entering 150 stores 300. A zero
                                    // factor gives Infinity or NaN, not an exception.
                                    stopOnTrigger = value / dispConv;
                                }
                            }
                            showTmpSettings();
                        }
                    } catch (Exception e) {
                        dummyCatch();
                    }
                }
                break;
        }
    }

    private void dummyCatch() {
    }

    /**
     * Enables every control, except that the stop value stays disabled in mode 0, where it shows
     * the fixed trigger.
     */
    private void enableSettings() {

        Spinner spinnerAV01 = findViewById(R.id.spinnerAV01);
        spinnerAV01.setEnabled(true);

        TextView textViewAV00 = findViewById(R.id.textViewAV00);
        textViewAV00.setEnabled(true);

        TextView textViewAV02 = findViewById(R.id.textViewAV02);
        textViewAV02.setEnabled(stopTriggerMode != 0);

        TextView tvSendto = findViewById(R.id.tvSendto);
        tvSendto.setEnabled(true);

        Button buttonAOK = findViewById(R.id.buttonAOK);
        buttonAOK.setEnabled(true);

        Button buttonAClr = findViewById(R.id.buttonAClr);
        buttonAClr.setEnabled(true);
    }

    /**
     * Renders the fields into the views: the forwarding icon, the target label, a rebuilt spinner
     * adapter with items grayed by itemEnabled, the selection for stopTriggerMode, the unit label
     * and the stop value in display units.
     */
    private void showTmpSettings() {

        TextView tvSendto = findViewById(R.id.tvSendto);
        if (sendTo) {
            tvSendto.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.forward_on, 0);
        } else {
            tvSendto.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.forward, 0);
        }

        TextView targetText = findViewById(R.id.textViewAV00);
        if (intentExtras != null) {
            // Label priority: val_none when there is no address, otherwise the name if it has
            // text, otherwise the raw address.
            if ((sendto_address == null) || (sendto_address.length() <= 0)) {
                targetText.setText(getResources().getString(R.string.val_none));
            } else if ((sendto_name != null) && (sendto_name.length() > 0)) {
                targetText.setText(sendto_name);
                hasDisplayedTarget = true;
            } else {
                targetText.setText(sendto_address);
                hasDisplayedTarget = true;
            }
        }

        // Covers the case without extras; once a target has been shown, the previous label stays.
        if (!hasDisplayedTarget) {
            targetText.setText(getResources().getString(R.string.val_none));
        }

        Spinner spinnerAV01 = findViewById(R.id.spinnerAV01);

        String[] tmpArray = getResources().getStringArray(R.array.stopTrigger_array);

        // isEnabled blocks choosing a disabled item and getDropDownView grays it; both call
        // itemEnabled each time, so they read the current mode and displacementCell.
        ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(this, android.R.layout.simple_spinner_item, tmpArray) {
            @Override
            public boolean isEnabled(int position) {
                return itemEnabled(position);
            }

            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View mView = super.getDropDownView(position, convertView, parent);
                TextView mTextView = (TextView) mView;
                if (!itemEnabled(position)) {
                    mTextView.setTextColor(Color.GRAY);
                } else {
                    mTextView.setTextColor(Color.BLACK);
                }
                return mView;
            }
        };

        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerAV01.setAdapter(adapter);

        // Positions follow the mode numbers; any other value selects position 0.
        switch (stopTriggerMode) {
            case 0:
                spinnerAV01.setSelection(0);
                break;
            case 1:
                spinnerAV01.setSelection(1);
                break;
            case 2:
                spinnerAV01.setSelection(2);
                break;
            case 3:
                spinnerAV01.setSelection(3);
                break;
            default:
                spinnerAV01.setSelection(0);
                break;
        }

        TextView textViewAU02 = findViewById(R.id.textViewAU02);
        if (stopTriggerMode == 2) {
            textViewAU02.setText(getResources().getString(R.string.setup_sec));
        } else if (stopTriggerMode == 3) {
            textViewAU02.setText(displacementUnit);
        } else {
            textViewAU02.setText(dispUnit);
        }

        TextView textViewAV02 = findViewById(R.id.textViewAV02);
        textViewAV02.setEnabled(true);

        // Mode 0 shows trigger times dispConv and disables editing, e.g. trigger 40 with dispConv
        // 2.5 shows 100.
        if (stopTriggerMode == 0) {
            Float disp = trigger * dispConv;
            textViewAV02.setText(formatter.format(disp));
            textViewAV02.setEnabled(false);
        } else if (stopTriggerMode == 1) {
            Float disp = stopOnTrigger * dispConv;
            textViewAV02.setText(formatter.format(disp));
        } else if (stopTriggerMode == 2) {
            textViewAV02.setText(formatter.format(stopOn));
        } else {
            // Mode 3, and any value above it, shows the displacement stop level in
            // displacementUnit.
            Float disp = stopOnDisplacement * displacementDispConv;
            textViewAV02.setText(formatter.format(disp));
        }
    }

    /**
     * Item 2 (timeout) is enabled only when mode is exactly "Continuous", item 3 (displacement)
     * only for a displacement cell, and every other item always.
     */
    boolean itemEnabled(int position) {
        if (position == 2) return mode.equals("Continuous");
        else if (position == 3) return displacementCell;
        return true;
    }

    /**
     * Copies the extras into fields, where absent keys read as 0, false or null; a null bundle
     * changes nothing.
     */
    void readIntent(Bundle tmpBundle) {
        if (tmpBundle != null) {
            sendto_address = tmpBundle.getString("address");
            sendto_name = tmpBundle.getString("name");
            sendTo = tmpBundle.getBoolean("sendto");
            mode = tmpBundle.getString("mode");
            stopTriggerMode = tmpBundle.getInt("triggermode");
            stopOn = tmpBundle.getFloat("stopon");
            stopOnTrigger = tmpBundle.getFloat("stopontrigger");
            displacementCell = tmpBundle.getBoolean("displacementcell");
            // Displacement extras are read only for a displacement cell; otherwise the earlier
            // values stay (initially 0, 0 and "mm").
            if (displacementCell) {
                stopOnDisplacement = tmpBundle.getFloat("stopondisplacement");
                displacementDispConv = tmpBundle.getFloat("displacementdispconv");
                displacementUnit = tmpBundle.getString("displacementunit");
            }
            dispConv = tmpBundle.getFloat("dispconv");
            dispUnit = tmpBundle.getString("unit");
            trigger = tmpBundle.getFloat("trigger");
        }
    }

    /**
     * Stop value in display units for the editor; modes 0 and 1 both use stopOnTrigger, while
     * modes 2 and 3 match what showTmpSettings shows.
     */
    float itemValue() {
        switch (stopTriggerMode) {
            case 2:
                return stopOn;
            case 3:
                return stopOnDisplacement * displacementDispConv;
            default:
                return stopOnTrigger * dispConv;
        }
    }

    /**
     * Unit for the editor, matching the unit label showTmpSettings sets for the same mode.
     */
    String itemUnit() {
        switch (stopTriggerMode) {
            case 2:
                return getResources().getString(R.string.setup_sec);
            case 3:
                return displacementUnit;
            default:
                return dispUnit;
        }
    }

    /**
     * The two runtime permissions requested together from Android 12 on.
     */
    private String[] BT_PERMISSIONS = new String[]{
            Manifest.permission.BLUETOOTH_SCAN,
            Manifest.permission.BLUETOOTH_CONNECT
    };

    /**
     * Registered in a field initializer so it exists before the activity starts, as
     * registerForActivityResult requires. On RESULT_OK with an address, it resolves the device,
     * starts the connection through goConnected2 and, with launch extras, stores the name and
     * address. An empty address clears the target and shows val_none.
     */
    ActivityResultLauncher<Intent> getConnectActivityResult = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                if (Activity.RESULT_OK == result.getResultCode()) {
                    BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
                    BluetoothAdapter bluetoothAdapter = bluetoothManager != null ? bluetoothManager.getAdapter() : null;
                    BluetoothDevice remoteDevice = null;

                    TextView targetText = findViewById(R.id.textViewAV00);

                    if (Activity.RESULT_OK == result.getResultCode()) {
                        String address = result.getData().getStringExtra("result");
                        String sName = result.getData().getStringExtra("name");
                        if (address == null || address.length() <= 0) {
                            sendto_name = "";
                            sendto_address = "";
                            targetText.setText(getResources().getString(R.string.val_none));
                        } else {
                            if (bluetoothAdapter != null) {
                                remoteDevice = bluetoothAdapter.getRemoteDevice(address);
                            }
                            if (remoteDevice == null) return;
                            MainActivity.Instance.goConnected2(remoteDevice, MainActivity.Instance.handlr);
                            if (intentExtras != null) {
                                sendto_name = sName;
                                sendto_address = address;
                            }
                        }
                    }
                }
            });

    ActivityResultLauncher<String[]> permissionsLauncher = registerForActivityResult(
            new ActivityResultContracts.RequestMultiplePermissions(),
            map -> {
                // The picker opens only when the result grants both permissions; otherwise the
                // main activity shows msg_need_bt_permission.
                if (Boolean.TRUE.equals(map.get(Manifest.permission.BLUETOOTH_SCAN)) &&
                        Boolean.TRUE.equals(map.get(Manifest.permission.BLUETOOTH_CONNECT))) {
                    Intent intent = new Intent(SetupActivityAdvanced.this, ConnectActivity.class);
                    intent.putExtra("requestCode", MainActivity.REQUEST_BT_SPP2);
                    getConnectActivityResult.launch(intent);
                } else {
                    MainActivity.Instance.showCustomToast(R.string.msg_need_bt_permission);
                }
            });
}
