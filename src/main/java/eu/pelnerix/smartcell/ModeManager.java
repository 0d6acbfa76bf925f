/*
 * Turns raw integer readings from one or two measurement channels into scaled values, tracks peak
 * magnitudes, refreshes the main screen at a reduced rate and stores samples into a ModeData
 * record. The constructor derives trigger thresholds once from CellSettings, and start() clears
 * the counters and peak trackers before a run. processData is the per-sample entry: an optional
 * tare, then calculateValue and calculateValue2, then displayDataN if the sample is valid. The
 * calculators write shared fields (fValN, fValN2, fValAbs, bValid) that the max, display and save
 * methods then read, so those methods must run after the calculators for the same sample.
 */
package eu.pelnerix.smartcell;

import java.text.DecimalFormat;

public class ModeManager {

    /**
     * Points at the most recently constructed manager; each construction replaces it.
     */
    public static ModeManager Instance;

    /**
     * Written by both calculators; because calculateValue2 runs second in processData, its result
     * usually decides whether the sample is displayed.
     */
    private boolean bValid; /* valid value according to current state  */
    /**
     * Magnitude used for triggering: channel 1 normally, but overwritten with channel 2's
     * magnitude by calculateValue2 when ch2Selected outside two-trigger mode.
     */
    float fValAbs;
    float fValAbs2; //for channel 2
    /**
     * Previous arguments of avg for channel 1 and channel 2; both start at 0, so the first average
     * is half the first value.
     */
    private float fNO1 = 0; //for Avg
    private float fNO2 = 0;
    private float fValB;
    float fValN; //nominal value
    /**
     * Channel 2 thresholds; only the two-trigger branch of the constructor sets them, otherwise
     * they stay 0.
     */
    float fTriu2 = (float) 0.0;
    float fTril2 = (float) 0.0;
    private float fValB2; //for channel 2
    float fValN2; //nominal value of channel 2
    float x = (float) 0.0;
    /**
     * Set by the unit-specific branches of each calculator and OR-ed together in displayDataN.
     */
    private boolean overload1_f;
    private boolean overload2_f;
    protected states mState;        /* current state */

    ModeData modeData;

    /**
     * Maximum number of stored samples, secLimit * dataRate truncated, e.g. 10 s at 50 samples/s
     * gives 500; 0 means no limit in saveItem and saveItemMultiple.
     */
    private long DataLimit;

    long TmoLimit;
    long DataCnt;
    long TmoCnt;

    /**
     * fMax1 keeps the signed value whose magnitude fMx1a is the largest seen since start();
     * fMax2/fMx2a are a second tracker of the same kind, and fTMax/fTMx hold the best of the fMax1
     * peaks.
     */
    float fMax1;
    private float fMax2;
    float fMx1a;
    private float fMx2a;
    float fTMax;
    float fTMx;

    float fMax1_2;
    private float fMax2_2;
    float fMx1a_2;
    private float fMx2a_2;
    float fTMax_2;
    float fTMx_2;

    CellSettings _cs;

    private DecimalFormat df;
    private ManagerdisplayFormat mMdf;

    /**
     * True only with two channels in Continuous or Multiple Peaks mode; then each channel gets its
     * own threshold pair instead of sharing fTriu/fTril.
     */
    private boolean twoTrigger;
    /**
     * Upper and lower trigger levels in display units for the single-trigger channel, or channel 1
     * in two-trigger mode.
     */
    float fTriu;
    float fTril;

    /**
     * DispCntN counts samples since the last screen refresh; refresh happens when it reaches
     * DispDivN = dispRate / 5, e.g. every 10th valid sample for dispRate 50.
     */
    private int DispCntN;
    private Float DispDivN;

