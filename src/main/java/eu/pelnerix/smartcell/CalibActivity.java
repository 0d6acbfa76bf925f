/*
 * Shows and edits the calibration settings of one or two sensor channels, and shows a running
 * average of the raw samples the sensor sends. Settings come from MainActivity's shared settings
 * object when the activity is created. In onResume the activity's handler is passed to
 * MainActivity's ctTh. The handler parses parameter replies into those settings and averages the
 * sample messages, under the lock shared with MainActivity. Unit and load edits are sent to the
 * sensor as "@<"/"@>" messages and mark the settings dirty. save() resends them and stores them
 * when the activity stops, is destroyed, or starts a calibration screen.
 */
package eu.pelnerix.smartcell;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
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

import java.lang.ref.WeakReference;
import java.text.NumberFormat;
import java.util.Locale;
import java.util.Queue;

public class CalibActivity extends AppCompatActivity implements AdapterView.OnItemSelectedListener {
    /**
     * Static so the static nested handler can reach it. It is set in onCreate from MainActivity
     * and is shared by every instance of this activity. Most methods dereference it, some without
     * a null check.
     */
    private static CellSettings _mainSettings = null;
    /**
     * Last unit known for the channel-1 spinner. onItemSelected sends a change only when the
     * picked unit differs from it. showMainSettings resets it to calUnit, so reapplying the stored
     * unit sends nothing.
     */
    private String _lastUnit = "";
    private String _lastUnit2 = "";
    private Spinner _spinner53;
    private Spinner _spinner253;
    /**
     * True shows natRange/natUnit in the range row, false shows dispRange/dispUnit. Tapping the
     * range title flips it.
     */
    private boolean bRangeNative = true;
    /**
     * Set by every unit or load edit. save() does its work only while this is true, then clears
     * it.
     */
    private boolean bNeedSave = false;
    /**
     * Cleared before spinners are (re)filled. The first onItemSelected call after that only sets
     * it back, so the selection made by code is not taken as a user change.
     */
    private boolean bSpinEnabled = false;

    /**
     * Tare accumulators are static and shared between the handler and onResume. Both onResume and
     * the end of each averaging round reset them to zero.
     */
    static private int tareSampleCount = 0;
    static private int tareSum = 0;
    static private int tareSum2 = 0;

    /**
     * US locale keeps '.' as the decimal mark whatever the device locale. With default grouping
     * and three fraction digits, 1234.5678 shows as "1,234.568".
     */
    NumberFormat formatter = NumberFormat.getInstance(Locale.US);

    /**
     * Taken from MainActivity.q in onCreate. The handler polls one entry from it per message.
     */
    private static Queue<String> messageQueue;
    /**
     * Built with this activity and handed to MainActivity's ctTh in onResume, so messages for this
     * screen arrive here.
     */
    private final MyHandler cHandler = new MyHandler(this);
    /**
     * Static with a weak reference, so a queued message does not keep a destroyed activity
     * reachable. Once the activity is collected, messages are ignored.
     */
    private static class MyHandler extends Handler {

        private final WeakReference<CalibActivity> mActivity;

        MyHandler(CalibActivity activity) {
            mActivity = new WeakReference<>(activity);
        }

