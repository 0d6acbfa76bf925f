package eu.pelnerix.smartcell;

/**
 * Repeated-peak mode on channel 1. It records one item per peak, its maximum, rather than every
 * sample.
 */
class ModeManagerMultiple0 extends ModeManager {

    private long peakNmb = 0;

    ModeManagerMultiple0(String mode, float minimumLoadLimit, float conversionFev, CellSettings cs) {
        super(mode, minimumLoadLimit, conversionFev, cs);

        MainActivity.Instance.showMode(MainActivity.Instance.getResources()
                .getString(R.string.mode_multiple));
    }

    @Override
    public void start() {
        super.start();

        // The running top maxima are cleared per run, so calculateTopMax1 compares only this run's
        // peaks.
        fTMax = fTMx = fTMax_2 = fTMx_2 = 0;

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
                    // peakNmb counts completed peaks, so the first peak is shown as "Peak 0".
                    MainActivity.Instance.showState("Peak " + peakNmb);
                    calculateMax1(); // start the calculation of peak based on the new value
                }
                break;

            case state_peak1: // peak detected

                DataCnt++;

                if (fValAbs < fTril) { //peak ended

                    //next peak wait
                    mState = states.state_ready1;
                    MainActivity.Instance.showState("Peak " + peakNmb);

                    //write the peak maximum from fMax1
                    MainActivity.Instance.addData(fMax1, 0, false);
                    saveItemMultiple(fMax1, 0);

                    //max top calculation
                    calculateTopMax1();

                    //resets for the next peak
                    fMax1 = fMx1a = 0;
                    peakNmb++;
                    break;
                }

                calculateMax1(); // continue the calculation based on the new value
                break;


            case state_finished1: //Peaks are finished

                // peakNmb is reset here rather than in start.
                peakNmb = 0;

                //save Max Data
                fMax1 = fTMax;

                // fMax1 now holds the highest peak of the run, not the last one. run_f being
                // cleared after this limits autosave to one call.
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
