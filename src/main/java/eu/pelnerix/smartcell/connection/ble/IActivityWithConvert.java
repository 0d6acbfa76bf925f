package eu.pelnerix.smartcell.connection.ble;

/**
 * Implemented by activities that convert values once the cell's parameters have been received.
 * **/
public interface IActivityWithConvert {
    /**
     * Called once per parameter cycle from processBatteryMessage.
     */
    void convert();
}