        @Override
        public synchronized void handleMessage(Message msg) {
            // Both start at 0, so a sample for one channel adds zero to the other channel's sum.
            Short shPar = 0;
            Short shPar2 = 0;
            String readMessage = null;
            CalibActivity activity = mActivity.get();
            if (activity != null) {
                // Only what == 3 is handled; every other message is dropped.
                switch (msg.what) {
                    case 3:
                        try {
                            // Holds the same lock as other users of MainActivity.getQueueLock() while the
                            // shared queue and settings are read and written.
                            synchronized (MainActivity.getQueueLock()) {
                                String tmpMessage = (String) msg.obj;
                                try {
                                    // One queue entry is consumed per message, but only its
                                    // nullness is used: the text that is parsed comes from
                                    // msg.obj. An empty queue gives null and skips the sample path
                                    // below.
                                    readMessage = messageQueue.poll();
                                } catch (Exception e) {
                                    Log.d("cHandler", e.toString());
                                }
                                // "@" messages are parameter replies of the form "@" + '<' or '>'
                                // + key + ':' + value. The value starts at index 4.
                                if (tmpMessage.startsWith("@")) {
                                    // The length must exceed 4, so at least one character follows
                                    // the prefix. "@<0:" alone is ignored.
                                    if (4 < tmpMessage.length()) {
                                        String sPar = tmpMessage.substring(4);
                                        if (tmpMessage.startsWith("@<0:")) {
                                            // The value is parsed as hex and keeps only the low 32
                                            // bits: "1F4" gives 500, "FFFFFFFF" gives 4294967295,
                                            // then -1 after intValue.
                                            Long lPar = Long.parseLong(sPar, 16);
                                            int iPar = lPar.intValue();
                                            _mainSettings.rawZero = (long) iPar;
                                        } else if (tmpMessage.startsWith("@<1:")) {
                                            Long lPar = Long.parseLong(sPar, 16);
                                            int iPar = lPar.intValue();
                                            _mainSettings.rawFull = (long) iPar;
                                        }
                                        // This chain is separate from the one above, so every
                                        // message is tested against both. The prefixes differ in
                                        // their second and third characters, so at most one branch
                                        // matches.
                                        if (tmpMessage.startsWith("@<2:")) {
                                            Long lPar = Long.parseLong(sPar, 16);
                                            int iPar = lPar.intValue();
                                            _mainSettings.rawNZero = (long) iPar;
                                        } else if (tmpMessage.startsWith("@<3:")) {
                                            Long lPar = Long.parseLong(sPar, 16);
                                            int iPar = lPar.intValue();
                                            _mainSettings.rawNFull = (long) iPar;
                                        } else if (tmpMessage.startsWith("@<C:")) {
                                            _mainSettings.calUnit = sPar;
                                            _mainSettings.convertCalib();
                                        } else if (tmpMessage.startsWith("@<N:")) {
                                            // Stored divided by calConv. The screen multiplies it
                                            // back, so with calConv 1000 the value "5" is stored
                                            // as 0.005 and shown as 5.
                                            Float fPar = Float.parseFloat(sPar);
                                            _mainSettings.calNominal = fPar / _mainSettings.calConv;
                                        }
                                        if (tmpMessage.startsWith("@>0:")) {
                                            Long lPar = Long.parseLong(sPar, 16);
                                            int iPar = lPar.intValue();
                                            _mainSettings.rawZero2 = (long) iPar;
                                        } else if (tmpMessage.startsWith("@>1:")) {
                                            Long lPar = Long.parseLong(sPar, 16);
                                            int iPar = lPar.intValue();
                                            _mainSettings.rawFull2 = (long) iPar;
                                        }
                                        if (tmpMessage.startsWith("@>2:")) {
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
                                    // Tested outside the length check, so a bare "@!" also
                                    // recomputes the conversions.
                                    if (tmpMessage.startsWith("@!")) {
                                        _mainSettings.convertCheck();
                                        _mainSettings.convertCalib();
                                    }
                                }
                                // Sample path: '<' carries a channel-1 sample and '>' a channel-2
                                // sample. Any other first character still counts as a sample with
                                // value 0.
                                if (readMessage != null && !tmpMessage.startsWith("@")) {
                                    try {
                                        // The hex value is cut to 16 bits by the short cast:
                                        // "FFFE" gives 65534, then -2.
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

                                        // The first 24 samples are summed. The 25th message only
                                        // triggers the average and is not added to it.
                                        if (tareSampleCount < 24) {
                                            tareSum += shPar;
                                            if (MainActivity.Instance._mainSettings.chanel.equals("2")) {
                                                tareSum2 += shPar2;
                                            }

                                            tareSampleCount++;
                                        } else {
                                            // with two channels the samples alternate between both channels
                                            if (MainActivity.Instance._mainSettings.chanel.equals("2")) {
                                                // Each channel gets about half of the 24 samples, so
                                                // each sum is divided by 12. For example, 12
                                                // channel-1 samples of 100 give 1200 / 12 = 100.
                                                // Integer division truncates.
                                                tareSum = tareSum / (tareSampleCount / 2);
                                                tareSum2 = tareSum2 / (tareSampleCount / 2);
                                                tareSampleCount = 0;
                                            } else {
                                                // With one channel all 24 samples belong to channel
                                                // 1: 2400 / 24 = 100.
                                                tareSum = tareSum / tareSampleCount;
                                                tareSampleCount = 0;
                                            }

                                            // With rawFull at 0, only the raw averages are shown.
                                            // Otherwise ModeManager's calculateValue and
                                            // calculateValue2 get the averages before they are
                                            // shown.
                                            if (_mainSettings != null) {
                                                if (0 == _mainSettings.rawFull) {
                                                    activity.showMeasuredValue(tareSum, tareSum2);
                                                }
                                                else {
                                                    ModeManager.Instance.calculateValue(tareSum);
                                                    ModeManager.Instance.calculateValue2(tareSum2);
                                                    activity.showMeasuredValue(tareSum, tareSum2);
                                                }
                                            }
                                            // The sums are cleared for the next round of 24
                                            // samples, whether or not they were shown.
                                            tareSum = 0;
                                            tareSum2 = 0;
                                            tareSampleCount = 0;
                                        }
                                    } catch (Exception e) {
                                        // A value that is not valid hex lands here before the
                                        // count is raised, so the sample is skipped without being
                                        // counted.
                                        activity.dummyCatch();
                                    }
                                }
                            }
                        } catch (Exception e) {
                            Log.d("cHandler", e.toString());
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before findViewById below can find the spinners.
        setContentView(R.layout.activity_calib);

        bSpinEnabled = false;

        // Add items on unit spinners
        _spinner53 = (Spinner) findViewById(R.id.spinnerCV03);
        // Both spinners start with the force units. showMainSettings replaces each adapter to
        // match the cell type.
        ArrayAdapter<CharSequence> adapter53 = ArrayAdapter.createFromResource(this,
                R.array.force_array, android.R.layout.simple_spinner_item);
        adapter53.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        _spinner53.setAdapter(adapter53);
        _spinner53.setOnItemSelectedListener(this);

        _spinner253 = (Spinner) findViewById(R.id.spinnerCV203);
        ArrayAdapter<CharSequence> adapter253 = ArrayAdapter.createFromResource(this,
                R.array.force_array, android.R.layout.simple_spinner_item);
        adapter253.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        _spinner253.setAdapter(adapter253);
        _spinner253.setOnItemSelectedListener(this);

        // The handler reads these two statics, so they must be set before onResume passes the
        // handler on.
        messageQueue = MainActivity.q;
        _mainSettings = MainActivity.Instance.getMainSettings();

    }


    @Override
    protected void onResume() {
        super.onResume();

        // Each resume starts a fresh averaging round, so a partial round from before a pause is
        // dropped.
        tareSum = 0;
        tareSum2 = 0;
        tareSampleCount = 0;

        // The spinners will be refilled below, so the next selection event is ignored.
        bSpinEnabled = false;

        if (_mainSettings != null) {
            // Conversion factors are recomputed before anything is shown, because the screen
            // derives values from calConv and calConv2.
            _mainSettings.convertCheck();
            _mainSettings.convertCalib();
        }

        TextView tv01t = (TextView) findViewById(R.id.textViewCT01);
        TextView tv05v = (TextView) findViewById(R.id.textViewCV05);
        TextView tv205v = (TextView) findViewById(R.id.textViewCV205);

        Button btStart = (Button) findViewById(R.id.buttonCStartCh1);
        Button btStart2 = (Button) findViewById(R.id.buttonCStartCh2);
        Button btValidate = (Button) findViewById(R.id.buttonCValidate);

        // Listeners are reinstalled on every resume. Tapping the range title swaps both channels'
        // range texts between the native and display range.
        tv01t.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                TextView tv01v = (TextView) findViewById(R.id.textViewCV01);
                TextView tv01u = (TextView) findViewById(R.id.textViewCU01);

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

        tv05v.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (_mainSettings != null) {
                    bNeedSave = true;
                    // Opens the value editor with the displayed load (calNominal * calConv). The
                    // result comes back as request code 4 and is told apart by itemName.
                    Intent intSetup = new Intent(CalibActivity.this, itemcActivity.class);
                    intSetup.putExtra("itemName", getResources().getString(R.string.calib_load));

                    intSetup.putExtra("itemValue", _mainSettings.calNominal * _mainSettings.calConv);
                    intSetup.putExtra("itemUnit", _mainSettings.calUnit);
                    startActivityForResult(intSetup, 4);
                }
            }

        });

        // Same as the channel-1 load editor, but uses the channel-2 name, factor and unit. Both
        // editors share request code 4.
        tv205v.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (_mainSettings != null) {
                    bNeedSave = true;
                    Intent intSetup = new Intent(CalibActivity.this, itemcActivity.class);
                    intSetup.putExtra("itemName", getResources().getString(R.string.calib_load2));

                    intSetup.putExtra("itemValue", _mainSettings.calNominal2 * _mainSettings.calConv2);
                    intSetup.putExtra("itemUnit", _mainSettings.calUnit2);
                    startActivityForResult(intSetup, 4);
                }
            }

        });