    /**
     * Hysteresis is 0.004 for mV/V, otherwise 0.2% of natRange in display units, e.g. natRange 500
     * and dispConv 1 give 1.0; with trigger 20 the band is 19..20, while a trigger of 0.5 (not
     * above the hysteresis) gives 1..2, so the lower level never drops to zero or below.
     */
    protected ModeManager(String modeName, float secLimit, float dataRate, CellSettings cs)
    {
        Instance = this;
        mState = states.state_null;
        modeData = new ModeData(modeName);
        DataLimit = (long)(secLimit * dataRate);
        TmoLimit = 0;
        DataCnt=0L;
        TmoCnt=0L;
        fMax1=0;
        fMax2=0;
        fMx1a=0;
        fMx2a=0;
        fTMax=0;
        fTMx=0;
        fMax1_2=0;
        fMax2_2=0;
        fMx1a_2=0;
        fMx2a_2=0;
        fTMax_2=0;
        fTMx_2=0;

        _cs = cs;
        df = new DecimalFormat("###0.000");
        df.setDecimalFormatSymbols(MainActivity.Instance.sym);
        mMdf = new ManagerdisplayFormat(10f, 10f, "asd");

        twoTrigger = _cs.chanel.equals("2") && (_cs.mode.equals("Continuous") || _cs.mode.equals("Multiple Peaks"));

        if(twoTrigger)
        {
            float hyster;
            if(_cs.dispUnit.equals("mV/V"))
                hyster = 0.004f;
            else
                hyster = _cs.natRange * _cs.dispConv * 0.002f;
            float hyster2;
            if(_cs.dispUnit2.equals("mV/V"))
                hyster2 = 0.004f;
            else
                hyster2 = _cs.natRange2 * _cs.dispConv2 * 0.002f;

            // With stopTriggerMode 1 the selected channel uses the explicit stopOnTrigger level as
            // its lower threshold, and the other channel gets a hysteresis band below its trigger.
            if(_cs.stopTriggerMode == 1)
            {
                if(_cs.ch2Selected) {
                    if (hyster < _cs.trigger * _cs.dispConv) {
                        fTriu = _cs.trigger * _cs.dispConv;
                        fTril = (_cs.trigger * _cs.dispConv) - hyster;
                    } else {
                        fTril = hyster;
                        fTriu = fTril + hyster;
                    }
                    fTril2 = _cs.stopOnTrigger * _cs.dispConv2;
                    fTriu2 = _cs.trigger2 * _cs.dispConv2;
                }
                else {
                    fTril = _cs.stopOnTrigger * _cs.dispConv;
                    fTriu = _cs.trigger * _cs.dispConv;
                    if (hyster2 < _cs.trigger2 * _cs.dispConv2) {
                        fTriu2 = _cs.trigger2 * _cs.dispConv2;
                        fTril2 = (_cs.trigger2 * _cs.dispConv2) - hyster2;
                    } else {
                        fTril2 = hyster2;
                        fTriu2 = fTril2 + hyster2;
                    }
                }
            }
            else
            {
                if(hyster < _cs.trigger * _cs.dispConv)
                {fTriu = _cs.trigger * _cs.dispConv;
                    fTril = (_cs.trigger * _cs.dispConv) - hyster;}
                else
                {
                    fTril = hyster;
                    fTriu = fTril + hyster;}
                if(hyster2 < _cs.trigger2 * _cs.dispConv2)
                {fTriu2 = _cs.trigger2 * _cs.dispConv2;
                    fTril2 = (_cs.trigger2 * _cs.dispConv2) - hyster2;}
                else
                {
                    fTril2 = hyster2;
                    fTriu2 = fTril2 + hyster2;}
            }
        }
        else
        {
            float hyster;

            // Hysteresis comes from the unit settings of whichever channel is selected.
            if(_cs.ch2Selected)
            {
                if(_cs.dispUnit2.equals("mV/V"))
                    hyster = 0.004f;
                else
                    hyster = _cs.natRange2 * _cs.dispConv2 * 0.002f;
            }
            else
            {
                if(_cs.dispUnit.equals("mV/V"))
                    hyster = 0.004f;
                else
                    hyster = _cs.natRange * _cs.dispConv * 0.002f;
            }

            // When channel 2 is selected its thresholds are still stored in fTriu/fTril, but
            // computed from trigger2 and dispConv2.
            if(_cs.ch2Selected){
                if(_cs.stopTriggerMode == 1)
                {
                    fTril = _cs.stopOnTrigger * _cs.dispConv2;
                    fTriu = _cs.trigger2 * _cs.dispConv2;
                }
                else {
                    if (hyster < _cs.trigger2 * _cs.dispConv2) {
                        fTriu = _cs.trigger2 * _cs.dispConv2;
                        fTril = (_cs.trigger2 * _cs.dispConv2) - hyster;
                    } else {
                        fTril = hyster;
                        fTriu = fTril + hyster;
                    }
                }
            }
            else if(_cs.stopTriggerMode == 1)
            {
                fTril = _cs.stopOnTrigger * _cs.dispConv;
                fTriu = _cs.trigger * _cs.dispConv;
            }
            else {
                if (hyster < _cs.trigger * _cs.dispConv) {
                    fTriu = _cs.trigger * _cs.dispConv;
                    fTril = (_cs.trigger * _cs.dispConv) - hyster;
                } else {
                    fTril = hyster;
                    fTriu = fTril + hyster;
                }
            }
        }

        DispCntN=0;
        DispDivN = cs.dispRate / 5.f;
    }// ctor

