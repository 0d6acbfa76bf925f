/*
 * Holds one measuring channel's calibration and display settings. It saves them to a named
 * SharedPreferences file and works out unit conversion factors from them. ReadStored loads the
 * stored fields, then runs convertRange, convertCalib and convertCheck, and finally setFloats.
 * Each convert method looks up natUnit and a target unit in a string array chosen by cellType,
 * then takes the factor from the matching row and column of a conversion table. setFloats copies
 * the raw counts as floats. SaveSettings writes back only the stored fields, and ReadStored
 * recomputes the derived ranges and factors on each load. All storage and unit lookups go through
 * MainActivity.Instance's application context, so that instance must be set before any of these
 * methods run.
 */
package eu.pelnerix.smartcell.utils;

import android.content.Context;
import android.content.SharedPreferences;

import eu.pelnerix.smartcell.R;
import eu.pelnerix.smartcell.activities.MainActivity;

public class Channel {

    public int id;              //id
    public String cellType;     //cellType
    public String natUnit;      //native unit
    public Float natRange;      //native range
    /**
     * Not saved: ReadStored sets it to 0, and convertRange then sets it to natRange times
     * dispConv, except for the "%" display unit, where convertRange leaves it as it is.
     */
    public Float dispRange;     //display range (converted)
    public Float dispScale;     //display scale
    public Integer direction;   //rotation direction
    public Long rawNZero;       //native Zero
    public Long rawNFull;       //native Full
    /**
     * Saved and read back as Long counts; setFloats copies rawZero and rawFull into fValA and
     * fValB for float arithmetic.
     */
    public Long rawZero;        //auto-calibrated Zero
    public Long rawFull;        //auto-calibrated Full
    public Float tareZero;      //tare Zero offset
    public String calUnit;      //calibration unit
    public Float calNominal;    //calibration nominal value
    public String dispUnit;     //display unit
    //----------------------
    public Long raw0mv1;        //auto-calibrated zero without bridge voltage
    public Float maxmv1;        //force sensor signal from strain gauge, max return at natRange
    public Float grad1;         //gradient on mv1, hold for check
    public Float trigger;       //AE trigger limit
    public Float lower;         //AE value limits
    public Float upper;
    public Float holdZ1;        //Holding function treshold
    public Float volt1;         //bridge voltage
    //----------------------
    public String chkUnit;      //unit over which natural range is converted for check function
    /**
     * Derived by convertCheck as natRange times chkConv and never saved.
     */
    public Float checkRange;    //checking upper range
    /**
     * Factor from natUnit to dispUnit, or 100/natRange for "%", set by convertRange; it stays 1.0
     * when either unit is not found.
     */
    public Float dispConv;
    /**
     * Factor from natUnit to calUnit, set by convertCalib; 1.0 when the type or either unit is not
     * found.
     */
    public Float calConv;
    /**
     * Set only by convertCheck and copied by copyFrom; it is not saved.
     */
    private Float chkConv;

    /**
     * These mirrors go stale when the raw values or calNominal change, until setFloats runs again.
     */
    public Float fValA;         //auto-calibrated Zero float for calculation
    public Float fValB;         //auto-calibrated Full float
    public Float fValNA;        //native Zero float
    public Float fValNB;        //native Full float
    public Float fValC;         //calibration nominal value

    //------------------------------------
    //Conversion factors between units, indexed [native unit][target unit]

    private Float[][] convF = new Float[][]  { //FORCE
            {1.0F,          0.10197F,       0.2248F,         0.00010197F},   //Newton
            {9.806806F,     1.0F,           2.2046F,         0.001F},        //kp
            {4.4483986F,    0.45359704F,    1.0F,            0.00045359702F}, //lbs
            {9806.806F,     1000.0F,        2204.6F,         1.0F},          //tonnes
    };

