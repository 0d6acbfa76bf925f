/*
 * Turns raw sensor counts for one or two channels into displayed, streamed and stored readings,
 * and derives the trigger thresholds a measuring mode uses. processData is the per-sample entry:
 * it applies a pending tare, has each ModeManagerChannel convert its count, averages blocks of
 * samples for MainActivity's display, then calls the process hook, which is empty here so a
 * subclass can add mode logic. The constructor fixes the trigger band, storage limit and display
 * averaging from CellSettings, and start clears counters and channel maxima before a run.
 */
package eu.pelnerix.smartcell.modemanager;

import eu.pelnerix.smartcell.activities.MainActivity;
import eu.pelnerix.smartcell.connection.ble.BLEMessage;
import eu.pelnerix.smartcell.utils.CellSettings;
import eu.pelnerix.smartcell.utils.Channel;

import java.text.DecimalFormat;

public class ModeManager {

  /**
   * Set by every constructor call, so it refers to the manager built last.
   */
  public static ModeManager Instance;

  public enum states
  {
    state_null,
    state_ready1,
    state_peak1,
    state_finished1,
    state_ready2,
    state_peak2,
    state_finished2,

  }

  //trigger set settings
  public    states mState;

  /**
   * Maximum number of stored samples per channel, counted by DataCnt; 0 means no limit.
   */
  private long DataLimit;
  long TmoLimit;
  long DataCnt;
  long TmoCnt;

  CellSettings _cs;

  public ModeManagerChannel mmChannel1,mmChannel2;
  private DecimalFormat df ;
  private ManagerdisplayFormat mMdf;
  private boolean twoTrigger;
  /**
   * Trigger levels in display units: fTriu/fTril for the first pair, fTriu2/fTril2 for the second;
   * a lower level is one hysteresis step below its upper level unless it comes from stopOnTrigger.
   */
  float  displacementAtTrigger=0,hyster,hyster2,fTriu,fTril, fTril2, fTriu2;
  /**
   * Samples summed since the last display refresh; DispDivN is how many are averaged per refresh.
   */
  private int DispCntN;
  private float DispDivN;
  private boolean bValid;
  private float dispSum1,dispSum2;

