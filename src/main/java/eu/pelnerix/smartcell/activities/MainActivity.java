/*
 * Runs the main screen for a measuring cell: it connects to the cell over BLE through
 * BLEConnectionService, turns the cell's text into settings updates and samples, and shows the
 * results as numbers and a scrolling one- or two-channel graph. Incoming text reaches MyHandler as
 * MESSAGE_READ messages, each paired with one entry of the static queue q. "@" lines update
 * CellSettings, battery or charge state, while "<" and ">" lines carry hex samples for channels 1
 * and 2. Those samples go to the ModeManager's processData, either averaged for a tare or paired
 * and thinned by dispRate. showMeasuredValue updates the value fields on the UI thread and posts
 * the one-second throttled beeps, ringtone, RSSI polls and forward blink, while addData appends
 * graph points and scrolls the view. Settings are reloaded in onStart whenever _needFactory is
 * set, and save writes the current measurement, with both channels' data as JSON, to myDBClass.
 */
package eu.pelnerix.smartcell.activities;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaScannerConnection;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import com.google.gson.Gson;
import com.jjoe64.graphview.DefaultLabelFormatter;
import com.jjoe64.graphview.GraphView;
import com.jjoe64.graphview.Viewport;
import com.jjoe64.graphview.series.DataPoint;
import com.jjoe64.graphview.series.LineGraphSeries;

import eu.pelnerix.smartcell.R;
import eu.pelnerix.smartcell.connection.ConnectThread;
import eu.pelnerix.smartcell.connection.ConnectThread2;
import eu.pelnerix.smartcell.connection.ConnectedThread;
import eu.pelnerix.smartcell.connection.ConnectedThread2;
import eu.pelnerix.smartcell.connection.ble.BLEConnectionService;
import eu.pelnerix.smartcell.connection.ble.BLEMessage;
import eu.pelnerix.smartcell.modemanager.ModeManager;
import eu.pelnerix.smartcell.modemanager.ModeManagerFactory;
import eu.pelnerix.smartcell.utils.AndroidDatabaseManager;
import eu.pelnerix.smartcell.utils.CellSettings;
import eu.pelnerix.smartcell.utils.DatabaseDump;
import eu.pelnerix.smartcell.utils.Handlr;
import eu.pelnerix.smartcell.utils.Utils;
import eu.pelnerix.smartcell.utils.myDBClass;

import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Queue;
import java.util.UUID;

/**
 * Much of the connection and display state is static, and the static Instance lets the handler and
 * static helpers reach the live screen and its settings object.
 */
public class MainActivity extends AppCompatActivity
{
    public static final String pinCalibration = "10562348";
    public static final String pinCalibManual = "84326501";
    public static final String pinCalibMV_Factory = "10293856";

    /**
     * Most points a graph series keeps: appendData drops the oldest points beyond 5000, so a long
     * run's graph shows only its last 5000 samples, while the measured data saved by save() is
     * held by the mode manager and is not affected.
     */
    public static final int DataHardLimit = 5000;

    public static final Float volt = 2097.152f;

    /**
     * Messages collected by one tare. With two channels the 24 messages are 12 per channel, which
     * is why the tare average then divides each sum by half the count.
     */
    public static final int avgCNT = 24;

    /**
     * Visible x span of the graph in samples. addData scrolls once lastX passes it, and redraws
     * the limit lines each time lastX reaches a multiple of it.
     */
    public static int viewportWidth = 600;

    /**
     * Text queues shared with other classes. MyHandler polls one entry of q for each MESSAGE_READ
     * while holding queueLock, and q2 has its own lock, queue2Lock.
     */
    public static Queue<String> q;
    public static Queue<String> q2;

    private GraphView mDrawView;
    private LineGraphSeries<DataPoint> series;
    private LineGraphSeries<DataPoint> series2;
    private LineGraphSeries<DataPoint> seriesHl;
    private LineGraphSeries<DataPoint> seriesLl;
    private LineGraphSeries<DataPoint> seriesNHl;
    private LineGraphSeries<DataPoint> seriesNLl;
    private Viewport viewport;


    /**
     * Set first thing in onCreate. Static code here, such as setBatteryPercentage and MyHandler,
     * reaches the screen and its settings through it.
     */
    public static MainActivity Instance;

    /**
     * Built in onStart from mode, length, dispRate and channel count. Every sample path in
     * MyHandler ends in its processData, and startMeasurement and save read both of its channel
     * objects.
     */
    public ModeManager _modeManager;

    /**
     * Handler given to goConnected. It holds the activity only through a weak reference.
     */
    private final MyHandler mHandler = new MyHandler(this);

    /**
     * What code of the messages MyHandler treats as incoming cell text; messages with any other
     * code are ignored.
     */
    public static final int MESSAGE_READ = 3;
    public final Handlr handlr = new Handlr(this, this);

    /**
     * Request codes for startActivityForResult. Of these, only REQUEST_ENABLE_BT and
     * REQUEST_COMMENT are handled in onActivityResult.
     */
    public static final int REQUEST_ENABLE_BT = 1;
    public static final int REQUEST_BT_SPP = 2;
    public static final int CHANGE_SETUP = 4;
    public static final int REQUEST_PASSWORD = 5;
    public static final int REQUEST_COMMENT = 6;
    public static final int START_CALIB = 7;
    public static final int START_CALIB2 = 8;
    public static final int START_CALIB_1DIR2 = 9;
    public static final int START_CALIB_1DIR = 10;
    public static final int START_CALIB_1V = 11;
    public static final int START_CALIB_2V = 12;
    public static final int FACTORY_SETUP = 13;
    public static final int CALIB_MANUAL = 14;
    public static final int ADVANCEDSETUP = 15;
    public static final int REQUEST_BT_SPP2 = 21;

    /**
     * Row id returned by the last save(), shown in the saved toast.
     */
    public long rowid;

    /**
     * Period in milliseconds shared by all timers: the shutdown retry loop and the one-second
     * throttling of the ringtone, beep, RSSI poll and forward blink.
     */
    private static int timer0Interval = 1000;

    public static String VERSION = "1.12.3";

    /**
     * Service UUID given to ConnectThread2 when the second device is connected.
     */
    public static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    /**
     * Locks for q and q2. They are created in onCreate, set to null in onDestroy, and read through
     * the synchronized getters.
     */
    public static Object queueLock = null;
    public static Object queue2Lock = null;

    /**
     * GATT opened when the cell's ACL link comes up. It is used only for RSSI reads by
     * timer2Runnable, and is closed by cancelConnection and onDestroy.
     */
    public BluetoothGatt mBluetoothGatt1;
    public static boolean _isConnected2 = false;
    /**
     * Set by BLEConnectionService when the GATT link to the cell comes up or goes down.
     */
    public volatile boolean isBleConnected = false;
    public boolean isBTPermissionsGranted = false;
    public static final String[] BLUETOOTH_PERMISSIONS_S = {
            Manifest.permission.BLUETOOTH_SCAN,
            Manifest.permission.BLUETOOTH_CONNECT};
    private BLEConnectionService bleConnectionService;
    private final BLEMessage mainBLEMessage = new BLEMessage();

    /**
     * Devices last passed to goConnected and goConnected2. The broadcast receiver compares each
     * link event's device with them to decide which connection changed.
     */
    private static BluetoothDevice mBluetoothDevice = null;
    private static BluetoothDevice mBluetoothDevice2 = null;

    /**
     * Blue used for a max value under the lower limit and for the lower limit lines on the graph.
     */
    public static final int lowLimitColor = Color.rgb(24,144,255);

    /**
     * Number formats for channel 1 and channel 2 values. onCreate sets df to one decimal, and
     * onStart replaces both from the stored channel settings.
     */
    DecimalFormat df;
    DecimalFormat df2;


    public boolean stop_f = true; // true while no measurement is running

    String comment = "";

    Button btnSv;

    public boolean run_f = true;
    /**
     * Socket threads for the cell (coTh, ctTh) and for the second device (coTh2, ctTh2). A
     * connection is torn down by cancelling its thread and setting the field to null.
     */
    public ConnectThread coTh;
    public ConnectedThread ctTh;
    public ConnectThread2 coTh2;
    public ConnectedThread2 ctTh2;
    /**
     * True while the cell's link is up; set by the broadcast receiver. It decides what a graph tap
     * does and which menu items are offered.
     */
    public boolean _isConnected;
    /**
     * When true, the next onStart reloads the stored settings and rebuilds _modeManager; ReFactory
     * sets it.
     */
    private boolean _needFactory = true;

    private SharedPreferences _sp;

    /**
     * Set by the Tare button. While it is true, MyHandler feeds samples into the tare average
     * instead of the normal display path.
     */
    public static boolean tare_f;

    public myDBClass Db;
    private DatabaseDump databaseDump;

    /**
     * Running sums and message count for the tare average. The sums are cleared once they have
     * been handed to processData.
     */
    private static int tareSum;
    private static int tareSum2;
    private static int tareSampleCount;


    private static short arriveCounter; // set to 2 when a channel 2 sample arrives, back to 0 once processed
    private static short pendingSample1;
    private static short oneHzCounter;

    /**
     * X index for the next graph point. addData advances it, startMeasurement and reset set it to
     * zero, and save stores it with the row.
     */
    public int lastX;

    public static boolean reset_f=false;

    /**
     * Prefix for exported files: the Downloads folder plus "export_". The menu appends
     * date_export() and ".xml".
     */
    public static String path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/export_";


    public CellSettings _mainSettings;

    /**
     * Battery level in the millivolt scale used by the icon and the toast. The default of 3000
     * lies above the top icon step, so the full icon shows until the cell reports.
     */
    static int battery = 3000;
    /**
     * Last RSSI stored by mGattCallback; the signal icon and its toast read it.
     */
    static int rssi_val = 0;
    /**
     * Charge state from "@|A:": 0 is charging, 1 is on battery (the level icons apply), 2 is fully
     * charged.
     */
    public static int charge_status = 1;

    /**
     * Each flag is set when its timer runnable fires and cleared by its Finished runnable one
     * interval later. showMeasuredValue posts a timer only while its flag is clear.
     */
    private static boolean timer0isRunning_f = false;
    private static boolean timer2isRunning_f = false;
    private static boolean timer4isRunning_f = false;
    private static boolean timer3isRunning_f = false;
    /**
     * Keeps the comment for the next measurement instead of clearing it at start and at reset. Its
     * value comes back from the comment screen.
     */
    static boolean saveComment_f = false;
    /**
     * Set by "@|O:1". timer1Runnable keeps resending the power-off command until it sees this
     * flag.
     */
    public static boolean turnOffOk = false;
    /**
     * Cleared by "@|X1:" and "*", set once the cell's parameters have been converted.
     */
    public static boolean isParametersFinished_f = false;
    /**
     * Set by the check screen's Tare, cleared once the tare has been sent.
     */
    public static boolean checkActivitytare_f = false;
    /**
     * Auto-indexing of comments: the next saved comment gets the number indexing.
     */
    public static boolean autoIndexing_f = false;
    /**
     * Number appended to the next auto-indexed comment; save() increments it after use.
     */
    public static int indexing = 1;
    public static int indexingInitValue = 1;

    static boolean mVLast_f = false;
    static boolean mVLast2_f = false;

    /**
     * Address of the last used device, read from preferences. When it is empty, every connect
     * action shows msg_no_last instead.
     */
    public String _lastAddress;

    /**
     * US symbols make '.' the decimal separator whatever the device locale is.
     */
    public DecimalFormatSymbols sym = DecimalFormatSymbols.getInstance(Locale.US);

