/*
 * Runs a two-step calibration of the cell's second direction. While mode is 0, each averaged raw
 * reading of the loaded cell overwrites pMax. The first button press freezes it, and pZero then
 * follows the unloaded reading. The second press sends both points to the sensor, copies them into
 * the shared CellSettings and returns them to the caller. Readings arrive through MyHandler, which
 * onResume registers with the MainActivity thread. The averaging state, points and mode are
 * static, so every instance of this screen shares them.
 */
package eu.pelnerix.smartcell;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.util.Queue;

/**
 * That app allows user to perform two-point calibration
 * of the load cell. Values for maximum load (connected by user) and 0 load 
 * are remembered inside the cell memory.
 *
 */
public class Calibration1dir2Activity extends Activity{

	private static CellSettings _mainSettings;
	/**
	 * Sum of the samples in the current averaging window, cleared together with avgCnt after each
	 * window of 24 counted lines.
	 */
	private static int iAvg;
	private static int avgCnt;
	/**
	 * Latest loaded-cell average; it changes only while mode is 0.
	 */
	private static int pMax;
	/**
	 * Latest unloaded average; it changes only while mode is 1.
	 */
	private static int pZero;
	private static Queue<String> q;
	/**
	 * Set only when the calibration is sent, so onStop writes settings only after a completed run.
	 */
	private boolean bNeedSave=false;
	private DecimalFormat df;
	/**
	 * 0 means the loaded point is being captured and 1 means zero is being captured; the button
	 * advances it and onCreate resets it.
	 */
	static int mode=0;
	/**
	 * Lets the static handler reach the live screen for UI updates.
	 */
	private static Calibration1dir2Activity Instance = null;
	// reference to the handler for incoming messages 
	private final MyHandler cal1dir2Handler = new MyHandler(this); 

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_calibration1dir);
		setTitle(R.string.title_activity_calib2);
		// The queue is shared with MainActivity, and the handler removes one entry for each line
		// it receives.
		q = MainActivity.q;
		_mainSettings = MainActivity.Instance.getMainSettings();
		Instance = this;
		mode = 0;
	}

	@SuppressWarnings("fallthrough")
	protected void onResume(){
		super.onResume();
		// Restarting the window keeps a partial sum from before a pause out of the next average.
		iAvg = 0;
		avgCnt = 0;
		if(_mainSettings!=null) {
			_mainSettings.convertCheck();
			_mainSettings.convertCalib();
			// Newtons get two decimals and any other unit gets three.
			switch(_mainSettings.dispUnit){
			case "N":
				df = new DecimalFormat("###0.00");
				df.setDecimalFormatSymbols(MainActivity.Instance.sym);
				break;
			default:
				df = new DecimalFormat("###0.000");
				df.setDecimalFormatSymbols(MainActivity.Instance.sym);
				break;
			}
		}
		final TextView tvCU09 = (TextView) findViewById(R.id.tVCU09);
		final TextView tvInst = (TextView) findViewById(R.id.textViewInst);
		Button button = (Button) findViewById(R.id.buttonOk);
		tvInst.setText(R.string.pmaxLoad);
		tvCU09.setText(_mainSettings.calUnit);
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				switch(mode){
				case 0:
					tvInst.setText(R.string.removeLoad);
					mode++;
					break;
				case 1:
					bNeedSave = true;
					// Zero goes to slots 0 and 2 and the loaded point to slot 1. Slot 3 gets the
					// loaded offset mirrored below zero: pMax 1200 and pZero 200 give
					// 200-(1200-200) = -800. Unit, nominal and a date stamp follow.
					MainActivity.Instance.sensorMessage("@>0:"+pZero);
					MainActivity.Instance.sensorMessage("@>1:"+pMax);
					MainActivity.Instance.sensorMessage("@>2:"+pZero);
					MainActivity.Instance.sensorMessage("@>3:"+(pZero-(pMax-pZero)));
					MainActivity.Instance.sensorMessage("@>C:"+_mainSettings.calUnit2);
					MainActivity.Instance.sensorMessage("@>N:"+_mainSettings.calNominal2);
					MainActivity.Instance.sensorMessage("@|D:"+MainActivity.Instance.date());
					// The same values go into the local settings, so onStop can save them without
					// waiting for the sensor's echo.
					_mainSettings.rawFull2 = pMax;
					_mainSettings.rawZero2 = pZero;
					_mainSettings.rawNFull2 = (pZero-(pMax-pZero));
					_mainSettings.rawNZero2 = pZero;

					Intent returnIntent = new Intent();
					Bundle extras = new Bundle();
					extras.putInt("pMax", pMax);
					extras.putInt("pZero", pZero);
					extras.putInt("nMax", pZero-(pMax-pZero));
					extras.putInt("nZero", pZero);
					returnIntent.putExtras(extras);
					setResult(RESULT_OK, returnIntent);
					Toast.makeText(getApplicationContext(), "Calibration finished!", Toast.LENGTH_SHORT).show();
					finish();
					break;
				}
			}
		});
		// Without this registration no sensor lines reach the handler, and both points keep their
		// previous values.
		if(MainActivity.Instance != null && MainActivity.Instance.ctTh != null)
			MainActivity.Instance.ctTh.passForward(cal1dir2Handler);
	}

	@Override
	public void onStop(){
		super.onStop();
		// Saves to the cell's address, then clears the flag so a later stop does not save again.
		if(bNeedSave){
			_mainSettings.SaveSettings(_mainSettings.address);
			bNeedSave=false;
		}
	}

	@Override
	public void onDestroy(){
		super.onDestroy();
		Instance = null;
		finish();
	}

	/**
	 * Runs on the UI thread because the handler calls it; the converted value is formatted with df
	 * only when showValue is set.
	 */
	private void showMeasuredValue(final int iVal, final float fVal, final boolean showValue){
		runOnUiThread(new Runnable(){
			@Override
			public void run(){
				TextView tvCV08 = (TextView) findViewById(R.id.tVCV08);
				TextView tvCV09 = (TextView) findViewById(R.id.tVCV09);
				tvCV08.setText(getString(R.string.intFormat,iVal));
				if(showValue)
					tvCV09.setText(df.format(fVal));
				else
					tvCV09.setText("");
			}
		});
	}

	private void showCalibPoints(final int PMax, final int PZero){
		runOnUiThread(new Runnable(){
			@Override
			public void run(){
				TextView tvPMax = (TextView) findViewById(R.id.tVPMax);
				TextView tvPZero = (TextView) findViewById(R.id.tVPZero);
				tvPMax.setText(getString(R.string.intFormat,PMax));
				tvPZero.setText(getString(R.string.intFormat,PZero));
			}
		});
	}
	
	/**
	 * Holds the screen weakly so a pending message does not keep a finished screen alive; only
	 * messages with what 3 are handled.
	 */
	private static class MyHandler extends Handler {
		private final WeakReference<Calibration1dir2Activity> mActivity; 

		MyHandler(Calibration1dir2Activity activity) {
			mActivity = new WeakReference<Calibration1dir2Activity>(activity);
		}

		@Override
		public synchronized void handleMessage(Message msg) { 
			String _message,value;
			Calibration1dir2Activity activity = mActivity.get();
			String queued = null;
			short resultShort=0;
			if(activity!=null) {

				int msgID = msg.what; 

				switch(msgID){
				case 3:
					try{
						synchronized(MainActivity.getQueueLock()){
							_message = (String) msg.obj;
							
							try{
								// Each incoming line consumes one queued entry; if the queue was
								// empty, the line is not used as a sample.
								queued = q.poll();
							} catch(Exception e){
								Log.d("cHandler",e.toString());
							}										

							// Lines starting with @ echo stored settings: the four-character
							// prefix selects the field and the rest is its value. "<" prefixes
							// fill first-direction fields and ">" prefixes fill second-direction
							// fields.
							if(_message.startsWith("@")){
								if(4 < _message.length()){
									value = _message.substring(4);
									if(_message.startsWith("@<0:")){
										_mainSettings.rawZero = Long.parseLong(value);
									}
									else if(_message.startsWith("@<1:")){
										_mainSettings.rawFull = Long.parseLong(value);
									} 
									else if (_message.startsWith("@<2:")){
										_mainSettings.rawNZero = Long.parseLong(value);
									} 
									else if (_message.startsWith("@<3:")){
										_mainSettings.rawNFull = Long.parseLong(value);
									}
									else if (_message.startsWith("@<C:")){
										_mainSettings.calUnit = value;
										_mainSettings.convertCalib();
									}
									else if (_message.startsWith("@<N:")){
										_mainSettings.calNominal = Float.parseFloat(value);
									}
									if(_message.startsWith("@>0:")){
										_mainSettings.rawZero2 = Long.parseLong(value);
									}
									else if(_message.startsWith("@>1:")){
										_mainSettings.rawFull2 = Long.parseLong(value);
									} 
									else if (_message.startsWith("@>2:")){
										_mainSettings.rawNZero2 = Long.parseLong(value);
									} 
									else if (_message.startsWith("@>3:")){
										_mainSettings.rawNFull2 = Long.parseLong(value);
									}
									else if (_message.startsWith("@>C:")){
										_mainSettings.calUnit2 = value;
										_mainSettings.convertCalib();
									}
									else if (_message.startsWith("@>N:")){
										_mainSettings.calNominal2 = Float.parseFloat(value);
									}
								}
								// "@!" re-runs both conversions on the current settings.
								if(_message.startsWith("@!")){
									_mainSettings.convertCheck();
									_mainSettings.convertCalib();
								}
							}

							if(queued!=null && !_message.startsWith("@")){
								try{
									// A sample line is one prefix character followed by hex. Only
									// ">" lines are parsed, and the short cast keeps the low 16
									// bits as signed, so "FFF6" (65526) becomes -10. Other lines
									// add 0 but still count.
									value = _message.substring(1);
									if(_message.startsWith(">")) {
										resultShort = (short) Long.valueOf(Long.parseLong(value,16)).longValue();
									}
									// The line that finds avgCnt already at 24 closes the window,
									// and its own value is not added.
									if(avgCnt<24){
										iAvg+=resultShort;
										avgCnt++;
									}else{
										// With channel "2" the sum is divided by 24/2 = 12, so
										// twelve ">" samples of 100 among 24 lines average to 100
										// rather than 50.
										if(MainActivity.Instance._mainSettings.chanel.equals("2")) {
											iAvg=iAvg/(avgCnt/2);
											avgCnt=0;
										}else{
											iAvg=iAvg/avgCnt;
											avgCnt=0;
										}
										if(_mainSettings!=null) {
											// Each point therefore holds the last full window
											// before the button press.
											switch(mode){
											case 0:
												pMax = iAvg;
												break;
											case 1:
												pZero = iAvg;
												break;
											}
											ModeManager.Instance.calculateValue(iAvg);
											// Values between -0.05 and 0 are shown as 0, so an
											// unloaded cell does not display a small negative
											// number.
											if(ModeManager.Instance.fValN2<0 && ModeManager.Instance.fValN2> -0.05) ModeManager.Instance.fValN2 = 0;
											Instance.showMeasuredValue(iAvg, ModeManager.Instance.fValN2, true);
											Instance.showCalibPoints(pMax, pZero);
										}
										iAvg=0;
										avgCnt=0;
									}
								}catch (Exception e){
									// A parse failure ends handling of this line, and the counters
									// keep whatever they had reached.
									Instance.dummyCatch();
								}
							}

						}

					} catch(Exception e){
						Log.d("cHandler",e.toString());
					}
					break;
				}
			}
		}

	} 

	/**
	 * Empty target of the sample-parsing catch.
	 */
	void dummyCatch(){
	}

}
