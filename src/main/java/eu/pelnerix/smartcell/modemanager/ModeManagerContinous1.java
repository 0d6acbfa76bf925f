/*
 * Runs a two-channel continuous recording, with each process call advancing mState. Recording
 * triggers when either channel reaches its own upper threshold, fTriu for channel 1 or fTriu2 for
 * channel 2. While either channel stays at or above its lower threshold (fTril, fTril2), both
 * channels' values go to addData with the flag true and are saved. Once both fall below, it rearms
 * in state_ready1. The constructor sets stop_f and start sets run_f, which state_finished1 clears
 * after an optional auto-save.
 */
package eu.pelnerix.smartcell.modemanager;

import eu.pelnerix.smartcell.R;
import eu.pelnerix.smartcell.activities.MainActivity;
import eu.pelnerix.smartcell.utils.CellSettings;

class ModeManagerContinous1 extends ModeManager {

    ModeManagerContinous1(String modeName, float length, float timeFactor, CellSettings cs) {

        super(modeName, length, timeFactor,cs);

        MainActivity.Instance.showMode(MainActivity.Instance.getResources().getString(R.string.mode_continous));

        MainActivity.Instance.stop_f = true;//mark in the interface that is stop triger enabled in this mode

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
                if (fTriu <= mmChannel1.getfValAbs() || fTriu2 <= mmChannel2.getfValAbs()) {

                    // Trigger arm
                    // start stop timer
                    if (_cs.stopTriggerMode == 2) {
                        // The delay is stopOn seconds truncated to whole milliseconds; for
                        // example, stopOn 1.25 gives 1250 ms.
                        MainActivity.Instance.timerHandlerStop.postDelayed(MainActivity.Instance.timerStopRunnable, (long) (_cs.stopOn * 1000));
                    }

                    // trigger the next state
                    this.mState = states.state_peak1;

                    MainActivity.Instance.addData(mmChannel1.getfValN(), mmChannel2.getfValN(), true);

                    mmChannel1.calculateMax1();
                    mmChannel2.calculateMax1();

                    saveItem();
                }
                break;
            case state_peak1:
                /* **********************************************
                Wait for level < trigger down (lower value)
                ********************************************** */
                if (fTril <= mmChannel1.getfValAbs() || fTril2 <= mmChannel2.getfValAbs()) {
                    // Value stays on peak level -> Memorize if it is the biggest.
                    mmChannel1.calculateMax1();
                    mmChannel2.calculateMax1();

                    MainActivity.Instance.addData(mmChannel1.getfValN(), mmChannel2.getfValN(), true);
                    saveItem();
                } else if (_cs.stopTriggerMode == 2) {
                    // In stop trigger mode 2 the low-level exit is never taken, so both channels
                    // keep being recorded until mState is changed outside process.
                    mmChannel1.calculateMax1();
                    mmChannel2.calculateMax1();

                    MainActivity.Instance.addData(mmChannel1.getfValN(), mmChannel2.getfValN(),true);
                    saveItem();

                }else{
                    // Reached only when both channels are below their lower thresholds and mode 2
                    // is off. For example, fTril 5 and fTril2 3 with values 4 and 2 rearm here,
                    // while 4 and 3 keep recording.
                    this.mState = states.state_ready1; // for Continous
                }
                break;
            case state_finished1:
                /* **********************************************
                Measurement finished -> auto save if enabled
                ********************************************** */
                if (_cs.autoSave && MainActivity.Instance.run_f) {
                    // Only channel 1's measured-data list decides whether there is anything to
                    // save.
                    if (mmChannel1.getModeData().getMeasuredData().size() != 0)
                        MainActivity.Instance.save();
                }
                // Clearing run_f stops repeated saves on later calls in this state.
                MainActivity.Instance.run_f = false;
                break;

            default:
                //not defined
        }
    }
}