    /**
     * Clears counters and peak trackers; the averaging history, DispCntN, thresholds and any max
     * values already pushed into modeData are left as they are.
     */
    public void start()
    {
        DataCnt=0L;
        TmoCnt=0L;
        fMax1=0;
        fMax2=0;
        fMx1a=0;
        fMx2a=0;
        fTMax=0;
        fTMx=0;
        fMax1_2=0;
        fMax2_2=0;
        fMx1a_2=0;
        fMx2a_2=0;
        fTMax_2=0;
        fTMx_2=0;
    }

    /**
     * Raw readings between the shifted points _fValA and _fValNA, in either order, give exactly 0.
     * Above _fValA the default unit scales linearly: with A 1000, B 11000, C 500, dispConv 1 and
     * iVal 3000, (3000-1000)/((11000-1000)/500) = 2000/20 = 100. Below it the mirror formula with
     * NA, NB and -C yields a negative value.
     */
    protected void calculateValue(int iVal)
    {
        // The tare offset shifts every calibration point, so the dead band and the origin of the
        // scale move together; _fValC is a span and is not shifted.
        float _fValA = _cs.fValA + _cs.tareZero;
        float _fValB = _cs.fValB + _cs.tareZero;
        float _fValNA = (float) _cs.fValNA + _cs.tareZero;
        float _fValNB = (float) _cs.fValNB + _cs.tareZero;
        float _fValC = (float) _cs.fValC;

        _cs.convertRange();

        // Direct mV/V conversion skips the dead band and the zero check on B and returns early;
        // overload means the distance from A exceeds the A-to-B span, since natRange cancels out
        // when positive.
        if(_cs.dispUnit.equals("mV/V") && (_cs.maxmv1==0f))
        {
            fValN = (float)(iVal - _fValA) /_cs.volt1;
            overload1_f = _cs.natRange < Math.abs(((float) iVal - _fValA) / ((_fValB - _fValA) / _cs.natRange));
            if(twoTrigger){
                fValAbs = Math.abs(fValN);
            }
            else if(!_cs.ch2Selected)fValAbs = Math.abs(fValN);
            bValid = true;
            return;
        }

        // A zero B point cannot define a scale, so the sample is marked invalid and reads 0.
        if (0.0 != _fValB)
        {
            if ((iVal <= _fValA) && (iVal >= _fValNA))
            {
                fValN = (float) 0.0;
                if(!_cs.ch2Selected) fValAbs = 0.0f;
                bValid = true;
            }
            else if ((iVal >= _fValA) && (iVal <= _fValNA))
            {
                fValN = (float) 0.0;
                if(!_cs.ch2Selected)fValAbs = 0.0f;
                bValid = true;
            }
            else if (iVal > _fValA)
            {
                // The calibrated mV/V case uses its own zero and gradient, not the A-B points;
                // fValAbs is filled afterwards at the if(twoTrigger) check.
                switch(_cs.dispUnit)
                {
                    case "mV/V":
                    {
                        float fValG = (iVal - _cs.raw0mv1) * _cs.grad1;
                        fValN = fValG;
                        overload1_f = _cs.natRange < Math.abs(((float)iVal - _fValA) / ((_fValB - _fValA) / _cs.natRange));
                    }
                    break;
                    // Percentage of the A-to-B span; anything past 100 % counts as overload.
                    case "%":
                    {
                        float fValG = (iVal - _fValA) / (_fValB - _fValA) * 100.0f;
                        fValN = fValG;
                        fValAbs = Math.abs(fValN);
                        overload1_f = 100.00f < Math.abs(fValN) ? true: false;
                    }
                    break;
                    default:
                    {
                        float fValG = (iVal - _fValA) / ( (_fValB - _fValA) / _fValC ) ;
                        fValN = fValG * _cs.dispConv;
                        fValAbs = Math.abs(fValN);
                        overload1_f = _cs.natRange * _cs.dispConv < Math.abs(fValN) ? true: false;
                    }
                    break;
                }
                // In single-trigger mode with channel 2 selected, fValAbs is left for
                // calculateValue2 to set.
                if(twoTrigger) fValAbs = Math.abs(fValN);
                else if(!_cs.ch2Selected)fValAbs = Math.abs(fValN);

                bValid = true;
            }
            else
            {
                switch(_cs.dispUnit)
                {
                    case "mV/V":
                    {
                        float fValG = (iVal - _cs.raw0mv1) * _cs.grad1;
                        fValN = fValG;
                        // On the negative side overload is judged against the NA-to-NB span
                        // instead of A-to-B.
                        overload1_f = _cs.natRange < Math.abs(((float)_fValNA - iVal) / ((_fValNA - _fValNB) / -_cs.natRange));
                    }
                    break;
                    case "%":
                    {
                        float fValG = (_fValA - iVal) / (-_fValA - _fValB) * 100.0f;
                        fValN = fValG;
                        fValAbs = Math.abs(fValN);
                        overload1_f = 100.00f < Math.abs(fValN) ? true: false;
                    }
                    break;
                    default:
                    {
                        // Negating C makes the result negative for raw values below NA; e.g. NA
                        // 900, NB -9100, C 500, iVal -1100 gives 2000 / -20 = -100.
                        float fValG = (_fValNA - iVal) / ( (_fValNA - _fValNB) / -_fValC ) ;
                        fValN = fValG * _cs.dispConv;
                        fValAbs = Math.abs(fValN);
                        overload1_f = _cs.natRange * _cs.dispConv < Math.abs(fValN) ? true: false;
                    }
                    break;
                }
                if(twoTrigger) fValAbs = Math.abs(fValN);
                else if(!_cs.ch2Selected)fValAbs = Math.abs(fValN);
                bValid = true;
            }
            return;
        }// _fValB != 0

        fValN = (float) 0.0;
        if(!_cs.ch2Selected)fValAbs = 0.0f;
        bValid = false;

    }

