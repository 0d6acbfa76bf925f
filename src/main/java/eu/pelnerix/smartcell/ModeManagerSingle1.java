package eu.pelnerix.smartcell;

/**
 * Single-peak mode with both channels. The test ends either on force dropping below fTril or, with
 * stopTriggerMode 3, on displacement read from channel 2.
 */
class ModeManagerSingle1 extends ModeManager {

    ModeManagerSingle1(String mode, float minimumLoadLimit, float conversionFev, CellSettings cs) {
        super(mode, minimumLoadLimit, conversionFev, cs);

        MainActivity.Instance.showMode(MainActivity.Instance.getResources()
                .getString(R.string.mode_single));

        MainActivity.Instance.stop_f = true;

    }

    @Override
    public void start() {
        super.start();

        mState = states.state_ready1;
        MainActivity.Instance.run_f = true;
    }

    @Override
    public void processData(int c1, int c2) {

        if (MainActivity.tare_f)
            tare(c1, c2);

        calculateValue(c1);
        calculateValue2(c2);
        displayDataN();

        switch (mState) {
            case state_ready1:     //wait for 1st peak

                if (fTriu <= fValAbs) {

                    //1st peak detected
                    mState = states.state_peak1;

                    //start the calculation
                    calculate();
                    // x is the channel-2 value at the triggering sample and is the base for the
                    // displacement stop.
                    x = fValN2;
                }

                break;

            case state_peak1: // peak detected

                // if using displacement to stop the test
                if (_cs.stopTriggerMode == 3) {
                    // Stops once channel 2 has risen more than stopOnDisplacement * dispConv2
                    // above x. For example, x 10, stopOnDisplacement 5 and dispConv2 2 stop when
                    // fValN2 exceeds 20. A fall in fValN2 never stops it, and fTril is ignored in
                    // this mode.
                    if (x + _cs.stopOnDisplacement * _cs.dispConv2 < fValN2) {
                        end();
                        break;
                    }

                    // continue the calculate
                    calculate();
                    break;
                }
                // force is used to stop the test

                if (fValAbs < fTril) { //peak ended

                    end();
                    break;
                }

                // continue the calculation
                calculate();

                break;


            case state_finished1: //Peaks are finished

                if (_cs.autoSave) {
                    if (MainActivity.Instance.run_f && modeData.MeasuredData.size() != 0) {
                        MainActivity.Instance.save();
                    }
                }
                MainActivity.Instance.run_f = false;
                break;
        }
    }

    /**
     * Updates both channels' maxima and records the sample. Used for the triggering sample and
     * every continuing one.
     */
    private void calculate() {
        calculateMax1(); // continue the calculation based on the new value
        calculateMax1_2(); //calculate the second channel also
        MainActivity.Instance.addData(fValN, fValN2, true);
        saveItem();
    }

    /**
     * Only marks the end. Autosave runs on the next processData call, in state_finished1.
     */
    private void end() {
        mState = states.state_finished1;
        MainActivity.Instance.stop_f = true;
        MainActivity.Instance.showState(MainActivity.Instance.getResources()
                .getString(R.string.stop));
    }
}
