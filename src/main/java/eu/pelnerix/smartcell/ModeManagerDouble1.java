/*
 * Runs the same two-peak sequence as the single-channel version, but converts both c1 and c2 and
 * tracks a maximum for each. Only channel 1's absolute value, compared with fTriu and fTril, opens
 * and closes peaks and drives the timeout. Channel 2 is only recorded alongside it. Every sample
 * inside a peak is plotted as a pair through addData with the flag set, and stored with saveItem.
 * Once state_finished2 is reached, the next call saves once if autoSave is on and data exists,
 * then clears run_f.
 */
package eu.pelnerix.smartcell;

class ModeManagerDouble1 extends ModeManager {

    ModeManagerDouble1(String mode, float minimumLoadLimit, float conversionFev, CellSettings cs) {
        super(mode, minimumLoadLimit, conversionFev, cs);

        // The wait between peaks is measured in calls: tmo 1.5 and conversionFev 200 give 300
        // calls.
        TmoLimit = (long) (cs.tmo * conversionFev);

        MainActivity.Instance.showMode(MainActivity.Instance.getResources()
                .getString(R.string.mode_double));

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
        // Channel 2 must be converted before the switch, because calculateMax1_2, calculateMax2_2
        // and addData read fValN2 in the same call.
        calculateValue2(c2);
        displayDataN();


        switch (mState) {
            case state_ready1:     //wait for 1st peak or pass trigger

                // A high reading on channel 2 alone never opens a peak.
                if (fTriu <= fValAbs) {
                    mState = states.state_peak1;
                    calculateMax1(); // start the calculation of peak1 based on the new value
                    calculateMax1_2();
                    MainActivity.Instance.addData(fValN, fValN2, true);
                    saveItem();
                }
                break;

            case state_peak1: //1st peak detected

                DataCnt++;

                if (fValAbs < fTril) {
                    mState = states.state_ready2;
                    MainActivity.Instance.showState(MainActivity.Instance.getResources()
                            .getString(R.string.wait));
                    break;
                }

                calculateMax1(); // continue the calculation of peak1 based on the new value
                calculateMax1_2();
                MainActivity.Instance.addData(fValN, fValN2, true);
                saveItem();

                break;

            case state_ready2:  //wait for 2nd peak or timeout
                // DataCnt is not incremented while waiting. When TmoCnt reaches TmoLimit the run
                // ends, even if this sample would have triggered.
                TmoCnt++;

                //no 2nd peak till timeout, stop and save
                if (TmoLimit <= TmoCnt) {
                    mState = states.state_finished2;
                    MainActivity.Instance.stop_f = true;
                    MainActivity.Instance.showState(MainActivity.Instance.getResources()
                            .getString(R.string.stop));
                    break;
                }

                //2nd peak detected, start the calculation
                if (fTriu <= fValAbs) {
                    mState = states.state_peak2;
                    calculateMax2();
                    calculateMax2_2();
                    MainActivity.Instance.addData(fValN, fValN2, true);
                    saveItem();
                    MainActivity.Instance.showState(MainActivity.Instance.getResources()
                            .getString(R.string.run));
                }

                break;


            case state_peak2: //2nd peak is detected

                DataCnt++;

                // Falling below fTril ends the run without plotting or saving this sample.
                if (fValAbs < fTril) {
                    mState = states.state_finished2;
                    MainActivity.Instance.stop_f = true;
                    MainActivity.Instance.showState(MainActivity.Instance.getResources()
                            .getString(R.string.stop));
                    break;
                }

                calculateMax2(); //continuing the calculation of 2nd peak
                calculateMax2_2();
                MainActivity.Instance.addData(fValN, fValN2, true);
                saveItem();

                break;

            case state_finished2: //2nd peak is finished, save the data

                if (_cs.autoSave) {
                    // The save happens at most once, because run_f is cleared just after, and only
                    // if something was recorded.
                    if (MainActivity.Instance.run_f && modeData.MeasuredData.size() != 0) {
                        MainActivity.Instance.save();
                    }
                }
                MainActivity.Instance.run_f = false;
                break;
            case state_finished1:
                break;
        }
    }
}
