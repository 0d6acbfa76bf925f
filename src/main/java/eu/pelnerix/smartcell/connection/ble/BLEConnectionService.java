/*
 * Runs a Bluetooth Low Energy GATT link to the device. connect() opens GATT with the callback
 * below. On connection the callback discovers services, and on discovery it requests an MTU and
 * starts subscribing to notifications on RX, CH1 and CH2, one characteristic per step. Each step
 * runs on a single-thread executor, and the next one is queued by a successful descriptor write.
 * RX text chunks are reassembled into lines, using MainActivity.q to hold the unfinished tail, and
 * passed to BLEMessageHandler. CH1/CH2 payloads are decoded as 16-bit values and posted with what
 * 51. Outgoing text is written to WRITE_CHAR, and legacySensorMessage maps it first. On Android 12
 * and later, each permission-gated method returns silently without BLUETOOTH_CONNECT.
 */
package eu.pelnerix.smartcell.connection.ble;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import eu.pelnerix.smartcell.activities.MainActivity;
import eu.pelnerix.smartcell.utils.CellSettings;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BLEConnectionService {
    static final String TAG = "BLEConnectionService";
    /**
     * Requested right after service discovery succeeds.
     */
    static final int MTU_SIZE = 244;

    /**
     * Index into characteristicsUuids of the next characteristic to subscribe; reset to 0 on each
     * connection.
     */
    int characteristicsCounter = 0;

    BluetoothGatt bluetoothGatt;

    /**
     * The list order sets the subscription order: RX first, then CH1, then CH2.
     */
    public static List<UUID> characteristicsUuids = Arrays.asList(BLEUuids.RX_CHAR, BLEUuids.CH1_CHAR,
            BLEUuids.CH2_CHAR);


    private Activity activity;
    private CellSettings cellSetting;

    private final BLEMessageHandler messageHandler;

    private final BLEMessageMapperService messageMapper;

    public BLEConnectionService(Activity activity, CellSettings cellSetting) {
        this.activity = activity;
        this.cellSetting = cellSetting;
        this.messageHandler = new BLEMessageHandler(activity, cellSetting);
        this.messageMapper = BLEMessageMapperService.getInstance();
    }

    /**
     * Does nothing while a GATT object exists. On Android 6 and later, the LE transport is forced.
     * autoConnect is false, so this is a direct connection attempt.
     */
    public void connect(BluetoothDevice device) {
        if (bluetoothGatt != null) return;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
                ActivityCompat.checkSelfPermission(MainActivity.Instance, Manifest.permission.BLUETOOTH_CONNECT)
                        != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            bluetoothGatt = device.connectGatt(MainActivity.Instance, false, bluetoothGattCallback,
                    BluetoothDevice.TRANSPORT_LE);
        } else {
            bluetoothGatt = device.connectGatt(MainActivity.Instance, false, bluetoothGattCallback);
        }
    }

    /**
     * Only requests the disconnect. The GATT object is closed and cleared in
     * onConnectionStateChange, so connect() stays a no-op until that callback has run.
     */
    @SuppressLint("MissingPermission")
    public void disconnect() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
                ActivityCompat.checkSelfPermission(MainActivity.Instance, Manifest.permission.BLUETOOTH_CONNECT)
                        != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        if (bluetoothGatt == null) {
            Log.w(TAG, "BluetoothAdapter not initialized");
            return;
        }
        bluetoothGatt.disconnect();
    }

    public void legacySensorMessage(String msg) {
        sensorMessage(messageMapper.getBLEMessage(msg));
    }

    /**
     * The message is silently dropped when the characteristic cannot be found, for example before
     * services are discovered.
     */
    public void sensorMessage(String msg) {
        BluetoothGattCharacteristic c = getCharacteristic(BLEUuids.SERVICE_UUID, BLEUuids.WRITE_CHAR);
        if (c != null) {
            sendMsgInBytes(msg.getBytes(StandardCharsets.UTF_8), c);
        }
    }

    private void sendMsgInBytes(byte[] bytes, BluetoothGattCharacteristic characteristic) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
                ActivityCompat.checkSelfPermission(MainActivity.Instance, Manifest.permission.BLUETOOTH_CONNECT)
                        != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        characteristic.setValue(bytes);
        // The default write type asks for a response, so onCharacteristicWrite reports the status
        // of each write.
        characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
        bluetoothGatt.writeCharacteristic(characteristic);
    }

    @SuppressLint("MissingPermission")
    private void enableCharacteristicNotifications(BluetoothGatt bluetoothGatt,
                                                   BluetoothGattCharacteristic characteristic) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
                ActivityCompat.checkSelfPermission(MainActivity.Instance, Manifest.permission.BLUETOOTH_CONNECT)
                        != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        // Only the three notification characteristics are accepted; anything else, or null, ends
        // the step without a descriptor write.
        if ((characteristic == null) ||
                !(characteristic.getUuid().equals(BLEUuids.RX_CHAR) ||
                        characteristic.getUuid().equals(BLEUuids.CH1_CHAR) ||
                        characteristic.getUuid().equals(BLEUuids.CH2_CHAR))) {
            return;
        }
        // The first descriptor of the characteristic is taken as the one that receives the
        // enable-notification value.
        BluetoothGattDescriptor descriptor =
                characteristic.getDescriptors().get(0);
        if (descriptor == null) {
            return;
        }
        bluetoothGatt.setCharacteristicNotification(characteristic, true);
        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        try {
            // The 500 ms pause runs on the subscription executor thread, not the GATT callback
            // thread, and delays each descriptor write.
            Thread.sleep(500);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        bluetoothGatt.writeDescriptor(descriptor);
    }

    private final BluetoothGattCallback bluetoothGattCallback = new BluetoothGattCallback() {
        @SuppressLint("MissingPermission")
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
                        ActivityCompat.checkSelfPermission(MainActivity.Instance, Manifest.permission.BLUETOOTH_CONNECT)
                                != PackageManager.PERMISSION_GRANTED) {
                    return;
                }

                // Resetting the counter makes every new connection subscribe again starting from
                // RX.
                characteristicsCounter = 0;

                gatt.discoverServices();
                MainActivity.Instance.isBleConnected = true;

                MainActivity.Instance.mBluetoothGatt1 = gatt;
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // The service's own field is closed and cleared, which lets connect() open a new
                // link afterwards.
                bluetoothGatt.close();
                bluetoothGatt = null;
                MainActivity.Instance.isBleConnected = false;
            }
        }
        @SuppressLint("MissingPermission")
        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
                        ActivityCompat.checkSelfPermission(MainActivity.Instance, Manifest.permission.BLUETOOTH_CONNECT)
                                != PackageManager.PERMISSION_GRANTED) {
                    return;
                }

                // The MTU request is issued before the first subscription step is queued.
                gatt.requestMtu(MTU_SIZE);

                for (BluetoothGattService service : gatt.getServices()) {
                    // The subscription chain starts only if the device offers the expected
                    // service.
                    if (service.getUuid().equals(BLEUuids.SERVICE_UUID)) {
                        charSubscribeExecutor.execute(charSubscribeRunnable);
                    }
                }
            } else {
                Log.w(TAG, "onServicesDiscovered received: " + status);
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt,
                                            BluetoothGattCharacteristic characteristic) {
            if (characteristic.getUuid().equals(BLEUuids.RX_CHAR)) {
                // The whole value is decoded as text and CR characters are removed, so line
                // splitting below relies on LF alone.
                String chunk = characteristic.getStringValue(0).replaceAll("\\r", "");
                processRawMessage(chunk, MainActivity.q, MainActivity.getQueueLock());
            } else if (characteristic.getUuid().equals(BLEUuids.CH1_CHAR) ||
                    characteristic.getUuid().equals(BLEUuids.CH2_CHAR)) {
                byte[] value = characteristic.getValue();
                // The flag selects the channel number: true gives 1 for CH1, false gives 2 for
                // CH2.
                processMeasurementData(value, characteristic.getUuid().equals(BLEUuids.CH1_CHAR));
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor,
                                      int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // subscribe to the next characteristic once the previous descriptor is written
                charSubscribeExecutor.execute(charSubscribeRunnable);
                Log.i(TAG, "onDescriptorWrite");
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                Log.i(TAG, "asd");
            } else if (status == BluetoothGatt.GATT_INVALID_ATTRIBUTE_LENGTH) {
                Log.e(TAG, "fck");
            }else{
                Log.e(TAG, "fck");
            }
        }
    };

    /**
     * One worker thread runs the subscription steps one after another, keeping the 500 ms sleep
     * off the callback thread.
     */
    private final ExecutorService charSubscribeExecutor = Executors.newSingleThreadExecutor();
    Runnable charSubscribeRunnable = this::subscribeToCharacteristics;

    /**
     * Example: the counter goes 0→RX, 1→CH1, 2→CH2, and once it reaches 3, later calls are
     * ignored.
     */
    private void subscribeToCharacteristics() {
        if (characteristicsCounter < characteristicsUuids.size()) {
            enableCharacteristicNotifications(bluetoothGatt, getCharacteristic(BLEUuids.SERVICE_UUID
                    , characteristicsUuids.get(characteristicsCounter)));
            characteristicsCounter++;
        }
    }

    /**
     * The queue holds the unfinished tail of the previous chunk. Example: with q empty, chunk
     * "AB\nCD" gives message "AB\nCD". Since the chunk lacks a trailing LF, "CD" is queued and
     * "AB" is posted. The next chunk "E\n" polls "CD", forms "CDE\n" and posts "CDE".
     */
    private void processRawMessage(String chunk, Queue<String> q, Object lock) {
        synchronized (lock) {
            // prepend the incomplete remainder of the previous chunk
            String message = "";
            if (!q.isEmpty())
                message = q.poll();
            message += chunk;
            if (!chunk.endsWith("\n")) {
                q.add(message.substring(message.lastIndexOf("\n") + 1));
                message = message.substring(0, message.lastIndexOf("\n") + 1);
            }
            String[] messageList = message.split("\n");
            for (String str : messageList) {
                messageHandler.obtainMessage(MainActivity.MESSAGE_READ, 1, -1, str).sendToTarget();
            }
        }
    }

    /**
     * Every two bytes form one big-endian short, which is ByteBuffer's default order. For example,
     * bytes 0x01 and 0x02 give 258, posted as what 51 with arg1 set to the channel.
     */
    private void processMeasurementData(byte[] values, boolean isCh1) {
        for (int i = 0; i < values.length; i += 2) {
            byte[] dataBundle = new byte[]{values[i], values[i + 1]};
            short value = ByteBuffer.wrap(dataBundle).getShort();
            messageHandler.obtainMessage(51, (isCh1 ? 1 : 2), -1,
                    value).sendToTarget();
        }
    }

    /**
     * Returns null when either UUID is null, there is no GATT object, or the service or
     * characteristic is missing.
     */
    private BluetoothGattCharacteristic getCharacteristic(UUID svcUuid, UUID charUuid) {
        BluetoothGattCharacteristic returnCharacteristic = null;

        if (charUuid == null) {
            Log.e(TAG, "Attempt to fetch characteristic using null characteristic UUID");
            return null;
        }

        if (svcUuid == null) {
            Log.e(TAG, "Attempt to fetch characteristic " + charUuid + " using null service UUID");
            return null;
        }

        if (bluetoothGatt == null) {
            return null;
        }
        BluetoothGattService service = bluetoothGatt.getService(svcUuid);

        if (service != null) {
            returnCharacteristic = service.getCharacteristic(charUuid);

            if (returnCharacteristic == null) {
                Log.d(TAG, "getCharacteristic(): Unable to obtain characteristic.");
            }
        } else {
            Log.d(TAG, "getCharacteristic(): Unable to obtain service.");
        }

        return returnCharacteristic;
    }

    public Activity getActivity() {
        return activity;
    }

    /**
     * The activity is passed on so the message handler uses the same one.
     */
    public void setActivity(Activity activity) {
        this.activity = activity;
        messageHandler.setActivity(activity);
    }

    public CellSettings getCellSetting() {
        return cellSetting;
    }

    /**
     * The new settings are passed on to the message handler as well.
     */
    public void setCellSetting(CellSettings cellSetting) {
        this.cellSetting = cellSetting;
        messageHandler.setCellSetting(cellSetting);
    }
}
