/*
 * Runs a calibration screen that captures raw sensor readings for up to four points of one
 * channel: positive full load, positive zero, negative full load and negative zero. onCreate must
 * run first, because it loads the channel and its stored points. onResume then hands calHandler to
 * MainActivity.Instance.ctTh, whose MESSAGE_READ messages are averaged in batches and stored into
 * the live point selected by the static mode. The OK button copies the live point into its kept
 * copy and moves mode on. save() writes the kept points to the channel, sends them to the sensor
 * over BLE or plain messages, and returns them in the result intent.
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

import eu.pelnerix.smartcell.R;
import eu.pelnerix.smartcell.connection.ble.BLEMessage;
import eu.pelnerix.smartcell.modemanager.ModeManager;
import eu.pelnerix.smartcell.utils.CellSettings;
import eu.pelnerix.smartcell.utils.Channel;

import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.util.Queue;

/**
 * Implements ICalibrationActivity through showMeasuredValue and showCalibPoints, which MyHandler
 * calls after each completed average.
 */
public class CalibrationActivity extends Activity implements ICalibrationActivity {

    /**
     * Live points: each holds the latest batch average captured while mode selected it, and each
     * is overwritten on every later batch in that mode.
     */
    private int pMax = 0, pZero = 0, nMax = 0, nZero = 0;
    /**
     * Kept points: only the OK button copies live points here, and save() and showCalibPoints use
     * only these.
     */
    private long pMax_ok = 0, pZero_ok = 0, nMax_ok = 0, nZero_ok = 0;
    /**
     * When true, only the positive points are captured, the negative rows are hidden, and save()
     * mirrors the negative points from the positive ones.
     */
    private boolean oneDir = false;
    /**
     * Prefix for commands to the sensor, replaced from the extras. Its second character also
     * selects which sample lines MyHandler decodes.
     */
    private String dirSignal = "@<";
    /**
     * avgCnt counts samples in the current batch; iAvg holds their running sum until it is divided
     * into the average.
     */
    private int avgCnt = 0,iAvg = 0;

    /**
     * Set by save() so that onStop writes the settings once and then clears it.
     */
    private boolean bNeedSave = false;
    /**
     * Index 0 to 3 of the point being captured. It is static so the static MyHandler can read it
     * directly.
     */
    static int mode;
    private Channel channel;

    private DecimalFormat df;

    private static CellSettings _mainSettings;
    private static CalibrationActivity Instance;
    /**
     * Shared with MainActivity as q; the handler removes one entry per read message and averages a
     * sample only when an entry was there.
     */
    private static Queue<String> responseQueue;

    public int getpMax() {
        return pMax;
    }

    public int getpZero() {
        return pZero;
    }

    public int getnMax() {
        return nMax;
    }

    public int getnZero() {
        return nZero;
    }

    public int getMode(){
        return mode;
    }
    public String getDirSignal(){
        return dirSignal;
    }

    /**
     * Setters change only the live points; the kept points still change only through OK.
     */
    public void setpMax(int pMax) {
        this.pMax = pMax;
    }

    public void setpZero(int pZero) {
        this.pZero = pZero;
    }

    public void setnMax(int nMax) {
        this.nMax = nMax;
    }

    public void setnZero(int nZero) {
        this.nZero = nZero;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_calibration);
        // The queue, settings and BLE service all come from MainActivity.Instance, so MainActivity
        // must exist before this screen opens.
        responseQueue = MainActivity.q;

        _mainSettings = MainActivity.Instance.getMainSettings();
        MainActivity.Instance.getBleConnectionService().setActivity(this);
        // The static Instance is what MyHandler writes through, rather than its weak reference.
        Instance = this;

        // channel is assigned only inside this block, so the extras must carry channelId for the
        // stored-point reads below.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            oneDir = bundle.getBoolean("oneDir");

            int iChannel = bundle.getInt("channelId");
            // channelId is zero-based and the title shows it plus one, so channel 0 is titled as
            // 1.
            setTitle(getResources().getString(R.string.title_activity_calib1, iChannel + 1));

            dirSignal = bundle.getString("dirSignal");

