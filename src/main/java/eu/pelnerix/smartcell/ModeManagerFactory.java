/*
 * Picks the ModeManager subclass for a measurement from the mode name and the channel setting.
 * When chanels is exactly "2" the two-channel classes ending in 1 are built, and any other value
 * selects those ending in 0. Each branch first maps the mode name to a number, then constructs a
 * class from that number. An unrecognised name yields a plain ModeManager. The chosen constructor
 * runs here, so its display updates happen during selection.
 */
package eu.pelnerix.smartcell;

class ModeManagerFactory {

    static ModeManager MMFactory(String mode, float minimumLoadLimit, float conversionFev, String chanels, CellSettings cs) {

        // chanels must not be null, since equals is called on it. A null mode would make the
        // string switches throw NullPointerException.
        ModeManager tmp;
        //--- Select which channels to use
        if (chanels.equals("2")) {

            //--- Select mode
            int stringCase;

            // Names must match exactly, including case: "Double Peaks" gives 2, while "double
            // peaks" gives -1 and falls back to the base class.
            switch (mode) {
                case "Single Peak":
                    stringCase = 1;
                    break;
                case "Double Peaks":
                    stringCase = 2;
                    break;
                case "Continuous":
                    stringCase = 0;
                    break;
                case "Multiple Peaks":
                    stringCase = 3;
                    break;
                default:
                    stringCase = -1;
                    break;
            }

            // For example, "Continuous" with chanels "2" maps to 0 and builds
            // ModeManagerContinous1.
            switch (stringCase) {

                case 0:
                    tmp = new ModeManagerContinous1(mode, minimumLoadLimit, conversionFev, cs);
                    break;
                case 1:
                    tmp = new ModeManagerSingle1(mode, minimumLoadLimit, conversionFev, cs);
                    break;
                case 2:
                    tmp = new ModeManagerDouble1(mode, minimumLoadLimit, conversionFev, cs);
                    break;
                case 3:
                    tmp = new ModeManagerMultiple1(mode, minimumLoadLimit, conversionFev, cs);
                    break;
                default:
                    tmp = new ModeManager(mode, minimumLoadLimit, conversionFev, cs);
                    break;
            }
        } else {

            //--- Select mode
            int stringCase;

            // This mapping duplicates the one in the two-channel branch, so a new mode name has to
            // be added to both.
            switch (mode) {
                case "Single Peak":
                    stringCase = 1;
                    break;
                case "Double Peaks":
                    stringCase = 2;
                    break;
                case "Continuous":
                    stringCase = 0;
                    break;
                case "Multiple Peaks":
                    stringCase = 3;
                    break;
                default:
                    stringCase = -1;
                    break;
            }

            switch (stringCase) {

                case 0:
                    tmp = new ModeManagerContinous0(mode, minimumLoadLimit, conversionFev, cs);
                    break;
                case 1:
                    tmp = new ModeManagerSingle0(mode, minimumLoadLimit, conversionFev, cs);
                    break;
                case 2:
                    tmp = new ModeManagerDouble0(mode, minimumLoadLimit, conversionFev, cs);
                    break;
                case 3:
                    tmp = new ModeManagerMultiple0(mode, minimumLoadLimit, conversionFev, cs);
                    break;
                default:
                    tmp = new ModeManager(mode, minimumLoadLimit, conversionFev, cs);
                    break;
            }
        }

        return tmp;
    }
}
