/*
 * Lets the user edit, per channel, four calibration voltages (positive full, positive zero,
 * negative full, negative zero) and the calibration nominal load, then converts them to raw counts
 * and sends them to the sensor. The voltages are derived in onCreate from the raw counts in the
 * shared settings as (raw - raw0mv) * grad and are only written back to the settings when Start is
 * pressed. Each value is edited in a child activity: itemfActivity with request 14 for voltages,
 * itemcActivity with request 4 for the nominal. onActivityResult routes each result by comparing
 * its itemName to resource strings. A static Handler, registered with MainActivity.Instance.ctTh
 * in onResume, takes forwarded sensor messages, applies "@" settings messages and averages raw
 * "<"/">" samples for display. Edits set bNeedSave, and onStop persists the settings when it is
 * set.
 */
package eu.pelnerix.smartcell;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Locale;
import java.util.Queue;

/**
 * Serves as the selection listener for both unit spinners; onItemSelected tells them apart by
 * comparing the parent with each field.
 */
public class CalibManualActivity extends AppCompatActivity implements AdapterView.OnItemSelectedListener {

    /**
     * Channel 1 unit spinner; its adapter is replaced in showMainSettings according to cellType.
     */
    private Spinner _spinner53;
    /**
     * Channel 2 unit spinner; its adapter follows cellType2.
     */
    private Spinner _spinner253;
    /**
     * Last unit applied from the channel 1 spinner; a selection equal to it is ignored, and
     * starting empty lets the first real unit through.
     */
    private String _lastUnit = "";
    /**
     * Same guard as _lastUnit for the channel 2 spinner.
     */
    private String _lastUnit2 = "";
    /**
     * Settings object obtained from MainActivity in onCreate; static so the static handler can
     * reach it, and changes made here are seen by every holder of the same object.
     */
    private static CellSettings _mainSettings = null;
    /**
     * Chooses whether the range header shows natRange/natUnit (true) or dispRange/dispUnit
     * (false); flipped by a click on the range title.
     */
    private boolean bRangeNative = true;
    /**
     * Set by every edit path; onStop saves the settings only while this is true and then clears
     * it.
     */
    private boolean bNeedSave = false;
    /**
     * While false, the next onItemSelected call only sets it to true and changes nothing;
     * showMainSettings and onResume clear it so the callback caused by loading a spinner is not
     * taken as a user choice.
     */
    private boolean bSpinEnabled = false;
    /**
     * Number of sample messages gathered toward the current average; static so the static handler
     * can update it.
     */
    private static int avgCnt = 0;
    /**
     * Running sum of channel 1 samples; reset in onResume and after each average.
     */
    private static int iAvg = 0;
    /**
     * Running sum of channel 2 samples; only grows when chanel is "2".
     */
    private static int iAvg2 = 0;
    /**
     * Calibration voltages in the calib_voltage_unit, each computed from raw counts as (raw -
     * raw0mv) * grad. Example: rawFull 1200, raw0mv1 200, grad1 0.5 gives pMax 500. They are
     * edited in memory and converted back to raw only by Start.
     */
    private static Float pMax = 0.0f;
    private static Float pZero = 0.0f;
    private static Float nMax = 0.0f;
    private static Float nZero = 0.0f;
    /**
     * Channel 2 counterparts, computed with raw0mv2 and grad2.
     */
    private static Float pMax2 = 0.0f;
    private static Float pZero2 = 0.0f;
    private static Float nMax2 = 0.0f;
    private static Float nZero2 = 0.0f;
    /**
     * Queue shared with MainActivity; the handler polls one entry from it per message while
     * holding MainActivity.getQueueLock().
     */
    private static Queue<String> q;
    /**
     * Decimal format for the voltage fields; rebuilt in showMainSettings before each use.
     */
    private DecimalFormat df;
    /**
     * Fixed to the US locale so range and nominal always print with a '.' decimal separator,
     * whatever the device locale.
     */
    NumberFormat formatter = NumberFormat.getInstance(Locale.US);

    /**
     * Handler handed to ctTh in onResume; created in the constructor so it exists before any
     * lifecycle call.
     */
    private final MyHandler cmHandler;

    /**
     * Dereferences MainActivity.Instance, so that instance must already exist when this activity
     * is created.
     */
    public CalibManualActivity() {
        df = Utils.displayFormat(0.0f, 0.0f, MainActivity.Instance.getResources().getString(R.string.calib_voltage_unit));
        cmHandler = new MyHandler(this);
    }