  protected ModeManager(String Name, float nMaxVal, float nMaxData, CellSettings cs)
  {
    Instance=this;
    mState = states.state_null;
    // The cast truncates toward zero, e.g. nMaxData 10 and nMaxVal 100 give 1000, while 0 in
    // either makes storage unlimited.
    DataLimit = (long)(nMaxData * nMaxVal);
    TmoLimit = 0;
    DataCnt = 0;
    TmoCnt = 0;
    _cs = cs;
    mmChannel1=new ModeManagerChannel( _cs , Name,_cs.channels.get(0));
    if(_cs.channelCount==2){
      mmChannel2=new ModeManagerChannel( _cs , Name, _cs.channels.get(1));
    }else{
      // A single-channel setup still gets a second channel object, so start and displayDataN can
      // use mmChannel2 without null checks; processData converts it only when channelCount is 2.
      mmChannel2=new ModeManagerChannel( _cs , Name,new Channel( 100));
    }

    df=new DecimalFormat( "###0.000");
    df.setDecimalFormatSymbols(MainActivity.Instance.sym);
    mMdf = new ManagerdisplayFormat(10f,10f,"asd");

    // Each channel gets its own band only with two channels in Continuous or Multiple Peaks mode;
    // otherwise one band is built for the channel that ch2Selected picks.
    if(_cs.channelCount==2&&(_cs.mode.equals("Continuous")||_cs.mode.equals("Multiple Peaks")))
      twoTrigger =true;
    else twoTrigger = false;

    if(twoTrigger){
      // Hysteresis is a fixed 0.004 for mV/V and otherwise 0.2% of the range in display units:
      // natRange 500 with dispConv 1 gives 1.
      if( _cs.channels.get(0).dispUnit.equals("mV/V"))
        hyster=0.004f;
      else  hyster = _cs.channels.get(0).natRange * _cs.channels.get(0).dispConv * 0.002f;

      if(_cs.channels.get(1).dispUnit.equals("mV/V"))
        hyster2=0.004f;
      else  hyster2 = _cs.channels.get(1).natRange * _cs.channels.get(1).dispConv*0.002f;

      // In stop trigger mode 1 the selected channel's lower level is stopOnTrigger, while the
      // other channel keeps the hysteresis band.
      if(_cs.stopTriggerMode==1)
      {
        if(_cs.ch2Selected){
          // When the trigger exceeds the hysteresis the band sits just below it: trigger 50 with
          // hyster 1 gives fTriu 50 and fTril 49. A trigger of 0.5 is replaced by fTril 1 and
          // fTriu 2.
          if(hyster < _cs.channels.get(0).trigger*_cs.channels.get(0).dispConv){
            fTriu = _cs.channels.get(0).trigger*_cs.channels.get(0).dispConv;
            fTril = _cs.channels.get(0).trigger*_cs.channels.get(0).dispConv - hyster;
          }
          else{
            fTril = hyster;
            fTriu = hyster + hyster;
          }
          fTril2=_cs.stopOnTrigger*_cs.channels.get(1).dispConv;
          fTriu2=_cs.channels.get(1).trigger*_cs.channels.get(1).dispConv;
        }else{
          fTril = _cs.stopOnTrigger*_cs.channels.get(0).dispConv;
          fTriu = _cs.channels.get(0).trigger*_cs.channels.get(0).dispConv;
          if(hyster2 < _cs.channels.get(1).trigger*_cs.channels.get(1).dispConv){
            fTriu2 = _cs.channels.get(1).trigger*_cs.channels.get(1).dispConv;
            fTril2 = _cs.channels.get(1).trigger*_cs.channels.get(1).dispConv - hyster2;
          }
          else{
            fTril2=hyster2;
            fTriu2=hyster2+hyster2;
          }

        }

      }else {
        if(hyster < _cs.channels.get(0).trigger*_cs.channels.get(0).dispConv){
          fTriu = _cs.channels.get(0).trigger*_cs.channels.get(0).dispConv;
          fTril = _cs.channels.get(0).trigger*_cs.channels.get(0).dispConv - hyster;
        }
        else{
          fTril=hyster;
          fTriu=hyster+hyster;
        }

        if(hyster2 < _cs.channels.get(1).trigger*_cs.channels.get(1).dispConv){
          fTriu2 = _cs.channels.get(1).trigger*_cs.channels.get(1).dispConv;
          fTril2 = _cs.channels.get(1).trigger*_cs.channels.get(1).dispConv - hyster2;
        }
        else{
          fTril2=hyster2;
          fTriu2=hyster2+hyster2;
        }
      }

    }else{
      // Single trigger: hysteresis and band come from the selected channel only, and fTriu2/fTril2
      // stay 0.
      if(_cs.ch2Selected){
        if( _cs.channels.get(1).dispUnit.equals("mV/V"))
          hyster=0.004f;
        else  hyster = _cs.channels.get(1).natRange * _cs.channels.get(1).dispConv * 0.002f;
      }else {
        if (_cs.channels.get(0).dispUnit.equals("mV/V"))
          hyster = 0.004f;
        else
          hyster = _cs.channels.get(0).natRange * _cs.channels.get(0).dispConv * 0.002f;
      }

      if(_cs.ch2Selected)
      {
        if(_cs.stopTriggerMode==1)
        {
          fTril = _cs.stopOnTrigger*_cs.channels.get(1).dispConv;
          fTriu = _cs.channels.get(1).trigger*_cs.channels.get(1).dispConv;
        }
        else{
          if(hyster < _cs.channels.get(1).trigger*_cs.channels.get(1).dispConv){
            fTriu = _cs.channels.get(1).trigger*_cs.channels.get(1).dispConv;
            fTril = _cs.channels.get(1).trigger*_cs.channels.get(1).dispConv - hyster;
          }else{
            fTril=hyster;
            fTriu=hyster+hyster;
          }
        }

      }else{
        if(_cs.stopTriggerMode==1)
        {
          fTril = _cs.stopOnTrigger*_cs.channels.get(0).dispConv;
          fTriu = _cs.channels.get(0).trigger*_cs.channels.get(0).dispConv;
        }
        else{
          if(hyster < _cs.channels.get(0).trigger*_cs.channels.get(0).dispConv){
            fTriu = _cs.channels.get(0).trigger*_cs.channels.get(0).dispConv;
            fTril = _cs.channels.get(0).trigger*_cs.channels.get(0).dispConv - hyster;
          }else{
            fTril=hyster;
            fTriu=hyster+hyster;
          }
        }
      }
    }

    DispCntN=0;
    // dispRate 50 averages 10 samples per refresh; below 5 the divisor is under 1, so every sample
    // refreshes the display.
    DispDivN=cs.dispRate/5f;
}


