/*
 * Runs a two-step calibration of the cell's first direction. While mode is 0, averaged raw
 * readings of the loaded cell keep replacing pMax. The first press freezes it, and pZero then
 * tracks the unloaded cell. The second press writes both points to the sensor under "@<" keys,
 * stores them in the shared CellSettings and returns them as the activity result. MyHandler
 * receives sensor lines after onResume passes it to the MainActivity thread, and each line
 * consumes one shared queue entry under the queue lock. The running sum, counter, points and mode
 * are static fields.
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
public class Calibration1dirActivity extends Activity{

	private static CellSettings _mainSettings;
	/**
	 * Running sum for the current window; zeroed after every window of 24 counted lines.
	 */
	private static int iAvg;
	private static int avgCnt;
	/**
	 * Loaded-cell point, refreshed only while mode is 0.
	 */
	private static int pMax;
	/**
	 * Zero point, refreshed only while mode is 1.
	 */
	private static int pZero;
	private static Queue<String> q;
	/**
	 * Becomes true only after the calibration is sent, so onStop saves settings only after a
	 * completed run.
	 */
	private boolean bNeedSave=false;
	private DecimalFormat df;
	/**
	 * The button moves mode from 0 (capturing the load) to 1 (capturing zero); onCreate restores
	 * 0.
	 */
	static int mode=0;
	/**
	 * Static handle the handler uses to update this screen.
	 */
	private static Calibration1dirActivity Instance = null;
	// reference to the handler for incoming messages 
	private final MyHandler cal1dirHandler = new MyHandler(this); 

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_calibration1dir);
		setTitle(R.string.title_activity_calib1);
		// Shared with MainActivity; one entry is polled for every received line.
		q = MainActivity.q;
		_mainSettings = MainActivity.Instance.getMainSettings();
		Instance = this;
		mode = 0;
	}

	@SuppressWarnings("fallthrough")
	protected void onResume(){
		super.onResume();
		// A fresh window after resuming keeps samples from before the pause out of the average.
		iAvg = 0;
		avgCnt = 0;
		if(_mainSettings!=null) {
			_mainSettings.convertCheck();
			_mainSettings.convertCalib();
			// "N" shows two decimals; every other unit shows three.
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
					// Slots 0 and 2 receive zero and slot 1 the loaded point. Slot 3 receives zero
					// minus the span: pMax 900 and pZero 100 give 100-(900-100) = -700. Unit,
					// nominal and date follow.
					MainActivity.Instance.sensorMessage("@<0:"+pZero);
					MainActivity.Instance.sensorMessage("@<1:"+pMax);
					MainActivity.Instance.sensorMessage("@<2:"+pZero);
					MainActivity.Instance.sensorMessage("@<3:"+(pZero-(pMax-pZero)));
					MainActivity.Instance.sensorMessage("@<C:"+_mainSettings.calUnit);
					MainActivity.Instance.sensorMessage("@<N:"+_mainSettings.calNominal);
					MainActivity.Instance.sensorMessage("@|D:"+MainActivity.Instance.date());
					// The local settings are updated at once, and onStop persists them because
					// bNeedSave is set.
					_mainSettings.rawFull = pMax;
					_mainSettings.rawZero = pZero;
					_mainSettings.rawNFull = (pZero-(pMax-pZero));
					_mainSettings.rawNZero = pZero;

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
		// This registration is what routes sensor lines to the handler; without it the displayed
		// values and points never change.
		if(MainActivity.Instance != null && MainActivity.Instance.ctTh != null)
			MainActivity.Instance.ctTh.passForward(cal1dirHandler);
	}

	@Override
	public void onStop(){
		super.onStop();
		// Saves to the cell's address once, then clears the flag.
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
	 * Called from the handler, so the view update is posted to the UI thread; showValue false
	 * blanks the converted value.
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
	 * The weak reference keeps queued messages from holding a closed screen in memory; only
	 * messages with what 3 are processed.
	 */
	private static class MyHandler extends Handler {
		private final WeakReference<Calibration1dirActivity> mActivity; 

		MyHandler(Calibration1dirActivity activity) {
			mActivity = new WeakReference<Calibration1dirActivity>(activity);
		}

		@Override
		public synchronized void handleMessage(Message msg) { 
			String _message,value;
			Calibration1dirActivity activity = mActivity.get();
			String queued = null;
			if(activity!=null) {

				int msgID = msg.what; 

				switch(msgID){
				case 3:
					try{
						synchronized(MainActivity.getQueueLock()){
							_message = (String) msg.obj;
							
							try{
								// Every line removes one queue entry; a line that finds the queue
								// empty is not averaged.
								queued = q.poll();
							} catch(Exception e){
								Log.d("cHandler",e.toString());
							}										

							// "@" lines echo stored settings: four prefix characters pick the
							// field and the remainder is parsed. The "<" keys go to
							// first-direction fields and the ">" keys to second-direction fields.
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
								// "@!" triggers both conversions again.
								if(_message.startsWith("@!")){
									_mainSettings.convertCheck();
									_mainSettings.convertCalib();
								}
							}

							if(queued!=null && !_message.startsWith("@")){
								try{
									// Only "<" lines yield a sample, read as hex and cast to
									// short, so "FF9C" (65436) becomes -100. Lines with another
									// prefix still count but add 0.
									value = _message.substring(1);
									short resultShort=0;
									if(_message.startsWith("<")) {
										resultShort = (short) Long.valueOf(Long.parseLong(value,16)).longValue();
									}
									// Once 24 lines are counted, the next line computes the
									// average without adding its own value.
									if(avgCnt<24){
										iAvg+=resultShort;
										avgCnt++;
									}else{
										// For channel "2" the divisor is 12, so twelve "<" samples
										// of 50 among 24 lines give 600/12 = 50.
										if(MainActivity.Instance._mainSettings.chanel.equals("2")) {
											iAvg=iAvg/(avgCnt/2);
											avgCnt=0;
										}else{
											iAvg=iAvg/avgCnt;
											avgCnt=0;
										}
										if(_mainSettings!=null) {
											// The current mode picks which point the new average
											// replaces.
											switch(mode){
											case 0:
												pMax = iAvg;
												break;
											case 1:
												pZero = iAvg;
												break;
											}
											ModeManager.Instance.calculateValue(iAvg);
											// Readings just below zero, above -0.05, display as 0.
											if(ModeManager.Instance.fValN<0 && ModeManager.Instance.fValN> -0.05) ModeManager.Instance.fValN = 0;
											Instance.showMeasuredValue(iAvg, ModeManager.Instance.fValN, true);
											Instance.showCalibPoints(pMax, pZero);
										}
										iAvg=0;
										avgCnt=0;
									}
								}catch (Exception e){
									// A line that fails to parse is dropped, and the counters stay
									// as they were.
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
	 * No-op called by the sample-parsing catch.
	 */
	void dummyCatch(){
	}

}
