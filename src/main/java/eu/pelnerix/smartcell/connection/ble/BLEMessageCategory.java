/*
 * Declares five constants with no fields or methods.
 */
package eu.pelnerix.smartcell.connection.ble;

public enum BLEMessageCategory {
    BATTERY,
    FACTORY,
    SETTINGS,
    CALIBRATION,
    UTILS
}
