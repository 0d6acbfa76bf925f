package eu.pelnerix.smartcell.modemanager;

import android.app.Activity;
import android.os.Handler;

import eu.pelnerix.smartcell.activities.Calibration1VActivity;
import eu.pelnerix.smartcell.activities.CalibrationActivity;
import eu.pelnerix.smartcell.activities.ICalibActivity;
import eu.pelnerix.smartcell.activities.ICalibrationActivity;
import eu.pelnerix.smartcell.activities.MainActivity;

import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Acquires the received data from the sure torque mote and stores it in queue.
 * The queue is resolved in a repeating handler with a standardized rate.
 */
public class MeasurementDataProcessorService {

    private static MeasurementDataProcessorService INSTANCE;
    /**
     * The handlers tick time in milliseconds.
     */
    private int processingInterval = 2; //milliseconds

    /**
     * The data queue for first channel.
     */
    private final ConcurrentLinkedQueue<Short> queueCh1 = new ConcurrentLinkedQueue<Short>();

    /**
     * The data queue for second channel.
     */
    private final ConcurrentLinkedQueue<Short> queueCh2 = new ConcurrentLinkedQueue<Short>();

    /**
     * Default Handlers callback that calls the {@link #processMeasurementData()} method after
     * the {@link #processingInterval} has passed.
     */
    private final Runnable processorRunnable = new Runnable() {

        @Override
        public void run() {

            // The repost sits in finally so an exception during processing does not end the
            // repetition. Only removeCallbacks stops it.
            try {
                processMeasurementData();
            } finally {
                mHandler.postDelayed(processorRunnable, processingInterval);
            }

        }
    };
    private Activity activity = null;
    /**
     * The sums and the counter are shared by both calibration callbacks and are not reset by
     * setProcessor, so a partial sum carries over to the next activity.
     */
    private int iAvg1 = 0;
    private int iAvg2 = 0;
    private int avgCnt = 0;
    private final Runnable processorCalibRunnable = new Runnable() {

        @Override
        public void run() {

            try {
                calibProcessMeasurementData();
            } finally {
                mHandler.postDelayed(processorCalibRunnable, processingInterval);
            }
        }
    };

    /**
     * Handlers callback that calls the {@link #calibrationProcessMeasurementData()} method after
     * the {@link #processingInterval} has passed.
     */
    private final Runnable processorCalibrationRunnable = new Runnable() {

        @Override
        public void run() {

            try {
                calibrationProcessMeasurementData();

            } finally {
                mHandler.postDelayed(processorCalibrationRunnable, processingInterval);
            }
        }
    };

    /**
     * Field initializers run before the constructor body, so the handler exists when the
     * constructor starts the first callback. The no-argument Handler binds to the calling thread's
     * Looper, so every callback runs on the thread that first calls getInstance.
     */
    private final Handler mHandler = new Handler();

    private MeasurementDataProcessorService() {
        currentRunnable = processorRunnable;
        startProcessing();
    }

    /**
     * Not synchronized. Creating the instance also starts processing with the default callback.
     */
    public static MeasurementDataProcessorService getInstance() {
        if (INSTANCE == null)
            INSTANCE = new MeasurementDataProcessorService();
        return INSTANCE;
    }

    /**
     * The callback that processes the stored data.
     */
    private Runnable currentRunnable;

    /**
     * Stores the new data.
     *
     * @param value the data to be added
     * @param Ch2   {@code true} if second channel, {@code false} if first channel
     */
    public void storeMeasurementData(short value, boolean Ch2) {

        // Both queues are concurrent, so readings may be added from a thread other than the
        // handler's.
        if (Ch2)
            queueCh2.add(value);
        else
            queueCh1.add(value);
    }

    /**
     * Call every processingInterval ms, loops over the received data and calls for processing of
     * each reading.
     */
    public void processMeasurementData() {
        // size() is read again on each pass while polling shrinks it and i grows. One call
        // therefore takes about half of what is queued: with 10 queued, 5 pairs are processed and
        // the rest waits for later ticks.
        for (int i = 0; i < queueCh1.size(); i++) {
            //get data value of both channels
            Short measurementValueCH1 = queueCh1.poll();
            // Readings are paired by queue order. A missing second-channel reading becomes 0.
            Short measurementValueCH2 = queueCh2.poll();
            if (measurementValueCH1 == null) break;
            if (measurementValueCH2 == null) measurementValueCH2 = 0;
            MainActivity.Instance._modeManager.processData(measurementValueCH1.shortValue(), measurementValueCH2.shortValue());
        }
    }

    /**
     * Used with an {@link ICalibActivity}: averages the received data of both channels over
     * 24 readings and shows the averages.
     */
    public void calibProcessMeasurementData() {
        for (int i = 0; i < queueCh1.size(); i++) {
            //get data value of both channels
            Short DataCh1 = queueCh1.poll();
            Short DataCh2 = queueCh2.poll();

            if (DataCh1 == null) break;
            if (DataCh2 == null) DataCh2 = 0;
            // Sums 24 readings. The next reading only triggers the output and is not itself added.
            // Twenty-four shorts stay well within int range.
            if (avgCnt < 24) {
                iAvg1 += DataCh1;
                iAvg2 += DataCh2;
                avgCnt++;
            } else {
                // avgCnt is 24 here, never zero. Integer division truncates toward zero.
                iAvg1 = iAvg1 / avgCnt;
                iAvg2 = iAvg2 / avgCnt;
                avgCnt = 0;
                ((ICalibActivity) activity).showMeasuredValue(iAvg1, iAvg2);
                // With tare_f set, the averages also go to the mode manager after being shown.
                if (MainActivity.tare_f)
                    MainActivity.Instance._modeManager.processData(iAvg1, iAvg2);
                iAvg1 = 0;
                iAvg2 = 0;
            }
        }
    }

