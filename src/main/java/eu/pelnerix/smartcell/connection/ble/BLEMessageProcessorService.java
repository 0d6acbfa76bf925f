/*
 * Turns text messages received from the cell over BLE into updates of a CellSettings object and of
 * MainActivity's static state. A message starts with '@', then a scope character ('|' for the
 * whole cell, '<' or '>' and '{' or '}' for channel 0 or 1, '!' for commands), a two-character key
 * and a colon, followed by the value. Each process method tests the prefixes in turn and parses
 * the value into the matching field. Factory, settings and calibration messages only fill fields,
 * while any battery message also starts the conversion of the collected parameters once, guarded
 * by MainActivity.isParametersFinished_f. An X1 factory message or a '*' utility message clears
 * that flag again.
 */
package eu.pelnerix.smartcell.connection.ble;

import android.app.Activity;
import android.util.Log;

import eu.pelnerix.smartcell.R;
import eu.pelnerix.smartcell.activities.ICalibActivity;
import eu.pelnerix.smartcell.activities.ICalibrationActivity;
import eu.pelnerix.smartcell.activities.MainActivity;
import eu.pelnerix.smartcell.activities.SetupActivity;
import eu.pelnerix.smartcell.modemanager.ModeManagerFactory;
import eu.pelnerix.smartcell.utils.CellSettings;

public class BLEMessageProcessorService {
    private static BLEMessageProcessorService INSTANCE = null;

    private BLEMessageProcessorService() {}