    public CellSettings getMainSettings() { return _mainSettings;}
    /**
     * Asks for a rebuild: the next onStart rereads the settings and builds a new _modeManager.
     */
    public void ReFactory() {_needFactory = true; }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Instance is set before anything else, so code reached during setup can already find this
        // screen.
        Instance=this;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        mDrawView = findViewById(R.id.drawView1);

        series = new LineGraphSeries<DataPoint>();
        mDrawView.addSeries(series);
        viewport = mDrawView.getViewport();

        // Fixed bounds used until drawInit sets them from the channel's display scale.
        viewport.setYAxisBoundsManual(true);
        viewport.setMinY(-10);
        viewport.setMaxY(10);

        viewport.setXAxisBoundsManual(true);
        mDrawView.getGridLabelRenderer().setNumHorizontalLabels(5);
        viewport.setMaxX(viewportWidth);
        viewport.setMinX(0);

        // State is set up again on every create, because many of these fields are static and
        // outlive an earlier instance.
        _isConnected=false;
        _needFactory = true;
        mBluetoothDevice=null;
        queueLock=new Object();

        q = new LinkedList<String>();

        mBluetoothDevice2 = null;
        queue2Lock=new Object();

        q2 = new LinkedList<String>();

        _lastAddress="";

        // Private preferences file that holds the last used device address.
        _sp = getSharedPreferences(getString(R.string.file_setup), Context.MODE_PRIVATE);

        _mainSettings=new CellSettings();
        // The service gets the same CellSettings object that ReadStored and the cell's "@"
        // messages later fill in.
        bleConnectionService = new BLEConnectionService(this, _mainSettings);

        // Default format until onStart replaces it; the US symbols force '.' as the decimal
        // separator.
        df = new DecimalFormat("###0.0");
        Instance.sym.setDecimalSeparator('.');
        df. setDecimalFormatSymbols(sym);

        // Asks for any missing storage and location permissions; the result is not waited for.
        verifyPermissions(this);

        Db=new myDBClass(this);
        databaseDump = new DatabaseDump(Db);

