/*
 * Counts successive peaks on channel 1 and records one value per peak rather than every sample. A
 * trigger at fTriu starts a peak tracked with calculateMax1. When the level drops below fTril, the
 * peak's fMax1 is added and saved, calculateTopMax is called, the per-peak values are reset and
 * the machine rearms in state_ready1. state_finished1 resets the counter, sets fMax1 from getfTMax
 * and auto-saves once.
 */
package eu.pelnerix.smartcell.modemanager;

import eu.pelnerix.smartcell.R;
import eu.pelnerix.smartcell.activities.MainActivity;
import eu.pelnerix.smartcell.utils.CellSettings;

class ModeManagerMultiple0 extends ModeManager {
    /**
     * Peak number shown in the state text. It is incremented only after a peak ends, so the first
     * peak is labeled Peak 0.
     */
    private long peakNmb = 0;

    ModeManagerMultiple0(String modeName, float length, float timeFactor, CellSettings cs) {
        super(modeName, length, timeFactor, cs);
        MainActivity.Instance.showMode(MainActivity.Instance.getResources().getString(R.string.mode_multiple));
    }

    @Override
    public void start() {
        super.start();
        this.mState = states.state_ready1;
        MainActivity.Instance.run_f = true;
    }

    @Override
    protected void process(int cURefVal1, int cURefVal2) {
        /* **********************************************
        3 States
        ********************************************** */
        switch (mState) {
            case state_ready1:
            /* **********************************************
            Wait for Trigger
            ********************************************** */
                if (fTriu <= mmChannel1.getfValAbs()) {
                    // Trigger arm
                    // trigger the next state
                    this.mState = states.state_peak1;
                    MainActivity.Instance.showState("Peak " + peakNmb);

                    mmChannel1.calculateMax1();
                }
                break;
            case state_peak1:
            /* **********************************************
            Wait for level < trigger down (lower value)
            ********************************************** */
                DataCnt ++;
                if (mmChannel1.getfValAbs() < fTril) {
                    // Value reached the lower threshold -> to ready_or_peak state
                    this.mState = states.state_ready1; // Wait for Trigger
                    MainActivity.Instance.showState("Peak " +peakNmb);
                    // Only getfMax1 is recorded here, as one point per peak; samples inside the
                    // peak are never added.
                    MainActivity.Instance.addData(mmChannel1.getfMax1(),0,false);

                    saveItemMultiple();

                    mmChannel1.calculateTopMax();
                    // calculateTopMax is called before fMax1 and fMx1a are zeroed, so it runs
                    // while they still hold this peak's values.
                    mmChannel1.setfMax1(0);
                    mmChannel1.setfMx1a(0);
                    peakNmb++;

                } // Value stays on peak level
                else
                {
                    // -> Memorize if it is the biggest.
                    mmChannel1.calculateMax1();
                }
                break;
            case state_finished1: // Measurement finished -> auto save if enabled
                peakNmb = 0;
                // After finishing, fMax1 is set from getfTMax, so it no longer holds the last
                // peak's value.
                mmChannel1.setfMax1(mmChannel1.getfTMax());
                if (_cs.autoSave && MainActivity.Instance.run_f) {
                    if (mmChannel1.getModeData().getMeasuredData().size() != 0)
                        MainActivity.Instance.save();
                }
                MainActivity.Instance.run_f = false;
                break;
            default:
                //not defined
        }
    }
}
