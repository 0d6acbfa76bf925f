/*
 * Edits a set of factory parameters for a connected cell: a name, design, serial, sample rate,
 * channel count and, per channel, type, unit, calibration direction, gain, range and hold-zero
 * value, all held in one static FactoryDatas. Spinners write their choice straight into that
 * object through onItemSelected, while text fields open separate editor activities under request
 * code 13, whose answers return through onActivityResult. After every change showTmpSettings
 * redraws all values from factoryDatas, and enableSettings enables the controls only when the
 * copied settings carry a non-empty address. The OK button checks the ranges and then sends each
 * value to MainActivity.Instance.sensorMessage as an "@|X" command before closing.
 */
package eu.pelnerix.smartcell;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import java.text.NumberFormat;
import java.util.Locale;

/**
 * Serves as its own listener for all ten spinners, so onItemSelected must tell them apart by
 * comparing the parent view with each spinner field.
 */
public class FactoryActivity extends AppCompatActivity implements AdapterView.OnItemSelectedListener  {
    /**
     * Named after their layout ids: 33 is the channel count, 34/38/39/40 are channel 1 unit, type,
     * calibration direction and gain, and 44/48/49/50 are the same four for channel 2.
     */
    private Spinner _spinner33;
    private Spinner _spinner34;
    private Spinner _spinner38;
    private Spinner _spinner39;
    private Spinner _spinner40;
    private Spinner _spinner44;
    private Spinner _spinner48;
    private Spinner _spinner49;
    private Spinner _spinner50;
    /**
     * Sample-rate spinner, bound to the layout view spinnerSV12.
     */
    private Spinner _spinnerB;

    /**
     * Last value seen from each spinner, starting empty so that the first delivered selection is
     * always taken. A handler runs its branch only when the new text differs from its entry here,
     * so re-selecting the same item, or a redraw that lands on the same item, does nothing.
     */
    private String _lastChanel="";
    private String _lastRate="";
    private String _lastUnit_ch1 = "";
    private String _lastCal_dir_ch1 = "";
    private String _lastType_ch1="";
    private String _lastUnit_ch2 = "";
    private String _lastCal_dir_ch2 = "";
    private String _lastType_ch2="";
    private String _lastGain_ch1="";
    private String _lastGain_ch2="";
    /**
     * Static, so one copy is shared by every instance of this activity; onDestroy sets it to null,
     * and every handler treats null as "nothing to edit" and skips writing.
     */
    private static CellSettings _tmpSettings;
    /**
     * Also static, but recreated empty in each onCreate and never cleared, so values entered
     * earlier are dropped whenever the activity is created again.
     */
    private static FactoryDatas factoryDatas;

