/*
 * Maps a mode name and sensor count to a ModeManager subclass, passing length, timeFactor and
 * settings straight through. Exactly 2 sensors selects the two-channel classes; any other count,
 * including 0 or 3, selects the single-channel ones. Building one has side effects, since each
 * shown subclass constructor calls showMode on MainActivity.Instance.
 */
package eu.pelnerix.smartcell.modemanager;

import eu.pelnerix.smartcell.utils.CellSettings;

public class ModeManagerFactory {

    public static ModeManager MMFactory(String modeString, float length, float timeFactor, int sensors, CellSettings scs){

        ModeManager MeasurementMode = null;

        /* **********************************************
        Get the activated sensors.
        sensors == 2 => two-channel mode managers, otherwise single-channel ones
        ********************************************** */
        if (sensors != 2) {
            // Matching is exact and case-sensitive, and a null modeString makes the String switch
            // throw NullPointerException.
            switch (modeString)
            {
                case "Single Peak":
                    MeasurementMode = new ModeManagerSingle0(modeString, length, timeFactor,scs);
                    break;
                case "Double Peaks":
                    MeasurementMode = new ModeManagerDouble0(modeString, length, timeFactor,scs);
                    break;
                case "Multiple Peaks":
                    MeasurementMode = new ModeManagerMultiple0(modeString, length, timeFactor,scs);
                    break;
                case "Continuous":
                    MeasurementMode = new ModeManagerContinous0(modeString, length, timeFactor,scs);
                    break;
                default:
                    // An unrecognized name, such as "continuous" in lower case, falls back to the
                    // base ModeManager, so every branch returns a new object and the result is
                    // never null.
                    MeasurementMode = new ModeManager(modeString, length, timeFactor,scs);
            }
        }
        else
        {
            switch (modeString)
            {
                case "Single Peak":
                    MeasurementMode = new ModeManagerSingle1(modeString, length, timeFactor,scs);
                    break;
                case "Double Peaks":
                    MeasurementMode = new ModeManagerDouble1(modeString, length, timeFactor,scs);
                    break;
                case "Multiple Peaks":
                    MeasurementMode = new ModeManagerMultiple1(modeString, length, timeFactor,scs);
                    break;
                case "Continuous":
                    MeasurementMode = new ModeManagerContinous1(modeString, length, timeFactor,scs);
                    break;
                default:
                    MeasurementMode = new ModeManager(modeString, length, timeFactor,scs);
            }
        }
        return  MeasurementMode;
    }

}
