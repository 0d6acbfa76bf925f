/*
 * Builds a number pattern for displaying values from the unit and range. mV/V always gets five
 * decimals and % and mm get three. Any other unit gets decimals based on the step
 * natRange*dispconv/5000. returnVal and returnDigit expose that step and how many tenfold shifts
 * brought it to at least 0.9.
 */
package eu.pelnerix.smartcell;

class ManagerdisplayFormat {

    private float returnval = 0f;
    private int digit = 0;
    String format = "###0";

    ManagerdisplayFormat(Float natRange, Float dispconv, String unit){
        StringBuilder newSValN = new StringBuilder(format);
        if(unit.equals("mV/V")) {
            format = "###0.00000";
            returnFormat();
        }else if(unit.equals("%") || unit.equals("mm")) {
            format = "###0.000";
            returnFormat();
        }else {
            // Example: natRange 2000 and dispconv 1 give 0.4, and one shift makes 4, so digit is 1
            // and the pattern gains a point and digit+1 zeros: ###0.00. A step of at least 0.9
            // keeps ###0. Shifting stops at digit 4, so there are at most five decimals.
            float val = natRange * dispconv / 5000f;
            returnval = val;
            if (val < 0.9f) {
                while (val < 0.9f) {
                    if(digit >= 4) break;
                    val *= 10f;
                    digit ++;
                }
                newSValN.insert(format.length(), '.');
                format = newSValN.toString();
            } else returnFormat();

            for(int i = 0; returnval < 0.9f && i <= digit; i++) {
                newSValN = new StringBuilder(format);
                newSValN.insert(format.length(), '0');
                format = newSValN.toString();
            }
            returnFormat();
        }
    }
    String returnFormat() {
        return format;
    }

    float returnVal() {
        return returnval;
    }

    int returnDigit() {
        return digit;
    }

}
