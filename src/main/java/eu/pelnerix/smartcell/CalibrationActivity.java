/*
 * Runs a step-by-step calibration that records up to four raw points (positive full scale,
 * positive zero, negative full scale, negative zero) from a live measurement stream. Once onResume
 * hands the handler to the MainActivity thread, incoming messages either update the shared
 * settings (text starting with "@") or carry hex raw samples. The raw samples are averaged over
 * blocks of 24 and stored into the point that mode selects. The OK button accepts the live point
 * for the current row, and save() writes the accepted points to the settings, sends them to the
 * sensor and returns them as the result. onStop then persists the settings to storage.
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

import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.util.Queue;

public class CalibrationActivity extends Activity {

	// current CalibrationActivity instance
	private static CalibrationActivity Instance;
	/**
	 * Set by save() so that the next onStop writes the settings once, then cleared.
	 */
	private  boolean bNeedSave = false;

	// shared variables
	private static CellSettings _mainSettings=null;
	/**
	 * The same queue object as MainActivity.q; the handler removes one entry per message it
	 * handles.
	 */
	private static Queue<String> messageQueue;

	// working variables
	private static int   sampleCount = 0;
	/**
	 * Running block of raw samples; onResume and each finished block reset both to zero.
	 */
	private static int   sampleSum   = 0;
	/**
	 * Latest block average for each row; only the handler writes these, and only for the row
	 * chosen by mode.
	 */
	private static int   pMax = 0, pZero = 0, nMax = 0, nZero = 0;
	/**
	 * Values accepted with OK; showCalibPoints and save() read only these, never the live ones.
	 */
	private static long  pMax_ok = 0, pZero_ok = 0, nMax_ok = 0, nZero_ok = 0;
	/**
	 * When true, only the positive rows are used and save() mirrors the negative range; read from
	 * the intent extras in onResume.
	 */
	private static boolean oneDir = false;

	private DecimalFormat df;

	/**
	 * Row being measured: 0 pMax, 1 pZero, 2 nMax, 3 nZero.
	 */
	static int mode;
	private final MyHandler calHandler = new MyHandler(this);

	/**
	 * Holds the activity only through a weak reference, so a queued message does not keep the
	 * activity reachable.
	 */
	private static class MyHandler extends Handler {
		private final WeakReference<CalibrationActivity> mActivity;

		MyHandler(CalibrationActivity activity) {
			mActivity = new WeakReference<>(activity);
		}

		@Override
		public synchronized void handleMessage(Message msg) {
			// Messages that arrive after the activity has been collected are dropped.
			CalibrationActivity activity = mActivity.get();
			if (activity != null) {
				String readMessage = null,sPar;
				Short shPar = 0;
				Long lPar;
				Float fPar;
				if (msg.what == 3) {
					try {
						// The lock comes from MainActivity and is held while the queue is polled
						// and the shared settings are changed.
						synchronized (MainActivity.getQueueLock()) {
							String tmpMessage = (String) msg.obj;
							try {
								// The polled text is only tested for null, so raw samples are
								// counted only while the queue still held an entry; the text that
								// is parsed always comes from msg.obj.
								readMessage = messageQueue.poll();
							} catch (Exception e) {
								Log.d("cHandler", e.toString());
							}
							if (tmpMessage.startsWith("@")) {
								//parameter messages
								if (4 < tmpMessage.length()) {
									// Every parameter prefix is four characters, such as "@<0:",
									// so the value starts at index 4; a parse failure lands in the
									// outer catch and is only logged.
									sPar = tmpMessage.substring(4);
									if (tmpMessage.startsWith("@<0:")) {    //Zero point
										lPar = Long.parseLong(sPar);
										_mainSettings.rawZero = lPar;
									} else if (tmpMessage.startsWith("@<1:")) {    //Fullscale
										lPar = Long.parseLong(sPar);
										_mainSettings.rawFull = lPar;
									} else if (tmpMessage.startsWith("@<2:")) {    //Zero point
										lPar = Long.parseLong(sPar);
										_mainSettings.rawNZero = lPar;
									} else if (tmpMessage.startsWith("@<3:")) {    //Fullscale
										lPar = Long.parseLong(sPar);
										_mainSettings.rawNFull = lPar;
									} else if (tmpMessage.startsWith("@<C:")) {    //Units
										_mainSettings.calUnit = sPar;
										_mainSettings.convertCalib();
									} else if (tmpMessage.startsWith("@<N:")) {    //Calibration load
										fPar = Float.parseFloat(sPar);
										_mainSettings.calNominal = fPar;
									} else if (tmpMessage.startsWith("@>0:")) {    //Zero calibration point CH2
										lPar = Long.parseLong(sPar);
										_mainSettings.rawZero2 = lPar;
									} else if (tmpMessage.startsWith("@>1:")) {    //Fullscale
										lPar = Long.parseLong(sPar);
										_mainSettings.rawFull2 = lPar;
									} else if (tmpMessage.startsWith("@>2:")) {    //Zero point
										lPar = Long.parseLong(sPar);
										_mainSettings.rawNZero2 = lPar;
									} else if (tmpMessage.startsWith("@>3:")) {    //Fullscale
										lPar = Long.parseLong(sPar);
										_mainSettings.rawNFull2 = lPar;
									} else if (tmpMessage.startsWith("@>C:")) {    //Units
										_mainSettings.calUnit2 = sPar;
										_mainSettings.convertCalib();
									} else if (tmpMessage.startsWith("@>N:")) {    //Calibration load
										fPar = Float.parseFloat(sPar);
										_mainSettings.calNominal2 = fPar;
									}
								}
								// Checked apart from the length test, so a bare "@!" also re-runs
								// both conversions.
								if (tmpMessage.startsWith("@!")) {
									_mainSettings.convertCheck();
									_mainSettings.convertCalib();
								}
							}
							if (readMessage != null) {
								//raw measurement values, averaged over a block of samples
								if (!tmpMessage.startsWith("@")) {
									try {
										// Drops the one-character marker before parsing.
										sPar = tmpMessage.substring(1);
										if (tmpMessage.startsWith("<")) {
											// Only the low 16 bits are kept, read as a signed
											// short: "<FFFE" gives 0xFFFE, which becomes -2.
											// Markers other than "<" leave shPar at 0, so they add
											// a zero sample.
											lPar = Long.parseLong(sPar, 16);
											int iPar = (int) (lPar & 0xffffL);
											shPar = (short) iPar;
										}
										// The first 24 samples are summed; the 25th ends the block
										// without being added.
										if (sampleCount < 24) {
											sampleSum += shPar;
											++sampleCount;
										} else {
											// For channel "2" the 24-sample sum is divided by 12,
											// so a sum of 2400 gives 200; otherwise it is divided
											// by 24 and gives 100.
											if (MainActivity.Instance._mainSettings.chanel.equals("2")) {
												sampleSum /= sampleCount / 2;
												sampleCount = 0;
											} else {
												sampleSum /= sampleCount;
												sampleCount = 0;
											}
											if (_mainSettings != null) {
												switch (mode) {
													case 0:
														pMax = sampleSum;
														break;
													case 1:
														pZero = sampleSum;
														break;
													case 2:
														nMax = sampleSum;
														break;
													case 3:
														nZero = sampleSum;
														break;
													default:
														break;
												}
												// The block average is scaled through ModeManager
												// and shown together with the accepted points.
												ModeManager.Instance.calculateValue(sampleSum);
												if ((ModeManager.Instance.fValN < 0) && (ModeManager.Instance.fValN > -0.05)) {       // get rid of "-0.00"
													ModeManager.Instance.fValN = 0;
												}
												Instance.showMeasuredValue(sampleSum, ModeManager.Instance.fValN, true);
												Instance.showCalibPoints();
											}
											sampleSum = 0;
											sampleCount = 0;
										}
									} catch (Exception e) {
										// A sample that fails to parse is skipped before the
										// counters change.
										Instance.dummyCatch();
									}
								}
							}
						}
					} catch (Exception e) {
						Log.d("cHandler", e.toString());
					}
				}
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_calibration);
		setTitle(R.string.title_activity_calib1);
		messageQueue = MainActivity.q;

		// The handler and save() write into this same settings object, so MainActivity sees their
		// changes.
		_mainSettings = MainActivity.Instance.getMainSettings();
		// The accepted and the live points start from the stored calibration, so saving without
		// confirming a row, or OK before a block finishes, keeps its old value.
		pMax_ok = pMax = _mainSettings.rawFull.intValue();
		pZero_ok = pZero = _mainSettings.rawZero.intValue();
		nMax_ok = nMax = _mainSettings.rawNFull.intValue();
		nZero_ok = nZero = _mainSettings.rawNZero.intValue();
		Instance = this;
		mode = 0;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Drops any partial block left from before the pause, so old and new samples are not
		// mixed.
		sampleSum   = 0;
		sampleCount = 0;
		if (_mainSettings != null) {
			_mainSettings.convertCheck();
			_mainSettings.convertCalib();
			// The "N" display unit gets two decimals; every other unit gets three.
			switch (_mainSettings.dispUnit) {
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
		final TextView tvInst = (TextView) findViewById(R.id.textViewInst);
		final TextView tvCU09 = (TextView) findViewById(R.id.tVCU09);
		final TextView tVPMax = (TextView) findViewById(R.id.tVPMax);
		final TextView tVPZero = (TextView) findViewById(R.id.tVPZero);
		final TextView tVNMax = (TextView) findViewById(R.id.tVNMax);
		final TextView tVNZero = (TextView) findViewById(R.id.tVNZero);
		final Button btOk = (Button) findViewById(R.id.buttonOk);
		Button btSave = (Button) findViewById(R.id.buttonSave);

		Bundle bundle = getIntent().getExtras();
		// With no extras, oneDir keeps the value of the previous visit because it is static.
		if (bundle != null) {
			oneDir = bundle.getBoolean("oneDir");
		}
		// Has to run after oneDir is read, since it hides or shows the negative rows.
		layoutInit();

		tvInst.setText(R.string.pmaxLoad);
		highlightRow();
		tvCU09.setText(_mainSettings.calUnit);

		btOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// OK accepts the latest block average for the current row and moves on: 0 to 1,
				// then 2 and 3 unless oneDir. Mode 3 stays at 3. If no block has finished since
				// the row was chosen, the value kept from earlier is accepted, which starts as the
				// stored point.
				switch (mode) {
				case 0:
					pMax_ok = pMax;
					tvInst.setText(R.string.removeLoad);
					++mode;
					break;
				case 1:
					pZero_ok = pZero;
					if(oneDir) tvInst.setText(R.string.save_calibration);
					else {
						tvInst.setText(R.string.nmaxLoad);
						++mode;
					}
					break;
				case 2:
					nMax_ok = nMax;
					tvInst.setText(R.string.removeLoad);
					++mode;
					break;
				case 3:
					nZero_ok = nZero;
					tvInst.setText(R.string.save_calibration);
					break;
				}
				highlightRow();
			}
		});

		btSave.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				save();
			}
		});

		tVPMax.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mode = 0;
				tvInst.setText(R.string.pmaxLoad);
				highlightRow();
			}
		});

		tVPZero.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mode = 1;
				tvInst.setText(R.string.removeLoad);
				highlightRow();
			}
		});

		// In one-direction mode the negative rows get no tap handlers, and OK stays at mode 1, so
		// modes 2 and 3 cannot be reached.
		if(!oneDir) {
			tVNMax.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mode = 2;
					tvInst.setText(R.string.nmaxLoad);
					highlightRow();
				}
			});

			tVNZero.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mode = 3;
					tvInst.setText(R.string.removeLoad);
					highlightRow();
				}
			});
		}
		// Without this registration no messages from the measuring thread reach this screen, and
		// no points are ever measured.
		if(MainActivity.Instance != null && MainActivity.Instance.ctTh != null) {
			MainActivity.Instance.ctTh.passForward(calHandler);
		}
	}

	@Override
	public  void onStop() {
		super.onStop();
		// save() calls finish(), so this stop writes the new calibration to the device at the
		// settings address.
		if (bNeedSave) {
			_mainSettings.SaveSettings(_mainSettings.address);
			bNeedSave = false;
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Instance = null;
		finish();
	}

	/**
	 * Posts to the UI thread, so any thread may call it; it draws a border on the row for mode and
	 * clears the other three, while a mode outside 0..3 changes nothing.
	 */
	private void highlightRow(){
		runOnUiThread(new Runnable() {
			public void run() {
				final TextView tVPMax = (TextView) findViewById(R.id.tVPMax);
				final TextView tVPZero = (TextView) findViewById(R.id.tVPZero);
				final TextView tVNMax = (TextView) findViewById(R.id.tVNMax);
				final TextView tVNZero = (TextView) findViewById(R.id.tVNZero);

				switch (mode) {
				case 0:
					tVPMax.setBackground(getResources().getDrawable(R.drawable.white_rectangle_border));
					tVPZero.setBackgroundResource(0);
					tVNMax.setBackgroundResource(0);
					tVNZero.setBackgroundResource(0);
					break;
				case 1:
					tVPMax.setBackgroundResource(0);
					tVPZero.setBackground(getResources().getDrawable(R.drawable.white_rectangle_border));
					tVNMax.setBackgroundResource(0);
					tVNZero.setBackgroundResource(0);
					break;
				case 2:
					tVPMax.setBackgroundResource(0);
					tVPZero.setBackgroundResource(0);
					tVNMax.setBackground(getResources().getDrawable(R.drawable.white_rectangle_border));
					tVNZero.setBackgroundResource(0);
					break;
				case 3:
					tVPMax.setBackgroundResource(0);
					tVPZero.setBackgroundResource(0);
					tVNMax.setBackgroundResource(0);
					tVNZero.setBackground(getResources().getDrawable(R.drawable.white_rectangle_border));
					break;
				default:
					break;
				}
			}
		});
	}

	/**
	 * Copies the accepted points into the settings, sends them to the sensor, derives tareZero,
	 * returns the points to the caller and closes the screen.
	 */
	private void save() {
		//update settings struct
		bNeedSave = true;
		_mainSettings.rawFull  = pMax_ok;
		_mainSettings.rawZero  = pZero_ok;        //Zero/Tare point
		if(oneDir) {
			// Mirrors the positive span around zero: pMax_ok 9000 and pZero_ok 1000 give a
			// negative full scale of 1000 - 8000 = -7000.
			_mainSettings.rawNFull = pZero_ok-(pMax_ok-pZero_ok); // mirrored full range
			_mainSettings.rawNZero = pZero_ok;        //Zero point
		}
		else {
			_mainSettings.rawNFull = nMax_ok;        //-Full scale (cal)
			_mainSettings.rawNZero = nZero_ok;        //Zero point
		}

		//update sensor
		MainActivity.Instance.sensorMessage("@<0:" + String.valueOf(_mainSettings.rawZero));
		// Uses the same "@<n:" prefixes the handler parses: 0 zero, 1 full, 2 negative zero, 3
		// negative full, then unit and nominal load.
		MainActivity.Instance.sensorMessage("@<1:" + String.valueOf(_mainSettings.rawFull));
		MainActivity.Instance.sensorMessage("@<2:" + String.valueOf(_mainSettings.rawNZero));
		MainActivity.Instance.sensorMessage("@<3:" + String.valueOf(_mainSettings.rawNFull));
		MainActivity.Instance.sensorMessage("@<C:" + _mainSettings.calUnit);
		MainActivity.Instance.sensorMessage("@<N:" + _mainSettings.calNominal);
		MainActivity.Instance.sensorMessage("@|D:" + MainActivity.Instance.date());
		MainActivity.Instance.sensorMessage("@|K:" + MainActivity.Instance.date());

		// Offset of the zero from the midpoint of both zeros: rawZero 1000 and rawNZero 1200 give
		// 1000 - 1100 = -100; in one-direction mode both zeros are equal, so it is 0.
		_mainSettings.tareZero = _mainSettings.rawZero - ((float) _mainSettings.rawZero + _mainSettings.rawNZero) / 2.0F;
		_mainSettings.calDate = MainActivity.Instance.date();

		_mainSettings.setDate = MainActivity.Instance.date();
		Intent retIntent = new Intent();
		Bundle bundle = new Bundle();
		// The caller receives the four final raw points under these keys with RESULT_OK.
		bundle.putLong("pMax", _mainSettings.rawFull);
		bundle.putLong("pZero", _mainSettings.rawZero);
		bundle.putLong("nMax", _mainSettings.rawNFull);
		bundle.putLong("nZero", _mainSettings.rawNZero);
		retIntent.putExtras(bundle);
		setResult(RESULT_OK, retIntent);
		MainActivity.Instance.showCustomToast(R.string.msg_calib_finished);
		finish();
	}

	/**
	 * Shows the raw average and, when showValue is set, the scaled value in the format chosen in
	 * onResume; otherwise the scaled field is blanked.
	 */
	private void showMeasuredValue(final int rawValue, final float scaledValue, final boolean showValue) {
		runOnUiThread(new Runnable() {
			public void run() {
				final TextView tvR = (TextView) findViewById(R.id.tVCV08);
				final TextView tvV = (TextView) findViewById(R.id.tVCV09);
				tvR.setText(getString(R.string.intFormat, rawValue));
				if(showValue) tvV.setText(df.format(scaledValue));
				else tvV.setText("");
			}
		});
	}

	/**
	 * Shows only the accepted points, so a new block average appears here only after OK.
	 */
	private void showCalibPoints() {
		runOnUiThread(new Runnable() {
			public void run() {
				final TextView tVPMax  = (TextView) findViewById(R.id.tVPMax);
				final TextView tVPZero = (TextView) findViewById(R.id.tVPZero);
				final TextView tVNMax  = (TextView) findViewById(R.id.tVNMax);
				final TextView tVNZero = (TextView) findViewById(R.id.tVNZero);

				tVPMax.setText(getString(R.string.intFormat,pMax_ok));
				tVPZero.setText(getString(R.string.intFormat,pZero_ok));
				tVNMax.setText(getString(R.string.intFormat,nMax_ok));
				tVNZero.setText(getString(R.string.intFormat,nZero_ok));
			}
		});
	}

	/**
	 * INVISIBLE hides the negative rows but keeps their space, so the layout does not shift.
	 */
	private void layoutInit() {
		final TextView tVNMax = (TextView) findViewById(R.id.tVNMax);
		final TextView tVNZero = (TextView) findViewById(R.id.tVNZero);
		if(oneDir) {
			tVNMax.setVisibility(View.INVISIBLE);
			tVNMax.setEnabled(false);
			tVNZero.setVisibility(View.INVISIBLE);
			tVNZero.setEnabled(false);
		}
		else {
			tVNMax.setVisibility(View.VISIBLE);
			tVNMax.setEnabled(true);
			tVNZero.setVisibility(View.VISIBLE);
			tVNZero.setEnabled(true);
		}
	}

	/**
	 * Empty; the handler calls it when a raw sample cannot be parsed, so that sample is simply
	 * dropped.
	 */
	void dummyCatch() {
	}

}
