/*
 * Runs a two-point calibration of the channel-2 millivolt input from averaged raw samples.
 * MainActivity's ctTh thread receives the handler in onResume and sends it what-3 messages. Lines
 * starting with "@" update the shared CellSettings, while other lines carry raw samples that are
 * averaged in blocks and shown. The OK button first fixes the loaded point, then the unloaded
 * point, then writes grad2 and raw0mv2, sends them out and returns. The handler and the UI share
 * static state (Instance, mode, vMax, vZero, sum, sampleCount), so onCreate must set it before
 * samples arrive.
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
import android.widget.Toast;

import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Locale;
import java.util.Queue;

/**
 * The calibration walks through mode 0 (the loaded point goes into vMax) and mode 1 (the zero
 * point goes into vZero), and only the OK button advances mode.
 */
public class Calibration2VActivity extends Activity
{
    /**
     * Set in onCreate and cleared in onDestroy; the handler's display calls go through this field
     * rather than the weakly held activity.
     */
    private static Calibration2VActivity Instance;

    /**
     * Shared with MainActivity (MainActivity.q); each handled message removes one entry, always
     * under MainActivity.getQueueLock().
     */
    private static Queue<String> messageQueue;
    NumberFormat formatter = NumberFormat.getInstance(Locale.US);
    private static CellSettings _mainSettings = null;
    private final int Request_CV10 = 12;
    /**
     * Set by any change to settings or calibration; onStop saves once and clears it.
     */
    private boolean bNeedSave = false;

    private DecimalFormat df;
    /**
     * Counts samples in the current block; with sum it is reset in onResume and after each
     * average.
     */
    private static int sampleCount = 0;
    private static int sum = 0;
    private static int vMax = 0;
    private static int vZero = 0;
    /**
     * Known millivolt value of the loaded point, taken from maxmv2 in onCreate and replaced by the
     * value edited through itemfActivity.
     */
    private static float vmaxVal = 0.0F;
    static int mode = 0;

    /**
     * Passed to ctTh.passForward in onResume, so it receives messages from that thread.
     */
    private final MyHandler cal2VHandler = new MyHandler(this);

    /**
     * Holds the activity weakly so the handler does not keep it alive.
     */
    private static class MyHandler extends Handler {
        private final WeakReference<Calibration2VActivity> mActivity;

        MyHandler(Calibration2VActivity activity) {
            mActivity = new WeakReference<>(activity);
        }