    /**
     * Same conversion as calculateValue with the channel 2 settings and tareZero2. In two-trigger
     * mode it fills fValAbs2; otherwise it writes the shared fValAbs when ch2Selected and
     * overrides bValid.
     */
    void calculateValue2(int iVal) {
        float _fValA    = _cs.fValA2   + _cs.tareZero2;
        float _fValB    = _cs.fValB2   + _cs.tareZero2;
        float _fValNA   = (float)_cs.fValNA2 + _cs.tareZero2;
        float _fValNB   = (float)_cs.fValNB2 + _cs.tareZero2;
        float _fValC = (float)_cs.fValC2;

        _cs.convertRange2();

        if(_cs.dispUnit2.equals("mV/V") && _cs.maxmv2==0)
        {
            fValN2 = (float)(iVal - _fValA) /_cs.volt2;
            overload2_f = _cs.natRange2 < Math.abs(((float) iVal - _fValA) / ((_fValB - _fValA) / _cs.natRange2));
            // In two-trigger mode this branch leaves bValid as calculateValue set it.
            if(twoTrigger){
                fValAbs2 = Math.abs(fValN2);
            }
            else {
                if(_cs.ch2Selected)fValAbs = Math.abs(fValN2);
                bValid = true;
            }
            return;
        }

        if (0.0 != _fValB) {

            if((iVal<=_fValA) && (iVal>=_fValNA))
            {
                fValN2 = (float)0.0;
                if(_cs.ch2Selected) fValAbs = (float)0.0f;
                bValid = true;
            }
            else if((iVal>=_fValA) && (iVal<=_fValNA))
            {
                fValN2 = (float)0.0;
                if(_cs.ch2Selected) fValAbs = (float)0.0f;
                bValid = true;
            }
            else if(iVal > _fValA)
            {
                switch(_cs.dispUnit2)
                {
                    case "mV/V":
                    {
                        float fValG =(iVal - _cs.raw0mv2)*_cs.grad2;
                        fValN2 = fValG;
                        overload2_f = _cs.natRange2 < Math.abs(((float)iVal - _fValA) / ((_fValB - _fValA) / _cs.natRange2));
                    }
                    break;
                    case "%":
                    {
                        float fValG = (iVal - _fValA) / (_fValB - _fValA) * 100.0f;
                        fValN2 = fValG;
                        fValAbs2 = Math.abs(fValN2);
                        overload2_f = 100.00f < Math.abs(fValN2) ? true: false;
                    }
                    break;
                    default:
                    {
                        float fValG = (iVal - _fValA) / ( (_fValB - _fValA) / _fValC ) ;
                        fValN2 = fValG * _cs.dispConv2;
                        fValAbs2 = Math.abs(fValN2);
                        overload2_f = _cs.natRange2 * _cs.dispConv2 < Math.abs(fValN2) ? true: false;
                    }
                    break;
                }
                // Here too bValid is only set outside two-trigger mode.
                if(twoTrigger) fValAbs2 = Math.abs(fValN2);
                else {
                    if(_cs.ch2Selected)fValAbs = Math.abs(fValN2);
                    bValid = true;
                }
            }
            else
            {
                switch(_cs.dispUnit2)
                {
                    case "mV/V":
                    {
                        float fValG = (iVal - _cs.raw0mv2)*_cs.grad2;
                        fValN2 = fValG;
                        overload2_f = _cs.natRange2 < Math.abs(((float)_fValNA - iVal) / ((_fValNA - _fValNB) / -_cs.natRange2));
                    }
                    break;
                    case "%":
                    {
                        float fValG =  (_fValA - iVal) / (-_fValA - _fValB) * 100.0f;
                        fValN2 = fValG;
                        fValAbs2 = Math.abs(fValN2);
                        overload2_f = 100.00f < Math.abs(fValN2) ? true: false;
                    }
                    break;
                    default:
                    {
                        float fValG =  (_fValNA - iVal)/ ((_fValNA - _fValNB)/-_fValC);
                        fValN2 = fValG * _cs.dispConv2;
                        fValAbs2 = Math.abs(fValN2);
                        overload2_f = _cs.natRange2 * _cs.dispConv2 < Math.abs(fValN2) ? true: false;
                    }
                    break;
                }
                if(twoTrigger) fValAbs2 = Math.abs(fValN2);
                else if(_cs.ch2Selected)fValAbs = Math.abs(fValN2);
                bValid = true;
            }
        }
        else {
            fValN2 = (float)0.0;
            if(_cs.ch2Selected) fValAbs = (float)0.0f;
            bValid = false;
        }

    }

