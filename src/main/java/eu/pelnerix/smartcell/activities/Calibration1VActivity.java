/*
 * Runs a two-point voltage calibration for one channel. onCreate takes the channel and its
 * direction prefix from the intent extras and registers with the BLE service, and onResume resets
 * the averaging, wires the buttons and passes the handler to MainActivity's ctTh so readings
 * arrive here. MyHandler averages raw samples into vMax while mode is 0 and into vZero after the
 * first OK press. The second OK press turns the two points and the set voltage into a gradient,
 * sends them to the sensor over BLE or through sensorMessage, returns both points and finishes.
 * Edits of the set voltage arrive through onActivityResult and are saved in onStop.
 */
package eu.pelnerix.smartcell.activities;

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

public class Calibration1VActivity extends Activity implements ICalibrationActivity {
    /**
     * These static fields are shared with MyHandler, which reaches the activity through Instance
     * rather than through its weak reference; Instance is set in onCreate and cleared in
     * onDestroy.
     */
    private static CellSettings _mainSettings;
    private static Calibration1VActivity Instance;
    private static Queue<String> q;
    /**
     * Handed to MainActivity's ctTh in every onResume.
     */
    private final MyHandler cal1VHandler = new MyHandler(this);
    NumberFormat formatter = NumberFormat.getInstance(Locale.US);
    /**
     * 0 while the loaded point is measured, 1 while the unloaded point is measured.
     */
    int mode = 0;
    /**
     * Sample count and running sum of the current averaging block; both are reset in onResume and
     * after every block.
     */
    private int avgCnt = 0;
    private int iAvg = 0;
    private Channel channel;
    /**
     * Raw block averages with load (vMax) and without load (vZero).
     */
    private int vMax = 0, vZero = 0;
    /**
     * Voltage assigned to the loaded point, starting from the channel's maxmv1.
     */
    private float vmaxVal = 0;
    private DecimalFormat df;
    /**
     * Prefix of this channel's stored-parameter messages; its second character also picks which
     * raw samples carry a value. BLE commands use "@{" when it is "@<" and "@}" otherwise.
     */
    private String dirSignal = "@<";
    /**
     * Set whenever settings change, so onStop writes them once.
     */
    private boolean bNeedSave = false;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_calib_mv);
        q = MainActivity.q;
        _mainSettings = MainActivity.Instance.getMainSettings();
        MainActivity.Instance.getBleConnectionService().setActivity(this);

        Instance = this;
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            int channelId = extras.getInt("channelId");
            setTitle(getResources().getString(R.string.title_activity_vcalib1, channelId + 1));
            dirSignal = extras.getString("dirSignal");
            channel = _mainSettings.channels.get(channelId);
            vmaxVal = channel.maxmv1;
        }

        mode = 0;
    }


    @Override
    protected void onResume() {
        super.onResume();

        iAvg = 0;
        avgCnt = 0;

        if (_mainSettings != null) {
            channel.convertCheck();
            channel.convertCalib();
        }

        final TextView tvInst = findViewById(R.id.textViewInst);
        TextView tvCal = findViewById(R.id.tVCU09);
        TextView tvCU = findViewById(R.id.tVCU10);
        TextView tvVmax = findViewById(R.id.tVCV10);
        Button ok = findViewById(R.id.buttonOk);

        tvInst.setText(R.string.pmaxLoadmV);
        tvCal.setText(channel.calUnit);
        tvCU.setText(getString(R.string.calib_voltage_unit));

        // Tapping the set value opens an editor for maxmv1, whose answer comes back with request
        // code 11.
        tvVmax.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (_mainSettings != null) {
                    // A save is marked even if the edit is later cancelled.
                    bNeedSave = true;
                    Intent itemf = new Intent(Calibration1VActivity.this, itemfActivity.class);
                    itemf.putExtra("itemName", getResources().getString(R.string.stored_maxmv1));
                    itemf.putExtra("itemValue", channel.maxmv1);
                    itemf.putExtra("itemUnit", getResources().getString(R.string.calib_voltage_unit));
                    startActivityForResult(itemf, 11);
                }
            }
        });

        ok.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                switch (mode) {
                    case 0:
                        // Each point waits for its own average: vMax is 0 like vZero until one
                        // arrives under load, and the zero point starts equal to the load point.
                        if (vMax == vZero) break;
                        vZero = vMax;
                        tvInst.setText(R.string.removeLoad);
                        // From here the handler writes block averages into vZero instead of vMax.
                        mode++;
                        break;

                    case 1:
                        // Equal points (no zero average yet) would give Infinity or NaN.
                        if (vMax == vZero) break;
                        bNeedSave = true;
                        // Gradient is the set voltage per raw count between the loaded and
                        // unloaded readings. For example, 2.0 / (12000 - 2000) = 0.0002.
                        channel.grad1 = vmaxVal / (vMax - vZero);
                        channel.raw0mv1 = (long) vZero;
                        channel.maxmv1 = vmaxVal;
                        _mainSettings.calDate = MainActivity.Instance.date();
                        _mainSettings.setDate = MainActivity.Instance.date();
                        if (MainActivity.Instance.isBleConnected) {
                            String dS = "@{";
                            if (!dirSignal.equals("@<")) {
                                dS= "@}";
                            }
                            // Each value is a separate entry of one BLE message: M0 the zero
                            // reading, MV the set voltage, MG the gradient, then two date stamps.
                            BLEMessage message = new BLEMessage()
                                    .add(dS + "M0:" + channel.raw0mv1)
                                    .add(dS + "MV:" + channel.maxmv1)
                                    .add(dS + "MG:" + channel.grad1)
                                    .add(dS + "TC:" + MainActivity.Instance.date())
                                    .add(dS + "TA:" + MainActivity.Instance.date());
                            MainActivity.Instance.sensorMessageBLE(message.get());
                        } else {
                        // Without BLE the same three values go as separate messages keyed 4, 5 and
                        // 6 under this channel's prefix, followed by the two dates under "@|".
                        MainActivity.Instance.sensorMessage(dirSignal + "4:" + channel.raw0mv1);
                        MainActivity.Instance.sensorMessage(dirSignal + "5:" + channel.maxmv1);
                        MainActivity.Instance.sensorMessage(dirSignal +"6:" + channel.grad1);

                        MainActivity.Instance.sensorMessage("@|D:" + MainActivity.Instance.date());
                        MainActivity.Instance.sensorMessage("@|L:" + MainActivity.Instance.date());
                        }
                        // The pMax and pZero extras carry both raw points back to the caller.
                        Intent intent = new Intent();
                        Bundle b = new Bundle();
                        b.putInt("pMax", vMax);
                        b.putInt("pZero", vZero);
                        intent.putExtras(b);
                        setResult(RESULT_OK, intent);

                        Toast.makeText(getApplicationContext(), "Calibration finished!", Toast.LENGTH_SHORT).show();
                        finish();
                        break;
                }
            }
        });

        // Registration repeats on each resume, after the averaging counters above were reset.
        if (MainActivity.Instance != null && MainActivity.Instance.ctTh != null)
            MainActivity.Instance.ctTh.passForward(cal1VHandler);
    }


    public void onStop() {
        super.onStop();

        // Settings are written under their own stored address.
        if (bNeedSave) {
            _mainSettings.SaveSettings(_mainSettings.address);
            bNeedSave = false;
        }

    }

    public void onDestroy() {
        super.onDestroy();
        // Drops the static reference that the handler uses to reach this activity.
        Instance = null;
        finish();
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Only accepted results from the maxmv1 editor (request 11) are applied.
        if (requestCode == 11 && RESULT_OK == resultCode) {
            String itName = "";
            try {
                itName = data.getStringExtra("itemName");
                String itValue = data.getStringExtra("itemValue");
                if (_mainSettings != null && itName.equals(getResources().getString(R.string.stored_maxmv1))) {
                    // vmaxVal starts from the stored maxmv1 and follows this edited value. A
                    // missing extra or an unparsable number is swallowed and leaves both fields
                    // unchanged.
                    channel.maxmv1 = vmaxVal = Float.parseFloat(itValue);
                    bNeedSave = true;
                }
            } catch (Exception e) {
                dummyCatch();
            }
        }
    }


    @Override
    public void showMeasuredValue(final int iVal, final float fVal) {

        runOnUiThread(new Runnable() {
            public void run() {
                TextView tViC = findViewById(R.id.tVCV08);
                TextView tVfVal = findViewById(R.id.tVCV09);
                TextView tVSetVal = findViewById(R.id.tVCV10);
                // The set value uses a voltage format built with zero range and conversion; the
                // measured value uses the channel's own range, conversion and unit.
                df = Utils.displayFormat(0.0f, 0.0f, getResources().getString(R.string.calib_voltage));
                tVSetVal.setText(df.format(channel.maxmv1));
                tViC.setText(getString(R.string.intFormat, iVal));
                df = Utils.displayFormat(channel.natRange, channel.dispConv, channel.dispUnit);
                tVfVal.setText(df.format(fVal));

            }
        });
    }

    @Override
    public void showCalibPoints() {

        runOnUiThread(new Runnable() {
            public void run() {
                TextView tVPMax = findViewById(R.id.tVPMax);
                TextView tVPZero = findViewById(R.id.tVPZero);

                tVPMax.setText(getString(R.string.intFormat, vMax));
                tVPZero.setText(getString(R.string.intFormat, vZero));

            }
        });
    }


    /**
     * Does nothing; catch blocks call it so their exceptions are discarded.
     */
    void dummyCatch() {
    }

    public String getDirSignal() {
        return dirSignal;
    }

    public int getMode() {
        return mode;
    }

    public int getvMax() {
        return vMax;
    }

    public void setvMax(int vMax) {
        this.vMax = vMax;
    }

    public int getvZero() {
        return vZero;
    }

    public void setvZero(int vZero) {
        this.vZero = vZero;
    }


    /**
     * Handles MESSAGE_READ only; the weak reference decides whether to handle at all, while the
     * work goes through the static Instance.
     */
    private static class MyHandler extends Handler {
        private final WeakReference<Calibration1VActivity> mActivity;

        MyHandler(Calibration1VActivity activity) {
            mActivity = new WeakReference<>(activity);
        }

        public synchronized void handleMessage(Message msg) {
            Calibration1VActivity activity = mActivity.get();
            if (activity != null) {
                switch (msg.what) {
                    case MainActivity.MESSAGE_READ:

                        String polledMsg = null;
                        Short sVal = 0;
                        try {
                        // One queue entry is polled per message under the queue lock, and a raw
                        // sample is only used when that poll returned something.
                        synchronized (MainActivity.getQueueLock()) {
                            String s = (String) msg.obj;

                            // read a content from Q
                            try {
                                polledMsg = q.poll();
                            } catch (Exception e) {
                                Log.d("cHandler", e.toString());
                            }

                            // Stored parameters look like "@<0:1234": the value starts at index 4,
                            // and the length check skips messages with no value.
                            if (s.startsWith("@")) // stored channel parameters
                            {
                                if (4 < s.length()) {

                                    String value = s.substring(4);

                                    // Only messages with this channel's prefix apply; keys 0 to 4
                                    // fill raw reference values, C sets the calibration unit and
                                    // reconverts, N sets the nominal value.
                                    if (s.startsWith(Instance.dirSignal + "0:")) {
                                        Instance.channel.rawZero = Long.parseLong(value);
                                    } else if (s.startsWith(Instance.dirSignal + "1:")) {
                                        Instance.channel.rawFull = Long.parseLong(value);
                                    } else if (s.startsWith(Instance.dirSignal + "2:")) {
                                        Instance.channel.rawNZero = Long.parseLong(value);
                                    } else if (s.startsWith(Instance.dirSignal + "3:")) {
                                        Instance.channel.rawNFull = Long.parseLong(value);
                                    } else if (s.startsWith(Instance.dirSignal + "4:")) {
                                        Instance.channel.raw0mv1 = Long.parseLong(value);
                                    } else if (s.startsWith(Instance.dirSignal + "C:")) {
                                        Instance.channel.calUnit = value;
                                        Instance.channel.convertCalib();
                                    } else if (s.startsWith(Instance.dirSignal + "N:")) {
                                        Instance.channel.calNominal = Float.parseFloat(value);
                                    }
                                }

                                // Any message starting with "@!" calls convertCheck and
                                // convertCalib on the channel.
                                if (s.startsWith("@!")) {
                                    Instance.channel.convertCheck();
                                    Instance.channel.convertCalib();
                                }
                            }

                            if (polledMsg != null && !s.startsWith("@")) {
                                try {
                                    String value = s.substring(1);
                                    // Samples are hex after one direction character, read as
                                    // signed 16-bit: "<FFFF" gives 65535, cast to -1. A sample
                                    // whose first character differs leaves sVal at 0 but still
                                    // counts toward the block.
                                    if (s.startsWith(String.valueOf(Instance.dirSignal.charAt(1))))
                                        sVal = (short) Long.parseLong(value, 16);

                                    // average 24 samples before showing a value
                                    if (Instance.avgCnt < 24) {
                                        Instance.iAvg += sVal;
                                        Instance.avgCnt++;
                                    } else {
                                        // The 25th message closes the block without adding its own
                                        // sample. With two channels the sum is divided by 12
                                        // instead of 24, so a sum of 24000 gives 2000 rather than
                                        // 1000.
                                        if (MainActivity.Instance._mainSettings.channelCount == 2) {
                                            Instance.iAvg /= (Instance.avgCnt / 2);
                                            Instance.avgCnt = 0;
                                        } else {
                                            Instance.iAvg /= (Instance.avgCnt);
                                            Instance.avgCnt = 0;
                                        }
                                        if (_mainSettings != null) {
                                            // The mode decides which calibration point receives
                                            // the block average.
                                            switch (Instance.mode) {
                                                case 0:
                                                    Instance.vMax = Instance.iAvg;
                                                    break;

                                                case 1:
                                                    Instance.vZero = Instance.iAvg;
                                                    break;
                                            }

                                            ModeManager.Instance.mmChannel1.calculateValue(Instance.iAvg);
                                            float fVal = ModeManager.Instance.mmChannel1.getfValN();
                                            // Small negatives above -0.05 are shown as 0.
                                            if (fVal < 0 && fVal > -0.05) {
                                                fVal = 0;
                                            }
                                            Instance.showMeasuredValue(Instance.iAvg, fVal);
                                            Instance.showCalibPoints();
                                        }
                                        // Reset after each block, so every displayed value comes
                                        // from a fresh set of samples.
                                        Instance.iAvg = 0;
                                        Instance.avgCnt = 0;
                                    }
                                } catch (Exception e) {
                                    Instance.dummyCatch();
                                }
                            }
                        }
                        } catch (Exception e) {
                            Log.d("cHandler", e.toString());
                        }
                        break;
                }
            }
        }
    }

}