  public void start()
  {
    DataCnt = 0;
    TmoCnt = 0;
    mmChannel1.start();
    mmChannel2.start();
  }

  private boolean followStates(){
    bValid=  mmChannel1.isbValid();

    return bValid;
  }

  /**
   * Runs once per sample after the channels computed fValN. When DispCntN reaches DispDivN, the
   * mean of the summed samples is shown and the sums restart.
   */
  void displayDataN() {
    boolean overload_f=false;
    if(mmChannel1.isOverload_f()||mmChannel2.isOverload_f())overload_f=true;

    DispCntN++;
    dispSum1+=mmChannel1.getfValN();
    dispSum2+=mmChannel2.getfValN();
    if(DispDivN<=DispCntN) {

      float dispNew1 = dispSum1 / DispCntN;
      float dispNew2 = dispSum2 / DispCntN;
      DispCntN = 0;
      dispSum1 = 0;
      dispSum2 = 0;
      bValid = mmChannel1.isbValid();


      // Normally the shown maximum is fTMax in Multiple Peaks mode and fMax1 otherwise; after a
      // reset request one refresh shows fMax1 and clears reset_f.
      if (!MainActivity.reset_f) {
        if(_cs.channelCount==2){
          float max1,max2;
          if(_cs.mode.equals("Multiple Peaks")){
            max1 = mmChannel1.getfTMax();
            max2 = mmChannel2.getfTMax();
          }else{
            max1 = mmChannel1.getfMax1();
            max2 = mmChannel2.getfMax1();
          }
          MainActivity.Instance.showMeasuredValue(dispNew1, max1, mmChannel1.getfMax2(), dispNew2, max2, mmChannel2.getfMax2(), true, bValid,overload_f);
        }else {
          float max1;
          if(_cs.mode.equals("Multiple Peaks")){
            max1 = mmChannel1.getfTMax();
          }else{
            max1 = mmChannel1.getfMax1();
          }
          MainActivity.Instance.showMeasuredValue(dispNew1, max1, mmChannel1.getfMax2(),0f, 0f, 0f, false, bValid,overload_f);
        }
      } else {
        if (_cs.channelCount == 2) {
          MainActivity.Instance.showMeasuredValue(dispNew1, mmChannel1.getfMax1(), mmChannel1.getfMax2(), dispNew2, mmChannel2.getfMax1(), mmChannel2.getfMax2(), true, bValid,overload_f);
        } else {
          MainActivity.Instance.showMeasuredValue(dispNew1, mmChannel1.getfMax1(), mmChannel1.getfMax2(), 0f, 0f, 0f, false, bValid,overload_f);
        }
        MainActivity.reset_f = false;
      }
    }

    // Streaming is per sample, not averaged: each fValN goes out prefixed with < for channel 1 and
    // > for channel 2.
    if(MainActivity._isConnected2&&MainActivity.Instance._mainSettings.sendTo&&!MainActivity.Instance.stop_f){
      if(_cs.channelCount==2){
        MainActivity.Instance.sensorMessage2("<"+mmChannel1.getfValN());
        MainActivity.Instance.sensorMessage2(">"+mmChannel2.getfValN());
      }else{
        MainActivity.Instance.sensorMessage2("<"+mmChannel1.getfValN());
      }

    }
  }


