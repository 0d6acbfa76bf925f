/*
 * Runs a calibration screen that captures four raw reference points (positive max, positive zero,
 * negative max, negative zero) into the settings fields ending in 2. After onResume registers
 * MyHandler with MainActivity.Instance.ctTh, the handler takes incoming messages, copies parameter
 * messages into the settings, and averages blocks of 24 hex samples into the live point chosen by
 * mode. The OK button copies that live point into its accepted *_ok field and moves mode on. Save
 * writes the accepted points to the settings, sends them out through sensorMessage and returns
 * them to the caller; onStop then persists the settings. The activity and the static handler share
 * state through static fields and Instance.
 */
package eu.pelnerix.smartcell;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.util.Queue;

public class Calibration2Activity extends Activity {
    private DecimalFormat df;
    /**
     * Static, so it keeps its last value between launches; when true only the two positive points
     * are captured and the negative pair is derived in save().
     */
    private static boolean oneDir = false;

    /**
     * Set in onCreate and cleared in onDestroy; the handler calls the display methods through this
     * reference, not through its own weak reference.
     */
    private static Calibration2Activity Instance;

    /**
     * The same queue object as MainActivity.q; the handler removes one entry per message under
     * MainActivity.getQueueLock().
     */
    private static Queue<String> messageQueue;
    private static CellSettings _mainSettings = null;

    // mode 0 - p max
    // mode 1 - p zero
    // mode 2 - n max
    // mode 3 - n zero
    static int mode = 0;
    /**
     * Number of samples in the current block, counting 0 to 24; a block is averaged when the next
     * sample arrives after 24.
     */
    private static int avgCnt = 0;
    /**
     * Holds the running sum of the current block, then for a moment its average before being reset
     * to 0.
     */
    private static int iAvg = 0;
    /**
     * Live points, each overwritten by every finished average while mode selects it; they do not
     * reach the settings until OK copies them.
     */
    private static int pMax = 0, pZero = 0, nMax = 0, nZero = 0;
    /**
     * Accepted points, which are the only values shown in the rows and written by save().
     */
    private static long pMax_ok = 0, pZero_ok = 0, nMax_ok = 0, nZero_ok = 0;

    /**
     * Set by save() so that onStop writes the settings once, after the new points are in memory.
     */
    private boolean bNeedSave = false;

    /**
     * The handler keeps only a weak reference, so queued messages do not hold the activity in
     * memory.
     */
    private final MyHandler cal2Handler = new MyHandler(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_calibration);
        setTitle(R.string.title_activity_calib2);
        messageQueue = MainActivity.q;
        // Needs MainActivity.Instance to be non-null; both the starting points and save() use this
        // settings object.
        _mainSettings = MainActivity.Instance.getMainSettings();
        // The accepted and the live points start from the stored calibration. Any point not
        // re-captured keeps its previous value when saved.
        pMax_ok = pMax = _mainSettings.rawFull2.intValue();
        pZero_ok = pZero = _mainSettings.rawZero2.intValue();
        nMax_ok = nMax = _mainSettings.rawNFull2.intValue();
        nZero_ok = nZero = _mainSettings.rawNZero2.intValue();
        Instance = this;
        // Each capture starts at the positive max step, whatever mode a previous run left behind.
        mode = 0;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Drops any partial block from before the pause, so the first average after resuming holds
        // only fresh samples.
        iAvg = 0;
        avgCnt = 0;
        if (_mainSettings != null) {
            _mainSettings.convertCheck2();
            _mainSettings.convertCalib2();

            // "N" shows two decimals (12.5 becomes "12.50") and any other unit shows three
            // ("12.500"); the symbols come from MainActivity so the separator matches the rest of
            // the app.
            switch (_mainSettings.dispUnit2) {
                case "N":
                    df = new DecimalFormat("###0.00");
                    df.setDecimalFormatSymbols(MainActivity.Instance.sym);
                    break;
                default:
                    df = new DecimalFormat("###0.000");
                    df.setDecimalFormatSymbols(MainActivity.Instance.sym);
            }

        }