    /**
     * Keeps the signed value with the largest magnitude; ties keep the earlier one because the
     * comparison is strict. Values 3, -5, 4 leave fMax1 = -5 and fMx1a = 5.
     */
    void calculateMax1() {
        fValB = Math.abs(fValN);
        if(fMx1a < fValB){
            fMax1 = fValN;
            fMx1a = fValB;
            modeData.max1 = fMax1;
        }
    }

    void calculateMax1_2() {
        fValB2 = Math.abs(fValN2);
        if(fMx1a_2 < fValB2){
            fMax1_2 = fValN2;
            fMx1a_2 = fValB2;
            modeData.max1_2 = fMax1_2;
        }
    }

    /**
     * Same rule as calculateMax1 but into the separate fMax2 tracker and modeData.max2.
     */
    void calculateMax2() {
        fValB = Math.abs(fValN);
        if(fMx2a < fValB){
            fMax2 = fValN;
            fMx2a = fValB;
            modeData.max2 = fMax2;
        }
    }

    void calculateMax2_2() {
        fValB2 = Math.abs(fValN2);
        if(fMx2a_2 < fValB2){
            fMax2_2 = fValN2;
            fMx2a_2 = fValB2;
            modeData.max2_2 = fMax2_2;
        }
    }


    /**
     * Promotes the current fMax1 peak into the overall top; it writes modeData.max1 too, so that
     * field holds whichever of the two methods wrote last.
     */
    void calculateTopMax1() {

        if(fTMx < fMx1a){
            fTMax = fMax1;
            fTMx = fMx1a;
            modeData.max1 = fTMax;
        }

    }

