/*
 * Runs a two-point voltage calibration. A handler registered with the main activity's sensor
 * connection gets the sensor's text messages. It writes settings echoes (lines starting with "@")
 * into the shared settings. It averages raw hex samples in batches of 24 and stores each average
 * as the load point in step 0 or as the zero point in step 1. The OK button first moves from the
 * load step to the zero step. It then computes the gradient from the known load voltage and the
 * two raw points, stores the values, sends them to the sensor, returns the points and closes. The
 * queue, settings, current instance, step and averaging counters are all static, so the handler
 * and the activity share them.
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

public class Calibration1VActivity extends Activity {
    /**
     * Reassigned on every display refresh, first for the stored voltage and then for the measured
     * value.
     */
    private DecimalFormat df;
    NumberFormat formatter = NumberFormat.getInstance(Locale.US);
    /**
     * Set when the voltage editor is opened, when a voltage is accepted or when calibration
     * completes; onStop saves the settings once and clears it.
     */
    private boolean bNeedSave = false;
    /**
     * Created with the activity, and given to the sensor thread on every resume.
     */
    private final MyHandler cal1VHandler = new MyHandler(this);
    /**
     * Shared with MainActivity; the handler removes one entry per message while holding the shared
     * queue lock.
     */
    private static Queue<String> q;
    private static CellSettings _mainSettings = null;
    /**
     * Lets the static handler reach the display methods; cleared in onDestroy.
     */
    private static Calibration1VActivity Instance;
    /**
     * Number of samples summed in the current batch; 24 samples make a batch.
     */
    private static int avgCnt = 0;
    private static int iAvg = 0;
    /**
     * Raw averages for the load point (vMax) and the zero point (vZero); 0 means no average has
     * arrived yet.
     */
    private static int vMax = 0;
    private static int vZero = 0;
    /**
     * Known voltage at the load point, used as the numerator of the gradient.
     */
    private static float vmaxVal = 0;
    /**
     * Calibration step: 0 records the load point, 1 records the zero point.
     */
    static int mode = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_calib_mv);
        setTitle(R.string.title_activity_vcalib1);

        // MainActivity.Instance must already exist, since it is dereferenced here without a check.
        q = MainActivity.q;
        _mainSettings = MainActivity.Instance.getMainSettings();
        Instance = this;
        // The step is reset only here, not in onResume, so coming back from the value editor keeps
        // the current step. The points restart empty and the maximum voltage at its stored value.
        mode = 0;
        vMax = vZero = 0;
        vmaxVal = _mainSettings.maxmv1;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Starts a new batch so samples summed before the pause are not mixed with new ones.
        iAvg = 0;
        avgCnt = 0;

        if (_mainSettings != null) {
            _mainSettings.convertCheck();
            _mainSettings.convertCalib();
        }

        final TextView tvInst = (TextView) findViewById(R.id.textViewInst);
        final TextView tvCU09 = (TextView) findViewById(R.id.tVCU09);
        final TextView tvCU10 = (TextView) findViewById(R.id.tVCU10);
        final TextView tvCV10 = (TextView) findViewById(R.id.tVCV10);
        final Button btOk = (Button) findViewById(R.id.buttonOk);

        tvInst.setText(R.string.pmaxLoadmV);
        tvCU09.setText(_mainSettings.calUnit);
        tvCU10.setText(getString(R.string.calib_voltage_unit));
        // Tapping the stored voltage opens the editor with request code 11. bNeedSave is set even
        // if the edit is later cancelled.
        tvCV10.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (_mainSettings != null) {
                    bNeedSave = true;
                    Intent intSetup = new Intent(Calibration1VActivity.this, itemfActivity.class);
                    intSetup.putExtra("itemName", getResources().getString(R.string.stored_maxmv1));
                    intSetup.putExtra("itemValue", _mainSettings.maxmv1);
                    intSetup.putExtra("itemUnit",getResources().getString(R.string.calib_voltage_unit));
                    startActivityForResult(intSetup, 11);
                }
            }
        });

        btOk.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                switch (mode) {
                    case 0:
                        // Each point waits for its own average: vMax is 0 like vZero until one
                        // arrives under load, and the zero point starts equal to the load point.
                        if (vMax == vZero) break;
                        vZero = vMax;
                        // The step only changes after a load average differs from zero, so the
                        // user is told to remove the load here.
                        tvInst.setText(R.string.removeLoad);
                        mode++;
                        break;

                    case 1:
                        // Equal points (no zero average yet) would give Infinity or NaN.
                        if (vMax == vZero) break;
                        bNeedSave = true;
                        // Float division because vmaxVal is a float. For example 2.0 / (12000 -
                        // 2000) = 0.0002.
                        _mainSettings.grad1 = vmaxVal / (vMax - vZero);
                        // The raw zero becomes the offset, and the gradient turns raw counts above
                        // it into voltage.
                        _mainSettings.raw0mv1 = vZero;
                        _mainSettings.maxmv1 = vmaxVal;
                        _mainSettings.calDate = MainActivity.Instance.date();
                        _mainSettings.setDate = MainActivity.Instance.date();

                        // The tags match the ones the handler parses, so an echoed "@<4:" reply
                        // writes the same raw0mv1 back into the settings.
                        MainActivity.Instance.sensorMessage("@<4:" + _mainSettings.raw0mv1);
                        MainActivity.Instance.sensorMessage("@<5:" + _mainSettings.maxmv1);
                        MainActivity.Instance.sensorMessage("@<6:" + _mainSettings.grad1);
                        MainActivity.Instance.sensorMessage("@|D:" + MainActivity.Instance.date());
                        MainActivity.Instance.sensorMessage("@|L:" + MainActivity.Instance.date());

                        Intent retIntent;
                        retIntent = new Intent();
                        Bundle b = new Bundle();
                        // The caller receives the raw points under "pMax" and "pZero".
                        b.putInt("pMax", vMax);
                        b.putInt("pZero", vZero);
                        retIntent.putExtras(b);
                        setResult(RESULT_OK, retIntent);
                        Toast.makeText(getApplicationContext(), "Calibration finished!", Toast.LENGTH_SHORT).show();
                        Calibration1VActivity.this.finish();
                        break;
                }
            }
        });

        // Routes sensor messages to this screen's handler; it is repeated on each resume so
        // returning from the editor reconnects it.
        if(MainActivity.Instance != null) {
            if(MainActivity.Instance.ctTh != null){
                MainActivity.Instance.ctTh.passForward(cal1VHandler);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Saves at most once per stop, then clears the flag so the next stop does not save again
        // unless something changed.
        if (bNeedSave) {
            _mainSettings.SaveSettings(_mainSettings.address);
            bNeedSave = false;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Instance = null;
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode,
                                    int resultCode, Intent data) {
        String itemName, itemValue = "";

        // Only request 11, from the voltage editor, is acted on; codes 1, 2 and 4 are ignored.
        switch (requestCode) {
            case 1:
                break;
            case 2:
                break;
            case 4:
                break;
            case 11:
                if (RESULT_OK == resultCode) {
                    // Null data, an unknown name or an unparsable value is swallowed, and the
                    // previous voltage stays in effect.
                    try {
                        itemName = data.getStringExtra("itemName");
                        itemValue = data.getStringExtra("itemValue");
                        if (_mainSettings != null) {
                            if (itemName.equals(getResources().getString(R.string.stored_maxmv1))) {
                                // For example "2.5" gives 2.5f. It updates both the value used for
                                // the gradient and the stored setting.
                                vmaxVal = Float.parseFloat(itemValue);
                                _mainSettings.maxmv1 = vmaxVal;
                                bNeedSave = true;
                            }
                        }
                    } catch (Exception e) {
                        dummyCatch();
                    }
                }
                break;
        }
    }

    /**
     * Static, and holding only a weak reference, so pending messages do not keep a destroyed
     * activity alive.
     */
    private static class MyHandler extends Handler {
        private final WeakReference<Calibration1VActivity> mActivity;

        MyHandler(Calibration1VActivity activity) {
            mActivity = new WeakReference<Calibration1VActivity>(activity);
        }

        @Override
        public synchronized void handleMessage(final Message msg) {
            short shPar = 0;
            Calibration1VActivity activity = mActivity.get();
            if (activity != null) {
                // Only what == 3 is handled; its obj carries one text line from the sensor.
                if (msg.what == 3) {
                    try {
                        String readMessage = null;
                        // Holds the shared lock from MainActivity.getQueueLock() while the queue is polled
                        // and settings are updated.
                        synchronized (MainActivity.getQueueLock()) {
                            String tmpMessage = (String) msg.obj;
                            try {
                                // The polled entry is only tested for null; the text itself always
                                // comes from msg.obj.
                                readMessage = q.poll();
                            } catch (Exception e) {
                                Log.d("cHandler", e.toString());
                            }

                            // A settings echo has a four-character tag such as "@<0:" followed by
                            // its value. "@<" tags fill the first channel's fields and "@>" tags
                            // fill the second channel's fields.
                            if (tmpMessage.startsWith("@")) {
                                // A value must follow the tag; a bare tag is skipped here but can
                                // still match "@!" below.
                                if (4 < tmpMessage.length()) {
                                    final String sPar = tmpMessage.substring(4);
                                    if (tmpMessage.startsWith("@<0:")) {
                                        final Long lPar = Long.parseLong(sPar);
                                        _mainSettings.rawZero = lPar;
                                    } else if (tmpMessage.startsWith("@<1:")) {
                                        final Long lPar = Long.parseLong(sPar);
                                        _mainSettings.rawFull = lPar;
                                    } else if (tmpMessage.startsWith("@<2:")) {
                                        final Long lPar = Long.parseLong(sPar);
                                        _mainSettings.rawNZero = lPar;
                                    } else if (tmpMessage.startsWith("@<3:")) {
                                        final Long lPar = Long.parseLong(sPar);
                                        _mainSettings.rawNFull = lPar;
                                    } else if (tmpMessage.startsWith("@<4:")) {
                                        final Long lPar = Long.parseLong(sPar);
                                        _mainSettings.raw0mv1 = lPar;
                                    } else if (tmpMessage.startsWith("@<C:")) {
                                        _mainSettings.calUnit = sPar;
                                        _mainSettings.convertCalib();
                                    } else if (tmpMessage.startsWith("@<N:")) {
                                        final Float fPar = Float.parseFloat(sPar);
                                        _mainSettings.calNominal = fPar;
                                    }
                                    
                                    if (tmpMessage.startsWith("@>0:")) {
                                        final Long lPar = Long.parseLong(sPar);
                                        _mainSettings.rawZero2 = lPar;
                                    } else if (tmpMessage.startsWith("@>1:")) {
                                        final Long lPar = Long.parseLong(sPar);
                                        _mainSettings.rawFull2 = lPar;
                                    } else if (tmpMessage.startsWith("@>2:")) {
                                        final Long lPar = Long.parseLong(sPar);
                                        _mainSettings.rawNZero2 = lPar;
                                    } else if (tmpMessage.startsWith("@>3:")) {
                                        final Long lPar = Long.parseLong(sPar);
                                        _mainSettings.rawNFull2 = lPar;
                                    } else if (tmpMessage.startsWith("@>C:")) {
                                        _mainSettings.calUnit2 = sPar;
                                        _mainSettings.convertCalib();
                                    } else if (tmpMessage.startsWith("@>N:")) {
                                        final Float fPar = Float.parseFloat(sPar);
                                        _mainSettings.calNominal2 = fPar;
                                    }
                                }
                                // "@!" redoes both conversions whatever its length.
                                if (tmpMessage.startsWith("@!")) {
                                    _mainSettings.convertCheck();
                                    _mainSettings.convertCalib();
                                }
                            }
                            // Settings echoes are never samples, and nothing is counted when the
                            // queue was empty.
                            if ((readMessage == null) || tmpMessage.startsWith("@")) {
                                return;
                            }
                            try {
                                // A sample is "<" plus hex digits, cast to a 16-bit signed value,
                                // so "<FFFE" gives 65534 and then -2. A line with another first
                                // character counts as 0 and still uses a slot in the batch.
                                final String sPar = tmpMessage.substring(1);
                                if (tmpMessage.startsWith("<")) {
                                    final Long lPar = Long.parseLong(sPar, 16);
                                    shPar = (short) lPar.intValue();
                                }

                                // The 25th message closes the batch and is not itself summed. For
                                // example, 24 samples summing to 240000 average to 10000.
                                if (avgCnt < 24) {
                                    iAvg += shPar;
                                    avgCnt++;
                                } else {
                                    /** Average over the collected samples; two channels halve the count */
                                    if (MainActivity.Instance._mainSettings.chanel.equals("2")) {
                                        // With two channels the sum is divided by 12, so a sum of
                                        // 120000 gives 10000.
                                        iAvg = iAvg / (avgCnt / 2);
                                        avgCnt = 0;
                                    } else {
                                        iAvg = iAvg / (avgCnt);
                                        avgCnt = 0;
                                    }

                                    /** Store the average as max or zero point depending on the calibration mode */
                                    if (_mainSettings != null) {
                                        // Each finished batch overwrites the point for the current
                                        // step, so OK uses the most recent average.
                                        switch (mode) {
                                            case 0:
                                                vMax = iAvg;
                                                break;

                                            case 1:
                                                vZero = iAvg;
                                                break;
                                        }

                                        // calculateValue leaves the display value in fValN. Values
                                        // between -0.05 and 0 are shown as 0 instead of a small
                                        // negative number.
                                        ModeManager.Instance.calculateValue(iAvg);
                                        if (ModeManager.Instance.fValN < 0 && ModeManager.Instance.fValN > -0.05) {
                                            ModeManager.Instance.fValN = 0;
                                        }
                                        Instance.showMeasuredValue(iAvg, ModeManager.Instance.fValN,true);
                                        Instance.showCalibPoints(vMax, vZero);
                                        }
                                    // Clears the sum and count for the next batch of 24.
                                    iAvg = 0;
                                    avgCnt = 0;
                                    }
                            } catch (Exception e) {
                                // A non-hex sample drops this message and leaves the batch as it
                                // was.
                                Instance.dummyCatch();
                            }
                        }    //synchronize
                    } catch (Exception e) {
                        Log.d("cHandler", e.toString());
                    }
                }
            }
        }
    }

    /**
     * Runs on the UI thread because the handler calls it. It refreshes the stored voltage and the
     * raw average, and when showValue is false it clears the converted value.
     */
    private void showMeasuredValue(final int iVal, final float fVal,   final boolean showValue) {
        runOnUiThread(new Runnable() {
            public void run() {
                final TextView tvR = (TextView) findViewById(R.id.tVCV08);
                final TextView tvV = (TextView) findViewById(R.id.tVCV09);
                final TextView tVCV10 = (TextView) findViewById(R.id.tVCV10);
                // The stored voltage uses a fixed format, and the measured value uses the
                // settings' range, conversion and unit.
                df = Utils.displayFormat(0.0f, 0.0f, getResources().getString(R.string.calib_voltage));
                tVCV10.setText(df.format(_mainSettings.maxmv1));
                tvR.setText(getString(R.string.intFormat, iVal));

                if (showValue){
                    df = Utils.displayFormat(_mainSettings.natRange, _mainSettings.dispConv, _mainSettings.dispUnit);
                    tvV.setText(df.format(fVal));
                }
                else
                    tvV.setText("");
            }
        });
    }

    /**
     * Shows both raw calibration points as integers, so the user can see whether they differ
     * before pressing OK.
     */
    private void showCalibPoints(final int pMax, final int pZero) {
        runOnUiThread(new Runnable() {
            public void run() {
                final TextView tVPMax = (TextView) findViewById(R.id.tVPMax);
                final TextView tVPZero = (TextView) findViewById(R.id.tVPZero);

                tVPMax.setText(getString(R.string.intFormat, pMax));
                tVPZero.setText(getString(R.string.intFormat, pZero));
            }

        });
    }
    // Intentionally empty; used to swallow exceptions
    void dummyCatch() {
    }
}
