/*
 * Captures one peak on channel 1. state_ready1 waits for the absolute value to reach fTriu, and
 * state_peak1 records each sample until the value falls strictly below fTril, after which
 * stopMeasurement is called with state_finished1. That final state saves once if autoSave is on
 * and run_f, set by start, is still true, and then clears run_f.
 */
package eu.pelnerix.smartcell.modemanager;

import eu.pelnerix.smartcell.R;
import eu.pelnerix.smartcell.activities.MainActivity;
import eu.pelnerix.smartcell.utils.CellSettings;

class ModeManagerSingle0 extends ModeManager {
    ModeManagerSingle0(String modeName, float length, float timeFactor, CellSettings cs) {
        super(modeName, length, timeFactor, cs);
        MainActivity.Instance.showMode(MainActivity.Instance.getResources().getString(R.string.mode_single));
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

                    // The triggering sample is added to the display before calculateMax1 runs,
                    // whereas later samples call calculateMax1 first.
                    MainActivity.Instance.addData(mmChannel1.getfValN(),0,false);

                    mmChannel1.calculateMax1();// to recover the MAX channel1

                    saveItem();

                }
                break;

            case state_peak1:
            /* **********************************************
            Wait for level < trigger down (lower value)
            ********************************************** */
                if (mmChannel1.getfValAbs() < fTril)
                {
                    // The sample that crosses below fTril is neither added nor saved. The machine
                    // does not rearm, so only one peak is taken per start.
                    MainActivity.Instance.stopMeasurement(ModeManager.states.state_finished1);


                } // Value stays on peak level
                else {
                    // -> Memorize if it is the biggest.
                    mmChannel1.calculateMax1();

                    MainActivity.Instance.addData(mmChannel1.getfValN(),0,false);
                    saveItem();

                }
                break;
            case state_finished1: // Measurement finished -> auto save if enabled
                if (_cs.autoSave && MainActivity.Instance.run_f) {
                    // Nothing is saved when channel 1's measured-data list is empty.
                    if (mmChannel1.getModeData().getMeasuredData().size() != 0)
                        MainActivity.Instance.save();
                }
                // Clearing run_f makes later calls in this state skip the save.
                MainActivity.Instance.run_f = false;
                break;
            default:
                //not defined
        }
    }
}