        // save() runs first, so pending unit and load edits reach the sensor and storage before
        // calibration starts. The request codes 7–10 used here fall to the default branch of
        // onActivityResult.
        btStart.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                save();
                // direction 1 starts the calibration screen with oneDir true, under request code
                // 10. Any other value passes false, under code 7.
                if (_mainSettings.direction == 1) {
                    Intent intCalibration = new Intent(CalibActivity.this, CalibrationActivity.class);
                    intCalibration.putExtra("oneDir", true);
                    startActivityForResult(intCalibration, 10);
                } else {
                    Intent intCalibration = new Intent(CalibActivity.this, CalibrationActivity.class);
                    intCalibration.putExtra("oneDir", false);
                    startActivityForResult(intCalibration, 7);
                }
            }
        });

        // A long press opens a text entry screen with an empty value under request code 5.
        // onActivityResult then checks the entered code before opening the channel-1 screen.
        btStart.setOnLongClickListener(new View.OnLongClickListener() {
            public boolean onLongClick(View v) {
                save();
                Intent intPassw = new Intent(CalibActivity.this, itemsActivity.class);
                intPassw.putExtra("itemName", getResources().getString(R.string.title_activity_vcalib1));
                intPassw.putExtra("itemValue", "");
                startActivityForResult(intPassw, 5);
                return true;
            }
        });

        // Stores the date in calDate and also sends it to the sensor after "@|D:". date() is
        // called once for each.
        btValidate.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                _mainSettings.calDate = MainActivity.Instance.date();
                MainActivity.Instance.sensorMessage("@|D:" + MainActivity.Instance.date());
                MainActivity.Instance.showCustomToast(R.string.msg_valid_calib);
            }
        });

        // The channel-2 start button works only when chanel is "2".
        if (_mainSettings.chanel.equals("2")) {
            btStart2.setEnabled(true);
        } else {
            btStart2.setEnabled(false);
        }

        btStart2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                save();
                if (_mainSettings.direction2 == 1) {
                    Intent intCalibration = new Intent(CalibActivity.this, Calibration2Activity.class);
                    intCalibration.putExtra("oneDir", true);
                    startActivityForResult(intCalibration, 9);
                } else {
                    Intent intCalibration = new Intent(CalibActivity.this, Calibration2Activity.class);
                    intCalibration.putExtra("oneDir", false);
                    startActivityForResult(intCalibration, 8);
                }
            }
        });

        btStart2.setOnLongClickListener(new View.OnLongClickListener() {
            public boolean onLongClick(View v) {
                save();
                Intent intPassw = new Intent(CalibActivity.this, itemsActivity.class);
                intPassw.putExtra("itemName", getResources().getString(R.string.title_activity_vcalib2));
                intPassw.putExtra("itemValue", "");
                startActivityForResult(intPassw, 5);
                return true;
            }
        });


        // The handler is passed on only when MainActivity and its ctTh exist. Otherwise no sensor
        // messages reach this screen.
        if (MainActivity.Instance != null) {
            if (MainActivity.Instance.ctTh != null) {
                MainActivity.Instance.ctTh.passForward(cHandler);
            }
        }

        if (_mainSettings != null) {
            showMainSettings();
        }

        // Runs after the settings are shown, and sizes the rows for one or two channels from
        // chanel.
        layoutInit();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Edits are persisted when the screen stops. The save in onDestroy then does nothing
        // unless something was edited in between.
        save();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        save();
        finish();
    }


    @Override
    public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
        // The first event after bSpinEnabled is cleared only re-enables it. Later events are
        // treated as user choices.
        if (bSpinEnabled) {
            if (parent.equals(_spinner53)) {
                String unit = parent.getItemAtPosition(position).toString();
                // Reselecting the current unit does nothing, so no message is sent twice.
                if (!unit.equals(_lastUnit)) {
                    _lastUnit = unit;

                    if (_mainSettings != null) {
                        bNeedSave = true;
                        // The unit is sent before the nominal load. convertCalib runs in between,
                        // so the "@<N:" value is the calNominal after conversion to the new unit.
                        MainActivity.Instance.sensorMessage("@<C:" + unit);
                        _mainSettings.calUnit = unit;
                        _mainSettings.chkUnit = unit;

                        _mainSettings.convertCalib();
                        MainActivity.Instance.sensorMessage("@<N:" + _mainSettings.calNominal);

                        showMainSettings();
                    }

                    // After a change on either spinner, focus moves to the channel-1 start button.
                    Button btZ = (Button) findViewById(R.id.buttonCStartCh1);
                    btZ.requestFocus();
                }
            }
            // Channel-2 counterpart, using the "@>" prefixes, calUnit2, chkUnit2 and
            // convertCalib2.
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

                    Button btZ = (Button) findViewById(R.id.buttonCStartCh1);
                    btZ.requestFocus();
                }
            }
        } else {
            bSpinEnabled = true;
        }
    }


    @Override
    public void onNothingSelected(AdapterView<?> arg0) {
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Only codes 4 (load editor) and 5 (code entry) are acted on. The codes used to start
        // calibration screens fall to the default branch.
        switch (requestCode) {
            case 1:
                break;
            case 2:
                break;
            case 4:
                // -1 is Activity.RESULT_OK. A cancelled editor leaves the settings as they were.
                if (-1 == resultCode) {
                    try {
                        String itemName = data.getStringExtra("itemName");
                        String itemValue = data.getStringExtra("itemValue");

                        // Both load editors return with code 4, so the returned itemName picks the
                        // channel.
                        if (itemName.equals(getResources().getString(R.string.calib_load))) {
                            bNeedSave = true;
                            Float fVal = Float.parseFloat(itemValue);
                            // The entered load is divided back into the stored form. With calConv
                            // 1000, an entry of 5 stores 0.005 and sends "@<N:0.005". A number
                            // that cannot be parsed lands in dummyCatch before anything is stored.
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
            case 5:
                if (-1 == resultCode) {
                    String itemName = data.getStringExtra("itemName");
                    String sVal = data.getStringExtra("itemValue");

                    if (itemName.equals(getResources().getString(R.string.title_activity_vcalib1))) {
                        // Only an exact match with the fixed code opens the channel-1 screen,
                        // under request code 11. Anything else shows a toast.
                        if (sVal.equals("10293856")) {
                            Intent intCalibration = new Intent(CalibActivity.this, Calibration1VActivity.class);
                            startActivityForResult(intCalibration, 11);
                        } else {
                            Toast.makeText(this, "Wrong PIN", Toast.LENGTH_SHORT).show();
                        }
                    } else if (itemName.equals(getResources().getString(R.string.title_activity_vcalib2))) {
                        if (sVal.equals("10293856")) {
                            Intent intCalibration = new Intent(CalibActivity.this, Calibration2VActivity.class);
                            startActivityForResult(intCalibration, 12);
                        } else {
                            Toast.makeText(this, "Wrong PIN", Toast.LENGTH_SHORT).show();
                        }
                    }

                }
                break;


            default:
                break;
        }
    }

    @SuppressWarnings("unchecked")
    private void showMainSettings() {
        // The adapters and selections set below will trigger one onItemSelected call per
        // spinner: the cleared flag swallows the first, and the current units kept as the last
        // ones make the other send nothing.
        bSpinEnabled = false;
        if (_mainSettings != null) {
            _lastUnit = _mainSettings.calUnit;
            _lastUnit2 = _mainSettings.calUnit2;
            if (bRangeNative) {
                TextView tv = (TextView) findViewById(R.id.textViewCV01);
                tv.setText(formatter.format(_mainSettings.natRange) + " " + _mainSettings.natUnit);
                tv = (TextView) findViewById(R.id.textViewCU01);
                tv.setText(formatter.format(_mainSettings.natRange2) + " " + _mainSettings.natUnit2);
            } else {
                TextView tv = (TextView) findViewById(R.id.textViewCV01);
                tv.setText(formatter.format(_mainSettings.dispRange) + " " + _mainSettings.dispUnit);
                tv = (TextView) findViewById(R.id.textViewCU01);
                tv.setText(formatter.format(_mainSettings.dispRange2) + " " + _mainSettings.dispUnit2);
            }

            // cellType picks the unit list. A cellType other than F, M, P or H leaves the adapter
            // null, so the spinner keeps its previous list and selection.
            ArrayAdapter<CharSequence> adapter53 = null;
            Spinner sp = (Spinner) findViewById(R.id.spinnerCV03);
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
                sp.setSelection(adapter53.getPosition(_mainSettings.calUnit));
            }


            ArrayAdapter<CharSequence> adapter253 = null;
            sp = (Spinner) findViewById(R.id.spinnerCV203);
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
                sp.setSelection(adapter253.getPosition(_mainSettings.calUnit2));
            }

            TextView tv = (TextView) findViewById(R.id.textViewCV05);
            // The stored load is multiplied by its factor, so the screen shows it in the chosen
            // unit.
            Float fv = _mainSettings.calNominal * _mainSettings.calConv;
            tv.setText(formatter.format(fv));

            tv = (TextView) findViewById(R.id.textViewCV205);
            fv = _mainSettings.calNominal2 * _mainSettings.calConv2;
            tv.setText(formatter.format(fv));
        }
    }


    /**
     * Pushes channel-1 unit and load to the sensor, plus channel 2 when chanel is "2". It then
     * stores the settings under their address and clears the dirty flag.
     */
    private void save() {
        if (bNeedSave) {
            // The unit is sent before the nominal load, the same order onItemSelected uses.
            MainActivity.Instance.sensorMessage("@<C:" + _mainSettings.calUnit);
            MainActivity.Instance.sensorMessage("@<N:" + _mainSettings.calNominal);
            if (_mainSettings.chanel.equals("2")) {
                MainActivity.Instance.sensorMessage("@>C:" + _mainSettings.calUnit2);
                MainActivity.Instance.sensorMessage("@>N:" + _mainSettings.calNominal2);
            }
            _mainSettings.SaveSettings(_mainSettings.address);
            bNeedSave = false;
        }
    }


    /**
     * runOnUiThread runs the update at once when already on the UI thread, and otherwise posts it.
     * The channel-2 text is cleared in single-channel mode.
     */
    private void showMeasuredValue(final int iVal, final int iVal2) {
        runOnUiThread(new Runnable() {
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
     * Empty target for catch blocks, so failures in parsing or result handling are swallowed.
     */
    void dummyCatch() {
    }


    /**
     * Widths are 0 and the LinearLayout weights decide the split. These params take effect only
     * where each view's parent is a LinearLayout.
     */
    private void layoutInit() {
        TextView tvR1 = (TextView) findViewById(R.id.textViewCV08);
        TextView tvR2 = (TextView) findViewById(R.id.textViewCV208);
        Spinner tvU1 = (Spinner) findViewById(R.id.spinnerCV03);
        Spinner tvU2 = (Spinner) findViewById(R.id.spinnerCV203);
        TextView tvN1 = (TextView) findViewById(R.id.textViewCV05);
        TextView tvN2 = (TextView) findViewById(R.id.textViewCV205);
        TextView tvM1 = (TextView) findViewById(R.id.textViewCV01);
        TextView tvM2 = (TextView) findViewById(R.id.textViewCU01);

        if (_mainSettings.chanel.equals("2")) {
            // With two channels each row is split 0.5/0.5. The channel-1 views are left-aligned
            // and the channel-2 views are shown.
            tvU1.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 0.5f));
            tvN2.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 0.5f));
            tvR1.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 0.5f));
            tvU2.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 0.5f));
            tvR2.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 0.5f));
            tvN1.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 0.5f));
            tvM1.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 0.5f));
            tvM2.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 0.5f));

            tvU1.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
            tvR1.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
            tvN1.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
            tvM1.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
            tvU2.setVisibility(View.VISIBLE);
            tvR2.setVisibility(View.VISIBLE);
            tvN2.setVisibility(View.VISIBLE);
            tvM2.setVisibility(View.VISIBLE);
        } else {
            // With one channel the channel-1 views take the full row (weight 1) and are
            // right-aligned. The channel-2 views get zero size and are hidden.
            tvU1.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
            tvU2.setLayoutParams(new LinearLayout.LayoutParams(0, 0, 0));
            tvN1.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
            tvN2.setLayoutParams(new LinearLayout.LayoutParams(0, 0, 0));
            tvR1.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
            tvR2.setLayoutParams(new LinearLayout.LayoutParams(0, 0, 0));
            tvM1.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
            tvM2.setLayoutParams(new LinearLayout.LayoutParams(0, 0, 0));

            tvU1.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
            tvR1.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
            tvN1.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
            tvM1.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
            tvU2.setVisibility(View.INVISIBLE);
            tvR2.setVisibility(View.INVISIBLE);
            tvN2.setVisibility(View.INVISIBLE);
            tvM2.setVisibility(View.INVISIBLE);
        }

    }
}