        @Override
        public synchronized void handleMessage(Message msg) {
            Calibration2VActivity activity = mActivity.get();
            String readMessage = null;
            // Stays 0 unless the line starts with ">", so any other non-"@" line still counts as a
            // zero sample.
            short shPar = 0;

            if (activity != null) {
                switch (msg.what) {
                    case 3: {
                         try {
                            // Queue polling and settings updates run under the lock returned by
                            // MainActivity.getQueueLock().
                            synchronized (MainActivity.getQueueLock()) {
                                String tmpMessage = (String) msg.obj;

                                try {
                                    // The polled value serves only as a null check: a sample line
                                    // is used only when the shared queue held an entry.
                                    readMessage = messageQueue.poll();
                                } catch (Exception ex) {
                                    Log.d("cHandler", ex.toString());
                                }

                                // Setup lines have a 4-character prefix and a value, e.g.
                                // "@<0:1234" sets rawZero to 1234. A parse error here is caught by
                                // the outer try and logged.
                                if (tmpMessage.startsWith("@")) {
                                    if (4 < tmpMessage.length()) {
                                        String sPar = tmpMessage.substring(4);
//                        Setup command handling...
                                        // "@<" carries channel 1 parameters
                                        if (tmpMessage.startsWith("@<0:")) {
                                            long lPar = Long.parseLong(sPar);
                                            _mainSettings.rawZero = lPar;
                                        } else if (tmpMessage.startsWith("@<1:")) {
                                            long lPar = Long.parseLong(sPar);
                                            _mainSettings.rawFull = lPar;
                                        } else if (tmpMessage.startsWith("@<2:")) {
                                            long lPar = Long.parseLong(sPar);
                                            _mainSettings.rawNZero = lPar;
                                        } else if (tmpMessage.startsWith("@<3:")) {
                                            long lPar = Long.parseLong(sPar);
                                            _mainSettings.rawNFull = lPar;
                                        } else if (tmpMessage.startsWith("@<4:")) {
                                            long lPar = Long.parseLong(sPar);
                                            _mainSettings.raw0mv1 = lPar;
                                        } else if (tmpMessage.startsWith("@<C:")) {
                                            _mainSettings.calUnit = sPar;
                                            _mainSettings.convertCalib();
                                        } else if (tmpMessage.startsWith("@<N:")) {
                                            float fPar = Float.parseFloat(sPar);
                                            _mainSettings.calNominal = fPar;
                                        }
                                        // "@>" carries channel 2 parameters
                                        if (tmpMessage.startsWith("@>0:")) {
                                            long lPar = Long.parseLong(sPar);
                                            _mainSettings.rawZero2 = lPar;
                                        } else if (tmpMessage.startsWith("@>1:")) {
                                            long lPar = Long.parseLong(sPar);
                                            _mainSettings.rawFull2 = lPar;
                                        } else if (tmpMessage.startsWith("@>2:")) {
                                            long lPar = Long.parseLong(sPar);
                                            _mainSettings.rawNZero2 = lPar;
                                        } else if (tmpMessage.startsWith("@>3:")) {
                                            long lPar = Long.parseLong(sPar);
                                            _mainSettings.rawNFull2 = lPar;
                                        } else if (tmpMessage.startsWith("@>4:")) {
                                            long lPar = Long.parseLong(sPar);
                                            _mainSettings.raw0mv2 = lPar;
                                        } else if (tmpMessage.startsWith("@>C:")) {
                                            _mainSettings.calUnit2 = sPar;
                                            _mainSettings.convertCalib();
                                        } else if (tmpMessage.startsWith("@>N:")) {
                                            float fPar = Float.parseFloat(sPar);
                                            _mainSettings.calNominal2 = fPar;
                                        }
                                    }
                                    // "@!" takes no value and only recomputes the derived
                                    // settings.
                                    if (tmpMessage.startsWith("@!")) {
                                        _mainSettings.convertCheck();
                                        _mainSettings.convertCalib();
                                    }
                                }

                                if (null != readMessage) {
// ignore commands...
                                    if (!tmpMessage.startsWith("@")) {
                                        try {
                                            String sPar = tmpMessage.substring(1);

                                            // raw value as 16-bit hex
                                            if (tmpMessage.startsWith(">")) {
                                                // Parsed as hexadecimal, then narrowed to short, so
                                                // "FFFF" gives 65535 and then -1, and "7FFF" gives
                                                // 32767.
                                                Long lPar = Long.parseLong(sPar, 16);
                                                int iPar = lPar.intValue();
                                                shPar = (short)iPar;
                                            }

                                            // Adds 24 samples (sampleCount 0 to 23). The 25th line
                                            // triggers the average, and its own value is not
                                            // added.
                                            if (24 > sampleCount) {
                                                sum = sum + shPar;
                                                sampleCount += 1;
                                            } else {
// calculate average value...
                                                if (MainActivity.Instance._mainSettings.chanel.equals("2")) {
                                                    // With chanel "2" the 24-sample sum is divided by
                                                    // 12, otherwise by 24. For example, a sum of 2400
                                                    // gives 200 or 100. The int division truncates.
                                                    sum = sum / (sampleCount / 2);
                                                    sampleCount = 0;
                                                } else {
                                                    sum = sum / sampleCount;
                                                    sampleCount = 0;
                                                }

                                                if (null != _mainSettings) {
                                                    // The average is stored as the loaded point in mode
                                                    // 0 and as the zero point in mode 1. The other point
                                                    // keeps its last value.
                                                    switch (mode) {
                                                        case 0:
                                                            vMax = sum;
                                                            break;
                                                        case 1:
                                                            vZero = sum;
                                                            break;
                                                    }
                                                    // Converts the raw average through ModeManager. A
                                                    // result between -0.05 and 0 is then forced to 0.0
                                                    // so small noise below zero shows as zero.
                                                    ModeManager.Instance.calculateValue(sum);
                                                    if ((ModeManager.Instance.fValN < 0.0F) && (ModeManager.Instance.fValN > -0.05)) {
                                                        ModeManager.Instance.fValN = 0.0F;
                                                    }

                                                    // Both display methods post to the UI thread,
                                                    // because the handler may run elsewhere.
                                                    Instance.showMeasuredValue(sum, ModeManager.Instance.fValN, true);
                                                    Instance.showCalibPoints(vMax, vZero);
                                                }
                                                // Starts a fresh block whether or not settings were
                                                // available.
                                                sum = 0;
                                                sampleCount = 0;
                                            }
                                        } catch (Exception ex) {
                                            // Parse failures of a sample line are swallowed, so
                                            // the block continues with the next line.
                                            Instance.dummyCatch();
                                        }
                                    }
                                }
                            }
                        } catch (Exception ex) {
                            Log.d("cHandler", ex.toString());
                        }
                        break;
                    }
                }
            }
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_calib_mv);
        setTitle(R.string.title_activity_vcalib2);

