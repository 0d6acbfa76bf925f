package eu.pelnerix.smartcell.modemanager;

//Creates the display format depending on the scaled reading if not in mV/V, mm or %
class ManagerdisplayFormat {


    private float returnval=0;
    private int digit=0;

    String format = "###0";

    /**
     * dispUnit must not be null. fValue2 and Scalefactor are unboxed only for units other than
     * mV/V, % and mm.
     */
    ManagerdisplayFormat (Float fValue2, Float Scalefactor, String dispUnit){
        StringBuilder builder1 = new StringBuilder(format);
        if (dispUnit.equals("mV/V")){
            format = "###0.00000";
            returnFormat();

        } else if (dispUnit.equals("%") || dispUnit.equals("mm")) {
            format = "###0.000";
            returnFormat();
            //for all other units specify the digits required
            } else {
            // Example: 0.1 × 1000 / 5000 = 0.02. Two multiplications reach 2.0, so digit is 2 and
            // the format becomes ###0.000.
            returnval=fValue2 * Scalefactor / 5000;
            float scaled = returnval;
                //if the value is smaller than 0,9 multiply by 10 until it is at least 0,9 and count the digits (max 4)

            if (scaled<0.9F) {
                // Zero and negative values never reach 0.9, so they always end with digit 4.
                while (scaled < 0.9F && digit<4) {
                    scaled = scaled * 10;
                    digit = digit + 1;
                }
                builder1.insert(format.length(), '.');
                format=builder1.toString();
            } else {
                returnFormat();
            }

            // Appends digit + 1 zeros after the point. Values from 0.9 up get no point: ###0.
            for (int i=0; returnval<0.9F && i<=digit; i++){
                builder1 = new StringBuilder(format);
                builder1.insert(format.length(), '0');
                format = builder1.toString();
            }
            returnFormat();}

    }

    String returnFormat() {
        return format;
    }
    float returnVal() {return  returnval;}
    int returnDigit() {return digit;}
}
