package eu.pelnerix.smartcell.activities;

/**
 * Implemented by the calibration screens that take load points from the averaged samples.
 * MeasurementDataProcessorService asks for the channel ("@<" or "@>") and the step, stores the
 * average through the screen and then shows it.
 */
public interface ICalibrationActivity {
    String getDirSignal();

    int getMode();

    void showMeasuredValue(int iVal, float fVal);

    void showCalibPoints();
}
