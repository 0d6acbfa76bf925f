/*
 * Runs the two-channel continuous mode. Each sample pair is tared when needed, converted for both
 * channels and shown, then drives the same ready, peak and finished states as the single-channel
 * mode. Recording starts when either channel's magnitude reaches its upper trigger. It continues
 * while either channel stays at or above its lower trigger, or for every sample in stop mode 2.
 * Both values are recorded and both channels' maxima are updated.
 */
package eu.pelnerix.smartcell;

class ModeManagerContinous1 extends ModeManager {
    ModeManagerContinous1(String modeName, float secLimit, float dataRate, CellSettings cs) {
        super(modeName, secLimit, dataRate, cs);
        MainActivity.Instance.showMode(MainActivity.Instance.getResources().getString(R.string.mode_continous));
        // Sets the activity's stop_f flag when this mode is built, which the single-channel mode
        // does not do.
        MainActivity.Instance.stop_f = true;
    }

    @Override
    public void start() {
        super.start();
        mState = states.state_ready1;
        // run_f marks a run in progress and lets state_finished1 auto-save only once.
        MainActivity.Instance.run_f = true;
    }

    @Override
    public void processData(int iVal, int iVal2) {
        if (MainActivity.tare_f) tare(iVal, iVal2);
        calculateValue(iVal);
        calculateValue2(iVal2);
        displayDataN();
        switch (mState) {
            case state_ready1:
                // Either channel can start recording: channel 1 below fTriu with channel 2 at
                // fTriu2 still triggers.
                if (fTriu <= fValAbs || fTriu2 <= fValAbs2) {
                    // Stop mode 2 posts the stop runnable stopOn seconds ahead, converted to
                    // milliseconds.
                    if (_cs.stopTriggerMode==2) MainActivity.Instance.timerHandlerStop.postDelayed(MainActivity.Instance.timerStopRunnable, (long)(1000f*_cs.stopOn));
                    mState = states.state_peak1;
                    MainActivity.Instance.addData(fValN, fValN2, true);
                    calculateMax1();
                    calculateMax1_2();
                    saveItem();
                }
                break;

            case state_peak1:
                if (fTril <= fValAbs || fTril2 <= fValAbs2) {
                    calculateMax1();
                    calculateMax1_2();
                    // Both channel values are recorded together, with the flag set to true.
                    MainActivity.Instance.addData(fValN, fValN2, true);
                    saveItem();
                } else if (_cs.stopTriggerMode==2) {
                    calculateMax1();
                    calculateMax1_2();
                    MainActivity.Instance.addData(fValN, fValN2, true);
                    saveItem();
                } else {
                    // The mode returns to waiting only when both channels drop below their lower
                    // triggers.
                    mState = states.state_ready1;
                }
                break;

            case state_finished1:
                // The auto-save checks only the first channel's series for data.
                if (_cs.autoSave&&MainActivity.Instance.run_f&&(0 != modeData.MeasuredData.size())) MainActivity.Instance.save();
                // Cleared so later samples in the finished state do not save again.
                MainActivity.Instance.run_f = false;
                break;

            default:
                break;
        }
    }

}