        final TextView tvInst = findViewById(R.id.textViewInst);
        TextView tvCU09 = findViewById(R.id.tVCU09);
        final TextView tVPMax = findViewById(R.id.tVPMax);
        final TextView tVPZero = findViewById(R.id.tVPZero);
        final TextView tVNMax = findViewById(R.id.tVNMax);
        final TextView tVNZero = findViewById(R.id.tVNZero);

        Button btOk = findViewById(R.id.buttonOk);
        Button btSave = findViewById(R.id.buttonSave);

        // Read before layoutInit(), which depends on oneDir; without extras oneDir keeps its
        // previous static value.
        Bundle b = this.getIntent().getExtras();
        if (b != null) {
            oneDir = b.getBoolean("oneDir");
        }

        layoutInit();

        tvInst.setText(R.string.pmaxLoad);
        highlightRow();
        tvCU09.setText(_mainSettings.calUnit2);

        btOk.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // In oneDir mode, step 1 does not advance, so later presses re-accept zero; step 3
                // also stays put. Pressing OK again always re-takes the newest average for the
                // current step.
                switch (mode) {
                    case 0:
                        // Accepts the latest 24-sample average taken while in the current mode.
                        // Until the first average arrives, it is the stored point.
                        pMax_ok = pMax;
                        tvInst.setText(R.string.removeLoad);
                        mode++;
                        break;
                    case 1:
                        pZero_ok = pZero;
                        if (oneDir) {
                            tvInst.setText(R.string.save_calibration);
                        } else {
                            tvInst.setText(R.string.nmaxLoad);
                            mode++;
                        }
                        break;
                    case 2:
                        nMax_ok = nMax;
                        tvInst.setText(R.string.removeLoad);
                        mode++;
                        break;
                    case 3:
                        nZero_ok = nZero;
                        tvInst.setText(R.string.save_calibration);
                        break;
                }
                highlightRow();
            }
        });

        btSave.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                save();
            }
        });

        // Tapping a row jumps straight to that step, so one point can be captured again without
        // repeating the others.
        tVPMax.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                mode = 0;
                tvInst.setText(R.string.pmaxLoad);
                highlightRow();
            }
        });

        tVPZero.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                mode = 1;
                tvInst.setText(R.string.removeLoad);
                highlightRow();
            }
        });

        // The negative rows get no listeners in oneDir mode, so their steps can only be reached
        // through OK.
        if (!oneDir) {
            tVNMax.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    mode = 2;
                    tvInst.setText(R.string.nmaxLoad);
                    highlightRow();
                }
            });

            tVNZero.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    mode = 3;
                    tvInst.setText(R.string.removeLoad);
                    highlightRow();
                }
            });
        }

        // Sends the sample stream to this screen's handler; without ctTh no messages arrive and
        // every point stays at its stored value.
        if (MainActivity.Instance != null) {
            if (MainActivity.Instance.ctTh != null) {
                MainActivity.Instance.ctTh.passForward(cal2Handler);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Persisting here rather than in save() means one write, made after the screen has
        // finished.
        if (bNeedSave) {
            _mainSettings.SaveSettings(_mainSettings.address);
            bNeedSave = false;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // After this the handler's calls through Instance fail; the outer catch in handleMessage
        // logs the exception.
        Instance = null;
        finish();
    }

    /**
     * Runs on the UI thread because the handler and the OK listener both call it; it gives the
     * current step's row a white border and clears the other three with resource 0.
     */
    private void highlightRow() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final TextView tVPMax = findViewById(R.id.tVPMax);
                final TextView tVPZero = findViewById(R.id.tVPZero);
                final TextView tVNMax = findViewById(R.id.tVNMax);
                final TextView tVNZero = findViewById(R.id.tVNZero);

                switch (mode) {
                    case 0:
                        tVPMax.setBackground(getResources().getDrawable(R.drawable.white_rectangle_border));
                        tVPZero.setBackgroundResource(0);
                        tVNMax.setBackgroundResource(0);
                        tVNZero.setBackgroundResource(0);
                        break;
                    case 1:
                        tVPMax.setBackgroundResource(0);
                        tVPZero.setBackground(getResources().getDrawable(R.drawable.white_rectangle_border));
                        tVNMax.setBackgroundResource(0);
                        tVNZero.setBackgroundResource(0);
                        break;
                    case 2:
                        tVPMax.setBackgroundResource(0);
                        tVPZero.setBackgroundResource(0);
                        tVNMax.setBackground(getResources().getDrawable(R.drawable.white_rectangle_border));
                        tVNZero.setBackgroundResource(0);
                        break;
                    case 3:
                        tVPMax.setBackgroundResource(0);
                        tVPZero.setBackgroundResource(0);
                        tVNMax.setBackgroundResource(0);
                        tVNZero.setBackground(getResources().getDrawable(R.drawable.white_rectangle_border));
                        break;
                }
            }
        });
    }

    /**
     * The order matters: the settings fields are assigned first, because the messages, the tare
     * and the result bundle all read them back.
     */
    private void save() {
        bNeedSave = true;
        _mainSettings.rawFull2 = pMax_ok;
        _mainSettings.rawZero2 = pZero_ok;
        if (oneDir) {
            // Mirrors the positive span around zero, for example pZero 1000 and pMax 5000 give
            // rawNFull2 = 1000 - 4000 = -3000, with rawNZero2 = 1000.
            _mainSettings.rawNFull2 = pZero_ok - (pMax_ok - pZero_ok);
            _mainSettings.rawNZero2 = pZero_ok;
        } else {
            _mainSettings.rawNFull2 = nMax_ok;
            _mainSettings.rawNZero2 = nZero_ok;
        }
        // Sends the points with the same "@>" prefixes the handler parses, followed by unit,
        // nominal and the date under two keys.
        MainActivity.Instance.sensorMessage("@>0:" + _mainSettings.rawZero2);
        MainActivity.Instance.sensorMessage("@>1:" + _mainSettings.rawFull2);
        MainActivity.Instance.sensorMessage("@>2:" + _mainSettings.rawNZero2);
        MainActivity.Instance.sensorMessage("@>3:" + _mainSettings.rawNFull2);
        MainActivity.Instance.sensorMessage("@>C:" + _mainSettings.calUnit2);
        MainActivity.Instance.sensorMessage("@>N:" + _mainSettings.calNominal2);
        MainActivity.Instance.sensorMessage("@|D:" + MainActivity.Instance.date());
        MainActivity.Instance.sensorMessage("@|K:" + MainActivity.Instance.date());

        // Tare is the offset of the positive zero from the midpoint of both zeros, for example
        // zeros 1000 and 1040 give 1000 - 1020 = -20; in oneDir mode both zeros are equal, so it
        // is 0.
        _mainSettings.tareZero2 = _mainSettings.rawZero2
                - (((float) _mainSettings.rawZero2 + _mainSettings.rawNZero2) / 2.f);

        _mainSettings.calDate = MainActivity.Instance.date();
        _mainSettings.setDate = MainActivity.Instance.date();

        // return the saved calibration points to the caller
        Intent retIntent = new Intent();
        Bundle b = new Bundle();
        b.putLong("pMax", _mainSettings.rawFull2);
        b.putLong("pZero", _mainSettings.rawZero2);
        b.putLong("nMax", _mainSettings.rawNFull2);
        b.putLong("nZero", _mainSettings.rawNZero2);
        retIntent.putExtras(b);
        setResult(RESULT_OK, retIntent);
        // finish() leads to onStop, where bNeedSave causes the settings to be written.
        MainActivity.Instance.showCustomToast(R.string.msg_calib_finished);
        finish();
    }

    /**
     * Shows the raw average in tVCV08 and the converted value with df in tVCV09; df is set only in
     * onResume when the settings exist.
     */
    private void showMeasuredValue(final int iVal, final float fVal, final boolean showValue) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final TextView tvR = findViewById(R.id.tVCV08);
                final TextView tvV = findViewById(R.id.tVCV09);

                tvR.setText(getString(R.string.intFormat, iVal));
                if(showValue){
                    tvV.setText(df.format(fVal));
                }else{
                    tvV.setText("");
                }
            }
        });
    }

    /**
     * Shows the accepted points, not the live ones, so a row changes only after OK; the rows are
     * first filled when the first average arrives.
     */
    private void showCalibPoints() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final TextView tVPMax = findViewById(R.id.tVPMax);
                final TextView tVPZero = findViewById(R.id.tVPZero);
                final TextView tVNMax = findViewById(R.id.tVNMax);
                final TextView tVNZero = findViewById(R.id.tVNZero);

                tVPMax.setText(getString(R.string.intFormat, pMax_ok));
                tVPZero.setText(getString(R.string.intFormat, pZero_ok));
                tVNMax.setText(getString(R.string.intFormat, nMax_ok));
                tVNZero.setText(getString(R.string.intFormat, nZero_ok));
            }
        });
    }

    /**
     * INVISIBLE rather than GONE keeps the layout space of the hidden negative rows.
     */
    private void layoutInit() {
        TextView tVNMax = findViewById(R.id.tVNMax);
        TextView tVNZero = findViewById(R.id.tVNZero);

        if (oneDir) {
            tVNMax.setVisibility(View.INVISIBLE);
            tVNMax.setEnabled(false);
            tVNZero.setVisibility(View.INVISIBLE);
            tVNZero.setEnabled(false);
        } else {
            tVNMax.setVisibility(View.VISIBLE);
            tVNMax.setEnabled(true);
            tVNZero.setVisibility(View.VISIBLE);
            tVNZero.setEnabled(true);
        }
    }

    /**
     * Static, so it holds no implicit reference to the activity; the static fields carry the
     * shared state.
     */
    private static class MyHandler extends Handler {

        private final WeakReference<Calibration2Activity> mActivity;

        MyHandler(Calibration2Activity activity) {
            mActivity = new WeakReference<>(activity);
        }

        @Override
        public synchronized void handleMessage(Message msg) {
            Calibration2Activity activity = mActivity.get();
            // Stays 0 for a body message without a leading ">", so that message adds 0 to the sum
            // and still counts as a sample.
            short shPar = 0;
            if (activity != null) {
                // Only what == 3 is handled; any other message is ignored.
                switch (msg.what) {
                    case 3:
                        try {
                            // The lock is shared with MainActivity's use of the queue; the polled
                            // entry is used only to check that one was there.
                            synchronized (MainActivity.getQueueLock()) {
                                String readMessage = null;
                                String tmpMessage = (String) msg.obj;
                                try {
                                    readMessage = messageQueue.poll();
                                } catch (Exception e) {
                                    Log.d("cHandler", e.toString());
                                }
                                // Parameter messages have a 4-character prefix, for example
                                // "@>1:5000" gives sPar "5000"; "@<" fills the first set of fields
                                // and "@>" the set ending in 2.
                                if (tmpMessage.startsWith("@")) {
                                    // A prefix with no value, such as "@<0:", is ignored; a value
                                    // that does not parse throws to the outer catch.
                                    if (4 < tmpMessage.length()) {
                                        String sPar = tmpMessage.substring(4);
                                        if (tmpMessage.startsWith("@<0:")) {
                                            Long lPar = Long.parseLong(sPar);
                                            _mainSettings.rawZero = lPar;
                                        } else if (tmpMessage.startsWith("@<1:")) {
                                            Long lPar = Long.parseLong(sPar);
                                            _mainSettings.rawFull = lPar;
                                        } else if (tmpMessage.startsWith("@<2:")) {
                                            Long lPar = Long.parseLong(sPar);
                                            _mainSettings.rawNZero = lPar;
                                        } else if (tmpMessage.startsWith("@<3:")) {
                                            Long lPar = Long.parseLong(sPar);
                                            _mainSettings.rawNFull = lPar;
                                        } else if (tmpMessage.startsWith("@<C:")) {
                                            _mainSettings.calUnit = sPar;
                                            _mainSettings.convertCalib();
                                        } else if (tmpMessage.startsWith("@<N:")) {
                                            Float fPar = Float.parseFloat(sPar);
                                            _mainSettings.calNominal = fPar;
                                        } else if (tmpMessage.startsWith("@>0:")) {
                                            Long lPar = Long.parseLong(sPar);
                                            _mainSettings.rawZero2 = lPar;
                                        } else if (tmpMessage.startsWith("@>1:")) {
                                            Long lPar = Long.parseLong(sPar);
                                            _mainSettings.rawFull2 = lPar;
                                        } else if (tmpMessage.startsWith("@>2:")) {
                                            Long lPar = Long.parseLong(sPar);
                                            _mainSettings.rawNZero2 = lPar;
                                        } else if (tmpMessage.startsWith("@>3:")) {
                                            Long lPar = Long.parseLong(sPar);
                                            _mainSettings.rawNFull2 = lPar;
                                        } else if (tmpMessage.startsWith("@>C:")) {
                                            _mainSettings.calUnit2 = sPar;
                                            _mainSettings.convertCalib2();
                                        } else if (tmpMessage.startsWith("@>N:")) {
                                            Float fPar = Float.parseFloat(sPar);
                                            _mainSettings.calNominal2 = fPar;
                                        }
                                    }
                                    // "@!" triggers conversion of both sets of settings fields
                                    // after parameters have arrived.
                                    if (tmpMessage.startsWith("@!")) {
                                        _mainSettings.convertCheck();
                                        _mainSettings.convertCalib();
                                        _mainSettings.convertCheck2();
                                        _mainSettings.convertCalib2();
                                    }
                                }
                                // A sample is used only when the queue held an entry and the
                                // message is not a parameter message.
                                boolean bBody = false;
                                if (readMessage != null) {
                                    if (!tmpMessage.startsWith("@")) bBody = true;
                                }
                                if (bBody) {
                                    try {
                                        String sPar = tmpMessage.substring(1);
                                        if (tmpMessage.startsWith(">")) {
                                            // Parsed as hex and then cut to 16 bits for the sign,
                                            // for example ">FFF6" is 65526 and becomes -10; any
                                            // bits above 16 are dropped.
                                            Long lPar = Long.parseLong(sPar, 16);
                                            int iPar = lPar.intValue();
                                            shPar = (short) iPar;
                                        }
                                        // Adds samples until 24 are summed; the message that finds
                                        // 24 starts the averaging and its own sample is not added.
                                        if (avgCnt < 24) {
                                            iAvg += shPar;
                                            ++avgCnt;
                                        } else {
                                            // For channel "2" the sum is divided by 12 instead of
                                            // 24, so a sum of 2400 gives 200 rather than 100.
                                            if (MainActivity.Instance._mainSettings.chanel.equals("2")) {
                                                iAvg = iAvg / (avgCnt / 2);
                                                avgCnt = 0;
                                            } else {
                                                iAvg = iAvg / avgCnt;
                                                avgCnt = 0;
                                            }
                                            if (_mainSettings != null) {
                                                // The average goes only to the live point of the
                                                // current step; the accepted value changes on OK.
                                                switch (mode) {
                                                    case 0:
                                                        pMax = iAvg;
                                                        break;
                                                    case 1:
                                                        pZero = iAvg;
                                                        break;
                                                    case 2:
                                                        nMax = iAvg;
                                                        break;
                                                    case 3:
                                                        nZero = iAvg;
                                                        break;
                                                }

                                                ModeManager.Instance.calculateValue2(iAvg);
                                                // Values between -0.05 and 0 are shown as 0, so a
                                                // reading at rest does not appear as a negative
                                                // zero.
                                                if (ModeManager.Instance.fValN < 0
                                                        && ModeManager.Instance.fValN > -0.05)
                                                    ModeManager.Instance.fValN = 0;

                                                Calibration2Activity.Instance.showMeasuredValue(iAvg, ModeManager.Instance.fValN, true);
                                                Calibration2Activity.Instance.showCalibPoints();
                                            }
                                            // Starts the next block; the sample that triggered the
                                            // average is already dropped.
                                            iAvg = 0;
                                            avgCnt = 0;
                                        }
                                    } catch (Exception e) {
                                        // A bad sample (for example non-hex text) is skipped and
                                        // the partial block is kept.
                                        Calibration2Activity.Instance.dummyCatch();
                                    }
                                }
                            }
                        } catch (Exception e) {
                            Log.d("cHandler", e.toString());
                        }
                        return;
                }
            }
        }
    }

    void dummyCatch() {
    }
}