    /**
     * Sets up both spinners, takes the shared queue and settings from MainActivity, and derives
     * the eight voltages. Reading _mainSettings here has no null check, so the settings must exist
     * before this screen opens.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_calib_manual);
        
        // Cleared so that the selection callback caused by attaching the adapters below is
        // swallowed rather than sent to the sensor.
        bSpinEnabled = false;
        _spinner53 = (Spinner) findViewById(R.id.spinnerCV03);
        // Both spinners start with the force list; showMainSettings swaps in the list that matches
        // the cell type.
        ArrayAdapter<CharSequence> adapter53 = ArrayAdapter.createFromResource(this, R.array.force_array, android.R.layout.simple_spinner_item);
        adapter53.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        _spinner53.setAdapter(adapter53);
        _spinner53.setOnItemSelectedListener(this);

        _spinner253 = (Spinner) findViewById(R.id.spinnerCV203);
        ArrayAdapter<CharSequence> adapter253 = ArrayAdapter.createFromResource(this, R.array.force_array, android.R.layout.simple_spinner_item);
        adapter253.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        _spinner253.setAdapter(adapter253);
        _spinner253.setOnItemSelectedListener(this);

        q = MainActivity.q;
        _mainSettings = MainActivity.Instance.getMainSettings();
        // A voltage is the offset of a raw count from raw0mv1 scaled by grad1. Example: rawZero
        // 220, raw0mv1 200, grad1 0.5 gives pZero 10.
        pMax = (_mainSettings.rawFull - _mainSettings.raw0mv1) * _mainSettings.grad1;
        pZero = (_mainSettings.rawZero - _mainSettings.raw0mv1) * _mainSettings.grad1;
        nMax = (_mainSettings.rawNFull - _mainSettings.raw0mv1) * _mainSettings.grad1;
        nZero = (_mainSettings.rawNZero - _mainSettings.raw0mv1) * _mainSettings.grad1;
        // Channel 2 uses its own offset raw0mv2 and slope grad2 in the same formula.
        pMax2 = (_mainSettings.rawFull2 - _mainSettings.raw0mv2) * _mainSettings.grad2;
        pZero2 = (_mainSettings.rawZero2 - _mainSettings.raw0mv2) * _mainSettings.grad2;
        nMax2 = (_mainSettings.rawNFull2 - _mainSettings.raw0mv2) * _mainSettings.grad2;
        nZero2 = (_mainSettings.rawNZero2 - _mainSettings.raw0mv2) * _mainSettings.grad2;
     }

    /**
     * Resets averaging, refreshes derived settings, wires every click listener, registers the
     * handler for sensor messages and fills the screen. The listeners are set again on every
     * resume, and each new one replaces the previous one.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Clears any partial average left from before the pause so old samples are not mixed with
        // new ones.
        iAvg = 0;
        iAvg2 = 0;
        avgCnt = 0;
        // Keeps the selection callback raised by showMainSettings from counting as a user change.
        bSpinEnabled = false;
        if (_mainSettings != null) {
            // Called before showMainSettings reads calConv and the range fields.
            _mainSettings.convertCheck();
            _mainSettings.convertCalib();
        }

        final TextView tv01t = (TextView) findViewById(R.id.textViewCT01);
        final TextView tv05v = (TextView) findViewById(R.id.textViewCV05);
        final TextView tv205v = (TextView) findViewById(R.id.textViewCV205);
        final TextView tvM1v = (TextView) findViewById(R.id.textViewCMV1);
        final TextView tvM2v = (TextView) findViewById(R.id.textViewCMV2);
        final TextView tvM3v = (TextView) findViewById(R.id.textViewCMV3);
        final TextView tvM4v = (TextView) findViewById(R.id.textViewCMV4);
        final TextView tvM1v2 = (TextView) findViewById(R.id.textViewCMV21);
        final TextView tvM2v2 = (TextView) findViewById(R.id.textViewCMV22);
        final TextView tvM3v2 = (TextView) findViewById(R.id.textViewCMV23);
        final TextView tvM4v2 = (TextView) findViewById(R.id.textViewCMV24);
        final Button btStart = (Button) findViewById(R.id.buttonCStart);
        
        // Toggle between native and display range
        tv01t.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Channel 1 (CV01) and channel 2 (CU01) range fields; both switch together.
                final TextView tv01v = (TextView) findViewById(R.id.textViewCV01);
                final TextView tv01u = (TextView) findViewById(R.id.textViewCU01);

                // Produces the same text that showMainSettings writes for the current mode, so a
                // later refresh keeps the chosen mode.
                bRangeNative = !bRangeNative;
                if (_mainSettings != null) {
                    if (bRangeNative) {
                        tv01v.setText(formatter.format(_mainSettings.natRange) + " " + _mainSettings.natUnit);
                        tv01u.setText(formatter.format(_mainSettings.natRange2) + " " + _mainSettings.natUnit2);
                    } else {
                        tv01v.setText(formatter.format(_mainSettings.dispRange) + " " + _mainSettings.dispUnit);
                        tv01u.setText(formatter.format(_mainSettings.dispRange2) + " " + _mainSettings.dispUnit2);
                    }
                }
            }
        });

        // Opens itemcActivity with the nominal in display units, calNominal * calConv; the result
        // for request 4 is divided by calConv again. Example: calNominal 100 and calConv 10 show
        // 1000, and entering 500 stores 50.
        tv05v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (_mainSettings != null) {
                    bNeedSave = true;

                    Intent intSetup = new Intent(CalibManualActivity.this, itemcActivity.class);
                    intSetup.putExtra("itemName", getResources().getString(R.string.calib_load));
                    intSetup.putExtra("itemValue", _mainSettings.calNominal * _mainSettings.calConv);
                    intSetup.putExtra("itemUnit", _mainSettings.calUnit);
                    startActivityForResult(intSetup, 4);
                }
            }
        });

        // Channel 2 nominal editor; it shares request code 4, and onActivityResult tells the
        // channels apart by the calib_load2 item name.
        tv205v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (_mainSettings != null) {
                    bNeedSave = true;

                    Intent intSetup = new Intent(CalibManualActivity.this, itemcActivity.class);
                    intSetup.putExtra("itemName", getResources().getString(R.string.calib_load2));
                    intSetup.putExtra("itemValue", _mainSettings.calNominal2 * _mainSettings.calConv2);
                    intSetup.putExtra("itemUnit", _mainSettings.calUnit2);
                    startActivityForResult(intSetup, 4);
                }
            }
        });

        // Edits pMax in itemfActivity under request 14; the stored_rawFull name sent here comes
        // back in the result and chooses which voltage to overwrite.
        tvM1v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (_mainSettings != null) {
                    bNeedSave = true;

                    Intent intSetup = new Intent(CalibManualActivity.this, itemfActivity.class);
                    intSetup.putExtra("itemName", getResources().getString(R.string.stored_rawFull));
                    intSetup.putExtra("itemValue", pMax);
                    intSetup.putExtra("itemUnit", getResources().getString(R.string.calib_voltage_unit));
                    startActivityForResult(intSetup, 14);
                }
            }
        });

        // Channel 2 positive full voltage, routed back by the stored_rawFull2 name.
        tvM1v2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (_mainSettings != null) {
                    bNeedSave = true;

                    Intent intSetup = new Intent(CalibManualActivity.this, itemfActivity.class);
                    intSetup.putExtra("itemName", getResources().getString(R.string.stored_rawFull2));
                    intSetup.putExtra("itemValue", pMax2);
                    intSetup.putExtra("itemUnit", getResources().getString(R.string.calib_voltage_unit));
                    startActivityForResult(intSetup, 14);
                }
            }
        });

        // Positive zero voltage of channel 1.
        tvM2v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (_mainSettings != null) {
                    bNeedSave = true;

                    Intent intSetup = new Intent(CalibManualActivity.this, itemfActivity.class);
                    intSetup.putExtra("itemName", getResources().getString(R.string.stored_rawZero));
                    intSetup.putExtra("itemValue", pZero);
                    intSetup.putExtra("itemUnit", getResources().getString(R.string.calib_voltage_unit));
                    startActivityForResult(intSetup, 14);
                }
            }
        });

        // Positive zero voltage of channel 2.
        tvM2v2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (_mainSettings != null) {
                    bNeedSave = true;

                    Intent intSetup = new Intent(CalibManualActivity.this, itemfActivity.class);
                    intSetup.putExtra("itemName", getResources().getString(R.string.stored_rawZero2));
                    intSetup.putExtra("itemValue", pZero2);
                    intSetup.putExtra("itemUnit", getResources().getString(R.string.calib_voltage_unit));
                    startActivityForResult(intSetup, 14);
                }
            }
        });

        // Negative full voltage of channel 1; this field is greyed and disabled when direction is
        // 1.
        tvM3v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (_mainSettings != null) {
                    bNeedSave = true;

                    Intent intSetup = new Intent(CalibManualActivity.this, itemfActivity.class);
                    intSetup.putExtra("itemName", getResources().getString(R.string.stored_rawNFull));
                    intSetup.putExtra("itemValue", nMax);
                    intSetup.putExtra("itemUnit", getResources().getString(R.string.calib_voltage_unit));
                    startActivityForResult(intSetup, 14);
                }
            }
        });

        // Negative full voltage of channel 2; greyed when direction2 is 1 in two-channel mode.
        tvM3v2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (_mainSettings != null) {
                    bNeedSave = true;

                    Intent intSetup = new Intent(CalibManualActivity.this, itemfActivity.class);
                    intSetup.putExtra("itemName", getResources().getString(R.string.stored_rawNFull2));
                    intSetup.putExtra("itemValue", nMax2);
                    intSetup.putExtra("itemUnit", getResources().getString(R.string.calib_voltage_unit));
                    startActivityForResult(intSetup, 14);
                }
            }
        });

        // Negative zero voltage of channel 1.
        tvM4v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (_mainSettings != null) {
                    bNeedSave = true;

                    Intent intSetup = new Intent(CalibManualActivity.this, itemfActivity.class);
                    intSetup.putExtra("itemName", getResources().getString(R.string.stored_rawNZero));
                    intSetup.putExtra("itemValue", nZero);
                    intSetup.putExtra("itemUnit", getResources().getString(R.string.calib_voltage_unit));
                    startActivityForResult(intSetup, 14);
                }
            }
        });

        // Negative zero voltage of channel 2.
        tvM4v2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (_mainSettings != null) {
                    bNeedSave = true;

                    Intent intSetup = new Intent(CalibManualActivity.this, itemfActivity.class);
                    intSetup.putExtra("itemName", getResources().getString(R.string.stored_rawNZero2));
                    intSetup.putExtra("itemValue", nZero2);
                    intSetup.putExtra("itemUnit", getResources().getString(R.string.calib_voltage_unit));
                    startActivityForResult(intSetup, 14);
                }
            }
        });

        // Convert the entered voltages back to raw values and send them to the sensor
        btStart.setOnClickListener(new View.OnClickListener() {
            // Stamps calDate and sends it, converts each voltage to raw with raw = v / grad +
            // raw0mv (the inverse of onCreate, truncated toward zero by the long cast), and sends
            // the values with the unit and nominal. Example: pMax 500, grad1 0.5, raw0mv1 200
            // gives rawFull 1200. It then returns RESULT_OK and finishes.
            public void onClick(View v) {

                bNeedSave = true;
                _mainSettings.calDate = MainActivity.Instance.date();
                MainActivity.Instance.sensorMessage("@|D:" + _mainSettings.calDate);

                // With direction 1 the negative voltages are not editable, so the negative side
                // mirrors the positive one around zero: negative zero equals pZero, and negative
                // full uses the voltage pZero - (pMax - pZero). Example: pZero 10, pMax 500 gives
                // -480.
                if (_mainSettings.direction == 1) {
                    _mainSettings.rawFull = (long) ((pMax / _mainSettings.grad1) + _mainSettings.raw0mv1);
                    _mainSettings.rawZero = (long) ((pZero / _mainSettings.grad1) + _mainSettings.raw0mv1);
                    _mainSettings.rawNFull = (long) (((pZero - (pMax - pZero)) / _mainSettings.grad1) + _mainSettings.raw0mv1);
                    _mainSettings.rawNZero = (long) ((pZero / _mainSettings.grad1) + _mainSettings.raw0mv1);
                    // Mirrors rawFull around rawNZero in raw counts, and this value is what gets
                    // sent as point 3. Example: rawNZero 220, rawFull 1200 gives -760.
                    long nfull = (_mainSettings.rawNZero - (_mainSettings.rawFull - _mainSettings.rawNZero));
                    // Points go out in the order zero, full, negative zero, negative full, then
                    // unit and nominal, each as "@<" plus a key and the value.
                    MainActivity.Instance.sensorMessage("@<0:" + _mainSettings.rawZero);
                    MainActivity.Instance.sensorMessage("@<1:" + _mainSettings.rawFull);
                    MainActivity.Instance.sensorMessage("@<2:" + _mainSettings.rawNZero);
                    MainActivity.Instance.sensorMessage("@<3:" + nfull);
                    MainActivity.Instance.sensorMessage("@<C:" + _mainSettings.calUnit);
                    MainActivity.Instance.sensorMessage("@<N:" + _mainSettings.calNominal);
                } else {
                    _mainSettings.rawFull = (long) ((pMax / _mainSettings.grad1) + _mainSettings.raw0mv1);
                    _mainSettings.rawZero = (long) ((pZero / _mainSettings.grad1) + _mainSettings.raw0mv1);
                    _mainSettings.rawNFull = (long) ((nMax / _mainSettings.grad1) + _mainSettings.raw0mv1);
                    _mainSettings.rawNZero = (long) ((nZero / _mainSettings.grad1) + _mainSettings.raw0mv1);
                    MainActivity.Instance.sensorMessage("@<0:" + _mainSettings.rawZero);
                    MainActivity.Instance.sensorMessage("@<1:" + _mainSettings.rawFull);
                    MainActivity.Instance.sensorMessage("@<2:" + _mainSettings.rawNZero);
                    MainActivity.Instance.sensorMessage("@<3:" + _mainSettings.rawNFull);
                    MainActivity.Instance.sensorMessage("@<C:" + _mainSettings.calUnit);
                    MainActivity.Instance.sensorMessage("@<N:" + _mainSettings.calNominal);
                }

                // Channel 2 is sent only when chanel is "2", using the "@>" prefix and its own
                // offset and slope.
                if (_mainSettings.chanel.equals("2")) {
                    if (_mainSettings.direction2 == 1) {
                        _mainSettings.rawFull2 = (long) ((pMax2 / _mainSettings.grad2) + _mainSettings.raw0mv2);
                        _mainSettings.rawZero2 = (long) ((pZero2 / _mainSettings.grad2) + _mainSettings.raw0mv2);
                        _mainSettings.rawNFull2 = (long) (((pZero2 - (pMax2 - pZero2)) / _mainSettings.grad2) + _mainSettings.raw0mv2);
                        _mainSettings.rawNZero2 = (long) ((pZero2 / _mainSettings.grad2) + _mainSettings.raw0mv2);
                        long nfull2 = (_mainSettings.rawNZero2 - (_mainSettings.rawFull2 - _mainSettings.rawNZero2));
                        MainActivity.Instance.sensorMessage("@>0:" + _mainSettings.rawZero2);
                        MainActivity.Instance.sensorMessage("@>1:" + _mainSettings.rawFull2);
                        MainActivity.Instance.sensorMessage("@>2:" + _mainSettings.rawNZero2);
                        MainActivity.Instance.sensorMessage("@>3:" + nfull2);
                        MainActivity.Instance.sensorMessage("@>C:" + _mainSettings.calUnit2);
                        MainActivity.Instance.sensorMessage("@>N:" + _mainSettings.calNominal2);
                    } else {
                        _mainSettings.rawFull2 = (long) ((pMax2 / _mainSettings.grad2) + _mainSettings.raw0mv2);
                        _mainSettings.rawZero2 = (long) ((pZero2 / _mainSettings.grad2) + _mainSettings.raw0mv2);
                        _mainSettings.rawNFull2 = (long) ((nMax2 / _mainSettings.grad2) + _mainSettings.raw0mv2);
                        _mainSettings.rawNZero2 = (long) ((nZero2 / _mainSettings.grad2) + _mainSettings.raw0mv2);
                        MainActivity.Instance.sensorMessage("@>0:" + _mainSettings.rawZero2);
                        MainActivity.Instance.sensorMessage("@>1:" + _mainSettings.rawFull2);
                        MainActivity.Instance.sensorMessage("@>2:" + _mainSettings.rawNZero2);
                        MainActivity.Instance.sensorMessage("@>3:" + _mainSettings.rawNFull2);
                        MainActivity.Instance.sensorMessage("@>C:" + _mainSettings.calUnit2);
                        MainActivity.Instance.sensorMessage("@>N:" + _mainSettings.calNominal2);
                    }
                }

                // Setting bNeedSave above means onStop, which runs after finish, writes the new
                // raw values to storage.
                Intent retIntent = new Intent();
                setResult(RESULT_OK, retIntent);
                finish();
            }
        });

        // Hands cmHandler to ctTh so forwarded sensor messages reach this screen; skipped when
        // either object is missing.
        if (MainActivity.Instance != null) {
            if (MainActivity.Instance.ctTh != null) {
                MainActivity.Instance.ctTh.passForward(cmHandler);
            }
        }

        if (_mainSettings != null) {
            showMainSettings();
        }
    }

    /**
     * Writes the settings under their address only when something was edited, then clears the flag
     * so a later stop does not save again.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (bNeedSave) {
            _mainSettings.SaveSettings(_mainSettings.address);
            bNeedSave = false;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        finish();
    }

    /**
     * The first call after bSpinEnabled was cleared only re-enables handling; later calls with a
     * new unit send it to the sensor, set both the calibration and check units, recompute the
     * conversion and resend the nominal, then redraw. Redrawing clears bSpinEnabled again, so the
     * callback that follows the adapter reload is swallowed too.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
        if (bSpinEnabled) {
            if (parent.equals(_spinner53)) {
                String unit = parent.getItemAtPosition(position).toString();
                // Reselecting the same unit does nothing, which avoids resending unchanged values.
                if (!unit.equals(_lastUnit)) {
                    _lastUnit = unit;
                    if (_mainSettings != null) {
                        bNeedSave = true;
                        MainActivity.Instance.sensorMessage("@<C:" + unit);
                        _mainSettings.calUnit = unit;
                        _mainSettings.chkUnit = unit;
                        _mainSettings.convertCalib();
                        // The nominal is sent after convertCalib so it reflects the newly chosen
                        // unit.
                        MainActivity.Instance.sensorMessage("@<N:" + _mainSettings.calNominal);
                        showMainSettings();
                    }

                    // Moves focus to the Start button after a channel 1 unit change.
                    final Button btZ = (Button) findViewById(R.id.buttonCStart);
                    btZ.requestFocus();
                }
            }

            // Channel 2 uses convertCalib2 and the "@>" prefix and does not move focus.
            if (parent.equals(_spinner253)) {
                String unit = parent.getItemAtPosition(position).toString();
                if (!unit.equals(_lastUnit2)) {
                    _lastUnit2 = unit;
                    if (_mainSettings != null) {
                        bNeedSave = true;
                        MainActivity.Instance.sensorMessage("@>C:" + unit);
                        _mainSettings.calUnit2 = unit;
                        _mainSettings.chkUnit2 = unit;
                        _mainSettings.convertCalib2();
                        MainActivity.Instance.sensorMessage("@>N:" + _mainSettings.calNominal2);
                        showMainSettings();
                    }
                }
            }
        } else {
            bSpinEnabled = true;
        }
    }

    /**
     * Required by the listener interface; clearing a selection needs no action.
     */
    public void onNothingSelected(AdapterView<?> parent) {

    }

