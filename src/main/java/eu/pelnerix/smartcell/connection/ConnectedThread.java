/*
 * Reads newline-terminated text lines from a Bluetooth socket on its own thread and passes them to
 * the UI. The constructor gets the socket streams and registers the instance as
 * MainActivity.Instance.ctTh. run() starts a timer that sends "$\r\n" every second, then loops on
 * blocking reads. It collects printable bytes until CR or LF and discards every line until the
 * device answers "*". After that, each line longer than one character is added to MainActivity.q
 * and posted as MESSAGE_READ to mmHandler1 under the queue lock; passForward and passBack swap
 * that handler under the same lock. cancel() stops the timer and closes the streams and socket,
 * which ends the read loop.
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
import java.util.TimerTask;

/** Handling communication with Device */
public class ConnectedThread extends Thread {
    private BluetoothSocket mmSocket;
    private InputStream mmInStream;
    private OutputStream mmOutStream;
    private Handler mmHandler0;
    private Handler mmHandler1;
    private int mmStp;
    /**
     * True only while run() is active; write() checks it, so heartbeat ticks before run() starts,
     * after the loop ends or after cancel() send nothing.
     */
    private boolean bEnabled;
    /**
     * Handshake flag: incoming lines are dropped until the device sends a line that is exactly
     * "*".
     */
    private boolean mEnabled;
    /**
     * Static, so this line buffer and its fill index are shared by every ConnectedThread instance;
     * the constructor and run() both reset the index to 0.
     */
    private static byte[] mCollectBuff = new byte[1024];
    private static int mIndex;
    private Timer mTimer3 = null;

    ConnectedThread(BluetoothSocket socket, Handler handler0, Handler handler1, int stp) {
        InputStream tmpIn = null;
        OutputStream tmpOut = null;

        mmStp = stp;
        bEnabled = false;// false as long as all connection-succ. isn't known yet - see run
        mEnabled = false;// false until the device has answered with "*"

        mmSocket = socket;
        mmHandler0 = handler0;
        // With no second handler, lines go to handler0, which is also the handler that passBack()
        // restores.
        if (handler1 != null) {
            mmHandler1 = handler1;
        } else {
            mmHandler1 = handler0;
        }
        // The registration is cleared while the streams are fetched and set to this afterwards. If
        // getting a stream throws, that stream stays null, and the first read in run() then throws
        // NullPointerException, which ends the loop at once.
        if (MainActivity.Instance != null) {
            MainActivity.Instance.ctTh = null;
        }

        mIndex = 0;
        // get streams
        try {
            tmpIn = socket.getInputStream();
            tmpOut = socket.getOutputStream();
            MainActivity.q.clear();
        } catch (IOException e) {
            Log.d("ConnectedThread", "ctor: " + e.getMessage());
        }
        mmInStream = tmpIn;
        mmOutStream = tmpOut;
        if (MainActivity.Instance != null) {
            MainActivity.Instance.ctTh = this;
        }
    }

