/*
 * Captures two successive peaks on channel 1 through a five-state machine, one step per process
 * call. A value at or above fTriu opens the first peak, which is tracked with calculateMax1 and
 * recorded until it drops below fTril. The machine then waits, with a timeout, for a second
 * trigger, whose peak is tracked with calculateMax2. When the second peak ends or the wait times
 * out, stopMeasurement is called with state_finished2. That state does the optional auto-save and
 * clears run_f.
 */
package eu.pelnerix.smartcell.modemanager;

import eu.pelnerix.smartcell.R;
import eu.pelnerix.smartcell.activities.MainActivity;
import eu.pelnerix.smartcell.utils.CellSettings;

class ModeManagerDouble0 extends ModeManager {

    ModeManagerDouble0(String modeName, float length, float timeFactor, CellSettings cs) {

        super(modeName, length, timeFactor,cs);
        // The wait for the second peak is measured in process calls, not clock time. For example,
        // tmo 3 with timeFactor 12.5 gives 37.5, which the cast truncates to 37. A product below 1
        // gives a limit of 0.
        TmoLimit =  (long)(cs.tmo * timeFactor);
        MainActivity.Instance.showMode(MainActivity.Instance.getResources().getString(R.string.mode_double));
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
        5 States
        ********************************************** */
        switch (mState) {
            case state_ready1:
                /* **********************************************
                Wait for Trigger
                ********************************************** */
                if (fTriu<=mmChannel1.getfValAbs())
                {
                    // Trigger arm
                    // trigger the next state
                    this.mState = states.state_peak1;

                    mmChannel1.calculateMax1();
                    MainActivity.Instance.addData(mmChannel1.getfValN(),0,false);

                    saveItem();
                }
                break;
            case state_peak1:
                /* **********************************************
                Wait for level < trigger down (lower value)
                ********************************************** */
                DataCnt ++;
                // The test is strict, so a value equal to fTril keeps the peak open. The sample
                // that ends the peak is not passed to addData or saved.
                if (mmChannel1.getfValAbs() < fTril)
                {
                    // Value reached the lower threshold -> to ready state
                    this.mState = ModeManager.states.state_ready2;
                    MainActivity.Instance.showState(MainActivity.Instance.getResources().getString(R.string.wait));
                }
                else
                {// Value stays on peak level -> Memorize if it is the biggest.
                    mmChannel1.calculateMax1();

                    MainActivity.Instance.addData(mmChannel1.getfValN(),0,false);
                    saveItem();
                }
                break;
            case state_ready2:
                /* **********************************************
                Wait for Trigger
                ********************************************** */
                TmoCnt++;
                // TmoCnt grows only on calls in state_ready2, so time spent inside peaks never
                // counts toward the timeout. The limit is checked before the trigger, so the call
                // that reaches it ends the measurement even if its sample would trigger.
                if (TmoLimit <= TmoCnt) {
                    MainActivity.Instance.stopMeasurement(ModeManager.states.state_finished2);
                } else {
                    if (fTriu<=mmChannel1.getfValAbs())
                    {
                        // trigger the next state
                        this.mState = states.state_peak2;
                        // The second peak is tracked with calculateMax2 rather than calculateMax1.
                        mmChannel1.calculateMax2();

                        MainActivity.Instance.addData(mmChannel1.getfValN(),0,false);
                        saveItem();
                        MainActivity.Instance.showState(MainActivity.Instance.getResources().getString(R.string.run));
                    }
                }
                break;
            case state_peak2:
                /* **********************************************
                Wait for level < trigger down (lower value)
                ********************************************** */
                DataCnt ++;
                if (mmChannel1.getfValAbs() < fTril)
                {
                    // Ending the second peak stops the measurement instead of rearming, so at most
                    // two peaks are taken per start.
                    MainActivity.Instance.stopMeasurement(ModeManager.states.state_finished2);
                } else {
                    // Value stays on peak level -> Memorize if it is the biggest.
                    mmChannel1.calculateMax2();

                    MainActivity.Instance.addData(mmChannel1.getfValN(),0,false);
                    saveItem();
                }
                break;
            case state_finished2:
                /* **********************************************
                Measurement finished -> auto save if enabled
                ********************************************** */
                if (_cs.autoSave && MainActivity.Instance.run_f) {
                    if (mmChannel1.getModeData().getMeasuredData().size() != 0)
                        MainActivity.Instance.save();
                }
                // Clearing run_f prevents a repeated save on later calls in state_finished2.
                MainActivity.Instance.run_f = false;
                break;

            default:
                //not defined
        }
    }
}