    /**
     * Like convF, each table is indexed [position of natUnit][position of target unit] within the
     * string array for the cell type, so its row and column order must match that array. Here the
     * six rows and columns use the same order, so [4][5] is 0.083333336 and its mirror [5][4] is
     * 12.0.
     */
    private Float[][] convM = new Float[][] {  //TORQUE
            {1.0F,        10.0F,        100.0F,       10.1972F,      8.850749F,  0.7375624F},    //Nm
            {0.1F,        1.0F,         10.0F,        1.0197F,       0.8850749F, 0.07375624F},    //dNm
            {0.01F,       0.1F,         1.0F,         0.102F,        0.08850749F,0.007375624F},   //Ncm
            {0.098066136F,0.98066133F,  9.806614F,    1.0F,          0.86795884F,0.07232989F},    //kgcm
            {0.11298479F, 1.1298479F,   11.298479F,   1.1521F,       1.0F,       0.083333336F},   //in lbs
            {1.3558174F,  13.558174F,   135.58174F,   13.8255F,      12.0F,      1.0F},           //ft lbs
    };

    /**
     * A single entry: only position 0 to position 0 converts (factor 1.0), and any other pair
     * fails the bounds checks and keeps the factor 1.0.
     */
    private Float[][] convP = new Float[][] {  //PRESSURE
            {1.0F},
    };

    /**
     * Example: natUnit at position 0 and a target at position 1 give 0.03937008, so 50 becomes
     * about 1.9685.
     */
    private Float[][] convH = new Float[][] {   //DISPLACEMENT
            {1.0F,      0.03937008F},           //mm
            {25.4F,     1.0F},                  //inches
    };

    //------------------------------------

    public Channel(int n) {
        // Every conversion factor starts at 1.0 and every number at zero, so conversions before
        // any load leave values unscaled. The String fields start empty rather than null, so the
        // switch on cellType does not throw.
        id = n;
        cellType = "";
        natUnit = "";
        natRange = 0.0F;
        dispRange = 0.0F;
        dispScale = 0.0F;
        direction = 0;
        rawNZero = 0L;
        rawNFull = 0L;
        rawZero = 0L;
        rawFull = 0L;
        tareZero = 0.0F;
        calUnit = "";
        calNominal = 0.0F;
        dispUnit = "";
        raw0mv1 = 0L;
        maxmv1 = 0F;
        grad1 = 0F;
        trigger = 0.0F;
        lower = 0.0F;
        upper = 0.0F;
        holdZ1 = 0.0F;
        volt1 = .0F;
        chkUnit = "";
        checkRange = 0F;
        dispConv = 1.0F;
        calConv = 1.0F;
        chkConv = 1.0F;
        fValA = 0F;
        fValB = 0F;
        fValNA = 0F;
        fValNB = 0F;
        fValC = 0F;
    }

    /**
     * Copies field by field, including the private chkConv. A field added to the class must also
     * be added here, or a copy keeps its previous value for it.
     */
    public void copyFrom(Channel other) {
        id = other.id;
        cellType = other.cellType;
        natUnit = other.natUnit;
        natRange = other.natRange;
        dispRange = other.dispRange;
        dispScale = other.dispScale;
        direction = other.direction;
        rawNZero = other.rawNZero;
        rawNFull = other.rawNFull;
        rawZero = other.rawZero;
        rawFull = other.rawFull;
        tareZero = other.tareZero;
        calUnit = other.calUnit;
        calNominal = other.calNominal;
        dispUnit = other.dispUnit;

        raw0mv1 = other.raw0mv1;
        maxmv1 = other.maxmv1;
        grad1 = other.grad1;
        trigger = other.trigger;
        lower = other.lower;
        upper = other.upper;
        holdZ1 = other.holdZ1;
        volt1 = other.volt1;
        chkUnit = other.chkUnit;
        checkRange = other.checkRange;
        dispConv = other.dispConv;
        calConv = other.calConv;
        chkConv = other.chkConv;

        fValA = other.fValA;
        fValB = other.fValB;
        fValNA = other.fValNA;
        fValNB = other.fValNB;
        fValC = other.fValC;
    }

    /**
     * Multiplying by 1.0F widens each Long to float. A float holds whole numbers exactly only up
     * to 16,777,216, so a count of 16,777,217 becomes 16,777,216.
     */
    public void setFloats () {
        fValA = rawZero * 1.0F;
        fValB = rawFull * 1.0F;
        fValNA = rawNZero * 1.0F;
        fValNB = rawNFull * 1.0F;
        fValC = calNominal;
    }