  /**
   * Digit count and step come from a ManagerdisplayFormat built from Val1, Val2 and dispUnit. The
   * pattern has one digit more than shown, and that last character is cut off except in the final
   * branch.
   */
  String rounding(float F,Float Val1,Float Val2,String dispUnit){
    String str="";
    mMdf = new ManagerdisplayFormat(Val1, Val2, dispUnit);
    df=new DecimalFormat(mMdf.returnFormat());
    df.setDecimalFormatSymbols(MainActivity.Instance.sym);
    if(dispUnit.equals("mV/V")) {
      str = df.format(F);
      str = str.substring(0,str.length()-1);
    }else if(dispUnit.equals("%")||dispUnit.equals("mm")){
      str = df.format(F);
      str = str.substring(0,str.length()-1);
    }else if (mMdf.returnVal()<0.9f){
      str = df.format(F);
      String lastDigit=str.substring(str.length()-1);//5
      String digitBeforeLast=str.substring(str.length()-2,str.length()-1);//4
      double md=Double.parseDouble(digitBeforeLast+"."+lastDigit);//4.5
      String stepText=df.format(mMdf.returnVal());
      float fl=Float.parseFloat(str);
      double mul=1;
      int k1=stepText.indexOf(".") +1;
      int stepDigit=Integer.parseInt(stepText.substring(k1,k1+mMdf.returnDigit()));
      for(int i=0;i<mMdf.returnDigit();i++){
        mul*=10;
      }
      // Negative values use floor instead of ceil, mirroring the direction around zero. A
      // stepDigit below 2 or of 9 and above leaves the value unsnapped.
      if((stepDigit>=2)&&(stepDigit<4)){
        if(Math.abs(md%2)*2>=1){
          if(fl<0){
            fl= (float) rounddownToMultipleOf(fl,(float)(2f/mul));
          }else{
            fl= (float) roundupToMultipleOf(fl,(float)(2f/mul));
          }
        }else{
          if(fl<0){
            fl= (float) roundupToMultipleOf(fl,(float)(2f/mul));
          }else{
            fl= (float) rounddownToMultipleOf(fl,(float)(2f/mul));
          }
        }

      }else{
        if((stepDigit>=4)&&(stepDigit<9)){
          // The step-5 test needs md % 5 of at least 0.2: md 4.5 rounds away from zero, md 0.1
          // toward zero.
          if((Math.abs(md%5)*5)>=1){
            if(fl<0){
              fl= (float) rounddownToMultipleOf(fl,(float)(5f/mul));
            }else{
              fl= (float) roundupToMultipleOf(fl,(float)(5f/mul));
            }
          }else{
            if(fl<0){
              fl= (float) roundupToMultipleOf(fl,(float)(5f/mul));
            }else{
              fl= (float) rounddownToMultipleOf(fl,(float)(5f/mul));
            }
          }
        }
      }
      F=fl;
      str = df.format(F);
      str = str.substring(0,str.length()-1);
    }else{
      str = df.format(F);
    }

    return str;
  }


  /**
   * Returns F unchanged when already a multiple of mul, otherwise the next multiple above;
   * rounddownToMultipleOf gives the next multiple below.
   */
  private double roundupToMultipleOf(float F,float mul){
    if(F%mul==0) {
      return (F / mul) * mul;
    }else{
      return Math.ceil(F / mul) * mul;
    }
  }
  private double rounddownToMultipleOf(float F,float mul){
    if(F%mul==0) {
      return (F / mul) * mul;
    }else{
      return Math.floor(F / mul) * mul;
    }
  }


  /**
   * Two-sample running mean: Val 10 with a stored fNO of 6 returns 8 and stores 10; the first call
   * averages with 0.
   */
  Float avg(Float Val,boolean two){
    Float f=0f;
    if(two){
      f=(Val+mmChannel2.getfNO())/2;
      mmChannel2.setfNO(Val);
    }else{
      f=(Val+mmChannel1.getfNO())/2;
      mmChannel1.setfNO(Val);
    }
    return f;
  }


  /**
   * Stores each active channel's fValN under an index starting at 1; once DataLimit samples are
   * stored, calls do nothing. saveItemMultiple follows the same rules.
   */
  void saveItem() {

    if(DataLimit==0){
      DataCnt++;
      mmChannel1.save(DataCnt);
      if( _cs.channelCount==2){
        mmChannel2.save(DataCnt);
      }
    }else if(DataCnt < DataLimit){
      DataCnt++;
      mmChannel1.save(DataCnt);
      if( _cs.channelCount==2){
        mmChannel2.save(DataCnt);
      }
    }

  }

