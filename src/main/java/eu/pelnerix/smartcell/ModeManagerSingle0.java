/*
 * Records one peak on channel 1, using c2 only for taring. It waits in state_ready1 until the
 * absolute value reaches fTriu, then plots and saves every sample while the value stays at or
 * above fTril, and then stops. After the peak ends, the next call saves once if autoSave is on and
 * data exists, and clears run_f.
 */
package eu.pelnerix.smartcell;

class ModeManagerSingle0 extends ModeManager {

    ModeManagerSingle0(String mode, float minimumLoadLimit, float conversionFev, CellSettings cs) {
        super(mode, minimumLoadLimit, conversionFev, cs);

        MainActivity.Instance.showMode(MainActivity.Instance.getResources()
                .getString(R.string.mode_single));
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
        displayDataN();

        switch (mState) {
            case state_ready1:     //wait for 1st peak

                if (fTriu <= fValAbs) {

                    //1st peak detected
                    mState = states.state_peak1;
                    // On the triggering sample addData runs before calculateMax1, the reverse of
                    // the order used while the peak continues.
                    MainActivity.Instance.addData(fValN, 0, false);
                    calculateMax1(); // start the calculation of peak based on the new value
                    saveItem();
                }
                break;

            case state_peak1: // peak detected

                if (fValAbs < fTril) { //peak ended

                    //stop the measurement
                    mState = states.state_finished1;
                    // The sample below fTril is not recorded, and saving is left to the next call
                    // in state_finished1.
                    MainActivity.Instance.stop_f = true;
                    MainActivity.Instance.showState(MainActivity.Instance.getResources()
                            .getString(R.string.stop));
                    break;
                }

                calculateMax1(); // continue the calculation based on the new value
                MainActivity.Instance.addData(fValN, 0, false);
                saveItem();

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
}
