/*
 * Receives messages on an Android Handler and routes them by their what code. Text read from the
 * cell is classified by BLEMessagePrefixService and handed to the matching
 * BLEMessageProcessorService method, together with the current activity and settings. What code 51
 * carries a Short sample that goes straight to MeasurementDataProcessorService. The three services
 * are singletons fetched once in the constructor, while the activity and settings can be replaced
 * through setters.
 */
package eu.pelnerix.smartcell.connection.ble;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import eu.pelnerix.smartcell.activities.MainActivity;
import eu.pelnerix.smartcell.modemanager.MeasurementDataProcessorService;
import eu.pelnerix.smartcell.utils.CellSettings;

public class BLEMessageHandler extends Handler {

	private final BLEMessagePrefixService messagePrefixService;
	private final BLEMessageProcessorService messageProcessorService;
	private final MeasurementDataProcessorService measurementProcessor;

	private Activity activity;
	private CellSettings cellSetting;

	public BLEMessageHandler(Activity activity, CellSettings cellSettings) {
		this.activity = activity;
		this.cellSetting = cellSettings;
		this.messagePrefixService = BLEMessagePrefixService.getInstance();
		this.messageProcessorService = BLEMessageProcessorService.getInstance();
		this.measurementProcessor = MeasurementDataProcessorService.getInstance();
	}

	@Override
	public void handleMessage(Message msg) {
		// Messages with any other what code are ignored.
		switch (msg.what) {
			// text message read from the cell
			case MainActivity.MESSAGE_READ:
				String cellMessage = (String) msg.obj;
				BLEMessageCategory category = messagePrefixService.getMessageCategory(cellMessage);

				// Case order does not matter in a Java switch: default, though listed second,
				// catches UTILS and any category without its own case, and CALIBRATION, being
				// last, needs no break.
				switch (category){
					case BATTERY:
						messageProcessorService.processBatteryMessage(cellMessage,activity, cellSetting);
						break;
					default:
						messageProcessorService.processUtilMessages(cellMessage, activity, cellSetting);
						break;
					case FACTORY:
						messageProcessorService.processFactoryMessage(cellMessage,activity, cellSetting);
						break;
					case SETTINGS:
						messageProcessorService.processSettingsMessage(cellMessage,activity,cellSetting);
						break;
					case CALIBRATION:
						messageProcessorService.processCalibrationData(cellMessage, activity, cellSetting);
				}

				// Logged once per text message after it has been processed, whatever its category.
				Log.i("BLEMessageHandler", "Cell reading received: " + cellMessage);
				break;
			// raw measurement sample from the cell
			case 51:
				Short reading = (Short) msg.obj;
				// The flag is true for any arg1 other than 1, including the default 0 of a Message
				// whose arg1 was never set.
				measurementProcessor.storeMeasurementData(reading, msg.arg1 != 1);
				Log.i("BLEMessageHandler", "Cell reading received: " + reading);
				break;
		}
	}

	public Activity getActivity(){
		return this.activity;
	}

	/**
	 * Besides storing the activity, this passes it to the measurement processor, so both text and
	 * sample handling use the same activity from then on.
	 */
	public void setActivity(Activity activity){
		this.activity = activity;
		measurementProcessor.setProcessor(activity);
	}

	public CellSettings getCellSetting(){
		return this.cellSetting;
	}

	public void setCellSetting(CellSettings setting){
		// Unlike setActivity, this only replaces the field; the processor services receive the new
		// settings with the next text message.
		this.cellSetting = setting;
	}
}