    @Override
    public void run() {
        int numBytes = 0;
        byte[] mmBuffer = new byte[1024];
        // Set before the timer starts, because the first tick runs with zero delay and write()
        // would otherwise skip it.
        bEnabled = true;

        try {
            mIndex = 0;
            MainActivity.q.clear();
        } catch (Exception e) {
            Log.d("ConnectedThread", "run#1: " + e.getMessage());
        }
        // Periodically sends "$" to the device
        try {
            // The timer runs on its own thread and sends the heartbeat immediately and then every
            // 1000 ms until run() ends or cancel() is called.
            mTimer3 = new Timer();
            mTimer3.schedule(new TimerTask() {
                @Override
                public void run() {
                    try {
                        byte[] buffer = "$\r\n".getBytes();
                        write(buffer);
                    } catch (Exception e) {
                        Log.d("ConnectedThread", "Timer: " + e.getMessage());
                    }
                }
            }, 0, 1000);

        } catch (Exception e) {
            Log.d("ConnectedThread", "run#2: " + e.getMessage());
        }
        boolean bOK = true;
        while (bOK) {
            try {
                // Read from the InputStream.
                numBytes = mmInStream.read(mmBuffer);
                // Only a positive count is scanned; each byte is handled on its own, so one line
                // may span several reads.
                if(numBytes>0){
                    for (int i=0;i<numBytes;i++) {
                        // read incoming bytes until <LF>, delete all bytes <CR>,<LF>,<0>
                        int DatenByte = mmBuffer[i];
                        if (DatenByte != 0) {
                            // Either CR or LF ends a line. For "*\r\n", CR yields "*" and LF then
                            // finds mIndex 0, so the CRLF pair produces no empty second line.
                            if ((DatenByte == 10) || (DatenByte == 13)) {
                                int li = mIndex;
                                mIndex = 0;
                                if (li > 0) {
                                    String st = new String(mCollectBuff, 0, li);//Convert byte to String
                                    if (mEnabled) {
                                        try {
                                            // After the handshake, one-character lines such as a
                                            // repeated "*" are not forwarded.
                                            if (1 < st.length()) {
                                                // Send the obtained bytes to the UI activity.
                                                synchronized (MainActivity.getQueueLock()) {
                                                    MainActivity.q.add(st);
                                                    Message msg = mmHandler1.obtainMessage(MainActivity.MESSAGE_READ, 1, -1, st);
                                                    msg.sendToTarget();
                                                }
                                            }
                                        } catch (Exception e) {
                                            Log.d("ConnectedThread", "run#3: " + e.getMessage());
                                        }
                                    } else {
                                        // Before the handshake, anything other than "*" is
                                        // discarded; the first "*" enables forwarding and triggers
                                        // MainActivity's delayedAstd().
                                        if (st.equals("*")) {
                                            mEnabled = true;
                                            MainActivity.Instance.delayedAstd();
                                        }
                                    }
                                }
                            } else {
                                // Keeps at most 1023 bytes per line; further bytes are dropped
                                // until the terminator. Control bytes below 32 other than CR and
                                // LF, such as tab, are removed.
                                if ((mIndex < 1023) && (32 <= DatenByte)) {
                                    mCollectBuff[mIndex] = (byte) DatenByte;
                                    mIndex++;
                                }
                            }
                        }
                    }
                }
            } catch (NullPointerException e) {
                bEnabled = false;
                Log.d("ConnectedThread", "run#4: " + e.getMessage());
                bOK = false;
            } catch (IOException e) {
                bEnabled = false;
                Log.d("ConnectedThread", "run#4: " + e.getMessage());
                bOK = false;
            }
        }
        // Also stops the heartbeat when the link fails by itself, not only through cancel().
        bEnabled = false;
        if(mTimer3!=null){
            mTimer3.cancel();
            mTimer3 = null;
        }
        Log.d("ConnectedThread", "run() finished");
    }

    private void write(byte[] bytes) {
        if (bEnabled) {
            try {
                mmOutStream.write(bytes);
            } catch (IOException e) {
                Log.d("ConnectedThread", "write: " + e.getMessage());
            }
        }
    }

    /**
     * The timer is stopped first so no heartbeat is written to a closing stream. Closing the input
     * stream and socket makes the blocking read in run() throw and finish.
     */
    public void cancel() {
        bEnabled = false;
        if(mTimer3!=null){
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

    private void sensorStartStop(int stp) {
        switch (stp) {
            case 0:
                // P
                try {
                    byte[] buffer = "@P:!\r\n".getBytes();
                    mmOutStream.write(buffer);
                } catch (IOException e) {
                    Log.d("ConnectedThread", "St/Sp: " + e.getMessage());
                }
                break;
            case 1:
                // T
                try {
                    byte[] buffer = "@T:!\r\n".getBytes();
                    mmOutStream.write(buffer);
                } catch (IOException e) {
                    Log.d("ConnectedThread", "St/Sp: " + e.getMessage());
                }
                break;
            default:
        }
    }

    /**
     * Appends CRLF and writes directly without checking bEnabled; a write error is only logged.
     */
    public void sensorMessage(String msg) {
        try {
            mmOutStream.write((msg + "\r\n").getBytes());
        } catch (IOException e) {
            Log.d("ConnectedThread", "sensorMessage: " + e.getMessage());
        }
    }

    /**
     * Redirects forwarded lines to another handler until passBack() restores handler0.
     */
    public void passForward(Handler h0) {
        synchronized (MainActivity.getQueueLock()) {
            mmHandler1 = h0;
        }
    }

    public void passBack() {
        synchronized (MainActivity.getQueueLock()) {
            mmHandler1 = mmHandler0;
        }
    }
}
