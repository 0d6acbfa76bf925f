/*
 * Runs the calibration screen for the second sensor channel. The user captures raw readings for
 * positive full load and positive zero and, unless oneDir is set, negative full load and negative
 * zero. The handler, registered with MainActivity's ctTh, receives sensor strings. Setting replies
 * starting with "@" update the shared CellSettings. Value lines are averaged in blocks and stored
 * in the point that mode selects. The OK button accepts the live point and advances mode, and
 * tapping a row jumps to that point. save() writes the accepted points to the settings and the
 * sensor, returns them to the caller and finishes.
 */
package eu.pelnerix.smartcell.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import eu.pelnerix.smartcell.R;
import eu.pelnerix.smartcell.modemanager.ModeManager;
import eu.pelnerix.smartcell.utils.CellSettings;

import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.util.Queue;

public class Calibration2Activity extends Activity {
	/**
	 * Static so the static handler class can reach it; it is the settings object owned by
	 * MainActivity, so changes here are seen there too.
	 */
	private static CellSettings _mainSettings;

	/**
	 * Set only by save(); onStop then writes the settings to storage once and clears the flag.
	 */
	private boolean bNeedSave = false;
	private DecimalFormat df;

	/**
	 * Accepted points change only when OK is pressed; save() sends these and showCalibPoints
	 * displays them.
	 */
	private static long pZero_ok = 0;
	private static long nZero_ok = 0;
	private static long pMax_ok = 0;
	private static long nMax_ok = 0;
	/**
	 * Running sum and line count of the current averaging block; both are reset in onResume and
	 * after each finished block.
	 */
	private static int iAvg;
	private static int avgCnt = 0;

	/**
	 * Live points hold the latest block average for the step that mode selects, and are
	 * overwritten on every block until OK copies one into its accepted field.
	 */
	private static int pZero = 0;
	private static int nZero = 0;
	private static int pMax = 0;
	private static int nMax = 0;
	/**
	 * Read from the "oneDir" intent extra; when true the negative rows are hidden and save()
	 * mirrors the positive span to get the negative points.
	 */
	private static boolean oneDir = false;

	// 0 - pmax, 1, pZero, 2, nMax, 3 NZero
	static int mode = 0;

	/**
	 * The handler holds the activity only through a WeakReference, so the handler alone does not
	 * keep a destroyed activity reachable.
	 */
	private final MyHandler cal2Handler = new MyHandler(this);

