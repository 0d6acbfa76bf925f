/*
 * Shows a live check screen for a one- or two-channel sensor: a Handler receives packets from
 * MainActivity's reader thread and turns reply packets ("@…") into channel calibration fields.
 * Data packets ("<" or ">") are parsed as raw readings, averaged during a tare or throttled, then
 * sent to MainActivity's mode manager and to the on-screen raw and voltage readouts. It shares
 * static state with MainActivity: the pending-request queue, its lock, the settings object and the
 * tare flags. onResume must run before data is shown, because it hands the Handler to the reader
 * thread and builds the voltage formatter. Leaving through back, stop or the Calib button saves
 * settings changed by a tare, and a password dialog picks which calibration screen opens.
 */
package eu.pelnerix.smartcell.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import eu.pelnerix.smartcell.R;
import eu.pelnerix.smartcell.utils.CellSettings;

import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Locale;
import java.util.Queue;

/**
 * Implements ICalibActivity so the connection service can call showMeasuredValue; the service is
 * given this activity in onResume.
 */
public class CheckActivity extends AppCompatActivity implements ICalibActivity {
    private DecimalFormat dfV;
    private boolean bRangeNative = true; // default Native range, else check range
    /**
     * Same queue object as MainActivity.q; each handled packet polls one entry, and a data packet
     * is only used when that poll returned an entry.
     */
    private static Queue<String> queue;
    /**
     * Static and taken from MainActivity in onCreate; the handler and every UI method read and
     * change this one instance, so edits here are edits to the app-wide settings.
     */
    private static CellSettings _mainSettings;
    private boolean bNeedSave = false;
    /**
     * Fixed to US locale, so range labels always use '.' as the decimal separator, unlike dfV,
     * which takes MainActivity's symbols.
     */
    NumberFormat formatter = NumberFormat.getInstance(Locale.US);
    /**
     * Created with the activity and handed to the reader thread only in onResume; onDestroy takes
     * it back with passBack.
     */
    private final MyHandler hHandler = new MyHandler(this);
    /**
     * The tare averaging state is static, so it outlives a recreated activity; onResume zeroes
     * avgCnt, iAvg and iAvg2 so an unfinished average never carries over.
     */
    private static int avgCnt;
    private static int iAvg;
    private static int iAvg2;
    private static int avgCntTare;
    private static int iAvgTare;

    /**
     * Holds only a WeakReference so a queued message cannot keep a destroyed activity alive;
     * messages that arrive after the activity is collected are dropped.
     */
    private static class MyHandler extends Handler {
        private final WeakReference<CheckActivity> mActivity;
        /**
         * Counts packets in the slow display rate and fires the display at six, then resets.
         */
        private int oneHzCounter = 0;
        /**
         * Channel 1 reading held until its channel 2 partner arrives, so both go out as one pair.
         */
        private Short pendingValue;
        /**
         * Set to 2 when a channel 2 packet arrives and cleared to 0 once the pair has been shown;
         * a pair is emitted only while it is 2.
         */
        private Short arriveCounter = 0;

