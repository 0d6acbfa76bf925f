/*
 * Shows and edits the calibration settings of one or two sensor channels, held in the CellSettings
 * object taken from MainActivity, and sends each change to the sensor, as one bundled BLE message
 * when BLE is connected and as separate serial lines otherwise. onCreate binds the two unit
 * spinners and copies MainActivity's queue and settings into static fields. onResume registers the
 * screen with the BLE service, hands the static handler to ctTh, wires the buttons and fills the
 * views through showMainSettings and then layoutInit. Edits set bNeedSave, and save() flushes them
 * on stop, on destroy and before a calibration screen starts. MyHandler applies sensor replies to
 * the shared settings and averages raw readings into showMeasuredValue.
 */
package eu.pelnerix.smartcell.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import eu.pelnerix.smartcell.R;
import eu.pelnerix.smartcell.connection.ble.BLEMessage;
import eu.pelnerix.smartcell.modemanager.ModeManager;
import eu.pelnerix.smartcell.utils.CellSettings;

import java.lang.ref.WeakReference;
import java.text.NumberFormat;
import java.util.Locale;
import java.util.Queue;

/**
 * showMeasuredValue is the ICalibActivity method here; inside this class it is called by MyHandler
 * once an averaging block completes. Spinner callbacks for both channels arrive through the one
 * onItemSelected.
 */
public class CalibActivity extends AppCompatActivity implements AdapterView.OnItemSelectedListener, ICalibActivity {
    /**
     * Static so that the static MyHandler can read and write the same settings object that the
     * screen shows and edits.
     */
    private static CellSettings _mainSettings;
    private Spinner _unitSpinner;
    private Spinner _unitSpinner2;
    /**
     * Last unit applied to channel 1 from its spinner; picking the same unit again sends nothing.
     */
    private String _lastUnit = "";
    /**
     * Channel 2 counterpart of _lastUnit; because it starts as "N", a first choice of "N" on
     * channel 2 is treated as no change.
     */
    private String _lastUnit2= "N";
    /**
     * Chooses whether the range row shows natRange/natUnit (true) or dispRange/dispUnit (false); a
     * tap on textViewCT01 flips it.
     */
    private boolean bRangeNative = true;
    /**
     * Set by every edit path; save() sends and persists only while it is true, then clears it.
     */
    private boolean bNeedSave = false;
    /**
     * Gate for spinner callbacks: showMainSettings clears it before refilling the spinner, and the
     * next callback only sets it again, so the selection made by the program is not taken as a
     * user choice.
     */
    private boolean bSpinEnabled =false;
    private boolean bSpinEnabled2 =false;
    private boolean initCycle = true;
    /**
     * Same queue object as MainActivity.q; the handler polls one entry per message, and raw
     * readings are only averaged when that poll returns an entry.
     */
    private static Queue<String> q;
    /**
     * Running sums for channel 1 and channel 2 and the number of samples in the current block;
     * static so MyHandler updates them directly.
     */
    private static int iAvg =0;
    private static int iAvg2 =0;
    private static int avgCnt =0;

