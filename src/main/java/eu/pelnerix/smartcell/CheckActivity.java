/*
 * Shows live load-cell readings for one or two channels, and lets the user tare or enter a PIN to
 * reach the calibration screens. onCreate takes the shared message queue and settings from
 * MainActivity. onResume resets the averages, wires the buttons and hands hHandler to the
 * connection thread; onDestroy hands it back. MyHandler receives text messages: '@' messages
 * update calibration fields in the shared settings, while hex raw samples are averaged over blocks
 * of 24 messages. Each average goes to showMeasuredValue or, while taring, to the mode manager. A
 * tare marks the settings as needing a save, which onStop, onBackPressed or the calibration button
 * then performs.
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
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Locale;
import java.util.Queue;

/**
 * Screen that shows averaged raw and converted readings and routes PIN entries to the factory,
 * manual or automatic calibration screens.
 */
public class CheckActivity extends AppCompatActivity
{
    /**
     * Settings object shared with MainActivity; it is static, so the static MyHandler can reach it
     * without holding an activity reference.
     */
    private static CellSettings _mainSettings = null;
    /**
     * Four-decimal format for the converted values, built in onResume only when settings exist;
     * showMeasuredValue depends on it.
     */
    private DecimalFormat dfV;
    /**
     * These accumulators are static, so their values persist across instances of this screen.
     * onResume resets only iAvg, iAvg2 and avgCnt.
     */
    private static int avgCnt = 0, iAvg = 0, iAvg2 = 0, avgCntTare = 0, iAvgTare = 0;
    /**
     * True shows the native range and unit pair in the header, false shows the check range pair;
     * tapping the header title flips it.
     */
    private boolean bRangeNative = true;
    /**
     * Set by the tare button; while true, leaving the screen, pressing back or opening calibration
     * saves the settings first.
     */
    private boolean bNeedSave = false;
    /**
     * The US locale makes the header ranges print with a dot as decimal separator, whatever the
     * device locale.
     */
    NumberFormat formatter = NumberFormat.getInstance(Locale.US);
    /**
     * Queue shared with MainActivity; the handler polls one entry per message and processes raw
     * samples only when that poll returns an entry.
     */
    private static Queue<String> q;


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_check);
        // Relies on MainActivity.Instance already being set, since both the queue and the settings
        // are taken from it.
        q = MainActivity.q;
        _mainSettings = MainActivity.Instance.getMainSettings();

    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Only the display averages are cleared here; the tare sum and count keep any partial
        // block from an earlier visit.
        iAvg = 0;
        iAvg2 = 0;
        avgCnt = 0;
        if (_mainSettings != null)
        {
            // Refreshes the converted check and calibration values before the header is drawn
            // further down.
            _mainSettings.convertCheck();
            _mainSettings.convertCalib();
            dfV = new DecimalFormat("###0.0000");
            dfV.setDecimalFormatSymbols(MainActivity.Instance.sym);
        }

        TextView tv01t = (TextView) findViewById(R.id.textViewHT01);
        Button btT = (Button) findViewById(R.id.buttonHTare);
        Button btC = (Button) findViewById(R.id.buttonHCalib);

        // Tapping the header title flips bRangeNative and redraws the same two views that
        // showMainSettings writes.
        tv01t.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                TextView tv01v = (TextView) findViewById(R.id.textViewHV01);
                TextView tv01u = (TextView) findViewById(R.id.textViewHU01);
                bRangeNative = !bRangeNative;
                if (_mainSettings != null)
                {
                    if (bRangeNative)
                    {
                        tv01v.setText(formatter.format(_mainSettings.natRange) + " " + _mainSettings.natUnit);
                        tv01u.setText(formatter.format(_mainSettings.natRange2) + " " + _mainSettings.natUnit2);
                    } else
                    {
                        tv01v.setText(formatter.format(_mainSettings.checkRange) + " " + _mainSettings.chkUnit);
                        tv01u.setText(formatter.format(_mainSettings.checkRange2) + " " + _mainSettings.chkUnit2);
                    }
                }
            }
        });

        btT.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (_mainSettings != null)
                {
                    bNeedSave = true;
                    // Setting tare_f makes the handler route channel 1 samples into the tare
                    // average instead of the display average.
                    MainActivity.tare_f = true;
                }
            }
        });

        btC.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (_mainSettings != null)
                {
                    // A pending tare is saved before the PIN dialog opens, so the calibration
                    // screens start from stored settings.
                    if (bNeedSave)
                    {
                        _mainSettings.SaveSettings(_mainSettings.address);
                        bNeedSave = false;
                    }
                    Intent intPassw = new Intent(CheckActivity.this, itemsActivity.class);
                    intPassw.putExtra("itemName", getResources().getString(R.string.calib_password));
                    intPassw.putExtra("itemValue", "");
                    // Request code 5 is matched in onActivityResult to act on the entered PIN.
                    startActivityForResult(intPassw, 5);
                }
            }
        });

        if (MainActivity.Instance != null)
        {
            if (MainActivity.Instance.ctTh != null)
            {
                // From here on the connection thread delivers its messages to hHandler; onDestroy
                // undoes this with passBack.
                MainActivity.Instance.ctTh.passForward(hHandler);
            }
        }

        // The header and layout are set only when settings exist; otherwise the screen keeps its
        // layout defaults.
        if (_mainSettings != null)
        {
            showMainSettings();
            layoutInit();
        }
    }

    @Override
    public void onStop()
    {
        super.onStop();
        // Saves a pending tare when the screen leaves view, so it is not lost if the activity is
        // later destroyed.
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
        if (MainActivity.Instance != null)
        {
            if (MainActivity.Instance.ctTh != null)
            {
                // Returns message delivery from this screen's handler to the connection thread's
                // previous target.
                MainActivity.Instance.ctTh.passBack();
            }
        }
        finish();
    }

    @Override
    public void onBackPressed()
    {
        // A first back press with a pending tare saves and shows a notice but stays on screen; the
        // next press, with nothing pending, leaves.
        if (bNeedSave)
        {
            _mainSettings.SaveSettings(_mainSettings.address);
            bNeedSave = false;
            MainActivity.Instance.showCustomToast(R.string.msg_need_save);

        } else
        { //pass down the call
            super.onBackPressed();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // result of the calibration password dialog
        if (requestCode == 5)
        {
            if (resultCode == RESULT_OK)
            {
                String itemName = data.getStringExtra("itemName");
                String sVal = data.getStringExtra("itemValue");
                // Only a result from the calibration password dialog is handled; its entered value
                // chooses the screen.
                if (itemName.equals(getResources().getString(R.string.calib_password)))
                {
                    // Each of three fixed PIN values opens a different screen, and any other value
                    // shows a wrong-PIN notice.
                    switch (sVal)
                    {
                        case "10293856":
                            Intent intFactory = new Intent(this, FactoryActivity.class);
                            startActivity(intFactory);
                            break;
                        case "84326501":
                            // The manual calibration screen needs a nonzero maxmv1; without it a
                            // notice is shown instead.
                            if (_mainSettings.maxmv1 == 0)
                            {
                                MainActivity.Instance.showCustomToast(R.string.msg_no_mv_cal);
                            } else
                            {
                                Intent intManual = new Intent(this, CalibManualActivity.class);
                                startActivity(intManual);
                            }
                            break;
                        case "10562348":
                            Intent intCalib = new Intent(this, CalibActivity.class);
                            startActivity(intCalib);
                            break;
                        default:
                            MainActivity.Instance.showCustomToast(R.string.msg_wrong_pin);
                            break;
                    }
                }
            }
        }
    }

    /**
     * Created with the activity and handed to the connection thread in onResume; it keeps only a
     * weak reference back to the activity.
     */
    private final MyHandler hHandler = new MyHandler(this);

    private void dummyCatch()
    {

    }

    private static class MyHandler extends Handler                      // Instances of static inner classes do not hold an implicit reference to their outer class.
    {
        private final WeakReference<CheckActivity> mActivity;

        private MyHandler(CheckActivity activity)
        {
            mActivity = new WeakReference<>(activity);
        }

        /**
         * Handles only messages whose what is 3, with the text in msg.obj. Everything runs under
         * MainActivity's queue lock, so polling and processing do not interleave with other code
         * holding that lock.
         */
        @Override
        public synchronized void handleMessage(Message msg)
        {
            Short shPar = 0;
            Short shPar2 = 0;
            String readMessage = null;

            // Once the activity has been collected, get returns null and the message is ignored.
            CheckActivity activity = mActivity.get();
            if ((activity != null) && (msg.what == 3))
            {
                try
                {
                    synchronized (MainActivity.getQueueLock())
                    {
                        String sPar;
                        Long lPar;

                        String tmpMessage = (String) msg.obj;

                        try
                        {
                            // The polled string itself is not used. A null result means the queue
                            // was empty and stops raw-sample processing below, while '@' messages
                            // are still handled.
                            readMessage = q.poll();
                        } catch (Exception ex)
                        {
                            Log.d("hHandler", ex.toString());
                        }
                        if (tmpMessage.startsWith("@"))
                        {
                            // Every setting message carries a four-character prefix such as
                            // '@<0:', so sPar is the text after it; a message of four characters
                            // or fewer has no value to read.
                            if (4 < tmpMessage.length())
                            {
                                sPar = tmpMessage.substring(4);
                                if (tmpMessage.startsWith("@<0:"))
                                {
                                    // Hex values go through Long and then intValue, which keeps
                                    // the low 32 bits: 'FFFFFFFF' parses to 4294967295 and becomes
                                    // -1.
                                    lPar = Long.parseLong(sPar, 16);
                                    int iPar = lPar.intValue();
                                    _mainSettings.rawZero = (long) iPar;


                                } else if (tmpMessage.startsWith("@<1:")) //100%
                                {
                                    lPar = Long.parseLong(sPar, 16);
                                    int iPar = lPar.intValue();
                                    _mainSettings.rawFull = (long) iPar;

                                } else if (tmpMessage.startsWith("@<2:")) //calibration data
                                {
                                    lPar = Long.parseLong(sPar, 16);
                                    int iPar = lPar.intValue();
                                    _mainSettings.rawNZero = (long) iPar;
                                } else if (tmpMessage.startsWith("@<3:")) //calibration data
                                {
                                    lPar = Long.parseLong(sPar, 16);
                                    int iPar = lPar.intValue();
                                    _mainSettings.rawNFull = (long) iPar;
                                } else if (tmpMessage.startsWith("@<C:")) //calibration units CH1
                                {
                                    _mainSettings.calUnit = sPar;
                                    _mainSettings.convertCalib();
                                    _mainSettings.convertCheck();
                                } else if (tmpMessage.startsWith("@<N:")) //calibration nominal CH1
                                {
                                    // The nominal value is stored divided by calConv, and then
                                    // both conversions are refreshed so they use it.
                                    Float fPar = Float.parseFloat(sPar);
                                    _mainSettings.calNominal = fPar / _mainSettings.calConv;
                                    _mainSettings.convertCalib();
                                    _mainSettings.convertCheck();
                                } else if (tmpMessage.startsWith("@>0:"))
                                {
                                    lPar = Long.parseLong(sPar, 16);
                                    int iPar = lPar.intValue();
                                    _mainSettings.rawZero2 = (long) iPar;


                                } else if (tmpMessage.startsWith("@>1:")) //100%
                                {
                                    lPar = Long.parseLong(sPar, 16);
                                    int iPar = lPar.intValue();
                                    _mainSettings.rawFull2 = (long) iPar;

                                } else if (tmpMessage.startsWith("@>2:")) //calibration low data
                                {
                                    lPar = Long.parseLong(sPar, 16);
                                    int iPar = lPar.intValue();
                                    _mainSettings.rawNZero2 = (long) iPar;
                                } else if (tmpMessage.startsWith("@>3:")) //calibration high data
                                {
                                    lPar = Long.parseLong(sPar, 16);
                                    int iPar = lPar.intValue();
                                    _mainSettings.rawNFull2 = (long) iPar;
                                } else if (tmpMessage.startsWith("@>C:")) //calibration units CH2
                                {
                                    _mainSettings.calUnit2 = sPar;
                                    _mainSettings.convertCalib();
                                    _mainSettings.convertCheck();
                                } else if (tmpMessage.startsWith("@>N:")) //calibration nominal CH2
                                {
                                    Float fPar = Float.parseFloat(sPar);
                                    _mainSettings.calNominal2 = fPar / _mainSettings.calConv2;
                                    _mainSettings.convertCalib();
                                    _mainSettings.convertCheck();
                                } else if (tmpMessage.startsWith("@|J:")) //request to CAL screen
                                {
                                    // A reply of '1' opens the calibration screen; any other value
                                    // shows a toast.
                                    if (sPar.equals("1"))
                                    {
                                        Intent intCalib = new Intent(activity, CalibActivity.class);
                                        activity.startActivity(intCalib);
                                    } else
                                    {
                                        Toast.makeText(activity, "Wrong PIN", Toast.LENGTH_SHORT).show();
                                    }
                                }
                            }
                            // This test sits outside the length test, so a bare '@!' also
                            // refreshes the conversions.
                            if (tmpMessage.startsWith("@!")) //new data available
                            {
                                _mainSettings.convertCalib();
                                _mainSettings.convertCheck();
                            }

                        }

                        // Raw samples are processed only when the queue poll above returned an
                        // entry.
                        if (readMessage != null)
                        {
                            if (!tmpMessage.startsWith("@"))
                            {
                                try
                                {
                                    // Raw samples start with '<' for channel 1 or '>' for channel
                                    // 2, followed by hex. The short cast keeps the low 16 bits, so
                                    // 'FFFF' gives 65535 and then -1.
                                    sPar = tmpMessage.substring(1);
                                    // shPar and shPar2 start at 0 on each message, so a message
                                    // adds its value to one channel's sum and 0 to the other.
                                    if (tmpMessage.startsWith("<")) //channel 1
                                    {
                                        lPar = Long.parseLong(sPar, 16);
                                        int iPar = lPar.intValue();
                                        shPar = (short) iPar;

                                    } else if (tmpMessage.startsWith(">")) //channel 2
                                    {
                                        lPar = Long.parseLong(sPar, 16);
                                        int iPar = lPar.intValue();
                                        shPar2 = (short) iPar;
                                    }

                                    // While taring, channel 1 values are summed. On the 25th
                                    // message the 24 summed values are averaged without adding
                                    // that message's value. When rawFull is nonzero, the average
                                    // is passed to processData as both arguments.
                                    if (MainActivity.tare_f)
                                    {
                                        if (avgCntTare < 24)
                                        {
                                            iAvgTare += shPar;
                                            avgCntTare++;
                                        } else
                                        {

                                            iAvgTare = iAvgTare / avgCntTare;
                                            avgCntTare = 0;
                                            if (_mainSettings != null)
                                            {
                                                if (_mainSettings.rawFull != 0)
                                                {

                                                    MainActivity.Instance._modeManager.processData(iAvgTare, iAvgTare);

                                                }
                                            }
                                            iAvgTare = 0;
                                        }
                                    } else
                                    {

                                        // Each message while the count is below 24 adds to the
                                        // sums; the next message computes the averages instead of
                                        // adding its value.
                                        if (avgCnt < 24)
                                        {
                                            iAvg += shPar;
                                            if (MainActivity.Instance._mainSettings.chanel.equals("2"))
                                            {
                                                iAvg2 += shPar2;
                                            }
                                            avgCnt++;


                                        } else
                                        {
                                            if (MainActivity.Instance._mainSettings.chanel.equals("2"))
                                            {
                                                // With two channels the 24 messages are split
                                                // between the channels, so each sum is divided by
                                                // 12. For example, 12 channel 1 samples of 100 sum
                                                // to 1200 and average 100.
                                                iAvg = iAvg / (avgCnt / 2);
                                                iAvg2 = iAvg2 / (avgCnt / 2);
                                                avgCnt = 0;
                                            } else
                                            {
                                                iAvg = iAvg / avgCnt;
                                                avgCnt = 0;
                                            }


                                            if (_mainSettings != null)
                                            {
                                                // With rawFull at 0, the raw averages are shown
                                                // without running the mode manager's calculations.
                                                if (_mainSettings.rawFull == 0)
                                                {
                                                    activity.showMeasuredValue(iAvg, iAvg2);
                                                } else
                                                {
                                                    ModeManager.Instance.calculateValue(iAvg);
                                                    ModeManager.Instance.calculateValue2(iAvg2);
                                                    activity.showMeasuredValue(iAvg, iAvg2);
                                                }
                                            }

                                            // The sums and count restart for the next block of 24
                                            // messages.
                                            iAvg = 0;
                                            iAvg2 = 0;
                                            avgCnt = 0;
                                        }
                                    }

                                } catch (Exception ex)
                                {
                                    // A parse error in a raw sample skips that message before it
                                    // reaches the sums.
                                    activity.dummyCatch();
                                }


                            }
                        }

                    }
                } catch (Exception ex)
                {
                    // Any other failure, such as a bad hex or float value in a setting message, is
                    // logged and the message is dropped.
                    Log.d("hHandler", ex.toString());
                }
            }
        }
    }

    /**
     * Writes the range and unit of both channels into the header, using the native or the check
     * pair as bRangeNative selects.
     */
    private void showMainSettings()
    {
        if (_mainSettings != null)
        {
            if (bRangeNative)
            {
                TextView tv = (TextView) findViewById(R.id.textViewHV01);
                tv.setText(formatter.format(_mainSettings.natRange) + " " + _mainSettings.natUnit);

                tv = (TextView) findViewById(R.id.textViewHU01);
                tv.setText(formatter.format(_mainSettings.natRange2) + " " + _mainSettings.natUnit2);

            } else
            {
                TextView tv = (TextView) findViewById(R.id.textViewHV01);
                tv.setText(formatter.format(_mainSettings.checkRange) + " " + _mainSettings.chkUnit);

                tv = (TextView) findViewById(R.id.textViewHU01);
                tv.setText(formatter.format(_mainSettings.checkRange2) + " " + _mainSettings.chkUnit2);
            }
        }
    }

    /**
     * Called from the handler with averaged raw values; it posts the view updates to the UI thread
     * and shows each raw value beside its converted value.
     */
    private void showMeasuredValue(final int iVal, final int iVal2)
    {
        this.runOnUiThread(new Runnable()
        {
            public void run()
            {
                TextView tvR = (TextView) findViewById(R.id.textViewHV03);
                TextView tvF = (TextView) findViewById(R.id.textViewHV05);
                TextView tvR2 = (TextView) findViewById(R.id.textViewHV203);
                TextView tvF2 = (TextView) findViewById(R.id.textViewHV04);

                tvR.setText(getString(R.string.intFormat, iVal));
                // When maxmv1 is 0, the value is raw / volt1. Otherwise it is (raw - raw0mv1) *
                // grad1, so raw 1200, raw0mv1 200 and grad1 0.001 give 1.0000. Channel 2 makes the
                // same choice by its own maxmv2.
                if (_mainSettings.maxmv1 == 0)
                    tvF.setText(dfV.format((float) iVal / _mainSettings.volt1));
                else
                    tvF.setText(dfV.format((float) (iVal - _mainSettings.raw0mv1) * _mainSettings.grad1));
                // Channel 2 views are written only in two-channel mode; layoutInit hides them
                // otherwise.
                if (_mainSettings.chanel.equals("2"))
                {
                    tvR2.setText(getString(R.string.intFormat, iVal2));
                    if (_mainSettings.maxmv2 == 0)
                        tvF2.setText(dfV.format((float) iVal2 / _mainSettings.volt2));
                    else
                        tvF2.setText(dfV.format((float) (iVal2 - _mainSettings.raw0mv2) * _mainSettings.grad2));
                }
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {

        // Fills the action bar from the check-screen menu resource.
        getMenuInflater().inflate(R.menu.menu_check, menu);
        return true;
    }

    /**
     * Lays out the header and raw-value rows for one or two channels, based on the chanel setting.
     */
    private void layoutInit()
    {
        TextView tvR = (TextView) findViewById(R.id.textViewHV03);
        TextView tvR2 = (TextView) findViewById(R.id.textViewHV203);
        TextView tvU2 = (TextView) findViewById(R.id.textViewHU01);
        TextView tvU1 = (TextView) findViewById(R.id.textViewHV01);
        TextView tvTF2 = (TextView) findViewById(R.id.textViewHT04);
        TextView tvF2 = (TextView) findViewById(R.id.textViewHV04);
        TextView tvUF2 = (TextView) findViewById(R.id.textViewHU04);

        if (_mainSettings.chanel.equals("2"))
        {

            // Two channels: the columns share the width equally at weight 0.5 each, and the
            // channel 2 final-value views are shown.
            tvU1.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 0.5f));
            tvU2.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 0.5f));
            tvR.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 0.5f));
            tvR2.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 0.5f));
            tvTF2.setVisibility(View.VISIBLE);
            tvF2.setVisibility(View.VISIBLE);
            tvUF2.setVisibility(View.VISIBLE);

            tvU1.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
            tvR.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        } else
        {
            // One channel: column 1 takes the whole width at weight 1 and column 2 gets weight 0.
            // The channel 2 final-value views are set INVISIBLE, so they keep their space, and the
            // cleared texts remove old channel 2 values.
            tvU1.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f));
            tvU2.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 0f));
            tvR.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f));
            tvR2.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 0f));
            tvU1.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
            tvR.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);

            tvTF2.setVisibility(View.INVISIBLE);
            tvF2.setVisibility(View.INVISIBLE);
            tvUF2.setVisibility(View.INVISIBLE);
            tvU2.setText("");
            tvR2.setText("");
        }
    }
}
