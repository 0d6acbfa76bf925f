/*
 * Lets a user edit the factory data of a sensor cell and send it to the device: the cell name,
 * design and serial, the maximum rate, the channel count, and each channel's type, unit, range,
 * gain, zero hold and calibration direction. onCreate copies MainActivity's main settings into the
 * static _tmpSettings and builds the static factoryDatas from them, which holds every edit from
 * then on. Spinner changes reach factoryDatas through onItemSelected. Text fields open an editor
 * activity whose result returns through onActivityResult. Each change is redrawn by
 * showTmpSettings. OK sends factoryDatas as one BLE batch or as separate sensor messages, then
 * closes the screen.
 */
package eu.pelnerix.smartcell.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import eu.pelnerix.smartcell.R;
import eu.pelnerix.smartcell.connection.ble.BLEMessage;
import eu.pelnerix.smartcell.utils.CellSettings;
import eu.pelnerix.smartcell.utils.FactoryDatas;

import java.text.NumberFormat;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

public class FactoryActivity extends AppCompatActivity implements AdapterView.OnItemSelectedListener {
    /**
     * Static, so it is shared by every instance of this activity; onDestroy sets it to null. Every
     * handler except OK checks it before changing or showing factoryDatas.
     */
    private static CellSettings _tmpSettings;
    /**
     * Static holder of all edited values. The spinners and editor results write into it,
     * showTmpSettings reads it, and the OK button sends it.
     */
    private static FactoryDatas factoryDatas;

    /**
     * Last item seen for each spinner. onItemSelected acts only when the new item differs from
     * this value, so a callback for an item that is already selected, such as one caused by
     * setSelection or by a redraw, changes nothing. Each starts empty, so the first real item a
     * spinner reports is handled as a change.
     */
    private String _lastChannelCount = "";
    private String _lastRate = "";
    private String _lastUnit_ch1 = "";
    private String _lastCal_dir_ch1 = "";
    private String _lastType_ch1 = "";
    private String _lastUnit_ch2 = "";
    private String _lastCal_dir_ch2 = "";
    private String _lastType_ch2 = "";
    private String _lastGain_ch1 = "";
    private String _lastGain_ch2 = "";

    /**
     * US locale, so numbers show with '.' as the decimal point and ',' for grouping. For example,
     * 1500.5 is shown as "1,500.5".
     */
    NumberFormat formatter = NumberFormat.getInstance(Locale.US);