        // Captures the static queue and settings from MainActivity; the handler needs both before
        // the first message.
        messageQueue = MainActivity.q;
        _mainSettings = MainActivity.Instance.getMainSettings();

        Instance = this;
        // Each new calibration starts at the loaded step, with both points 0 so OK waits for a
        // real average.
        mode = 0;
        vMax = vZero = 0;
        vmaxVal = _mainSettings.maxmv2;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Discards a partial block left from a previous run so the first average only holds fresh
        // samples.
        sum = 0;
        sampleCount = 0;

        if (_mainSettings != null) {
            _mainSettings.convertCheck();
            _mainSettings.convertCalib();
        }
        TextView tvInst = (TextView) findViewById(R.id.textViewInst);
        TextView tvCU09 = (TextView) findViewById(R.id.tVCU09);
        TextView tvCV10 = (TextView) findViewById(R.id.tVCV10);
        TextView tvCU10 = (TextView) findViewById(R.id.tVCU10);
        Button btOk = (Button) findViewById(R.id.buttonOk);

        // The instruction text starts at the max-load step; the OK handler replaces it with the
        // remove-load text.
        tvInst.setText(R.string.pmaxLoadmV);
        tvCU09.setText(_mainSettings.calUnit);
        tvCU10.setText(getString(R.string.calib_voltage_unit));
        // Tapping the millivolt field opens itemfActivity to edit maxmv2. The reply arrives in
        // onActivityResult under Request_CV10.
        tvCV10.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (null != _mainSettings) {
                    bNeedSave = true;
                    Intent intSetup2 = new Intent(Calibration2VActivity.this, itemfActivity.class);
                    intSetup2.putExtra("itemName", getResources().getString(R.string.stored_maxmv2));
                    intSetup2.putExtra("itemValue", _mainSettings.maxmv2);
                    intSetup2.putExtra("itemUnit", getResources().getString(R.string.calib_voltage_unit));
                    startActivityForResult(intSetup2, Request_CV10);
                }
            }
        });

        btOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Each press advances at most one step, and a press before a new average exists
                // does nothing.
                switch (mode) {
                    case 0:
                        // Each point waits for its own average: vMax is 0 like vZero until one
                        // arrives under load, and the zero point starts equal to the load point.
                        if (vMax == vZero) break;
                        vZero = vMax;
                        tvInst.setText(R.string.removeLoad);
                        // From here averages go into vZero while vMax stays at the accepted loaded
                        // value.
                        mode++;
                        break;
                    case 1:
                        // Equal points (no zero average yet) would give infinity or NaN.
                        if (vMax == vZero) break;
                        bNeedSave =true;
                        // The gradient is units per raw count, e.g. vmaxVal 2.0 with vMax 1200 and
                        // vZero 200 gives 0.002. The subtraction is int, the division float.
                        _mainSettings.grad2 = vmaxVal / (vMax - vZero);
                        // The zero point's raw count is kept as raw0mv2 alongside the gradient and
                        // the millivolt reference.
                        _mainSettings.raw0mv2 = vZero;
                        _mainSettings.maxmv2 = vmaxVal;
                        _mainSettings.calDate = MainActivity.Instance.date();
                        _mainSettings.setDate = MainActivity.Instance.date();
                        // Sends offset, reference and gradient as "@>4:", "@>5:" and "@>6:" lines,
                        // then both dates, through MainActivity.sensorMessage.
                        MainActivity.Instance.sensorMessage("@>4:" + Long.toString( _mainSettings.raw0mv2));
                        MainActivity.Instance.sensorMessage("@>5:" + Float.toString(_mainSettings.maxmv2));
                        MainActivity.Instance.sensorMessage("@>6:" + Float.toString(_mainSettings.grad2));
                        MainActivity.Instance.sensorMessage("@|D:" + MainActivity.Instance.date());
                        MainActivity.Instance.sensorMessage("@|L:" + MainActivity.Instance.date());

                        // Returns both raw points as "pMax" and "pZero" to the calling activity.
                        Intent retIntent = new Intent();
                        Bundle b = new Bundle();
                        b.putInt("pMax", vMax);
                        b.putInt("pZero", vZero);
                        retIntent.putExtras(b);

                        setResult(RESULT_OK, retIntent);
                        Toast.makeText(getApplicationContext(), "Calibration finished!", Toast.LENGTH_SHORT).show();

                        finish();
                        break;
                }
            }
        });

        // Registration happens only when MainActivity and its ctTh exist; otherwise no samples
        // reach this screen.
        if (null != MainActivity.Instance) {
            if (null != MainActivity.Instance.ctTh) {
                MainActivity.Instance.ctTh.passForward(cal2VHandler);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // Saves to the settings' own address only if something changed, once per stop.
        if (bNeedSave) {
            _mainSettings.SaveSettings(_mainSettings.address);
            bNeedSave = false;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clearing Instance stops later handler calls from reaching this activity's views.
        Instance = null;

        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        String itemName, itemValue;
        switch (requestCode) {
            // Accepts the reply only if its itemName matches the maxmv2 resource string. A bad
            // number or a missing extra ends in dummyCatch.
            case Request_CV10:
                if (RESULT_OK == resultCode) {
                    try {
                        itemName = data.getStringExtra("itemName");
                        itemValue = data.getStringExtra("itemValue");

                        if ((null != (_mainSettings))
                                && (itemName.equals(getResources().getString(R.string.stored_maxmv2)))) {

                            // Updates the in-memory reference used by the next gradient
                            // calculation, as well as the stored setting.
                            vmaxVal = Float.parseFloat(itemValue);
                            _mainSettings.maxmv2 = vmaxVal;
                            bNeedSave = true;
                        }
                    } catch (Exception ex) {
                        dummyCatch();
                    }
                }
                break;

        }
    }

    private void showMeasuredValue(final int iVal, final float fVal, final boolean showValue) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                TextView tvR = (TextView) findViewById(R.id.tVCV08);
                TextView tvV = (TextView) findViewById(R.id.tVCV09);
                TextView tVCV10 = (TextView) findViewById(R.id.tVCV10);

                // Refreshes the reference millivolt field on each sample, so an edited maxmv2
                // shows up without reopening the screen.
                df = Utils.displayFormat(0.0f, 0.0f, getResources().getString(R.string.calib_voltage));
                tVCV10.setText(df.format(_mainSettings.maxmv2));

                tvR.setText(getString(R.string.intFormat, iVal));
                if (showValue) {
                    // The converted value is formatted with channel 2's range, conversion and
                    // unit. With showValue false the field is cleared.
                    df = Utils.displayFormat(_mainSettings.natRange2, _mainSettings.dispConv2, _mainSettings.dispUnit2);
                    tvV.setText(df.format(fVal));
                } else {
                    tvV.setText("");
                }
            }
        });
    }

    /**
     * The parameters shadow the static fields, so the values shown are the ones passed in at the
     * call.
     */
    private void showCalibPoints(final int vMax, final int vZero) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                TextView tVPMax = (TextView) findViewById(R.id.tVPMax);
                TextView tVPZero = (TextView) findViewById(R.id.tVPZero);

                tVPMax.setText(getString(R.string.intFormat, vMax));
                tVPZero.setText(getString(R.string.intFormat, vZero));
            }
        });

    }

    /**
     * An empty body, so exceptions passed here are dropped without logging.
     */
    void dummyCatch()
    {

    }
}