    public void ReadStored (String prefs) {
        Context appContext = MainActivity.Instance.getApplicationContext();
        // Mode 0 is Context.MODE_PRIVATE. The prefs argument names the file, so different names
        // give independent sets of settings.
        SharedPreferences settings = appContext.getSharedPreferences(prefs, 0);

        // natUnit serves as the presence test. When it is empty, as before any save or after
        // ClearSettings, the block is skipped and every other field keeps its current value.
        natUnit = settings.getString(appContext.getResources().getString(R.string.stored_nativeUnit), "");
        if (natUnit.length() > 0) {
            id = settings.getInt(appContext.getResources().getString(R.string.stored_id), 0);
            cellType = settings.getString(appContext.getResources().getString(R.string.stored_type), "");
            natUnit = settings.getString(appContext.getResources().getString(R.string.stored_nativeUnit), "");
            natRange = settings.getFloat(appContext.getResources().getString(R.string.stored_range), 0.0F);
            // dispRange is not stored. Zeroing it here means the "%" branch of convertRange, which
            // does not set it, leaves 0 instead of a value from before the load.
            dispRange = 0.0F;
            dispScale = settings.getFloat(appContext.getResources().getString(R.string.stored_yScale), 0.0F);
            direction = settings.getInt(appContext.getResources().getString(R.string.stored_direction), 0);
            rawNZero = settings.getLong(appContext.getResources().getString(R.string.stored_rawNZero), 0L);
            rawNFull = settings.getLong(appContext.getResources().getString(R.string.stored_rawNFull), 0L);
            rawZero = settings.getLong(appContext.getResources().getString(R.string.stored_rawZero), 0L);
            rawFull = settings.getLong(appContext.getResources().getString(R.string.stored_rawFull), 0L);
            tareZero = settings.getFloat(appContext.getResources().getString(R.string.stored_tareZero), 0.0F);
            calUnit = settings.getString(appContext.getResources().getString(R.string.stored_calibUnit), "");
            calNominal = settings.getFloat(appContext.getResources().getString(R.string.stored_calibNominal), 0.0F);
            dispUnit = settings.getString(appContext.getResources().getString(R.string.stored_displayUnit), "");

            raw0mv1 = settings.getLong(appContext.getResources().getString(R.string.stored_raw0mv1), 0L);
            maxmv1 = settings.getFloat(appContext.getResources().getString(R.string.stored_maxmv1), 0.0F);
            grad1 = settings.getFloat(appContext.getResources().getString(R.string.stored_grad1), 0.0F);
            trigger = settings.getFloat(appContext.getResources().getString(R.string.stored_trigger), 0.0F);
            lower = settings.getFloat(appContext.getResources().getString(R.string.stored_lower), 0.0F);
            upper = settings.getFloat(appContext.getResources().getString(R.string.stored_upper), 0.0F);
            holdZ1 = settings.getFloat(appContext.getResources().getString(R.string.stored_hold_Z1), 0.0F);
            volt1 = settings.getFloat(appContext.getResources().getString(R.string.stored_volt1), 0.0F);

            // chkUnit must be set before convertCheck, which reads it, so after a load the check
            // conversion follows the calibration unit.
            chkUnit = calUnit;
            // The three conversions write separate fields and can run in any order. setFloats must
            // come after the raw values are read.
            convertRange();
            convertCalib();
            convertCheck();
            setFloats();
        }
    }