    /**
     * Routes results from the editors: request 14 carries a voltage, request 4 a nominal load, and
     * requests 1 and 2 are accepted and ignored. Values arrive as strings, and any parse or null
     * failure is swallowed so the old value stays.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch (requestCode) {
            case 1:
            case 2: {

                break;
            }
            case 14: {
                if (RESULT_OK == resultCode) {
                    try {
                        // The item name is the resource string the listener sent, which is how a
                        // result is matched to its field.
                        String itemName = data.getStringExtra("itemName");
                        String itemValue = data.getStringExtra("itemValue");
                        if (_mainSettings != null) {
                            // A name matches at most one branch across the two chains; only the
                            // in-memory voltage changes, and settings are updated when Start is
                            // pressed.
                            if (itemName.equals(getResources().getString(R.string.stored_rawFull))) {
                                pMax = Float.parseFloat(itemValue);
                            } else if (itemName.equals(getResources().getString(R.string.stored_rawZero))) {
                                pZero = Float.parseFloat(itemValue);
                            } else if (itemName.equals(getResources().getString(R.string.stored_rawNFull))) {
                                nMax = Float.parseFloat(itemValue);
                            } else if (itemName.equals(getResources().getString(R.string.stored_rawNZero))) {
                                nZero = Float.parseFloat(itemValue);
                            }

                            if (itemName.equals(getResources().getString(R.string.stored_rawFull2))) {
                                pMax2 = Float.parseFloat(itemValue);
                            } else if (itemName.equals(getResources().getString(R.string.stored_rawZero2))) {
                                pZero2 = Float.parseFloat(itemValue);
                            } else if (itemName.equals(getResources().getString(R.string.stored_rawNFull2))) {
                                nMax2 = Float.parseFloat(itemValue);
                            } else if (itemName.equals(getResources().getString(R.string.stored_rawNZero2))) {
                                nZero2 = Float.parseFloat(itemValue);
                            }
                            // Redraws so the new voltage appears at once.
                            showMainSettings();
                        }
                    } catch (Exception e) {
                        dummyCatch();
                    }
                }
                break;
            }
            // The entered nominal is in display units; dividing by calConv stores it in the
            // settings units, and the value is also sent to the sensor right away.
            case 4:
                if (RESULT_OK == resultCode) {
                    try {
                        String itemName = data.getStringExtra("itemName");
                        String itemValue = data.getStringExtra("itemValue");
                        if (itemName.equals(getResources().getString(R.string.calib_load))) {
                            Float fVal = Float.parseFloat(itemValue);
                            // Example: entering 500 with calConv 10 stores calNominal 50.
                            _mainSettings.calNominal = fVal / _mainSettings.calConv;
                            MainActivity.Instance.sensorMessage("@<N:" + _mainSettings.calNominal);
                        }
                        if (itemName.equals(getResources().getString(R.string.calib_load2))) {
                            bNeedSave = true;
                            Float fVal = Float.parseFloat(itemValue);
                            _mainSettings.calNominal2 = fVal / _mainSettings.calConv2;
                            MainActivity.Instance.sensorMessage("@>N:" + _mainSettings.calNominal2);
                        }
                        showMainSettings();
                    } catch (Exception e) {
                        dummyCatch();
                    }
                }
                break;

        }
    }

    /**
     * Redraws everything from the settings and the in-memory voltages: range header, voltage
     * fields, which negative fields are usable, unit spinners and nominal loads. It clears
     * bSpinEnabled first because reloading the spinner adapters below raises a selection callback.
     */
    private void showMainSettings() {
        bSpinEnabled = false;
        if (_mainSettings != null) {
            TextView tv;
            if (bRangeNative) {
                tv = (TextView) findViewById(R.id.textViewCV01);
                tv.setText(formatter.format(_mainSettings.natRange) + " " + _mainSettings.natUnit);
                tv = (TextView) findViewById(R.id.textViewCU01);
                tv.setText(formatter.format(_mainSettings.natRange2) + " " + _mainSettings.natUnit2);
            } else {
                tv = (TextView) findViewById(R.id.textViewCV01);
                tv.setText(formatter.format(_mainSettings.dispRange) + " " + _mainSettings.dispUnit);
                tv = (TextView) findViewById(R.id.textViewCU01);
                tv.setText(formatter.format(_mainSettings.dispRange2) + " " + _mainSettings.dispUnit2);
            }

            // Rebuilt on each redraw from the voltage unit string.
            df = Utils.displayFormat(0.0f, 0.0f, MainActivity.Instance.getResources().getString(R.string.calib_voltage_unit));

            tv = (TextView) findViewById(R.id.textViewCMV1);
            tv.setText(df.format(pMax));
            tv = (TextView) findViewById(R.id.textViewCMV2);
            tv.setText(df.format(pZero));

            // Two-channel layout: each channel's negative fields are greyed when that channel's
            // direction is 1, otherwise shown in blue for channel 1 and green for channel 2.
            if (_mainSettings.chanel.equals("2")) {
                tv = (TextView) findViewById(R.id.textViewCMV21);
                tv.setText(df.format(pMax2));
                tv = (TextView) findViewById(R.id.textViewCMV22);
                tv.setText(df.format(pZero2));

                if (_mainSettings.direction == 1) {
                    tv = (TextView) findViewById(R.id.textViewCMV3);
                    tv.setEnabled(false);
                    tv.setBackgroundColor(Color.GRAY);
                    tv = (TextView) findViewById(R.id.textViewCMV4);
                    tv.setEnabled(false);
                    tv.setBackgroundColor(Color.GRAY);
                } else {
                    tv = (TextView) findViewById(R.id.textViewCMV3);
                    tv.setText(df.format(nMax));
                    tv.setBackgroundColor(ContextCompat.getColor(this, android.R.color.holo_blue_light));
                    tv = (TextView) findViewById(R.id.textViewCMV4);
                    tv.setText(df.format(nZero));
                    tv.setBackgroundColor(ContextCompat.getColor(this, android.R.color.holo_blue_light));
                }

                if (_mainSettings.direction2 == 1) {
                    tv = (TextView) findViewById(R.id.textViewCMV23);
                    tv.setEnabled(false);
                    tv.setBackgroundColor(Color.GRAY);
                    tv = (TextView) findViewById(R.id.textViewCMV24);
                    tv.setEnabled(false);
                    tv.setBackgroundColor(Color.GRAY);
                } else {
                    tv = (TextView) findViewById(R.id.textViewCMV23);
                    tv.setText(df.format(nMax2));
                    tv.setBackgroundColor(ContextCompat.getColor(this, android.R.color.holo_green_light));
                    tv = (TextView) findViewById(R.id.textViewCMV24);
                    tv.setText(df.format(nZero2));
                    tv.setBackgroundColor(ContextCompat.getColor(this, android.R.color.holo_green_light));
                }
            } else {
                // Single-channel layout: channel 2 positive fields are greyed, and channel 2
                // negative fields follow channel 1's direction.
                tv = (TextView) findViewById(R.id.textViewCMV21);
                tv.setEnabled(false);
                tv.setBackgroundColor(Color.GRAY);
                tv = (TextView) findViewById(R.id.textViewCMV22);
                tv.setEnabled(false);
                tv.setBackgroundColor(Color.GRAY);

                if (_mainSettings.direction == 1) {
                    tv = (TextView) findViewById(R.id.textViewCMV3);
                    tv.setEnabled(false);
                    tv.setBackgroundColor(Color.GRAY);
                    tv = (TextView) findViewById(R.id.textViewCMV4);
                    tv.setEnabled(false);
                    tv.setBackgroundColor(Color.GRAY);

                    tv = (TextView) findViewById(R.id.textViewCMV23);
                    tv.setEnabled(false);
                    tv.setBackgroundColor(Color.GRAY);
                    tv = (TextView) findViewById(R.id.textViewCMV24);
                    tv.setEnabled(false);
                    tv.setBackgroundColor(Color.GRAY);
                } else {
                    tv = (TextView) findViewById(R.id.textViewCMV3);
                    tv.setText(df.format(nMax));
                    tv.setBackgroundColor(ContextCompat.getColor(this, android.R.color.holo_blue_light));
                    tv = (TextView) findViewById(R.id.textViewCMV4);
                    tv.setText(df.format(nZero));
                    tv.setBackgroundColor(ContextCompat.getColor(this, android.R.color.holo_blue_light));

                    tv = (TextView) findViewById(R.id.textViewCMV23);
                    tv.setText(df.format(nMax2));
                    tv.setBackgroundColor(ContextCompat.getColor(this, android.R.color.holo_blue_light));
                    tv = (TextView) findViewById(R.id.textViewCMV24);
                    tv.setText(df.format(nZero2));
                    tv.setBackgroundColor(ContextCompat.getColor(this, android.R.color.holo_blue_light));
                }
            }

            ArrayAdapter<CharSequence> adapter53 = null;
            Spinner sp = (Spinner) findViewById(R.id.spinnerCV03);

            // The cell type letter picks the unit list; any other value leaves the adapter null
            // and the spinner as it was.
            switch (_mainSettings.cellType) {
                case "F":
                    adapter53 = ArrayAdapter.createFromResource(this, R.array.force_array, android.R.layout.simple_spinner_item);
                    break;
                case "M":
                    adapter53 = ArrayAdapter.createFromResource(this, R.array.torque_array, android.R.layout.simple_spinner_item);
                    break;
                case "P":
                    adapter53 = ArrayAdapter.createFromResource(this, R.array.pressure_array, android.R.layout.simple_spinner_item);
                    break;
                case "H":
                    adapter53 = ArrayAdapter.createFromResource(this, R.array.displacement_array, android.R.layout.simple_spinner_item);
                    break;
            }

            if (adapter53 != null) {
                adapter53.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                sp.setAdapter(adapter53);
                // Selects the stored calibration unit in the freshly loaded list.
                int spinnerPosition = adapter53.getPosition(_mainSettings.calUnit);
                sp.setSelection(spinnerPosition);
            }

            ArrayAdapter<CharSequence> adapter253 = null;
            sp = (Spinner) findViewById(R.id.spinnerCV203);

            // Channel 2 spinner follows cellType2 in the same way.
            switch (_mainSettings.cellType2) {
                case "F":
                    adapter253 = ArrayAdapter.createFromResource(this, R.array.force_array, android.R.layout.simple_spinner_item);
                    break;
                case "M":
                    adapter253 = ArrayAdapter.createFromResource(this, R.array.torque_array, android.R.layout.simple_spinner_item);
                    break;
                case "P":
                    adapter253 = ArrayAdapter.createFromResource(this, R.array.pressure_array, android.R.layout.simple_spinner_item);
                    break;
                case "H":
                    adapter253 = ArrayAdapter.createFromResource(this, R.array.displacement_array, android.R.layout.simple_spinner_item);
                    break;
            }

            if (adapter253 != null) {
                adapter253.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                sp.setAdapter(adapter253);
                int spinnerPosition = adapter253.getPosition(_mainSettings.calUnit2);
                sp.setSelection(spinnerPosition);
            }

            tv = (TextView) findViewById(R.id.textViewCV05);
            // The nominal is shown in display units, the same value the editor receives.
            Float fv = _mainSettings.calNominal * _mainSettings.calConv;
            tv.setText(formatter.format(fv));
            tv = (TextView) findViewById(R.id.textViewCV205);
            fv = _mainSettings.calNominal2 * _mainSettings.calConv2;
            tv.setText(formatter.format(fv));
        }
    }

