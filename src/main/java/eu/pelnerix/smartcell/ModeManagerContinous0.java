/*
 * Runs the single-channel continuous mode as a state machine fed one sample at a time through
 * processData. Each sample is tared when MainActivity.tare_f is set, converted and shown. In
 * state_ready1, a magnitude reaching the upper trigger fTriu starts recording. In state_peak1,
 * samples are recorded while the magnitude stays at or above the lower trigger fTril.
 * state_finished1 auto-saves at most once per run.
 */
package eu.pelnerix.smartcell;

class ModeManagerContinous0 extends ModeManager {
    ModeManagerContinous0(String modeName, float secLimit, float dataRate, CellSettings cs) {
        super(modeName, secLimit, dataRate, cs);
        // Shows the continuous mode label as soon as the manager is built.
        MainActivity.Instance.showMode(MainActivity.Instance.getResources().getString(R.string.mode_continous));
    }

    @Override
    public void start() {
        super.start();
        // Starts waiting for the trigger. run_f marks a run in progress and gates the one-time
        // auto-save.
        mState = states.state_ready1;
        MainActivity.Instance.run_f = true;
    }

    @Override
    public void processData(int iVal, int iVal2) {
        if (MainActivity.tare_f) tare(iVal, iVal2);
        calculateValue(iVal);
        displayDataN();
        switch (mState) {
            case state_ready1:
                if (fTriu <= fValAbs) {
                    // In stop trigger mode 2, a delayed runnable is posted stopOn seconds ahead;
                    // for example, stopOn 2.5 posts it after 2500 ms.
                    if (_cs.stopTriggerMode==2) MainActivity.Instance.timerHandlerStop.postDelayed(MainActivity.Instance.timerStopRunnable, (long)(1000f*_cs.stopOn));
                    mState = states.state_peak1;
                    // Only the first channel's value is recorded, and the second argument is 0.
                    MainActivity.Instance.addData(fValN, 0f, false);
                    calculateMax1();
                    saveItem();
                }
                break;

            case state_peak1:
                if (fTril <= fValAbs) {
                    calculateMax1();
                    MainActivity.Instance.addData(fValN, 0f, false);
                    saveItem();
                } else if (_cs.stopTriggerMode==2) {
                    calculateMax1();
                    MainActivity.Instance.addData(fValN, 0f, false);
                    saveItem();
                } else {
                    // Falling below the lower trigger re-arms the wait, so each new crossing of
                    // fTriu records another stretch of samples.
                    mState = states.state_ready1;
                }
                break;

            case state_finished1:
                if (_cs.autoSave&&MainActivity.Instance.run_f&&(0 != modeData.MeasuredData.size())) MainActivity.Instance.save();
                // Cleared after the check so later samples in this state do not save again.
                MainActivity.Instance.run_f = false;
                break;

            default:
                break;
        }
    }

}