        private MyHandler(CheckActivity activity) {
            mActivity = new WeakReference<>(activity);
        }
        /**
         * synchronized on the handler plus the MainActivity queue lock keeps the queue poll and
         * the shared settings edits in one step with respect to other users of that lock.
         */
        @Override
        public synchronized void handleMessage(Message msg) {
            CheckActivity activity = mActivity.get();
            String rMessage;
            // Both start at 0 for every message, so in two-channel mode each packet fills only one
            // of them and the other adds 0 to the tare sums.
            Short iValue = 0, iValue2 = 0;
            if ((activity != null) && (msg.what == MainActivity.MESSAGE_READ)) {
                try {
                    // Everything below, including the poll and the settings edits, happens under
                    // the lock that MainActivity also uses for this queue.
                    synchronized (MainActivity.getQueueLock()) {
                        // msg.obj is content of arrived packet
                        rMessage = (String) msg.obj;
                        String rData = null;
                        try {
                            // Polling consumes one expected reply for every incoming packet,
                            // replies and data alike; a null result means nothing was pending.
                            rData = queue.poll();
                        } catch (Exception ex) {
                            Log.d("hHandler", ex.toString());
                        }
                        if (rMessage.startsWith("@")) {
                            // Replies of four characters or fewer carry no payload and only reach
                            // the "@!" check below; the payload starts after the fixed prefix such
                            // as "@<0:".
                            if (4 < rMessage.length()) {
                                String rPayload = rMessage.substring(4);
                                if (rMessage.startsWith("@<0:")) {
                                    // Parsed as hex into a long, then narrowed to int, so an
                                    // eight-digit value keeps its 32-bit sign: "FFFFFFFF" gives
                                    // 4294967295 as long, -1 as int, and -1 is stored.
                                    int value = (int) Long.parseLong(rPayload, 16);
                                    // The "@<" prefixes write channel 0 and the "@>" prefixes
                                    // write channel 1; digits 0 to 3 select rawZero, rawFull,
                                    // rawNZero and rawNFull.
                                    _mainSettings.channels.get(0).rawZero = (long) value;
                                } else if (rMessage.startsWith("@<1:")) {
                                    int value = (int) Long.parseLong(rPayload, 16);
                                    _mainSettings.channels.get(0).rawFull = (long) value;
                                } else if (rMessage.startsWith("@<2:")) {
                                    int value = (int) Long.parseLong(rPayload, 16);
                                    _mainSettings.channels.get(0).rawNZero = (long) value;
                                } else if (rMessage.startsWith("@<3:")) {
                                    int value = (int) Long.parseLong(rPayload, 16);
                                    _mainSettings.channels.get(0).rawNFull = (long) value;
                                } else if(rMessage.startsWith("@<C:")) {  // "@<C:Kg" - unit of raw format
                                    _mainSettings.channels.get(0).calUnit = rPayload;
                                    // A new unit changes the conversion, so the derived
                                    // calibration and check values are recomputed at once.
                                    _mainSettings.channels.get(0).convertCalib();
                                    _mainSettings.channels.get(0).convertCheck();
                                }else if(rMessage.startsWith("@<N:")) {  // "@<N:123.456" - nominal value
                                    Float nominal = Float.parseFloat(rPayload);
                                    // The received nominal is divided by the channel's current
                                    // calConv before storing; with calConv 2 and "@<N:10.0" the
                                    // stored calNominal is 5.0.
                                    _mainSettings.channels.get(0).calNominal = nominal/_mainSettings.channels.get(0).calConv;
                                    _mainSettings.channels.get(0).convertCalib();
                                    _mainSettings.channels.get(0).convertCheck();
                                } else if (rMessage.startsWith("@>0:")) {
                                    int value = (int) Long.parseLong(rPayload, 16);
                                    _mainSettings.channels.get(1).rawZero = (long) value;
                                } else if (rMessage.startsWith("@>1:")) {
                                    int value = (int) Long.parseLong(rPayload, 16);
                                    _mainSettings.channels.get(1).rawFull = (long) value;
                                } else if (rMessage.startsWith("@>2:")) {
                                    int value = (int) Long.parseLong(rPayload, 16);
                                    _mainSettings.channels.get(1).rawNZero = (long) value;
                                } else if (rMessage.startsWith("@>3:")) {
                                    int value = (int) Long.parseLong(rPayload, 16);
                                    _mainSettings.channels.get(1).rawNFull = (long) value;
                                } else if(rMessage.startsWith("@>C:")) { // "@>C:Kg" - unit of raw format
                                    _mainSettings.channels.get(1).calUnit = rPayload;
                                    _mainSettings.channels.get(1).convertCalib();
                                    _mainSettings.channels.get(1).convertCheck();
                                }else if(rMessage.startsWith("@>N:")) { // "@>N:123.456" - nominal value
                                    Float nominal = Float.parseFloat(rPayload);
                                    _mainSettings.channels.get(1).calNominal = nominal/_mainSettings.channels.get(1).calConv;
                                    _mainSettings.channels.get(1).convertCalib();
                                    _mainSettings.channels.get(1).convertCheck();
                                } else if(rMessage.startsWith("@|J:")) {
                                    // "@|J:0" - "@|J:1"check pin
                                    if(rPayload.equals("1")) activity.startActivity(new Intent(activity, CalibActivity.class));
                                    else Toast.makeText(activity, "Wrong PIN", Toast.LENGTH_SHORT).show();
                                }
                            }
                            // Any reply starting "@!", whatever its length, only recomputes
                            // channel 0's derived values.
                            if(rMessage.startsWith("@!")) {
                                _mainSettings.channels.get(0).convertCalib();
                                _mainSettings.channels.get(0).convertCheck();
                            }
                        }
                        // if expected response in queue and arrived not response - this is data from wire
                        if (rData != null && !rMessage.startsWith("@")) {
                            // A failed hex parse or a missing MainActivity instance inside this
                            // block ends in dummyCatch, so one bad packet is dropped and the
                            // handler keeps running.
                            try {
                                // The first character names the channel and the rest is the hex
                                // reading.
                                String sData = rMessage.substring(1);
                                if (rMessage.startsWith("<")) {
                                    // ADC's data read out - HEX string
                                    iValue = (short) Long.parseLong(sData, 16);
                                    pendingValue = iValue;  // paired with the channel 2 value that follows
                                } else if (rMessage.startsWith(">")) {
                                    // A channel 2 packet marks the pair as complete for the checks
                                    // further down.
                                    iValue2 = (short) Long.parseLong(sData, 16);
                                    arriveCounter = 2;
                                }
                                // During a tare each data packet is summed instead of shown, and
                                // one average is emitted after 24 packets.
                                if (MainActivity.tare_f) {
                                    // Packets 1 to 24 are summed; the 25th only triggers the
                                    // average and is not added itself.
                                    if (avgCnt < 24) {
                                        iAvg += iValue;
                                        if (MainActivity.Instance._mainSettings.channelCount == 2) {
                                            iAvg2 += iValue2;
                                        }
                                        avgCnt++;
                                    } else {
                                        if (MainActivity.Instance._mainSettings.channelCount == 2) {
                                            // In two-channel mode the 24 packets alternate between
                                            // channels, so each sum holds about 12 readings and is
                                            // divided by avgCnt / 2 = 12. Example: twelve channel
                                            // 1 readings of 100 give 1200 / 12 = 100.
                                            iAvg = iAvg / (avgCnt / 2);
                                            iAvg2 = iAvg2 / (avgCnt / 2);
                                            avgCnt = 0;
                                        } else {
                                            // One channel: all 24 packets belong to channel 0, so
                                            // 24 readings of 100 sum to 2400 and average to 100.
                                            iAvg = iAvg / avgCnt;
                                            avgCnt = 0;
                                        }
                                        if (MainActivity.Instance._mainSettings.channelCount == 2) {
                                            // The average is shown only when the channel has a
                                            // non-zero rawFull; otherwise it is dropped, although
                                            // the counters are still reset.
                                            if ((MainActivity.Instance._mainSettings.channels.get(1).rawFull != 0) &&
                                                    (MainActivity.Instance._mainSettings.channels.get(0).rawFull != 0)) {
                                                MainActivity.Instance._modeManager.processData(iAvg, iAvg2);
                                                activity.showMeasuredValue(iAvg, iAvg2);
                                            }
                                        } else {
                                            if (MainActivity.Instance._mainSettings.channels.get(0).rawFull != 0) {
                                                MainActivity.Instance._modeManager.processData(iAvg, 0);
                                                activity.showMeasuredValue(iAvg, 0);
                                            }
                                        }
                                        // Sums are cleared after every average, so each tare cycle
                                        // starts from zero.
                                        iAvg2 = 0;
                                        iAvg = 0;
                                    }
                                } else {  // no tare in progress
                                    if (MainActivity.Instance._mainSettings != null) {
                                        // dispRate 1 throttles the display to one reading in six
                                        // counted packets; any other value shows every reading.
                                        if ((MainActivity.Instance._mainSettings.dispRate == 1)) {
                                            // two channels: every sixth pair, counted by its channel 2 value
                                            if ((MainActivity.Instance._mainSettings.channelCount) != 2 || rMessage.startsWith(">")) oneHzCounter++;
                                            // Example: in two-channel mode six complete pairs
                                            // arrive, the sixth ">" packet brings the counter to
                                            // 6, and only that pair is shown.
                                            if (oneHzCounter == 6) {
                                                if ((MainActivity.Instance._mainSettings.channelCount) == 2) {   // 2-channel mode
                                                    if ((MainActivity.Instance._mainSettings.channels.get(1).rawFull != 0) &&
                                                            (MainActivity.Instance._mainSettings.channels.get(0).rawFull != 0)) {
                                                        // The count always reaches 6 on a ">" packet, which
                                                        // has just set arriveCounter to 2, so the held
                                                        // channel 1 value and this channel 2 value are shown
                                                        // together.
                                                        if (arriveCounter == 2) {
                                                            MainActivity.Instance._modeManager.processData(pendingValue, iValue2);
                                                            activity.showMeasuredValue(pendingValue, iValue2);
                                                            arriveCounter = 0;
                                                        } else pendingValue = iValue;
                                                    }
                                                } else {  // 1-channel mode
                                                    if ((MainActivity.Instance._mainSettings.channels.get(0).rawFull != 0)) {
                                                        MainActivity.Instance._modeManager.processData(iValue, 0);
                                                        activity.showMeasuredValue(iValue, 0);
                                                    }
                                                }
                                                // Reset even when the sample was dropped for a zero
                                                // rawFull, so the next display comes six packets
                                                // later.
                                                oneHzCounter = 0;
                                            }
                                        } else {  // fast mode
                                            // Every packet is handled: a "<" packet only holds its
                                            // value, and the ">" that follows shows the pair.
                                            if ((MainActivity.Instance._mainSettings.channelCount) == 2) {   // 2-channel mode
                                                if ((MainActivity.Instance._mainSettings.channels.get(1).rawFull != 0) &&
                                                        (MainActivity.Instance._mainSettings.channels.get(0).rawFull != 0)) {
                                                    // On a "<" packet arriveCounter is 0 here, so the
                                                    // else branch just keeps the new channel 1 value
                                                    // pending.
                                                    if (arriveCounter == 2) {
                                                        MainActivity.Instance._modeManager.processData(pendingValue, iValue2);
                                                        activity.showMeasuredValue(pendingValue, iValue2);
                                                        arriveCounter = 0;
                                                    } else pendingValue = iValue;
                                                }
                                            } else {  // 1-channel mode
                                                if ((MainActivity.Instance._mainSettings.channels.get(0).rawFull != 0)) {
                                                    MainActivity.Instance._modeManager.processData(iValue, 0);
                                                    activity.showMeasuredValue(iValue, 0);
                                                }
                                            }
                                        }
                                    }
                                }
                            } catch (Exception ex) {
                                // parse data error - some dummy needed
                                activity.dummyCatch();
                            }
                        }

                    }
                } catch(Exception e) {
                    // Errors outside the data branch, such as a bad reply payload or a non-string
                    // msg.obj, are only logged, and the handler carries on.
                    Log.d("hHandler", e.toString());
                }
            }
        }
    }
    /**
     * Empty on purpose; gives the data-parse catch block something to call.
     */
    private void dummyCatch(){}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_check);
        // Both statics come from MainActivity, so MainActivity.Instance must exist before this
        // screen opens.
        queue = MainActivity.q;
        _mainSettings = MainActivity.Instance.getMainSettings();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // assign activity to BT-module
        MainActivity.Instance.getBleConnectionService().setActivity(this);
        // Clears any tare average left from before, so the first tare after a resume counts all 24
        // packets.
        iAvg = iAvg2 = avgCnt = 0;
        if (_mainSettings != null) {
			 // Recomputes derived values before anything is drawn; channel 1 gets only
			 // convertCheck here, while the handler reconverts its calibration when unit or
			 // nominal replies arrive.
			 _mainSettings.channels.get(0).convertCheck();
            _mainSettings.channels.get(0).convertCalib();
            _mainSettings.channels.get(1).convertCheck();
            // Four fixed decimals for voltages, e.g. 1.5 is shown as "1.5000"; while dfV is null
            // only raw counts are shown.
            dfV = new DecimalFormat("###0.0000");
            dfV.setDecimalFormatSymbols(MainActivity.Instance.sym);
        }

        // Handlers
        final TextView tVmod = findViewById(R.id.textViewHT01);
        final Button bTare = findViewById(R.id.buttonHTare);
        final Button tCalib = findViewById(R.id.buttonHCalib);
        // two units switcher
        tVmod.setOnClickListener(new View.OnClickListener() {
            // Tapping the title swaps both range labels between the native range and unit and the
            // check range and unit.
            @Override
            public void onClick(View view) {
                TextView value = findViewById(R.id.textViewHV01);
                TextView unit = findViewById(R.id.textViewHU01);
                bRangeNative = !bRangeNative;
                if (_mainSettings != null) {
                    if (bRangeNative) {
                        value.setText(formatter.format(_mainSettings.channels.get(0).natRange) + " " + _mainSettings.channels.get(0).natUnit);
                        unit.setText(formatter.format(_mainSettings.channels.get(1).natRange) + " " + _mainSettings.channels.get(1).natUnit);
                    } else {
                        value.setText(formatter.format(_mainSettings.channels.get(0).checkRange) + " " + _mainSettings.channels.get(0).chkUnit);
                        unit.setText(formatter.format(_mainSettings.channels.get(1).checkRange) + " " + _mainSettings.channels.get(1).chkUnit);
                    }
                }
            }
        });
        // Tare button
        bTare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (_mainSettings != null) {
                    // Only raises the flags; the averaging itself runs in the handler while
                    // MainActivity.tare_f is true, and bNeedSave makes the next exit save
                    // settings.
                    bNeedSave = true;
                    MainActivity.tare_f = true;
                    MainActivity.checkActivitytare_f = true;
                }
            }
        });
        // Calib button
        tCalib.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (_mainSettings != null) {
                    if (bNeedSave) {
                        // Saves before leaving so the password and calibration screens work from
                        // stored settings.
                        _mainSettings.SaveSettings(_mainSettings.address);
                        bNeedSave = false;
                    }
                    // The entry screen returns its item name and value to onActivityResult under
                    // REQUEST_PASSWORD.
                    Intent intent = new Intent(CheckActivity.this, itemsActivity.class);
                    intent.putExtra("itemName", getResources().getString(R.string.calib_password));
                    intent.putExtra("itemValue", "");
                    startActivityForResult(intent, MainActivity.REQUEST_PASSWORD);
                }
            }
        });

        // The reader thread sends its packets to hHandler only from here on; before this nothing
        // reaches this screen.
        if (MainActivity.Instance != null) if (MainActivity.Instance.ctTh != null) // pass handler to active thread
            MainActivity.Instance.ctTh.passForward(hHandler);

        // Labels and layout need the settings, so without them the screen keeps its layout
        // defaults.
        if (_mainSettings != null) {
            showMainSettings();
            layoutInit();
        }

    }

    @Override
    public void onStop(){
        super.onStop();
        // Saves the tare-changed settings whenever the screen leaves view, not only on back or
        // Calib.
        if (bNeedSave) {
            _mainSettings.SaveSettings(_mainSettings.address);
            bNeedSave = false;
        }
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Detaches hHandler so the reader thread stops posting to this screen.
        if (MainActivity.Instance != null) if (MainActivity.Instance.ctTh != null) // pass null back
            MainActivity.Instance.ctTh.passBack();
        finish();
    }

    @Override
    public void onBackPressed() {
        // Saves before super.onBackPressed so the settings are written before the activity closes.
        if (bNeedSave) {
            _mainSettings.SaveSettings(_mainSettings.address);
            bNeedSave = false;
        }
        super.onBackPressed();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        String itemName, itemValue;
        if (requestCode == MainActivity.REQUEST_PASSWORD) {
            if (Activity.RESULT_OK == resultCode) {
                assert data != null;
                itemName = data.getStringExtra("itemName");
                itemValue = data.getStringExtra("itemValue");
                // Only answers from the calibration password entry are acted on; a cancelled
                // dialog does nothing.
                if (itemName.equals(getResources().getString(R.string.calib_password))) {
                    // Each of three fixed codes opens a different calibration screen; any other
                    // entry shows the wrong-PIN message.
                    switch(itemValue) {
                        case "10562348": startActivity(new Intent(this, CalibActivity.class)); break;  // user calibration
                        case "84326501": startActivity(new Intent(this, CalibManualActivity.class)); break;  // manual calibration
                        case "10293856": startActivity(new Intent(this, FactoryActivity.class)); break;   // manufacturer calibration
                        default: MainActivity.Instance.showCustomToast(R.string.msg_wrong_pin); break;
                    }
                }
            }
        }
    }

    private void showMainSettings() {
        if (_mainSettings != null) {
            // Uses the same range formatting as the title tap, so the labels match the current
            // bRangeNative choice.
            if (bRangeNative) {
                ((TextView) findViewById(R.id.textViewHV01)).setText(formatter.format(_mainSettings.channels.get(0).natRange) + " " + _mainSettings.channels.get(0).natUnit);
                ((TextView) findViewById(R.id.textViewHU01)).setText(formatter.format(_mainSettings.channels.get(1).natRange) + " " + _mainSettings.channels.get(1).natUnit);
            } else {
                ((TextView) findViewById(R.id.textViewHV01)).setText(formatter.format(_mainSettings.channels.get(0).checkRange) + " " + _mainSettings.channels.get(0).chkUnit);
                ((TextView) findViewById(R.id.textViewHU01)).setText(formatter.format(_mainSettings.channels.get(1).checkRange) + " " + _mainSettings.channels.get(1).chkUnit);
            }
            TextView lastAdj = findViewById(R.id.textViewLastAdjV);
            String setDate = _mainSettings.setDate;
            // Dates that contain "T" go through MainActivity's ISO converter; other values are
            // shown as stored.
            if (_mainSettings.setDate.contains("T")) setDate = MainActivity.Instance.isoDateToStandard(setDate);
            assert lastAdj != null;
            lastAdj.setText(setDate);
            TextView lastCheck = findViewById(R.id.textViewLastCheckV);
            String calDate = _mainSettings.calDate;
            if (_mainSettings.calDate.contains("T")) calDate = MainActivity.Instance.isoDateToStandard(calDate);
            assert lastCheck != null;
            lastCheck.setText(calDate);
        }
    }

    @Override
    public void showMeasuredValue(final int iVal, final int iVal2) {
        // The handler may run off the main thread, so view updates are posted to the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                TextView rawView = findViewById(R.id.textViewHV03);
                TextView voltView = findViewById(R.id.textViewHV05);
                TextView rawView2 = findViewById(R.id.textViewHV203);
                TextView voltView2 = findViewById(R.id.textViewHV04);
                assert rawView != null;
                rawView.setText(getString(R.string.intFormat, iVal));
                assert rawView2 != null;
                // Voltages need dfV from onResume; before that only the channel 1 raw count
                // changes.
                if (!(dfV == null)) {
                    // With maxmv1 zero the voltage is raw / volt1; otherwise it is (raw - raw0mv1)
                    // * grad1. Example: raw 1200, raw0mv1 200, grad1 0.001 gives 1.0, shown as
                    // "1.0000".
                    if(_mainSettings.channels.get(0).maxmv1 == 0) {
                        assert voltView != null;
                        voltView.setText(dfV.format(iVal/_mainSettings.channels.get(0).volt1));
                    } else {
                        assert voltView != null;
                        voltView.setText(dfV.format((float)(iVal - _mainSettings.channels.get(0).raw0mv1)*_mainSettings.channels.get(0).grad1));
                    }
                    // Channel 2 fields are only written in two-channel mode; layoutInit hides or
                    // blanks them otherwise.
                    if (_mainSettings.channelCount == 2) {
                        rawView2.setText(getString(R.string.intFormat, iVal2));
                        if (_mainSettings.channels.get(1).maxmv1 == 0) {
                            voltView2.setText(dfV.format(iVal2/_mainSettings.channels.get(1).volt1));
                        } else {
                            voltView2.setText(dfV.format((float)(iVal2 - _mainSettings.channels.get(1).raw0mv1)*_mainSettings.channels.get(1).grad1));
                        }
                    }
                }
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(android.view.Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_check, menu);
        // Returning true makes the inflated menu show.
        return true;
    }

    private void layoutInit() {
        TextView rawView = findViewById(R.id.textViewHV03);
        TextView rawView2 = findViewById(R.id.textViewHV203);
        TextView unit2 = findViewById(R.id.textViewHU01);
        TextView value = findViewById(R.id.textViewHV01);
        TextView title2 = findViewById(R.id.textViewHT04);
        TextView voltView2 = findViewById(R.id.textViewHV04);
        TextView unit4 = findViewById(R.id.textViewHU04);

        // Two channels: the value and raw rows split in two columns at weight 0.5 each, and
        // channel 2's title, voltage and unit are shown.
        if (_mainSettings.channelCount == 2) {
            assert value != null;
            value.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 0.5f));
            assert unit2 != null;
            unit2.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 0.5f));
            assert rawView != null;
            rawView.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 0.5f));
            assert rawView2 != null;
            rawView2.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 0.5f));
            assert title2 != null;
            title2.setVisibility(View.VISIBLE);
            assert voltView2 != null;
            voltView2.setVisibility(View.VISIBLE);
            assert unit4 != null;
            unit4.setVisibility(View.VISIBLE);
            value.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
            rawView.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        } else {
            assert value != null;
            // One channel: the first column takes all the width at weight 1, the second collapses
            // to weight 0 and its text is cleared.
            value.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f));
            assert unit2 != null;
            unit2.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 0f));
            assert rawView != null;
            rawView.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f));
            assert rawView2 != null;
            rawView2.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 0f));
            value.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
            rawView.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
            assert title2 != null;
            // INVISIBLE, not GONE, so the hidden channel 2 views still take their place in the
            // layout.
            title2.setVisibility(View.INVISIBLE);
            assert voltView2 != null;
            voltView2.setVisibility(View.INVISIBLE);
            assert unit4 != null;
            unit4.setVisibility(View.INVISIBLE);
            assert unit2 != null;
            unit2.setText("");
            assert rawView2 != null;
            rawView2.setText("");
        }
    }

}
