/*
 * Runs a two-peak measurement on channel 1 alone, where c2 is used only for taring. Each
 * processData call tares when asked, converts c1 and refreshes the display, then steps a state
 * machine from state_ready1 through state_peak1, state_ready2 and state_peak2 to state_finished2.
 * A peak opens when the absolute value reaches fTriu and closes when it falls below fTril, and
 * every sample inside a peak is plotted and saved. If no second peak opens within TmoLimit calls,
 * the run ends anyway. start() must run first to set state_ready1 and raise run_f.
 */
package eu.pelnerix.smartcell;

class ModeManagerDouble0 extends ModeManager {

    ModeManagerDouble0(String mode, float minimumLoadLimit, float conversionFev, CellSettings cs) {
        super(mode, minimumLoadLimit, conversionFev, cs);

        // The timeout is counted in processData calls, not in time: tmo 2.5 with conversionFev 100
        // gives 250 calls, and the cast drops any fraction.
        TmoLimit = (long) (cs.tmo * conversionFev);
        MainActivity.Instance.showMode(MainActivity.Instance.getResources()
                .getString(R.string.mode_double));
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
            case state_ready1:     //wait for 1st peak or pass trigger

                if (fTriu <= fValAbs) {
                    mState = states.state_peak1;
                    calculateMax1(); // start the calculation of peak1 based on the new value
                    MainActivity.Instance.addData(fValN, 0, false);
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
                MainActivity.Instance.addData(fValN, 0, false);
                saveItem();

                break;

            case state_ready2:  //wait for 2nd peak or timeout
                // The timeout is checked before the trigger, so on the call that reaches TmoLimit
                // a sample above fTriu still ends the run instead of opening the second peak.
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
                    MainActivity.Instance.addData(fValN, 0, false);
                    saveItem();
                    MainActivity.Instance.showState(MainActivity.Instance.getResources()
                            .getString(R.string.run));
                }

                break;


            case state_peak2: //2nd peak is detected

                DataCnt++;

                // The sample that falls below fTril is neither plotted nor saved, and saving waits
                // for the next call, which lands in state_finished2.
                if (fValAbs < fTril) {
                    mState = states.state_finished2;
                    MainActivity.Instance.stop_f = true;
                    MainActivity.Instance.showState(MainActivity.Instance.getResources()
                            .getString(R.string.stop));
                    break;
                }

                calculateMax2(); //continuing the calculation of 2nd peak
                MainActivity.Instance.addData(fValN, 0, false);
                saveItem();

                break;

            case state_finished2: //2nd peak is finished, save the data

                if (_cs.autoSave) {
                    // run_f is cleared right after this, so the save runs at most once per run,
                    // and only when at least one item was recorded.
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