    /**
     * Called from the handler, so the view update is posted to the UI thread; the channel 2
     * reading is blanked unless chanel is "2".
     */
    private void showMeasuredValue( final int iVal, final int iVal2) {

        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                TextView tvR = (TextView) findViewById(R.id.textViewCV08);
                TextView tvR2 = (TextView) findViewById(R.id.textViewCV208);
                tvR.setText(getString(R.string.intFormat, iVal));
                if (_mainSettings.chanel.equals("2")) {
                    tvR2.setText(getString(R.string.intFormat, iVal2));
                } else {
                    tvR2.setText("");
                }
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_calib, menu);
        return true;
    }

    /**
     * Empty target for catch blocks that ignore the failure.
     */
    void dummyCatch() { }
    
	/**
	 * Static with a weak reference, so a pending message does not keep a destroyed activity alive;
	 * messages are dropped once the activity is gone, and only what == 3 is handled.
	 */
	private static class MyHandler extends Handler {
		private final WeakReference<CalibManualActivity> mActivity;
		
		MyHandler(CalibManualActivity activity) {
			mActivity = new WeakReference<>(activity);
		}
		
		@Override
		public synchronized void handleMessage(Message msg) {
			// The entry polled from q is never parsed; only its being non-null allows a sample to
			// be processed, while the text itself comes from msg.obj.
			String readMessage = null;
            // Left at 0 for the channel a message does not carry, so that channel's sum is
            // unchanged.
            Short shPar = 0;
            Short shPar2 = 0;

			CalibManualActivity activity = mActivity.get();
			if (activity != null) {
				switch (msg.what) {
					case 3: {
						try {
							// Holds the lock returned by MainActivity.getQueueLock() while polling the
							// shared queue and updating the settings. Any other code touching the
							// queue or the settings must use the same lock.
							synchronized (MainActivity.getQueueLock()) {
								String tmpMessage = (String) msg.obj;
								try {
									readMessage = q.poll();
								} catch (Exception e) {
									Log.d("cHandler", e.toString());
								}
								
								// "@" messages carry settings values reported by the sensor
								if (tmpMessage.startsWith("@")) {
									// Needs at least one character after the four-character prefix
									// such as "@<0:", which is cut off to leave the value.
									if (4 < tmpMessage.length()) {
										String sPar = tmpMessage.substring(4);
										if (tmpMessage.startsWith("@<0:")) {
											// Raw points arrive as hex and are narrowed to int
											// before widening to long. Example: "@<1:4B0" gives
											// 1200, and "FFFFFFFF" becomes -1.
											Long lPar = Long.parseLong(sPar, 16);
											int iPar = lPar.intValue();
											_mainSettings.rawZero = (long) iPar;
										} else if (tmpMessage.startsWith("@<1:")) {
											Long lPar = Long.parseLong(sPar, 16);
											int iPar = lPar.intValue();
											_mainSettings.rawFull = (long) iPar;
										} else if (tmpMessage.startsWith("@<2:")) {
											Long lPar = Long.parseLong(sPar, 16);
											int iPar = lPar.intValue();
											_mainSettings.rawNZero = (long) iPar;
										} else if (tmpMessage.startsWith("@<3:")) {
											Long lPar = Long.parseLong(sPar, 16);
											int iPar = lPar.intValue();
											_mainSettings.rawNFull = (long) iPar;
										} else if (tmpMessage.startsWith("@<C:")) {
											// A unit change is followed by convertCalib so calConv
											// matches the new unit before a nominal is divided by
											// it.
											_mainSettings.calUnit = sPar;
											_mainSettings.convertCalib();
										} else if (tmpMessage.startsWith("@<N:")) {
											// The sensor reports the nominal in display units;
											// dividing by calConv converts it back as in
											// onActivityResult.
											Float fPar = Float.parseFloat(sPar);
											_mainSettings.calNominal = fPar / _mainSettings.calConv;
										} else if (tmpMessage.startsWith("@>0:")) {
											Long lPar = Long.parseLong(sPar, 16);
											int iPar = lPar.intValue();
											_mainSettings.rawZero2 = (long) iPar;
										} else if (tmpMessage.startsWith("@>1:")) {
											Long lPar = Long.parseLong(sPar, 16);
											int iPar = lPar.intValue();
											_mainSettings.rawFull2 = (long) iPar;
										} else if (tmpMessage.startsWith("@>2:")) {
											Long lPar = Long.parseLong(sPar, 16);
											int iPar = lPar.intValue();
											_mainSettings.rawNZero2 = (long) iPar;
										} else if (tmpMessage.startsWith("@>3:")) {
											Long lPar = Long.parseLong(sPar, 16);
											int iPar = lPar.intValue();
											_mainSettings.rawNFull2 = (long) iPar;
										} else if (tmpMessage.startsWith("@>C:")) {
											_mainSettings.calUnit2 = sPar;
											_mainSettings.convertCalib2();
										} else if (tmpMessage.startsWith("@>N:")) {
											Float fPar = Float.parseFloat(sPar);
											_mainSettings.calNominal2 = fPar / _mainSettings.calConv2;
										}
									}

									// "@!" refreshes the derived values and redraws the screen
									// with the values received so far.
									if (tmpMessage.startsWith("@!")) {
										_mainSettings.convertCheck();
										_mainSettings.convertCalib();
										activity.showMainSettings();
									}
								}
								
								// Samples start with "<" for channel 1 or ">" for channel 2,
								// followed by hex that is narrowed to a signed 16-bit short.
								// Example: "<FFFE" gives 65534, which becomes -2.
								if (readMessage != null) {
									if (!tmpMessage.startsWith("@")) {
										try {
											String sPar = tmpMessage.substring(1);

									        if (tmpMessage.startsWith("<")) {
									            Long lPar = Long.parseLong(sPar, 16);
									            int iPar = lPar.intValue();
									            shPar = (short) iPar;
									        } else if (tmpMessage.startsWith(">")) {
									            Long lPar = Long.parseLong(sPar, 16);
									            int iPar = lPar.intValue();
									            shPar2 = (short) iPar;
									        }

									        // Average 24 raw samples before showing a value
									        if (avgCnt < 24) {
									            iAvg += shPar;
												if (MainActivity.Instance._mainSettings.chanel.equals("2")) {
									            	iAvg2 += shPar2;
												}
												avgCnt++;
									        } else {
												if (MainActivity.Instance._mainSettings.chanel.equals("2")) {
									            	// In two-channel mode each sum is divided by avgCnt
									            	// / 2, which is 12 after 24 messages.
									            	iAvg = (iAvg / (avgCnt / 2));
									            	iAvg2 = (iAvg2 / (avgCnt / 2));
													avgCnt = 0;
												} else {
									            	iAvg = (iAvg / avgCnt);
									            	avgCnt = 0;
												}

									            // With rawFull 0 only the raw average is shown;
									            // otherwise both averages also go to
									            // ModeManager.Instance.calculateValue and
									            // calculateValue2 first.
									            if (_mainSettings != null) {
									                if (_mainSettings.rawFull == 0) {
									                    activity.showMeasuredValue(iAvg, iAvg2);
									                } else {
									                	ModeManager.Instance.calculateValue(iAvg);
														ModeManager.Instance.calculateValue2(iAvg2);
									                	activity.showMeasuredValue(iAvg, iAvg2);
									                }
									            }
									            
									            // Starts the next averaging window from zero.
									            iAvg = 0;
												iAvg2 = 0;
												avgCnt = 0;
									        }
										} catch (Exception ex) {
											activity.dummyCatch();
										}
									}
								}
							}
						} catch (Exception e) {
							// Any failure in handling the message is logged and the message is
							// dropped.
							Log.d("cHandler", e.toString());
						}
					}
					break;
				}
			}
		}
	}
}
