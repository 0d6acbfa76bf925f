package eu.pelnerix.smartcell.activities;

/**
 * Implemented by the screens that show live raw counts of both channels. MeasurementDataProcessorService
 * hands them the average of 24 samples per channel.
 */
public interface ICalibActivity {
    void showMeasuredValue(int value1, int value2);
}