    /**
     * Channel 2 counterpart of calculateTopMax1, fed from the fMx1a_2 tracker.
     */
    void calculateTopMax2() {
        if(fTMx_2 < fMx1a_2){
            fTMax_2 = fMax1_2;
            fTMx_2 = fMx1a_2;
            modeData.max1_2 = fTMax_2;
        }
    }

    private boolean followStates() {
        return bValid;
    }

    /**
     * Overload shown on screen is set if either channel overloads.
     */
    void displayDataN()
    {
        boolean ovl =overload1_f;
        if(overload2_f)ovl = true;

        DispCntN++;
        // DispDivN below 1 (dispRate under 5) makes every valid sample refresh the screen.
        if ( DispCntN >= DispDivN)
        {
            DispCntN=0;

            // Multiple Peaks shows the overall top fTMax; right after a reset the per-peak fMax1
            // is shown once instead and the flag is cleared.
            if(!MainActivity.reset_f)
            {
                if(_cs.chanel.equals("2"))
                {
                    // avg is only called on refresh, so each displayed value is the mean of this
                    // sample and the sample shown at the previous refresh.
                    if(_cs.mode.equals("Multiple Peaks"))
                        MainActivity.Instance.showMeasuredValue(avg(fValN, false), fTMax, fMax2, avg(fValN2, true), fTMax_2, fMax2_2, true, bValid,ovl );
                    else
                        MainActivity.Instance.showMeasuredValue(avg(fValN, false), fMax1, fMax2, avg(fValN2, true), fMax1_2, fMax2_2, true, bValid,ovl);
                }
                else
                {
                    if(_cs.mode.equals("Multiple Peaks"))
                        MainActivity.Instance.showMeasuredValue(avg(fValN, false), fTMax, 0f, 0f, 0f, 0f, false, bValid,ovl);
                    else
                        MainActivity.Instance.showMeasuredValue(avg(fValN, false), fMax1, fMax2, 0f, 0f, 0f, false, bValid,ovl);
                }
            }
            else
            {
                if(_cs.chanel.equals("2"))
                    MainActivity.Instance.showMeasuredValue(avg(fValN, false), fMax1, fMax2, avg(fValN2, true), fMax1_2, fMax2_2, true, bValid,ovl);
                else
                    MainActivity.Instance.showMeasuredValue(avg(fValN, false), fMax1, fMax2, 0f, 0f, 0f, false, bValid,ovl);

                MainActivity.reset_f = false;
            }
        }
        // Streaming runs on every valid sample, not just on refresh; channel 1 is prefixed with <
        // and channel 2 with >.
        if(MainActivity._isConnected2 && MainActivity.Instance._mainSettings.sendTo && !MainActivity.Instance.stop_f) {
            if (_cs.chanel.equals("2")) {
                MainActivity.Instance.sensorMessage2("<"+fValN);
                MainActivity.Instance.sensorMessage2(">"+fValN2);
            }
            else MainActivity.Instance.sensorMessage2("<"+fValN);
        }
    }