    /**
     * Writes only the stored fields; ReadStored rebuilds dispRange, chkUnit, checkRange, the
     * factors and the float copies. apply() updates the in-memory preferences at once and writes
     * to disk in the background, so it reports no I/O result.
     */
    public void SaveSettings (String prefs) {
        Context appContext = MainActivity.Instance.getApplicationContext();
        SharedPreferences.Editor ed = appContext.getSharedPreferences(prefs, 0).edit();
        ed.putInt(appContext.getResources().getString(R.string.stored_id), id);
        ed.putString(appContext.getResources().getString(R.string.stored_type), cellType);
        // Saving an empty natUnit makes the next ReadStored skip loading every field.
        ed.putString(appContext.getResources().getString(R.string.stored_nativeUnit), natUnit);
        ed.putFloat(appContext.getResources().getString(R.string.stored_range), natRange);
        ed.putFloat(appContext.getResources().getString(R.string.stored_yScale), dispScale);
        ed.putInt(appContext.getResources().getString(R.string.stored_direction), direction);
        ed.putLong(appContext.getResources().getString(R.string.stored_rawZero), rawZero);
        ed.putLong(appContext.getResources().getString(R.string.stored_rawFull), rawFull);
        ed.putLong(appContext.getResources().getString(R.string.stored_rawNZero), rawNZero);
        ed.putLong(appContext.getResources().getString(R.string.stored_rawNFull), rawNFull);
        ed.putFloat(appContext.getResources().getString(R.string.stored_tareZero), tareZero);
        ed.putString(appContext.getResources().getString(R.string.stored_calibUnit), calUnit);
        ed.putFloat(appContext.getResources().getString(R.string.stored_calibNominal), calNominal);
        ed.putString(appContext.getResources().getString(R.string.stored_displayUnit), dispUnit);
        ed.putLong(appContext.getResources().getString(R.string.stored_raw0mv1), raw0mv1);
        ed.putFloat(appContext.getResources().getString(R.string.stored_maxmv1), maxmv1);
        ed.putFloat(appContext.getResources().getString(R.string.stored_grad1), grad1);
        ed.putFloat(appContext.getResources().getString(R.string.stored_trigger), trigger);
        ed.putFloat(appContext.getResources().getString(R.string.stored_lower), lower);
        ed.putFloat(appContext.getResources().getString(R.string.stored_upper), upper);
        ed.putFloat(appContext.getResources().getString(R.string.stored_hold_Z1), holdZ1);
        ed.putFloat(appContext.getResources().getString(R.string.stored_volt1), volt1);
        ed.apply();
    }

    public void ClearSettings(String prefs) {

        Context appContext = MainActivity.Instance.getApplicationContext();
        // clear() removes every key in the named file. ReadStored then finds natUnit empty and
        // returns without assigning anything, so this object keeps its in-memory values.
        appContext.getSharedPreferences(prefs, 0).edit().clear().apply();
        ReadStored(prefs);
    }

    /**
     * For "%", dispConv is 100/natRange. For example, natRange 500 gives 0.2, so 250 native units
     * show as 50. With natRange 0, float division gives Infinity.
     */
    public void convertRange () {
        //conversion of range to display unit

        if (dispUnit.equals("%"))
            dispConv = 100.0F / natRange;
        else {
            Context context = MainActivity.Instance.getApplicationContext();
            Float[][] convTbl = null;
            String[] units = null;
            // Starting from natRange means an unknown type or unit leaves the range unconverted,
            // with dispConv 1.0.
            dispRange = natRange;
            // A cellType with no matching case leaves units and convTbl null, so len stays 0 and
            // no lookup happens.
            switch (cellType) {
                case "F":
                    units = context.getResources().getStringArray(R.array.force_array);
                    convTbl = convF;
                    break;
                case "M":
                    units = context.getResources().getStringArray(R.array.torque_array);
                    convTbl = convM;
                    break;
                case "P":
                    units = context.getResources().getStringArray(R.array.pressure_array);
                    convTbl = convP;
                    break;
                case "H":
                    units = context.getResources().getStringArray(R.array.displacement_array);
                    convTbl = convH;
                    break;
            }
            // -1 marks not found. Each loop keeps the first position whose text equals the unit
            // exactly, including case.
            int dispConvPos = -1;
            int natConvPos = -1;
            int len = 0;
            if (units != null)
                len = units.length;
            if (len > 0) {
                for (int i = 0; i < len; i++) {
                    if (natUnit.equals(units[i])) {
                        natConvPos = i;
                        break;
                    }
                }
                for (int i = 0; i < len; i++) {
                    if (dispUnit.equals(units[i])) {
                        dispConvPos = i;
                        break;
                    }
                }
            }
            dispConv = 1.0F;
            // Both positions must fit the string array and the table, because the array may list
            // more units than the table holds. Example: a force cell with natUnit at position 0
            // and dispUnit at position 1 gets dispConv 0.10197, and natRange 500 becomes 50.985.
            if (natConvPos >= 0 && natConvPos < len && dispConvPos >= 0 && dispConvPos < len)
                if (convTbl != null && natConvPos < convTbl.length && dispConvPos < convTbl[natConvPos].length) {
                    dispConv = convTbl[natConvPos][dispConvPos];
                    dispRange = dispRange * dispConv;
                }
        }
    }

