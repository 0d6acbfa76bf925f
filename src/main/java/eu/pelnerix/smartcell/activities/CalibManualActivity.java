/*
 * Manual calibration screen for a cell with one or two channels. It turns each channel's stored
 * raw counts into values in the calibration voltage unit, lets the user edit those values, the
 * calibration unit and the nominal load, and on Start converts the values back to raw counts and
 * sends them to the sensor. onCreate derives the eight static working values, onResume wires the
 * click handlers and registers cmHandler with the reading thread, and showMainSettings repaints
 * every field. Edits come back through onActivityResult. MyHandler applies '@' replies to the
 * shared settings and averages plain readings for display, and bNeedSave makes onStop persist any
 * change.
 */
package eu.pelnerix.smartcell.activities;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import eu.pelnerix.smartcell.R;
import eu.pelnerix.smartcell.connection.ble.BLEMessage;
import eu.pelnerix.smartcell.modemanager.ModeManager;
import eu.pelnerix.smartcell.utils.CellSettings;
import eu.pelnerix.smartcell.utils.Channel;
import eu.pelnerix.smartcell.utils.Utils;

import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Locale;
import java.util.Queue;

/**
 * Serves as the item-selected listener for both unit spinners and as the ICalibActivity whose
 * showMeasuredValue receives averaged readings from MyHandler.
 */
