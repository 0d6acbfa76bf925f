/*
 * Guides a two-point calibration of the second voltage channel. The OK button first takes the
 * averaged reading under load as the maximum point, then, after the load is removed, the averaged
 * reading as the zero point, and derives grad2, raw0mv2 and maxmv2 from them. Sensor messages
 * reach MyHandler once onResume passes it to MainActivity's ctTh; the handler drains the shared
 * queue, copies "@<" and "@>" replies into the CellSettings object, and averages sample lines. The
 * handler and the button share the static mode, vMax and vZero, so onCreate resets them before any
 * reading arrives. The result goes to the sensor and back to the caller, and onStop saves it.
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
import android.widget.Toast;

import eu.pelnerix.smartcell.R;
import eu.pelnerix.smartcell.modemanager.ModeManager;
import eu.pelnerix.smartcell.utils.CellSettings;
import eu.pelnerix.smartcell.utils.Utils;

import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Locale;
import java.util.Queue;

public class Calibration2VActivity extends Activity {
	private DecimalFormat df;
	private boolean bNeedSave = false;
/**
 * Step of the procedure: 0 while the load point is taken, 1 while the zero point is taken; the
 * button moves it from 0 to 1 and finishes the activity from 1.
 */
static int mode = 0;
	private static CellSettings _mainSettings;
	private static Queue<String> queue;
	/**
	 * Running sum of sample values and the count of sample lines toward it; both restart at zero
	 * after each average and in onResume.
	 */
	private static int iAvg = 0;
	private static int avgCnt = 0;
	/**
	 * Latest average while mode is 0, that is, the raw load point.
	 */
	private static int vMax = 0;
	/**
	 * Raw zero point: copied from vMax when step 0 ends, then replaced by each new average while
	 * mode is 1.
	 */
	private static int vZero = 0;
	/**
	 * Known voltage applied under load, the numerator of grad2; it can be edited through
	 * itemfActivity.
	 */
	private static float vmaxVal = 0;
	NumberFormat formatter = NumberFormat.getInstance(Locale.US);
	private final MyHandler cal2VHandler = new MyHandler(this);
	/**
	 * Current activity, used by the static handler to redraw the screen; cleared in onDestroy.
	 */
	private static Calibration2VActivity Instance = null;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_calib_mv);
		setTitle(R.string.title_activity_vcalib2);
		// MainActivity's sample queue, polled by the handler under MainActivity's queue lock.
		queue = MainActivity.q;
		_mainSettings = MainActivity.Instance.getMainSettings();
		Instance = this;
		// Always restart at the loaded step with no points and the stored maximum voltage; these
		// are static and would otherwise keep the last session's values.
		mode = 0;
		vMax = vZero = 0;
		vmaxVal = _mainSettings.maxmv2;
	}

	@Override
	protected void onResume() {
		super.onResume();
// Reset average variables
		iAvg = 0;
		avgCnt = 0;
		
		// read coeffs
		if (_mainSettings != null) {
			_mainSettings.convertCheck();
			_mainSettings.convertCalib();
		}

		final TextView tvInst = (TextView) findViewById(R.id.textViewInst);
		TextView tvS9 = (TextView) findViewById(R.id.tVCU09);
		TextView tvmV0 = (TextView) findViewById(R.id.tVCV10);
		TextView tvS10 = (TextView) findViewById(R.id.tVCU10);
		Button bOk = (Button) findViewById(R.id.buttonOk);

		tvInst.setText(R.string.pmaxLoadmV);
		tvS9.setText(_mainSettings.calUnit);
		tvS10.setText(getString(R.string.calib_voltage_unit));

		// Tapping the stored maximum voltage opens itemfActivity with its current value; the edit
		// returns through onActivityResult under request code 12. bNeedSave is set even if the
		// edit is cancelled.
		tvmV0.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				if (_mainSettings != null) {
					bNeedSave = true;
					Intent iItem = new Intent(Calibration2VActivity.this,
							itemfActivity.class);
					iItem.putExtra("itemName",
							Calibration2VActivity.this.getResources().getString(R.string.stored_maxmv2));
					iItem.putExtra("itemValue", _mainSettings.maxmv2);
					iItem.putExtra("itemUnit",
							Calibration2VActivity.this.getResources().getString(R.string.calib_voltage_unit));
					Calibration2VActivity.this.startActivityForResult(iItem, 12);
				}
			}
		});

		bOk.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				switch (mode) {
					case 0:
							// Each point waits for its own average: vMax is 0 like vZero until one
							// arrives under load, and the zero point starts equal to the load point.
							if (vMax == vZero) break;
							vZero = vMax;
							tvInst.setText(R.string.removeLoad);
							// From here the handler writes each new average into vZero instead of
							// vMax.
							mode++;
						break;
					case 1:
						// Equal points (no zero average yet) would give Infinity or NaN.
						if (vMax == vZero) break;
						bNeedSave = true;
						// Float division: with vmaxVal 2.0, vMax 12000 and vZero 2000, grad2 is
						// 2.0 / 10000 = 0.0002.
						_mainSettings.grad2 = vmaxVal / (vMax - vZero);
						_mainSettings.raw0mv2 = vZero;
						_mainSettings.maxmv2 = vmaxVal;
						_mainSettings.calDate = MainActivity.Instance.date();
						_mainSettings.setDate = MainActivity.Instance.date();
						// Sends the new zero, maximum and gradient to the sensor, then the
						// calibration and setting dates; raw0mv2 goes out as "@>4:", the same
						// prefix the handler accepts as a reply.
						MainActivity.Instance.sensorMessage("@>4:" + _mainSettings.raw0mv2);
						MainActivity.Instance.sensorMessage("@>5:" + _mainSettings.maxmv2);
						MainActivity.Instance.sensorMessage("@>6:" + _mainSettings.grad2);
						MainActivity.Instance.sensorMessage("@|D:" + MainActivity.Instance.date());
						MainActivity.Instance.sensorMessage("@|L:" + MainActivity.Instance.date());
						// Return the pmax and zero values
						Intent resultIntent = new Intent();
						Bundle b = new Bundle();
						b.putInt("pMax", vMax);
						b.putInt("pZero", vZero);
						resultIntent.putExtras(b);
						setResult(Activity.RESULT_OK, resultIntent);

						Toast.makeText(getApplicationContext(),
								"Calibration finished!", Toast.LENGTH_SHORT)
								.show();
						finish();
						break;
					case 2:
					default:
						break;
				}
			}
		});

		// Without a running ctTh no handler is registered and no readings arrive, so vMax stays
		// equal to vZero and the OK button cannot leave step 0.
		if (MainActivity.Instance != null) {
			if (MainActivity.Instance.ctTh != null) {
				// pass the handler so we can receive the sensor messages
				MainActivity.Instance.ctTh.passForward(cal2VHandler);
			}
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		if (bNeedSave) {
			// Runs once per stop after a calibration, an edited maximum or an opened edit dialog
			// marked the settings dirty.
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

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// See which child activity is calling us back.
		if (12 == requestCode && Activity.RESULT_OK == resultCode) {
			try {
				String iName = data.getStringExtra("itemName");
				String iValu = data.getStringExtra("itemValue");

				if (_mainSettings != null) {
					if (iName.equals(getResources().getString(R.string.stored_maxmv2))) {
						vmaxVal = Float.parseFloat(iValu);
						_mainSettings.maxmv2 = vmaxVal;
						bNeedSave = true;
					}
				}
			} catch (Exception e) {
				dummyCatch();
			}
		}
	}

	/**
	 * Posts the update through runOnUiThread, so the handler can call it whatever thread it runs
	 * on. The raw average goes to tVCV08, the converted value to tVCV09 only when showV is set,
	 * and the stored maximum voltage is redrawn on each call.
	 */
	private void showMeasuredValue(final int iVal, final float fVal,
                                   final boolean showV) {
		Calibration2VActivity.this.runOnUiThread(new Runnable() {
			public void run() {
				// called here with the measured value
				TextView tvV08 = (TextView) findViewById(R.id.tVCV08);
				TextView tvV09 = (TextView) findViewById(R.id.tVCV09);
				TextView tvV10 = (TextView) findViewById(R.id.tVCV10);
				df = Utils.displayFormat(0.0f, 0.0f, getResources().getString(R.string.calib_voltage));
				tvV10.setText(df.format(_mainSettings.maxmv2));
				tvV08.setText(getString(R.string.intFormat, iVal));
				if (showV) {
					df = Utils.displayFormat(_mainSettings.natRange2,
							_mainSettings.dispConv2,
							_mainSettings.dispUnit2);
					tvV09.setText(df.format(fVal));
				} else {
					tvV09.setText("");
				}
			}
		});
	}
	/**
	 * Shows the current load and zero points as integers, also through the UI thread.
	 */
	private void showCalibPoints(final int pMax, final int pZero) {
		Calibration2VActivity.this.runOnUiThread(new Runnable() {
			public void run() {
				// called here with the calibration points
				TextView tvP28 = (TextView) findViewById(R.id.tVPMax);
				TextView tvP29 = (TextView) findViewById(R.id.tVPZero);
				tvP28.setText(Calibration2VActivity.this.getString(R.string.intFormat, pMax));
				tvP29.setText(Calibration2VActivity.this.getString(R.string.intFormat, pZero));
			}
		});
	}

	/**
	 * Holds the activity weakly so queued messages do not keep a finished activity alive; once it
	 * is collected, messages are ignored.
	 */
	private static class MyHandler extends Handler {
		private final WeakReference<Calibration2VActivity> mActivity;

		MyHandler(Calibration2VActivity activity) {
			mActivity = new WeakReference<Calibration2VActivity>(activity);
		}

		@Override
		public synchronized void handleMessage(Message msg) {
			String qVal = null;
			Short dataSh = 0;
			if (null == mActivity.get()) {
				return;
			}
			// Only messages with what 3 are handled, and their obj must be a String.
			if (msg.what == 3) {
				try {
					// The queue is shared, so polling and sample handling run under the lock from
					// MainActivity.getQueueLock().
					synchronized (MainActivity.getQueueLock()) {
						String writeMessage = (String) msg.obj;

						try {
							// One queue entry is taken per message; sample lines are counted only
							// when an entry was there.
							qVal = queue.poll();
						} catch (Exception e) {
							Log.d("cHandler", e.toString());
						}
						if (writeMessage.startsWith("@")) {
							// Replies carry their value after the fourth character: "@>4:2000"
							// gives "2000". A value Long.parseLong cannot read throws to the outer
							// catch, so the rest of that message is skipped.
							if (4 < writeMessage.length()) {
								String value = writeMessage.substring(4);
								// "@<" replies fill channel 1 fields and "@>" replies fill channel
								// 2 fields; a message can match at most one branch across both
								// chains.
								if (writeMessage.startsWith("@<0:")) {
									Long longValue = Long.parseLong(value);
									_mainSettings.rawZero = longValue;
								} else if (writeMessage.startsWith("@<1:")) {
									Long longValue = Long.parseLong(value);
									_mainSettings.rawFull = longValue;
								} else if (writeMessage.startsWith("@<2:")) {
									Long longValue = Long.parseLong(value);
									_mainSettings.rawNZero = longValue;
								} else if (writeMessage.startsWith("@<3:")) {
									Long longValue = Long.parseLong(value);
									_mainSettings.rawNFull = longValue;
								} else if (writeMessage.startsWith("@<4:")) {
									Long longValue = Long.parseLong(value);
									_mainSettings.raw0mv1 = longValue;
								} else if (writeMessage.startsWith("@<C:")) {
									_mainSettings.calUnit = value;
									_mainSettings.convertCalib();
								} else if (writeMessage.startsWith("@<N:")) {
									Float floatValue = Float.parseFloat(value);
									_mainSettings.calNominal = floatValue;
								}

								if (writeMessage.startsWith("@>0:")) {
									Long longValue = Long.parseLong(value);
									_mainSettings.rawZero2 = longValue;
								} else if (writeMessage.startsWith("@>1:")) {
									Long longValue = Long.parseLong(value);
									_mainSettings.rawFull2 = longValue;
								} else if (writeMessage.startsWith("@>2:")) {
									Long longValue = Long.parseLong(value);
									_mainSettings.rawNZero2 = longValue;
								} else if (writeMessage.startsWith("@>3:")) {
									Long longValue = Long.parseLong(value);
									_mainSettings.rawNFull2 = longValue;
								} else if (writeMessage.startsWith("@>4:")) {
									Long longValue = Long.parseLong(value);
									_mainSettings.raw0mv2 = longValue;
								} else if (writeMessage.startsWith("@>C:")) {
									_mainSettings.calUnit2 = value;
									_mainSettings.convertCalib();
								} else if (writeMessage.startsWith("@>N:")) {
									Float floatValue = Float.parseFloat(value);
									_mainSettings.calNominal2 = floatValue;
								}
							}
							// A message starting with "@!" runs the same two conversion calls as
							// onResume.
							if (writeMessage.startsWith("@!")) {
								_mainSettings.convertCheck();
								_mainSettings.convertCalib();
							}
						}

						if (null != qVal) {
							if (!writeMessage.startsWith("@")) {
								try {
									// A sample line is one marker character followed by hex. Only
									// ">" lines contribute their value, cut to a signed 16-bit
									// short, so "FFFF" counts as -1 and "0100" as 256; other lines
									// add 0 but are still counted.
									String hexValue = writeMessage.substring(1);
									if (writeMessage.startsWith(">")) {
										Long dataL = Long.valueOf(hexValue, 16);
										dataSh = dataL.shortValue();
									} else {
										dataSh = 0;
									}
									// 24 sample lines are summed; the 25th is not added but closes
									// the cycle and computes the average.
									if (avgCnt < 24) {
										iAvg += dataSh;
										avgCnt += 1;
									} else {
										// With two channels the sum is divided by avgCnt / 2 = 12
										// rather than 24: if twelve lines are ">" with 1000 and
										// twelve add 0, 12000 / 12 gives 1000. Integer division
										// truncates.
										if (MainActivity.Instance._mainSettings.channelCount.equals("2")) {
											iAvg = (iAvg / (avgCnt/2));
											avgCnt = 0;
										} else {
											iAvg = (iAvg / avgCnt);
											avgCnt = 0;
										}

										if (_mainSettings != null) {
											// The average becomes the load point in mode 0 and the
											// zero point in mode 1; the OK button reads these.
											switch (mode) {
												case 0:
													vMax = iAvg;
													break;
												case 1:
													vZero = iAvg;
													break;
											}
											ModeManager.Instance.calculateValue(iAvg);
											// Converted values between -0.05 and 0 are shown as 0,
											// so readings just below zero display as zero.
											if ((ModeManager.Instance.fValN < 0) && (ModeManager.Instance.fValN > -0.05)) {
												ModeManager.Instance.fValN = 0;
											}
											Instance.showMeasuredValue(iAvg, ModeManager.Instance.fValN, true);
											Instance.showCalibPoints(vMax, vZero);
										}
										iAvg = 0; // Reset
										avgCnt = 0; // for next measurement cycle
									}
								} catch (Exception e) {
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

	/**
	 * Empty target for exceptions the code catches and drops.
	 */
	void dummyCatch() {

	}
}