	/**
	 * Same queue object as MainActivity.q; the handler polls it under MainActivity's queue lock.
	 */
	static private Queue<String> q;
	/**
	 * The handler's display calls go through this static reference rather than its weak one; it is
	 * cleared in onDestroy.
	 */
	private static Calibration2Activity Instance = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_calibration);

		setTitle(R.string.title_activity_calib2);
		q = MainActivity.q;

		_mainSettings = MainActivity.Instance.getMainSettings();

		// Seeding the accepted and the live points from the stored ones means a step the user
		// skips, or confirms before an average arrives, keeps its stored value, and save() sends
		// that value back unchanged.
		pMax_ok = pMax = _mainSettings.rawFull2.intValue();
		pZero_ok = pZero = _mainSettings.rawZero2.intValue();
		nMax_ok = nMax = _mainSettings.rawNFull2.intValue();
		nZero_ok = nZero = _mainSettings.rawNZero2.intValue();

		Instance = this;
		mode = 0;

	}

	@Override
	protected void onResume() {
		super.onResume();
		// Starts a fresh averaging block so samples from an earlier visit are not mixed into the
		// first average.
		iAvg = 0;
		avgCnt = 0;

		if (_mainSettings != null) {

			_mainSettings.convertCheck2();
			_mainSettings.convertCalib2();

			// A display unit of "N" gets two decimals; any other unit gets three.
			switch (_mainSettings.dispUnit2) {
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
		final TextView tvCalUnit = (TextView) findViewById(R.id.tVCU09);

		final TextView tvPMax = (TextView) findViewById(R.id.tVPMax);
		final TextView tvPZero = (TextView) findViewById(R.id.tVPZero);
		final TextView tvNMax = (TextView) findViewById(R.id.tVNMax);
		final TextView tvNZero = (TextView) findViewById(R.id.tVNZero);
		final Button buttonOk = (Button) findViewById(R.id.buttonOk);
		final Button buttonSave = (Button) findViewById(R.id.buttonSave);

		// oneDir must be known before layoutInit and the row listeners below, which both depend on
		// it.
		Bundle extras = getIntent().getExtras();

		if (extras != null) {
			oneDir = extras.getBoolean("oneDir");
		}

		layoutInit();

		tvInst.setText(R.string.pmaxLoad);
		highlightRow();

		tvCalUnit.setText(_mainSettings.calUnit2);


		buttonOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// In oneDir mode step 1 does not advance mode, so further OK presses re-accept
				// pZero. Case 3 falls through to default without advancing, so mode never goes
				// past 3 or wraps.
				switch (mode) {
					case 0: // Pmax saved
						pMax_ok = pMax;
						tvInst.setText(R.string.removeLoad);
						mode++;
						break;
					case 1: // Zero saved
						pZero_ok = pZero;
						if (oneDir) {
							tvInst.setText(R.string.save_calibration);
						} else {
							tvInst.setText(R.string.nmaxLoad);
							mode++;
						}
						break;
					case 2: // nMax saved
						nMax_ok = nMax;
						tvInst.setText(R.string.removeLoad);
						mode++;
						break;
					case 3: // nZero saved
						nZero_ok = nZero;
						tvInst.setText(R.string.save_calibration);

					default:
						break;
				}
				highlightRow();
			}
		});

		buttonSave.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				save();
			}
		});

		// Row taps set mode directly so any single point can be redone; the negative rows get
		// listeners only when both directions are calibrated.
		tvPMax.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mode = 0; // change to Pmax calibration
				tvInst.setText(R.string.pmaxLoad);
				highlightRow();
			}
		});

		tvPZero.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mode = 1; // change to Pzero (tare) calibration
				tvInst.setText(R.string.removeLoad);
				highlightRow();
			}
		});
		if (!oneDir) {
			tvNMax.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mode = 2; // change to Nmax calibration
					tvInst.setText(R.string.nmaxLoad);
					highlightRow();
				}
			});

			tvNZero.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mode = 3; // change to NTare calibration
					tvInst.setText(R.string.removeLoad);
					highlightRow();
				}
			});
		}

		// Registers the handler as the receiver of sensor messages, after the UI and listeners it
		// updates are set up.
		if (MainActivity.Instance != null) {
			if (MainActivity.Instance.ctTh != null) {
				MainActivity.Instance.ctTh.passForward(cal2Handler);
			}
		}

	}

	@Override
	public void onStop() {
		super.onStop();
		// Settings are written only if save() ran during this visit.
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
	// Handles the messages that come from the sensor
	private static class MyHandler extends Handler {
		private final WeakReference<Calibration2Activity> mActivity;

		MyHandler(Calibration2Activity activity) {
			mActivity = new WeakReference<Calibration2Activity>(activity);
		}

		@Override
		public synchronized void handleMessage(Message msg) {
			Short val;
			String s1 = null;
			final Calibration2Activity calAct = mActivity.get();
			if (calAct != null) {
				switch (msg.what) {

					// Has message from Sensor
					case 3:
						try {
							synchronized (MainActivity.getQueueLock()) {
								String s = (String) msg.obj;
								try {
									// One queue entry is removed per message. A null result means
									// the queue was empty, and then the value branch below is
									// skipped, while settings lines are still applied.
									s1 = q.poll();
								} catch (Exception e) {
									Log.d("cHandler", e.toString());

								}
								if (s.startsWith("@")) { // Settings - i.e. not value arriving

									// Setting prefixes are four characters, such as "@<0:" or
									// "@>0:", so substring(4) is the value. "@<" fills the first
									// channel's fields and "@>" fills the second channel's fields.
									if (4 < s.length()) {
										String sval = s.substring(4);
										if (s.startsWith("@<0:")) { // rawZERO
											Long l = Long.parseLong(sval);
											_mainSettings.rawZero = l;
										} else if (s.startsWith("@<1:")) {
											Long l = Long.parseLong(sval);
											_mainSettings.rawFull = l;
										} else if (s.startsWith("@<2:")) { // nzero
											Long l = Long.parseLong(sval);
											_mainSettings.rawNZero = l;
										} else if (s.startsWith("@<3:")) {
											Long l = Long.parseLong(sval);
											_mainSettings.rawNFull = l;
										} else if (s.startsWith("@<C:")) {
											_mainSettings.calUnit = sval;
											_mainSettings.convertCalib();
										} else if (s.startsWith("@<N:")) {
											Float f = Float.parseFloat(sval);
											_mainSettings.calNominal = f;
										} else if (s.startsWith("@>0:")) {
											Long l = Long.parseLong(sval);
											_mainSettings.rawZero2 = l;
										} else if (s.startsWith("@>1:")) {
											Long l = Long.parseLong(sval);
											_mainSettings.rawFull2 = l;
										} else if (s.startsWith("@>2:")) { // nzero
											Long l = Long.parseLong(sval);
											_mainSettings.rawNZero2 = l;
										} else if (s.startsWith("@>3:")) {
											Long l = Long.parseLong(sval);
											_mainSettings.rawNFull2 = l;
										} else if (s.startsWith("@>C:")) {
											_mainSettings.calUnit2 = sval;
											_mainSettings.convertCalib2();
										} else if (s.startsWith("@>N:")) {
											Float f = Float.parseFloat(sval);
											_mainSettings.calNominal2 = f;
										}

									}
									// When we have finished setting the parameters we need to call these
									// functions
									if (s.startsWith("@!")) {
										_mainSettings.convertCheck();
										_mainSettings.convertCalib();
										_mainSettings.convertCheck2();
										_mainSettings.convertCalib2();

									}
								}

								if ((s1 != null) && !s.startsWith("@")) {
									try {

										// Value lines are ">" plus hex, parsed as a long and
										// narrowed to short, so ">FFFF" gives 65535 and then -1.
										// Lines with any other prefix count as a sample of 0.
										String sval = s.substring(1);

										if (s.startsWith(">")) {
											Long l = Long.parseLong(sval, 16);
											val = l.shortValue();
										} else {
											val = 0;
										}
										if (avgCnt < 24) {
											iAvg += (int) val;
											avgCnt++;
										} else {
											// We work out the average here
											if (MainActivity.Instance._mainSettings.channelCount.equals("2")) {
												iAvg = iAvg / (avgCnt / 2);
												avgCnt = 0;
											}

											else {
												iAvg = iAvg / avgCnt;
												avgCnt = 0;
											}

											if (_mainSettings != null) {

												switch (mode) {
													case 0:
														pMax = iAvg;
														break;
													case 1:
														pZero = iAvg;
														break;
													case 2:
														nMax = iAvg;
														break;
													case 3:
														nZero = iAvg;
														break;
												}
												// calculateValue2 turns the raw average into fValN.
												// Values just below zero (above -0.05) are snapped
												// to 0 so the display does not show a negative zero.
												ModeManager.Instance.calculateValue2(iAvg);

												if ((ModeManager.Instance.fValN < 0) && (ModeManager.Instance.fValN > -0.05)) {
													ModeManager.Instance.fValN = 0;
												}

												Instance.showMeasuredValue(iAvg,
														ModeManager.Instance.fValN, true);
												Instance.showCalibPoints();
											}
											iAvg = 0;
											avgCnt = 0;
										}

									} catch (Exception e) {
										Instance.dummyCatch();
									}
								}
							}
						} catch (Exception e) {
							Log.d("cHandler", e.toString());
						}
						break;
					default:
						break;
				}

			}

		}
	}

	/**
	 * Runs on the UI thread because the handler calls it too. It borders the row that matches mode
	 * and clears the other three; a mode outside 0 to 3 leaves all backgrounds unchanged.
	 */
	private void highlightRow() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				final TextView tvPMax = (TextView) findViewById(R.id.tVPMax);
				final TextView tvPZero = (TextView) findViewById(R.id.tVPZero);
				final TextView tvNMax = (TextView) findViewById(R.id.tVNMax);
				final TextView tvNZero = (TextView) findViewById(R.id.tVNZero);

				switch (mode) {
					case 0:
						tvPMax.setBackground(getResources().getDrawable(R.drawable.white_rectangle_border));
						tvPZero.setBackgroundResource(0);
						tvNMax.setBackgroundResource(0);
						tvNZero.setBackgroundResource(0);
						break;
					case 1:
						tvPMax.setBackgroundResource(0);
						tvPZero.setBackground(getResources().getDrawable(R.drawable.white_rectangle_border));
						tvNMax.setBackgroundResource(0);
						tvNZero.setBackgroundResource(0);
						break;
					case 2:
						tvPMax.setBackgroundResource(0);
						tvPZero.setBackgroundResource(0);
						tvNMax.setBackground(getResources().getDrawable(R.drawable.white_rectangle_border));
						tvNZero.setBackgroundResource(0);
						break;
					case 3:
						tvPMax.setBackgroundResource(0);
						tvPZero.setBackgroundResource(0);
						tvNMax.setBackgroundResource(0);
						tvNZero.setBackground(getResources().getDrawable(R.drawable.white_rectangle_border));
						break;
					default:
						break;
				}
			}
		});
	}

	void dummyCatch() {
	}

	/**
	 * Sets bNeedSave first so the finish() at the end leads to onStop writing the settings to
	 * storage.
	 */
	private void save() {
		Intent returnIntent = new Intent();

		bNeedSave = true;
		// Send the calibration points back to the shared settings
		_mainSettings.rawFull2 = pMax_ok;
		_mainSettings.rawZero2 = pZero_ok;

		// Mirrors the positive span below zero: with pMax 12000 and pZero 2000, nFull becomes 2000
		// - 10000 = -8000 and nZero becomes 2000.
		if (oneDir) {
			_mainSettings.rawNFull2 = pZero_ok - (pMax_ok - pZero_ok);
			_mainSettings.rawNZero2 = pZero_ok;
		} else {
			_mainSettings.rawNFull2 = nMax_ok;
			_mainSettings.rawNZero2 = nZero_ok;
		}

		// Send the settings back to the sensor
		MainActivity.Instance.sensorMessage(("@>0:" + _mainSettings.rawZero2)); // Raw Zero
		MainActivity.Instance.sensorMessage(("@>1:" + _mainSettings.rawFull2)); // Raw Full
		MainActivity.Instance.sensorMessage(("@>2:" + _mainSettings.rawNZero2)); // Raw NZero
		MainActivity.Instance.sensorMessage(("@>3:" + _mainSettings.rawNFull2)); // Raw NFull

		MainActivity.Instance.sensorMessage(("@>C:" + _mainSettings.calUnit2));
		MainActivity.Instance.sensorMessage(("@>N:" + _mainSettings.calNominal2));

		MainActivity.Instance.sensorMessage("@|D:" + MainActivity.Instance.date()); // Calibration Date
		MainActivity.Instance.sensorMessage("@|K:" + MainActivity.Instance.date()); // Set Date

		// Tare zero = RawZero - (RawZero + RawNZero)/2
		_mainSettings.tareZero2 = _mainSettings.rawZero2 - ((float) _mainSettings.rawZero2 + _mainSettings.rawNZero2) / 2;
		MainActivity.Instance.sensorMessage("@>E:" + _mainSettings.tareZero2);


		_mainSettings.calDate = MainActivity.Instance.date();
		_mainSettings.setDate = MainActivity.Instance.date();

		// Returns the final points to the calling activity under these keys along with RESULT_OK.
		Bundle b = new Bundle();
		b.putLong("pMax", _mainSettings.rawFull2);
		b.putLong("pZero", _mainSettings.rawZero2);
		b.putLong("nMax", _mainSettings.rawNFull2);
		b.putLong("nZero", _mainSettings.rawNZero2);
		returnIntent.putExtras(b);
		setResult(Activity.RESULT_OK, returnIntent);

		MainActivity.Instance.showCustomToast(R.string.msg_calib_finished);
		finish();
	}

	/**
	 * Shows the measured value
	 **/
	private void showMeasuredValue(final int iMeasVal, final float fMeasValue, final boolean bShow) {
		// Posted to the UI thread because the handler calls it. It shows the raw average as an
		// integer and the converted value with df, which onResume sets only when settings exist;
		// bShow false blanks the converted value.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {

				final TextView tvCV08 = (TextView) findViewById(R.id.tVCV08);
				final TextView tvCV09 = (TextView) findViewById(R.id.tVCV09);

				tvCV08.setText(getString(R.string.intFormat, iMeasVal));
				if (bShow)
					tvCV09.setText(df.format(fMeasValue));
				else
					tvCV09.setText("");

			}
		});
	}

	/**
	 * Called after every block, but it shows only the accepted points, so a new reading appears in
	 * its row only after OK is pressed.
	 */
	private void showCalibPoints() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {

				final TextView tvPMax = (TextView) findViewById(R.id.tVPMax);
				final TextView tvPZero = (TextView) findViewById(R.id.tVPZero);
				final TextView tvNMax = (TextView) findViewById(R.id.tVNMax);
				final TextView tvNZero = (TextView) findViewById(R.id.tVNZero);

				// We show the numbers set when we're in calibrate mode, not the ones
				// that have been returned as a result of an interrogate.

				tvPMax.setText(getString(R.string.intFormat, pMax_ok));
				tvPZero.setText(getString(R.string.intFormat, pZero_ok));
				tvNMax.setText(getString(R.string.intFormat, nMax_ok));
				tvNZero.setText(getString(R.string.intFormat, nZero_ok));
			}
		});
	}

	/**
	 * INVISIBLE hides the negative rows but keeps their layout space; disabling them as well
	 * blocks taps.
	 */
	private void layoutInit() {
		final TextView tvNMax = (TextView) findViewById(R.id.tVNMax);
		final TextView tvNZero = (TextView) findViewById(R.id.tVNZero);

		if (oneDir) {
			tvNMax.setVisibility(View.INVISIBLE);
			tvNMax.setEnabled(false);
			tvNZero.setVisibility(View.INVISIBLE);
			tvNZero.setEnabled(false);
		} else {
			tvNMax.setVisibility(View.VISIBLE);
			tvNMax.setEnabled(true);
			tvNZero.setVisibility(View.VISIBLE);
			tvNZero.setEnabled(true);
		}
	}

}