  void saveItemMultiple() {


    if(DataLimit==0){
      DataCnt++;
      mmChannel1.save(DataCnt);
      if( _cs.channelCount==2){
        mmChannel2.save(DataCnt);
      }
    }else if(DataCnt < DataLimit){
      DataCnt++;
      mmChannel1.save(DataCnt);
      if( _cs.channelCount==2){
        mmChannel2.save(DataCnt);
      }
    }

  }


  /**
   * A pending tare must update tareZero before the channels convert s1 and s2, and displayDataN
   * needs the fresh values before the process hook runs.
   */
  public void processData(int s1,int s2) {

    if(MainActivity.tare_f)
      tare( s1,  s2);
    mmChannel1.calculateValue( s1);
    if(_cs.channelCount==2){
      mmChannel2.calculateValue(s2);
    }
    displayDataN();
    process(s1,s2);
  }


  /**
   * The new zero is the raw reading minus the midpoint of fValA and fValNA. For example, s1 1200,
   * fValA 100 and fValNA 140 give 1080. For mV/V with maxmv1 0 it is the raw reading minus fValA.
   * The result is then persisted and sent to the sensor.
   */
  void tare(int s1 ,int s2){
    BLEMessage bleMessage= MainActivity.Instance.getMainBLEMessage();
    bleMessage.buildNewMessage();
    MainActivity.Instance.stopMeasurement();

    if(_cs.channels.get(0).dispUnit.equals("mV/V"))
    {
      if(_cs.channels.get(0).maxmv1==0){
        _cs.channels.get(0).tareZero=s1-_cs.channels.get(0).fValA;
      }else{
        _cs.channels.get(0).tareZero=s1-(_cs.channels.get(0).fValA+_cs.channels.get(0).fValNA)/2;
      }
    }
    else{
      _cs.channels.get(0).tareZero=s1-(_cs.channels.get(0).fValA+_cs.channels.get(0).fValNA)/2;
    }
    mmChannel1.setTareZero(_cs.channels.get(0).tareZero);

    if(_cs.channelCount==2){
      if(_cs.channels.get(1).dispUnit.equals("mV/V"))
      {
        if(_cs.channels.get(1).maxmv1==0){
          _cs.channels.get(1).tareZero=s2-_cs.channels.get(1).fValA;
        }else{
          _cs.channels.get(1).tareZero=s2-(_cs.channels.get(1).fValA+_cs.channels.get(1).fValNA)/2;
        }
      }else{
        _cs.channels.get(1).tareZero=s2-(_cs.channels.get(1).fValA+_cs.channels.get(1).fValNA)/2;
      }
      mmChannel2.setTareZero(_cs.channels.get(1).tareZero);

    }

    // Settings are saved before tare_f is cleared, so the next processData call does not tare
    // again.
    _cs.SaveSettings(_cs.address);
    MainActivity.tare_f = false;


    // Over BLE both zeros go in one message with @< and @> prefixes; otherwise they are sent as #<
    // and #>, plus @< and @> copies when checkActivitytare_f was set.
    if(MainActivity.Instance.isBleConnected){
      bleMessage.add("@<"+"Ta:"+_cs.channels.get(0).tareZero);
      if( _cs.channelCount==2){
        bleMessage.add("@>"+"Ta:"+_cs.channels.get(1).tareZero);
      }
      if(MainActivity.checkActivitytare_f){
        MainActivity.checkActivitytare_f=false;
      }
      MainActivity.Instance.sensorMessageBLE(bleMessage.finishMessage());

    }else{
      MainActivity.Instance.sensorMessage("#<"+"E:"+_cs.channels.get(0).tareZero);
      MainActivity.Instance.sensorMessage("#>"+"E:"+_cs.channels.get(1).tareZero);

      if(MainActivity.checkActivitytare_f){
        MainActivity.checkActivitytare_f=false;
        MainActivity.Instance.sensorMessage("@<"+"E:"+_cs.channels.get(0).tareZero);
        MainActivity.Instance.sensorMessage("@>"+"E:"+_cs.channels.get(1).tareZero);
      }
    }

  }


  /**
   * Called after every displayDataN with the same raw counts; does nothing in this class.
   */
  protected void process(int s1,int s2){

  }
}
