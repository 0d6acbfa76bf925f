package eu.pelnerix.smartcell.modemanager;

import eu.pelnerix.smartcell.R;
import eu.pelnerix.smartcell.activities.MainActivity;
import eu.pelnerix.smartcell.utils.CellSettings;

/**
 * Multi-peak mode over two channels with one shared peak counter. Only one channel's peak is
 * tracked at a time.
 */
class ModeManagerMultiple1 extends ModeManager {
    private long peakNmb = 0;

    ModeManagerMultiple1(String modeName, float length, float timeFactor, CellSettings cs) {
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
        2 parallel States
        ********************************************** */
        switch (mState) {
            case state_ready1: // Wait for Trigger
                // Channel 1 is checked first. If both channels cross in the same call, only
                // channel 1's peak is tracked.
                if (fTriu <= mmChannel1.getfValAbs()) {
                    // Trigger arm
                    // trigger the next state
                    this.mState = states.state_peak1;
                    MainActivity.Instance.showState("Peak " +peakNmb);

                    mmChannel1.calculateMax1();
                }
                else if (fTriu2 <= mmChannel2.getfValAbs()) {
                    // Trigger arm
                    // trigger the next state
                    this.mState = states.state_peak2;
                    MainActivity.Instance.showState("Peak " +peakNmb);

                    mmChannel2.calculateMax1();
                }
                break;
            case state_peak1: // Wait for level < trigger down (lower value)
                DataCnt ++;
                if (mmChannel1.getfValAbs() < fTril) {
                    // Value reached the lower threshold -> to ready_or_peak state
                    this.mState = states.state_ready1; // Wait for Trigger
                    MainActivity.Instance.showState("Peak " +peakNmb);
                    // Channel 1's peak goes in the first slot and 0 in the second.
                    MainActivity.Instance.addData(mmChannel1.getfMax1(),0, true);
                    saveItemMultiple();

                    mmChannel1.calculateTopMax();
                    mmChannel1.setfMax1(0);
                    mmChannel1.setfMx1a(0);
                    // Both channels are cleared whichever one peaked, so the next peak starts from
                    // zero on both.
                    mmChannel2.setfMax1(0);
                    mmChannel2.setfMx1a(0);
                    peakNmb++;

                } // Value stays on peak level
                else {
                    // -> Memorize if it is the biggest.
                    mmChannel1.calculateMax1();
                }
                break;
            case state_peak2: // Wait for level < trigger2 down (lower value)
                DataCnt ++;
                // Channel 2 peaks end on their own lower threshold, fTril2.
                if (mmChannel2.getfValAbs() < fTril2) {
                    // Value reached the lower threshold -> to ready_or_peak state
                    this.mState = states.state_ready1; // Wait for Trigger
                    MainActivity.Instance.showState("Peak " +peakNmb);
                    // Channel 2's peak goes in the second slot and 0 in the first.
                    MainActivity.Instance.addData(0,mmChannel2.getfMax1(),true);
                    saveItemMultiple();

                    // Only the channel that just peaked updates its top maximum, before the reset
                    // below.
                    mmChannel2.calculateTopMax();
                    mmChannel1.setfMax1(0);
                    mmChannel1.setfMx1a(0);
                    mmChannel2.setfMax1(0);
                    mmChannel2.setfMx1a(0);
                    peakNmb++;

                } // Value stays on peak level
                else {
                    // -> Memorize if it is the biggest.
                    mmChannel2.calculateMax1();
                }
                break;
            case state_finished1: // Measurement finished -> auto save if enabled
                peakNmb = 0;
                // Each channel's fMax1 is set from its own getfTMax for the final reading.
                mmChannel1.setfMax1(mmChannel1.getfTMax());
                mmChannel2.setfMax1(mmChannel2.getfTMax());
                if (_cs.autoSave && MainActivity.Instance.run_f) {
                    // Only channel 1's measured data is checked, so a run with channel 2 peaks
                    // only is not auto-saved.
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
