/*
 * Holds static display helpers: one turns a peak-mode label into a numeric code, and one builds a
 * US-style number formatter whose decimal places depend on the unit. The formatter reads a unit
 * label through MainActivity.Instance, so that instance must exist before it is called.
 */
package eu.pelnerix.smartcell.utils;

import eu.pelnerix.smartcell.R;
import eu.pelnerix.smartcell.activities.MainActivity;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class Utils {


    /**
     * Unknown labels give 0, and a null mode throws NullPointerException from the string switch.
     */
    public static short mapModeToNumber(String mode){

        switch(mode) {
            case "Double Peaks":
                return 2;
            case "Single Peak":
                return 1;
            case "Multiple Peaks":
                return 3;
            default:
                return 0;
        }

    }

    public static DecimalFormat displayFormat(Float offset, Float scale, String unit){
        DecimalFormat df = (DecimalFormat) DecimalFormat.getInstance(Locale.US); // en-US
        df.setGroupingSize(3);
        df.setGroupingUsed(true);

        DecimalFormatSymbols symbols = DecimalFormatSymbols.getInstance(Locale.US);
        symbols.setGroupingSeparator(' ');

        if(unit.equals(MainActivity.Instance.getResources().getString(R.string.calib_voltage_unit))){
            df.setMinimumFractionDigits(4);
            df.setMaximumFractionDigits(4);
        } else if (unit.equals("%") || unit.equals("mm")){
            df.setMinimumFractionDigits(2);
            df.setMaximumFractionDigits(2);
        } else {
            // Decimals grow until the value reaches 1, capped at 4: offset*scale of 50 gives 0.01,
            // then 0.1, then 1.0, so two decimals.
            float val = offset * scale / 5000;
            int nbDec = 0;

            if(val < 1){
                while (val < 1 && nbDec < 4){
                    val *= 10;
                    nbDec += 1;
                }
            } else {
                df.setMinimumFractionDigits(0);
                df.setMaximumFractionDigits(0);
            }

            df.setMinimumFractionDigits(nbDec);
            df.setMaximumFractionDigits(nbDec);
        }
        // Applied last, so the space grouping separator replaces the US comma.
        df.setDecimalFormatSymbols(symbols);

        return df;
    }

}