    /**
     * Called every processingInterval ms, when calibrating the sensor.
     * Uses the ICalibrationActivity Interface to set the voltage or charges depending on active mode.
     * Also Calculates the current value of the analog signal.
     */
    public void calibrationProcessMeasurementData() {
        for (int i = 0; i < queueCh1.size(); i++) {
            //get data value of both channels
            Short DataCh1 = queueCh1.poll();
            Short DataCh2 = queueCh2.poll();

            if (DataCh1 == null) break;
            if (DataCh2 == null) DataCh2 = 0;
            if (avgCnt < 24) {
                iAvg1 += DataCh1;
                iAvg2 += DataCh2;
                avgCnt++;
            } else {
                iAvg1 = iAvg1 / avgCnt;
                iAvg2 = iAvg2 / avgCnt;
                avgCnt = 0;
                ICalibrationActivity calibrationAct = (ICalibrationActivity) activity;
                //average of the channel selected by the signal direction
                int selectedAvg;
                // "@<" selects channel 1. Any other direction selects channel 2.
                if ((calibrationAct.getDirSignal().equals("@<"))) {
                    selectedAvg = iAvg1;
                } else {
                    selectedAvg = iAvg2;
                }
                // Any other activity is cast to Calibration1VActivity, so only these two types may
                // reach this callback.
                if (activity instanceof CalibrationActivity) {

                    // Modes 0 to 3 store the average as pMax, pZero, nMax and nZero. Any other
                    // mode stores nothing but still shows the value.
                    switch (calibrationAct.getMode()) {
                        case 0:
                            ((CalibrationActivity) activity).setpMax(selectedAvg);
                            break;
                        case 1:
                            ((CalibrationActivity) activity).setpZero(selectedAvg);
                            break;
                        case 2:
                            ((CalibrationActivity) activity).setnMax(selectedAvg);
                            break;
                        case 3:
                            ((CalibrationActivity) activity).setnZero(selectedAvg);
                            break;

                    }
                    float dInitialCharges01;

                    if ((calibrationAct.getDirSignal().equals("@<"))) {

                        ModeManager.Instance.mmChannel1.calculateValue(selectedAvg);
                        dInitialCharges01 = ModeManager.Instance.mmChannel1.getfValN();
                    } else {
                        ModeManager.Instance.mmChannel2.calculateValue(selectedAvg);
                        dInitialCharges01 = ModeManager.Instance.mmChannel2.getfValN();
                    }
                    // Values between -0.05 and 0 are shown as 0, so a reading just below zero
                    // shows no minus sign.
                    if (dInitialCharges01 < 0 && dInitialCharges01 > -0.05) dInitialCharges01 = 0;
                    calibrationAct.showMeasuredValue(selectedAvg, dInitialCharges01);

                    calibrationAct.showCalibPoints();
                } else {

                    // Modes 0 and 1 store vMax and vZero. Other modes store nothing.
                    switch (calibrationAct.getMode()) {
                        case 0:
                            ((Calibration1VActivity) activity).setvMax(selectedAvg);
                            break;
                        case 1:
                            ((Calibration1VActivity) activity).setvZero(selectedAvg);
                            break;

                    }
                    float dInitialVoltage;

                    if ((calibrationAct.getDirSignal().equals("@<"))) {
                        ModeManager.Instance.mmChannel1.calculateValue(selectedAvg);
                        dInitialVoltage = ModeManager.Instance.mmChannel1.getfValN();
                    } else {
                        ModeManager.Instance.mmChannel2.calculateValue(selectedAvg);
                        dInitialVoltage = ModeManager.Instance.mmChannel2.getfValN();
                    }
                    if (dInitialVoltage < 0 && dInitialVoltage > -0.05) dInitialVoltage = 0;
                    calibrationAct.showMeasuredValue(selectedAvg, dInitialVoltage);
                    calibrationAct.showCalibPoints();

                }
                iAvg1 = 0;
                iAvg2 = 0;
            }
        }
    }

    /**
     * Starts the handler repetition at currentRunnable.
     */
    public void startProcessing() {

        // Runs the callback once, right away, on the calling thread; it then reposts itself.
        // Starting again without stopping first would run two repeating chains.
        currentRunnable.run();
    }

    /**
     * Stops the handler repetition at currentRunnable.
     */
    public void stopProcessing() {

        // Removes only pending posts of the current callback, so currentRunnable must still be the
        // one that was started.
        mHandler.removeCallbacks(currentRunnable);
    }

    /**
     * Sets a new handler callback
     *
     * @param activity {@link Activity} that defines the methods that are run when
     *                 {@link Activity} are opened
     */
    public void setProcessor(Activity activity) {
        // Stop before replacing currentRunnable, otherwise the old chain could no longer be
        // removed.
        stopProcessing();

        // For an activity of neither calibration type, the stored activity keeps its previous
        // value.
        if (activity instanceof ICalibActivity) {
            currentRunnable = processorCalibRunnable;
            this.activity = activity;

        } else if (activity instanceof ICalibrationActivity) {
            currentRunnable = processorCalibrationRunnable;
            this.activity = activity;
        } else
            currentRunnable = processorRunnable;

        startProcessing();
    }

    public int getProcessingInterval() {
        return processingInterval;
    }

    /**
     * Sets a new {@link #processingInterval}.
     *
     * @param processingInterval new processing interval
     */
    public void setProcessingInterval(int processingInterval) {
        // Stopping first lets the new interval take effect without leaving a second chain running.
        stopProcessing();
        this.processingInterval = processingInterval;
        startProcessing();
    }
}