    /**
     * Uses a US locale so the ranges show a '.' decimal point with comma grouping, e.g. 1234.5678
     * is shown as "1,234.568" under the default three fraction digits.
     */
    NumberFormat formatter = NumberFormat.getInstance(Locale.US);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_factory);

        // Works on a copy of the main settings, so MainActivity.Instance must already exist; only
        // its address and its ClearSettings and convertRange calls are used here.
        _tmpSettings = new CellSettings();
        _tmpSettings.copyFrom(MainActivity.Instance.getMainSettings());

        // The factory values start from whatever defaults FactoryDatas gives; none are read from
        // the copied settings.
        factoryDatas = new FactoryDatas();

        _spinner33 = (Spinner) findViewById(R.id.spinnerSV33);
        // Each spinner below follows the same steps: load a string array, set the dropdown layout,
        // attach the adapter, then register this activity as listener.
        ArrayAdapter<CharSequence> adapter33 = ArrayAdapter.createFromResource(this, R.array.chanel_array, android.R.layout.simple_spinner_item);
        adapter33.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        _spinner33.setAdapter(adapter33);
        _spinner33.setOnItemSelectedListener(this);

        _spinner34 = (Spinner) findViewById(R.id.spinnerSV34);
        // Channel 1 unit starts with the force list; showTmpSettings later swaps in the list that
        // matches ch1Type.
        ArrayAdapter<CharSequence> adapter34 = ArrayAdapter.createFromResource(this, R.array.force_array, android.R.layout.simple_spinner_item);
        adapter34.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        _spinner34.setAdapter(adapter34);
        _spinner34.setOnItemSelectedListener(this);

        _spinner38 = (Spinner) findViewById(R.id.spinnerSV38);
        ArrayAdapter<CharSequence> adapter38 = ArrayAdapter.createFromResource(this, R.array.type_array, android.R.layout.simple_spinner_item);
        adapter38.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        _spinner38.setAdapter(adapter38);
        _spinner38.setOnItemSelectedListener(this);

        _spinner39 = (Spinner) findViewById(R.id.spinnerSV39);
        ArrayAdapter<CharSequence> adapter39 = ArrayAdapter.createFromResource(this, R.array.cal_dir_array, android.R.layout.simple_spinner_item);
        adapter39.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        _spinner39.setAdapter(adapter39);
        _spinner39.setOnItemSelectedListener(this);

        _spinner40 = (Spinner) findViewById(R.id.spinnerSV40);
        ArrayAdapter<CharSequence> adapter40 = ArrayAdapter.createFromResource(this, R.array.gain_array, android.R.layout.simple_spinner_item);
        adapter40.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        _spinner40.setAdapter(adapter40);
        _spinner40.setOnItemSelectedListener(this);

        _spinner44 = (Spinner) findViewById(R.id.spinnerSV44);
        // Channel 2 unit also starts with the force list and is swapped by ch2Type in the same
        // way.
        ArrayAdapter<CharSequence> adapter44 = ArrayAdapter.createFromResource(this, R.array.force_array, android.R.layout.simple_spinner_item);
        adapter44.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        _spinner44.setAdapter(adapter44);
        _spinner44.setOnItemSelectedListener(this);

        _spinner48 = (Spinner) findViewById(R.id.spinnerSV48);
        ArrayAdapter<CharSequence> adapter48 = ArrayAdapter.createFromResource(this, R.array.type_array, android.R.layout.simple_spinner_item);
        adapter48.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        _spinner48.setAdapter(adapter48);
        _spinner48.setOnItemSelectedListener(this);

        _spinner49 = (Spinner) findViewById(R.id.spinnerSV49);
        ArrayAdapter<CharSequence> adapter49 = ArrayAdapter.createFromResource(this, R.array.cal_dir_array, android.R.layout.simple_spinner_item);
        adapter49.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        _spinner49.setAdapter(adapter49);
        _spinner49.setOnItemSelectedListener(this);

        _spinner50 = (Spinner) findViewById(R.id.spinnerSV50);
        ArrayAdapter<CharSequence> adapter50 = ArrayAdapter.createFromResource(this, R.array.gain_array, android.R.layout.simple_spinner_item);
        adapter50.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        _spinner50.setAdapter(adapter50);
        _spinner50.setOnItemSelectedListener(this);

        _spinnerB = (Spinner) findViewById(R.id.spinnerSV12);
        // The rate list is attached here and built again in each showTmpSettings, so that the
        // stored maxRate can be selected.
        ArrayAdapter<CharSequence> adapterC = ArrayAdapter.createFromResource(this, R.array.sampleRate_array, android.R.layout.simple_spinner_item);
        adapterC.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        _spinnerB.setAdapter(adapterC);
        _spinnerB.setOnItemSelectedListener(this);
    }


    @Override
    protected void onResume() {
        // Listeners are attached again on each resume; setOnClickListener replaces any earlier
        // one, so no handlers pile up.
        super.onResume();

        TextView tv01v = (TextView) findViewById(R.id.textViewSV01);
        TextView tv02v = (TextView) findViewById(R.id.textViewSV32);
        TextView tv05v = (TextView) findViewById(R.id.textViewSV05);
        TextView tv06v = (TextView) findViewById(R.id.textViewSV36);
        TextView tv07v = (TextView) findViewById(R.id.textViewSV46);
        TextView tv08v = (TextView) findViewById(R.id.textViewSV37);
        TextView tv09v = (TextView) findViewById(R.id.textViewSV47);
        Button btOk    = (Button) findViewById(R.id.buttonSOK);
        Button btClr   = (Button) findViewById(R.id.buttonSClr);

        // Each text field opens an editor activity, passing the field's label and current value.
        // All editors share request code 13, so onActivityResult knows which field to update only
        // from the label that comes back.
        tv01v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (_tmpSettings != null) {
                    Intent intSetup= new Intent(FactoryActivity.this, itemtActivity.class);
                    intSetup.putExtra("itemName", getResources().getString(R.string.factory_name));
                    intSetup.putExtra("itemValue", factoryDatas.cellName);
                    // The value returns through onActivityResult under code 13 and is matched by
                    // the factory_name label.
                    startActivityForResult(intSetup, 13);
                }
            }
        });

        tv02v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (_tmpSettings != null) {
                    Intent intSetup= new Intent(FactoryActivity.this, itemtActivity.class);
                    intSetup.putExtra("itemName", getResources().getString(R.string.factory_design));
                    intSetup.putExtra("itemValue", factoryDatas.design);
                    startActivityForResult(intSetup, 13);
                }
            }
        });

        tv05v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (_tmpSettings != null) {
                    // The serial uses itemiActivity, while name and design use itemtActivity and
                    // the four numeric fields use itemfActivity.
                    Intent intSetup= new Intent(FactoryActivity.this, itemiActivity.class);
                    intSetup.putExtra("itemName", getResources().getString(R.string.factory_serial));
                    intSetup.putExtra("itemValue", factoryDatas.serial);
                    startActivityForResult(intSetup, 13);
                }
            }
        });

        tv06v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (_tmpSettings != null) {
                    Intent intSetup= new Intent(FactoryActivity.this, itemfActivity.class);
                    intSetup.putExtra("itemName", getResources().getString(R.string.factory_range1));
                    // Range and hold-zero values are passed as numbers, and the answers are parsed
                    // back with Float.parseFloat.
                    intSetup.putExtra("itemValue", factoryDatas.ch1Range);
                    startActivityForResult(intSetup, 13);
                }
            }
        });

        tv07v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (_tmpSettings != null) {
                    Intent intSetup= new Intent(FactoryActivity.this, itemfActivity.class);
                    intSetup.putExtra("itemName", getResources().getString(R.string.factory_range2));
                    intSetup.putExtra("itemValue", factoryDatas.ch2Range);
                    startActivityForResult(intSetup, 13);
                }
            }
        });

        tv08v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (_tmpSettings != null) {
                    Intent intSetup= new Intent(FactoryActivity.this, itemfActivity.class);
                    intSetup.putExtra("itemName", getResources().getString(R.string.factory_holdZ1));
                    intSetup.putExtra("itemValue", factoryDatas.ch1HoldZ);
                    startActivityForResult(intSetup, 13);
                }
            }
        });

        tv09v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (_tmpSettings != null) {
                    Intent intSetup= new Intent(FactoryActivity.this, itemfActivity.class);
                    intSetup.putExtra("itemName", getResources().getString(R.string.factory_holdZ2));
                    intSetup.putExtra("itemValue", factoryDatas.ch2HoldZ);
                    startActivityForResult(intSetup, 13);
                }
            }
        });

        btOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Channel 1 must always have a non-zero range, and channel 2 must too only when
                // chanelN is exactly "2". With "2", ranges 50 and 0 fail and show a toast; with
                // "1", ranges 50 and 0 pass.
                if(factoryDatas.ch1Range.floatValue() != 0.0F && (!factoryDatas.chanelN.equals("2") || factoryDatas.ch2Range.floatValue() != 0.0F))
                {
                    // Sends one command per value, each made of a "@|X" prefix, a channel digit (0
                    // for general), a letter for the field, a colon and the value. The name,
                    // design and serial are joined with '-'.
                    MainActivity.Instance.sensorMessage("@|X0N:" + factoryDatas.cellName + "-" + factoryDatas.design + "-" + factoryDatas.serial);
                    MainActivity.Instance.sensorMessage("@|X0M:" + factoryDatas.maxRate);
                    MainActivity.Instance.sensorMessage("@|X0C:" + factoryDatas.chanelN);
                    // Channel 1
                    MainActivity.Instance.sensorMessage("@|X1T:" + factoryDatas.ch1Type);
                    // The range, hold-zero and cal-mode values are joined into the command by Java
                    // string conversion, so a float range of 50 is sent as "50.0".
                    MainActivity.Instance.sensorMessage("@|X1R:" + factoryDatas.ch1Range);
                    MainActivity.Instance.sensorMessage("@|X1U:" + factoryDatas.ch1Unit);
                    MainActivity.Instance.sensorMessage("@|X1C:" + factoryDatas.ch1CalMode);
                    MainActivity.Instance.sensorMessage("@|X1G:" + factoryDatas.ch1Gain);
                    MainActivity.Instance.sensorMessage("@|X1L:" + factoryDatas.ch1HoldZ);
                    // The channel-2 commands go out for any chanelN other than "1", which is wider
                    // than the "2" check used above.
                    if (!factoryDatas.chanelN.equals("1"))
                    {
                        //  Channel 2
                        MainActivity.Instance.sensorMessage("@|X2T:" + factoryDatas.ch2Type);
                        MainActivity.Instance.sensorMessage("@|X2R:" + factoryDatas.ch2Range);
                        MainActivity.Instance.sensorMessage("@|X2U:" + factoryDatas.ch2Unit);
                        MainActivity.Instance.sensorMessage("@|X2C:" + factoryDatas.ch2CalMode);
                        MainActivity.Instance.sensorMessage("@|X2G:" + factoryDatas.ch2Gain);
                        MainActivity.Instance.sensorMessage("@|X2L:" + factoryDatas.ch2HoldZ);
                    }

                    // Closes only after all commands are handed over; on failed validation the
                    // activity stays open for a correction.
                    finish();
                }
                else
                {
                    MainActivity.Instance.showCustomToast(R.string.msg_check_range);
                }
            }
        });

        btClr.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears the copied settings for their own address before closing; nothing is sent
                // to the sensor on this path.
                if (_tmpSettings != null)
                    _tmpSettings.ClearSettings(_tmpSettings.address);
                finish();
            }
        });

        // Runs after the listeners are set: the screen is filled from factoryDatas, and editing is
        // allowed only when there is an address to work with.
        if (_tmpSettings != null) {
            showTmpSettings();
            if (_tmpSettings.address != null && _tmpSettings.address.length() > 0)
                enableSettings(true);
            else
                enableSettings(false);
        }
    }

    @Override
    public void onDestroy() {
        // Setting the shared static to null makes any later handler on that copy skip its writes.
        super.onDestroy();
        _tmpSettings = null;
        finish();
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
        // Each spinner's branch follows one pattern: read the selected text, compare it with the
        // matching _last value, store it, copy it into factoryDatas when settings exist, redraw,
        // then move focus to the OK button.
        String sVal=null;
        Button btOk    = (Button) findViewById(R.id.buttonSOK);

        if(parent.equals(_spinner33)){

            sVal = parent.getItemAtPosition(position).toString();
            // Without this guard, the redraw in showTmpSettings, which resets adapters and
            // selections, could deliver the same value again and repeat the work.
            if(!sVal.equals(_lastChanel))
            {
                _lastChanel = sVal;
                if (_tmpSettings != null) {
                    // chanelN holds the raw item text, and enableSettings and the OK handler
                    // compare that text with "1" and "2".
                    factoryDatas.chanelN = sVal;
                    // A change of channel count re-runs enableSettings, by the address as in
                    // onResume, so that the channel-2 controls match the new count.
                    enableSettings(_tmpSettings.address != null && _tmpSettings.address.length() > 0);
                    // Redraws after enableSettings so that the unit lists and values match the new
                    // state.
                    showTmpSettings();
                }
                btOk.requestFocus();
            }
        }
        else if(parent.equals(_spinner34)){

            sVal = parent.getItemAtPosition(position).toString();
            if(!sVal.equals(_lastUnit_ch1))
            {
                _lastUnit_ch1 = sVal;
                if (_tmpSettings != null) {
                    factoryDatas.ch1Unit = sVal;
                    // convertRange runs on the copied settings right after the new unit is stored;
                    // the unit itself is kept only in factoryDatas.
                    _tmpSettings.convertRange();
                    showTmpSettings();
                }
                btOk.requestFocus();
            }
        }
        else if(parent.equals(_spinner38)){

            sVal = parent.getItemAtPosition(position).toString();
            if(!sVal.equals(_lastType_ch1))
            {
                _lastType_ch1 = sVal;
                if (_tmpSettings != null) {
                    // The new type takes effect in showTmpSettings, which swaps the channel-1 unit
                    // list to the one for that type.
                    factoryDatas.ch1Type = sVal;
                    showTmpSettings();
                }
                btOk.requestFocus();
            }
        }
        else if(parent.equals(_spinner39)){
            sVal = parent.getItemAtPosition(position).toString();
            if(!sVal.equals(_lastCal_dir_ch1))
            {
                _lastCal_dir_ch1 = sVal;
                if (_tmpSettings != null) {
                    // Maps the direction text to a mode number: "+/-" gives 2 and "+" gives 1. Any
                    // other text leaves ch1CalMode as it was, though _lastCal_dir_ch1 is still
                    // updated.
                    if (sVal.equals("+/-"))
                        factoryDatas.ch1CalMode = 2;
                    else if (sVal.equals("+"))
                        factoryDatas.ch1CalMode = 1;

                    showTmpSettings();
                }
                btOk.requestFocus();
            }
        }
        else if(parent.equals(_spinner40)){

            sVal = parent.getItemAtPosition(position).toString();
            if(!sVal.equals(_lastGain_ch1))
            {
                _lastGain_ch1 = sVal;
                if (_tmpSettings != null) {
                    // The gain is stored as the raw item text and is sent unchanged in the
                    // "@|X1G:" command.
                    factoryDatas.ch1Gain = sVal;
                    showTmpSettings();
                }
                btOk.requestFocus();
            }
        }
        else if(parent.equals(_spinner44)){

            sVal = parent.getItemAtPosition(position).toString();
            if(!sVal.equals(_lastUnit_ch2))
            {
                _lastUnit_ch2 = sVal;
                if (_tmpSettings != null) {
                    factoryDatas.ch2Unit = sVal;
                    // Same as the channel-1 unit branch, but stores ch2Unit.
                    _tmpSettings.convertRange();
                    showTmpSettings();
                }
                btOk.requestFocus();
            }
        }
        else if(parent.equals(_spinner48)) {
            sVal = parent.getItemAtPosition(position).toString();
            if(!sVal.equals(_lastType_ch2))
            {
                _lastType_ch2 = sVal;
                if(_tmpSettings!= null) {
                    factoryDatas.ch2Type = sVal;
                    showTmpSettings();
                }
                btOk.requestFocus();
            }
        }
        else if(parent.equals(_spinner49)){

            sVal = parent.getItemAtPosition(position).toString();
            if(!sVal.equals(_lastCal_dir_ch2))
            {
                _lastCal_dir_ch2 = sVal;
                if (_tmpSettings != null) {
                    // Same mapping as channel 1: "+/-" gives 2 and "+" gives 1, and other text
                    // keeps the old ch2CalMode.
                    if (sVal.equals("+/-"))
                        factoryDatas.ch2CalMode = 2;
                    else if (sVal.equals("+"))
                        factoryDatas.ch2CalMode = 1;

                    showTmpSettings();
                }
                btOk.requestFocus();
            }
        }
        else if(parent.equals(_spinner50)){

            sVal = parent.getItemAtPosition(position).toString();
            if(!sVal.equals(_lastGain_ch2))
            {
                _lastGain_ch2 = sVal;
                if (_tmpSettings != null) {
                    factoryDatas.ch2Gain = sVal;
                    showTmpSettings();
                }
                btOk.requestFocus();
            }
        }
        else if(parent.equals(_spinnerB)){

            sVal = parent.getItemAtPosition(position).toString();
            if(!sVal.equals(_lastRate))
            {
                _lastRate = sVal;
                if(_tmpSettings!= null) {
                    // Any exception from storing the rate or redrawing is swallowed, so the
                    // spinner keeps its new item even if the screen was not redrawn.
                    try {
                        factoryDatas.maxRate = sVal;
                        showTmpSettings();
                    } catch (Exception e) {
                        dummyCatch();
                    }
                }
                btOk.requestFocus();
            }
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Codes 1 and 2 are accepted but take no action; only code 13, used by every field editor
        // here, is handled.
        if (requestCode == 1) {

        }
        else if (requestCode == 2) {

        }
        else if (requestCode == 13)
        {
            // A cancelled editor returns another result code and leaves the field unchanged.
            if (RESULT_OK == resultCode) {
                try {
                    String itemName  = data.getStringExtra("itemName");
                    String itemValue = data.getStringExtra("itemValue");
                    if (_tmpSettings != null) {
                        // Finds the target field by matching the returned label with each string
                        // resource sent out in onResume. A label that matches none changes
                        // nothing, but the screen is still redrawn.
                        if (itemName.equals(getResources().getString(R.string.factory_name)))
                            factoryDatas.cellName = itemValue;
                        else if (itemName.equals(getResources().getString(R.string.factory_serial)))
                            factoryDatas.serial = itemValue;
                        else if (itemName.equals(getResources().getString(R.string.factory_design)))
                            factoryDatas.design = itemValue;
                        else if (itemName.equals(getResources().getString(R.string.factory_range1)))
                            factoryDatas.ch1Range = Float.parseFloat(itemValue);
                        else if (itemName.equals(getResources().getString(R.string.factory_range2)))
                            factoryDatas.ch2Range = Float.parseFloat(itemValue);
                        else if (itemName.equals(getResources().getString(R.string.factory_holdZ1)))
                            factoryDatas.ch1HoldZ = Float.parseFloat(itemValue);
                        else if (itemName.equals(getResources().getString(R.string.factory_holdZ2)))
                            factoryDatas.ch2HoldZ = Float.parseFloat(itemValue);
                        showTmpSettings();
                    }
                }
                catch (Exception e){
                    // Ends the exception from a bad edit result here, so the activity keeps
                    // running with its earlier values.
                    dummyCatch();
                }
            }
        }
    }

    /**
     * Sets the general controls, channel 1's controls and the OK button to en. Channel 2's
     * controls follow en only for two channels; otherwise they are forced off.
     */
    private void enableSettings(boolean en) {
        TextView   tv;
        Spinner    sp;
        Button     bu;
        tv = (TextView) findViewById(R.id.textViewSV01);
        tv.setEnabled(en);
        sp = (Spinner) findViewById(R.id.spinnerSV33);
        sp.setEnabled(en);
        sp = (Spinner) findViewById(R.id.spinnerSV34);
        sp.setEnabled(en);
        sp = (Spinner) findViewById(R.id.spinnerSV38);
        sp.setEnabled(en);
        sp = (Spinner) findViewById(R.id.spinnerSV39);
        sp.setEnabled(en);
        sp = (Spinner) findViewById(R.id.spinnerSV40);
        sp.setEnabled(en);
        tv = (TextView) findViewById(R.id.textViewSV05);
        tv.setEnabled(en);
        sp = (Spinner) findViewById(R.id.spinnerSV12);
        sp.setEnabled(en);
        tv = (TextView) findViewById(R.id.textViewSV37);
        tv.setEnabled(en);
        bu = (Button) findViewById(R.id.buttonSOK);
        // Disabling OK when there is no address stops any "@|X" commands from being sent.
        bu.setEnabled(en);

        // The channel-2 controls follow en only when chanelN is "2". Otherwise they are disabled.
        if(factoryDatas.chanelN.equals("2"))
        {
            sp = (Spinner) findViewById(R.id.spinnerSV44);
            sp.setEnabled(en);
            sp = (Spinner) findViewById(R.id.spinnerSV48);
            sp.setEnabled(en);
            sp = (Spinner) findViewById(R.id.spinnerSV49);
            sp.setEnabled(en);
            sp = (Spinner) findViewById(R.id.spinnerSV50);
            sp.setEnabled(en);
            tv = (TextView) findViewById(R.id.textViewSV46);
            tv.setEnabled(en);
            tv = (TextView) findViewById(R.id.textViewSV47);
            tv.setEnabled(en);
        }
        else
        {
            sp = (Spinner) findViewById(R.id.spinnerSV44);
            sp.setEnabled(false);
            sp = (Spinner) findViewById(R.id.spinnerSV48);
            sp.setEnabled(false);
            sp = (Spinner) findViewById(R.id.spinnerSV49);
            sp.setEnabled(false);
            sp = (Spinner) findViewById(R.id.spinnerSV50);
            sp.setEnabled(false);
            tv = (TextView) findViewById(R.id.textViewSV46);
            tv.setEnabled(false);
            tv = (TextView) findViewById(R.id.textViewSV47);
            tv.setEnabled(false);
        }
    }

    /**
     * Writes every value from factoryDatas into its view, then rebuilds the unit and rate spinners
     * so that their lists and selections match the stored type, unit and rate. Replacing adapters
     * fires onItemSelected again, and the _last guards stop the repeat when the item is unchanged.
     */
    private void showTmpSettings() {
        // Once set to true it stays true for the rest of the method, so the val_none fallbacks
        // only apply while _tmpSettings is null.
        boolean displayed = false;
        TextView   tv;
        Spinner    sp;
        tv = (TextView) findViewById(R.id.textViewSV01);
        if (_tmpSettings != null) {
            // With null settings each field shows the val_none string instead of a stored value.
            tv.setText(factoryDatas.cellName);
            displayed = true;
        }
        if (!displayed)
            tv.setText(getResources().getString(R.string.val_none));

        tv = (TextView) findViewById(R.id.textViewSV05);
        if (_tmpSettings != null) {
            tv.setText(factoryDatas.serial);
            displayed = true;
        }
        if (!displayed)
            tv.setText(getResources().getString(R.string.val_none));

        tv = (TextView) findViewById(R.id.textViewSV32);
        if (_tmpSettings != null) {
            tv.setText(factoryDatas.design);
            displayed = true;
        }
        if (!displayed)
            tv.setText(getResources().getString(R.string.val_none));

        tv = (TextView) findViewById(R.id.textViewSV36);
        if (_tmpSettings != null) {
            // Numeric fields go through the US formatter, e.g. a range of 2000 is shown as
            // "2,000".
            tv.setText(formatter.format(factoryDatas.ch1Range));
            displayed = true;
        }
        if (!displayed)
            tv.setText(getResources().getString(R.string.val_none));

        tv = (TextView) findViewById(R.id.textViewSV46);
        if (_tmpSettings != null) {
            tv.setText(formatter.format(factoryDatas.ch2Range));
            displayed = true;
        }
        if (!displayed)
            tv.setText(getResources().getString(R.string.val_none));

        tv = (TextView) findViewById(R.id.textViewSV37);
        if (_tmpSettings != null) {
            tv.setText(formatter.format(factoryDatas.ch1HoldZ));
            displayed = true;
        }
        if (!displayed)
            tv.setText(getResources().getString(R.string.val_none));

        tv = (TextView) findViewById(R.id.textViewSV47);
        if (_tmpSettings != null) {
            tv.setText(formatter.format(factoryDatas.ch2HoldZ));
            displayed = true;
        }
        if (!displayed)
            tv.setText(getResources().getString(R.string.val_none));

        // Picks the unit list from the type letter: F gives force, M torque, P pressure and H
        // displacement. Any other type leaves the adapter null, so the spinner keeps its current
        // list.
        ArrayAdapter<CharSequence> adapter34 = null;
        sp = (Spinner) findViewById(R.id.spinnerSV34);
        switch (factoryDatas.ch1Type) {
            case "F":
                adapter34 = ArrayAdapter.createFromResource(this, R.array.force_array, android.R.layout.simple_spinner_item);
                break;
            case "M":
                adapter34 = ArrayAdapter.createFromResource(this, R.array.torque_array, android.R.layout.simple_spinner_item);
                break;
            case "P":
                adapter34 = ArrayAdapter.createFromResource(this, R.array.pressure_array, android.R.layout.simple_spinner_item);
                break;
            case "H":
                adapter34 = ArrayAdapter.createFromResource(this, R.array.displacement_array, android.R.layout.simple_spinner_item);
                break;
        }
        if(adapter34!= null)
        {
            adapter34.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            sp.setAdapter(adapter34);
            // Selects the stored unit by its position in the new list; getPosition matches with
            // equals on the item text.
            sp.setSelection(adapter34.getPosition(factoryDatas.ch1Unit));
        }

        ArrayAdapter<CharSequence> adapter44 = null;
        sp = (Spinner) findViewById(R.id.spinnerSV44);
        // Same choice of unit list as for channel 1, driven by ch2Type.
        switch (factoryDatas.ch2Type) {
            case "F":
                adapter44 = ArrayAdapter.createFromResource(this, R.array.force_array, android.R.layout.simple_spinner_item);
                break;
            case "M":
                adapter44 = ArrayAdapter.createFromResource(this, R.array.torque_array, android.R.layout.simple_spinner_item);
                break;
            case "P":
                adapter44 = ArrayAdapter.createFromResource(this, R.array.pressure_array, android.R.layout.simple_spinner_item);
                break;
            case "H":
                adapter44 = ArrayAdapter.createFromResource(this, R.array.displacement_array, android.R.layout.simple_spinner_item);
                break;
        }
        if(adapter44!= null)
        {
            adapter44.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            sp.setAdapter(adapter44);
            // Selects the stored ch2Unit in the new channel-2 list by matching its text.
            sp.setSelection(adapter44.getPosition(factoryDatas.ch2Unit));
        }

        sp = (Spinner)findViewById(R.id.spinnerSV12);
        // The rate list is rebuilt on every redraw, starting at item 0 before the stored rate is
        // looked up.
        ArrayAdapter<CharSequence> adapterC = ArrayAdapter.createFromResource(this, R.array.sampleRate_array, android.R.layout.simple_spinner_item);
        adapterC.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sp.setAdapter(adapterC);
        sp.setSelection(0);
        String rate =  factoryDatas.maxRate;
        // An unknown or empty maxRate gives -1, which falls back to the first rate in the list.
        Integer rateIndex = adapterC .getPosition(rate);
        if(rateIndex>=0) // -1 if not found
            sp.setSelection(rateIndex);
        else
            sp.setSelection(0);
    }

    /**
     * Uses the same menu resource as the setup screen; no item handler is shown, so selecting an
     * item has no effect here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_setup, menu);
        return true;
    }

    /**
     * The empty body is what makes the catch blocks above drop failures with no message to the
     * user.
     */
    private void dummyCatch() {
    }
}