public class CalibManualActivity extends AppCompatActivity implements AdapterView.OnItemSelectedListener, ICalibActivity
{
    /**
     * Static so the static MyHandler can reach it. It is taken from
     * MainActivity.Instance.getMainSettings() in onCreate, and edits made through it are written
     * to its address only by SaveSettings in onStop.
     */
    private static CellSettings _mainSettings;
    private Spinner _unitSpinner;
    private Spinner _unitSpinner2;
    /**
     * Last unit chosen by the user on each spinner; a selection equal to it sends nothing to the
     * sensor.
     */
    private String _lastUnit = "";
    private String _lastUnit2 = "";
    /**
     * Set to MainActivity.q in onCreate. MyHandler polls one entry per incoming line under
     * MainActivity.getQueueLock(), and plain readings are averaged only when that poll returned a
     * non-null entry.
     */
    private static Queue<String> responseQueue;
    /**
     * Running sums and sample count for the live reading display, shared through static state with
     * MyHandler; reset in onResume and after each completed average.
     */
    private static int iAvg = 0;
    private static int iAvg2 = 0;
    private static int avgCnt = 0;
    /**
     * Chooses whether the range labels show natRange/natUnit (true) or dispRange/dispUnit (false);
     * flipped by tapping the range label and read again by showMainSettings.
     */
    private boolean bRangeNative = true;
    /**
     * Set by any edit, unit change or Start press; onStop saves the settings only while it is
     * true.
     */
    private boolean bNeedSave = false;
    /**
     * While false, the next onItemSelected callback for that spinner only sets the flag back to
     * true and sends nothing, so selections made by code are not taken as user picks.
     */
    private boolean bSpinEnabled = false;
    private boolean bSpinEnabled2 = false;
    /**
     * Working copy of channel 0's four calibration points (positive full, positive zero, negative
     * full, negative zero) in the calibration voltage unit; the *2 set is channel 1. Edits change
     * only these, and the Start button converts them back into the channel's raw fields. Being
     * static, they outlive an instance, but onCreate recomputes all eight.
     */
    private static Float pMax = 0.0f;
    private static Float pZero = 0.0f;
    private static Float nMax = 0.0f;
    private static Float nZero = 0.0f;
    private static Float pMax2 = 0.0f;
    private static Float pZero2 = 0.0f;
    private static Float nMax2 = 0.0f;
    private static Float nZero2 = 0.0f;
    /**
     * Formatter for the voltage values, built by Utils.displayFormat in onCreate and rebuilt on
     * every showMainSettings call.
     */
    private DecimalFormat df = null;
    /**
     * Locale.US keeps a decimal point regardless of device locale, so 1234.5 is shown as
     * "1,234.5".
     */
    NumberFormat formatter = NumberFormat.getInstance(Locale.US);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_calib_manual);
        bSpinEnabled = false;
        bSpinEnabled2 = false;
        df = Utils.displayFormat(0.0f, 0.0f, getResources().getString(R.string.calib_voltage_unit));
        _unitSpinner = findViewById(R.id.spinnerCV03);
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.force_array, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        _unitSpinner.setAdapter(adapter);
        _unitSpinner.setOnItemSelectedListener(this);
        _unitSpinner2 = findViewById(R.id.spinnerCV203);
        ArrayAdapter<CharSequence> adapter2 = ArrayAdapter.createFromResource(this, R.array.force_array, android.R.layout.simple_spinner_item);
        adapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        _unitSpinner2.setAdapter(adapter2);
        _unitSpinner2.setOnItemSelectedListener(this);
        responseQueue = MainActivity.q;
        _mainSettings = MainActivity.Instance.getMainSettings();
        MainActivity.Instance.getBleConnectionService().setActivity(this);
        // With maxmv1 equal to 0 a value is raw / volt1, otherwise (raw - raw0mv1) * grad1.
        // Example: rawFull 50000 with volt1 10000 gives pMax 5.0; with maxmv1 set, rawFull 50000,
        // raw0mv1 1000 and grad1 0.0001 give 4.9. The Start button applies the inverse of the same
        // branch. The division is done in float, so a volt1 of 0 yields Infinity or NaN rather
        // than an exception.
        if (_mainSettings.channels.get(0).maxmv1 == 0.0f) {
            pMax = (float)_mainSettings.channels.get(0).rawFull / _mainSettings.channels.get(0).volt1;
            pZero = (float)_mainSettings.channels.get(0).rawZero / _mainSettings.channels.get(0).volt1;
            nMax = (float)_mainSettings.channels.get(0).rawNFull / _mainSettings.channels.get(0).volt1;
            nZero = (float)_mainSettings.channels.get(0).rawNZero / _mainSettings.channels.get(0).volt1;
        }
        else {
            pMax = (float)(_mainSettings.channels.get(0).rawFull - _mainSettings.channels.get(0).raw0mv1) * _mainSettings.channels.get(0).grad1;
            pZero = (float)(_mainSettings.channels.get(0).rawZero - _mainSettings.channels.get(0).raw0mv1) * _mainSettings.channels.get(0).grad1;
            nMax = (float)(_mainSettings.channels.get(0).rawNFull - _mainSettings.channels.get(0).raw0mv1) * _mainSettings.channels.get(0).grad1;
            nZero = (float)(_mainSettings.channels.get(0).rawNZero - _mainSettings.channels.get(0).raw0mv1) * _mainSettings.channels.get(0).grad1;
        }
        // Same two-way derivation for channel 1 into the *2 fields.
        if (_mainSettings.channels.get(1).maxmv1 == 0.0f) {
            pMax2 = (float)_mainSettings.channels.get(1).rawFull / _mainSettings.channels.get(1).volt1;
            pZero2 = (float)_mainSettings.channels.get(1).rawZero / _mainSettings.channels.get(1).volt1;
            nMax2 = (float)_mainSettings.channels.get(1).rawNFull / _mainSettings.channels.get(1).volt1;
            nZero2 = (float)_mainSettings.channels.get(1).rawNZero / _mainSettings.channels.get(1).volt1;
        }
        else {
            pMax2 = (float)(_mainSettings.channels.get(1).rawFull - _mainSettings.channels.get(1).raw0mv1) * _mainSettings.channels.get(1).grad1;
            pZero2 = (float)(_mainSettings.channels.get(1).rawZero - _mainSettings.channels.get(1).raw0mv1) * _mainSettings.channels.get(1).grad1;
            nMax2 = (float)(_mainSettings.channels.get(1).rawNFull - _mainSettings.channels.get(1).raw0mv1) * _mainSettings.channels.get(1).grad1;
            nZero2 = (float)(_mainSettings.channels.get(1).rawNZero - _mainSettings.channels.get(1).raw0mv1) * _mainSettings.channels.get(1).grad1;
        }
    }

    @Override
    protected void onResume()
    {
        // Each resume clears the averaging state and the spinner flags, rewires every click
        // listener, registers cmHandler with the reading thread and repaints.
        super.onResume();
        iAvg = 0;
        iAvg2 = 0;
        avgCnt = 0;
        bSpinEnabled = false;
        bSpinEnabled2 = false;
        // Runs channel 0's convertCheck and convertCalib before showMainSettings reads its values;
        // only channel 0 is processed here.
        if (_mainSettings != null)
        {
            _mainSettings.channels.get(0).convertCheck();
            _mainSettings.channels.get(0).convertCalib();
        }
        final TextView textViewRange01 = findViewById(R.id.textViewCT01);
        final TextView textViewRange02 = findViewById(R.id.textViewCV05);
        final TextView textViewRange21 = findViewById(R.id.textViewCV205);
        final TextView textViewMV1 = findViewById(R.id.textViewCMV1);
        final TextView textViewMV2 = findViewById(R.id.textViewCMV2);
        final TextView textViewMV3 = findViewById(R.id.textViewCMV3);
        final TextView textViewMV4 = findViewById(R.id.textViewCMV4);
        final TextView textViewMV21 = findViewById(R.id.textViewCMV21);
        final TextView textViewMV22 = findViewById(R.id.textViewCMV22);
        final TextView textViewMV23 = findViewById(R.id.textViewCMV23);
        final TextView textViewMV24 = findViewById(R.id.textViewCMV24);
        final Button buttonStart = findViewById(R.id.buttonCStart);
        // Flips bRangeNative and rewrites both range texts at once; showMainSettings reads the
        // same flag, so the choice holds across repaints within this instance.
        textViewRange01.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                final TextView textViewCV01 = findViewById(R.id.textViewCV01);
                final TextView textViewCU01 = findViewById(R.id.textViewCU01);
                bRangeNative = !bRangeNative;
                if (_mainSettings != null)
                {
                    if (bRangeNative) {
                        textViewCV01.setText(formatter.format(_mainSettings.channels.get(0).natRange) + " " + _mainSettings.channels.get(0).natUnit);
                        textViewCU01.setText(formatter.format(_mainSettings.channels.get(1).natRange) + " " + _mainSettings.channels.get(1).natUnit);
                    }
                    else {
                        textViewCV01.setText(formatter.format(_mainSettings.channels.get(0).dispRange) + " " + _mainSettings.channels.get(0).dispUnit);
                        textViewCU01.setText(formatter.format(_mainSettings.channels.get(1).dispRange) + " " + _mainSettings.channels.get(1).dispUnit);
                    }
                }
            }
        });
        // Opens itemcActivity with the nominal load shown as calNominal * calConv in calUnit;
        // request code 4 routes the answer to onActivityResult, which divides by calConv again.
        // bNeedSave is set on opening, so even a cancelled edit leads to a save in onStop.
        textViewRange02.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v)
            {
                if (_mainSettings != null)
                {
                    bNeedSave = true;
                    Intent intent = new Intent(CalibManualActivity.this, itemcActivity.class);
                    intent.putExtra("itemName", getResources().getString(R.string.calib_load));
                    intent.putExtra("itemValue", _mainSettings.channels.get(0).calNominal * _mainSettings.channels.get(0).calConv);
                    intent.putExtra("itemUnit", _mainSettings.channels.get(0).calUnit);
                    startActivityForResult(intent, 4);
                }
            }
        });
        // Channel 1 version; it shares request code 4, so the itemName calib_load2 is what lets
        // onActivityResult tell the two channels apart.
        textViewRange21.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v)
            {
                if (_mainSettings != null)
                {
                    bNeedSave = true;
                    Intent intent = new Intent(CalibManualActivity.this, itemcActivity.class);
                    intent.putExtra("itemName", getResources().getString(R.string.calib_load2));
                    intent.putExtra("itemValue", _mainSettings.channels.get(1).calNominal * _mainSettings.channels.get(1).calConv);
                    intent.putExtra("itemUnit", _mainSettings.channels.get(1).calUnit);
                    startActivityForResult(intent, 4);
                }
            }
        });
        // Each of the eight voltage fields opens itemfActivity with its current static value and
        // its own itemName string under request code 14. onActivityResult picks the target field
        // by comparing itemName with these same string resources, so every name must stay
        // distinct.
        textViewMV1.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v)
            {
                if (_mainSettings != null)
                {
                    bNeedSave = true;
                    Intent intent = new Intent(CalibManualActivity.this, itemfActivity.class);
                    intent.putExtra("itemName", getResources().getString(R.string.stored_rawFull));
                    intent.putExtra("itemValue", pMax);
                    intent.putExtra("itemUnit", getResources().getString(R.string.calib_voltage_unit));
                    startActivityForResult(intent, 14);
                }
            }
        });
        textViewMV21.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v)
            {
                if (_mainSettings != null)
                {
                    bNeedSave = true;
                    Intent intent = new Intent(CalibManualActivity.this, itemfActivity.class);
                    intent.putExtra("itemName", getResources().getString(R.string.stored_rawFull2));
                    intent.putExtra("itemValue", pMax2);
                    intent.putExtra("itemUnit", getResources().getString(R.string.calib_voltage_unit));
                    startActivityForResult(intent, 14);
                }
            }
        });
        textViewMV2.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v)
            {
                if (_mainSettings != null)
                {
                    bNeedSave = true;
                    Intent intent = new Intent(CalibManualActivity.this, itemfActivity.class);
                    intent.putExtra("itemName", getResources().getString(R.string.stored_rawZero));
                    intent.putExtra("itemValue", pZero);
                    intent.putExtra("itemUnit", getResources().getString(R.string.calib_voltage_unit));
                    startActivityForResult(intent, 14);
                }
            }
        });
        textViewMV22.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v)
            {
                if (_mainSettings != null)
                {
                    bNeedSave = true;
                    Intent intent = new Intent(CalibManualActivity.this, itemfActivity.class);
                    intent.putExtra("itemName", getResources().getString(R.string.stored_rawZero2));
                    intent.putExtra("itemValue", pZero2);
                    intent.putExtra("itemUnit", getResources().getString(R.string.calib_voltage_unit));
                    startActivityForResult(intent, 14);
                }
            }
        });
        // Negative-side fields; showMainSettings disables them when the channel's direction is 1,
        // because Start then derives those points from the positive ones.
        textViewMV3.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v)
            {
                if (_mainSettings != null)
                {
                    bNeedSave = true;
                    Intent intent = new Intent(CalibManualActivity.this, itemfActivity.class);
                    intent.putExtra("itemName", getResources().getString(R.string.stored_rawNFull));
                    intent.putExtra("itemValue", nMax);
                    intent.putExtra("itemUnit", getResources().getString(R.string.calib_voltage_unit));
                    startActivityForResult(intent, 14);
                }
            }
        });
        textViewMV23.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v)
            {
                if (_mainSettings != null)
                {
                    bNeedSave = true;
                    Intent intent = new Intent(CalibManualActivity.this, itemfActivity.class);
                    intent.putExtra("itemName", getResources().getString(R.string.stored_rawNFull2));
                    intent.putExtra("itemValue", nMax2);
                    intent.putExtra("itemUnit", getResources().getString(R.string.calib_voltage_unit));
                    startActivityForResult(intent, 14);
                }
            }
        });
        textViewMV4.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v)
            {
                if (_mainSettings != null)
                {
                    bNeedSave = true;
                    Intent intent = new Intent(CalibManualActivity.this, itemfActivity.class);
                    intent.putExtra("itemName", getResources().getString(R.string.stored_rawNZero));
                    intent.putExtra("itemValue", nZero);
                    intent.putExtra("itemUnit", getResources().getString(R.string.calib_voltage_unit));
                    startActivityForResult(intent, 14);
                }
            }
        });
        textViewMV24.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v)
            {
                if (_mainSettings != null)
                {
                    bNeedSave = true;
                    Intent intent = new Intent(CalibManualActivity.this, itemfActivity.class);
                    intent.putExtra("itemName", getResources().getString(R.string.stored_rawNZero2));
                    intent.putExtra("itemValue", nZero2);
                    intent.putExtra("itemUnit", getResources().getString(R.string.calib_voltage_unit));
                    startActivityForResult(intent, 14);
                }
            }
        });
        // Commits the calibration: stamps calDate and setDate, converts the eight static values
        // back to raw counts, sends them and finishes with RESULT_OK. Over BLE every command is
        // collected into one BLEMessage and sent once at the end; otherwise each goes out
        // immediately through sensorMessage. The finish leads to onStop, which saves because
        // bNeedSave is set here.
        buttonStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                bNeedSave = true;
                String dtStart = MainActivity.Instance.date();
                _mainSettings.calDate = dtStart;
                _mainSettings.setDate = dtStart;
                // An empty BLEMessage is still created when not connected because sendValues takes
                // it as a parameter; in that case it is never sent.
                BLEMessage bleMessage = new BLEMessage();
                if (MainActivity.Instance.isBleConnected) {
                    bleMessage = new BLEMessage()
                            .add("@{TC:" + MainActivity.Instance.date())
                            .add("@{TA:" + MainActivity.Instance.date());
                    // The second channel gets its own date entries with the '@}' prefix, mirroring
                    // '@{' for channel 0.
                    if (_mainSettings.channelCount == 2) {
                        bleMessage.add("@}TC:" + MainActivity.Instance.date())
                                .add("@}TA:" + MainActivity.Instance.date());
                    }
                }
                else {
                    // Without BLE only these two date lines are sent, with no per-channel split.
                    MainActivity.Instance.sensorMessage("@|D:" + MainActivity.Instance.date());
                    MainActivity.Instance.sensorMessage("@|L:" + MainActivity.Instance.date());
                }
                // With direction 1 only the positive points are used: negative full is mirrored
                // around zero as pZero - (pMax - pZero), and negative zero equals positive zero.
                // With volt1 10000, pZero 0.5 and pMax 5.0 this gives rawFull 50000, rawZero 5000,
                // rawNFull (0.5 - 4.5) * 10000 = -40000 and rawNZero 5000. The long casts truncate
                // toward zero.
                if (_mainSettings.channels.get(0).direction == 1) {
                    if (_mainSettings.channels.get(0).maxmv1 == 0.0f) {
                        _mainSettings.channels.get(0).rawFull = (long)(pMax * _mainSettings.channels.get(0).volt1);
                        _mainSettings.channels.get(0).rawZero = (long)(pZero * _mainSettings.channels.get(0).volt1);
                        _mainSettings.channels.get(0).rawNFull = (long)((pZero - (pMax - pZero)) * _mainSettings.channels.get(0).volt1);
                        _mainSettings.channels.get(0).rawNZero = (long)(pZero * _mainSettings.channels.get(0).volt1);
                    } else {
                        // Inverse of onCreate's grad1 branch, value / grad1 + raw0mv1: 4.9 /
                        // 0.0001 + 1000 gives about 50000, and float rounding can make the
                        // truncated count differ from the original by one.
                        _mainSettings.channels.get(0).rawFull = (long)(pMax / _mainSettings.channels.get(0).grad1 + _mainSettings.channels.get(0).raw0mv1);
                        _mainSettings.channels.get(0).rawZero = (long)(pZero / _mainSettings.channels.get(0).grad1 + _mainSettings.channels.get(0).raw0mv1);
                        _mainSettings.channels.get(0).rawNFull = (long)((pZero - (pMax - pZero)) / _mainSettings.channels.get(0).grad1 + _mainSettings.channels.get(0).raw0mv1);
                        _mainSettings.channels.get(0).rawNZero = (long)(pZero / _mainSettings.channels.get(0).grad1 + _mainSettings.channels.get(0).raw0mv1);
                    }
                } else {
                    // With any other direction all four points are converted independently from
                    // their own edited values.
                    if (_mainSettings.channels.get(0).maxmv1 == 0.0f) {
                        _mainSettings.channels.get(0).rawFull = (long)(pMax * _mainSettings.channels.get(0).volt1);
                        _mainSettings.channels.get(0).rawZero = (long)(pZero * _mainSettings.channels.get(0).volt1);
                        _mainSettings.channels.get(0).rawNFull = (long)(nMax * _mainSettings.channels.get(0).volt1);
                        _mainSettings.channels.get(0).rawNZero = (long)(nZero * _mainSettings.channels.get(0).volt1);
                    } else {
                        _mainSettings.channels.get(0).rawFull = (long)(pMax / _mainSettings.channels.get(0).grad1 + _mainSettings.channels.get(0).raw0mv1);
                        _mainSettings.channels.get(0).rawZero = (long)(pZero / _mainSettings.channels.get(0).grad1 + _mainSettings.channels.get(0).raw0mv1);
                        _mainSettings.channels.get(0).rawNFull = (long)(nMax / _mainSettings.channels.get(0).grad1 + _mainSettings.channels.get(0).raw0mv1);
                        _mainSettings.channels.get(0).rawNZero = (long)(nZero / _mainSettings.channels.get(0).grad1 + _mainSettings.channels.get(0).raw0mv1);
                    }
                }
                // Channel 0 is appended after the date entries and before channel 1, so the
                // message order is dates, channel 0, then channel 1.
                sendValues(0,_mainSettings.channels.get(0),bleMessage);
                if (_mainSettings.channelCount == 2) {
                    // Same conversion for channel 1, done only on two-channel cells, so on a
                    // one-channel cell channel 1's raw fields keep their earlier values.
                    if (_mainSettings.channels.get(1).direction == 1) {
                        if (_mainSettings.channels.get(1).maxmv1 == 0.0f) {
                            _mainSettings.channels.get(1).rawFull = (long) (pMax2 * _mainSettings.channels.get(1).volt1);
                            _mainSettings.channels.get(1).rawZero = (long) (pZero2 * _mainSettings.channels.get(1).volt1);
                            _mainSettings.channels.get(1).rawNFull = (long) ((pZero2 - (pMax2 - pZero2)) * _mainSettings.channels.get(1).volt1);
                            _mainSettings.channels.get(1).rawNZero = (long) (pZero2 * _mainSettings.channels.get(1).volt1);
                        } else {
                            _mainSettings.channels.get(1).rawFull = (long) (pMax2 / _mainSettings.channels.get(1).grad1 + _mainSettings.channels.get(1).raw0mv1);
                            _mainSettings.channels.get(1).rawZero = (long) (pZero2 / _mainSettings.channels.get(1).grad1 + _mainSettings.channels.get(1).raw0mv1);
                            _mainSettings.channels.get(1).rawNFull = (long) ((pZero2 - (pMax2 - pZero2)) / _mainSettings.channels.get(1).grad1 + _mainSettings.channels.get(1).raw0mv1);
                            _mainSettings.channels.get(1).rawNZero = (long) (pZero2 / _mainSettings.channels.get(1).grad1 + _mainSettings.channels.get(1).raw0mv1);
                        }
                    } else {
                        if (_mainSettings.channels.get(1).maxmv1 == 0.0f) {
                            _mainSettings.channels.get(1).rawFull = (long) (pMax2 * _mainSettings.channels.get(1).volt1);
                            _mainSettings.channels.get(1).rawZero = (long) (pZero2 * _mainSettings.channels.get(1).volt1);
                            _mainSettings.channels.get(1).rawNFull = (long) (nMax2 * _mainSettings.channels.get(1).volt1);
                            _mainSettings.channels.get(1).rawNZero = (long) (nZero2 * _mainSettings.channels.get(1).volt1);
                        } else {
                            _mainSettings.channels.get(1).rawFull = (long) (pMax2 / _mainSettings.channels.get(1).grad1 + _mainSettings.channels.get(1).raw0mv1);
                            _mainSettings.channels.get(1).rawZero = (long) (pZero2 / _mainSettings.channels.get(1).grad1 + _mainSettings.channels.get(1).raw0mv1);
                            _mainSettings.channels.get(1).rawNFull = (long) (nMax2 / _mainSettings.channels.get(1).grad1 + _mainSettings.channels.get(1).raw0mv1);
                            _mainSettings.channels.get(1).rawNZero = (long) (nZero2 / _mainSettings.channels.get(1).grad1 + _mainSettings.channels.get(1).raw0mv1);
                        }
                    }
                    sendValues(1,_mainSettings.channels.get(1),bleMessage);
                }
                if (MainActivity.Instance.isBleConnected)
                {
                    // The collected message is sent in one call only after both channels were
                    // appended.
                    MainActivity.Instance.sensorMessageBLE(bleMessage.get());
                }
                Intent returnIntent = new Intent();
                setResult(RESULT_OK, returnIntent);
                finish();
            }
        });
        // Hands cmHandler to MainActivity's reading thread so incoming lines reach MyHandler; if
        // MainActivity.Instance or ctTh is null nothing is registered and no live readings appear.
        if (MainActivity.Instance != null) {
            if (MainActivity.Instance.ctTh != null) {
                MainActivity.Instance.ctTh.passForward(cmHandler);
            }
        }
        if (_mainSettings != null)
        {
            showMainSettings();
        }
    }

    /**
     * One handler per activity instance, created at construction and registered again on each
     * resume.
     */
    private final MyHandler cmHandler = new MyHandler(this);

    /**
     * Static nested handler that holds the activity only through a WeakReference, so pending
     * messages do not keep a finished screen reachable; once the activity is collected, messages
     * are dropped.
     */
    private static class MyHandler extends Handler
    {
        private final WeakReference<CalibManualActivity> mActivity;
        MyHandler(CalibManualActivity activity) {mActivity = new WeakReference<>(activity);}
        @Override
        public synchronized void handleMessage(Message msg)
        {
            // Both start at 0 for every message, so a line for one channel adds 0 to the other
            // channel's sum.
            Short valueChn0 = 0;
            Short valueChn1 = 0;
            String command = null;
            CalibManualActivity activity = mActivity.get();
            if (activity == null) return;
            if (msg.what == MainActivity.MESSAGE_READ)
            {
                try
                {
                    // The queue poll and all settings updates below run while holding the lock
                    // returned by MainActivity.getQueueLock().
                    synchronized (MainActivity.getQueueLock())
                    {
                        String response = (String) msg.obj;
                        try
                        {
                            // Consumes one pending command for every incoming line, whether or not
                            // the line answers it. poll returns null on an empty queue, which
                            // later blocks the reading branch; a failure here is only logged.
                            command = responseQueue.poll();
                        }
                        catch (Exception e)
                        {
                            Log.d("cHandler", e.toString());
                        }
                        // Lines starting with '@' are replies that update settings. The payload is
                        // everything after a four-character prefix such as '@<0:', so lines of
                        // four characters or fewer are skipped.
                        if (response.startsWith("@")) {
                            if (4 < response.length()) {
                                String payload = response.substring(4);
                                // raw values are taken as signed 32-bit numbers
                                if (response.startsWith("@<0:")) {
                                    // Parsed as hex, narrowed to int and widened back, so
                                    // "FFFFFFFF" gives -1 rather than 4294967295. A malformed
                                    // payload throws NumberFormatException, which the outer catch
                                    // logs.
                                    long rawZero = (int) Long.parseLong(payload, 16);
                                    _mainSettings.channels.get(0).rawZero = rawZero;
                                }
                                else if (response.startsWith("@<1:")) {
                                    long rawFull = (int) Long.parseLong(payload, 16);
                                    _mainSettings.channels.get(0).rawFull = rawFull;
                                }
                                // A second if/else chain; each prefix is distinct, so a line still
                                // matches at most one branch.
                                if (response.startsWith("@<2:")) {
                                    long rawNZero = (int) Long.parseLong(payload, 16);
                                    _mainSettings.channels.get(0).rawNZero = rawNZero;
                                }
                                else if (response.startsWith("@<3:")) {
                                    long rawNFull = (int) Long.parseLong(payload, 16);
                                    _mainSettings.channels.get(0).rawNFull = rawNFull;
                                }
                                else if (response.startsWith("@<C:")) {
                                    // A unit reply replaces calUnit and reruns convertCalib so
                                    // that later calNominal * calConv reflects the new unit.
                                    _mainSettings.channels.get(0).calUnit = payload;
                                    _mainSettings.channels.get(0).convertCalib();
                                }
                                else if (response.startsWith("@<N:")) {
                                    // The nominal is stored divided by calConv, the inverse of how
                                    // showMainSettings shows it; with calConv 1000 a payload of
                                    // 2.5 stores 0.0025.
                                    Float cN = Float.parseFloat(payload);
                                    _mainSettings.channels.get(0).calNominal = cN / _mainSettings.channels.get(0).calConv;
                                }
                                // Channel 1 replies use '@>' in place of '@<' and fill the same
                                // fields on channels.get(1).
                                if (response.startsWith("@>0:")) {
                                    long rawZero = (int) Long.parseLong(payload, 16);
                                    _mainSettings.channels.get(1).rawZero = rawZero;
                                }
                                else if (response.startsWith("@>1:")) {
                                    long rawFull = (int) Long.parseLong(payload, 16);
                                    _mainSettings.channels.get(1).rawFull = rawFull;
                                }
                                if (response.startsWith("@>2:")) {
                                    long rawNZero = (int) Long.parseLong(payload, 16);
                                    _mainSettings.channels.get(1).rawNZero = rawNZero;
                                }
                                else if (response.startsWith("@>3:")) {
                                    long rawNFull = (int) Long.parseLong(payload, 16);
                                    _mainSettings.channels.get(1).rawNFull = rawNFull;
                                }
                                else if (response.startsWith("@>C:")) {
                                    _mainSettings.channels.get(1).calUnit = payload;
                                    _mainSettings.channels.get(1).convertCalib();
                                }
                                else if (response.startsWith("@>N:")) {
                                    Float cN = Float.parseFloat(payload);
                                    _mainSettings.channels.get(1).calNominal = cN / _mainSettings.channels.get(1).calConv;
                                }
                            }
                            // Only '@' lines reach this check; an '@!' reply reruns channel 0's
                            // convertCheck and convertCalib, as onResume does.
                            if (response.startsWith("@!")) {
                                _mainSettings.channels.get(0).convertCheck();
                                _mainSettings.channels.get(0).convertCalib();
                            }
                        }
                        // Lines without '@' are readings: '<' followed by a hex value for channel
                        // 0 or '>' for channel 1. They are counted only when a command was pending
                        // in the queue.
                        if (command != null)
                        {
                            if (!response.startsWith("@"))
                            {
                                try
                                {
                                    String hexString = response.substring(1);
                                    if (response.startsWith("<")) {
                                        // The short cast keeps 16 bits as signed, so "FFFF"
                                        // becomes -1. Any other leading character leaves both
                                        // readings at 0 but still counts as a sample.
                                        valueChn0 = (short) Long.parseLong(hexString, 16);
                                    } else if (response.startsWith(">")) {
                                        valueChn1 = (short) Long.parseLong(hexString, 16);
                                    }
                                    // 24 lines are summed. The line arriving when avgCnt is
                                    // already 24 is parsed but not added; it triggers the division
                                    // instead. With two channels the divisor 24 / 2 = 12 assumes
                                    // half the lines belong to each channel; with one channel it
                                    // is 24, so 24 readings of 100 sum to 2400 and show 100.
                                    // Integer division truncates toward zero.
                                    if (avgCnt < 24) {
                                        iAvg += valueChn0;
                                        if (MainActivity.Instance._mainSettings.channelCount == 2) {
                                            iAvg2 += valueChn1;
                                        }
                                        avgCnt++;
                                    } else {
                                        if (MainActivity.Instance._mainSettings.channelCount == 2) {
                                            iAvg /= (avgCnt / 2);
                                            iAvg2 /= (avgCnt / 2);
                                            avgCnt = 0;
                                        } else {
                                            iAvg /= avgCnt;
                                            avgCnt = 0;
                                        }
                                        // With channel 0's rawFull at 0 the averages are shown
                                        // directly; otherwise both are first passed to the
                                        // ModeManager channel calculators. In both cases the
                                        // numbers shown are the integer averages.
                                        if (_mainSettings != null)
                                        {
                                            if (_mainSettings.channels.get(0).rawFull == 0) {
                                                activity.showMeasuredValue(iAvg, iAvg2);
                                            } else {
                                                ModeManager.Instance.mmChannel1.calculateValue(iAvg);
                                                ModeManager.Instance.mmChannel2.calculateValue(iAvg2);
                                                activity.showMeasuredValue(iAvg, iAvg2);
                                            }
                                        }
                                        // Clears the sums so the next display is built from a
                                        // fresh set of samples.
                                        iAvg = 0;
                                        iAvg2 = 0;
                                        avgCnt = 0;
                                    }
                                }
                                catch (Exception ignored)
                                {
                                    // A parse failure drops only this sample; the counters are
                                    // left as they were.
                                    activity.dummyCatch();
                                }
                            }
                        }
                    }
                }
                catch(Exception e)
                {
                    // Any failure in reply handling, including a bad hex or float payload, is
                    // logged and the message is discarded.
                    Log.d("cHandler", e.toString());
                }
            }
        }
    }


    @Override
    public void onStop()
    {
        super.onStop();
        // Saves once if any edit, unit change or Start press happened, then clears the flag so a
        // later stop does not save again.
        if (bNeedSave)
        {
            _mainSettings.SaveSettings(_mainSettings.address);
            bNeedSave = false;
        }
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Calls finish() from onDestroy, after the activity is already being destroyed.
        finish();
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent)
    {

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_calib, menu);
        // Returning true lets the inflated menu be shown.
        return true;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
    {
        if (parent.equals(_unitSpinner))
        {
            if (bSpinEnabled)
            {
                String selectedItem = parent.getItemAtPosition(position).toString();
                if (!selectedItem.equals(_lastUnit)) {
                    _lastUnit = selectedItem;
                    if (_mainSettings != null) {
                        bNeedSave = true;
                        MainActivity.Instance.sensorMessage("@<C:" + selectedItem);
                        _mainSettings.channels.get(0).calUnit = selectedItem;
                        _mainSettings.channels.get(0).chkUnit = selectedItem;
                        _mainSettings.channels.get(0).convertCalib();
                        MainActivity.Instance.sensorMessage("@<N:" + _mainSettings.channels.get(0).calNominal);
                        showMainSettings();
                    }
                    Button buttonStart = findViewById(R.id.buttonCStart);
                    // Moves focus to Start after a channel 0 unit change; the channel 1 branch
                    // does not do this.
                    buttonStart.requestFocus();
                }
            }
            else
            {
                // First callback after a reset only re-arms the flag.
                bSpinEnabled = true;
            }
        }
        if (parent.equals(_unitSpinner2))
        {
            if (bSpinEnabled2)
            {
                String selectedItem = parent.getItemAtPosition(position).toString();
                // Same flow for channel 1 with the '@>' prefixes.
                if (!selectedItem.equals(_lastUnit2)) {
                    _lastUnit2 = selectedItem;
                    if (_mainSettings != null) {
                        bNeedSave = true;
                        MainActivity.Instance.sensorMessage("@>C:" + selectedItem);
                        _mainSettings.channels.get(1).calUnit = selectedItem;
                        _mainSettings.channels.get(1).chkUnit = selectedItem;
                        _mainSettings.channels.get(1).convertCalib();
                        MainActivity.Instance.sensorMessage("@>N:" + _mainSettings.channels.get(1).calNominal);
                        showMainSettings();
                    }
                }
            }
            else
            {
                // The second spinner is armed only on two-channel cells, so on a one-channel cell
                // its selections never send anything.
                if (_mainSettings.channelCount == 2) {
                    bSpinEnabled2 = true;
                }
            }
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 4:
                if (RESULT_OK == resultCode)
                {
                    try
                    {
                        // A missing extra or unparsable number throws here and is swallowed by
                        // dummyCatch, leaving the old value in place.
                        String itemName = data.getStringExtra("itemName");
                        String itemValue = data.getStringExtra("itemValue");
                        if (itemName.equals(getResources().getString(R.string.calib_load)))
                        {
                            Float itemFValue = Float.parseFloat(itemValue);
                            // Stored divided by calConv and sent to the sensor at once, unlike
                            // voltage edits, which wait for Start.
                            _mainSettings.channels.get(0).calNominal = itemFValue / _mainSettings.channels.get(0).calConv;
                            MainActivity.Instance.sensorMessage("@<N:" + _mainSettings.channels.get(0).calNominal);
                        }
                        if (itemName.equals(getResources().getString(R.string.calib_load2)))
                        {
                            // Channel 1 also sets bNeedSave here, although opening the editor
                            // already set it.
                            bNeedSave = true;
                            Float itemFValue = Float.parseFloat(itemValue);
                            _mainSettings.channels.get(1).calNominal = itemFValue / _mainSettings.channels.get(1).calConv;
                            MainActivity.Instance.sensorMessage("@>N:" + _mainSettings.channels.get(1).calNominal);
                        }
                        showMainSettings();
                    }
                    catch (Exception ignored)
                    {
                        dummyCatch();
                    }
                }
                break;
            case 14:
                if (RESULT_OK == resultCode)
                {
                    try
                    {
                        String itemName = data.getStringExtra("itemName");
                        String itemValue = data.getStringExtra("itemValue");
                        if (_mainSettings != null) {
                            // Only the static working values change; nothing reaches the channel's
                            // raw fields or the sensor until Start converts and sends them. The
                            // two chains test different string resources, so as long as the names
                            // are distinct, one result sets at most one field.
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
                            showMainSettings();
                        }
                    }
                    catch (Exception ignored)
                    {
                        dummyCatch();
                    }
                }
                break;
        }
    }


    /**
     * Has no effect; calling it from catch blocks means the failed input is ignored.
     */
    void dummyCatch()
    {

    }


    /**
     * Writes one channel's calibration: channel 0 uses the '@<' and '@{' prefixes, any other
     * number '@>' and '@}'. tareZero is reset to 0 first and sent as well. Over BLE it appends
     * seven entries to bleMessage for the caller to send; otherwise it sends seven lines at once,
     * with codes 0 to 3 for rawZero, rawFull, rawNZero and rawNFull, then C, N and E.
     */
    public void sendValues(int chanNumb,Channel channel, BLEMessage bleMessage)
    {
        String dirSignal = "@<";
        String bleDirSignal = "@{";
        if (chanNumb != 0)
        {
            dirSignal = "@>";
            bleDirSignal = "@}";
        }
        channel.tareZero = 0.0f;
        if (MainActivity.Instance.isBleConnected)
        {
            bleMessage.add(dirSignal + "Ta:" + channel.tareZero);
            bleMessage.add(bleDirSignal + "P0:" + channel.rawZero);
            bleMessage.add(bleDirSignal + "P1:" + channel.rawFull);
            bleMessage.add(bleDirSignal + "N0:" + channel.rawNZero);
            bleMessage.add(bleDirSignal + "N1:" + channel.rawNFull);
            bleMessage.add(bleDirSignal + "CU:" + channel.calUnit);
            bleMessage.add(bleDirSignal + "CV:" + channel.calNominal);
        }
        else
        {
            MainActivity.Instance.sensorMessage(dirSignal + "0:" + channel.rawZero);
            MainActivity.Instance.sensorMessage(dirSignal + "1:" + channel.rawFull);
            MainActivity.Instance.sensorMessage(dirSignal + "2:" + channel.rawNZero);
            MainActivity.Instance.sensorMessage(dirSignal + "3:" + channel.rawNFull);
            MainActivity.Instance.sensorMessage(dirSignal + "C:" + channel.calUnit);
            MainActivity.Instance.sensorMessage(dirSignal + "N:" + channel.calNominal);
            MainActivity.Instance.sensorMessage(dirSignal + "E:" + channel.tareZero);
        }
    }
    /**
     * Repaints all fields from _mainSettings and the static values, greys out the ones that do not
     * apply and rebuilds both unit spinners from each channel's cellType. Both spin flags are
     * cleared first, so the selection changes made here are not treated as user picks.
     */
    private void showMainSettings()
    {
        bSpinEnabled = false;
        bSpinEnabled2 = false;
        if (_mainSettings != null)
        {
            if (bRangeNative) {
                ((TextView) findViewById(R.id.textViewCV01)).setText(formatter.format(_mainSettings.channels.get(0).natRange) + " " + _mainSettings.channels.get(0).natUnit);
                ((TextView) findViewById(R.id.textViewCU01)).setText(formatter.format(_mainSettings.channels.get(1).natRange) + " " + _mainSettings.channels.get(1).natUnit);
            }
            else {
                ((TextView) findViewById(R.id.textViewCV01)).setText(formatter.format(_mainSettings.channels.get(0).dispRange) + " " + _mainSettings.channels.get(0).dispUnit);
                ((TextView) findViewById(R.id.textViewCU01)).setText(formatter.format(_mainSettings.channels.get(1).dispRange) + " " + _mainSettings.channels.get(1).dispUnit);
            }
            df = Utils.displayFormat(0.0f, 0.0f, getResources().getString(R.string.calib_voltage_unit));
            ((TextView) findViewById(R.id.textViewCMV1)).setText(df.format(pMax));
            ((TextView) findViewById(R.id.textViewCMV2)).setText(df.format(pZero));
            // The two-channel layout shows channel 1's positive values; the one-channel branch
            // below disables all of channel 1's inputs.
            if (_mainSettings.channelCount == 2) {
                ((TextView) findViewById(R.id.textViewCMV21)).setText(df.format(pMax2));
                ((TextView) findViewById(R.id.textViewCMV22)).setText(df.format(pZero2));
                // With direction 1 the negative points are derived on Start, so their fields are
                // disabled and greyed; otherwise they show nMax and nZero on blue for channel 0
                // and green for channel 1.
                if (_mainSettings.channels.get(0).direction == 1) {
                    final TextView textViewMV3 = findViewById(R.id.textViewCMV3);
                    textViewMV3.setEnabled(false);
                    textViewMV3.setBackgroundColor(Color.GRAY);
                    final TextView textViewMV4 = findViewById(R.id.textViewCMV4);
                    textViewMV4.setEnabled(false);
                    textViewMV4.setBackgroundColor(Color.GRAY);
                }
                else {
                    final TextView textViewMV3 = findViewById(R.id.textViewCMV3);
                    textViewMV3.setText(df.format(nMax));
                    textViewMV3.setBackgroundColor(ContextCompat.getColor(this,android.R.color.holo_blue_light));
                    final TextView textViewMV4 = findViewById(R.id.textViewCMV4);
                    textViewMV4.setText(df.format(nZero));
                    textViewMV4.setBackgroundColor(ContextCompat.getColor(this,android.R.color.holo_blue_light));
                }
                if (_mainSettings.channels.get(1).direction == 1) {
                    final TextView textViewMV23 = findViewById(R.id.textViewCMV23);
                    textViewMV23.setEnabled(false);
                    textViewMV23.setBackgroundColor(Color.GRAY);
                    final TextView textViewMV24 = findViewById(R.id.textViewCMV24);
                    textViewMV24.setEnabled(false);
                    textViewMV24.setBackgroundColor(Color.GRAY);
                }
                else {
                    final TextView textViewMV23 = findViewById(R.id.textViewCMV23);
                    textViewMV23.setText(df.format(nMax2));
                    textViewMV23.setBackgroundColor(ContextCompat.getColor(this,android.R.color.holo_green_light));
                    final TextView textViewMV24 = findViewById(R.id.textViewCMV24);
                    textViewMV24.setText(df.format(nZero2));
                    textViewMV24.setBackgroundColor(ContextCompat.getColor(this,android.R.color.holo_green_light));
                }
            }
            else {
                // On a one-channel cell channel 1's positive fields, load field and spinner are
                // disabled. Its negative fields follow channel 0's direction and otherwise show
                // nMax2 and nZero2 on blue.
                final TextView textViewMV21 = findViewById(R.id.textViewCMV21);
                textViewMV21.setEnabled(false);
                textViewMV21.setBackgroundColor(Color.GRAY);
                final TextView textViewMV22 = findViewById(R.id.textViewCMV22);
                textViewMV22.setEnabled(false);
                textViewMV22.setBackgroundColor(Color.GRAY);
                _unitSpinner2.setEnabled(false);
                final TextView textViewRange21 = findViewById(R.id.textViewCV205);
                textViewRange21.setEnabled(false);
                textViewRange21.setBackgroundColor(Color.GRAY);
                if (_mainSettings.channels.get(0).direction == 1) {
                    final TextView textViewMV3 = findViewById(R.id.textViewCMV3);
                    textViewMV3.setEnabled(false);
                    textViewMV3.setBackgroundColor(Color.GRAY);
                    final TextView textViewMV4 = findViewById(R.id.textViewCMV4);
                    textViewMV4.setEnabled(false);
                    textViewMV4.setBackgroundColor(Color.GRAY);
                    final TextView textViewMV23 = findViewById(R.id.textViewCMV23);
                    textViewMV23.setEnabled(false);
                    textViewMV23.setBackgroundColor(Color.GRAY);
                    final TextView textViewMV24 = findViewById(R.id.textViewCMV24);
                    textViewMV24.setEnabled(false);
                    textViewMV24.setBackgroundColor(Color.GRAY);
                }
                else {
                    final TextView textViewMV3 = findViewById(R.id.textViewCMV3);
                    textViewMV3.setText(df.format(nMax));
                    textViewMV3.setBackgroundColor(ContextCompat.getColor(this,android.R.color.holo_blue_light));
                    final TextView textViewMV4 = findViewById(R.id.textViewCMV4);
                    textViewMV4.setText(df.format(nZero));
                    textViewMV4.setBackgroundColor(ContextCompat.getColor(this,android.R.color.holo_blue_light));
                    final TextView textViewMV23 = findViewById(R.id.textViewCMV23);
                    textViewMV23.setText(df.format(nMax2));
                    textViewMV23.setBackgroundColor(ContextCompat.getColor(this,android.R.color.holo_blue_light));
                    final TextView textViewMV24 = findViewById(R.id.textViewCMV24);
                    textViewMV24.setText(df.format(nZero2));
                    textViewMV24.setBackgroundColor(ContextCompat.getColor(this,android.R.color.holo_blue_light));
                }
            }
            Spinner spinner = findViewById(R.id.spinnerCV03);
            ArrayAdapter<CharSequence> adapter = null;
            // Chooses the unit list by cellType: F the force array, H displacement, M torque, P
            // pressure. Any other type keeps the adapter set in onCreate. The selection is set to
            // calUnit's position in the new list.
            switch (_mainSettings.channels.get(0).cellType)
            {
                case "F": adapter = ArrayAdapter.createFromResource(this, R.array.force_array, android.R.layout.simple_spinner_item); break;
                case "H": adapter = ArrayAdapter.createFromResource(this, R.array.displacement_array, android.R.layout.simple_spinner_item); break;
                case "M":adapter = ArrayAdapter.createFromResource(this, R.array.torque_array, android.R.layout.simple_spinner_item); break;
                case "P": adapter = ArrayAdapter.createFromResource(this, R.array.pressure_array, android.R.layout.simple_spinner_item); break;
            }
            if (adapter != null)
            {
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                spinner.setAdapter(adapter);
                spinner.setSelection(adapter.getPosition(_mainSettings.channels.get(0).calUnit));
            }
            // Same unit list choice for channel 1, applied even on a one-channel cell, where the
            // spinner stays disabled.
            Spinner spinner2 = findViewById(R.id.spinnerCV203);
            ArrayAdapter<CharSequence> adapter2 = null;
            switch (_mainSettings.channels.get(1).cellType)
            {
                case "F": adapter2 = ArrayAdapter.createFromResource(this, R.array.force_array, android.R.layout.simple_spinner_item); break;
                case "H": adapter2 = ArrayAdapter.createFromResource(this, R.array.displacement_array, android.R.layout.simple_spinner_item); break;
                case "M": adapter2 = ArrayAdapter.createFromResource(this, R.array.torque_array, android.R.layout.simple_spinner_item); break;
                case "P": adapter2 = ArrayAdapter.createFromResource(this, R.array.pressure_array, android.R.layout.simple_spinner_item); break;
            }
            if (adapter2 != null)
            {
                adapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                spinner2.setAdapter(adapter2);
                spinner2.setSelection(adapter2.getPosition(_mainSettings.channels.get(1).calUnit));
            }
            final TextView textViewRange02 = findViewById(R.id.textViewCV05);
            // The nominal load is shown as calNominal * calConv, so a stored 0.0025 with calConv
            // 1000 is shown as 2.5.
            Float itemFValue = _mainSettings.channels.get(0).calNominal * _mainSettings.channels.get(0).calConv;
            textViewRange02.setText(formatter.format(itemFValue));
            final TextView textViewRange21 = findViewById(R.id.textViewCV205);
            Float itemFValue2 = _mainSettings.channels.get(1).calNominal * _mainSettings.channels.get(1).calConv;
            textViewRange21.setText(formatter.format(itemFValue2));
        }
    }

    @Override
    public void showMeasuredValue(int val1, int val2)
    {
        CalibManualActivity.this.runOnUiThread(new Runnable() {
            public void run() {
                ((TextView)findViewById(R.id.textViewCV08)).setText(getString(R.string.intFormat, val1));
                if (_mainSettings.channelCount == 2) {
                    ((TextView)findViewById(R.id.textViewCV208)).setText(getString(R.string.intFormat, val2));
                } else {
                    ((TextView)findViewById(R.id.textViewCV208)).setText("");
                }
            }
        });
    }
}
