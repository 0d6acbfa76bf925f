/*
 * Reads newline-terminated text lines from a second Bluetooth socket on its own thread, in the
 * same way as ConnectedThread but without a heartbeat. The constructor fetches the streams and
 * registers the instance as MainActivity.Instance.ctTh2. run() assembles printable bytes until CR
 * or LF and ignores lines until the device sends "*". Each later line longer than one character is
 * added to MainActivity.q2 and posted as MESSAGE_READ to mmHandler0 under the queue2 lock.
 * passForward swaps that handler under the same lock, and cancel() closes the streams and socket
 * to end the blocking read.
 */
package eu.pelnerix.smartcell.connection;

import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import eu.pelnerix.smartcell.activities.MainActivity;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Timer;

/** Handling communication with Device */
public class ConnectedThread2 extends Thread {
    private BluetoothSocket mmSocket;
    private InputStream mmInStream;
    private OutputStream mmOutStream;
    private Handler mmHandler0;
    private boolean mEnabled;
    /**
     * Static, so this buffer and mIndex are shared by every ConnectedThread2 instance, separately
     * from ConnectedThread's own.
     */
    private static byte[] mCollectBuff = new byte[1024];
    private static int mIndex;
    private Timer mTimer3 = null;

    ConnectedThread2(BluetoothSocket socket, Handler handler0) {
        InputStream tmpIn = null;
        OutputStream tmpOut = null;

        mEnabled = false;

        mmSocket = socket;
        mmHandler0 = handler0;
        if (MainActivity.Instance != null) {
            MainActivity.Instance.ctTh2 = null;
        }

        // On IOException a stream stays null, and the first read in run() then throws
        // NullPointerException, which ends the loop immediately.
        mIndex = 0;
        // get streams
        try {
            tmpIn = socket.getInputStream();
            tmpOut = socket.getOutputStream();
            MainActivity.q2.clear();
        } catch (IOException e) {
            Log.d("ConnectedThread", "ctor: " + e.getMessage());
        }
        mmInStream = tmpIn;
        mmOutStream = tmpOut;
        if (MainActivity.Instance != null) {
            MainActivity.Instance.ctTh2 = this;
        }
    }

    @Override
    public void run() {
        int numBytes = 0;
        byte[] mmBuffer = new byte[1024];

        try {
            mIndex = 0;
            MainActivity.q2.clear();
        } catch (Exception e) {
            Log.d("ConnectedThread", "run#1: " + e.getMessage());
        }
        boolean bOK = true;
        while (bOK) {
            try {
                // Read from the InputStream.
                numBytes = mmInStream.read(mmBuffer);
                if(numBytes>0){
                    for (int i=0;i<numBytes;i++) {
                        // read incoming bytes until <LF>, delete all bytes <CR>,<LF>,<0>
                        int DatenByte = mmBuffer[i];
                        if (DatenByte != 0) {
                            // A CRLF pair ends one line: CR emits the text and LF finds mIndex 0,
                            // so no empty line follows.
                            if ((DatenByte == 10) || (DatenByte == 13)) {
                                int li = mIndex;
                                mIndex = 0;
                                if (li > 0) {
                                    String st = new String(mCollectBuff, 0, li);//Convert byte to String
                                    if (mEnabled) {
                                        try {
                                            // Single-character lines are not forwarded once the
                                            // handshake is done.
                                            if (1 < st.length()) {
                                                // The lock keeps the queue add and the send in step
                                                // with passForward() swapping the handler.
                                                synchronized (MainActivity.getQueue2Lock()) {
                                                    MainActivity.q2.add(st);
                                                    // Send the obtained bytes to the UI activity.
                                                    Message msg = mmHandler0.obtainMessage(MainActivity.MESSAGE_READ, 1, -1, st);
                                                    msg.sendToTarget();
                                                }
                                            }
                                        } catch (Exception e) {
                                            Log.d("ConnectedThread", "run#3: " + e.getMessage());
                                        }
                                    } else if (st.equals("*")) {
                                        mEnabled = true;
                                    }
                                }
                            } else {
                                // Lines are capped at 1023 bytes; overflow bytes and control bytes
                                // other than CR and LF are dropped.
                                if ((mIndex < 1023) && (32 <= DatenByte)) {
                                    mCollectBuff[mIndex] = (byte) DatenByte;
                                    mIndex++;
                                }
                            }
                        }
                    }
                }
            } catch (IOException | NullPointerException e) {
                Log.d("ConnectedThread", "run#4: " + e.getMessage());
                bOK = false;
            }
        }
        if (mTimer3 != null) {
            mTimer3.cancel();
            mTimer3 = null;
        }
        Log.d("ConnectedThread", "run() finished");
    }

    /**
     * Closing the input stream and socket makes the read in run() throw, which ends the thread.
     */
    public void cancel() {
        if (mTimer3 != null) {
            mTimer3.cancel();
            mTimer3 = null;
        }
        try {
            mmInStream.close();
            mmInStream = null;
        } catch (IOException e) {
            Log.d("ConnectedThread", "cancel#1: " + e.getMessage());
        }
        try {
            mmOutStream.close();
            mmOutStream = null;
        } catch (IOException e) {
            Log.d("ConnectedThread", "cancel#2: " + e.getMessage());
        }
        try {
            mmSocket.close();
            mmSocket = null;
        } catch (IOException e) {
            Log.d("ConnectedThread", "cancel#3: " + e.getMessage());
        }
    }

    /**
     * Appends CRLF and writes directly; a write error is only logged.
     */
    public void sensorMessage(String msg) {
        try {
            mmOutStream.write((msg + "\r\n").getBytes());
        } catch (IOException e) {
            Log.d("ConnectedThread", "sensorMessage: " + e.getMessage());
        }
    }

    /**
     * There is no counterpart restoring the original handler, so the replacement stays until
     * passForward is called again.
     */
    void passForward(Handler h0) {
        synchronized (MainActivity.getQueue2Lock()) {
            mmHandler0 = h0;
        }
    }
}
