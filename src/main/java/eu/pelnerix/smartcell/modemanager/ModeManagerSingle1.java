package eu.pelnerix.smartcell.modemanager;

import eu.pelnerix.smartcell.R;
import eu.pelnerix.smartcell.activities.MainActivity;
import eu.pelnerix.smartcell.utils.CellSettings;

/**
 * Two-channel single-peak mode. It triggers on the selected channel. With stop trigger mode 3 it
 * ends on channel 2 displacement instead of the lower threshold.
 */
class ModeManagerSingle1 extends ModeManager {
    ModeManagerSingle1(String modeName, float length, float timeFactor, CellSettings cs) {
        super(modeName, length, timeFactor, cs);
        MainActivity.Instance.showMode(MainActivity.Instance.getResources().getString(R.string.mode_single));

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
                if (fTriu <= getfValAbs()) {
                    // Trigger arm
                    // trigger the next state
                    this.mState = states.state_peak1;

                    calculate();

                    // Channel 2's value at the trigger is the reference for the displacement stop.
                    displacementAtTrigger=mmChannel2.getfValN();

                }
                break;

            case state_peak1:
                /* **********************************************
                Wait for level < trigger down (lower value) or displacement > stop displacement
                ********************************************** */
                if(_cs.stopTriggerMode == 3)
                {
                     // Ends once channel 2 rises strictly above the reference by
                     // stopOnDisplacement times the second channel's dispConv. For example,
                     // displacementAtTrigger 10, stopOnDisplacement 5 and dispConv 2 end it once
                     // channel 2 exceeds 20. Only upward movement counts.
                     if (displacementAtTrigger + _cs.stopOnDisplacement * _cs.channels.get(1).dispConv < mmChannel2.getfValN()) {
                        end();
                    }else{
                        calculate();
                    }
                }
                else
                {
                    // Strictly below fTril on the selected channel ends the measurement.
                    if (getfValAbs() < fTril) {
                        end();
                    }else{
                        calculate();
                    }
                }
                break;
            case state_finished1: // Measurement finished -> auto save if enabled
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

    /**
     * Returns channel 2 when ch2Selected is set, otherwise channel 1.
     */
    private float getfValAbs(){  if(_cs.ch2Selected) return mmChannel2.getfValAbs(); else return mmChannel1.getfValAbs();}

    /**
     * Updates both maxima before the sample is added and saved.
     */
    private void calculate(){
        mmChannel1.calculateMax1();
        mmChannel2.calculateMax1();
        MainActivity.Instance.addData(mmChannel1.getfValN(), mmChannel2.getfValN(), true);
        saveItem();
    }


    private void end(){MainActivity.Instance.stopMeasurement(ModeManager.states.state_finished1);}
}