    /**
     * Creates the instance on the first call and returns that same instance on every later call.
     */
    public static BLEMessageProcessorService getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new BLEMessageProcessorService();
        }

         return INSTANCE;
    }

    /**
     * Handles battery percentage (BP) and charge status (CS) messages for MainActivity. Every
     * call, whatever the key, then runs the conversion if the flag is clear: an
     * IActivityWithConvert activity converts itself, otherwise MainActivity goes through convert
     * here.
     */
    public void processBatteryMessage(String msg, Activity activity, CellSettings cellSettings) {

        if (activity instanceof MainActivity) {
            // The value is the text after the last colon, e.g. "@|BP:87" gives "87"; a non-numeric
            // value makes parseInt throw NumberFormatException.
            String valueStr = msg.substring(msg.lastIndexOf(":") + 1);
            if (msg.startsWith("@|BP:")) {
                MainActivity.setBatteryPercentage(Integer.parseInt(valueStr));
            } else if (msg.startsWith("@|CS:")) {
                int val = Integer.parseInt(valueStr);
                // The status code is inverted: 0 becomes 1, 1 becomes 0 and any other value
                // becomes 2.
                if (val == 0) MainActivity.charge_status = 1;
                else if (val == 1) MainActivity.charge_status = 0;
                else MainActivity.charge_status = 2;
                // Marks the options menu as changed so it is prepared again with the new charge
                // status.
                activity.invalidateOptionsMenu();
            }
        }

        // The flag is set before converting, so later battery messages skip the conversion until
        // X1 or '*' clears the flag.
        if (!MainActivity.isParametersFinished_f && activity instanceof IActivityWithConvert) {
            MainActivity.isParametersFinished_f = true;
            ((IActivityWithConvert) activity).convert();
        } else if (!MainActivity.isParametersFinished_f && isMainActivity(activity)) {
            // On the main screen the parameters are converted and stored for the cell.
            MainActivity.isParametersFinished_f = true;
            convert(activity, cellSettings);
        }
    }

    /**
     * Applies one factory message to cellSettings. Channel messages use '<' for channel 0 and '>'
     * for channel 1. cellSettings.channels must hold both entries.
     */
    public void processFactoryMessage(String msg, Activity activity, CellSettings cellSettings) {
        // The value starts after the last colon, e.g. "@<CT:F" gives "F" for channel 0.
        String valueStr = msg.substring(msg.lastIndexOf(":") + 1);
        int channelPos = 0;

        if (msg.startsWith("@|X1:")) {
            // Clearing the flag makes the next battery message run the conversion again for the
            // newly received parameters.
            MainActivity.isParametersFinished_f = false;
            cellSettings.firmware = valueStr;

        } else if (msg.startsWith("@|X2:")) {
            cellSettings.laird_version = valueStr;

        } else if (msg.startsWith("@|Sn:")) {
            cellSettings.serial = valueStr;
            // The serial is sent back to the cell inside an "@!Au:" command through
            // MainActivity.Instance, which must be set at this point.
            MainActivity.Instance.sensorMessageBLE("@!Au:" + valueStr);

        } else if (msg.startsWith("@|CN:")) {
            cellSettings.channelCount = Integer.parseInt(valueStr);
        } else if (msg.startsWith("@|SM:")) {
            cellSettings.maxRate = Integer.parseInt(valueStr);

        } else if (msg.startsWith("@<CT:") || msg.startsWith("@>CT:")) {  //Cell Type
            channelPos = getChannelNumber(msg);
            cellSettings.channels.get(channelPos).cellType = valueStr;

        } else if (msg.startsWith("@<U0:") || msg.startsWith("@>U0:")) { //Units
            channelPos = getChannelNumber(msg);
            cellSettings.channels.get(channelPos).natUnit = valueStr;
            cellSettings.channels.get(channelPos).chkUnit = valueStr;
            // A display unit already set is kept; only an empty one takes the native unit.
            // dispUnit must not be null here.
            if (cellSettings.channels.get(channelPos).dispUnit.equals("")) {
                cellSettings.channels.get(channelPos).dispUnit = valueStr;
            }

        } else if (msg.startsWith("@<R0:") || msg.startsWith("@>R0:")) { //Range
            channelPos = getChannelNumber(msg);

            float valueFloat = Float.parseFloat(valueStr);
            cellSettings.channels.get(channelPos).natRange = valueFloat;

            // natRange is set in every case; in SetupActivity with a new setting, the display
            // range, check range and axis scale are reset to the same value, e.g. R0 of 500 sets
            // all four fields to 500.
            if (isSetupActivity(activity) && SetupActivity.isNewSetting_f()) {
                cellSettings.channels.get(channelPos).natRange = valueFloat;
                cellSettings.channels.get(channelPos).dispRange = valueFloat;
                cellSettings.channels.get(channelPos).checkRange = valueFloat;
                cellSettings.channels.get(channelPos).dispScale = valueFloat;
            }
            // convertRange runs after the fields are updated, so it works from the new values.
            cellSettings.channels.get(channelPos).convertRange();

        } else if (msg.startsWith("@<PG:") || msg.startsWith("@>PG:")) {
            channelPos = getChannelNumber(msg);
            // 64 and 128 are codes: 64 takes MainActivity.volt and 128 twice that; any other value
            // is parsed straight into volt1, e.g. "2.5" gives 2.5.
            if (valueStr.equals("64")) {
                cellSettings.channels.get(channelPos).volt1 = MainActivity.volt;
            } else if (valueStr.equals("128")) {
                cellSettings.channels.get(channelPos).volt1 = 2.f * MainActivity.volt;
            } else {
                cellSettings.channels.get(channelPos).volt1 = Float.parseFloat(valueStr);
            }

        } else if (msg.startsWith("@<ZR:") || msg.startsWith("@>ZR:")) { //Hold z1
            channelPos = getChannelNumber(msg);
            cellSettings.channels.get(channelPos).holdZ1 = Float.parseFloat(valueStr);
        }
    }

    /**
     * Applies one settings message to cellSettings. N2, RC, Al and ND are only logged, and a
     * prefix that matches no branch leaves everything unchanged.
     */
    public void processSettingsMessage(String msg, Activity activity, CellSettings cellSettings) {
        int channelPos = 0;

        float floatFromValue = 0;
        int intFromValue = -1;

        String strFromValue = msg.substring(msg.lastIndexOf(":") + 1);

        if (msg.startsWith("@|N1:")) { //Design
            cellSettings.design = strFromValue;
        } else if (msg.startsWith("@|N2:")) { //Custom Name
            Log.i("BLEMessageProcessor", "Custom name is not supported yet");
        } else if (msg.startsWith("@|SR:")) { //Display Rate
            // SR carries a rate code mapped by mapDispRate: code 3 gives 25, an unknown code gives
            // 0.
            floatFromValue = mapDispRate(Integer.parseInt(strFromValue));
            cellSettings.dispRate = floatFromValue;
        } else if (msg.startsWith("@<Tr:") || msg.startsWith("@>Tr:")) { //Trigger
            channelPos = getChannelNumber(msg);
            floatFromValue = Float.parseFloat(strFromValue);
            cellSettings.channels.get(channelPos).trigger = floatFromValue;
        } else if (msg.startsWith("@<RC:") || msg.startsWith("@>RC:")) { //RangeCheck
            Log.i("BLEMessageProcessor", "RangeCheck");
        } else if (msg.startsWith("@<Hi:") || msg.startsWith("@>Hi:")) { //Upper
            channelPos = getChannelNumber(msg);
            floatFromValue = Float.parseFloat(strFromValue);
            cellSettings.channels.get(channelPos).upper = floatFromValue;
        } else if (msg.startsWith("@<Lo:") || msg.startsWith("@>Lo:")) { //Lower
            channelPos = getChannelNumber(msg);
            floatFromValue = Float.parseFloat(strFromValue);
            cellSettings.channels.get(channelPos).lower = floatFromValue;
        } else if (msg.startsWith("@<Al:") || msg.startsWith("@>Al:")) { //AlarmLimit
            Log.i("BLEMessageProcessor", "AlarmLimit");
        } else if (msg.startsWith("@<Sc:") || msg.startsWith("@>Sc:") || msg.startsWith("@<YS:") || msg.startsWith("@>YS:")) { //Axis Scale
            channelPos = getChannelNumber(msg);
            floatFromValue = Float.parseFloat(strFromValue);
            cellSettings.channels.get(channelPos).dispScale = floatFromValue;
        } else if (msg.startsWith("@<U1:") || msg.startsWith("@>U1:")) { //DisplayUnit
            channelPos = getChannelNumber(msg);
            cellSettings.channels.get(channelPos).dispUnit = strFromValue;
        } else if (msg.startsWith("@<Ta:") || msg.startsWith("@>Ta:")) { //Tare
            channelPos = getChannelNumber(msg);
            floatFromValue = Float.parseFloat(strFromValue);
            cellSettings.channels.get(channelPos).tareZero = floatFromValue;
        } else if (msg.startsWith("@|TM:")) { //Mode
            intFromValue = Integer.parseInt(strFromValue);
            // mapMode turns 1, 2 and 3 into the peak modes; 0 and any other code give Continuous.
            cellSettings.mode = mapMode(intFromValue);

            if (isMainActivity(activity)) {
                // On the main screen the new mode is saved first, then a mode manager is built
                // from the activity's own _mainSettings, not from the cellSettings argument, using
                // its mode, length, display rate and channel count.
                cellSettings.SaveSettings(cellSettings.address);
                MainActivity activityMainRef = (MainActivity) activity;
                activityMainRef._modeManager = ModeManagerFactory.MMFactory(activityMainRef._mainSettings.mode, activityMainRef._mainSettings.length,
                        activityMainRef._mainSettings.dispRate, activityMainRef._mainSettings.channelCount, activityMainRef._mainSettings);
                // Graph and layout are rebuilt after the new mode manager is in place (the channel
                // count may have changed).
                activityMainRef.drawInit();
                activityMainRef.layoutInit();
            }
        } else if (msg.startsWith("@|TO:")) {
            floatFromValue = Float.parseFloat(strFromValue);
            cellSettings.tmo = floatFromValue;
        } else if (msg.startsWith("@|OT:")) { //OffTime
            intFromValue = Integer.parseInt(strFromValue);
            // Stored as 1000 times the received value, e.g. 30 gives 30000.
            cellSettings.offTime = 1000 * intFromValue;
        } else if (msg.startsWith("@|AS:")) { //Auto Save
            intFromValue = Integer.parseInt(strFromValue);
            // Only 1 enables auto save; 0 or any other number disables it.
            cellSettings.autoSave = (intFromValue == 1);
        } else if (msg.startsWith("@|Sp:")) { //StopTriggerMode
            intFromValue = Integer.parseInt(strFromValue);
            cellSettings.stopTriggerMode = intFromValue;
        } else if (msg.startsWith("@<Sp:") || msg.startsWith("@>Sp:")) { //StopTrigger
            // Both channel prefixes write the same single field, so the last Sp value received
            // wins.
            floatFromValue = Float.parseFloat(strFromValue);
            cellSettings.stopOnTrigger = floatFromValue;
        } else if (msg.startsWith("@|AT:")) { //StopOn
            floatFromValue = Float.parseFloat(strFromValue);
            cellSettings.stopOn = floatFromValue;
        } else if (msg.startsWith("@|ND:")) { //Calibration Overdue Notification
            Log.i("BLEMessageProcessor", "Calibration overdue notification");
        }
    }

    /**
     * Applies one calibration message; channel keys use '{' for channel 0 and '}' for channel 1,
     * and raw counts are parsed as long.
     */
    public void processCalibrationData(String msg, Activity activity, CellSettings cellSettings) {
        int channelPos = 0;
        float floatFromValue = 0;

        // Here the value starts after the first colon, so a value containing colons is kept whole,
        // e.g. "@{TC:a:b" gives "a:b".
        String strFromValue = msg.substring(msg.indexOf(":") + 1);

        if (msg.startsWith("@{CM:") || msg.startsWith("@}CM:")) { //CAL Mode
            channelPos = getChannelNumber(msg);
            cellSettings.channels.get(channelPos).direction = Integer.parseInt(strFromValue);
        } else if (msg.startsWith("@{CV:") || msg.startsWith("@}CV:")) { //CAL Value
            channelPos = getChannelNumber(msg);
            cellSettings.channels.get(channelPos).calNominal = Float.parseFloat(strFromValue);
        } else if (msg.startsWith("@{CU:") || msg.startsWith("@}CU:")) { //CAL Unit
            channelPos = getChannelNumber(msg);
            cellSettings.channels.get(channelPos).calUnit = strFromValue;
            cellSettings.channels.get(channelPos).chkUnit = strFromValue;
            // CU sets both the calibration and check units, then both conversions run again with
            // the new unit.
            cellSettings.channels.get(channelPos).convertCalib();
            cellSettings.channels.get(channelPos).convertCheck();
        } else if (msg.startsWith("@{TC:") || msg.startsWith("@}TC:")) { //CAL Date
            // TC and TA are cell-wide, so the channel character does not change which field is
            // set.
            cellSettings.calDate = strFromValue;
        } else if (msg.startsWith("@{TA:") || msg.startsWith("@}TA:")) {
            cellSettings.setDate = strFromValue;
        } else if (msg.startsWith("@{P0:") || msg.startsWith("@}P0:")) { //Raw Zero
            channelPos = getChannelNumber(msg);
            cellSettings.channels.get(channelPos).rawZero = Long.parseLong(strFromValue);
        } else if (msg.startsWith("@{P1:") || msg.startsWith("@}P1:")) { //Raw Full
            channelPos = getChannelNumber(msg);
            cellSettings.channels.get(channelPos).rawFull = Long.parseLong(strFromValue);
        } else if (msg.startsWith("@{N0:") || msg.startsWith("@}N0:")) { //Raw Zero Neg
            channelPos = getChannelNumber(msg);
            cellSettings.channels.get(channelPos).rawNZero = Long.parseLong(strFromValue);
        } else if (msg.startsWith("@{N1:") || msg.startsWith("@}N1:")) { //Raw Full Neg
            channelPos = getChannelNumber(msg);
            cellSettings.channels.get(channelPos).rawNFull = Long.parseLong(strFromValue);
        } else if (msg.startsWith("@{M0:") || msg.startsWith("@}M0:")) { //mV0
            channelPos = getChannelNumber(msg);
            cellSettings.channels.get(channelPos).raw0mv1 = Long.parseLong(strFromValue);
        } else if (msg.startsWith("@{MV:") || msg.startsWith("@}MV:")) { //MV1
            channelPos = getChannelNumber(msg);
            cellSettings.channels.get(channelPos).maxmv1 = Float.parseFloat(strFromValue);
        } else if (msg.startsWith("@{MG:") || msg.startsWith("@}MG:")) { //gradient1
            channelPos = getChannelNumber(msg);
            cellSettings.channels.get(channelPos).grad1 = Float.parseFloat(strFromValue);
        }
    }
    /**
     * Handles control messages: '*' clears the conversion flag, "@!Of:" handles power-off codes,
     * and "@!Rn:" and "@!Sp:" start and stop measurement on MainActivity.Instance.
     */
    public void processUtilMessages(String msg, Activity activity, CellSettings cellSettings) {
        if (msg.startsWith("*")) {
            MainActivity.isParametersFinished_f = false;
        } else if (msg.startsWith("@!Of:")) {
            // The code is the text after the five-character prefix; a code outside 0, 1, 2 and 4
            // matches no case and has no effect.
            String sub = msg.substring(5);
            switch (sub) {
                case "0":
                case "4":
                    MainActivity.Instance.cancelConnection();
                    break;
                case "1": // OFF
                    // Only code 1 sets turnOffOk before cancelling; codes 0 and 4 cancel without
                    // it.
                    MainActivity.turnOffOk = true;

                    MainActivity.Instance.cancelConnection();
                    break;
                case "2": // low battery
                    MainActivity.Instance.showCustomToast(R.string.msg_low_battery);
                    break;
            }
        } else if (msg.startsWith("@!Rn:")) {
            MainActivity.Instance.startMeasurement();
        } else if (msg.startsWith("@!Sp:")) {
            MainActivity.Instance.stopMeasurement();
        }


    }




    /**
     * Utility methods
     * **/
    private int getChannelNumber(String msg) {
        // Reads the scope character after '@': '>' and '}' give channel 1, any other character,
        // including '<', '{' and '|', gives channel 0. msg must have at least two characters.
        char id = msg.charAt(1);

        if (id == '>' || id == '}') {
            return 1;
        }

        return 0;
    }

    private boolean isSetupActivity(Activity activity) {
        return activity instanceof SetupActivity;
    }
    private boolean isCalibActivity(Activity activity) {
        return activity instanceof ICalibActivity;
    }
    private boolean isCalibrationActivity(Activity activity) {
        return activity instanceof ICalibrationActivity;
    }
    private boolean isMainActivity(Activity activity) {
        return activity instanceof MainActivity;
    }


    /**
     * In SetupActivity with parameter mode 2, converts both channels, detects a displacement cell
     * and refreshes the settings screen; in MainActivity, converts both channels and saves the
     * settings under the cell's address.
     */
    private void convert(Activity activity, CellSettings cellSettings) {
        if (isSetupActivity(activity) && SetupActivity.getParMode() == 2) {
            doConvert(cellSettings);

            // A displacement cell has channel 0 of type "F" and channel 1 of type "H"; it forces
            // Single Peak mode. Both cellType values must be non-null.
            cellSettings.displacementCell = cellSettings.channels.get(0).cellType.equals("F") && cellSettings.channels.get(1).cellType.equals("H");
            if (cellSettings.displacementCell) {
                cellSettings.mode = "Single Peak";
            }

            SetupActivity activityRef = (SetupActivity) activity;
            activityRef.enableSettings(true);
            activityRef.showTmpSettings();
        }
        if (isMainActivity(activity)) {
            doConvert(cellSettings);
            cellSettings.SaveSettings(cellSettings.address);
        }
    }
    private void doConvert(CellSettings cellSettings) {
        // For each channel the check values are converted before the calibration values, and
        // setFloats runs only after both channels are converted; the list needs both entries.
        cellSettings.channels.get(0).convertCheck();
        cellSettings.channels.get(0).convertCalib();
        cellSettings.channels.get(1).convertCheck();
        cellSettings.channels.get(1).convertCalib();

        cellSettings.channels.get(0).setFloats();
        cellSettings.channels.get(1).setFloats();
    }

    /**
     * Codes 1 to 8 give rates doubling from 6.25 to 800, code 9 gives 1200, and any other code
     * gives 0.
     */
    private float mapDispRate(int value) {
        float valueFloat = 0;
        switch (value) {
            case 1: valueFloat = 6.25F; break;
            case 2: valueFloat = 12.5F; break;
            case 3: valueFloat = 25; break;
            case 4: valueFloat = 50; break;
            case 5: valueFloat = 100; break;
            case 6: valueFloat = 200; break;
            case 7: valueFloat = 400; break;
            case 8: valueFloat = 800; break;
            case 9: valueFloat = 1200; break;
        }

        return valueFloat;
    }

    private String mapMode(int value) {
        String mode = "Continuous";
        switch (value) {
            case 1: mode = "Single Peak"; break;
            case 2: mode = "Double Peaks"; break;
            case 3: mode = "Multiple Peaks"; break;
        }

        return mode;
    }
}