        // One tone generator is reused by the limit alarm and released in onDestroy.
        toneG = new ToneGenerator(AudioManager.STREAM_MUSIC, ToneGenerator.MAX_VOLUME);
        // One receiver serves all link events; onDestroy unregisters it.
        setReceiver();
    }

    /**
     * When a rebuild is asked for (first start, Settings, Calibration), reloads settings for the
     * last used device and its number formats. If the last address is empty, the defaults from
     * CellSettings are kept.
     */
    @Override
    protected void onStart() {
        super.onStart();
        // The address is reread on every start, so a device chosen on another screen is picked up.
        _lastAddress = _sp.getString(getResources().getString(R.string.settings_last_addr), "");
        if (_needFactory && _lastAddress.length()>0)
        {
            // Loads the stored calibration and display settings for that address into the shared
            // CellSettings, then rebuilds both value formats from each channel's range, conversion
            // and unit.
            _mainSettings.ReadStored(_lastAddress);
            df=Utils.displayFormat(_mainSettings.channels.get(0).natRange, _mainSettings.channels.get(0).dispConv, _mainSettings.channels.get(0).dispUnit);
            df2=Utils.displayFormat(_mainSettings.channels.get(1).natRange, _mainSettings.channels.get(1).dispConv, _mainSettings.channels.get(1).dispUnit);
        }
        // onResume dereferences _modeManager, so it must be built here before the first resume.
        // ReFactory sets the flag to ask for a rebuild. Without it, returning from another screen
        // keeps the settings' channels and the measurement.
        if(_needFactory) {
            _modeManager = ModeManagerFactory.MMFactory(_mainSettings.mode, _mainSettings.length, _mainSettings.dispRate, _mainSettings.channelCount, _mainSettings);
            _needFactory = false;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        final TextView tvT4 = findViewById(R.id.textViewMT04);
        final TextView tvU1 = findViewById(R.id.textViewMU1);
        final TextView tvU2 = findViewById(R.id.textViewMU2);
        final TextView tvT5 = findViewById(R.id.textViewMT05);
        final TextView tvV5 = findViewById(R.id.textViewMV05);
        final TextView tvV4 = findViewById(R.id.textViewMV04);
        final TextView tvV6 = findViewById(R.id.textViewMV06);
        final TextView tvV25 = findViewById(R.id.textViewMV205);
        final TextView tvV24 = findViewById(R.id.textViewMV204);
        final TextView tvV26 = findViewById(R.id.textViewMV206);
        Button btnCom = findViewById(R.id.btnCom);
        Button btnClr = findViewById(R.id.btnClr);
        btnSv = findViewById(R.id.btnSv);
        Button btnTare = findViewById(R.id.btnTare);


        // Values start at zero; the second column is cleared only when there are two channels.
        tvV6.setText("0,0");
        tvV4.setText("0,0");
        tvV5.setText("0,0");
        if (_mainSettings.channelCount == 2)
        {
            tvV26.setText("0,0");
            tvV24.setText("0,0");
            tvV25.setText("0,0");
        }

        // Any measurement left running is stopped on return to this screen, with the mode manager
        // put in its finished state.
        stop_f = true;
        _modeManager.mState = ModeManager.states.state_finished1;
        // With a link the state reads Stop. Without one, Save stays disabled because there is
        // nothing to store.
        if(_isConnected)
            showState("Stop");
        else
            btnSv.setEnabled(false);



        final GraphView dv=findViewById(R.id.drawView1);

        // drawInit rebuilds the graph for the current settings, and layoutInit sizes the value
        // columns for one or two channels.
        drawInit();
        layoutInit();

        dv.setClickable(true);
        // Graph tap: connected and stopped sends "@T:" and starts a measurement; connected and
        // running stops it; not connected tries to reconnect to the stored device.
        dv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(_isConnected)
                {
                    if(stop_f)
                    {
                        MainActivity.Instance.sensorMessage("@T:");
                        startMeasurement();
                    }
                    else
                            stopMeasurement();
                }
                else
                {
                    if(_lastAddress==null || _lastAddress.length()==0)
                    {
                        showCustomToast(R.string.msg_no_last);
                    }
                    else
                    {
                        BluetoothManager bluetoothManager = (BluetoothManager) MainActivity.this.getSystemService(Context.BLUETOOTH_SERVICE);
                        BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
                        if (bluetoothAdapter.isEnabled())
                        {
                            // Any earlier link is torn down first, so only one connection runs.
                            // The address used is the one onStart loaded into _mainSettings.
                            MainActivity.Instance.cancelConnection();
                            BluetoothDevice device = bluetoothAdapter.getRemoteDevice(_mainSettings.address);
                            goConnected(device, mHandler, 1);
                        }
                        else
                        {
                            // With Bluetooth off the user is asked to switch it on, and
                            // onActivityResult then carries on with the connection.
                            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                            startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
                        }
                    }
                }
            }});

        btnSv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }});

        btnClr.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reset();
            }});


        btnCom.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intComment = new Intent(MainActivity.this,itemComActivity.class);
                intComment.putExtra("itemName", getResources().getString(R.string.main_com));
                intComment.putExtra("itemValue", comment);
                startActivityForResult(intComment, REQUEST_COMMENT);
            }});

        // Only sets the flag; MyHandler does the averaging on the samples that follow.
        btnTare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tare_f=true;
            }});

        // The second-max title opens the database manager. The view is enabled only in Double
        // Peaks mode, and a disabled view takes no clicks, so this works only in that mode.
        tvT5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent dbmanager = new Intent(getApplicationContext(),AndroidDatabaseManager.class);
                startActivity(dbmanager);
            }});


        tvU1.setText(_mainSettings.channels.get(0).dispUnit);
        if (_mainSettings.channelCount == 2)
            tvU2.setText(_mainSettings.channels.get(1).dispUnit);


        // Double Peaks shows a second maximum column and retitles the first max; other modes hide
        // that column.
        if (_mainSettings.mode.equals("Double Peaks"))
        {
            tvT5.setEnabled(true);
            tvV5.setEnabled(true);
            tvV25.setEnabled(true);
            tvT4.setText(R.string.calib_max1);
            tvT5.setVisibility(View.VISIBLE);
            tvV5.setVisibility(View.VISIBLE);
            tvV25.setVisibility(View.VISIBLE);
        }
        else
        {
            tvT5.setEnabled(false);
            tvV5.setEnabled(false);
            tvV25.setEnabled(false);
            tvT4.setText(R.string.calib_max0);
            tvT5.setVisibility(View.INVISIBLE);
            tvV5.setVisibility(View.INVISIBLE);
            tvV25.setVisibility(View.INVISIBLE);
        }

        // Both channels' derived float values are refreshed, even when only one channel is in use.
        _mainSettings.channels.get(0).setFloats();
        _mainSettings.channels.get(1).setFloats();

        // Every other screen registers itself with the connection service; the main screen takes
        // the cell's messages and samples back when it returns, once its views are set up.
        bleConnectionService.setActivity(this);
        bleConnectionService.setCellSetting(_mainSettings);
    }
    /**
     * Static getters synchronized on the class, so other threads see the lock objects set in
     * onCreate.
     */
    public static synchronized Object getQueueLock() {
        return queueLock;
    }
    public static synchronized Object getQueue2Lock() {
        return queue2Lock;
    }

    @Override
    public void onDestroy() {
        // Teardown order: the BLE link, the RSSI GATT, the socket threads and the shutdown timer,
        // then the tone generator and the receiver.
        bleConnectionService.disconnect();
        if (mBluetoothGatt1 != null) mBluetoothGatt1.close();
        if (coTh!=null) {coTh.cancel();    coTh = null;}
        if (ctTh!=null) {ctTh.cancel();    ctTh = null;}
        // After this, getQueueLock returns null, so a MESSAGE_READ still waiting fails inside the
        // handler's try block and is only logged.
        if (queueLock!=null)    queueLock=null;

        if (coTh2!=null) {coTh2.cancel();    coTh2 = null;}
        if (ctTh2!=null) {ctTh2.cancel();    ctTh2 = null;}
        if (queue2Lock!=null)    queue2Lock=null;
        // Stops a pending shutdown retry loop.
        timerHandler1.removeCallbacks(timer1Runnable);
        toneG.release();

        // Unregistering is wrapped in a try because it throws if the receiver is not registered.
        if (mReceiver!=null) {
            try
            {
                unregisterReceiver(mReceiver);
            }
            catch (Exception ex)
            {
                Log.d("MainActivity", "onDestroy: " + ex.getMessage());
            }
        }

        stop_f =true;

        super.onDestroy();
        this.finish();
    }

    @Override
    public void onBackPressed() {
        // Leaving is refused while connected, so the link has to be closed through the menu first.
        if (_isConnected)  showCustomToast(R.string.msg_disconnect_first);
        else
            super.onBackPressed();
    }

    ToneGenerator toneG;
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        BluetoothManager bluetoothManager = (BluetoothManager) this.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();

        switch (requestCode)
        {
            // Carries on with a connect that was waiting for Bluetooth to be switched on; a
            // refused request does nothing.
            case REQUEST_ENABLE_BT:
                if ((Activity.RESULT_OK == resultCode) && (bluetoothAdapter.isEnabled()))
                {
                    BluetoothDevice device = bluetoothAdapter.getRemoteDevice(_mainSettings.address);
                    goConnected(device, mHandler, 1);
                }
                break;

            case REQUEST_COMMENT:
                if (Activity.RESULT_OK == resultCode)
                {
                    // The comment screen returns the text and two flags. Missing extras default to
                    // keeping the comment and to no auto-indexing.
                    comment = data.getStringExtra("itemValue");
                    saveComment_f = data.getBooleanExtra("itemSave", true);
                    autoIndexing_f = data.getBooleanExtra("itemAutoI", false);
                }
                break;
        }
    }

    /**
     * The same receiver is registered for four actions: the adapter state change and three ACL
     * link events.
     */
    private void setReceiver() {
        IntentFilter filter1 = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        this.registerReceiver(mReceiver, filter1);
        filter1 = new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED);
        this.registerReceiver(mReceiver, filter1);
        filter1 = new IntentFilter(BluetoothDevice.ACTION_ACL_CONNECTED);
        this.registerReceiver(mReceiver, filter1);
        filter1 = new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        this.registerReceiver(mReceiver, filter1);
    }

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context , Intent intent) {
            String action = intent.getAction();
            BluetoothDevice device;
            // Only ACTION_STATE_CHANGED carries EXTRA_STATE. For the other actions this value is
            // the ERROR default and is not used.
            int cState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,BluetoothAdapter.ERROR);

            switch (action)
            {
                case BluetoothAdapter.ACTION_STATE_CHANGED:
                    // The adapter turning off marks the cell as disconnected; other adapter states
                    // leave the flag as it is.
                    switch (cState)
                    {
                        case BluetoothAdapter.STATE_CONNECTED:
                            _isConnected=true;
                            break;
                        case BluetoothAdapter.STATE_OFF:
                            _isConnected=false;
                            break;
                    }
                    break;

                // A disconnect request changes nothing; only the actual ACL_DISCONNECTED event
                // does.
                case BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED:
                    break;
                    case BluetoothDevice.ACTION_ACL_CONNECTED:
                            device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                            // When the cell's link comes up, a GATT is opened for RSSI reads and
                            // "@T:" is sent to the cell.
                            if ((mBluetoothDevice!=null)&&(mBluetoothDevice.equals(device)))
                            {
                                _isConnected=true;
                                mBluetoothGatt1=device.connectGatt(MainActivity.this,false,mGattCallback);
                                MainActivity.Instance.sensorMessage("@T:");
                            }
                            // The second device is told "@Connected" through its socket thread.
                            if ((mBluetoothDevice2!=null)&&(mBluetoothDevice2.equals(device)))
                            {
                                _isConnected2=true;
                                MainActivity.Instance.sensorMessage2("@Connected");
                            }
                        break;
                    case BluetoothDevice.ACTION_ACL_DISCONNECTED:
                            device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                            if ((mBluetoothDevice!=null)&&(mBluetoothDevice.equals(device)))
                            {
                                _isConnected=false;
                                // A toast is shown only while ConnectActivity is on screen.
                                if (ConnectActivity.isConnectActivityVisible())
                                    showCustomToast(R.string.state_disconnected);
                            }
                            if ((mBluetoothDevice2!=null)&&(mBluetoothDevice2.equals(device)))
                            {
                                _isConnected2=false;
                                MainActivity.Instance.sensorMessage2("@Disconnected");
                            }
                        break;
            }
            // Every event, handled or not, refreshes the status text on the UI thread.
            updateConnectionState();

        }
    };


    /**
     * Only RSSI results are used; they are stored for the menu icon and its toast.
     */
    final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onReadRemoteRssi (BluetoothGatt gatt, int rssi, int status)
        {
            MainActivity.rssi_val = rssi;
        }
    };



    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem p_conn=menu.findItem(R.id.action1_connect);
        MenuItem p_disc=menu.findItem(R.id.action1_disconnect);
        MenuItem p_cali=menu.findItem(R.id.action5_calibration);
        MenuItem p_pwdn=menu.findItem(R.id.action6_off);
        MenuItem p_bat=menu.findItem(R.id.action_battery);
        MenuItem p_signal=menu.findItem(R.id.action8_signal);

        // Connect and disconnect are shown in turn, and calibration and power off need a link.
        p_conn.setVisible(!_isConnected);
        p_disc.setVisible(_isConnected);
        p_cali.setEnabled(_isConnected);
        p_pwdn.setEnabled(_isConnected);
        // On battery the icon steps about 125 apart. For example, 2560 lies between 2500 and 2623
        // and shows battery_charged.
        if (charge_status == 1)
        {
            if (MainActivity.battery > 2623)
            { p_bat.setIcon(ResourcesCompat.getDrawable(getResources(), R.drawable.battery_full, null)); }
            else if (MainActivity.battery <= 2623 && MainActivity.battery > 2499)
            { p_bat.setIcon(ResourcesCompat.getDrawable(getResources(), R.drawable.battery_charged, null)); }
            else if (MainActivity.battery <= 2499 && MainActivity.battery > 2374)
            { p_bat.setIcon(ResourcesCompat.getDrawable(getResources(), R.drawable.battery_half_charged, null)); }
            else if (MainActivity.battery <= 2374 && MainActivity.battery > 2249)
            { p_bat.setIcon(ResourcesCompat.getDrawable(getResources(), R.drawable.battery_low, null)); }
            else if (MainActivity.battery <= 2249)
            { p_bat.setIcon(ResourcesCompat.getDrawable(getResources(), R.drawable.battery_empty, null)); }
        }
        else if (charge_status == 0)
        { p_bat.setIcon(ResourcesCompat.getDrawable(getResources(), R.drawable.battery_charging, null)); }
        else
        { p_bat.setIcon(ResourcesCompat.getDrawable(getResources(), R.drawable.battery_fully_charged, null)); }

        // RSSI steps: -30 or lower shows no_con, -29 to -19 low_con, -18 to -8 med_con, and above
        // -8 high_con.
        if ( rssi_val <= -30)
        { p_signal.setIcon(ResourcesCompat.getDrawable(getResources(), R.drawable.no_con, null));}
        else if ( rssi_val <= -19 && rssi_val > -30)
        { p_signal.setIcon(ResourcesCompat.getDrawable(getResources(), R.drawable.low_con, null));}
        else if ( rssi_val <= -8 && rssi_val > -19)
        { p_signal.setIcon(ResourcesCompat.getDrawable(getResources(), R.drawable.med_con, null));}
        else if ( rssi_val > -8)
        { p_signal.setIcon(ResourcesCompat.getDrawable(getResources(), R.drawable.high_con, null));}

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Yes sends the off command and starts timer1Runnable, which resends it every second until the
     * cell confirms.
     */
    DialogInterface.OnClickListener dialogClickListenerOff = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which)
            {
                case DialogInterface.BUTTON_POSITIVE:
                    sensorMessage("@|O");
                    timerHandler1.postDelayed(timer1Runnable, timer0Interval);
                    break;

                case DialogInterface.BUTTON_NEGATIVE:
                    //No button clicked
                    dialog.dismiss();
                    break;
            }
        }
    };

    DialogInterface.OnClickListener dialogClickListenerDisc = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which)
            {
                case DialogInterface.BUTTON_POSITIVE:
                    cancelConnection();
                    break;

                case DialogInterface.BUTTON_NEGATIVE:
                    //No button clicked
                    dialog.dismiss();
                    break;
            }
        }
    };

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        Intent intent;
        boolean valid = false;

        int id = item.getItemId();

        // The battery toast maps 2100 to 2749 onto 0 to 100 %. For 2424 it gives (324*100)/649 =
        // 49 %; above 2749 shows 100 and below 2100 shows 1.
        if (id == R.id.action_battery)
        {
            int bat = MainActivity.battery;
            int percent;

            if (bat > 2749)
            { percent = 100; }
            else
            {
                if (bat < 2100)
                { percent = 1; }
                else
                { percent = ((bat - 2100)*100)/649; }
            }

            Toast.makeText(getApplicationContext(),String.format(getResources().getString(R.string.msg_battery_state),percent), Toast.LENGTH_LONG).show();
        }
        else if (id == R.id.action8_signal)
        {
            Toast.makeText(getApplicationContext(),"" + MainActivity.rssi_val, Toast.LENGTH_SHORT).show();
        }
        else if (id == R.id.action1_connect)
        {
            // Same connect path as the graph tap.
            if (_lastAddress != null && _lastAddress.length() > 0)
            {
                BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
                BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
                if (bluetoothAdapter.isEnabled())
                {
                    MainActivity.Instance.cancelConnection();
                    BluetoothDevice device = bluetoothAdapter.getRemoteDevice(_mainSettings.address);
                    goConnected(device, mHandler, 1);
                }
                else
                {
                    Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
                }
            }
            else
            {
                showCustomToast(R.string.msg_no_last);
            }
            valid = true;
        }
        else if (id == R.id.action1_disconnect)
        {
            new AlertDialog.Builder(this).setMessage("Disconnect?").setPositiveButton("Yes", dialogClickListenerDisc).setNegativeButton("No", dialogClickListenerDisc).show();
            valid = true;
        }
        else if (id == R.id.action2_settings)
        {
            // ReFactory is set as the screen opens, so onStart on return reloads the settings and
            // rebuilds the mode manager.
            intent = new Intent(this,SetupActivity.class);
            startActivity(intent);
            ReFactory();
            valid = true;
        }
        else if (id == R.id.action3_history)
        {
            // History opens at the last saved row.
            if (!Db.isTableEmpty())
            {
                Bundle b = new Bundle();
                intent = new Intent(this, HistoryActivity.class);
                b.putLong("_id", Db.getLastId());
                intent.putExtras(b);
                startActivity(intent);
            }
            else
            {
                showCustomToast(R.string.msg_history_empty);
            }
            valid = true;
        }
        else if (id == R.id.action4_export)
        {
            if (Db.isTableEmpty())
            {
                showCustomToast(R.string.msg_history_empty);
            }
            else
            {
                // The file is named export_yyyyMMdd_HHmmss.xml in Downloads. The media scan runs
                // whether or not the export succeeded.
                String p = path+date_export()+".xml";
                boolean exported = databaseDump.exportData(p);
                scanFile(p);
                showCustomToast(exported ? R.string.msg_history_exported : R.string.msg_history_not_exported);
            }
            valid = true;
        }    else if(id == R.id.action5_calibration)
        {
            // If CheckActivity fails to start, the error text is shown and the item is passed on
            // to super.
            try
            {
                intent=new Intent(this,CheckActivity.class);
                startActivity(intent);
                ReFactory();
                valid = true;
            }
            catch (Exception ex)
            {
                Toast.makeText(getApplicationContext(), ex.getMessage(), Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.action6_off)
        {
            // This item does not set valid, so super is also called after the dialog is shown.
            new AlertDialog.Builder(this).setMessage("Turn off SmartLoadCell?").setPositiveButton("Yes", dialogClickListenerOff).setNegativeButton("No", dialogClickListenerOff).show();
        }
        else if (id == R.id.action7_about)
        {
            intent=new Intent(this,AboutActivity.class);
            startActivity(intent);
            valid = true;
        }

        if (valid) return true;
        return super.onOptionsItemSelected(item);
    }

    /**
     * Posts to the UI thread, so any thread can set the status text.
     */
    public void showState(final String txt)
    {
        runOnUiThread(
                new Runnable() {

                    @Override
                    public void run() {
                        TextView tvID = findViewById(R.id.tvID);
                        tvID.setText(txt);
                    }
                });

    }

    public void showMode(final String txt)
    {
        runOnUiThread(
                new Runnable() {

                    @Override
                    public void run() {
                        TextView tvM = findViewById(R.id.textViewMODE);
                        tvM.setTextColor(Color.BLACK);
                        tvM.setText(txt);
                    }
                });

    }


    /**
     * Forward indicator blink: each run flips tvForward between VISIBLE and GONE, and an INVISIBLE
     * view is left unchanged.
     */
    Handler timerHandler4 = new Handler();
    private Runnable timer4Runnable = new Runnable() {
        @Override
        public void run() {
            timer4isRunning_f = true;
            TextView tvForward = findViewById(R.id.tvForward);
            toggleView(tvForward);
        }
    };
    private Runnable timer4Finished = new Runnable() {
        @Override
        public void run() {
            timer4isRunning_f = false;
        }
    };

    Handler timerHandler3 = new Handler();
    /**
     * Beeps for 500 ms for the limit alarm; with the throttle in showMeasuredValue it repeats at
     * most about once per interval.
     */
    private Runnable timer3Runnable = new Runnable() {
        @Override
        public void run() {
            // limit alarm beep
            timer3isRunning_f = true;

            toneG.startTone(ToneGenerator.TONE_CDMA_ALERT_CALL_GUARD, 500);
        }
    };
    private Runnable timer3Finished = new Runnable() {
        @Override
        public void run() {
            timer3isRunning_f = false;
        }
    };


    Handler timerHandler2 = new Handler();
    /**
     * Asks the GATT for RSSI. The reply comes to mGattCallback, and the stored value shows at the
     * next menu refresh.
     */
    private Runnable timer2Runnable = new Runnable() {
        @Override
        public void run() {
            // poll signal strength
            timer2isRunning_f = true;

            if (_isConnected)
            {
                mBluetoothGatt1.readRemoteRssi();
            }
        }
    };
    private Runnable timer2Finished = new Runnable() {
        @Override
        public void run() {
            timer2isRunning_f = false;
        }
    };

    Handler timerHandler = new Handler();
    /**
     * Plays the default notification sound on overload; any failure is only printed.
     */
    private Runnable timer0Runnable = new Runnable() {
        @Override
        public void run() {
            timer0isRunning_f = true;
            try
            {
                Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                Ringtone r = RingtoneManager.getRingtone(getApplicationContext(), notification);
                r.play();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
    private Runnable timer0Finished = new Runnable() {
        @Override
        public void run() {
            timer0isRunning_f = false;
        }
    };



    Handler timerHandler1 = new Handler();
    /**
     * Shutdown loop: resends "@|O" every timer0Interval until "@|O:1" sets turnOffOk, then drops
     * the link if it is still up and clears the flag for the next time.
     */
    private Runnable timer1Runnable = new Runnable() {
        @Override
        public void run() {
            //check shutdown flag
            if (!turnOffOk)
            {
                sensorMessage("@|O");
                timerHandler1.postDelayed(timer1Runnable, timer0Interval);
            } else {
                // Over BLE the cell's "@!Of:1" has already cancelled the connection.
                if (_isConnected) cancelConnection();
                stop_f = true;
                turnOffOk = false;
            }
        }
    };

    /**
     * Public so other code can post a delayed stop of the measurement.
     */
    public Handler timerHandlerStop = new Handler();
    public Runnable timerStopRunnable = new Runnable() {
        @Override
        public void run() {
            stopMeasurement();
        }};

    /**
     * Both branches enable the graph, so it can be tapped to start a run or to reconnect.
     */
    public void updateConnectionState()
    {
        runOnUiThread(
                new Runnable() {

                    @Override
                    public void run() {
                        final TextView tvID=findViewById(R.id.tvID);
                        final TextView tvC=findViewById(R.id.tvC);

                        if(_isConnected)
                        {
                            tvID.setText(R.string.state_connected);
                            tvID.setTextColor(Color.parseColor("#00D800"));
                            mDrawView.setEnabled(true);
                        }
                        else
                        {
                            tvID.setText(R.string.state_disconnected);
                            tvID.setTextColor(Color.RED);
                            tvC.setBackgroundColor(Color.TRANSPARENT);
                            tvC.setTextColor(Color.TRANSPARENT);
                            mDrawView.setEnabled(true);
                        }
                    }
                });

    }

    /**
     * Runs on the calling thread and touches views directly, so it needs the UI thread. The
     * callers shown here, the dialog, the main-thread Handler, the graph tap and the menu, all run
     * there.
     */
    public void cancelConnection()
    {
        final TextView tvID = findViewById(R.id.tvID);
        final TextView tvC = findViewById(R.id.tvC);

        tvID.setTextColor(Color.BLUE);
        Instance.showState(Instance.getResources().getString(R.string.state_disconnecting));
        tvC.setBackgroundColor(Color.TRANSPARENT);
        tvC.setTextColor(Color.TRANSPARENT);
        // The limit lines are emptied so the next drawInit starts from a clean graph.
        if (seriesHl != null)
        {
            seriesHl.resetData(new DataPoint[0]);
            seriesNHl.resetData(new DataPoint[0]);
        }
        if (seriesLl != null)
        {
            seriesLl.resetData(new DataPoint[0]);
            seriesNLl.resetData(new DataPoint[0]);
        }
        mDrawView.setEnabled(false);

        // The BLE link goes first, then the GATT held for RSSI, then any socket threads.
        bleConnectionService.disconnect();
        // The GATT opened for the RSSI reads when the link came up holds the link too.
        if (mBluetoothGatt1 != null) mBluetoothGatt1.close();
        if (coTh!=null) {coTh.cancel();    coTh = null;}
        if (ctTh!=null) {ctTh.cancel();    ctTh = null;}
    }

    public void goConnected(BluetoothDevice device, Handler handler,int stp)
    {
        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();

        // Stored so ACL events can be matched to this device.
        mBluetoothDevice = device;

        TextView tvID=findViewById(R.id.tvID);
        tvID.setTextColor(Color.BLUE);
        Instance.showState(Instance.getResources().getString(R.string.state_connecting));
        // The graph is disabled while connecting; updateConnectionState enables it again.
        mDrawView.setEnabled(false);

        // Any old socket threads are stopped before the BLE connect starts.
        if (coTh!=null)
        {
            coTh.cancel();    coTh = null;
        }
        if (ctTh!=null) {ctTh.cancel();    ctTh = null;}
        // The cell is reached over BLE; its messages go to the screen registered with the
        // connection service.
        bleConnectionService.connect(device);
    }

    /**
     * Chooses the transport: BLE when its link is up, otherwise the socket thread if there is one.
     * With neither, the message is dropped.
     */
    public void sensorMessage(String msg) {
        // Over BLE the old command form is rewritten by the message mapper.
        if (isBleConnected) {
            bleConnectionService.legacySensorMessage(msg);
        } else if (ctTh != null) {
            ConnectedThread t;
            // The thread reference is read under the activity's lock and the send runs outside it,
            // so a slow write does not hold the lock.
            synchronized(this) {
                t = ctTh;
            }
            t.sensorMessage(msg);
        }
    }


    public void updateConnectionState2()
    {
        runOnUiThread(
                new Runnable() {

                    @Override
                    public void run() {
                    }
                });

    }



    public void cancelConnection2()
    {
        if (coTh2!=null) {coTh2.cancel();    coTh2 = null;}
        if (ctTh2!=null) {ctTh2.cancel();    ctTh2 = null;}
    }

    /**
     * Starts a socket connection to the second device on its own thread with SPP_UUID; its
     * messages go to the given handler.
     */
    public void goConnected2(BluetoothDevice device, Handler handler)
    {
        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();

        mBluetoothDevice2 = device;

        if (coTh2!=null)
            {coTh2.cancel();    coTh2 = null;}
        if (ctTh2!=null)
            {ctTh2.cancel();    ctTh2 = null;}
        coTh2 = new ConnectThread2(device, bluetoothAdapter, SPP_UUID, handler);
        coTh2.start();
    }

    /**
     * Sends text in the BLE form (lines built with BLEMessage) to the cell.
     */
    public void sensorMessageBLE(String msg) {
        bleConnectionService.sensorMessage(msg);
    }

    /**
     * Lets other screens register with the same connection service and send through it.
     */
    public BLEConnectionService getBleConnectionService() {
        return bleConnectionService;
    }

    /**
     * One message buffer shared by the mode managers.
     */
    public BLEMessage getMainBLEMessage() {
        return mainBLEMessage;
    }

    /**
     * The cell reports its battery in percent; it is kept in the millivolt scale that the battery
     * icon and toast read (2100 to 2749 for 0 to 100 %).
     */
    public static void setBatteryPercentage(int percent) {
        // Rounding up keeps the round trip exact. 50 % gives 2100 + 32549/100 = 2425, and the
        // toast maps 2425 back to 32500/649 = 50 %; 100 % gives 2749 and 0 % gives 2100.
        battery = 2100 + (percent * 649 + 99) / 100;
        // Redraws the menu so the battery icon follows; this needs Instance to be set.
        Instance.invalidateOptionsMenu();
    }

    /**
     * Sends text to the second device's socket thread; the text is dropped when that thread is not
     * running.
     */
    public void sensorMessage2(String msg) {
        if (ctTh2 != null) {
            ConnectedThread2 t;
            synchronized(this) {
                t = ctTh2;
            }
            t.sensorMessage(msg);
        }
    }

    /**
     * Parses cell text on the looper it was created on. Because of the weak reference, a message
     * that arrives after the screen is gone is dropped.
     */
    private static class MyHandler extends Handler {
        private final WeakReference<MainActivity> mActivity;

        private MyHandler(MainActivity activity) {
            mActivity = new WeakReference<MainActivity>(activity);
        }
        @Override
        public synchronized void handleMessage(Message msg) {
            // shPar and shPar2 start at zero for each message, so a "<" message carries only
            // channel 1 and a ">" message only channel 2.
            String readMessage = null;
            short shPar = 0;
            int iPar;
            String sPar;
            Long lPar;
            short shPar2 = 0;
            String tmpMessage;

            MainActivity activity = mActivity.get();
            if (activity == null) return;
            switch (msg.what) {
                case MESSAGE_READ:
                    try {
                        // The whole parse runs while holding the lock returned by getQueueLock.
                        synchronized (MainActivity.getQueueLock()) {
                            tmpMessage = (String) msg.obj;

                            try{
                                // One queue entry is taken per message to keep q in step with the
                                // messages. The text handled comes from msg.obj, and when the
                                // queue is empty the message is skipped.
                                readMessage = q.poll();
                            }catch(Exception e){
                                Log.d("mHandler",e.toString());
                            }
                            if (readMessage == null) break;
                            if (tmpMessage.startsWith("@")) {
                                // "@" lines are a four-character tag followed by a value:
                                // "@|B:2500" gives the tag "@|B:" and an sPar of "2500".
                                if (4 < tmpMessage.length()) {
                                    sPar = tmpMessage.substring(4);
                                    // Battery level, in the icon's millivolt scale.
                                    if (tmpMessage.startsWith("@|B:")) {
                                            iPar = Integer.parseInt(sPar);
                                            MainActivity.battery = iPar;
                                            activity.invalidateOptionsMenu();
                                    } else if (tmpMessage.startsWith("@|A:")) {
                                        iPar = Integer.parseInt(sPar);
                                        // Charge reading: 1475 or less means charging (0), above
                                        // 2275 fully charged (2), anything else on battery (1),
                                        // where the level icons apply.
                                        if (iPar <= 1475) { MainActivity.charge_status = 0; }
                                        else if (iPar > 2275) { MainActivity.charge_status = 2; }
                                        else { MainActivity.charge_status = 1; }

                                        activity.invalidateOptionsMenu();
                                    } else if (tmpMessage.startsWith("@|S:")) {
                                        // S sets offTime, D calDate and K setDate in the shared
                                        // settings; they are saved by the next "@!" line.
                                        iPar = Integer.parseInt(sPar);
                                        MainActivity.Instance._mainSettings.offTime = iPar;
                                    } else if (tmpMessage.startsWith("@|O:")) {
                                        iPar = Integer.parseInt(sPar);
                                        // Only the value 1 confirms power off; timer1Runnable acts
                                        // on it.
                                        if (iPar == 1) {
                                            turnOffOk = true;
                                        }
                                    } else if (tmpMessage.startsWith("@|D:")) {
                                        MainActivity.Instance._mainSettings.calDate = sPar;
                                    } else if (tmpMessage.startsWith("@|K:")) {
                                        MainActivity.Instance._mainSettings.setDate = sPar;
                                    } else if (tmpMessage.startsWith("@<0:")) {
                                        // "@<" tags fill channel 1's calibration: 0 to 3 are raw
                                        // points, E the tare zero, C the unit, N the nominal. "@>"
                                        // tags do the same for channel 2.
                                        lPar = Long.parseLong(sPar);
                                        MainActivity.Instance._mainSettings.channels.get(0).rawZero = lPar;
                                    } else if (tmpMessage.startsWith("@<1:")) {
                                        lPar = Long.parseLong(sPar);
                                        MainActivity.Instance._mainSettings.channels.get(0).rawFull = lPar;
                                    } else if (tmpMessage.startsWith("@<2:")) {
                                        lPar = Long.parseLong(sPar);
                                        MainActivity.Instance._mainSettings.channels.get(0).rawNZero = lPar;
                                    } else if (tmpMessage.startsWith("@<3:")) {
                                        lPar = Long.parseLong(sPar);
                                        MainActivity.Instance._mainSettings.channels.get(0).rawNFull = lPar;
                                    } else if (tmpMessage.startsWith("@<E:")) {
                                        Float fPar = Float.parseFloat(sPar);
                                        MainActivity.Instance._mainSettings.channels.get(0).tareZero = fPar;
                                    } else if (tmpMessage.startsWith("@<C:")) {
                                        // A unit change converts the calibration and check values
                                        // at once.
                                        MainActivity.Instance._mainSettings.channels.get(0).calUnit = sPar;
                                        MainActivity.Instance._mainSettings.channels.get(0).chkUnit = sPar;
                                        MainActivity.Instance._mainSettings.channels.get(0).convertCalib();
                                        MainActivity.Instance._mainSettings.channels.get(0).convertCheck();
                                    } else if (tmpMessage.startsWith("@<N:")) {
                                        Float fPar = Float.parseFloat(sPar);
                                        MainActivity.Instance._mainSettings.channels.get(0).calNominal = fPar;
                                    } else if (tmpMessage.startsWith("@>0:")) {
                                        lPar = Long.parseLong(sPar);
                                        MainActivity.Instance._mainSettings.channels.get(1).rawZero = lPar;
                                    } else if (tmpMessage.startsWith("@>1:")) {
                                        lPar = Long.parseLong(sPar);
                                        MainActivity.Instance._mainSettings.channels.get(1).rawFull = lPar;
                                    } else if (tmpMessage.startsWith("@>2:")) {
                                        lPar = Long.parseLong(sPar);
                                        MainActivity.Instance._mainSettings.channels.get(1).rawNZero = lPar;
                                    } else if (tmpMessage.startsWith("@>3:")) {
                                        lPar = Long.parseLong(sPar);
                                        MainActivity.Instance._mainSettings.channels.get(1).rawNFull = lPar;
                                    } else if (tmpMessage.startsWith("@>E:")) {
                                        Float fPar = Float.parseFloat(sPar);
                                        MainActivity.Instance._mainSettings.channels.get(1).tareZero = fPar;
                                    } else if (tmpMessage.startsWith("@>C:")) {
                                        MainActivity.Instance._mainSettings.channels.get(1).calUnit = sPar;
                                        MainActivity.Instance._mainSettings.channels.get(1).chkUnit = sPar;
                                        MainActivity.Instance._mainSettings.channels.get(1).convertCalib();
                                        MainActivity.Instance._mainSettings.channels.get(1).convertCheck();
                                    } else if (tmpMessage.startsWith("@>N:")) {
                                        Float fPar = Float.parseFloat(sPar);
                                        MainActivity.Instance._mainSettings.channels.get(1).calNominal = fPar;
                                    }
                                }
                                // An "@!" line ends a parameter set: both channels are converted
                                // and their floats refreshed, then everything is saved under the
                                // current address.
                                if (tmpMessage.startsWith("@!")) {
                                    MainActivity.Instance._mainSettings.channels.get(0).convertCheck();
                                    MainActivity.Instance._mainSettings.channels.get(0).convertCalib();
                                    MainActivity.Instance._mainSettings.channels.get(1).convertCheck();
                                    MainActivity.Instance._mainSettings.channels.get(1).convertCalib();
                                    MainActivity.Instance._mainSettings.channels.get(0).setFloats();
                                    MainActivity.Instance._mainSettings.channels.get(1).setFloats();
                                    MainActivity.Instance._mainSettings.SaveSettings(MainActivity.Instance._mainSettings.address);
                                }
                            }
                            if (!tmpMessage.startsWith("@")) {
                                try {
                                    // Sample lines are a direction character plus hex: "<FFFE"
                                    // parses to 65534 and the short cast gives -2, so values are
                                    // 16-bit two's complement.
                                    sPar = tmpMessage.substring(1);
                                    if (tmpMessage.startsWith("<")) {
                                        shPar = (short) Long.parseLong(sPar, 16);
                                    }
                                    else if (tmpMessage.startsWith(">")) {
                                        shPar2 = (short) Long.parseLong(sPar, 16);
                                        // Marks that a channel 2 sample has arrived, so its pair
                                        // can be completed.
                                        arriveCounter = 2;
                                    }

                                    if (tare_f) {
                                        // Tare: messages are summed until 24 have been counted.
                                        // The next message triggers the average and is not added
                                        // itself.
                                        if (tareSampleCount < avgCNT) {
                                            tareSum += shPar;
                                            if (MainActivity.Instance._mainSettings.channelCount == 2) {
                                                tareSum2 += shPar2;
                                            }
                                            tareSampleCount++;
                                        } else {
                                            if (MainActivity.Instance._mainSettings.channelCount == 2) {
                                                // With two channels the 24 messages are 12 per
                                                // channel, so each sum is divided by 12. For
                                                // example, twelve "<" samples of 100 give a tareSum
                                                // of 1200 and an average of 100.
                                                tareSum /= (tareSampleCount / 2);
                                                tareSum2 /= (tareSampleCount / 2);
                                                tareSampleCount = 0;
                                            } else {
                                                tareSum /= tareSampleCount;
                                                tareSampleCount = 0;
                                            }
                                            if (MainActivity.Instance._mainSettings != null) {
                                                if (MainActivity.Instance._mainSettings.channelCount == 2) {
                                                    // The averages go to processData only when the
                                                    // channels are calibrated, that is, when rawFull is
                                                    // not zero.
                                                    if (MainActivity.Instance._mainSettings.channels.get(1).rawFull != 0 && MainActivity.Instance._mainSettings.channels.get(0).rawFull != 0) {
                                                        MainActivity.Instance._modeManager.processData(tareSum, tareSum2);
                                                        tareSum2 = 0;
                                                        tareSum = 0;
                                                    }
                                                } else {
                                                    if (MainActivity.Instance._mainSettings.channels.get(0).rawFull != 0) {
                                                        MainActivity.Instance._modeManager.processData(tareSum, 0);
                                                        tareSum = 0;
                                                    }
                                                }
                                            }
                                        }
                                    } else {
                                        if (MainActivity.Instance._mainSettings != null) {
                                            // At dispRate 1 only every sixth sample is
                                            // considered. In two-channel mode a sample is a pair:
                                            // every channel 1 message is stored, and the counter
                                            // runs on the channel 2 messages that complete a pair.
                                            if (MainActivity.Instance._mainSettings.dispRate == 1) {
                                                if (MainActivity.Instance._mainSettings.channelCount == 2 && arriveCounter != 2)
                                                    pendingSample1 = shPar;
                                                else
                                                    ++oneHzCounter; // at 1 Hz only every sixth sample is processed
                                                // Example with one channel: samples 1 to 5 are only
                                                // counted, the sixth is processed and the count
                                                // starts over. With two channels, complete pairs are
                                                // counted, and the sixth pair is processed with the
                                                // held channel 1 value.
                                                if (oneHzCounter == 6) {
                                                    if (MainActivity.Instance._mainSettings.channelCount == 2) {
                                                        if (MainActivity.Instance._mainSettings.channels.get(1).rawFull != 0 && MainActivity.Instance._mainSettings.channels.get(0).rawFull != 0)
                                                            if (arriveCounter == 2) {
                                                                MainActivity.Instance._modeManager.processData(pendingSample1, shPar2);
                                                                arriveCounter = 0;
                                                            } else
                                                                pendingSample1 = shPar;
                                                    } else {
                                                        if (MainActivity.Instance._mainSettings.channels.get(0).rawFull != 0)
                                                            MainActivity.Instance._modeManager.processData(shPar, 0);
                                                    }
                                                    oneHzCounter = 0;
                                                }
                                                arriveCounter = 0; // a skipped channel 2 message completes no pair
                                            } else if (MainActivity.Instance._mainSettings.channelCount == 2) {
                                                // At other rates with two channels, a "<" sample is
                                                // held in pendingSample1 and processed together with
                                                // the next ">" sample.
                                                if (MainActivity.Instance._mainSettings.channels.get(1).rawFull != 0 && MainActivity.Instance._mainSettings.channels.get(0).rawFull != 0)
                                                    if (arriveCounter == 2) {
                                                        MainActivity.Instance._modeManager.processData(pendingSample1, shPar2);
                                                        arriveCounter = 0;
                                                    } else
                                                        pendingSample1 = shPar;
                                            } else {
                                                // With one channel, every sample goes to processData
                                                // once channel 1 is calibrated.
                                                if (MainActivity.Instance._mainSettings.channels.get(0).rawFull != 0)
                                                    MainActivity.Instance._modeManager.processData(shPar, 0);
                                            }
                                        }
                                    }
                                }catch(Exception e){MainActivity.Instance.dummyCatch();
                                }
                            }
                        }
                    }catch(Exception e){
                        // Any other failure, such as a malformed number in an "@" line, is logged
                        // and the message dropped.
                        Log.d("mHandler",e.toString());
                    }
            }
        }
    }

    /**
     * Empty; malformed sample lines end here and are dropped without a log.
     */
    private void dummyCatch()
    {}

    public void delayedAstd() {
        return;
    }

    /**
     * Copies the new values into the existing settings object, so the service and the mode manager
     * keep their reference. It then stores the address as the last used one and redraws the graph.
     */
    public void saveNewSettings(CellSettings newSettings)
    {
        _mainSettings.copyFrom(newSettings);
        SharedPreferences.Editor ed = _sp.edit();
        ed.putString(getResources().getString(R.string.settings_last_addr), newSettings.address);
        ed.apply();
        drawInit();
    }

    /**
     * Shows the warn_toast layout as a long toast; this must be called on the UI thread.
     */
    public void showCustomToast(int id) {
        LayoutInflater inflater = getLayoutInflater();
        View layout = inflater.inflate(R.layout.warn_toast, (ViewGroup) findViewById(R.id.toast_layout_root));

        TextView text = layout.findViewById(R.id.textViewT1);
        text.setText(getResources().getString(id));

        Toast toast = new Toast(getApplicationContext());
        toast.setDuration(Toast.LENGTH_LONG);
        toast.setView(layout);
        toast.show();
    }

    public void showToast(final String msg )
    {
        runOnUiThread(
                new Runnable() {

                    @Override
                    public void run() {
                        if (msg!= null) {Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();  }
                    }
                });

    }

    private static String[] PERMISSIONS = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION};

    private static final int REQUEST_PERMISSIONS = 1;

    /**
     * Requests only the permissions not yet granted. It returns false when a request was made and
     * true when all are already granted. The answer comes in onRequestPermissionsResult, so
     * request code 1 does not clash with REQUEST_ENABLE_BT in onActivityResult.
     */
    public static boolean verifyPermissions(Activity activity) {
        // Collect the permissions that are not granted yet
        List<String> listPermissionsNeeded = new ArrayList<>();
        for (String p:PERMISSIONS) {
            int result = ContextCompat.checkSelfPermission(activity, p);
            if (result != PackageManager.PERMISSION_GRANTED) {
                listPermissionsNeeded.add(p);
            }
        }

        if (!listPermissionsNeeded.isEmpty()) {
            ActivityCompat.requestPermissions(activity, listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]), REQUEST_PERMISSIONS);
            return false;
        }


        return true;
    }

    /**
     * Timestamp for saved rows in the form yyyy.MM.dd. HH:mm:ss, with each field padded to two
     * digits by hand.
     */
    public String date()
    {
        String month, day, hour, min, sec;
        Calendar c = Calendar.getInstance();
        if (c.get(Calendar.MINUTE) < 10){min="0"+c.get(Calendar.MINUTE);}else{min=""+c.get(Calendar.MINUTE);}
        if (c.get(Calendar.SECOND) < 10){sec="0"+c.get(Calendar.SECOND);}else{sec=""+c.get(Calendar.SECOND);}
        if ((c.get(Calendar.MONTH)+1) < 10){month="0"+(c.get(Calendar.MONTH)+1);}else{month=""+(c.get(Calendar.MONTH)+1);}
        if (c.get(Calendar.DAY_OF_MONTH) < 10){day="0"+c.get(Calendar.DAY_OF_MONTH);}else{day=""+c.get(Calendar.DAY_OF_MONTH);}
        if (c.get(Calendar.HOUR_OF_DAY) < 10){hour="0"+c.get(Calendar.HOUR_OF_DAY);}else{hour=""+c.get(Calendar.HOUR_OF_DAY);}

        String date = c.get(Calendar.YEAR)+"."+ month+"."+ day +
                ". "+ hour+":"+ min +":"+sec;
        return date;
    }


    /**
     * Turns a date the cell sends in ISO form ("2024-05-17T08:03:09", anything after the seconds
     * ignored) into the date() form "2024.05.17. 08:03:09". Text that does not parse is returned as
     * it is.
     */
    public String isoDateToStandard(String isoDate)
    {
        try {
            // Locale.US keeps both the parse and the output independent of the device language.
            Date d = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).parse(isoDate);
            return new SimpleDateFormat("yyyy.MM.dd. HH:mm:ss", Locale.US).format(d);
        } catch (ParseException e) {
            return isoDate;
        }
    }

    /**
     * Compact yyyyMMdd_HHmmss form, used for export file names.
     */
    public String date_export()
    {
        String month, day, hour, min, sec;
        Calendar c = Calendar.getInstance();
        if (c.get(Calendar.MINUTE) < 10){min="0"+c.get(Calendar.MINUTE);}else{min=""+c.get(Calendar.MINUTE);}
        if (c.get(Calendar.SECOND) < 10){sec="0"+c.get(Calendar.SECOND);}else{sec=""+c.get(Calendar.SECOND);}
        if ((c.get(Calendar.MONTH)+1) < 10){month="0"+(c.get(Calendar.MONTH)+1);}else{month=""+(c.get(Calendar.MONTH)+1);}
        if (c.get(Calendar.DAY_OF_MONTH) < 10){day="0"+c.get(Calendar.DAY_OF_MONTH);}else{day=""+c.get(Calendar.DAY_OF_MONTH);}
        if (c.get(Calendar.HOUR_OF_DAY) < 10){hour="0"+c.get(Calendar.HOUR_OF_DAY);}else{hour=""+c.get(Calendar.HOUR_OF_DAY);}
        String date = c.get(Calendar.YEAR)+ month+ day +
                "_"+ hour +min +sec;
        return date;
    }

    /**
     * The start branch of the graph tap, also run when the cell reports its own start ("@!Rn:").
     * Starting clears both channels' data and the graph, resets lastX, and then starts the mode
     * manager.
     */
    public void startMeasurement()
    {
        stop_f=false;
        showState(getResources().getString(R.string.run));
        if(!saveComment_f)
            comment = "";
        // Both channels' data lists are cleared even with one channel, so a save never mixes runs.
        _modeManager.mmChannel1.getModeData().getMeasuredData().clear();
        _modeManager.mmChannel2.getModeData().getMeasuredData().clear();
        series.resetData(new DataPoint[0]);

        if (_mainSettings.channelCount == 2)
        {
            series2.resetData(new DataPoint[0]);
            // The second scale is cleared here and drawInit then rebuilds it with a new series2.
            mDrawView.clearSecondScale();
        }
        lastX = 0;
        drawInit();
        // The mode manager starts last, after the graph and the data have been reset.
        _modeManager.start();
    }

    public void stopMeasurement()
    {
        stopMeasurement(ModeManager.states.state_finished1);
    }

    /**
     * Ends the measurement in the given state; the mode manager's next sample handles it (for
     * example its auto save).
     */
    public void stopMeasurement(ModeManager.states state)
    {
        // stop_f and mState are set on the caller's thread, while the state text is posted to the
        // UI thread.
        stop_f = true;
        _modeManager.mState = state;
        showState(getResources().getString(R.string.stop));

    }

    public void save()
    {
        String upper,lower;
        String cal_date = _mainSettings.calDate, set_date=_mainSettings.setDate;
        String device = _mainSettings.name, mode = _modeManager.mmChannel1.getModeData().getModeName(), unit = _mainSettings.channels.get(0).dispUnit, unit2 = _mainSettings.channels.get(1).dispUnit;

        // Stored values are in display units: setting values are multiplied by dispConv, so
        // dispScale 100 with dispConv 2 stores "200.0".
        Float ymaxF = _mainSettings.channels.get(0).dispScale*_mainSettings.channels.get(0).dispConv;
        String ymax = ymaxF.toString();

        Float ymax2F = _mainSettings.channels.get(1).dispScale*_mainSettings.channels.get(1).dispConv;
        String ymax2 = ymax2F.toString();
        String freq = _mainSettings.dispRate.toString(), data_number = getString(R.string.intFormat,_modeManager.mmChannel1.getModeData().getMeasuredData().size()),
                data_number2 = getString(R.string.intFormat,_modeManager.mmChannel2.getModeData().getMeasuredData().size());
        Float upperF;
        Float lowerF;


        // Limits are taken from the selected channel only.
        if (_mainSettings.ch2Selected)
        {
            upperF = _mainSettings.channels.get(1).upper*_mainSettings.channels.get(1).dispConv;
            upper = upperF.toString();
            lowerF = _mainSettings.channels.get(1).lower*_mainSettings.channels.get(1).dispConv;
            lower = lowerF.toString();
        }
        else
        {
            upperF = _mainSettings.channels.get(0).upper*_mainSettings.channels.get(0).dispConv;
            upper = upperF.toString();
            lowerF = _mainSettings.channels.get(0).lower*_mainSettings.channels.get(0).dispConv;
            lower = lowerF.toString();
        }

        Float triggerF = _mainSettings.channels.get(0).trigger*_mainSettings.channels.get(0).dispConv;
        String trigger = triggerF.toString();
        Float trigger2F = _mainSettings.channels.get(1).trigger*_mainSettings.channels.get(1).dispConv;
        String trigger2 = trigger2F.toString();
        String lastXS = ""+lastX;

        Gson gson = new Gson();
        // Each channel's data is stored as a JSON array by Gson.
        String valuesString = gson.toJson(_modeManager.mmChannel1.getModeData().getMeasuredData());
        String valuesString2 = gson.toJson(_modeManager.mmChannel2.getModeData().getMeasuredData());
        String max1;
        String max1_2;
        // Max 1 comes from getfTMax in Multiple Peaks and from the mode data otherwise; max 2 is
        // filled only in Double Peaks.
        if (_mainSettings.mode.equals("Multiple Peaks"))
        {
            max1 = ""+_modeManager.mmChannel1.getfTMax();

            max1_2 = ""+_modeManager.mmChannel2.getfTMax();
        }
        else
        {
            max1 = ""+_modeManager.mmChannel1.getModeData().getMax1();
            max1_2 = ""+_modeManager.mmChannel2.getModeData().getMax1();
        }

        String max2;
        String max2_2;

        if (mode.equals("Double Peaks"))
        {
            max2 = ""+_modeManager.mmChannel1.getModeData().getMax2();
            max2_2 = ""+_modeManager.mmChannel2.getModeData().getMax2();
        }
        else
        {
            max2 = "";
            max2_2 = "";
        }
        // An empty mode name is saved as Continuous.
        if (mode.equals(""))
        {
            mode = "Continuous";
        }

        // With auto-indexing each saved comment gets the next number: "beam 1", "beam 2", ...
        String savedComment = comment;
        // Post-increment: the comment "beam" with indexing 3 saves "beam 3" and leaves indexing at
        // 4.
        if (autoIndexing_f)
            savedComment = comment + " " + indexing++;
        // createRow takes its values by position, so this order must match its parameter list.
        rowid = Db.createRow(String.valueOf(_mainSettings.channelCount), cal_date, set_date, date(),savedComment,mode,device,ymax,ymax2,freq,data_number, data_number2, max1,max2,unit,max1_2,max2_2,unit2,_mainSettings.channels.get(0).dispScale.toString(),_mainSettings.ch2Selected,upper,lower,trigger,trigger2,lastXS,_mainSettings.channels.get(0).natRange.toString(),_mainSettings.channels.get(1).natRange.toString(),_mainSettings.channels.get(0).dispConv.toString(),_mainSettings.channels.get(1).dispConv.toString(),valuesString,valuesString2);
        Toast.makeText(getApplicationContext(), String.format(getResources().getString(R.string.msg_measure_saved),rowid), Toast.LENGTH_LONG).show();
    }

    public void reset()
    {
        // onStart is rerun so a pending ReFactory reload happens before the graph is rebuilt.
        onStart();
        reset_f=true;
        if(!saveComment_f)
            comment = "";
        stop_f = true;
        if (_isConnected) showState(getResources().getString(R.string.stop));
        series.resetData(new DataPoint[0]);
        if (_mainSettings.channelCount == 2)
        {
            series2.resetData(new DataPoint[0]);
            mDrawView.clearSecondScale();
        }
        if (seriesHl != null)
        {
            seriesHl.resetData(new DataPoint[0]);
            seriesNHl.resetData(new DataPoint[0]);
        }
        if (seriesLl != null)
        {
            seriesLl.resetData(new DataPoint[0]);
            seriesNLl.resetData(new DataPoint[0]);
        }
        lastX=0; // Reset the line to start
        drawInit();
        // All displayed values go to zero, with the two-channel flag taken from the settings.
        showMeasuredValue(0,0,0,0,0,0,_mainSettings.channelCount == 2,true,false);
    }

    /**
     * Updates the value fields and alarms on the UI thread. mVal goes to the field whose title
     * onResume sets to the max text, nVal to the field shown only in Double Peaks, and fVal is the
     * value checked against hold-zero and the limits; the 2 versions serve channel 2.
     */
    public void showMeasuredValue(final float fVal1,final float mVal, final float nVal, final float fVal2, final float mVal2, final float nVal2, final boolean twoChannel, final boolean showValue, final boolean overload) {
        runOnUiThread(
                new Runnable() {

                    @Override
                    public void run() {
                        final TextView tvC = findViewById(R.id.tvC);
                        final TextView tvM = findViewById(R.id.textViewMV04);
                        final TextView tvN = findViewById(R.id.textViewMV05);
                        final TextView tvV = findViewById(R.id.textViewMV06);
                        final TextView tvM2 = findViewById(R.id.textViewMV204);
                        final TextView tvN2 = findViewById(R.id.textViewMV205);
                        final TextView tvV2 = findViewById(R.id.textViewMV206);
                        TextView tvForward = findViewById(R.id.tvForward);


                        if (showValue)
                        {
                            if (overload)
                            {
                                // Ringtone throttle: postAtTime gets an uptime of 1000 ms, a time
                                // already past, so timer0Runnable runs at once, and timer0Finished
                                // clears the flag one second later. The sound therefore plays at
                                // most about once a second.
                                if (!timer0isRunning_f)
                                {
                                    timerHandler.postAtTime(timer0Runnable, timer0Interval);
                                    timerHandler.postDelayed(timer0Finished, timer0Interval);
                                }
                                tvC.setBackgroundColor(Color.RED);
                                tvC.setTextColor(Color.WHITE);
                            }
                            else
                            {
                                tvC.setBackgroundColor(Color.TRANSPARENT);
                                tvC.setTextColor(Color.TRANSPARENT);
                            }

                            if (_mainSettings.limitAlarm)
                            {
                                // Alarm when either channel's current value exceeds its upper
                                // limit in display units. With upper 50 and dispConv 1, -60 beeps
                                // as well as 60.
                                if (_mainSettings.channels.get(0).upper*_mainSettings.channels.get(0).dispConv < Math.abs(fVal1) || _mainSettings.channels.get(1).upper*_mainSettings.channels.get(1).dispConv < Math.abs(fVal2))
                                {

                                    if(!timer3isRunning_f)
                                    {
                                        timerHandler3.postAtTime(timer3Runnable, timer0Interval);
                                        timerHandler3.postDelayed(timer3Finished, timer0Interval);
                                    }
                                }
                            }


                            tvM.setText(df.format(mVal));
                            tvN.setText(df.format(nVal));
                            // Hold-zero: values under holdZ1 percent of the range show as zero.
                            // natRange 1000, dispConv 1 and holdZ1 0.5 give a threshold of 5, so
                            // 3.2 shows 0.0.
                            if (Math.abs(fVal1) > (_mainSettings.channels.get(0).natRange*_mainSettings.channels.get(0).dispConv)*(_mainSettings.channels.get(0).holdZ1 / 100f))
                            {
                                tvV.setText(df.format(fVal1));
                            }
                            else
                            {
                                tvV.setText(df.format(0.0));
                            }

                            // Without display limits, only the selected channel's max field is
                            // marked, white against grey.
                            if (_mainSettings.disp_lower == 0 && _mainSettings.disp_upper == 0)
                            {
                                if (_mainSettings.ch2Selected)
                                {
                                    tvM.setBackgroundColor(Color.parseColor("#F7F7F7"));
                                    tvM2.setBackgroundColor(Color.WHITE);
                                }
                                else
                                {
                                    tvM.setBackgroundColor(Color.WHITE);
                                    tvM2.setBackgroundColor(Color.parseColor("#F7F7F7"));
                                }
                            }
                            else
                            {
                                if (_mainSettings.ch2Selected)
                                {
                                    if ((Math.abs(mVal2)) < (_mainSettings.channels.get(1).lower * _mainSettings.channels.get(1).dispConv) && Math.abs(mVal2) > 0)
                                    {
                                        tvM2.setBackgroundColor(lowLimitColor);

                                    } else if ((Math.abs(mVal2)) >= (_mainSettings.channels.get(1).lower * _mainSettings.channels.get(1).dispConv) && (Math.abs(mVal2)) <= (_mainSettings.channels.get(1).upper * _mainSettings.channels.get(1).dispConv))
                                    {
                                        tvM2.setBackgroundColor(Color.parseColor("#00D800"));
                                    } else if ((Math.abs(mVal2)) > (_mainSettings.channels.get(1).upper * _mainSettings.channels.get(1).dispConv))
                                    {
                                        tvM2.setBackgroundColor(Color.RED);
                                    } else
                                    {
                                        tvM2.setBackgroundColor(Color.WHITE);
                                    }
                                }
                                else
                                {
                                    // With lower 10, upper 50 and dispConv 1, a max of 7 turns
                                    // blue, 30 green and 60 red, while 0 stays white.
                                    if ((Math.abs(mVal)) < (_mainSettings.channels.get(0).lower * _mainSettings.channels.get(0).dispConv) && Math.abs(mVal) > 0)
                                    {
                                        tvM.setBackgroundColor(lowLimitColor);

                                    } else if ((Math.abs(mVal)) >= (_mainSettings.channels.get(0).lower * _mainSettings.channels.get(0).dispConv) && (Math.abs(mVal)) <= (_mainSettings.channels.get(0).upper * _mainSettings.channels.get(0).dispConv))
                                    {
                                        tvM.setBackgroundColor(Color.parseColor("#00D800"));
                                    } else if ((Math.abs(mVal)) > (_mainSettings.channels.get(0).upper * _mainSettings.channels.get(0).dispConv))
                                    {
                                        tvM.setBackgroundColor(Color.RED);
                                    } else
                                    {
                                        tvM.setBackgroundColor(Color.WHITE);
                                    }
                                }
                            }

                            if (twoChannel)
                            {
                                tvM2.setText(df2.format(mVal2));
                                tvN2.setText(df2.format(nVal2));
                                if (Math.abs(fVal2) > (_mainSettings.channels.get(1).natRange*_mainSettings.channels.get(1).dispConv)*(_mainSettings.channels.get(1).holdZ1 / 100f))
                                {
                                    tvV2.setText(df2.format(fVal2));
                                }
                                else
                                {
                                    tvV2.setText(df2.format(0.0));
                                }
                            }
                        }
                        else
                        {
                            tvV.setText("");
                        }

                        // Save is enabled only when channel 1 holds data.
                        if (_modeManager.mmChannel1.getModeData().getMeasuredData().isEmpty())
                        {
                            btnSv.setEnabled(false);
                        }
                        else
                        {
                            btnSv.setEnabled(true);
                        }

                        // RSSI is polled at most once per interval while values keep arriving.
                        if (!timer2isRunning_f)
                        {
                            timerHandler2.postAtTime(timer2Runnable, timer0Interval);
                            timerHandler2.postDelayed(timer2Finished, timer0Interval);
                        }
                        // While data is sent on to the second device the indicator blinks. When
                        // that device is connected but not sending it stays on; otherwise it is
                        // hidden.
                        if(_isConnected2 && _mainSettings.sendTo)
                        {
                            if (!timer4isRunning_f)
                            {
                                timerHandler4.postAtTime(timer4Runnable, timer0Interval);
                                timerHandler4.postDelayed(timer4Finished, timer0Interval);
                            }
                        }
                        else if(_isConnected2)
                        {
                            tvForward.setVisibility(View.VISIBLE);
                        }
                        else
                        {
                            tvForward.setVisibility(View.INVISIBLE);
                        }
                    }
                });
    }

    /**
     * Builds df from the unit and range. The voltage unit gives 4 decimals and "%" gives 2. Other
     * units get one decimal for each factor of ten needed to bring range*conv/5000 up to 1, at
     * most 4: natRange 100 with conv 1 gives 0.02, two steps, so "###0.00".
     */
    public void displayFormat(Float natRange,Float dispconv, String unit)
    {
        int e=0;
        String newS = "###0";

        StringBuilder newSValN = new StringBuilder(newS);
        if(unit.equals(getResources().getString(R.string.calib_voltage_unit))){
            df = new DecimalFormat(newS+".0000");
            df. setDecimalFormatSymbols(sym);
        }
        else if(unit.equals("%")){
            df = new DecimalFormat(newS+".00");
            df. setDecimalFormatSymbols(sym);
        }
        else{
            float newVal=(natRange*dispconv)/5000;
            if(newVal<1)
            {
                while ((newVal<1)&&(e<4)) {newVal = newVal*10;e++;};
                newSValN.insert(newS.length(),'.');
                newS=newSValN.toString();
            }
            else
            {
                df = new DecimalFormat(newS);
                df. setDecimalFormatSymbols(sym);
            }
            for (int y=0;y<e;y++)
            {
                newSValN= new StringBuilder(newS);
                newSValN.insert(newS.length(),'0');
                newS=newSValN.toString();
            }
            df = new DecimalFormat(newS);
            df. setDecimalFormatSymbols(sym);
        }
    }

    public void toggleView(View view){

        if( view.getVisibility() == View.GONE){
            view.setVisibility(View.VISIBLE);
        }
        else if (view.getVisibility() == View.VISIBLE){
            view.setVisibility(View.GONE);
        }
    }

    /**
     * Appends one point per channel at lastX without scrolling to the end; the series are capped
     * at DataHardLimit points.
     */
    public void addData(float fValG, float fValG2, boolean twoChannel)
    {
        series.appendData(new DataPoint(lastX, fValG), false, DataHardLimit);
        if(twoChannel)
            series2.appendData(new DataPoint(lastX, fValG2), false, DataHardLimit);

        lastX++;

        // Limit lines exist only when display limits are set. Every viewportWidth samples new
        // lines are added that reach viewportWidth past lastX, so at lastX 1200 they span 0 to
        // 1800 and stay ahead of the scrolling view.
        if (_mainSettings.disp_upper != 0 || _mainSettings.disp_lower != 0)
        {
            if ((lastX % viewportWidth) == 0) {
                seriesHl = new LineGraphSeries<DataPoint>(
                        new DataPoint[]{
                                new DataPoint(0,_mainSettings.disp_upper),
                                new DataPoint(lastX + viewportWidth,_mainSettings.disp_upper)
                        }
                );
                seriesLl = new LineGraphSeries<DataPoint>(
                        new DataPoint[]{
                                new DataPoint(0,_mainSettings.disp_lower),
                                new DataPoint(lastX + viewportWidth,_mainSettings.disp_lower)
                        }
                );
                seriesNHl = new LineGraphSeries<DataPoint>(
                        new DataPoint[]{
                                new DataPoint(0,-_mainSettings.disp_upper),
                                new DataPoint(lastX + viewportWidth,-_mainSettings.disp_upper)
                        });
                seriesNLl = new LineGraphSeries<DataPoint>(
                        new DataPoint[]{
                                new DataPoint(0,-_mainSettings.disp_lower),
                                new DataPoint(lastX + viewportWidth,-_mainSettings.disp_lower)
                        });



                if (_mainSettings.ch2Selected)
                {
                    mDrawView.getSecondScale().addSeries(seriesHl);
                    mDrawView.getSecondScale().addSeries(seriesLl);
                    mDrawView.getSecondScale().addSeries(seriesNHl);
                    mDrawView.getSecondScale().addSeries(seriesNLl);
                }
                else
                {
                    mDrawView.addSeries(seriesHl);
                    mDrawView.addSeries(seriesLl);
                    mDrawView.addSeries(seriesNHl);
                    mDrawView.addSeries(seriesNLl);
                }
                seriesHl.setColor(Color.RED);
                seriesLl.setColor(lowLimitColor);
                seriesNHl.setColor(Color.RED);
                seriesNLl.setColor(lowLimitColor);
                seriesHl.setThickness(1);
                seriesLl.setThickness(1);
                seriesNHl.setThickness(1);
                seriesNLl.setThickness(1);
            }
        }

        // Once past the first screen the view slides: at lastX 750 it shows 150 to 750.
        if (lastX > viewportWidth)
        {
            viewport.setMaxX(lastX);
            viewport.setMinX(lastX - viewportWidth);
        }
    }

    /**
     * Runs only while _lastAddress is not null. It rebuilds the limit lines, axis bounds, units,
     * second scale and axis labels from the settings.
     */
    public void drawInit()
    {
        if (_lastAddress!=null)
        {
            // Upper lines are emptied when there are no display limits; otherwise they are rebuilt
            // across the first screen on the selected channel's scale.
            if (_mainSettings.disp_upper == 0 && _mainSettings.disp_lower == 0)
            {
                if (seriesHl != null)
                {
                    seriesHl.resetData(new DataPoint[0]);
                    seriesNHl.resetData(new DataPoint[0]);
                }
            }
            else
            {
                if (seriesHl != null)
                {
                    seriesHl.resetData(new DataPoint[0]);
                    seriesNHl.resetData(new DataPoint[0]);
                }
                seriesHl = new LineGraphSeries<DataPoint>(
                        new DataPoint[]{
                                new DataPoint(0, _mainSettings.disp_upper),
                                new DataPoint(viewportWidth, _mainSettings.disp_upper)
                        }
                );
                seriesNHl = new LineGraphSeries<DataPoint>(
                        new DataPoint[]{
                                new DataPoint(0, -_mainSettings.disp_upper),
                                new DataPoint(viewportWidth, -_mainSettings.disp_upper)
                        }
                );

                if (_mainSettings.ch2Selected)
                {
                    mDrawView.getSecondScale().addSeries(seriesHl);
                    mDrawView.getSecondScale().addSeries(seriesNHl);
                }
                else
                {
                    mDrawView.addSeries(seriesHl);
                    mDrawView.addSeries(seriesNHl);
                }
                seriesHl.setColor(Color.RED);
                seriesNHl.setColor(Color.RED);
                seriesHl.setThickness(1);
                seriesNHl.setThickness(1);
            }
            // The lower lines depend on disp_lower alone.
            if (_mainSettings.disp_lower != 0)
            {
                if (seriesLl != null)
                {
                    seriesLl.resetData(new DataPoint[0]);
                    seriesNLl.resetData(new DataPoint[0]);
                }
                seriesLl = new LineGraphSeries<DataPoint>(
                        new DataPoint[]{
                                new DataPoint(0, _mainSettings.disp_lower),
                                new DataPoint(viewportWidth, _mainSettings.disp_lower)
                        }
                );
                seriesNLl = new LineGraphSeries<DataPoint>(
                        new DataPoint[]{
                                new DataPoint(0, -_mainSettings.disp_lower),
                                new DataPoint(viewportWidth, -_mainSettings.disp_lower)
                        }
                );

                if (_mainSettings.ch2Selected)
                {
                    mDrawView.getSecondScale().addSeries(seriesLl);
                    mDrawView.getSecondScale().addSeries(seriesNLl);
                }
                else
                {
                    mDrawView.addSeries(seriesLl);
                    mDrawView.addSeries(seriesNLl);
                }
                seriesLl.setColor(lowLimitColor);
                seriesNLl.setColor(lowLimitColor);
                seriesLl.setThickness(1);
                seriesNLl.setThickness(1);
            }
            else
            {
                if (seriesLl != null)
                {
                    seriesLl.resetData(new DataPoint[0]);
                    seriesNLl.resetData(new DataPoint[0]);
                }
            }

            series.setThickness(3);

            viewport = mDrawView.getViewport();

            viewport.setYAxisBoundsManual(true);
            // The y range is symmetric at plus or minus dispScale*dispConv, so dispScale 100 with
            // dispConv 2 gives -200 to 200.
            viewport.setMinY(-_mainSettings.channels.get(0).dispScale*_mainSettings.channels.get(0).dispConv);
            viewport.setMaxY(_mainSettings.channels.get(0).dispScale*_mainSettings.channels.get(0).dispConv);

            viewport.setXAxisBoundsManual(true);
            viewport.setMaxX(viewportWidth);
            viewport.setMinX(0);

            final TextView tvGw1=findViewById(R.id.textViewGwU1);
            final TextView tvGw2=findViewById(R.id.textViewGwU2);

            tvGw1.setText(_mainSettings.channels.get(0).dispUnit);
            tvGw1.setTextColor(Color.BLUE);

            if (_mainSettings.channelCount == 2)
            {
                tvGw2.setVisibility(View.VISIBLE);
                tvGw2.setText(_mainSettings.channels.get(1).dispUnit);
                tvGw2.setTextColor(Color.parseColor("#00D800"));
                // Each call adds a new series2. Earlier ones are removed only by clearSecondScale,
                // which runs in the one-channel case, in startMeasurement and in reset.
                series2 = new LineGraphSeries<DataPoint>();
                mDrawView.getSecondScale().addSeries(series2);
                series2.setColor(Color.parseColor("#00D800"));
                series2.setThickness(3);
                mDrawView.getSecondScale().setMaxY(_mainSettings.channels.get(1).dispScale*_mainSettings.channels.get(1).dispConv);
                mDrawView.getSecondScale().setMinY(-_mainSettings.channels.get(1).dispScale*_mainSettings.channels.get(1).dispConv);
                mDrawView.getGridLabelRenderer().setNumVerticalLabels(5);
            }
            else
            {
                tvGw2.setVisibility(View.INVISIBLE);
                mDrawView.clearSecondScale();
            }

            if (_mainSettings.mode.equals(getResources().getString(R.string.mode_multiple)))
            {
                mDrawView.getGridLabelRenderer().setHorizontalAxisTitle(getResources().getString(R.string.multiple_x_unit));
            }
            else
            {
                mDrawView.getGridLabelRenderer().setHorizontalAxisTitle(getResources().getString(R.string.x_unit));
            }

            // Outside Multiple Peaks, x labels become seconds: index 600 at dispRate 10 shows
            // 60.0. Multiple Peaks shows the raw index.
            mDrawView.getGridLabelRenderer().setLabelFormatter(new DefaultLabelFormatter() {
                @Override
                public String formatLabel(double value, boolean isValueX) {
                    if (isValueX) {
                        if (_mainSettings.mode.equals(getResources().getString(R.string.mode_multiple)))
                            return ("" + value);
                        else
                            return ("" + ((float) value / _mainSettings.dispRate));
                    } else {
                        return super.formatLabel(value, false);
                    }
                }
            });
        }
    }

    /**
     * With two channels each row is shared at weight 0.5, with text toward the start. With one
     * channel, channel 1 takes weight 1.0 and channel 2 gets weight 0 and blank text.
     */
    public void layoutInit()
    {
        final TextView tvM = findViewById(R.id.textViewMV04);
        final TextView tvN = findViewById(R.id.textViewMV05);
        final TextView tvV = findViewById(R.id.textViewMV06);
        final TextView tvM2 = findViewById(R.id.textViewMV204);
        final TextView tvN2 = findViewById(R.id.textViewMV205);
        final TextView tvV2 = findViewById(R.id.textViewMV206);
        final TextView tvU1 = findViewById(R.id.textViewMU1);
        final TextView tvU2 = findViewById(R.id.textViewMU2);

        if (_mainSettings.channelCount == 2)
        {
            tvU1.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 0.5f));
            tvU1.setTextColor(Color.BLUE);

            tvU2.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 0.5f));
            tvU2.setTextColor(Color.parseColor("#00D800"));

            tvV.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 0.5f));
            tvV2.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 0.5f));
            tvM.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 0.5f));
            tvM2.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 0.5f));
            tvN.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 0.5f));
            tvN2.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 0.5f));

            tvU1.setGravity(Gravity.START|Gravity.BOTTOM);
            tvV.setGravity(Gravity.START|Gravity.BOTTOM);
            tvM.setGravity(Gravity.START|Gravity.BOTTOM);
            tvN.setGravity(Gravity.START|Gravity.BOTTOM);

            // The selected channel's column is white and the other is grey.
            if (_mainSettings.ch2Selected)
            {
                tvU2.setBackgroundColor(Color.WHITE);
                tvV2.setBackgroundColor(Color.WHITE);
                tvM2.setBackgroundColor(Color.WHITE);
                tvN2.setBackgroundColor(Color.WHITE);
                tvU1.setBackgroundColor(Color.parseColor("#F7F7F7"));
                tvV.setBackgroundColor(Color.parseColor("#F7F7F7"));
                tvM.setBackgroundColor(Color.parseColor("#F7F7F7"));
                tvN.setBackgroundColor(Color.parseColor("#F7F7F7"));
            }
            else
            {
                tvU1.setBackgroundColor(Color.WHITE);
                tvV.setBackgroundColor(Color.WHITE);
                tvM.setBackgroundColor(Color.WHITE);
                tvN.setBackgroundColor(Color.WHITE);
                tvU2.setBackgroundColor(Color.parseColor("#F7F7F7"));
                tvV2.setBackgroundColor(Color.parseColor("#F7F7F7"));
                tvM2.setBackgroundColor(Color.parseColor("#F7F7F7"));
                tvN2.setBackgroundColor(Color.parseColor("#F7F7F7"));
            }
        }
        else
        {
            tvU1.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f));
            tvU1.setTextColor(Color.BLACK);

            tvU2.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 0.0f));

            tvV.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f));
            tvV2.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 0.0f));
            tvM.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f));
            tvM2.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 0.0f));
            tvN.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f));
            tvN2.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 0.0f));

            tvU1.setGravity(Gravity.END|Gravity.BOTTOM);
            tvV.setGravity(Gravity.END|Gravity.BOTTOM);
            tvM.setGravity(Gravity.END|Gravity.BOTTOM);
            tvN.setGravity(Gravity.END|Gravity.BOTTOM);

            tvU1.setBackgroundColor(Color.WHITE);
            tvV.setBackgroundColor(Color.WHITE);
            tvM.setBackgroundColor(Color.WHITE);
            tvN.setBackgroundColor(Color.WHITE);

            tvU2.setText("");
            tvV2.setText("");
            tvM2.setText("");
            tvN2.setText("");
        }
    }

    /**
     * Registers the exported file with the media scanner so other apps can find it through the
     * media store; completion is only logged.
     */
    private void scanFile(String path) {

        MediaScannerConnection.scanFile(this,
                new String[] { path }, null,
                new MediaScannerConnection.OnScanCompletedListener() {
                    @Override
                    public void onScanCompleted(String path, Uri uri) {
                        Log.i("TAG", "Finished scanning " + path);
                    }
                });
    }
}
