/*
 * Converts one channel's raw count into a display value using the channel's calibration points
 * shifted by the tare zero, flags overload and validity, and tracks the signed readings of largest
 * magnitude. ModeManager calls calculateValue once per sample, then reads fValN, the overload flag
 * and validity; calculateMax1, calculateMax2, calculateTopMax and save record results in ModeData.
 */
package eu.pelnerix.smartcell.modemanager;

import eu.pelnerix.smartcell.utils.CellSettings;
import eu.pelnerix.smartcell.utils.Channel;

public class ModeManagerChannel {

    private int id;
    private CellSettings _cs;
    private ModeData modeData;
    /**
     * fMx1a, fMx2a and fTMx hold the magnitudes of fMax1, fMax2 and fTMax, which keep their sign;
     * fNO is the previous value used by ModeManager.avg.
     */
    private float fMax1,fMax2,fMx1a, fMx2a, fTMax, fTMx,fNO=0;
    private float fValN, fValAbs,fValB;
    private float fTriu, fTril;

    private boolean bValid;
    private boolean overload_f;
    private Channel channel;
    /**
     * The constructor leaves this false until setTwoTrigger is called.
     */
    private boolean twoTrigger;

    public ModeManagerChannel(CellSettings cs,String Name,Channel channel) {
        _cs = cs;
        modeData = new ModeData(Name);

        fMax1 = 0;
        fMax2 = 0;
        fMx1a = 0;
        fMx2a = 0;
        fTMax = 0;
        fTMx = 0;
        this.channel=channel;
    }

    public void start(){
        fMax1 = 0;
        fMax2 = 0;
        fMx1a = 0;
        fMx2a = 0;
        fTMax = 0;
        fTMx = 0;
    }



    public void calculateValue(int s){
        // All calibration points except valC move with tareZero, so taring shifts the curve
        // without changing its slope.
        float valA=channel.fValA+channel.tareZero;
        float valB=channel.fValB+channel.tareZero;
        float valNA=channel.fValNA+channel.tareZero;
        float valNB=channel.fValNB+channel.tareZero;
        float valC=channel.fValC;

        // true when the calibration point lies below the zero point
        boolean calibBelowZero= valB < valA;
        channel.convertRange();
        // mV/V without maxmv1 divides the offset from the zero point by volt1; overload compares
        // that offset, scaled to range units, with natRange.
        if(channel.dispUnit.equals("mV/V")&&channel.maxmv1==0) {
            fValN= (s-valA)/channel.volt1;
            if(channel.natRange<Math.abs((s-valA)/((valB-valA)/channel.natRange)))
                overload_f=true;
            else overload_f=false;
            if(twoTrigger)fValAbs=Math.abs(fValN);
            else {
                if(!_cs.ch2Selected)fValAbs=Math.abs(fValN);
            }
            bValid=true;

        }else{

            // Counts between valA and valNA fall in the zero band and read 0, leaving overload_f
            // as it was; a calibration point of 0 after tare marks the channel invalid.
            if (0 != valB) {
                if (s <= valA&&s>=valNA&&!channel.dispUnit.equals("mV/V")) {
                    fValN = 0;
                    if(!_cs.ch2Selected)fValAbs = 0;
                    bValid = true;
                } else if (s >= valA && s <= valNA) {
                    fValN = 0;
                    if(!_cs.ch2Selected)fValAbs = 0;
                    bValid = true;
                } else if (!calibBelowZero && s > valA || (calibBelowZero && s < valA)) {


                    switch (channel.dispUnit) {
                        case "mV/V":
                            fValN=(s-channel.raw0mv1)*channel.grad1;
                            if(channel.natRange<Math.abs((s-valA)/((valB-valA)/channel.natRange)))
                                overload_f=true;
                            else overload_f=false;
                            if(twoTrigger)fValAbs=Math.abs(fValN);
                            else {
                                if(!_cs.ch2Selected)fValAbs=Math.abs(fValN);
                            }
                            bValid = true;
                            break;
                        default:
                            // Linear scale from zero to calibration point: valA 1000, valB 5000,
                            // valC 200, dispConv 1 and s 3000 give 2000 / 20 = 100, overloaded
                            // only if natRange * dispConv is below 100.
                            fValN = ((s - valA) / ((valB - valA) / valC)) * channel.dispConv;//N
                            fValAbs=Math.abs(fValN);
                            if(channel.natRange*channel.dispConv<fValAbs)
                            {

                                overload_f=true;
                            }else overload_f=false;
                            // With one trigger and channel 2 selected, the mV/V branches leave
                            // fValAbs unchanged; the default branches set it just above.
                            if(twoTrigger)fValAbs=Math.abs(fValN);
                            else {
                                if(!_cs.ch2Selected)fValAbs=Math.abs(fValN);
                            }
                            bValid = true;
                            break;
                    }
                } else {

                    switch (channel.dispUnit) {
                        case "mV/V":
                            fValN=(s-channel.raw0mv1)*channel.grad1;
                            if(channel.natRange<Math.abs((valNA-s)/((valNA-valNB)/(-channel.natRange))))
                                overload_f=true;
                            else overload_f=false;
                            if(twoTrigger)fValAbs=Math.abs(fValN);
                            else {
                                if(!_cs.ch2Selected)fValAbs=Math.abs(fValN);
                            }
                            bValid = true;
                            break;
                        default:
                            // The negative side uses valNA and valNB with valC negated: valNA
                            // 1100, valNB -2900 and s -900 give 2000 / -20 = -100.
                            fValN = ((valNA - s) / ((valNA - valNB) / (-valC))) * channel.dispConv;
                            fValAbs=Math.abs(fValN);
                            if(channel.natRange*channel.dispConv<fValAbs)
                            {
                                overload_f=true;
                            }else overload_f=false;
                            if(twoTrigger)fValAbs=Math.abs(fValN);
                            else {
                                if(!_cs.ch2Selected)fValAbs=Math.abs(fValN);
                            }
                            bValid = true;
                            break;
                    }
                }
            } else{
                fValN = 0;
                if(!_cs.ch2Selected)fValAbs = 0;
                bValid = false;
            }
        }
    }