            channel = _mainSettings.channels.get(iChannel);
        }

        // Kept and live values start from the stored calibration, so saving without capturing a
        // point, or OK before an average arrives, keeps its old value; a resume keeps the points.
        pMax_ok = pMax = channel.rawFull.intValue();
        pZero_ok = pZero = channel.rawZero.intValue();
        nMax_ok = nMax = channel.rawNFull.intValue();
        nZero_ok = nZero = channel.rawNZero.intValue();

        // Each new screen starts at positive full load; onResume leaves mode unchanged.
        mode = 0;

    }

    @Override
    protected void onResume() {
        super.onResume();

        // Drops any partial batch so samples from before a pause are not mixed into the next
        // average.
        iAvg = 0;
        avgCnt = 0;

        final TextView tvInst = findViewById(R.id.textViewInst);
        final TextView tVCU = findViewById(R.id.tVCU09);
        final TextView tVPMax = findViewById(R.id.tVPMax);
        final TextView tVPZero = findViewById(R.id.tVPZero);
        final TextView tVNMax = findViewById(R.id.tVNMax);
        final TextView tVNZero = findViewById(R.id.tVNZero);
        final Button buttonOk = findViewById(R.id.buttonOk);
        final Button buttonSave = findViewById(R.id.buttonSave);

        // df is created only here, which is why showMeasuredValue checks it for null.
        if (_mainSettings != null) {
            channel.convertCheck();
            channel.convertCalib();
            // "N" shows two decimals and every other unit three, so 12.3456 shows as 12.35 for "N"
            // and 12.346 otherwise, with MainActivity's decimal symbols.
            switch (channel.dispUnit) {
                case "N":
                    df = new DecimalFormat("###0.00");
                    df.setDecimalFormatSymbols( MainActivity.Instance.sym );
                    break;
                case "Nm":
                default:
                    df = new DecimalFormat("###0.000");
                    df.setDecimalFormatSymbols( MainActivity.Instance.sym );
                   break;
            }

        }
        layoutInit();
        tvInst.setText(R.string.pmaxLoad);
        highlightRow();
        tVCU.setText(channel.calUnit);

        // OK keeps the current live point and advances mode 0→1→2→3. In one-direction mode it
        // stops at 1, and mode 3 stays at 3, so pressing again re-keeps the same point.
        buttonOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (mode) {
                    case 0:
                        pMax_ok = pMax;
                        tvInst.setText(R.string.removeLoad);
                        mode++;
                        break;

                    case 1:
                        pZero_ok = pZero;
                        // Only the positive points exist in this mode, so after positive zero the
                        // user is asked to save and mode stays 1.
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

        buttonSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });

        // Tapping a row makes it the point being captured, so the next batch average lands in that
        // live field and OK keeps it.
        tVPMax.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mode = 0;
                tvInst.setText(R.string.pmaxLoad);
                highlightRow();
            }
        });

        tVPZero.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mode = 1;
                tvInst.setText(R.string.removeLoad);
                CalibrationActivity.this.highlightRow();
            }
        });

        // The negative rows take taps only in two-direction mode, which matches layoutInit
        // disabling them otherwise.
        if (!oneDir) {
            tVNMax.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mode = 2;
                    tvInst.setText(R.string.nmaxLoad);
                    CalibrationActivity.this.highlightRow();
                }
            });

            tVNZero.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mode = 3;
                    tvInst.setText(R.string.removeLoad);
                    CalibrationActivity.this.highlightRow();
                }
            });
        }

        // Without ctTh no handler is registered, so no samples arrive and the live points keep
        // their stored values.
        if (MainActivity.Instance!=null && MainActivity.Instance.ctTh!=null){
            MainActivity.Instance.ctTh.passForward(calHandler);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // save() only marks the need; the settings are written here, to the address held in the
        // settings, when the screen stops.
        if (bNeedSave) {
            _mainSettings.SaveSettings(_mainSettings.address);
            bNeedSave = false;
        }
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears the static reference that MyHandler writes through.
        CalibrationActivity.Instance = null;
        finish();
    }

    /**
     * Borders the row for the current mode and clears the other three. It runs on the UI thread,
     * so it can be called from any listener.
     */
    private void highlightRow() {

        runOnUiThread(new Runnable() {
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
     * Writes the kept points into the channel, sends them to the sensor, sets the settings dates
     * and returns the points to the caller.
     */
    private void save() {
        bNeedSave = true;

        channel.rawFull = pMax_ok;
        channel.rawZero = pZero_ok;

        if (oneDir) {
            // Mirrors the positive span below zero: pZero_ok 1000 and pMax_ok 5000 give rawNFull
            // 1000 − 4000 = −3000 and rawNZero 1000.
            channel.rawNFull = pZero_ok - (pMax_ok - pZero_ok);
            channel.rawNZero = pZero_ok;
        } else {
            channel.rawNFull = nMax_ok;
            channel.rawNZero = nZero_ok;
        }

        // dt is taken once for the settings, while each message below calls date() again.
        String dt = MainActivity.Instance.date();
        // Over BLE, all values go in one batched message whose keys use "@{" when dirSignal is
        // "@<" and "@}" otherwise. Tare is reset to 0 first and sent as Ta.
        if (MainActivity.Instance.isBleConnected) {
            BLEMessage bleMessage = new BLEMessage();
            channel.tareZero=0f;
            bleMessage.add(dirSignal+"Ta:"+channel.tareZero)
                    .add((dirSignal.equals("@<") ? "@{" : "@}") + "P0:" + channel.rawZero)
                    .add((dirSignal.equals("@<") ? "@{" : "@}") + "P1:" + channel.rawFull)
                    .add((dirSignal.equals("@<") ? "@{" : "@}") + "N0:" + channel.rawNZero)
                    .add((dirSignal.equals("@<") ? "@{" : "@}") + "N1:" + channel.rawNFull)
                    .add((dirSignal.equals("@<") ? "@{" : "@}") + "CU:" + channel.calUnit)
                    .add((dirSignal.equals("@<") ? "@{" : "@}") + "CV:" + channel.calNominal)
                    .add((dirSignal.equals("@<") ? "@{" : "@}") + "TC:" + MainActivity.Instance.date())
                    .add((dirSignal.equals("@<") ? "@{" : "@}") + "TA:" + MainActivity.Instance.date())
                    ;
            MainActivity.Instance.sensorMessageBLE(bleMessage.get());
        } else {
            // Without BLE, each value is a separate message keyed 0 to 3, C and N under dirSignal,
            // with both dates under the "@|" prefix.
            MainActivity.Instance.sensorMessage(dirSignal+"0:"+channel.rawZero);
            MainActivity.Instance.sensorMessage(dirSignal+"1:"+channel.rawFull);
            MainActivity.Instance.sensorMessage(dirSignal+"2:"+channel.rawNZero);
            MainActivity.Instance.sensorMessage(dirSignal+"3:"+channel.rawNFull);

            MainActivity.Instance.sensorMessage(dirSignal+"C:"+channel.calUnit);
            MainActivity.Instance.sensorMessage(dirSignal+"N:"+channel.calNominal);

            MainActivity.Instance.sensorMessage("@|D:"+MainActivity.Instance.date());
            MainActivity.Instance.sensorMessage("@|L:"+MainActivity.Instance.date());
        }

        // Tare is the offset of rawZero from the midpoint of the two zeros. rawZero 1000 and
        // rawNZero 900 give 1000 − 950 = 50, and one-direction mode always gives 0 because both
        // zeros are equal. It is sent through sensorMessage on both paths.
        channel.tareZero = channel.rawZero - ((float) channel.rawZero + channel.rawNZero) / 2f;
        MainActivity.Instance.sensorMessage(dirSignal+"E:"+channel.tareZero);

        _mainSettings.calDate = dt;
        _mainSettings.setDate = dt;

        Intent returnIntent = new Intent();
        Bundle bundle = new Bundle();
        // The result carries the values just stored in the channel, including the mirrored
        // negative points in one-direction mode.
        bundle.putLong("pMax", channel.rawFull);
        bundle.putLong("pZero", channel.rawZero);
        bundle.putLong("nMax", channel.rawNFull);
        bundle.putLong("nZero", channel.rawNZero);
        returnIntent.putExtras(bundle);
        setResult(RESULT_OK, returnIntent);

        MainActivity.Instance.showCustomToast(R.string.msg_calib_finished);

        // Finishing leads to onStop, which writes the settings because bNeedSave is now set.
        CalibrationActivity.this.finish();
        return;
    }


// =================== ICalibrationActivity Methods Implementation =======================

    @Override
    public void showMeasuredValue(final int iVal,final  float fVal) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final TextView tVCV08 = findViewById(R.id.tVCV08);
                final TextView tVCV09 = findViewById(R.id.tVCV09);

                tVCV08.setText(getString(R.string.intFormat, iVal));
                if(df !=null)
                    tVCV09.setText(df.format(fVal));
            }
        });
    }


    @Override
    public void showCalibPoints() {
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
     * INVISIBLE hides the negative rows but keeps their space in the layout.
     */
    private void layoutInit() {
        final TextView tVNMax = findViewById(R.id.tVNMax);
        final TextView tVNZero = findViewById(R.id.tVNZero);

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
     * Empty target for MyHandler's inner catch, so a sample that fails to parse is dropped without
     * logging.
     */
    void dummyCatch() {
    }

    /**
     * Built when the activity object is constructed, before onCreate, so onResume can register it.
     */
    private final MyHandler calHandler = new MyHandler(this);
    /**
     * Holds the activity only through a WeakReference and ignores messages once it has been
     * collected.
     */
    private static class MyHandler extends Handler {
        private final WeakReference<CalibrationActivity> mActivity;

        MyHandler(CalibrationActivity activity) {
            mActivity = new WeakReference<>(activity);
        }

        @Override
        public synchronized void handleMessage(Message msg) {
            CalibrationActivity activity = mActivity.get();
            String polledMsg =  null;
            // s stays 0 for a line that does not start with the dirSignal character, yet that line
            // still counts in the batch.
            Short s = 0;
            if (activity != null) {
                switch (msg.what) {
                    case MainActivity.MESSAGE_READ:
                        try {
                            // Queue polling and sample handling run under the lock returned by
                            // MainActivity.getQueueLock(), which is shared with its other users.
                            synchronized(MainActivity.getQueueLock()){

                                String strMsg = (String) msg.obj;
                                    try {
                                        // Removes one queue entry per message. The entry matters
                                        // only as a null check before a sample is averaged.
                                        polledMsg = responseQueue.poll();
                                    } catch (Exception e) {
                                        Log.d("cHandler", e.toString());
                                    }

                                // "@" lines are settings replies: a four-character key such as
                                // "@<1:" followed by the value. "@<1:52000" sets rawFull to 52000
                                // in the channel, not in the live or kept points.
                                if (strMsg.startsWith("@")){
                                    if (4 < strMsg.length()) {
                                        String val = strMsg.substring(4);
                                        if (strMsg.startsWith (Instance.dirSignal + "0:")) {
                                            Instance.channel.rawZero = Long.parseLong(val);
                                        } else if (strMsg.startsWith (Instance.dirSignal + "1:")) {
                                            Instance.channel.rawFull = Long.parseLong(val);
                                        } else if (strMsg.startsWith (Instance.dirSignal + "2:")) {
                                            Instance.channel.rawNZero = Long.parseLong(val);
                                        } else if (strMsg.startsWith (Instance.dirSignal + "3:")) {
                                            Instance.channel.rawNFull = Long.parseLong(val);
                                        } else if (strMsg.startsWith (Instance.dirSignal + "C:")) {
                                            Instance.channel.calUnit = val;
                                            Instance.channel.convertCalib();
                                        } else if (strMsg.startsWith (Instance.dirSignal + "N:")) {
                                            Instance.channel.calNominal = Float.parseFloat(val);
                                        }
                                    }
                                    // "@!" asks the channel to recompute its conversions.
                                    if (strMsg.startsWith( "@!")) {
                                        Instance.channel.convertCheck();
                                        Instance.channel.convertCalib();
                                    }
                                }

                                // Only non-"@" lines with a polled queue entry feed the average.
                                if(polledMsg !=null && !strMsg.startsWith("@")) {
                                    try {
                                        String val2 = strMsg.substring(1);
                                        if (strMsg.startsWith (String.valueOf(Instance.dirSignal.charAt(1)))) {
                                            // Four hex digits are cast to short, so "<FFF0" gives
                                            // 0xFFF0 = 65520, which becomes −16.
                                            s = (short) Long.parseLong(val2, 16);
                                        }

                                        // The first 24 samples are summed, and the 25th completes
                                        // the batch without being added.
                                        if (Instance.avgCnt < 24) {
                                            Instance.iAvg += s;
                                            Instance.avgCnt++;
                                        } else {
                                            Float fVal;
                                            if(MainActivity.Instance._mainSettings.channelCount==2) {
                                                // With two channels, if their lines alternate, only
                                                // half of the 24 samples add a value, so the sum is
                                                // divided by 12 with integer division.
                                                Instance.iAvg /= Instance.avgCnt/2;
                                                Instance.avgCnt = 0;
                                            }else {
                                                Instance.iAvg /= Instance.avgCnt;
                                                Instance.avgCnt = 0;
                                            }
                                            if (_mainSettings != null) {
                                                // The average goes into the live point chosen by the
                                                // current mode.
                                                switch (mode) {
                                                    case 0:
                                                        Instance.pMax = Instance.iAvg;
                                                        break;

                                                    case 1:
                                                        Instance.pZero = Instance.iAvg;
                                                        break;

                                                    case 2:
                                                        Instance.nMax = Instance.iAvg;
                                                        break;

                                                    case 3:
                                                        Instance.nZero = Instance.iAvg;
                                                        break;
                                                }
                                                // The conversion always uses ModeManager's
                                                // mmChannel1.
                                                ModeManager.Instance.mmChannel1.calculateValue(Instance.iAvg);
                                                fVal = ModeManager.Instance.mmChannel1.getfValN();

                                                // Small negative readings show as zero: −0.03
                                                // becomes 0.0, while −0.06 stays.
                                                if(fVal < 0.0f && fVal > -0.050f) fVal = 0.0f;

                                                Instance.showMeasuredValue(Instance.iAvg,fVal );
                                                Instance.showCalibPoints();
                                            }

                                            // Resets the sum and count so the next batch starts
                                            // empty.
                                            Instance.iAvg = 0;
                                            Instance.avgCnt = 0;
                                        }
                                    }catch (Exception e) {
                                        Instance.dummyCatch();
                                    }
                                }
                            }
                        } catch (Exception e) {
                            // Any other failure in handling a read message is logged and the
                            // message is dropped.
                            Log.d("cHandler", e.toString());
                        }
                        break;
                }
            }
        }
    }



}
