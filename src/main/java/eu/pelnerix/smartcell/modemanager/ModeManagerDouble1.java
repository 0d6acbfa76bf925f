/*
 * Runs a two-channel double-peak mode. Triggers and thresholds are tested on one channel, chosen
 * by the private getfValAbs, while both channels' maxima and values are updated and recorded on
 * each peak sample. The states run from state_ready1 through state_peak1, a counted wait in
 * state_ready2 and state_peak2. stopMeasurement then moves it to state_finished2 when the second
 * peak drops below fTril or the wait times out. start sets run_f, the constructor sets stop_f and
 * TmoLimit, and state_finished2 auto-saves once if enabled.
 */
package eu.pelnerix.smartcell.modemanager;

import eu.pelnerix.smartcell.R;
import eu.pelnerix.smartcell.activities.MainActivity;
import eu.pelnerix.smartcell.utils.CellSettings;

class ModeManagerDouble1 extends ModeManager {

    ModeManagerDouble1(String modeName, float length, float timeFactor, CellSettings cs) {

        super(modeName, length, timeFactor,cs);
        // The timeout is counted in process calls. For example, tmo 4 with timeFactor 2.5 gives
        // 10, so the wait ends on the call where TmoCnt first reaches 10.
        TmoLimit =  (long)(cs.tmo * timeFactor);
        MainActivity.Instance.showMode(MainActivity.Instance.getResources().getString(R.string.mode_double));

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
        5 States
        ********************************************** */
        switch (mState) {
            case state_ready1:
                /* **********************************************
                Wait for Trigger
                ********************************************** */
                if (fTriu <= getfValAbs()) {
                    // Trigger arm

                    // trigger the next state
                    this.mState = states.state_peak1;

                    // Both channels' first-peak maxima are updated on trigger, even though only
                    // the selected channel was tested.
                    mmChannel1.calculateMax1();
                    mmChannel2.calculateMax1();

                    MainActivity.Instance.addData(mmChannel1.getfValN(), mmChannel2.getfValN(),true);
                    saveItem();
                }
                break;
            case state_peak1:
                /* **********************************************
                Wait for level < trigger down (lower value)
                ********************************************** */
                DataCnt ++;
                // Only a value strictly below fTril ends the first peak, and the sample at that
                // moment is not recorded.
                if (getfValAbs() < fTril) {
                    // Value reached the lower threshold -> to ready state
                    this.mState = ModeManager.states.state_ready2;
                    MainActivity.Instance.showState(MainActivity.Instance.getResources().getString(R.string.wait));

                } else {// Value stays on peak level -> Memorize if it is the biggest.
                    mmChannel1.calculateMax1();
                    mmChannel2.calculateMax1();

                    MainActivity.Instance.addData(mmChannel1.getfValN(), mmChannel2.getfValN(),true);
                    saveItem();
                }
                break;
            case state_ready2:
                /* **********************************************
                Wait for Trigger
                ********************************************** */
                TmoCnt++;

                // The timeout is checked before the trigger, and TmoCnt counts only waiting calls,
                // so time inside peaks never uses it up.
                if (TmoLimit <= TmoCnt) {
                    MainActivity.Instance.stopMeasurement(ModeManager.states.state_finished2);
                } else {
                    if (fTriu <= getfValAbs()) {
                        // trigger the next state
                        this.mState = states.state_peak2;

                        // Second-peak samples go through calculateMax2 on both channels, not
                        // calculateMax1.
                        mmChannel1.calculateMax2();
                        mmChannel2.calculateMax2();

                        MainActivity.Instance.addData(mmChannel1.getfValN(), mmChannel2.getfValN(),true);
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
                if (getfValAbs() < fTril) {
                    // Ending the second peak stops the measurement, so no third peak is taken.
                    MainActivity.Instance.stopMeasurement(ModeManager.states.state_finished2);
                } else { // Value stays on peak level -> Memorize if it is the biggest.
                    mmChannel1.calculateMax2();
                    mmChannel2.calculateMax2();

                    MainActivity.Instance.addData(mmChannel1.getfValN(), mmChannel2.getfValN(),true);
                    saveItem();
                }
                break;
            case state_finished2:
                /* **********************************************
                Measurement finished -> auto save if enabled
                ********************************************** */
                if (_cs.autoSave && MainActivity.Instance.run_f) {
                    // Whether to save depends only on channel 1's data list, whichever channel was
                    // selected.
                    if (mmChannel1.getModeData().getMeasuredData().size() != 0)
                        MainActivity.Instance.save();
                }
                MainActivity.Instance.run_f = false;
                break;

            default:
                //not defined
        }
    }



    /**
     * Returns channel 2's absolute value when ch2Selected is set, otherwise channel 1's. Every
     * trigger and threshold test in process uses it, with the same fTriu and fTril for either
     * channel.
     */
    private float getfValAbs(){  if(_cs.ch2Selected) return mmChannel2.getfValAbs(); else return mmChannel1.getfValAbs();}

}