    /**
     * Keeps the signed reading of largest magnitude since start: readings 5 then -8 leave fMax1 -8
     * and fMx1a 8, and ModeData is updated only on a change.
     */
    public void calculateMax1() {
        fValB = Math.abs(fValN);
        if (fMx1a < fValB) {
            fMax1 = fValN;
            fMx1a = fValB;
            modeData.setMax1(fMax1);
        }
    }

    public void calculateMax2(){
        fValB= Math.abs(fValN);
        if(fMx2a < fValB){
            fMax2 = fValN;
            fMx2a = fValB;
            modeData.setMax2(fMax2);
        }
    }

    /**
     * Copies fMax1 into fTMax when its magnitude beats the best so far, so fTMax keeps the largest
     * peak even if fMax1 is later lowered through the setters.
     */
    public void calculateTopMax() {
        if (fTMx < fMx1a){
            fTMax = fMax1;
            fTMx = fMx1a;
            modeData.setMax1(fTMax);
        }
    }

    /**
     * Records the last calculated fValN under the caller's index.
     */
    public void save(long DataCnt) {
        modeData.add(fValN,DataCnt);
    }


    public float getfNO() {
        return fNO;
    }

    public float getfMax1() {
        return fMax1;
    }

    public float getfMax2() {
        return fMax2;
    }

    public float getfMx1a() {
        return fMx1a;
    }

    public float getfMx2a() {
        return fMx2a;
    }

    public float getfTMax() {
        return fTMax;
    }

    public float getfTMx() {
        return fTMx;
    }




    public float getfTriu() {
        return fTriu;
    }

    public float getfTril() {
        return fTril;
    }





    public boolean isOverload_f() {
        return overload_f;
    }

    public float getfValN() {
        return fValN;
    }

    public float getfValAbs() {
        return fValAbs;
    }

    public float getfValB() {
        return fValB;
    }



    public boolean isbValid() {
        return bValid;
    }


    public ModeData getModeData() {
        return modeData;
    }

    public void setfTriu(float fTriu) {
        this.fTriu = fTriu;
    }

    public void setfTril(float fTril) {
        this.fTril = fTril;
    }


    public void setTwoTrigger(boolean twoTrigger) {
        this.twoTrigger = twoTrigger;
    }

    public void setfNO(float fNO) {
        this.fNO = fNO;
    }

    public void setfMax1(float fMax1) {
        this.fMax1 = fMax1;
    }

    public void setfMx1a(float fMx1a) {
        this.fMx1a = fMx1a;
    }

    public void setTareZero(float v){
        channel.tareZero=v;
    }

}