    /**
     * Locale.US makes the decimal separator a point whatever the device locale.
     */
    NumberFormat formatter = NumberFormat.getInstance(Locale.US);
    /**
     * Built from the activity field initializer, so it holds only a weak link back to this screen.
     */
    private final MyHandler cHandler = new MyHandler(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_calib);
        bSpinEnabled =false;
        _unitSpinner = findViewById(R.id.spinnerCV03);
        _unitSpinner.setOnItemSelectedListener(this);
        _unitSpinner2 = findViewById(R.id.spinnerCV203);
        _unitSpinner2.setOnItemSelectedListener(this);
        // Both static fields must be set here, before onResume and the handler use them.
        q = MainActivity.q;
        _mainSettings = MainActivity.Instance.getMainSettings();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registers this screen as the BLE connection service's current activity each time it
        // comes to the front.
        MainActivity.Instance.getBleConnectionService().setActivity(this);
        // Clears any partial average left from an earlier visit so a new block starts from zero.
        iAvg = 0;
        iAvg2 = 0;
        avgCnt=0;
        bSpinEnabled =false;
        if (_mainSettings != null) {
            // Runs the same channel 0 conversion pair that the handler runs on an "@!" reply,
            // before the values are drawn.
            _mainSettings.channels.get(0).convertCheck();
            _mainSettings.channels.get(0).convertCalib();
        }
        final TextView cv01 = findViewById(R.id.textViewCT01);
        final TextView cv05 = findViewById(R.id.textViewCV05);
        final TextView cv205 = findViewById(R.id.textViewCV205);
        final Button cSC1 = findViewById(R.id.buttonCStartCh1);
        final Button cSC2 = findViewById(R.id.buttonCStartCh2);
        final Button cV = findViewById(R.id.buttonCValidate);
        // Tapping the range header switches between native and display range for both channels and
        // redraws the same two rows that showMainSettings writes.
        cv01.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final TextView cv01 = findViewById(R.id.textViewCV01);
                final TextView cu01 = findViewById(R.id.textViewCU01);
                bRangeNative = !bRangeNative;
                if (_mainSettings != null) {
                    if (bRangeNative) {
                        cv01.setText(formatter.format(_mainSettings.channels.get(0).natRange) + " " + _mainSettings.channels.get(0).natUnit);
                        cu01.setText(formatter.format(_mainSettings.channels.get(1).natRange) + " " + _mainSettings.channels.get(1).natUnit);
                    } else {
                        cv01.setText(formatter.format(_mainSettings.channels.get(0).dispRange) + " " + _mainSettings.channels.get(0).dispUnit);
                        cu01.setText(formatter.format(_mainSettings.channels.get(1).dispRange) + " " + _mainSettings.channels.get(1).dispUnit);
                    }
                }
            }
        });
        cv05.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (_mainSettings != null) {
                    // Set on tap, before the editor opens, so save() will also run if the edit is
                    // cancelled.
                    bNeedSave = true;
                    Intent editnameIntent = new Intent(CalibActivity.this, itemcActivity.class);
                    editnameIntent.putExtra("itemName", getResources().getString(R.string.calib_load));
                    // The editor shows the nominal in the calibration unit, calNominal × calConv;
                    // for example 100 × 0.5 shows 50. onActivityResult divides the result back.
                    editnameIntent.putExtra("itemValue", _mainSettings.channels.get(0).calNominal * _mainSettings.channels.get(0).calConv);
                    editnameIntent.putExtra("itemUnit", _mainSettings.channels.get(0).calUnit);
                    // Both channel editors use request code 4; onActivityResult tells them apart
                    // by the returned itemName.
                    startActivityForResult(editnameIntent, 4);
                }
            }
        });
        cv205.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (_mainSettings != null) {
                    bNeedSave = true;
                    Intent editnameIntent = new Intent(CalibActivity.this, itemcActivity.class);
                    editnameIntent.putExtra("itemName", getResources().getString(R.string.calib_load2));
                    editnameIntent.putExtra("itemValue", _mainSettings.channels.get(1).calNominal * _mainSettings.channels.get(1).calConv);
                    editnameIntent.putExtra("itemUnit", _mainSettings.channels.get(1).calUnit);
                    startActivityForResult(editnameIntent, 4);
                }
            }
        });
        cSC1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Saving first means the sensor already holds the current unit and nominal when
                // calibration begins.
                save();
                Intent calibIntent = new Intent(CalibActivity.this, CalibrationActivity.class);
                // oneDir is true only when the channel's direction equals 1; "@<" is the channel 1
                // prefix this class uses in its serial messages.
                calibIntent.putExtra("oneDir", _mainSettings.channels.get(0).direction == 1);
                calibIntent.putExtra("channelId", 0);
                calibIntent.putExtra("dirSignal", "@<");
                startActivityForResult(calibIntent, MainActivity.START_CALIB);
            }
        });
        // A long press asks for a PIN through itemsActivity instead of starting the full
        // calibration; the REQUEST_PASSWORD branch of onActivityResult handles the answer.
        cSC1.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                save();
                Intent calibIntent = new Intent(CalibActivity.this, itemsActivity.class);
                calibIntent.putExtra("itemName", getResources().getString(R.string.title_activity_vcalib1));
                calibIntent.putExtra("itemValue", "");
                startActivityForResult(calibIntent, MainActivity.REQUEST_PASSWORD);
                return true;
            }
        });
        cV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Stamps the validation date in the settings, then sends it to the sensor: over
                // BLE as "@{TC:" plus "@}TC:" for a second channel in one message, over serial as
                // one "@|D:" line.
                _mainSettings.calDate = MainActivity.Instance.date();
                if (MainActivity.Instance.isBleConnected) {
                    BLEMessage bleMsg = new BLEMessage().add("@{TC:" + MainActivity.Instance.date());
                    if (_mainSettings.channelCount == 2) {
                        bleMsg.add("@}TC:" + MainActivity.Instance.date());
                    }
                    MainActivity.Instance.sensorMessageBLE(bleMsg.get());
                } else {
                    MainActivity.Instance.sensorMessage("@|D:" + MainActivity.Instance.date());
                }
                MainActivity.Instance.showCustomToast(R.string.msg_valid_calib);
                // Redraws the screen after validation; the new calDate is not persisted here, only
                // by a later save() that finds bNeedSave set.
                showMainSettings();
            }
        });
        // The second channel's calibration button is usable only when channelCount == 2.
        cSC2.setEnabled(_mainSettings.channelCount == 2);
        // Channel 2 version of the start button, using channel index 1 and the "@>" prefix.
        cSC2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                save();
                Intent calibIntent = new Intent(CalibActivity.this, CalibrationActivity.class);
                calibIntent.putExtra("oneDir", _mainSettings.channels.get(1).direction == 1);
                calibIntent.putExtra("channelId", 1);
                calibIntent.putExtra("dirSignal", "@>");
                startActivityForResult(calibIntent, MainActivity.START_CALIB);
            }
        });

        cSC2.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                save();
                Intent calibIntent = new Intent(CalibActivity.this, itemsActivity.class);
                calibIntent.putExtra("itemName", getResources().getString(R.string.title_activity_vcalib2));
                calibIntent.putExtra("itemValue", "");
                startActivityForResult(calibIntent, MainActivity.REQUEST_PASSWORD);
                return true;
            }
        });

    // cHandler is passed to ctTh only when both MainActivity.Instance and its ctTh exist.
    if (MainActivity.Instance != null)
        {
            if (MainActivity.Instance.ctTh != null)
                MainActivity.Instance.ctTh.passForward(cHandler);
        }
        if (_mainSettings != null) {
            showMainSettings();
        }
        // Runs after showMainSettings so the widths and visibility match channelCount once the
        // values are filled.
        layoutInit();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Flushes pending edits whenever the screen leaves view.
        save();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Saving again here sends nothing if onStop has already cleared bNeedSave.
        save();
        finish();
    }

    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
        // Both spinners share this listener, so the parent decides which channel the choice
        // belongs to.
        if (parent.equals(_unitSpinner)) {
            if (bSpinEnabled) {
                String selected = parent.getItemAtPosition(pos).toString();
                if (!selected.equals(_lastUnit)) {
                    _lastUnit = selected;
                    if (_mainSettings != null) {
                        bNeedSave = true;
                        // Calibration and check unit are set together, then convertCalib runs
                        // before calNominal is sent.
                        _mainSettings.channels.get(0).calUnit = selected;
                        _mainSettings.channels.get(0).chkUnit = selected;
                        _mainSettings.channels.get(0).convertCalib();
                        // BLE bundles unit ("@{CU:") and nominal ("@{CV:") into one message;
                        // serial sends them as "@<C:" and "@<N:" lines.
                        if (MainActivity.Instance.isBleConnected) {
                            BLEMessage bleMessage = new BLEMessage();
                            bleMessage
                                    .add("@{CU:" + selected)
                                    .add("@{CV:" + _mainSettings.channels.get(0).calNominal);
                            MainActivity.Instance.sensorMessageBLE(bleMessage.get());
                        }else{
                            MainActivity.Instance.sensorMessage("@<C:" + selected);
                            MainActivity.Instance.sensorMessage("@<N:" + _mainSettings.channels.get(0).calNominal);
                        }
                        // This redraw clears both spinner gates again, so the callback caused by
                        // its own setSelection is swallowed.
                        showMainSettings();
                    }
                    final Button cSC = findViewById(R.id.buttonCStartCh1);
                    cSC.requestFocus();
                }
            } else {
                bSpinEnabled = true;
            }
        }
        // Same sequence for channel 2 with the "@}" BLE prefix and the "@>" serial prefix.
        if (parent.equals(_unitSpinner2)) {
            if (bSpinEnabled2) {
                String selected = parent.getItemAtPosition(pos).toString();
                if (!selected.equals(_lastUnit2)) {
                    _lastUnit2 = selected;
                    if (_mainSettings != null) {
                        bNeedSave = true;
                        _mainSettings.channels.get(1).calUnit = selected;
                        _mainSettings.channels.get(1).chkUnit = selected;
                        _mainSettings.channels.get(1).convertCalib();
                        if (MainActivity.Instance.isBleConnected) {
                            BLEMessage bleMessage = new BLEMessage();
                            bleMessage
                                    .add("@}CU:" + selected)
                                    .add("@}CV:" + _mainSettings.channels.get(1).calNominal);
                            MainActivity.Instance.sensorMessageBLE(bleMessage.get());
                        }else {
                            MainActivity.Instance.sensorMessage("@>C:" + selected);
                            MainActivity.Instance.sensorMessage("@>N:" + _mainSettings.channels.get(1).calNominal);
                        }
                        showMainSettings();
                    }
                    final Button cSC = findViewById(R.id.buttonCStartCh1);
                    cSC.requestFocus();
                }
            } else {
                // As for channel 1, the callback after each refill is swallowed this way.
                bSpinEnabled2 = true;
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Handles the nominal editors (code 4) and the PIN dialog (REQUEST_PASSWORD); results from
        // the calibration screens fall through with no action.
        switch (requestCode) {
            case (4): {
                // Only OK results change settings; a cancel leaves the nominal as it was, although
                // bNeedSave was already set on tap.
                if (RESULT_OK == resultCode) {
                    // A non-numeric entry or missing extras end in dummyCatch, leaving the stored
                    // nominal unchanged and the screen not redrawn.
                    try {
                        String itemName = data.getStringExtra("itemName");
                        String itemValue = data.getStringExtra("itemValue");
                        if (itemName.equals(getResources().getString(R.string.calib_load))) {
                            bNeedSave = true;
                            Float ncv = Float.parseFloat(itemValue);
                            // Converts the entered value back to the stored nominal; for example
                            // 50 entered with calConv 0.5 stores 100.0 and sends "@<N:100.0".
                            _mainSettings.channels.get(0).calNominal = ncv / _mainSettings.channels.get(0).calConv;
                            MainActivity.Instance.sensorMessage("@<N:" + _mainSettings.channels.get(0).calNominal);
                        }
                        if (itemName.equals(getResources().getString(R.string.calib_load2))) {
                            bNeedSave = true;
                            Float ncv2 = Float.parseFloat(itemValue);
                            _mainSettings.channels.get(1).calNominal = ncv2 / _mainSettings.channels.get(1).calConv;
                            // Channel 2 counterpart, sent with the "@>N:" prefix.
                            MainActivity.Instance.sensorMessage("@>N:" + _mainSettings.channels.get(1).calNominal);
                        }
                        showMainSettings();
                    } catch (Exception e) {
                        dummyCatch();
                    }
                }
                break;
            }
            case MainActivity.REQUEST_PASSWORD: {
                // PIN entry for the hidden single-point calibration
                if (RESULT_OK == resultCode) {
                    String itemName = data.getStringExtra("itemName");
                    String itemValue = data.getStringExtra("itemValue");
                    // The channel is chosen by which title string comes back as itemName; either
                    // one then compares the entered value with a fixed PIN string.
                    if (itemName.equals(getResources().getString(R.string.title_activity_vcalib1))) {
                        if (itemValue.equals("10293856")) {
                            // A matching PIN opens Calibration1VActivity for the channel; any
                            // other value only shows a toast.
                            Intent calibIntent = new Intent(CalibActivity.this, Calibration1VActivity.class);
                            calibIntent.putExtra("channelId", 0);
                            calibIntent.putExtra("dirSignal", "@<");
                            startActivityForResult(calibIntent, MainActivity.START_CALIB_1V);
                        } else {
                            Toast.makeText(CalibActivity.this, "Wrong PIN", Toast.LENGTH_SHORT).show();
                        }
                    }
                    else if (itemName.equals(getResources().getString(R.string.title_activity_vcalib2))) {
                        if (itemValue.equals("10293856")) {
                            Intent calibIntent = new Intent(CalibActivity.this, Calibration1VActivity.class);
                            calibIntent.putExtra("channelId", 1);
                            calibIntent.putExtra("dirSignal", "@>");
                            startActivityForResult(calibIntent, MainActivity.START_CALIB_1V);
                        } else {
                            Toast.makeText(CalibActivity.this, "Wrong PIN", Toast.LENGTH_SHORT).show();
                        }
                    }
                }
                break;
            }
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    /**
     * Empty body used in place of handling for exceptions this class ignores.
     */
    void dummyCatch() {
        // no effect
    }

    private void showMainSettings() {
        // Both gates are cleared before the spinners are refilled, so the callbacks from
        // setAdapter and setSelection are consumed rather than treated as user choices.
        bSpinEnabled = false;
        bSpinEnabled2 = false;
        if (_mainSettings != null) {
            if (bRangeNative) {
                ((TextView) findViewById(R.id.textViewCV01)).setText(formatter.format(_mainSettings.channels.get(0).natRange) + " " + _mainSettings.channels.get(0).natUnit);
                ((TextView) findViewById(R.id.textViewCU01)).setText(formatter.format(_mainSettings.channels.get(1).natRange) + " " + _mainSettings.channels.get(1).natUnit);
            } else {
                ((TextView) findViewById(R.id.textViewCV01)).setText(formatter.format(_mainSettings.channels.get(0).dispRange) + " " + _mainSettings.channels.get(0).dispUnit);
                ((TextView) findViewById(R.id.textViewCU01)).setText(formatter.format(_mainSettings.channels.get(1).dispRange) + " " + _mainSettings.channels.get(1).dispUnit);
            }

            ArrayAdapter<CharSequence> adapter = null;
            Spinner spinner = findViewById(R.id.spinnerCV03);
            // The unit list depends on cellType: F force, M torque, P pressure, H displacement;
            // any other value leaves adapter null and the spinner keeps whatever it held before.
            switch (_mainSettings.channels.get(0).cellType) {
                case "F":
                    adapter = ArrayAdapter.createFromResource(this, R.array.force_array, android.R.layout.simple_spinner_item);
                    break;
                case "M":
                    adapter = ArrayAdapter.createFromResource(this, R.array.torque_array, android.R.layout.simple_spinner_item);
                    break;
                case "P":
                    adapter = ArrayAdapter.createFromResource(this, R.array.pressure_array, android.R.layout.simple_spinner_item);
                    break;
                case "H":
                    adapter = ArrayAdapter.createFromResource(this, R.array.displacement_array, android.R.layout.simple_spinner_item);
                    break;
            }
            if (adapter != null) {
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                spinner.setAdapter(adapter);
                // Selects the entry equal to the stored calUnit; ArrayAdapter.getPosition gives -1
                // when that unit is not in the list.
                int spinnerPosition = adapter.getPosition(_mainSettings.channels.get(0).calUnit);
                spinner.setSelection(spinnerPosition);
            }
            Spinner spinner2 = findViewById(R.id.spinnerCV203);
            // Reset so a channel 1 adapter is not reused when channel 2 has an unknown cellType.
            adapter = null;
            switch (_mainSettings.channels.get(1).cellType) {
                case "F":
                    adapter = ArrayAdapter.createFromResource(this, R.array.force_array, android.R.layout.simple_spinner_item);
                    break;
                case "M":
                    adapter = ArrayAdapter.createFromResource(this, R.array.torque_array, android.R.layout.simple_spinner_item);
                    break;
                case "P":
                    adapter = ArrayAdapter.createFromResource(this, R.array.pressure_array, android.R.layout.simple_spinner_item);
                    break;
                case "H":
                    adapter = ArrayAdapter.createFromResource(this, R.array.displacement_array, android.R.layout.simple_spinner_item);
                    break;
            }
            if (adapter != null) {
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                spinner2.setAdapter(adapter);
                int spinnerPosition = adapter.getPosition(_mainSettings.channels.get(1).calUnit);
                spinner2.setSelection(spinnerPosition);
            }
            TextView textv5 = findViewById(R.id.textViewCV05);
            // Nominal shown in the calibration unit, calNominal × calConv, matching what the
            // editor receives.
            Float conv1 = _mainSettings.channels.get(0).calNominal * _mainSettings.channels.get(0).calConv;
            textv5.setText(formatter.format(conv1));
            TextView textv205 = findViewById(R.id.textViewCV205);
            Float conv2 = _mainSettings.channels.get(1).calNominal * _mainSettings.channels.get(1).calConv;
            textv205.setText(formatter.format(conv2));
        }
    }

    /**
     * Pushes both channels' unit and nominal to the sensor, the second only when channelCount == 2. It
     * then persists the settings under their address. BLE gets one bundled message; serial gets
     * separate lines.
     */
    private void save() {
        // Does nothing unless an edit set bNeedSave, so the calls from onStop, onDestroy and the
        // start buttons send at most once per batch of edits.
        if (bNeedSave) {
            if (MainActivity.Instance.isBleConnected) {
                BLEMessage bleMessage = new BLEMessage()
                        .add("@{CU:" + _mainSettings.channels.get(0).calUnit)
                        .add("@{CV:" + _mainSettings.channels.get(0).calNominal);

                            if (_mainSettings.channelCount == 2) {
                                bleMessage
                                        .add("@}CU:" + _mainSettings.channels.get(1).calUnit)
                                        .add("@}CV:" + _mainSettings.channels.get(1).calNominal);
                            }
                MainActivity.Instance.sensorMessageBLE(bleMessage.get());
            }else{
                MainActivity.Instance.sensorMessage("@<C:" + _mainSettings.channels.get(0).calUnit);
                MainActivity.Instance.sensorMessage("@<N:" + _mainSettings.channels.get(0).calNominal);
                if (_mainSettings.channelCount == 2) {
                    MainActivity.Instance.sensorMessage("@>C:" + _mainSettings.channels.get(1).calUnit);
                    MainActivity.Instance.sensorMessage("@>N:" + _mainSettings.channels.get(1).calNominal);
                }
            }
            // bNeedSave is cleared only after sending and persisting both finish, so an exception
            // on the way leaves it set for the next call.
            _mainSettings.SaveSettings(_mainSettings.address);
            bNeedSave = false;
        }
    }

    @Override
    public void showMeasuredValue(final int value1, final int value2){
        // runOnUiThread lets this be called from any thread; the views are only touched inside the
        // Runnable.
        runOnUiThread(new Runnable() {
            public void run() {
            TextView textraw1 = findViewById(R.id.textViewCV08);
            TextView textraw2 = findViewById(R.id.textViewCV208);
            textraw1.setText(getString(R.string.intFormat, value1));
            // The second reading is shown only for a two-channel cell; otherwise the field is
            // cleared.
            if (_mainSettings.channelCount == 2) {
                textraw2.setText(getString(R.string.intFormat, value2));
            }else{
                textraw2.setText("");
            }
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_calib, menu);
        // Returning true makes the inflated menu show.
        return true;
    }

    /**
     * Sizes the shared rows by weight: with two channels each column takes 0.5 and is
     * start-aligned; with one, channel 1 widgets take the full weight end-aligned and channel 2
     * widgets get zero size and are hidden.
     */
    private void layoutInit() {
        TextView textraw1 = findViewById(R.id.textViewCV08);
        TextView textraw2 = findViewById(R.id.textViewCV208);
        Spinner spinner = findViewById(R.id.spinnerCV03);
        Spinner spinner2 = findViewById(R.id.spinnerCV203);
        TextView textv5 = findViewById(R.id.textViewCV05);
        TextView textv205 = findViewById(R.id.textViewCV205);
        TextView textv01 = findViewById(R.id.textViewCV01);
        TextView textv201 = findViewById(R.id.textViewCU01);
        // Only a value of exactly 2 gives the two-column layout; every other channelCount uses the
        // single-channel branch.
        if (_mainSettings.channelCount == 2) {
            spinner.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 0.5f));
            textv205.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 0.5f));
            textraw1.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 0.5f));
            spinner2.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 0.5f));
            textraw2.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 0.5f));
            textv5.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 0.5f));
            textv01.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 0.5f));
            textv201.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 0.5f));
            spinner.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
            textraw1.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
            textv5.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
            textv01.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
            spinner2.setVisibility(View.VISIBLE);
            textraw2.setVisibility(View.VISIBLE);
            textv205.setVisibility(View.VISIBLE);
            textv201.setVisibility(View.VISIBLE);
        } else {
            spinner.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f));
            spinner2.setLayoutParams(new LinearLayout.LayoutParams(0, 0, 0f));
            textv5.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f));
            textv205.setLayoutParams(new LinearLayout.LayoutParams(0, 0, 0f));
            textraw1.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f));
            textraw2.setLayoutParams(new LinearLayout.LayoutParams(0, 0, 0f));
            textv01.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f));
            textv201.setLayoutParams(new LinearLayout.LayoutParams(0, 0, 0f));
            spinner.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
            textraw1.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
            textv5.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
            textv01.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
            spinner2.setVisibility(View.INVISIBLE);
            textraw2.setVisibility(View.INVISIBLE);
            textv205.setVisibility(View.INVISIBLE);
            textv201.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Static nested class with a WeakReference, so queued messages do not keep a closed
     * CalibActivity from being collected.
     */
    private static class MyHandler extends Handler {
        private final WeakReference<CalibActivity> mActivity;

        MyHandler(CalibActivity activity) {
            mActivity = new WeakReference<>(activity);
        }

        @Override
        public synchronized void handleMessage(Message inputMessage) {
            Short raw1 = 0;
            Short raw2 = 0;
            long val = 0;
            long val2 = 0;
            String value = null;
            String readMessage;
            // Once the activity has been collected the message is dropped without any effect.
            CalibActivity activity = mActivity.get();
            if (activity != null) {
                switch (inputMessage.what) {
                    // Only MESSAGE_READ is handled; any other what value is ignored.
                    case MainActivity.MESSAGE_READ: {
                        try {
                            // Reads the queue and the shared settings under the lock returned by
                            // MainActivity.getQueueLock(), so it runs one at a time with other code
                            // holding that lock.
                            synchronized (MainActivity.getQueueLock()) {
                                // The message payload is cast to String; a payload of another type
                                // throws and is logged by the outer catch.
                                readMessage = (String) inputMessage.obj;

                                try {
                                    // The polled entry is only tested for null below, to decide
                                    // whether raw readings are averaged.
                                    value = q.poll();
                                } catch (Exception e) {
                                    Log.d("cHandler", e.toString());
                                }

                                // Lines starting with "@" are sensor replies with a four-character
                                // tag such as "@<1:" followed by the value.
                                if (readMessage.startsWith("@")) {
                                    if (4 < readMessage.length()) {
                                        String sval = readMessage.substring(4);
                                        if (readMessage.startsWith("@<0:")) {
                                            // The hex text is parsed as a long, then cast to int,
                                            // so it keeps only the low 32 bits; "00FF" stores 255
                                            // and "FFFFFFFF" stores -1.
                                            val = (int) Long.parseLong(sval, 16);
                                            _mainSettings.channels.get(0).rawZero = val;
                                        } else if (readMessage.startsWith("@<1:")) {
                                            val = (int) Long.parseLong(sval, 16);
                                            _mainSettings.channels.get(0).rawFull = val;
                                        }
                                        // Tags are mutually exclusive prefixes, so across the two
                                        // chains at most one field changes per message.
                                        if (readMessage.startsWith("@<2:")) {
                                            val = (int) Long.parseLong(sval, 16);
                                            _mainSettings.channels.get(0).rawNZero = val;
                                        } else if (readMessage.startsWith("@<3:")) {
                                            val = (int) Long.parseLong(sval, 16);
                                            _mainSettings.channels.get(0).rawNFull = val;
                                        }else if (readMessage.startsWith("@<C:"))
                                        {
                                            _mainSettings.channels.get(0).calUnit = sval;
                                            _mainSettings.channels.get(0).convertCalib();
                                        }
                                        else if (readMessage.startsWith("@<N:"))
                                        {
                                            // A nominal reported by the sensor is divided by
                                            // calConv, the same conversion used for values entered
                                            // in the editor.
                                            Float calvalue = Float.parseFloat(sval);
                                            _mainSettings.channels.get(0).calNominal = calvalue / _mainSettings.channels.get(0).calConv;
                                        }

                                        // The "@>" tags write the same fields on channel index 1.
                                        if (readMessage.startsWith("@>0:")) {
                                            val2 = (int) Long.parseLong(sval, 16);
                                            _mainSettings.channels.get(1).rawZero = val2;
                                        } else if (readMessage.startsWith("@>1:")) {
                                            val2 = (int) Long.parseLong(sval, 16);
                                            _mainSettings.channels.get(1).rawFull = val2;
                                        }
                                        if (readMessage.startsWith("@>2:")) {
                                            val2 = (int) Long.parseLong(sval, 16);
                                            _mainSettings.channels.get(1).rawNZero = val2;
                                        } else if (readMessage.startsWith("@>3:")) {
                                            val2 = (int) Long.parseLong(sval, 16);
                                            _mainSettings.channels.get(1).rawNFull = val2;
                                        }else if (readMessage.startsWith("@>C:"))
                                        {
                                            _mainSettings.channels.get(1).calUnit = sval;
                                            _mainSettings.channels.get(1).convertCalib();
                                        }
                                        else if (readMessage.startsWith("@>N:"))
                                        {
                                            Float calvalue = Float.parseFloat(sval);
                                            _mainSettings.channels.get(1).calNominal = calvalue / _mainSettings.channels.get(1).calConv;
                                        }
                                    }
                                    // An "@!" reply reruns channel 0's conversion pair, as
                                    // onResume does.
                                    if (readMessage.startsWith("@!")) {
                                        _mainSettings.channels.get(0).convertCheck();
                                        _mainSettings.channels.get(0).convertCalib();
                                    }
                                }
                                if (value != null) {
                                    // Raw readings are "<" or ">" followed by hex, for channel 1
                                    // or channel 2; the cast to short keeps 16 bits, so "FFFF"
                                    // becomes -1.
                                    if (!readMessage.startsWith("@")) {
                                        try {
                                            // raw readings are averaged over 24 samples before display
                                            String sval = readMessage.substring(1);
                                            if (readMessage.startsWith("<")) {
                                                raw1 = (short) Long.parseLong(sval, 16);
                                            } else if (readMessage.startsWith(">")) {
                                                raw2 = (short) Long.parseLong(sval, 16);
                                            }
                                            // Each message fills only one of raw1/raw2 and leaves
                                            // the other at 0, so with two channels 24 alternating
                                            // messages hold 12 samples per channel, hence the
                                            // divisor avgCnt / 2; e.g. twelve readings of 100 on
                                            // each give 1200 / 12 = 100.
                                            if (avgCnt < 24) {
                                                iAvg += raw1;
                                                if (MainActivity.Instance._mainSettings.channelCount == 2) {
                                                    iAvg2 += raw2;
                                                }
                                                avgCnt++;
                                            } else {
                                                if (MainActivity.Instance._mainSettings.channelCount == 2) {
                                                    iAvg = iAvg / (avgCnt / 2);
                                                    iAvg2 = iAvg2 / (avgCnt / 2);
                                                    avgCnt = 0;
                                                } else {
                                                    iAvg = iAvg / (avgCnt);
                                                    avgCnt = 0;
                                                }
                                                if (_mainSettings != null) {
                                                    // With rawFull at 0 only raw averages are shown;
                                                    // otherwise ModeManager also computes values for
                                                    // both channels from the averages first.
                                                    if (_mainSettings.channels.get(0).rawFull == 0) {
                                                        activity.showMeasuredValue(iAvg, iAvg2);
                                                    } else {
                                                        ModeManager.Instance.mmChannel1.calculateValue(iAvg);
                                                        ModeManager.Instance.mmChannel2.calculateValue(iAvg2);
                                                        activity.showMeasuredValue(iAvg, iAvg2);
                                                    }
                                                }
                                                // Sums and count are cleared together so the next
                                                // block starts fresh.
                                                iAvg = 0;
                                                iAvg2 = 0;
                                                avgCnt = 0;
                                            }
                                        } catch (Exception e) {
                                            // A malformed raw reading is dropped without changing
                                            // the sums or the count.
                                            activity.dummyCatch();
                                        }
                                    }
                                }
                            }
                        } catch (Exception e) {
                            // Errors from casting or parsing a reply are logged, and the message
                            // is dropped.
                            Log.d("cHandler", e.toString());
                        }
                        break;
                    }
                }
            }
        }
    }
}
