package eu.pelnerix.smartcell;

/**
 * Repeated-peak mode with both channels. Each peak is tracked on one channel only, whichever
 * reached its upper trigger first.
 */
class ModeManagerMultiple1 extends ModeManager {

    private long peakNmb = 0;

    ModeManagerMultiple1(String mode, float minimumLoadLimit, float conversionFev, CellSettings cs) {
        super(mode, minimumLoadLimit, conversionFev, cs);

        MainActivity.Instance.showMode(MainActivity.Instance.getResources()
                .getString(R.string.mode_multiple));
    }

    @Override
    public void start() {
        super.start();

        fTMax = fTMx = fTMax_2 = fTMx_2 = 0;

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

                // Channel 1 is tested first. If both channels cross on the same sample, the peak
                // is tracked on channel 1 and channel 2's maximum is ignored for it.
                if (fTriu <= fValAbs) {

                    //1st peak detected
                    mState = states.state_peak1;
                    MainActivity.Instance.showState("Peak " + peakNmb);
                    calculateMax1(); // start the calculation of peak based on the new value
                } else if (fTriu2 <= fValAbs2) {

                    // Here state_peak2 means a channel-2 peak, not a second peak as in the double
                    // modes.
                    mState = states.state_peak2;
                    MainActivity.Instance.showState("Peak " + peakNmb);
                    calculateMax1_2();
                }

                break;

            case state_peak1: // peak detected

                DataCnt++;

                if (fValAbs < fTril) { //peak ended

                    //next peak wait
                    mState = states.state_ready1;
                    MainActivity.Instance.showState("Peak " + peakNmb);

                    //write the peak maximum from fMax1
                    MainActivity.Instance.addData(fMax1, 0, true);
                    // Each recorded item carries the peak on its own channel and 0 in the other
                    // slot.
                    saveItemMultiple(fMax1, 0);

                    //max top calculation
                    calculateTopMax1();

                    //resets for the next peak
                    fMax1 = fMx1a = fMax1_2 = fMx1a_2 = 0;
                    // Both channels' peak values were cleared just above, so the next peak on
                    // either channel starts from 0.
                    peakNmb++;
                    break;
                }

                calculateMax1(); // continue the calculation based on the new value
                break;

            case state_peak2: // peak detected

                DataCnt++;

                // Ends on channel 2 falling below fTril2. Channel 1's value is not checked while
                // this peak lasts.
                if (fValAbs2 < fTril2) { //peak ended

                    //next peak wait
                    mState = states.state_ready1;
                    MainActivity.Instance.showState("Peak " + peakNmb);

                    //write the peak maximum from fMax1_2
                    MainActivity.Instance.addData(0, fMax1_2, true);
                    saveItemMultiple(0, fMax1_2);

                    //max top calculation
                    calculateTopMax2();

                    //resets for the next peak
                    fMax1 = fMx1a = fMax1_2 = fMx1a_2 = 0;
                    peakNmb++;
                    break;
                }

                calculateMax1_2(); // continue the calculation based on the new value
                break;


            case state_finished1: //Peaks are finished

                // peakNmb is reset here rather than in start, so the next run numbers from 0
                // again.
                peakNmb = 0;

                //save Max Data
                fMax1 = fTMax;
                // Both channels' final values become their run's top maxima. The autosave below
                // runs once because run_f is then cleared.
                fMax1_2 = fTMax_2;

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