    /**
     * The suffixes follow the layout ids spinnerSV33 and so on. 33 is the channel count, 34/44 the
     * channel 1/2 unit, 38/48 the type, 39/49 the calibration direction and 40/50 the gain;
     * _spinnerB is spinnerSV12, the sample rate.
     */
    private Spinner _spinner33, _spinner34, _spinner38, _spinner39, _spinner40;
    private Spinner _spinner44, _spinner48, _spinner49, _spinner50;
    private Spinner _spinnerB ;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_factory);
        // Edits go into a separate CellSettings that copyFrom fills from MainActivity's main
        // settings, not into the main settings object itself.
        _tmpSettings = new CellSettings();
        _tmpSettings.copyFrom(MainActivity.Instance.getMainSettings());

        if (_tmpSettings != null) {
            // The stored name holds three parts joined by hyphens. With at least two hyphens it is
            // split, so "AB-C1-0042" gives name "AB", design "C1" and serial "0042". With fewer
            // hyphens the whole string becomes the cell name, and design and serial stay empty.
            int nbHyphen = StringUtils.countMatches(_tmpSettings.name, '-');
            String[] splitName = {"","",""};
            if (nbHyphen >= 2) {
                try {
                    // If splitting throws, splitName's result is lost and the whole name is kept
                    // as the cell name. design and serial stay as the empty strings set above.
                    splitName = splitName(_tmpSettings.name);
                    } catch (IndexOutOfBoundsException ex){
                        Log.d("split","cannot split name");
                        splitName[0]=_tmpSettings.name;
                    }
                }
                else {
                    splitName[0]=_tmpSettings.name;
                }
            // Reads channels 0 and 1 whatever channelCount is, so the copied settings must hold at
            // least two channels. The order is: the three name parts, then the rate and the count,
            // then unit, range, type and direction for channel 1 and then for channel 2, then both
            // volt1 values, then both holdZ1 values.
            factoryDatas = new FactoryDatas(splitName[0], splitName[1], splitName[2],
                    _tmpSettings.maxRate.toString(),
                    _tmpSettings.channelCount,
                    _tmpSettings.channels.get(0).natUnit, _tmpSettings.channels.get(0).natRange,_tmpSettings.channels.get(0).cellType,
                    _tmpSettings.channels.get(0).direction,
                    _tmpSettings.channels.get(1).natUnit, _tmpSettings.channels.get(1).natRange,_tmpSettings.channels.get(1).cellType,
                    _tmpSettings.channels.get(1).direction,
                    _tmpSettings.channels.get(0).volt1.toString(),
                    _tmpSettings.channels.get(1).volt1.toString(),
                    _tmpSettings.channels.get(0).holdZ1,_tmpSettings.channels.get(1).holdZ1);
        }
        else {
            // Reached only when _tmpSettings is null; FactoryDatas then uses its own defaults.
            factoryDatas = new FactoryDatas();
        }

            // Create an ArrayAdapter using the string array and a default spinner layout

            _spinner33 = findViewById(R.id.spinnerSV33);
            ArrayAdapter<CharSequence> adapter33 = ArrayAdapter.createFromResource(this, R.array.chanel_array ,android.R.layout.simple_spinner_item);
            // Specify the layout to use when the list of choices appears
            adapter33.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            // Apply the adapter to the spinner
            _spinner33.setAdapter(adapter33);
            // The entries of chanel_array are matched as text, so the count is looked up by its
            // decimal string, for example 2 becomes "2".
            _spinner33.setSelection(adapter33.getPosition(String.valueOf(factoryDatas.channelCount)));
            _spinner33.setOnItemSelectedListener(this);

            _spinner34 = findViewById(R.id.spinnerSV34);
            // Starts with the force units. showTmpSettings later replaces this list with the one
            // for channel 1's type and selects ch1Unit.
            ArrayAdapter<CharSequence> adapter34 = ArrayAdapter.createFromResource(this, R.array.force_array ,android.R.layout.simple_spinner_item);
            // Specify the layout to use when the list of choices appears
            adapter34.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            // Apply the adapter to the spinner
            _spinner34.setAdapter(adapter34);
            _spinner34.setOnItemSelectedListener(this);

            _spinner38 = findViewById(R.id.spinnerSV38);
            // The type letters in type_array decide the unit list in showTmpSettings: F, M, H and
            // P choose force, torque, displacement and pressure units.
            ArrayAdapter<CharSequence> adapter38 = ArrayAdapter.createFromResource(this, R.array.type_array ,android.R.layout.simple_spinner_item);
            // Specify the layout to use when the list of choices appears
            adapter38.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            // Apply the adapter to the spinner
            _spinner38.setAdapter(adapter38);
            _spinner38.setSelection(adapter38.getPosition(factoryDatas.ch1Type));
            _spinner38.setOnItemSelectedListener(this);

            _spinner39 = findViewById(R.id.spinnerSV39);
            ArrayAdapter<CharSequence> adapter39 = ArrayAdapter.createFromResource(this, R.array.cal_dir_array ,android.R.layout.simple_spinner_item);
            // Specify the layout to use when the list of choices appears
            adapter39.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            // Apply the adapter to the spinner
            _spinner39.setAdapter(adapter39);
            // Calibration mode 2 is shown as "+/-". Any other mode, including 1, is shown as "+".
            _spinner39.setSelection(adapter39.getPosition(factoryDatas.ch1CalMode == 2 ? "+/-" : "+"));
            _spinner39.setOnItemSelectedListener(this);

            _spinner40 = findViewById(R.id.spinnerSV40);
            ArrayAdapter<CharSequence> adapter40 = ArrayAdapter.createFromResource(this, R.array.gain_array,android.R.layout.simple_spinner_item);
            // Specify the layout to use when the list of choices appears
            adapter40.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            // Apply the adapter to the spinner
            _spinner40.setAdapter(adapter40);
            // A gain of 128 is loaded as twice MainActivity.volt, 64 as once.
            _spinner40.setSelection(adapter40.getPosition(_tmpSettings.channels.get(0).volt1 > MainActivity.volt ? "128" : "64"));
            _spinner40.setOnItemSelectedListener(this);

            _spinner44 = findViewById(R.id.spinnerSV44);
            // Channel 2 unit spinner, also replaced by type in showTmpSettings.
            ArrayAdapter<CharSequence> adapter44 = ArrayAdapter.createFromResource(this, R.array.force_array ,android.R.layout.simple_spinner_item);
            // Specify the layout to use when the list of choices appears
            adapter44.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            // Apply the adapter to the spinner
            _spinner44.setAdapter(adapter44);
            _spinner44.setOnItemSelectedListener(this);

            _spinner48 = findViewById(R.id.spinnerSV48);
            ArrayAdapter<CharSequence> adapter48 = ArrayAdapter.createFromResource(this, R.array.type_array ,android.R.layout.simple_spinner_item);
            // Specify the layout to use when the list of choices appears
            adapter48.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            // Apply the adapter to the spinner
            _spinner48.setAdapter(adapter48);
            _spinner48.setSelection(adapter48.getPosition(factoryDatas.ch2Type));
            _spinner48.setOnItemSelectedListener(this);

            _spinner49 = findViewById(R.id.spinnerSV49);
            ArrayAdapter<CharSequence> adapter49 = ArrayAdapter.createFromResource(this, R.array.cal_dir_array ,android.R.layout.simple_spinner_item);
            // Specify the layout to use when the list of choices appears
            adapter49.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            // Apply the adapter to the spinner
            _spinner49.setAdapter(adapter49);
            // Same mapping as channel 1: mode 2 is "+/-", anything else "+".
            _spinner49.setSelection(adapter49.getPosition(factoryDatas.ch2CalMode == 2 ? "+/-" : "+"));
            _spinner49.setOnItemSelectedListener(this);

            _spinner50 = findViewById(R.id.spinnerSV50);
            ArrayAdapter<CharSequence> adapter50 = ArrayAdapter.createFromResource(this, R.array.gain_array,android.R.layout.simple_spinner_item);
            // Specify the layout to use when the list of choices appears
            adapter50.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            // Apply the adapter to the spinner
            _spinner50.setAdapter(adapter50);
            // Channel 2's gain uses channel index 1's volt1 against the same MainActivity.volt
            // threshold.
            _spinner50.setSelection(adapter50.getPosition(_tmpSettings.channels.get(1).volt1 > MainActivity.volt ? "128" : "64"));
            _spinner50.setOnItemSelectedListener(this);

            _spinnerB = findViewById(R.id.spinnerSV12);
            // No item is selected here; showTmpSettings selects factoryDatas.maxRate in a fresh
            // adapter.
            ArrayAdapter<CharSequence> adapterB = ArrayAdapter.createFromResource(this, R.array.sampleRate_array,android.R.layout.simple_spinner_item);
            // Specify the layout to use when the list of choices appears
            adapterB.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            // Apply the adapter to the spinner
            _spinnerB.setAdapter(adapterB);
            _spinnerB.setOnItemSelectedListener(this);

        }


    @Override
    protected void onResume() {
        super.onResume();
        // The activity has become visible (it is now "resumed").

        TextView textViewSV01 = findViewById(R.id.textViewSV01);
        // Listeners are set again on every resume, which replaces the ones set by an earlier
        // resume on the same views.
        TextView textViewSV32 = findViewById(R.id.textViewSV32);
        TextView textViewSV05 = findViewById(R.id.textViewSV05);
        TextView textViewSV36 = findViewById(R.id.textViewSV36);
        TextView textViewSV46 = findViewById(R.id.textViewSV46);
        TextView textViewSV37 = findViewById(R.id.textViewSV37);
        TextView textViewSV47 = findViewById(R.id.textViewSV47);

        Button okButton = findViewById(R.id.buttonSOK);
        Button clearButton = findViewById(R.id.buttonSClr);

        // Each editable field opens an editor activity. It passes the localized field label as
        // "itemName" and the current value as "itemValue". onActivityResult matches the returned
        // "itemName" against the same string resources, so the editor must hand the label back
        // unchanged. All of them share the FACTORY_SETUP request code.
        textViewSV01.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (_tmpSettings != null) {
                    // Name and design use itemtActivity; the serial uses itemiActivity; ranges and
                    // zero holds use itemfActivity.
                    Intent intent = new Intent(FactoryActivity.this, itemtActivity.class);
                    intent.putExtra("itemName", FactoryActivity.this.getResources().getString(R.string.factory_name));
                    intent.putExtra("itemValue", factoryDatas.cellName);
                    startActivityForResult(intent, MainActivity.FACTORY_SETUP);
                }
            }
        });

        textViewSV32.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (_tmpSettings != null) {
                    Intent intent = new Intent(FactoryActivity.this, itemtActivity.class);
                    intent.putExtra("itemName", FactoryActivity.this.getResources().getString(R.string.factory_design));
                    intent.putExtra("itemValue", factoryDatas.design);
                    startActivityForResult(intent, MainActivity.FACTORY_SETUP);
                }
            }
        });

        textViewSV05.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (_tmpSettings != null) {
                    // The serial goes to itemiActivity, unlike the name and design.
                    Intent intent = new Intent(FactoryActivity.this, itemiActivity.class);
                    intent.putExtra("itemName", FactoryActivity.this.getResources().getString(R.string.factory_serial));
                    intent.putExtra("itemValue", factoryDatas.serial);
                    startActivityForResult(intent, MainActivity.FACTORY_SETUP);
                }
            }
        });

        textViewSV36.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (_tmpSettings != null) {
                    // Range and zero-hold fields open itemfActivity; the value that comes back is
                    // parsed with Float.parseFloat.
                    Intent intent = new Intent(FactoryActivity.this, itemfActivity.class);
                    intent.putExtra("itemName", FactoryActivity.this.getResources().getString(R.string.factory_range1));
                    intent.putExtra("itemValue", factoryDatas.ch1Range);
                    startActivityForResult(intent, MainActivity.FACTORY_SETUP);
                }
            }
        });

        textViewSV46.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (_tmpSettings != null) {
                    Intent intent = new Intent(FactoryActivity.this, itemfActivity.class);
                    intent.putExtra("itemName", FactoryActivity.this.getResources().getString(R.string.factory_range2));
                    intent.putExtra("itemValue", factoryDatas.ch2Range);
                    startActivityForResult(intent, MainActivity.FACTORY_SETUP);
                }
            }
        });

        textViewSV37.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (_tmpSettings != null) {
                    Intent intent = new Intent(FactoryActivity.this, itemfActivity.class);
                    intent.putExtra("itemName", FactoryActivity.this.getResources().getString(R.string.factory_holdZ1));
                    intent.putExtra("itemValue", factoryDatas.ch1HoldZ);
                    startActivityForResult(intent, MainActivity.FACTORY_SETUP);
                }
            }
        });

        textViewSV47.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (_tmpSettings != null) {
                    Intent intent = new Intent(FactoryActivity.this, itemfActivity.class);
                    intent.putExtra("itemName", FactoryActivity.this.getResources().getString(R.string.factory_holdZ2));
                    intent.putExtra("itemValue", factoryDatas.ch2HoldZ);
                    startActivityForResult(intent, MainActivity.FACTORY_SETUP);
                }
            }
        });

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A zero range blocks sending. Channel 2's range is checked only when channelCount is
                // 2, while the channel 2 lines below are sent for any channelCount other than 1.
                if (factoryDatas.ch1Range.floatValue() == 0 ||
                        (factoryDatas.channelCount == 2 && factoryDatas.ch2Range.floatValue() == 0)) {
                    // A failed check shows the message and returns before finish, so the screen
                    // stays open for correction.
                    MainActivity.Instance.showCustomToast(R.string.msg_check_range);
                    return;

                }
                // With BLE, all values go in one batch in a single call. Otherwise each value goes
                // in its own sensorMessage call. Keys and order differ between the two paths, so a
                // new field must be added to both.
                if (MainActivity.Instance.isBleConnected) {
                    // The name is rebuilt from its parts, the reverse of the split in onCreate, so
                    // "AB", "C1" and "0042" go out as "@|N0:AB-C1-0042". Cell-wide keys start with
                    // "@|". Channel 1 keys start with "@<", or "@{" for calibration mode, and
                    // channel 2 keys with "@>" or "@}". Float values are turned into text by Java
                    // string concatenation, so a range of 500 becomes "@<R0:500.0".
                    BLEMessage msg = new BLEMessage()
                            .add("@|N0:"
                                    + factoryDatas.cellName + "-" + factoryDatas.design + "-" + factoryDatas.serial)
                            .add("@|Sn:" + factoryDatas.serial)
                            .add("@|SM:" + factoryDatas.maxRate)
                            .add("@|CN:" + factoryDatas.channelCount)
                            .add("@<CT:" + factoryDatas.ch1Type)
                            .add("@<R0:" + factoryDatas.ch1Range)
                            .add("@<U0:" + factoryDatas.ch1Unit)
                            .add("@<PG:" + factoryDatas.ch1Gain)
                            .add("@<ZR:" + factoryDatas.ch1HoldZ)
                            .add("@{CM:" + factoryDatas.ch1CalMode);
                    // A count of 1 sends channel 1 only; any other count also sends channel 2.
                    if (factoryDatas.channelCount != 1) {
                        msg.add("@>CT:" + factoryDatas.ch2Type)
                                .add("@>R0:" + factoryDatas.ch2Range)
                                .add("@>U0:" + factoryDatas.ch2Unit)
                                .add("@>PG:" + factoryDatas.ch2Gain)
                                .add("@>ZR:" + factoryDatas.ch2HoldZ)
                                .add("@}CM:" + factoryDatas.ch2CalMode);
                    }
                    // The whole batch built by BLEMessage is handed over in one sensorMessageBLE
                    // call.
                    MainActivity.Instance.sensorMessageBLE(msg.get());
                }
                else {
                    // The serial link uses "@|X0" keys for cell-wide values and "X1"/"X2" for the
                    // channels. Calibration mode comes before gain here, while the BLE batch sends
                    // it last.
                    MainActivity.Instance.sensorMessage("@|X0N:" + factoryDatas.cellName + "-"
                            + factoryDatas.design + "-" + factoryDatas.serial);
                    MainActivity.Instance.sensorMessage("@|X0M:" + factoryDatas.maxRate);
                    MainActivity.Instance.sensorMessage("@|X0C:" + factoryDatas.channelCount);
                    MainActivity.Instance.sensorMessage("@|X1T:" + factoryDatas.ch1Type);
                    MainActivity.Instance.sensorMessage("@|X1R:" + factoryDatas.ch1Range);
                    MainActivity.Instance.sensorMessage("@|X1U:" + factoryDatas.ch1Unit);
                    MainActivity.Instance.sensorMessage("@|X1C:" + factoryDatas.ch1CalMode);
                    MainActivity.Instance.sensorMessage("@|X1G:" + factoryDatas.ch1Gain);
                    MainActivity.Instance.sensorMessage("@|X1L:" + factoryDatas.ch1HoldZ);

                    if (factoryDatas.channelCount != 1) {
                        MainActivity.Instance.sensorMessage("@|X2T:" + factoryDatas.ch2Type);
                        MainActivity.Instance.sensorMessage("@|X2R:" + factoryDatas.ch2Range);
                        MainActivity.Instance.sensorMessage("@|X2U:" + factoryDatas.ch2Unit);
                        MainActivity.Instance.sensorMessage("@|X2C:" + factoryDatas.ch2CalMode);
                        MainActivity.Instance.sensorMessage("@|X2G:" + factoryDatas.ch2Gain);
                        MainActivity.Instance.sensorMessage("@|X2L:" + factoryDatas.ch2HoldZ);
                    }
                }
                // The screen closes after either send path. Nothing here waits for the device to
                // answer.
                finish();
            }
        });
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (_tmpSettings != null) {
                    // Only the local copy is cleared, for the address it already holds. No message
                    // is sent to the device from this button.
                    _tmpSettings.ClearSettings(_tmpSettings.address);
                }
                finish();
            }
        });

        if (_tmpSettings != null) {
            // The fields are filled first, then enabled or disabled. A non-empty address enables
            // editing and OK; with no address every control enableSettings covers is disabled.
            showTmpSettings();
            if (_tmpSettings.address != null && _tmpSettings.address.length() > 0) {
                enableSettings(true);
            } else {
                enableSettings(false);
            }
        }
    }

    @Override
    public void onDestroy () {
        // Setting the static copy to null makes the guarded handlers skip their work if they run
        // after destruction.
        super.onDestroy();
        // The activity is about to be destroyed.
        _tmpSettings = null;
        finish();
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

        // An item was selected. You can retrieve the selected item using
        // parent.getItemAtPosition(pos)
        String newValue;
        // After each accepted change, focus moves to the OK button.
        Button okButton = findViewById(R.id.buttonSOK);

        // Each branch follows the same steps. It reads the selected item's text, compares it with
        // that spinner's last value and, only on a change, stores it, updates factoryDatas and
        // redraws. The redraw resets adapters and selections; any callback it causes for the same
        // item stops at the comparison.
        if (parent.equals(_spinner33)) {
            newValue = parent.getItemAtPosition(position).toString();
            if (!newValue.equals(_lastChannelCount)) {
                _lastChannelCount = newValue;
                if (_tmpSettings != null) {
                    // The channel array entries must parse as integers, or this throws out of the
                    // listener. Enabling again as onResume does, by the address, updates which
                    // channel 2 widgets are usable.
                    factoryDatas.channelCount = Integer.parseInt(newValue);
                    enableSettings(_tmpSettings.address != null && _tmpSettings.address.length() > 0);
                    showTmpSettings();

                }
                okButton.requestFocus();
            }

        }
        else if (parent.equals(_spinner34)) {
            newValue = parent.getItemAtPosition(position).toString();
            if (!newValue.equals(_lastUnit_ch1)) {
                _lastUnit_ch1 = newValue;
                if (_tmpSettings != null) {
                    factoryDatas.ch1Unit = newValue;
                    // The unit change also runs convertRange on channel 0 of the copied settings
                    // before the redraw.
                    _tmpSettings.channels.get(0).convertRange();
                    showTmpSettings();
                }
                okButton.requestFocus();
            }
        }
        else if (parent.equals(_spinner38)) {
            newValue = parent.getItemAtPosition(position).toString();
            if (!newValue.equals(_lastType_ch1)) {
                _lastType_ch1 = newValue;
                if (_tmpSettings != null) {
                    // Changing the type makes showTmpSettings swap channel 1's unit list, for
                    // example to torque units for "M", and then look up ch1Unit in the new list.
                    factoryDatas.ch1Type = newValue;
                    showTmpSettings();
                }
                okButton.requestFocus();
            }
        }
        else if (parent.equals(_spinner39)) {
            newValue = parent.getItemAtPosition(position).toString();
            if (!newValue.equals(_lastCal_dir_ch1)) {
                _lastCal_dir_ch1 = newValue;
                if (_tmpSettings != null) {
                    // Only "+/-" (mode 2) and "+" (mode 1) are mapped. Any other text leaves the
                    // mode as it was.
                    if (newValue.equals("+/-")) factoryDatas.ch1CalMode = 2;
                        else if (newValue.equals("+")) factoryDatas.ch1CalMode = 1;
                    showTmpSettings();
                }
                okButton.requestFocus();
            }
        }
        else if (parent.equals(_spinner40)) {
            newValue = parent.getItemAtPosition(position).toString();
            if (!newValue.equals(_lastGain_ch1)) {
                _lastGain_ch1 = newValue;
                if (_tmpSettings != null) {
                    // The gain is kept as the selected text, for example "128", and sent as that
                    // text with the PG or X1G key.
                    factoryDatas.ch1Gain = newValue;
                    showTmpSettings();
                }
                okButton.requestFocus();
            }
        }
        else if (parent.equals(_spinner44)) {
            newValue = parent.getItemAtPosition(position).toString();
            if (!newValue.equals(_lastUnit_ch2)) {
                _lastUnit_ch2 = newValue;
                if (_tmpSettings != null) {
                    // Channel 2 follows the same steps as channel 1, using the copied settings'
                    // channel index 1.
                    factoryDatas.ch2Unit = newValue;
                    _tmpSettings.channels.get(1).convertRange();
                    showTmpSettings();
                }
                okButton.requestFocus();
            }
        }
        else if (parent.equals(_spinner48)) {
            newValue = parent.getItemAtPosition(position).toString();
            if (!newValue.equals(_lastType_ch2)) {
                _lastType_ch2 = newValue;
                if (_tmpSettings != null) {
                    factoryDatas.ch2Type = newValue;
                    showTmpSettings();
                }
                okButton.requestFocus();
            }
        }
        else if (parent.equals(_spinner49)) {
            newValue = parent.getItemAtPosition(position).toString();
            if (!newValue.equals(_lastCal_dir_ch2)) {
                _lastCal_dir_ch2 = newValue;
                if (_tmpSettings != null) {
                    // Same mapping as channel 1: "+/-" sets mode 2, "+" sets mode 1.
                    if (newValue.equals("+/-")) factoryDatas.ch2CalMode = 2;
                    else if (newValue.equals("+")) factoryDatas.ch2CalMode = 1;
                    showTmpSettings();
                }
                okButton.requestFocus();
            }
        }
        else if (parent.equals(_spinner50)) {
            newValue = parent.getItemAtPosition(position).toString();
            if (!newValue.equals(_lastGain_ch2)) {
                _lastGain_ch2 = newValue;
                if (_tmpSettings != null) {
                    factoryDatas.ch2Gain = newValue;
                    showTmpSettings();
                }
                okButton.requestFocus();
            }
        }
        else if (parent.equals(_spinnerB)) {
            newValue = parent.getItemAtPosition(position).toString();
            if (!newValue.equals(_lastRate)) {
                // _lastRate is updated before the try, so if the redraw throws, picking the same
                // item again is not handled a second time.
                _lastRate = newValue;
                if (_tmpSettings != null) {
                    try {
                        factoryDatas.maxRate = newValue;
                        showTmpSettings();
                    } catch(Exception ex) {
                        // The exception is dropped; maxRate keeps whatever was assigned before the
                        // failure.
                        dummyCatch();
                        }
                }
                okButton.requestFocus();
            }
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        // Another interface callback
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only FACTORY_SETUP results with RESULT_OK are handled. A cancelled editor leaves
        // factoryDatas unchanged.
        if (requestCode == MainActivity.FACTORY_SETUP) {
            if (resultCode == Activity.RESULT_OK) {
                // A null data, a null itemName or a value that does not parse (for example "abc"
                // for a range) throws inside this try. The field then stays unchanged, the redraw
                // is skipped and the error is dropped.
                try {
                    String itemName = data.getStringExtra("itemName");
                    String itemNewValue = data.getStringExtra("itemValue");
                    if (_tmpSettings != null) {
                        // The returned label picks the field. Text fields take the value as it is,
                        // while ranges and zero holds are parsed, so "250.5" becomes 250.5f. A
                        // label that matches none of these changes nothing but still causes a
                        // redraw.
                        if (itemName.equals(this.getResources().getString(R.string.factory_name))) factoryDatas.cellName = itemNewValue;
                        else if (itemName.equals(this.getResources().getString(R.string.factory_serial))) factoryDatas.serial = itemNewValue;
                        else if (itemName.equals(this.getResources().getString(R.string.factory_design))) factoryDatas.design = itemNewValue;
                        else if (itemName.equals(this.getResources().getString(R.string.factory_range1)))  factoryDatas.ch1Range = Float.parseFloat(itemNewValue);
                        else if (itemName.equals(this.getResources().getString(R.string.factory_range2)))  factoryDatas.ch2Range = Float.parseFloat(itemNewValue);
                        else if (itemName.equals(this.getResources().getString(R.string.factory_holdZ1)))  factoryDatas.ch1HoldZ = Float.parseFloat(itemNewValue);
                        else if (itemName.equals(this.getResources().getString(R.string.factory_holdZ2)))  factoryDatas.ch2HoldZ = Float.parseFloat(itemNewValue);
                        showTmpSettings();
                    }
                } catch (Exception ex){
                    dummyCatch();
                }
            }
        }

        }

    /**
     * Does nothing; the catch blocks call it so that exceptions are dropped with no other effect.
     */
    private void dummyCatch() {
        return;
    }

    /**
     * Turns on or off the name and serial fields, the channel count, every channel 1 spinner, the
     * rate spinner, channel 1's zero hold and the OK button. Because the count spinner is
     * included, a disabled screen cannot change the channel count either.
     */
    private void enableSettings(boolean enableFlag) {
                    TextView _textViewSV01 = findViewById(R.id.textViewSV01);
                    _textViewSV01.setEnabled(enableFlag);

                    _spinner33.setEnabled(enableFlag);
                    _spinner34.setEnabled(enableFlag);
                    _spinner38.setEnabled(enableFlag);
                    _spinner39.setEnabled(enableFlag);
                    _spinner40.setEnabled(enableFlag);

                    TextView _textViewSV05 = findViewById(R.id.textViewSV05);
                    _textViewSV05.setEnabled(enableFlag);

                    _spinnerB.setEnabled(enableFlag);

                    TextView _textViewSV37 = findViewById(R.id.textViewSV37);
                    _textViewSV37.setEnabled(enableFlag);

                    Button _buttonSOK = findViewById(R.id.buttonSOK);
                    _buttonSOK.setEnabled(enableFlag);

        // The channel 2 widgets follow the flag only for a two-channel cell. For any other channel
        // count they are disabled. The design and channel 1 range fields are never toggled here.
        if (factoryDatas.channelCount == 2) {
            _spinner44.setEnabled(enableFlag);
            _spinner48.setEnabled(enableFlag);
            _spinner49.setEnabled(enableFlag);
            _spinner50.setEnabled(enableFlag);

            TextView _textViewSV46 = findViewById(R.id.textViewSV46);
            _textViewSV46.setEnabled(enableFlag);


            TextView _textViewSV47 = findViewById(R.id.textViewSV47);
            _textViewSV47.setEnabled(enableFlag);

        }
        else {
            _spinner44.setEnabled(false);
            _spinner48.setEnabled(false);
            _spinner49.setEnabled(false);
            _spinner50.setEnabled(false);

            TextView _textViewSV46 = findViewById(R.id.textViewSV46);
            _textViewSV46.setEnabled(false);

            TextView _textViewSV47 = findViewById(R.id.textViewSV47);
            _textViewSV47.setEnabled(false);

        }
    }

    /**
     * Fills every field from factoryDatas and rebuilds the unit and rate lists. valueShown is
     * never reset, and every field tests the same _tmpSettings condition, so either all fields
     * show values or all show val_none.
     */
    private void showTmpSettings() {

        boolean valueShown = false;

        TextView _textViewSV01 = findViewById(R.id.textViewSV01);
        if (_tmpSettings != null) {
            _textViewSV01.setText(factoryDatas.cellName);
            valueShown = true;
        }
        if (!valueShown) _textViewSV01.setText(getResources().getString(R.string.val_none));

        TextView _textViewSV05 = findViewById(R.id.textViewSV05);
        if (_tmpSettings != null) {
            _textViewSV05.setText(factoryDatas.serial);
            valueShown = true;
        }
        if (!valueShown) _textViewSV05.setText(getResources().getString(R.string.val_none));

        TextView _textViewSV32 = findViewById(R.id.textViewSV32);

        if (_tmpSettings != null) {
            _textViewSV32.setText(factoryDatas.design);
            valueShown = true;
        }
        if (!valueShown) _textViewSV32.setText(getResources().getString(R.string.val_none));

        TextView _textViewSV36 = findViewById(R.id.textViewSV36);
        if (_tmpSettings != null) {
            // Range and zero-hold values go through the US formatter, so 1500f is shown as
            // "1,500".
            _textViewSV36.setText(formatter.format(factoryDatas.ch1Range));
            valueShown = true;
        }
        if (!valueShown) _textViewSV36.setText(getResources().getString(R.string.val_none));

        TextView _textViewSV46 = findViewById(R.id.textViewSV46);
        if (_tmpSettings != null) {
            _textViewSV46.setText(formatter.format(factoryDatas.ch2Range));
            valueShown = true;
        }
        if (!valueShown) _textViewSV46.setText(getResources().getString(R.string.val_none));

        TextView _textViewSV37 = findViewById(R.id.textViewSV37);
        if (_tmpSettings != null) {
            _textViewSV37.setText(formatter.format(factoryDatas.ch1HoldZ));
            valueShown = true;
        }
        if (!valueShown) _textViewSV37.setText(getResources().getString(R.string.val_none));

        TextView _textViewSV47 = findViewById(R.id.textViewSV47);
        if (_tmpSettings != null) {
            _textViewSV47.setText(formatter.format(factoryDatas.ch2HoldZ));
            valueShown = true;
        }
        if (!valueShown) _textViewSV47.setText(getResources().getString(R.string.val_none));

        // Unit list of each channel depends on its cell type
        Spinner _spinner34 = findViewById(R.id.spinnerSV34);
        ArrayAdapter<CharSequence> adapter34 = null;
        // Each type letter picks a unit array: F for force, M for torque, H for displacement, P
        // for pressure. For any other letter adapter34 stays null, and the spinner keeps its
        // current list and selection.
        switch (factoryDatas.ch1Type) {
            case "F": adapter34 = ArrayAdapter.createFromResource(this, R.array.force_array,android.R.layout.simple_spinner_item); break;
            case "M": adapter34 = ArrayAdapter.createFromResource(this, R.array.torque_array,android.R.layout.simple_spinner_item); break;
            case "H": adapter34 = ArrayAdapter.createFromResource(this, R.array.displacement_array,android.R.layout.simple_spinner_item); break;
            case "P": adapter34 = ArrayAdapter.createFromResource(this, R.array.pressure_array,android.R.layout.simple_spinner_item); break;
        }
        if (adapter34 != null) {
            adapter34.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            _spinner34.setAdapter(adapter34);
            // The saved unit is selected by its text in the new list.
            _spinner34.setSelection(adapter34.getPosition(factoryDatas.ch1Unit));
        }

        Spinner _spinner44 = findViewById(R.id.spinnerSV44);
        ArrayAdapter<CharSequence> adapter44 = null;
        // Channel 2 uses the same type-to-unit mapping as channel 1.
        switch (factoryDatas.ch2Type) {
            case "F": adapter44 = ArrayAdapter.createFromResource(this, R.array.force_array,android.R.layout.simple_spinner_item); break;
            case "M": adapter44 = ArrayAdapter.createFromResource(this, R.array.torque_array,android.R.layout.simple_spinner_item); break;
            case "H": adapter44 = ArrayAdapter.createFromResource(this, R.array.displacement_array,android.R.layout.simple_spinner_item); break;
            case "P": adapter44 = ArrayAdapter.createFromResource(this, R.array.pressure_array,android.R.layout.simple_spinner_item); break;
        }
        if (adapter44 != null) {
            adapter44.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            _spinner44.setAdapter(adapter44);
            _spinner44.setSelection(adapter44.getPosition(factoryDatas.ch2Unit));
        }

        Spinner _spinnerB = findViewById(R.id.spinnerSV12);
        // The rate list is rebuilt on every redraw. maxRate is selected when it appears in
        // sampleRate_array; otherwise the first entry is shown, while maxRate itself is left
        // unchanged.
        ArrayAdapter<CharSequence> adapterB = ArrayAdapter.createFromResource(this, R.array.sampleRate_array,android.R.layout.simple_spinner_item);
        adapterB.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        _spinnerB.setAdapter(adapterB);
        _spinnerB.setSelection(0);
        int ratePosition = adapterB.getPosition(factoryDatas.maxRate);
        if (ratePosition >= 0) {
            _spinnerB.setSelection(ratePosition);
        }
        else {
            _spinnerB.setSelection(0);
        }
    }


    /**
     * Splits at the first and last hyphen. For "AB-C1-0042", indexOf is 2 and lastIndexOf is 5,
     * giving "AB", substring(3,5) = "C1" and "0042". With more hyphens the extra ones stay in the
     * middle part, so "A-B-C-D" gives "A", "B-C" and "D". With one hyphen, "AB-7" calls
     * substring(3,2), which throws, so callers must check for two hyphens first.
     */
    private String[] splitName(String name) {
        String[] _result = {"","",""};
        _result[0] = name.substring(0,name.indexOf("-"));
        _result[1] = name.substring(name.indexOf("-")+1,name.lastIndexOf("-"));
        _result[2] = name.substring(name.lastIndexOf("-")+1);
        return _result;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_setup, menu);
        // Returning true lets the inflated menu_setup menu be shown.
        return true;
    }
}
