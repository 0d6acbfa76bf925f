/*
 * Edits the settings of a Bluetooth device on a working copy, _tmpSettings, and writes them back
 * only when ok_save runs, either from the OK button or from a back press after switching device.
 * onCreate copies MainActivity's settings into that copy and onResume wires the controls.
 * showTmpSettings paints every control from the copy, and enableSettings decides which controls
 * are editable. Values typed by the user come back through onActivityResult from keypad activities
 * and are divided by the display conversion factor before they are stored. Once a device is
 * chosen, ReadSettings loads any stored profile and sets _parMode, so MyHandler copies each '@'
 * parameter line from the device into the copy until an end token triggers the unit conversions
 * and a repaint.
 */
package eu.pelnerix.smartcell;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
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

import java.lang.ref.WeakReference;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Serves as the item-selected listener for all four spinners itself, so onItemSelected tells them
 * apart by comparing the parent view with the stored spinner fields.
 */
public class SetupActivity extends AppCompatActivity implements AdapterView.OnItemSelectedListener {

    /**
     * Static, so it is shared with the static MyHandler. ReadSettings sets it to 2, and both the
     * end token in MyHandler and onDestroy set it back to 0; no code in this class sets 1.
     */
    private static int _parMode = 0;    //parameters mode. 0=idle, 1 or 2=accept params from device
    /**
     * Kept so onItemSelected can identify the spinner that fired. showTmpSettings replaces the
     * adapters of the two unit spinners, but the Spinner objects stay the same.
     */
    private Spinner _spinner3,_spinner4, _spinner204, _spinnerB;
    /**
     * Last item text accepted from each spinner. A callback whose text equals it is ignored, so
     * choosing the current entry again neither resets dependent values nor resends the rate.
     */
    private String _lastMode = "";
    private String _lastUnit = "";
    private String _lastUnit2 = "";
    private String _lastRate = "";
    /**
     * Chooses which range pair the two range rows show: true shows natRange with natUnit, false
     * shows dispRange with dispUnit. Tapping textViewST02 toggles it, and showTmpSettings reads it
     * again on every repaint.
     */
    private boolean bRangeNative = true;
    /**
     * Arming flags for the four spinners. showTmpSettings clears them before it sets adapters and
     * selections, and the first onItemSelected after a clear only sets the flag back to true, so
     * that callback does not count as a user choice.
     */
    private boolean bSpinEnab3 = false, bSpinEnab4 = false, bSpinEnab204 = false, bSpinEnabB = false;
    /**
     * Becomes true once the device row has shown a name or address; while it is false,
     * showTmpSettings writes val_none there. Only the Clear button resets it.
     */
    private boolean addressShown = false;
    private boolean unusedDisplayFlag = false;
    /**
     * Set when a device is picked from ConnectActivity, so a later back press runs ok_save before
     * leaving the screen.
     */
    private boolean connectedToAnotherDev_f = false;
    /**
     * Working copy edited by this screen. It is static so MyHandler, a static class, can write
     * device parameters into it; ReadSettings replaces the object and onDestroy sets it to null.
     */
    private static CellSettings _tmpSettings;
    /**
     * True while the connected device has no stored profile. The '@<M:' and '@>M:' handlers then
     * seed ranges, scale and trigger from the device, and showTmpSettings shows msg_not_found once
     * a nonzero natRange arrives, then clears the flag.
     */
    private static boolean newSetting_f = false;
    /**
     * Handed to MainActivity.goConnected so lines from the connection reach MyHandler. It is
     * created while the activity is constructed on the main thread, so handleMessage runs on the
     * UI thread, which showTmpSettings requires.
     */
    private final MyHandler sHandler = new MyHandler(this);

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_setup, menu);
        return true;
    }

    /**
     * Starts from a copy of MainActivity's current settings, so edits stay in _tmpSettings until
     * ok_save passes them on through saveNewSettings. Static flags are reset here because they
     * outlive earlier instances of this activity.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setup);
        bSpinEnab3 = false;
        bSpinEnab4 = false;
        bSpinEnabB = false;
        newSetting_f = false;
        // A new object is filled from MainActivity.Instance, which must already exist when this
        // screen opens.
        _tmpSettings = new CellSettings();
        _tmpSettings.copyFrom(MainActivity.Instance.getMainSettings());
        //Mode
        _spinner3 = (Spinner) findViewById(R.id.spinnerSV03);
        // The mode list comes from mode_array. showTmpSettings later selects positions 0 to 3 from
        // the stored mode text, so the order of that array has to match its switch.
        ArrayAdapter<CharSequence> adapter3 = ArrayAdapter.createFromResource(this,
                R.array.mode_array, android.R.layout.simple_spinner_item);
        adapter3.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        _spinner3.setAdapter(adapter3);
        _spinner3.setOnItemSelectedListener(this);
        //Force
        _spinner4 = (Spinner) findViewById(R.id.spinnerSV04);
        // Starts with force_array; showTmpSettings swaps in the torque, force, pressure or
        // displacement list that matches cellType.
        ArrayAdapter<CharSequence> adapter4 = ArrayAdapter.createFromResource(this,
                R.array.force_array, android.R.layout.simple_spinner_item);
        adapter4.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        _spinner4.setAdapter(adapter4);
        _spinner4.setOnItemSelectedListener(this);
        //Force2
        _spinner204 = (Spinner) findViewById(R.id.spinnerSV204);
        // Channel 2 units spinner; showTmpSettings replaces its adapter from cellType2 in the same
        // way.
        ArrayAdapter<CharSequence> adapter204 = ArrayAdapter.createFromResource(this,
                R.array.force_array, android.R.layout.simple_spinner_item);
        adapter204.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        _spinner204.setAdapter(adapter204);
        _spinner204.setOnItemSelectedListener(this);
        //Rate
        _spinnerB = (Spinner) findViewById(R.id.spinnerSV12);
        // Initial rate list. showTmpSettings swaps this adapter for one that greys out the rates
        // above maxRate.
        ArrayAdapter<CharSequence> adapterC = ArrayAdapter.createFromResource(this,
                R.array.sampleRate_array, android.R.layout.simple_spinner_item);
        adapterC.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        _spinnerB.setAdapter(adapterC);
        _spinnerB.setOnItemSelectedListener(this);


    }

    /**
     * Wires every click and change listener each time the screen comes back, then repaints from
     * _tmpSettings. Controls are enabled only when the copy holds a non-empty device address.
     */
    @Override
    protected void onResume() {
        super.onResume();

        // Cleared so the selection callbacks raised by the repaint below are absorbed rather than
        // taken as edits.
        bSpinEnab3 = false;
        bSpinEnab4 = false;
        bSpinEnabB = false;
        TextView tv01v = (TextView) findViewById(R.id.textViewSV01);
        TextView tv02t = (TextView) findViewById(R.id.textViewST02);
        TextView tv05v = (TextView) findViewById(R.id.textViewSV05);
        TextView tv205v = (TextView) findViewById(R.id.textViewSV205);
        TextView tv06v = (TextView) findViewById(R.id.textViewSV06);
        TextView tv07v = (TextView) findViewById(R.id.textViewSV07);
        TextView tv207v = (TextView) findViewById(R.id.textViewSV207);
        TextView tv08v = (TextView) findViewById(R.id.textViewSV08);
        TextView tv208v = (TextView) findViewById(R.id.textViewSV208);
        TextView tv14v = (TextView) findViewById(R.id.textViewSV14);
        TextView tv214v = (TextView) findViewById(R.id.textViewSV214);
        TextView tv15v = (TextView) findViewById(R.id.textViewSV15);
        TextView tvAlarm = (TextView) findViewById(R.id.tvAlarm);
        RadioGroup radioGroup = (RadioGroup) findViewById(R.id.radioSelect);
        Button btOk = (Button) findViewById(R.id.buttonSOK);
        Button btClr = (Button) findViewById(R.id.buttonSClr);
        CheckBox cbautoSave= (CheckBox) findViewById(R.id.checkBoxSV16);
        TextView tv19v = (TextView) findViewById(R.id.textViewSV19);
        // With Bluetooth on, the current connection is cancelled and ConnectActivity opens with
        // request 2. With Bluetooth off, the system is asked to enable it with request 1, and
        // onActivityResult then opens ConnectActivity if that succeeds.
        tv01v.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                BluetoothManager mBtManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
                BluetoothAdapter mBtAdapter = mBtManager.getAdapter();
                if (mBtAdapter.isEnabled()) {
                    MainActivity.Instance.cancelConnection();
                    Intent intConnect = new Intent(SetupActivity.this, ConnectActivity.class);
                    startActivityForResult(intConnect, 2);
                } else {
                    Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    startActivityForResult(enableBtIntent, 1);
                }
            }
        });
        // Opens the advanced screen with request 15, passing the send-to and stop fields plus the
        // conversion factor, unit and trigger of the channel chosen by ch2Selected. Only the
        // send-to and stop fields are read back in onActivityResult.
        tv19v.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(SetupActivity.this, SetupActivityAdvanced.class);
                Bundle b = new Bundle();                        //pass the args to the new Activity
                b.putString("address", _tmpSettings.sendto_address);
                b.putString("name", _tmpSettings.sendto_name);
                b.putBoolean("sendto", _tmpSettings.sendTo);
                b.putString("mode", _tmpSettings.mode);
                b.putInt("triggermode", _tmpSettings.stopTriggerMode);
                b.putFloat("stopon", _tmpSettings.stopOn);
                b.putFloat("stopontrigger", _tmpSettings.stopOnTrigger);
                b.putBoolean("displacementcell",_tmpSettings.displacementCell);
                // Displacement extras are added only for a displacement cell; otherwise the
                // advanced screen receives none of those keys.
                if (_tmpSettings.displacementCell) {
                    b.putFloat("stopondisplacement", _tmpSettings.stopOnDisplacement);
                    b.putFloat("displacementdispconv", _tmpSettings.dispConv2);
                    b.putString("displacementunit", _tmpSettings.dispUnit2);
                }
                // The shared dispconv, unit and trigger keys carry channel 2 values when
                // ch2Selected is set and channel 1 values otherwise, so the advanced screen sees
                // one channel at a time.
                if (_tmpSettings.ch2Selected) {
                    b.putFloat("dispconv",_tmpSettings.dispConv2);
                    b.putString("unit",_tmpSettings.dispUnit2);
                    b.putFloat("trigger",_tmpSettings.trigger2);
                }
                else {
                    b.putFloat("dispconv",_tmpSettings.dispConv);
                    b.putString("unit",_tmpSettings.dispUnit);
                    b.putFloat("trigger",_tmpSettings.trigger);
                }
                intent.putExtras(b);
                startActivityForResult(intent, 15);
            }
        });
        // Flips bRangeNative and rewrites both range rows at once. The choice persists across
        // repaints because showTmpSettings reads the same flag. When _tmpSettings is null the flag
        // still flips but nothing is written.
        tv02t.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {   //toggle range native/displayed
                TextView tv02v = (TextView) findViewById(R.id.textViewSV02);
                TextView tv02u = (TextView) findViewById(R.id.textViewSU02);
                bRangeNative = !bRangeNative;
                if (_tmpSettings != null) {
                    if (bRangeNative) {
                        tv02v.setText(formatter.format(_tmpSettings.natRange) + " " + _tmpSettings.natUnit);
                        tv02u.setText(formatter.format(_tmpSettings.natRange2) + " " + _tmpSettings.natUnit2);
                    }
                    else{
                        tv02v.setText(formatter.format(_tmpSettings.dispRange)+" "+_tmpSettings.dispUnit);
                        tv02u.setText(formatter.format(_tmpSettings.dispRange2)+" "+_tmpSettings.dispUnit2);
                    }
                }
            }
        });
        // Every keypad launch uses request 4 and is told apart on return by the itemName extra,
        // which must equal the string resource compared in onActivityResult. Values are sent in
        // display units: trigger 10 with dispConv 2 opens the keypad at 20.
        tv05v.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (_tmpSettings != null) {
                    Intent intSetup = new Intent(SetupActivity.this, itemfActivity.class);
                    intSetup.putExtra("itemName", getResources().getString(R.string.setup_trigger));
                    intSetup.putExtra("itemValue", _tmpSettings.trigger * _tmpSettings.dispConv);
                    intSetup.putExtra("itemUnit", _tmpSettings.dispUnit);
                    startActivityForResult(intSetup, 4);
                }
            }
        });
        // Channel 2 trigger, scaled by dispConv2 and labelled with dispUnit2; the result is
        // divided back by dispConv2.
        tv205v.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (_tmpSettings != null) {
                    Intent intSetup = new Intent(SetupActivity.this, itemfActivity.class);
                    intSetup.putExtra("itemName", getResources().getString(R.string.setup_trigger2));
                    intSetup.putExtra("itemValue", _tmpSettings.trigger2 * _tmpSettings.dispConv2);
                    intSetup.putExtra("itemUnit", _tmpSettings.dispUnit2);
                    startActivityForResult(intSetup, 4);
                }
            }
        });
        // The timeout is passed unscaled with the setup_sec label and is stored back unscaled.
        tv06v.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (_tmpSettings != null) {
                    Intent intSetup = new Intent(SetupActivity.this, itemfActivity.class);
                    intSetup.putExtra("itemName", getResources().getString(R.string.setup_tmo));
                    intSetup.putExtra("itemValue", _tmpSettings.tmo);
                    intSetup.putExtra("itemUnit", getResources().getString(R.string.setup_sec));
                    startActivityForResult(intSetup, 4);
                }
            }
        });
        // Channel 1 upper limit in display units; onActivityResult divides the entered value back
        // by dispConv.
        tv07v.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (_tmpSettings != null) {
                    Intent intSetup = new Intent(SetupActivity.this, itemfActivity.class);
                    intSetup.putExtra("itemName", getResources().getString(R.string.setup_hi));
                    intSetup.putExtra("itemValue",_tmpSettings.upper*_tmpSettings.dispConv);
                    intSetup.putExtra("itemUnit", _tmpSettings.dispUnit);
                    startActivityForResult(intSetup, 4);
                }
            }
        });
        // Channel 2 upper limit, scaled and unscaled with dispConv2.
        tv207v.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (_tmpSettings != null) {
                    Intent intSetup = new Intent(SetupActivity.this, itemfActivity.class);
                    intSetup.putExtra("itemName", getResources().getString(R.string.setup_hi2));
                    intSetup.putExtra("itemValue", _tmpSettings.upper2*_tmpSettings.dispConv2);
                    intSetup.putExtra("itemUnit", _tmpSettings.dispUnit2);
                    startActivityForResult(intSetup, 4);
                }
            }
        });
        // Toggles limitAlarm and swaps the right-hand icon to match. The icons follow the same
        // rule as in showTmpSettings, so the two places have to stay consistent.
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
        // Channel 1 lower limit, handled like the upper limit with dispConv.
        tv08v.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (_tmpSettings != null) {
                    Intent intSetup = new Intent(SetupActivity.this, itemfActivity.class);
                    intSetup.putExtra("itemName", getResources().getString(R.string.setup_lo));
                    intSetup.putExtra("itemValue", _tmpSettings.lower*_tmpSettings.dispConv);
                    intSetup.putExtra("itemUnit", _tmpSettings.dispUnit);
                    startActivityForResult(intSetup, 4);
                }
            }
        });
        // Channel 2 lower limit, handled with dispConv2.
        tv208v.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (_tmpSettings != null) {
                    Intent intSetup = new Intent(SetupActivity.this, itemfActivity.class);
                    intSetup.putExtra("itemName", getResources().getString(R.string.setup_lo2));
                    intSetup.putExtra("itemValue", _tmpSettings.lower2*_tmpSettings.dispConv2);
                    intSetup.putExtra("itemUnit", _tmpSettings.dispUnit2);
                    startActivityForResult(intSetup, 4);
                }
            }
        });
        // Channel 1 display scale in display units; a returned 200 with dispConv 2 stores
        // dispScale 100.
        tv14v.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (_tmpSettings != null) {
                    Intent intSetup = new Intent(SetupActivity.this, itemfActivity.class);
                    intSetup.putExtra("itemName", getResources().getString(R.string.setup_y));
                    intSetup.putExtra("itemValue", _tmpSettings.dispScale*_tmpSettings.dispConv);
                    intSetup.putExtra("itemUnit", _tmpSettings.dispUnit);
                    startActivityForResult(intSetup, 4);
                }
            }
        });
        // Channel 2 display scale, converted with dispConv2.
        tv214v.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (_tmpSettings != null) {
                    Intent intSetup = new Intent(SetupActivity.this, itemfActivity.class);
                    intSetup.putExtra("itemName", getResources().getString(R.string.setup_y2));
                    intSetup.putExtra("itemValue", _tmpSettings.dispScale2*_tmpSettings.dispConv2);
                    intSetup.putExtra("itemUnit", _tmpSettings.dispUnit2);
                    startActivityForResult(intSetup, 4);
                }
            }
        });
        // Uses the integer keypad, itemiActivity, and shows offTime divided by 60000. The returned
        // integer is multiplied by 60000 again, so 15 is stored as 900000.
        tv15v.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (_tmpSettings != null) {
                    Intent intSetup = new Intent(SetupActivity.this, itemiActivity.class);
                    intSetup.putExtra("itemName", getResources().getString(R.string.setup_offTime));
                    intSetup.putExtra("itemValue", _tmpSettings.offTime / 60000);
                    startActivityForResult(intSetup, 4);
                }
            }
        });
        // ok_save refuses to store anything until natRange is nonzero, so pressing OK too early
        // only shows a message.
        btOk.setOnClickListener(             //permanently save the _tmpSettings to Preferences
                new View.OnClickListener() {
                    public void onClick(View v) {
                        ok_save();
                    }
                }
        );
        // Drops the connection, clears the copy for the same address, then reloads through
        // ReadSettings. ReadSettings replaces _tmpSettings with a new object that holds either the
        // stored profile or just the address and name, and the screen is then repainted.
        btClr.setOnClickListener(             //reset to default (empty) values
                new View.OnClickListener() {
                    public void onClick(View v) {
                        if (_tmpSettings != null) {
                            // The connection is cancelled only when an address is set.
                            if (_tmpSettings.address != null && _tmpSettings.address.length() > 0) {
                                MainActivity.Instance.cancelConnection();
                            }
                            _tmpSettings.ClearSettings(_tmpSettings.address);
                            // Reset so the device row can fall back to val_none if the reloaded
                            // copy has no address.
                            addressShown = false;
                            ReadSettings(_tmpSettings.address, _tmpSettings.name);
                            showTmpSettings();
                        }
                    }
                }
        );
        // Any change of the channel radio buttons reruns chSelect, which enables the limit fields
        // of the chosen channel and records ch2Selected.
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                chSelect();
            }
        });
        // Writes autoSave straight into the working copy; it is saved only with the rest of the
        // copy in ok_save.
        cbautoSave.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                _tmpSettings.autoSave=isChecked;
            }
        });

        // Painting and enabling are skipped when _tmpSettings is null. Without a device address,
        // enableSettings(false) leaves every editable control disabled.
        if (_tmpSettings != null) {
            showTmpSettings();
            if (_tmpSettings.address != null && _tmpSettings.address.length() > 0) {
                enableSettings(true);
            } else {
                enableSettings(false);
            }
        }
    } //onResume end

    /**
     * Clears the static state shared with MyHandler, so with _parMode at 0 any later device line
     * is ignored. It calls passBack on MainActivity's ctTh only when both exist.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        _parMode = 0;
        _tmpSettings = null;
        if(null != MainActivity.Instance && null != MainActivity.Instance.ctTh) {
            MainActivity.Instance.ctTh.passBack();
        }
        finish();
    }

    /**
     * After switching devices, a back press saves first and clears the flag, so the save runs
     * once. The key still goes to the default handling afterwards, whether or not ok_save finished
     * the activity.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                if(connectedToAnotherDev_f) {
                    ok_save();
                    connectedToAnotherDev_f = false;
                }
                break;
        }
        return super.onKeyDown(keyCode, event);
    }
    /**
     * Handles all four spinners. For each, the first callback after its flag was cleared only arms
     * it, and later callbacks act only when the item text differs from the last accepted text.
     * Each accepted change updates _tmpSettings, repaints, and moves focus to the OK button.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View v, final int position, long id) {
        String sVal;
        Button btOk = (Button) findViewById(R.id.buttonSOK);
        if (parent.equals(_spinner3)) { //Mode
            if (bSpinEnab3) {
                sVal = parent.getItemAtPosition(position).toString();
                // The item text itself becomes the mode; showTmpSettings maps those texts back to
                // spinner positions.
                if (!sVal.equals(_lastMode)) {
                    _lastMode = sVal;
                    if (_tmpSettings != null) {
                        _tmpSettings.mode = sVal;
                        showTmpSettings();
                    }
                    btOk.requestFocus();
                }
            } else bSpinEnab3 = true;
        } else if (parent.equals(_spinner4)) { //Units
            if (bSpinEnab4) {
                sVal = parent.getItemAtPosition(position).toString();
                if (!sVal.equals(_lastUnit)) {
                    // MainActivity.mVLast_f records that the last unit chosen was % or mV/V, both
                    // of which zero the trigger and limits. Leaving such a unit restores defaults
                    // from the native range: natRange 500 gives dispScale 500, trigger 5, and both
                    // limits 0.
                    if (MainActivity.mVLast_f) {
                        _tmpSettings.dispScale = _tmpSettings.natRange;
                        _tmpSettings.trigger = _tmpSettings.natRange/100.0f;
                        _tmpSettings.upper = _tmpSettings.lower = 0.0f;
                        MainActivity.mVLast_f = false;
                    }
                    _lastUnit = sVal;
                    if (_tmpSettings != null) {
                        _tmpSettings.dispUnit = sVal;
                        // Percent zeroes trigger and limits and fixes the scale at 100; mV/V does
                        // the same with scale 0. Both raise mVLast_f and show a notice. Any other
                        // unit recomputes the display values through convertRange.
                        switch (_tmpSettings.dispUnit){
                            case "%":
                                _tmpSettings.trigger=_tmpSettings.upper=_tmpSettings.lower = 0.0f;
                                _tmpSettings.dispScale=100.0f;
                                MainActivity.mVLast_f = true;
                                MainActivity.Instance.showCustomToast(R.string.msg_mv_percent_selected);
                                break;
                            case "mV/V":
                                _tmpSettings.trigger=_tmpSettings.upper=_tmpSettings.lower = 0.0f;
                                _tmpSettings.dispScale=0.0f;
                                MainActivity.mVLast_f = true;
                                MainActivity.Instance.showCustomToast(R.string.msg_mv_percent_selected);
                                break;
                            default:
                                _tmpSettings.convertRange();
                                break;
                        }
                        showTmpSettings();
                    }
                    btOk.requestFocus();
                }
            } else bSpinEnab4 = true;
        } else if (parent.equals(_spinner204)) { //Units2
            if (bSpinEnab204) {
                sVal = parent.getItemAtPosition(position).toString();
                if (!sVal.equals(_lastUnit2)) {
                    // Follows the channel 1 unit rules, but on the channel 2 fields and
                    // MainActivity.mVLast2_f, with convertRange2 for ordinary units.
                    if (MainActivity.mVLast2_f) {
                        _tmpSettings.dispScale2 = _tmpSettings.natRange2;
                        _tmpSettings.trigger2 = _tmpSettings.natRange2 / 100.0f;
                        _tmpSettings.upper2 = _tmpSettings.lower2 = 0.0f;
                        MainActivity.mVLast2_f = false;
                    }
                    _lastUnit2 = sVal;
                    if (_tmpSettings != null) {
                        _tmpSettings.dispUnit2 = sVal;
                        switch (_tmpSettings.dispUnit2){
                            case "%":
                                _tmpSettings.trigger2=_tmpSettings.upper2=_tmpSettings.lower2 = 0.0f;
                                _tmpSettings.dispScale2=100.0f;
                                MainActivity.mVLast2_f = true;
                                MainActivity.Instance.showCustomToast(R.string.msg_mv_percent_selected);
                                break;
                            case "mV/V":
                                _tmpSettings.trigger2=_tmpSettings.upper2=_tmpSettings.lower2 = 0.0f;
                                _tmpSettings.dispScale2=0.0f;
                                MainActivity.mVLast2_f = true;
                                MainActivity.Instance.showCustomToast(R.string.msg_mv_percent_selected);
                                break;
                            default:
                                _tmpSettings.convertRange2();
                                break;
                        }
                        showTmpSettings();
                    }
                    btOk.requestFocus();
                }
            } else bSpinEnab204 = true;

        } else if (parent.equals(_spinnerB)) { //Rate
            if (bSpinEnabB) {
                sVal = parent.getItemAtPosition(position).toString();
                if (!sVal.equals(_lastRate)) {
                    _lastRate = sVal;
                    if (_tmpSettings != null) {
                        try {
                            // The text is parsed as the display rate before the device is told.
                            // Text that does not parse throws into dummyCatch and leaves dispRate
                            // and the device unchanged, although _lastRate has already moved.
                            _tmpSettings.dispRate = Float.parseFloat(sVal);
                            // Each listed rate maps to a code from 1 to 7, sent as '@|F:' plus the
                            // code, so choosing 50 sends '@|F:4'. MyHandler maps the same codes
                            // back to rates when the device reports them. Text not listed sends
                            // code 5.
                            switch (sVal) {
                                case "6.25":
                                    MainActivity.Instance.sensorMessage("@|F:" + "1");
                                    break;
                                case "12.5":
                                    MainActivity.Instance.sensorMessage("@|F:" + "2");
                                    break;
                                case "25":
                                    MainActivity.Instance.sensorMessage("@|F:" + "3");
                                    break;
                                case "50":
                                    MainActivity.Instance.sensorMessage("@|F:" + "4");
                                    break;
                                case "100":
                                    MainActivity.Instance.sensorMessage("@|F:" + "5");
                                    break;
                                case "200":
                                    MainActivity.Instance.sensorMessage("@|F:" + "6");
                                    break;
                                case "400":
                                    MainActivity.Instance.sensorMessage("@|F:" + "7");
                                    break;
                                case "1":
                                    MainActivity.Instance.sensorMessage("@|F:" + "1");
                                    break;
                                default:
                                    MainActivity.Instance.sensorMessage("@|F:" + "5");
                                    break;
                            }
                            showTmpSettings();
                        } catch (Exception e) {
                            dummyCatch();
                        }
                    }
                    btOk.requestFocus();
                }
            } else bSpinEnabB = true;
        }
    }




    /**
     * Required by the listener interface; losing a selection changes nothing.
     */
    @Override
    public void onNothingSelected(AdapterView<?> arg0) {

    }

    /**
     * Routes results by request code: 1 is Bluetooth enable, 2 a chosen device, 4 a keypad value,
     * 15 the advanced screen, and 21 a second device. Every case ignores results other than
     * RESULT_OK.
     */
    @Override //returned from Intent
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        BluetoothManager mBtManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter mBtAdapter = mBtManager.getAdapter();
        TextView tv01 = (TextView) findViewById(R.id.textViewSV01);
        switch (requestCode) {
            case 1:
                if (Activity.RESULT_OK == resultCode) {
                    if (mBtAdapter.isEnabled()) {
                        Intent intConnect = new Intent(this, ConnectActivity.class);
                        startActivityForResult(intConnect, 2);
                    }
                }
                break;
            // The device is connected with sHandler so its parameter lines reach MyHandler, and
            // ReadSettings then prepares a new copy with _parMode 2. MyHandler runs on this same
            // UI thread, so no line is handled before both calls return.
            case 2:
                if (Activity.RESULT_OK == resultCode) { //return from BT connections
                    String newAddress, newDevName;
                    newAddress = data.getStringExtra("result");
                    newDevName = data.getStringExtra("name");
                    if (newAddress != null && newAddress.length() > 0) {
                        BluetoothDevice btDevice = mBtAdapter.getRemoteDevice(newAddress);
                        MainActivity.Instance.goConnected(btDevice, sHandler, 1);
                        ReadSettings(newAddress, newDevName);
                        // Makes a later back press save the settings under the newly chosen
                        // address.
                        connectedToAnotherDev_f = true;
                    } else {
                        tv01.setText(getResources().getString(R.string.val_none));
                    }
                }
                break;
            case 4:  //return from keypad : new parameter
                if (Activity.RESULT_OK == resultCode) {
                    // A missing extra or a value that does not parse throws into dummyCatch.
                    // Because each field is assigned only after its parse succeeds, the copy is
                    // left as it was.
                    try {
                        String itemName = data.getStringExtra("itemName");
                        String itemValue = data.getStringExtra("itemValue");
                        if (_tmpSettings != null) {
                            // Displayed values return to stored units by dividing by the channel's
                            // conversion factor, so entering 30 with dispConv 2 stores trigger 15.
                            // The timeout is stored exactly as entered.
                            if (itemName.equals(getResources().getString(R.string.setup_trigger))) {
                                Float fVal = Float.parseFloat(itemValue);
                                _tmpSettings.trigger = fVal / _tmpSettings.dispConv;
                            }
                            if (itemName.equals(getResources().getString(R.string.setup_trigger2))) {
                                Float fVal = Float.parseFloat(itemValue);
                                _tmpSettings.trigger2 = fVal / _tmpSettings.dispConv2;
                            } else if (itemName.equals(getResources().getString(R.string.setup_tmo))) {
                                Float fVal = Float.parseFloat(itemValue);
                                _tmpSettings.tmo = fVal;
                            } else if (itemName.equals(getResources().getString(R.string.setup_hi))) {
                                Float fVal = Float.parseFloat(itemValue);
                                _tmpSettings.upper = fVal / _tmpSettings.dispConv;
                            } else if (itemName.equals(getResources().getString(R.string.setup_lo))) {
                                Float fVal = Float.parseFloat(itemValue);
                                _tmpSettings.lower = fVal / _tmpSettings.dispConv;
                            } else if (itemName.equals(getResources().getString(R.string.setup_hi2))) {
                                Float fVal = Float.parseFloat(itemValue);
                                _tmpSettings.upper2 = fVal / _tmpSettings.dispConv2;
                            } else if (itemName.equals(getResources().getString(R.string.setup_lo2))) {
                                Float fVal = Float.parseFloat(itemValue);
                                _tmpSettings.lower2 = fVal / _tmpSettings.dispConv2;
                            } else if (itemName.equals(getResources().getString(R.string.setup_y))) {
                                Float fVal = Float.parseFloat(itemValue);
                                _tmpSettings.dispScale = fVal / _tmpSettings.dispConv;
                            } else if (itemName.equals(getResources().getString(R.string.setup_y2))) {
                                Float fVal = Float.parseFloat(itemValue);
                                _tmpSettings.dispScale2 = fVal / _tmpSettings.dispConv2;
                            } else if (itemName.equals(getResources().getString(R.string.setup_offTime))) {
                                int iVal = Integer.parseInt(itemValue);
                                // Values above 120 are clamped to 7200000, which is 120 × 60000,
                                // and a notice is shown; 45 becomes 2700000.
                                if (iVal > 120) {
                                    MainActivity.Instance.showCustomToast(R.string.msg_value_too_big);
                                    _tmpSettings.offTime=7200000;
                                } else {
                                    _tmpSettings.offTime = iVal * 60000;
                                }
                            }
                            // Repaints so the edited field shows the stored value converted back
                            // to display units.
                            showTmpSettings();
                        }
                    } catch (Exception e) {
                        dummyCatch();
                    }
                }
                break;
            case 15:    //Advanced setup
                if (Activity.RESULT_OK == resultCode) {
                    // Copies the advanced results. A missing extra falls back to false, 0 or 0.0
                    // as written.
                    _tmpSettings.sendto_address =data.getStringExtra("address");
                    _tmpSettings.sendto_name = data.getStringExtra("name");
                    _tmpSettings.sendTo = data.getBooleanExtra("sendto",false);
                    _tmpSettings.stopTriggerMode=data.getIntExtra("triggermode",0);
                    _tmpSettings.stopOn  =data.getFloatExtra("stopon",0.0f);
                    _tmpSettings.stopOnTrigger=data.getFloatExtra("stopontrigger",0.0f);
                    _tmpSettings.stopOnDisplacement=data.getFloatExtra("stopondisplacement",0.0f);
                }
                break;
            case 21:    //second device selected
                if (Activity.RESULT_OK == resultCode) {
                    String newAddress, newDevName;
                    newAddress = data.getStringExtra("result");
                    newDevName = data.getStringExtra("name");
                    if (newAddress != null && newAddress.length() > 0) {
                        // The second device connects with MainActivity's own handler instead of
                        // sHandler, so its lines do not pass through MyHandler. Its name and
                        // address become the send-to target.
                        BluetoothDevice btDevice = mBtAdapter.getRemoteDevice(newAddress);
                        MainActivity.Instance.goConnected2(btDevice, MainActivity.Instance.handlr);
                        if (_tmpSettings != null) {
                            _tmpSettings.sendto_name = newDevName;
                            _tmpSettings.sendto_address = newAddress;
                        }
                    } else {
                        _tmpSettings.sendto_name = "";
                        _tmpSettings.sendto_address = "";
                        tv01.setText(getResources().getString(R.string.val_none));
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Pushes rate and units to a second connected device. Then, once a nonzero natRange shows the
     * parameters have loaded, it stores the copy under its address, hands it to MainActivity,
     * sends the sleep time and closes. With natRange 0 it only shows msg_datas_not_yet_loaded and
     * keeps the screen open.
     */
    private void ok_save() {
        if (_tmpSettings != null) {
            if (MainActivity._isConnected2) {
                MainActivity.Instance.sensorMessage2("@|F:" + _tmpSettings.dispRate);
                MainActivity.Instance.sensorMessage2("@<U:" + _tmpSettings.dispUnit);
                if (_tmpSettings.chanel.equals("2")) {
                    // Channel 2 units are sent only when chanel reports a two-channel device.
                    MainActivity.Instance.sensorMessage2("@>U:" + _tmpSettings.dispUnit2);
                }
            }
            if (_tmpSettings.natRange != 0.0F) {
                // disp_lower and disp_upper keep the selected channel's limits in display units,
                // so lower 5 with dispConv 2 gives 10.
                if (_tmpSettings.ch2Selected) {
                    _tmpSettings.disp_lower = _tmpSettings.lower2 * _tmpSettings.dispConv2;
                    _tmpSettings.disp_upper = _tmpSettings.upper2 * _tmpSettings.dispConv2;
                } else {
                    _tmpSettings.disp_lower = _tmpSettings.lower * _tmpSettings.dispConv;
                    _tmpSettings.disp_upper = _tmpSettings.upper * _tmpSettings.dispConv;
                }
                // Stored under the device address first, then passed to MainActivity and refreshed
                // through ReFactory, after which '@|S:' plus offTime goes to the device and the
                // screen closes.
                _tmpSettings.SaveSettings(_tmpSettings.address);
                MainActivity.Instance.saveNewSettings(_tmpSettings);
                MainActivity.Instance.ReFactory();
                MainActivity.Instance.sensorMessage("@|S:" + _tmpSettings.offTime);
                finish();
            } else {
                MainActivity.Instance.showCustomToast(R.string.msg_datas_not_yet_loaded);
            }
        }
    }

    /**
     * Posts to the UI thread, then enables the upper and lower fields of whichever channel's radio
     * button is checked and disables the other pair. It records the choice in ch2Selected, which
     * ok_save and the advanced screen use to pick a channel's values.
     */
    private void chSelect() {
        runOnUiThread(new Runnable() {
            public void run() {
                TextView tv07v = (TextView) findViewById(R.id.textViewSV07);
                TextView tv207v = (TextView) findViewById(R.id.textViewSV207);
                TextView tv08v = (TextView) findViewById(R.id.textViewSV08);
                TextView tv208v = (TextView) findViewById(R.id.textViewSV208);
                RadioButton rb2 = (RadioButton) findViewById(R.id.radioButtonSV217);
                if (rb2.isChecked()) {
                    tv07v.setEnabled(false);
                    tv207v.setEnabled(true);
                    tv08v.setEnabled(false);
                    tv208v.setEnabled(true);
                    _tmpSettings.ch2Selected=true;
                } else {
                    tv07v.setEnabled(true);
                    tv207v.setEnabled(false);
                    tv08v.setEnabled(true);
                    tv208v.setEnabled(false);
                    _tmpSettings.ch2Selected=false;
                }
            }
        });
    }

    /**
     * Replaces _tmpSettings with a fresh object. If a profile is stored for addr it is loaded and
     * painted; otherwise only address and name are set, and newSetting_f lets the device's range
     * lines seed the values. Either way _parMode becomes 2, so parameter lines are accepted until
     * the end token.
     */
    private void ReadSettings(String addr, String newName) {
        _tmpSettings = new CellSettings();
        if (_tmpSettings.ReadStored(addr)) {  //if his address is stored in prefs
            _parMode = 2; //listen for params from device anyway
            newSetting_f=false;
            showTmpSettings();
        } else {
            _parMode = 2; //get all the params from device
            _tmpSettings.address = addr;
            _tmpSettings.name = newName;
            newSetting_f=true;
        }
    }

    /**
     * Enables or disables the controls by en, with overrides. A displacement cell locks the mode
     * spinner, the channel 2 trigger and the channel 2 radio button. A one-channel device locks
     * every channel 2 control, and the channel 2 limit fields follow en only while channel 2 is
     * selected.
     */
    private void enableSettings(boolean en) {   //sets the state of controls
        TextView tv;
        Button bu;
        CheckBox cb;
        RadioButton rb;
        Spinner sp = (Spinner) findViewById(R.id.spinnerSV03);
        if (_tmpSettings.displacementCell) {
            sp.setEnabled(false);
        }
        else  sp.setEnabled(en);
        sp = (Spinner) findViewById(R.id.spinnerSV04);
        sp.setEnabled(en);
        tv = (TextView) findViewById(R.id.textViewSV06);
        tv.setEnabled(en);
        sp = (Spinner) findViewById(R.id.spinnerSV12);
        sp.setEnabled(en);
        tv = (TextView) findViewById(R.id.textViewSV14);
        tv.setEnabled(en);
        tv = (TextView) findViewById(R.id.textViewSV15);
        tv.setEnabled(en);
        tv = (TextView) findViewById(R.id.textViewSV19);
        tv.setEnabled(en);
        bu = (Button) findViewById(R.id.buttonSOK);
        bu.setEnabled(en);
        cb = (CheckBox) findViewById(R.id.checkBoxSV16);
        cb.setEnabled(en);
        RadioButton rbCh1 = (RadioButton) findViewById(R.id.radioButtonSV17);

        // chanel holds the text received with '@|H:'; '2' selects the two-channel branch.
        if (_tmpSettings.chanel.equals("2")) {  //second channel
            tv = (TextView) findViewById(R.id.textViewSU02);
            tv.setEnabled(en);
            sp = (Spinner) findViewById(R.id.spinnerSV204);
            sp.setEnabled(en);
            tv = (TextView) findViewById(R.id.textViewSV05);
            tv.setEnabled(en);
            tv = (TextView) findViewById(R.id.textViewSV205);
            // The channel 2 trigger stays locked for a displacement cell even when en is true.
            if(_tmpSettings.displacementCell) tv.setEnabled(false);
            else tv.setEnabled(en);
            if(_tmpSettings.ch2Selected) {
                tv = (TextView) findViewById(R.id.textViewSV207);
                tv.setEnabled(en);
                tv = (TextView) findViewById(R.id.textViewSV08);
                tv.setEnabled(false);
                tv = (TextView) findViewById(R.id.textViewSV208);
                tv.setEnabled(en);
            }
            else {
                tv = (TextView) findViewById(R.id.textViewSV07);
                tv.setEnabled(en);
                tv = (TextView) findViewById(R.id.textViewSV207);
                tv.setEnabled(false);
                tv = (TextView) findViewById(R.id.textViewSV08);
                tv.setEnabled(en);
                tv = (TextView) findViewById(R.id.textViewSV208);
                tv.setEnabled(false);
            }
            tv = (TextView) findViewById(R.id.textViewSV214);
            tv.setEnabled(en);
            rbCh1.setEnabled(en);
            rb = (RadioButton) findViewById(R.id.radioButtonSV217);
            if(_tmpSettings.displacementCell) rb.setEnabled(false);
            else rb.setEnabled(en);

        } else {    //1 channel
            // One-channel device: every channel 2 control is disabled regardless of en, and the
            // channel 1 trigger and limits follow en.
            tv = (TextView) findViewById(R.id.textViewSV05);
            tv.setEnabled(en);
            tv = (TextView) findViewById(R.id.textViewSV07);
            tv.setEnabled(en);
            tv = (TextView) findViewById(R.id.textViewSV08);
            tv.setEnabled(en);
            tv = (TextView) findViewById(R.id.textViewSU02);
            tv.setEnabled(false);
            sp = (Spinner) findViewById(R.id.spinnerSV204);
            sp.setEnabled(false);
            tv = (TextView) findViewById(R.id.textViewSV205);
            tv.setEnabled(false);
            tv = (TextView) findViewById(R.id.textViewSV207);
            tv.setEnabled(false);
            tv = (TextView) findViewById(R.id.textViewSV208);
            tv.setEnabled(false);
            tv = (TextView) findViewById(R.id.textViewSV214);
            tv.setEnabled(false);
            rbCh1.setEnabled(en);
            rb = (RadioButton) findViewById(R.id.radioButtonSV217);
            rb.setEnabled(false);
        }
    }

    /**
     * Locale.US keeps a dot as the decimal separator whatever the device locale. getInstance also
     * groups thousands and keeps at most three fraction digits, so 1234.5678 shows as 1,234.568.
     */
    NumberFormat formatter = NumberFormat.getInstance(Locale.US);
    /**
     * Clears the four spinner arming flags first, because the setAdapter and setSelection calls
     * below raise selection callbacks that must not count as edits. _tmpSettings must be non-null,
     * since only the device row checks it.
     */
    private void  showTmpSettings() {   //fills controls with values read from Sensor/ stored
                                //SHOULD BE CALLED ONLY FROM UI thrd,  AS IT USES arrayAdapters
        Float fv;
        int i;
        Spinner sp;
        TextView tv;
        String st;
        bSpinEnab3 = false;
        bSpinEnab4 = false;
        bSpinEnab204 = false;
        bSpinEnabB = false;
        TextView tvAlarm = (TextView) findViewById(R.id.tvAlarm);

            // Icon follows limitAlarm with the same rule as the alarm click handler.
            if (_tmpSettings.limitAlarm) {
                tvAlarm.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.alarm_on, 0);
            } else {
                tvAlarm.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.alarm_off, 0);
            }

        // Shows the device name, or the address when the name is empty. addressShown then stays
        // true until the Clear button resets it, so val_none appears only before that.
        tv = (TextView) findViewById(R.id.textViewSV01);
        if(null != _tmpSettings && null!= _tmpSettings.address && _tmpSettings.address.length()>0){
            if (_tmpSettings.name!=null && _tmpSettings.name.length()>0) {
                tv.setText(_tmpSettings.name);
                addressShown=true;
            }
            else{
                tv.setText(_tmpSettings.address);
                addressShown=true;
            }
        }
        if(!addressShown) {
            tv.setText(getResources().getString(R.string.val_none));
        }
        if (bRangeNative) {
            tv = (TextView) findViewById(R.id.textViewSV02);
            tv.setText(formatter.format(_tmpSettings.natRange)+" "+_tmpSettings.natUnit);
            tv = (TextView) findViewById(R.id.textViewSU02);
            tv.setText(formatter.format(_tmpSettings.natRange2)+" "+_tmpSettings.natUnit2);
        } else {
            tv = (TextView) findViewById(R.id.textViewSV02);
            tv.setText(formatter.format(_tmpSettings.dispRange)+ " "+_tmpSettings.dispUnit);
            tv = (TextView) findViewById(R.id.textViewSU02);
            tv.setText(formatter.format(_tmpSettings.dispRange2)+" "+_tmpSettings.dispUnit2);
        }

        // The not-found notice waits until a nonzero natRange arrives. Clearing newSetting_f here
        // also stops the '@<M:' and '@>M:' handlers from seeding values again.
        if ( _tmpSettings.natRange != 0.0f) {
            if(newSetting_f){
                MainActivity.Instance.showCustomToast(R.string.msg_not_found);
                    newSetting_f = false;
            }
        }
        //Mode
        sp = (Spinner) findViewById(R.id.spinnerSV03);
        // A displacement cell shows position 1, the same position used for 'Single Peak'. An
        // unknown mode text leaves the spinner where it is.
        if(_tmpSettings.displacementCell) {
            sp.setSelection(1);
        }
        else {  //not displacement cell
            switch (_tmpSettings.mode) {
                case "Single Peak":
                    sp.setSelection(1);
                    break;
                case "Continuous":
                    sp.setSelection(0);
                    break;
                case "Double Peaks":
                    sp.setSelection(2);
                    break;
                case "Multiple Peaks":
                    sp.setSelection(3);
                    break;
                default:
            }
        }
        sp = (Spinner) findViewById(R.id.spinnerSV04);  //populate the spinner
        ArrayAdapter<CharSequence> adapter4 = null;     //  from cellType
        // The unit list follows cellType: M gives torque, F force, P pressure and H displacement.
        // Any other type keeps the current adapter and selection.
        switch (_tmpSettings.cellType) {
            case "M":
                adapter4 = ArrayAdapter.createFromResource(this,
                        R.array.torque_array, android.R.layout.simple_spinner_item);
                break;
            case "F":
                adapter4 = ArrayAdapter.createFromResource(this,
                        R.array.force_array, android.R.layout.simple_spinner_item);
                break;
            case "P":
                adapter4 = ArrayAdapter.createFromResource(this,
                        R.array.pressure_array, android.R.layout.simple_spinner_item);
                break;
            case "H":
                adapter4 = ArrayAdapter.createFromResource(this,
                        R.array.displacement_array, android.R.layout.simple_spinner_item);
                break;
        }
        if (adapter4 != null) {
            adapter4.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            sp.setAdapter(adapter4);
            // The stored unit is looked up by its exact text; ArrayAdapter.getPosition returns -1
            // when the text is absent.
            i = adapter4.getPosition(_tmpSettings.dispUnit); //and place it's default
            sp.setSelection(i);
        }
        sp = (Spinner) findViewById(R.id.spinnerSV204);
        ArrayAdapter<CharSequence> adapter204 = null;
        switch ( _tmpSettings.cellType2) {
            case "M":
                adapter204 = ArrayAdapter.createFromResource(this,
                        R.array.torque_array, android.R.layout.simple_spinner_item);
                break;
            case "F":
                adapter204 = ArrayAdapter.createFromResource(this,
                        R.array.force_array, android.R.layout.simple_spinner_item);
                break;
            case"P":
                adapter204 = ArrayAdapter.createFromResource(this,
                        R.array.pressure_array, android.R.layout.simple_spinner_item);
                break;
            case "H":
                adapter204 = ArrayAdapter.createFromResource(this,
                        R.array.displacement_array, android.R.layout.simple_spinner_item);
                break;
        }
        if (adapter204 != null) {
            adapter204.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            sp.setAdapter(adapter204);
            i = adapter204.getPosition( _tmpSettings.dispUnit2);
            sp.setSelection(i);
        }

        tv = (TextView) findViewById(R.id.textViewSV05);
        fv= _tmpSettings.trigger*_tmpSettings.dispConv;
        tv.setText(formatter.format(fv));
        tv = (TextView) findViewById(R.id.textViewSV205);
        fv= _tmpSettings.trigger2*_tmpSettings.dispConv2;
        tv.setText(formatter.format(fv));
        tv = (TextView) findViewById(R.id.textViewSV06);
        tv.setText(formatter.format(_tmpSettings.tmo));
        tv = (TextView) findViewById(R.id.textViewSV07);
        fv= _tmpSettings.upper*_tmpSettings.dispConv;
        tv.setText(formatter.format(fv));
        tv = (TextView) findViewById(R.id.textViewSV207);
        fv= _tmpSettings.upper2*_tmpSettings.dispConv2;
        tv.setText(formatter.format(fv));
        tv = (TextView) findViewById(R.id.textViewSV08);
        fv= _tmpSettings.lower*_tmpSettings.dispConv;
        tv.setText(formatter.format(fv));
        TextView tv1 = (TextView) findViewById(R.id.textViewSV208);
        fv= _tmpSettings.lower2*_tmpSettings.dispConv2;
        tv1.setText(formatter.format(fv));
        Spinner sp1 = (Spinner) findViewById(R.id.spinnerSV12);

        // arrayList copies the rate texts so the adapter overrides below can compare each entry
        // with maxRate.
        String[] stringArrayC = getResources().getStringArray(R.array.sampleRate_array);
        final List<String> arrayList = new ArrayList<>(Arrays.asList(stringArrayC));

        // rates above the device's maximum are greyed out and not selectable
        ArrayAdapter<CharSequence> adapterC =new ArrayAdapter<CharSequence>(this,android.R.layout.simple_spinner_item,stringArrayC) {
                    // A rate can be picked only when its value is at most maxRate, so with maxRate
                    // 100 the entries 200 and 400 are disabled.
                    @Override
                    public boolean isEnabled(int position) {
        return Float.parseFloat(arrayList.get(position))<=_tmpSettings.maxRate;
    }

    // Draws the same rule: entries above maxRate in grey, the rest in black.
    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        View v = super.getDropDownView(position, convertView, parent);
        TextView tv1 = (TextView) v;

    if(Float.parseFloat(arrayList.get(position))>_tmpSettings.maxRate)
        tv1.setTextColor(Color.GRAY);
    else tv1.setTextColor(Color.BLACK);
        return v;
        }
        };
        adapterC.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sp1.setAdapter(adapterC);
        // Position 0 is selected first; the stored rate then overrides it when found.
        sp1.setSelection(0);

        st=_tmpSettings.dispRate.toString();    //whole rates end with .0
        // The text of whole rates ends in '.0', so two characters are cut to match the list: 100.0
        // becomes '100'. 6.25 and 12.5 are looked up unchanged. If the text is not in the list,
        // position 2 is selected.
        if (st.equals("6.25") || st.equals("12.5")) i = adapterC.getPosition(st);
        else {
            st = st.substring(0, st.length() - 2);
            i = adapterC.getPosition(st);
        }
        if (i >= 0) sp1.setSelection(i);
        else sp1.setSelection(2);

        tv = (TextView) findViewById(R.id.textViewSV14);
        fv= _tmpSettings.dispScale*_tmpSettings.dispConv;
        tv.setText(formatter.format(fv));

        tv = (TextView) findViewById(R.id.textViewSV214);
        fv= _tmpSettings.dispScale2*_tmpSettings.dispConv2;
        tv.setText(formatter.format(fv));

        tv = (TextView) findViewById(R.id.textViewSV15);
        // offTime is shown divided by 60000, matching the scaling of the off-time keypad.
        tv.setText(formatter.format(_tmpSettings.offTime/60000));

        // A displacement cell shows channel 1 as selected whatever ch2Selected holds.
        if (_tmpSettings.displacementCell || !_tmpSettings.ch2Selected) {
            RadioButton rb = (RadioButton) findViewById(R.id.radioButtonSV17);
            rb.setChecked(true);
            rb = (RadioButton) findViewById(R.id.radioButtonSV217);
            rb.setChecked(false);
        } else {
            RadioButton rb = (RadioButton) findViewById(R.id.radioButtonSV17);
            rb.setChecked(false);
            rb = (RadioButton) findViewById(R.id.radioButtonSV217);
            rb.setChecked(true);
        }
        // Reflects autoSave; the checkbox listener writes changes straight back.
        CheckBox cb = (CheckBox) findViewById(R.id.checkBoxSV16);
        cb.setChecked(_tmpSettings.autoSave);
    }