    /**
     * Uses the same lookup as convertRange, with calUnit as the target, and changes only calConv.
     * Example: torque row 3, column 0 gives calConv 0.098066136; if either unit is missing,
     * calConv is 1.0.
     */
    public void convertCalib() {
        //conversion factor from native unit to calibration unit

        Float convert = 1.0F;
        Float[][] convTbl = null;
        Context context = MainActivity.Instance.getApplicationContext();
        String[] units = null;
        switch (cellType) {
            case "F":
                units = context.getResources().getStringArray(R.array.force_array);
                convTbl = convF;
                break;
            case "M":
                units = context.getResources().getStringArray(R.array.torque_array);
                convTbl = convM;
                break;
            case "P":
                units = context.getResources().getStringArray(R.array.pressure_array);
                convTbl = convP;
                break;
            case "H":
                units = context.getResources().getStringArray(R.array.displacement_array);
                convTbl = convH;
                break;
        }
        int calConvPos = -1;
        int natConvPos = -1;
        int len = 0;
        if (units != null)
            len = units.length;
        if (len > 0) {
            for (int i = 0; i < len; i++) {
                if (natUnit.equals(units[i])) {
                    natConvPos = i;
                    break;
                }
            }
            for (int i = 0; i < len; i++) {
                if (calUnit.equals(units[i])) {
                    calConvPos = i;
                    break;
                }
            }
            if (natConvPos >= 0 && natConvPos < len && calConvPos >= 0 && calConvPos < len)
                if (convTbl != null && natConvPos < convTbl.length && calConvPos < convTbl[natConvPos].length)
                    convert = convTbl[natConvPos][calConvPos];
        }
        calConv = convert;
    }

    /**
     * checkRange starts at natRange and is multiplied only when both units are found. With
     * displacement positions 0 and 1, natRange 50 gives checkRange about 1.9685 and chkConv
     * 0.03937008.
     */
    public void convertCheck() {
        //conversion of nominal range to check unit

        Context context = MainActivity.Instance.getApplicationContext();
        Float[][] convTbl = null;
        String[] units = null;
        Float checkRatio = 1.0F;
        checkRange = natRange;
        switch (cellType) {
            case "F":
                units = context.getResources().getStringArray(R.array.force_array);
                convTbl = convF;
                break;
            case "M":
                units = context.getResources().getStringArray(R.array.torque_array);
                convTbl = convM;
                break;
            case "P":
                units = context.getResources().getStringArray(R.array.pressure_array);
                convTbl = convP;
                break;
            case "H":
                units = context.getResources().getStringArray(R.array.displacement_array);
                convTbl = convH;
                break;
        }
        int checkConvPos = -1;
        int natConvPos = -1;
        int len = 0;
        if (units != null)
            len = units.length;
        if (len > 0) {
            for (int i = 0; i < len; i++) {
                if (natUnit.equals(units[i])) {
                    natConvPos = i;
                    break;
                }
            }
            for (int i = 0; i < len; i++) {
                if (chkUnit.equals(units[i])) {
                    checkConvPos = i;
                    break;
                }
            }
            if (natConvPos >= 0 && natConvPos < len && checkConvPos >= 0 && checkConvPos < len)
                if (convTbl != null && natConvPos < convTbl.length && checkConvPos < convTbl[natConvPos].length) {
                    checkRatio = convTbl[natConvPos][checkConvPos];
                    checkRange = checkRange * checkRatio;
                }
        }
        // Written even when no match was found, so a failed lookup resets chkConv to 1.0.
        chkConv = checkRatio;
    }

}
