/*
 * Builds a US-locale DecimalFormat with space-grouped thousands whose number of decimals depends
 * on the unit: four for the calibration voltage unit, two for "%" or "mm", and otherwise a count
 * derived from the display range.
 */
package eu.pelnerix.smartcell;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class Utils
{
    //return the correct format for the given unit
    public static DecimalFormat displayFormat(Float natRange, Float dispconv, String unit)
    {
        DecimalFormat df = (DecimalFormat)DecimalFormat.getInstance(Locale.US);
        df.setGroupingSize(3);
        df.setGroupingUsed(true);
        DecimalFormatSymbols dfSym = DecimalFormatSymbols.getInstance(Locale.US);
        dfSym.setGroupingSeparator(' ');

        //for native unit, four decimal places
        if(unit.equals(MainActivity.Instance.getResources().getString(R.string.calib_voltage_unit)))
        {
            df.setMinimumFractionDigits(4);
            df.setMaximumFractionDigits(4);
        }
        else if(unit.equals("%") || unit.equals("mm"))
        {
            df.setMinimumFractionDigits(2);
            df.setMaximumFractionDigits(2);
        }
        else
        {
            //compute number of digits after decimal point based on the range (natrange*dispConv) * 0.0002 (2e-4), at most 4
            float val = (natRange*dispconv/5000.0f);
            int digit = 0;
            if(val < 1.0f)
            {
                while(val < 1.0f && digit < 4)
                {
                    val *= 10.0f;
                    digit++;
                }
            }
            else
            {
                df.setMinimumFractionDigits(0);
                df.setMaximumFractionDigits(0);
            }
            df.setMinimumFractionDigits(digit);
            df.setMaximumFractionDigits(digit);
        }

        df.setDecimalFormatSymbols(dfSym);
        return df;
    }
}