///////////////////////////********* Handler ***********///////////////////////////////////////

    private static class MyHandler extends Handler {
        /**
         * Weak reference, so a message arriving after the activity is collected is dropped when
         * get() returns null.
         */
        private final WeakReference<SetupActivity> mActivity;
        private MyHandler(SetupActivity activity) {
            mActivity = new WeakReference<>(activity);
        }
        /**
         * Only what 3 is handled, carrying one text line from the device in obj. Lines that start
         * with '@' and are longer than four characters are parameters, applied only while _parMode
         * is 1 or 2: the four-character prefix selects the field and the rest is its value, so
         * '@|R:400' sets maxRate 400. A short '@!' line in mode 2 ends the transfer.
         */
        @Override
        public synchronized void handleMessage(Message msg)  {  //handler for messages from the BT connection
            SetupActivity activity = mActivity.get();
            if (activity != null) {
                switch (msg.what) {
                    case 3:     //message read from the device
                        try {
                            // Held under the lock object returned by MainActivity.getQueueLock() while
                            // _tmpSettings is updated.
                            synchronized (MainActivity.getQueueLock()) {
                                String tmpMessage = (String) msg.obj;
                                if (tmpMessage.startsWith("@")) {
                                    if (4 < tmpMessage.length()) {
                                        // sPar is everything after the four-character prefix.
                                        String sPar = tmpMessage.substring(4);
                                        if(_parMode == 1 || _parMode == 2) {
                                            if (tmpMessage.startsWith("@|H:")) {   //return the chanel struct
                                                _tmpSettings.chanel=sPar;
                                            }else
                                            if (tmpMessage.startsWith("@|R:")) {   //max rate
                                                // maxRate decides which rates showTmpSettings lets
                                                // the user pick.
                                                _tmpSettings.maxRate=Integer.parseInt(sPar);
                                            }else
                                            if (tmpMessage.startsWith("@|X:")) {       //return dev's firmware version
                                                // A value starting with '1' is parsed as an integer,
                                                // and its top byte, bits 8 to 15 and low byte become
                                                // the last three parts of the firmware text, so
                                                // 16909060 gives 1, 3 and 4. A value starting with
                                                // '2' is kept as text in the field below.
                                                if (sPar.startsWith("1")) {
                                                    sPar = sPar.substring(1);
                                                    int d = Integer.parseInt(sPar);
                                                    int d1 = d >> 24;
                                                    int d2 = (d >> 8) & 0xff;
                                                    int d3 = d & 0xff;
                                                    _tmpSettings.firmware = "9." + d1 + "." + d2 + "." + d3;
                                                } else if (sPar.startsWith("2")) {
                                                    sPar = sPar.substring(1);
                                                    _tmpSettings.laird_version=sPar;
                                                }
                                            } else
                                            if (tmpMessage.startsWith("@|F:")) { //Rate
                                                // Device codes 1 to 7 map to 6.25, 12.5, 25, 50,
                                                // 100, 200 and 400; any other code leaves dispRate
                                                // unchanged. The same code is then sent back to the
                                                // device as '@|F:' plus sPar.
                                                switch (Integer.parseInt(sPar)) {
                                                    case 1:
                                                        _tmpSettings.dispRate = 6.25F;
                                                        break;
                                                    case 2:
                                                        _tmpSettings.dispRate = 12.5F;
                                                        break;
                                                    case 3:
                                                        _tmpSettings.dispRate = 25F;
                                                        break;
                                                    case 4:
                                                        _tmpSettings.dispRate = 50F;
                                                        break;
                                                    case 5:
                                                        _tmpSettings.dispRate = 100F;
                                                        break;
                                                    case 6:
                                                        _tmpSettings.dispRate = 200F;
                                                        break;
                                                    case 7:
                                                        _tmpSettings.dispRate = 400F;
                                                        break;
                                                }
                                                MainActivity.Instance.sensorMessage("@|F:" + sPar);
                                            } else if (tmpMessage.startsWith("@<Y:")) { //Type
                                                _tmpSettings.cellType = sPar;
                                            } else if (tmpMessage.startsWith("@<U:")) { //Units
                                                _tmpSettings.natUnit = sPar;
                                                _tmpSettings.chkUnit=sPar;
                                                // The display unit takes the native unit only while
                                                // it is still empty, so a unit loaded from a stored
                                                // profile is kept.
                                                if(_tmpSettings.dispUnit.equals("")) _tmpSettings.dispUnit=sPar;
                                            } else if (tmpMessage.startsWith("@<M:")) {   //Max range
                                                Float fPar = Float.parseFloat(sPar);
                                                // For a device without a stored profile, the
                                                // reported maximum seeds the native, display and
                                                // check ranges and the scale; convertRange runs in
                                                // both cases.
                                                if(newSetting_f){ //if new, not found in preferences
                                                    _tmpSettings.natRange = fPar;
                                                    _tmpSettings.dispRange = fPar;
                                                    _tmpSettings.checkRange = fPar;
                                                    _tmpSettings.dispScale = fPar;  //for display
                                                }
                                                _tmpSettings.convertRange();
                                            } else if (tmpMessage.startsWith("@<I:")) {   //Current Direction
                                                _tmpSettings.direction = Integer.parseInt(sPar);
                                            } else if (tmpMessage.startsWith("@<0:")) {   //raw @zero
                                                // Raw counts are parsed as long; a value that does
                                                // not parse is caught below and only this line is
                                                // lost.
                                                Long lPar = Long.parseLong(sPar);
                                                _tmpSettings.rawZero = lPar;
                                            } else if (tmpMessage.startsWith("@<1:")) {   //raw @full
                                                Long lPar = Long.parseLong(sPar);
                                                _tmpSettings.rawFull = lPar;
                                            } else if (tmpMessage.startsWith("@<2:")) {   //raw @-zero
                                                Long lPar = Long.parseLong(sPar);
                                                _tmpSettings.rawNZero = lPar;
                                            } else if (tmpMessage.startsWith("@<3:")) {   //raw @-full
                                                Long lPar = Long.parseLong(sPar);
                                                _tmpSettings.rawNFull = lPar;
                                            } else if (tmpMessage.startsWith("@<4:")) {   //raw @0mV/V
                                                Long lPar = Long.parseLong(sPar);
                                                _tmpSettings.raw0mv1 = lPar;
                                            } else if (tmpMessage.startsWith("@<5:")) {   //FS_mV/V
                                                Float fPar = Float.parseFloat(sPar);
                                                _tmpSettings.maxmv1 = fPar;
                                            } else if (tmpMessage.startsWith("@<6:")) {   //Grad_ c/mV/V
                                                Float fPar = Float.parseFloat(sPar);
                                                _tmpSettings.grad1 = fPar;
                                            } else if (tmpMessage.startsWith("@<E:")) {   //tare_zero
                                                Float fPar = Float.parseFloat(sPar);
                                                _tmpSettings.tareZero = fPar;
                                            } else if (tmpMessage.startsWith("@<C:")) {   //CalUnit
                                                // Setting the calibration unit also sets the check
                                                // unit and recomputes both conversions at once.
                                                _tmpSettings.calUnit = sPar;
                                                _tmpSettings.chkUnit=sPar;
                                                _tmpSettings.convertCalib();
                                                _tmpSettings.convertCheck();
                                            } else if (tmpMessage.startsWith("@<N:")) {   //NominalValue
                                                Float fPar = Float.parseFloat(sPar);
                                                _tmpSettings.calNominal = fPar;
                                            } else if (tmpMessage.startsWith("@<L:")) {   //Hold Z
                                                Float fPar = Float.parseFloat(sPar);
                                                _tmpSettings.holdZ1 = fPar;
                                            } else if (tmpMessage.startsWith("@<V:")) {   //voltage range
                                                // Only '64' and '128' are recognized, giving
                                                // MainActivity.volt and twice that value; any other
                                                // value leaves volt1 unchanged.
                                                if (sPar.equals("64")) _tmpSettings.volt1 = MainActivity.volt;
                                                else if (sPar.equals("128")) _tmpSettings.volt1 = MainActivity.volt * 2;

                                            } else if (tmpMessage.startsWith("@>Y:")) { //Type2
                                                _tmpSettings.cellType2 = sPar;

                                            } else if (tmpMessage.startsWith("@>U:")) { //Units2
                                                _tmpSettings.natUnit2 = sPar;
                                                // As on channel 1, dispUnit2 is filled from the
                                                // native unit only while it is empty.
                                                if(_tmpSettings.dispUnit2.equals("")) _tmpSettings.dispUnit2=sPar;
                                                _tmpSettings.chkUnit2=sPar;
                                            } else if (tmpMessage.startsWith("@>M:")) {   //Max range2
                                                Float fPar = Float.parseFloat(sPar);
                                                // Like the channel 1 maximum, except that
                                                // convertRange2 runs only for a new device and the
                                                // trigger starts at 1% of the range: 500 gives 5.
                                                if(newSetting_f){ //if new, not found in preferences
                                                    _tmpSettings.natRange2 = fPar;
                                                    _tmpSettings.dispRange2 = fPar;
                                                    _tmpSettings.checkRange2 = fPar;
                                                    _tmpSettings.dispScale2 = fPar;
                                                    _tmpSettings.convertRange2();
                                                    _tmpSettings.trigger2 = fPar/100;
                                                }
                                            } else if (tmpMessage.startsWith("@>I:")) {   //Current Direction2
                                                _tmpSettings.direction2 = Integer.parseInt(sPar);
                                            } else if (tmpMessage.startsWith("@>0:")) {   //raw @zero2
                                                Long lPar = Long.parseLong(sPar);
                                                _tmpSettings.rawZero2 = lPar;
                                            } else if (tmpMessage.startsWith("@>1:")) {   //raw @full2
                                                Long lPar = Long.parseLong(sPar);
                                                _tmpSettings.rawFull2 = lPar;
                                            } else if (tmpMessage.startsWith("@>2:")) {   //raw @-zero2
                                                Long lPar = Long.parseLong(sPar);
                                                _tmpSettings.rawNZero2 = lPar;
                                            } else if (tmpMessage.startsWith("@>3:")) {
                                                Long lPar = Long.parseLong(sPar);
                                                _tmpSettings.rawNFull2 = lPar;
                                            } else if (tmpMessage.startsWith("@>4:")) {
                                                Long lPar = Long.parseLong(sPar);
                                                _tmpSettings.raw0mv2 = lPar;
                                            } else if (tmpMessage.startsWith("@>5:")) {   //FS_mV/V2
                                                Float fPar = Float.parseFloat(sPar);
                                                _tmpSettings.maxmv2 = fPar;
                                            } else if (tmpMessage.startsWith("@>6:")) {   //Grad_ c/mV/V2
                                                Float fPar = Float.parseFloat(sPar);
                                                _tmpSettings.grad2 = fPar;
                                            } else if (tmpMessage.startsWith("@>E:")) {   //tare_zero
                                                Float fPar = Float.parseFloat(sPar);
                                                _tmpSettings.tareZero2 = fPar;
                                            } else if (tmpMessage.startsWith("@>C:")) {   //CalUnit2
                                                _tmpSettings.calUnit2 = sPar;
                                                _tmpSettings.chkUnit2=sPar;
                                                _tmpSettings.convertCalib2();
                                                _tmpSettings.convertCheck2();
                                            } else if (tmpMessage.startsWith("@>N:")) {   //NominalValue2
                                                Float fPar = Float.parseFloat(sPar);
                                                _tmpSettings.calNominal2 = fPar;
                                            } else if (tmpMessage.startsWith("@>L:")) {   //Hold Z2
                                                Float fPar = Float.parseFloat(sPar);
                                                _tmpSettings.holdZ2 = fPar;
                                            } else if (tmpMessage.startsWith("@>V:")) {   //voltage range
                                                if (sPar.equals("64")) _tmpSettings.volt2 = MainActivity.volt;
                                                else if (sPar.equals("128")) _tmpSettings.volt2 = MainActivity.volt * 2;

                                            } else
                                            if (tmpMessage.startsWith("@|D:")) {   //return 1 calDate.
                                                _tmpSettings.calDate = sPar;

                                            }  else
                                            if (tmpMessage.startsWith("@|K:")) {   //return 1 Set Date.
                                                _tmpSettings.setDate = sPar;
                                            }  else
                                            if (tmpMessage.startsWith("@|S:")) {   //sleep tmo
                                                // offTime arrives in the same scale that ok_save
                                                // later sends back with '@|S:'.
                                                int iPar = Integer.parseInt(sPar);
                                                _tmpSettings.offTime = iPar;
                                            }
                                        }
                                    }else if (tmpMessage.startsWith("@!") && 2==_parMode) {  //END transmition token
                                        _parMode = 0;
                                        _tmpSettings.convertRange();
                                        _tmpSettings.convertCalib();
                                        _tmpSettings.convertCheck();
                                        _tmpSettings.convertRange2();
                                        _tmpSettings.convertCalib2();
                                        _tmpSettings.convertCheck2();
                                        // A displacement cell is recognized as channel types F and
                                        // H, the types showTmpSettings maps to the force and
                                        // displacement lists. Its mode is then forced to 'Single
                                        // Peak', which showTmpSettings shows at position 1.
                                        _tmpSettings.displacementCell = _tmpSettings.cellType.equals("F") && _tmpSettings.cellType2.equals("H");
                                        if(_tmpSettings.displacementCell){
                                            _tmpSettings.mode="Single Peak";
                                        }
                                        // Controls are enabled and repainted only now that every
                                        // parameter is in, and then '@T:' is sent to the device.
                                        activity.enableSettings(true);
                                        activity.showTmpSettings();
                                        MainActivity.Instance.sensorMessage("@T:");
                                    }
                                }
                            }
                        } catch (Exception e) {
                            // A parse error or missing field ends the handling of that one line.
                            // It is logged under the tag sHandler, and the following lines are
                            // still handled.
                            Log.d("sHandler", e.toString());
                        }
                        break;

                }
            }
        }
    }




    /**
     * Does nothing; the catch blocks in onItemSelected and onActivityResult call it, so a failed
     * parse is dropped without any message.
     */
    private void dummyCatch() {
        return;
    }
}