    /**
     * Builds the pattern from ManagerdisplayFormat on each call. For mV/V, % and mm the last
     * formatted digit is dropped. For other units with returnVal below 0.9, the value is snapped
     * to steps of 2 or 5 units of the returnDigit-th decimal before the last digit is dropped;
     * otherwise the full formatted value is returned.
     */
    String rounding(float _fval, Float natRange, Float dispconv, String unit)
    {
        String sValNfinal = "";
        mMdf = new ManagerdisplayFormat(natRange, dispconv, unit);
        df = new DecimalFormat(mMdf.returnFormat());
        df.setDecimalFormatSymbols(MainActivity.Instance.sym);
        if(unit.equals("mV/V"))
        {
            String sValN = df.format(_fval);
            sValNfinal=sValN.substring(0, sValN.length() - 1);
        }
        else if(unit.equals("%") || unit.equals("mm"))
        {
            String sValN = df.format(_fval);
            sValNfinal=sValN.substring(0, sValN.length() - 1);
        }
        else if(mMdf.returnVal()<.9f)
        {
            String sValN = df.format(_fval);
            String val1 = sValN.substring(sValN.length()-1);
            String val2 = sValN.substring(sValN.length()-2, sValN.length()-1);
            String everything = val2+"."+val1;

            // The last two formatted digits read as d.d, e.g. "12.347" gives 4.7; this decides
            // whether snapping goes away from zero or toward it.
            double x = Double.parseDouble(everything);
            float _fval1 = Float.parseFloat(sValN);
            // The returnDigit digits after the point in the formatted returnVal choose the step,
            // e.g. "05" selects steps of 5/10^2 = 0.05; values 2-3 select steps of 2, values 4-8
            // steps of 5, and anything else leaves the value unsnapped.
            int pontindex = df.format(mMdf.returnVal()).indexOf(".");
            String cn = df.format(mMdf.returnVal()).substring(1+pontindex, 1+pontindex+mMdf.returnDigit());
            int acclastDigit = Integer.parseInt(cn);
            double pow10 = 1;
            for(int i=0; i<mMdf.returnDigit(); i++)
            {
                pow10*=10;
            }

            if(acclastDigit>=2 && acclastDigit<4) {
                // With x 4.7 and step 0.02, |4.7 % 2| * 2 = 1.4 is at least 1, so 12.347 rounds
                // away from zero to 12.36.
                if (Math.abs(x % 2.0) * 2.0 >= 1) {
                    _fval1 = _fval1 < 0.f ? (float) rounddownToMultipleOf(_fval1, (float) (2.0 / pow10)) : (float) roundupToMultipleOf(_fval1, (float) (2.0 / pow10));
                }
                else {
                    _fval1 = _fval1 < 0.f ? (float) roundupToMultipleOf(_fval1, (float) (2.0 / pow10)) : (float) rounddownToMultipleOf(_fval1, (float) (2.0 / pow10));
                }
            }
            else if(acclastDigit>=4 && acclastDigit<9) {
                if (Math.abs(x % 5.0) * 5.0 >= 1) {
                    _fval1 = _fval1 < 0.f ? (float) rounddownToMultipleOf(_fval1, (float) (5.0 / pow10)) : (float) roundupToMultipleOf(_fval1, (float) (5.0 / pow10));
                }
                else {
                    _fval1 = _fval1 < 0.f ? (float) roundupToMultipleOf(_fval1, (float) (5.0 / pow10)) : (float) rounddownToMultipleOf(_fval1, (float) (5.0 / pow10));
                }
            }

            String sValN1 = df.format(_fval1);
            sValNfinal=sValN1.substring(0, sValN1.length() - 1);
        }
        else sValNfinal = df.format(_fval);
        return sValNfinal;
    }

    /**
     * Returns the nearest multiple of muliplier at or above current; an exact multiple is returned
     * as it is.
     */
    private double roundupToMultipleOf(float current, float muliplier) {
        return current % muliplier == 0 ? (current/muliplier)*muliplier : Math.ceil(current/muliplier) * muliplier;

    }

