/*
 * Runs a single-channel continuous recording as a state machine, with each process call handling
 * one step according to mState. start arms it in state_ready1 and sets the shared run_f flag on
 * MainActivity.Instance. A sample whose absolute channel-1 value reaches fTriu moves it to
 * state_peak1, where samples are added to the display and saved until the value falls below fTril.
 * It then rearms in state_ready1 instead of finishing. In state_finished1 it auto-saves at most
 * once and clears run_f.
 */
package eu.pelnerix.smartcell.modemanager;

import eu.pelnerix.smartcell.R;
import eu.pelnerix.smartcell.activities.MainActivity;
import eu.pelnerix.smartcell.utils.CellSettings;

class ModeManagerContinous0 extends ModeManager {

    ModeManagerContinous0(String modeName, float length, float timeFactor, CellSettings cs) {

        super(modeName, length, timeFactor,cs);

        MainActivity.Instance.showMode(MainActivity.Instance.getResources().getString(R.string.mode_continous));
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
                    // start stop timer
                    if (_cs.stopTriggerMode == 2) {
                        // Stop trigger mode 2 schedules timerStopRunnable after stopOn seconds,
                        // converted to milliseconds and truncated by the cast, so stopOn 2.5 gives
                        // 2500 ms and 0.0015 gives 1 ms.
                        MainActivity.Instance.timerHandlerStop.postDelayed(MainActivity.Instance.timerStopRunnable, (long) (_cs.stopOn * 1000));
                    }

                    // trigger the next state
                    this.mState = states.state_peak1;

                    MainActivity.Instance.addData(mmChannel1.getfValN(),0,false);
                    mmChannel1.calculateMax1();
                    saveItem();
                }
                break;
            case state_peak1:
                /* **********************************************
                Wait for level < trigger down (lower value)
                ********************************************** */
                if (fTril <= mmChannel1.getfValAbs()) {
                    // Value stays on peak level -> Memorize if it is the biggest.
                    mmChannel1.calculateMax1();

                    MainActivity.Instance.addData(mmChannel1.getfValN(),0,false);
                    saveItem();
                } else if (_cs.stopTriggerMode == 2) {

                    // Stop timer is running -> keep recording below the threshold until it fires
                    mmChannel1.calculateMax1();

                    // With mode 2, process itself never leaves state_peak1 once triggered, so
                    // every later sample is recorded whatever its level.
                    MainActivity.Instance.addData(mmChannel1.getfValN(),0,false);
                    saveItem();

                } else {
                    // Val below threshold
                    this.mState = states.state_ready1; // for Continous
                }
                break;
            case state_finished1:
                /* **********************************************
                Measurement finished -> auto save if enabled
                ********************************************** */
                if (_cs.autoSave && MainActivity.Instance.run_f) {
                    // Both conditions must hold: a finish reached while run_f is already false
                    // saves nothing, and an empty measured-data list is never saved.
                    if (mmChannel1.getModeData().getMeasuredData().size() != 0)
                        MainActivity.Instance.save();
                }
                // Clearing run_f makes further calls in state_finished1 skip the save.
                MainActivity.Instance.run_f = false;
                break;

            default:
                //not defined
        }
    }
}