    /**
     * Returns the nearest multiple of muliplier at or below current.
     */
    private double rounddownToMultipleOf(float current, float muliplier) {
        return current % muliplier == 0 ? (current/muliplier)*muliplier :Math.floor(current/muliplier) * muliplier;

    }

    /**
     * Type of mState; within this class only state_null is assigned.
     */
    protected enum states {
        state_null,           /* 0 */
        state_ready1,         /* 1 */
        state_peak1,          /* 2 */
        state_finished1,      /* 3 */

        state_ready2,         /* 4 */
        state_peak2,          /* 5 */
        state_finished2,      /* 6 */

    }

    /**
     * Two-point moving average per channel: the mean of this argument and the previous one, e.g.
     * previous 4 and val 10 give 7.
     */
    Float avg(Float val, boolean ch2){
        if(ch2)
        {
            Float fNN2 = val;
            Float fAvg2 = (fNN2 + fNO2) / 2.0f;
            fNO2 = fNN2;
            return fAvg2;
        }

        Float fNN = val;
        Float fAvg = (fNN + fNO1) / 2.0f;
        fNO1 = fNN;
        return fAvg;
    }

    /**
     * DataCnt counts accepted calls, one per sample even when channel 2 is stored alongside; once
     * it reaches a nonzero DataLimit further samples are dropped.
     */
    void saveItem()
    {
        if (DataLimit==0) {
            DataCnt++;                      // count data items incoming
            modeData.Add(fValN);   // save item
            if(_cs.chanel.equals("2")) modeData.Add2(fValN2);   // save item channel2

        } else if (DataCnt < DataLimit) {
            DataCnt++;                      // count data items incoming
            modeData.Add(fValN);   // save item
            if(_cs.chanel.equals("2")) modeData.Add2(fValN2);   // save item channel2
        }
    }

    /**
     * Same limit logic as saveItem, but stores the given peak values instead of the current
     * readings.
     */
    void saveItemMultiple(float fmax1, float fmax2)
    {
        if (DataLimit==0) {
            DataCnt++;                      // count data items incoming
            modeData.Add(fmax1);   // save item
            if(_cs.chanel.equals("2")) modeData.Add2(fmax2);   // save item channel2

        } else if (DataCnt < DataLimit) {
            DataCnt++;                      // count data items incoming
            modeData.Add(fmax1);   // save item
            if(_cs.chanel.equals("2")) modeData.Add2(fmax2);   // save item channel2
        }
    }

    protected void processData(int iVal, int iVal2)
    {
        // Tare runs first so the new offset already applies to this sample.
        if(MainActivity.tare_f) tare(iVal, iVal2);
        calculateValue(iVal);
        calculateValue2(iVal2);

        if(followStates()) {
            displayDataN();
        }
            else
              DispCntN=0;
    }

    void tare(int iVal, int iVal2)//tare
    {
        // Chooses tareZero so the current reading becomes zero: for direct mV/V the shifted A
        // equals iVal; otherwise the midpoint of A and NA lands on iVal, centring the dead band,
        // e.g. A 1000, NA 900, iVal 1500 give 550.
        if(_cs.dispUnit.equals("mV/V") && _cs.maxmv1==0) _cs.tareZero = iVal - _cs.fValA;
        else _cs.tareZero = iVal - (_cs.fValA+_cs.fValNA)/2.0f;
        if(_cs.chanel.equals("2")){
            if(_cs.dispUnit2.equals("mV/V") && _cs.maxmv2==0) _cs.tareZero2 = iVal2 - _cs.fValA2;
            else _cs.tareZero2 = iVal2 - (_cs.fValA2+_cs.fValNA2)/2.0f;
        }

        // The new offsets are persisted before the flag is cleared and both values are sent;
        // tareZero2 is sent even on one channel, keeping its previous value.
        _cs.SaveSettings(_cs.address);

        MainActivity.tare_f = false;
        MainActivity.Instance.sensorMessage("@<E:"+_cs.tareZero);
        MainActivity.Instance.sensorMessage("@>E:"+_cs.tareZero2);
    }

}
