/*
 * Runs a second Bluetooth link on its own thread with the same line parsing as ConnectedThread: CR
 * or LF ends a line, and NUL and non-printable bytes are dropped. After a line of just "*", each
 * longer line goes into MainActivity.q2 and to the handler as a what-3 message. It sends nothing
 * on its own; writes happen only through sensorMessage().
 */
package eu.pelnerix.smartcell;

import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Timer;

class ConnectedThread2 extends Thread {
    private BluetoothSocket mmSocket;
    private InputStream mmInStream;
    private OutputStream mmOutStream;

    private Handler mmHandler0;

    /**
     * Static to this class, so all ConnectedThread2 instances share one buffer and index, separate
     * from ConnectedThread's. The constructor and run() reset the index.
     */
    private static byte[] mCollectBuff = new byte[1024];
    private static int mIndex = 0;

    private Timer mTimer3 = null;
    /**
     * False until the line "*" arrives, and every line before it is dropped.
     */
    private boolean mEnabled = false;

    ConnectedThread2(BluetoothSocket socket, Handler handler0) {

        mmSocket = socket;
        mmHandler0 = handler0;
        // The activity's ctTh2 is cleared during setup and pointed at this once both streams are
        // assigned.
        if (MainActivity.Instance!=null) MainActivity.Instance.ctTh2 = null;

        InputStream tmpIn = null;
        OutputStream tmpOut = null;
        mIndex = 0;

        try {
            tmpIn = socket.getInputStream();
            tmpOut = socket.getOutputStream();
            MainActivity.q2.clear();
        } catch (IOException ex) {
            Log.d("ConnectedThread", "ctor: " + ex.getMessage());
        }
        mmInStream = tmpIn;
        mmOutStream = tmpOut;
        if (MainActivity.Instance!=null) MainActivity.Instance.ctTh2 = this;
    }

    public void run() {
        byte[] buffer = new byte[1024];
        int bytes;
        String readMessage;

        try {
            mIndex = 0;
            MainActivity.q2.clear();
        } catch (Exception ex) {
            Log.d("ConnectedThread", "run#1: " + ex.getMessage());
        }
        boolean cyc = true;
        while (cyc) {
            try {
                // Blocks until data arrives. When cancel() closes the stream, the read throws and
                // the catch below ends the loop; a null stream raises the NullPointerException
                // caught there.
                bytes = mmInStream.read(buffer);
                if (0 < bytes) {
                    for (int i = 0; i < bytes; i++) {
                        byte dta = buffer[i];
                        if (dta == 0) continue;
                        // CR or LF ends a line. The second byte of "\r\n" finds count 0 and adds
                        // nothing.
                        if (dta == '\n' || dta == '\r') {
                            int count = mIndex;
                            mIndex = 0;
                            if (0 < count) {
                                readMessage = new String(mCollectBuff, 0, count);
                                if (mEnabled) {
                                    try {
                                        if (1 < readMessage.length()) {
                                            // The add and the post run under the queue-2 lock.
                                            // Handlr takes the same lock before polling q2, and
                                            // passForward takes it before swapping the handler.
                                            synchronized (MainActivity.getQueue2Lock()) {
                                                MainActivity.q2.add(readMessage);
                                                mmHandler0.obtainMessage(3, 1, -1, readMessage).sendToTarget();
                                            }
                                        }
                                    } catch (Exception ex) {
                                        Log.d("ConnectedThread", "run#3: " + ex.getMessage());
                                    }
                                } else if(readMessage.equals("*")) {
                                    mEnabled = true;
                                }
                            }
                        } else {
                            // Because bytes are signed, 0x80 to 0xFF fail the 32 test and are
                            // dropped like control bytes. At most 1023 bytes of a line are kept.
                            if (mIndex < 1023 && 32 <= dta) {
                                mCollectBuff[mIndex] = dta;
                                mIndex++;
                            }
                        }
                    }
                }
            } catch (IOException | NullPointerException ex) {
                cyc = false;
                Log.d("ConnectedThread", "run#4: " + ex.getMessage());
            }
        }
        if (mTimer3 != null) {
            mTimer3.cancel();
            mTimer3 = null;
        }
        Log.d("ConnectedThread", "run() finished");
    }


    /**
     * Closing the input stream wakes the blocked read in run(), which then exits. Each field is
     * set to null only if its close succeeds.
     */
    void cancel() {
        if (mTimer3 != null) {
            mTimer3.cancel();
            mTimer3 = null;
        }
        try {
            mmInStream.close();
            mmInStream = null;
        } catch (IOException ex) {
            Log.d("ConnectedThread", "cancel#1: " + ex.getMessage());
        }
        try {
            mmOutStream.close();
            mmOutStream = null;
        } catch (IOException ex) {
            Log.d("ConnectedThread", "cancel#2: " + ex.getMessage());
        }
        try {
            mmSocket.close();
            mmSocket = null;
        } catch (IOException ex) {
            Log.d("ConnectedThread", "cancel#3: " + ex.getMessage());
        }
    }

    /**
     * Write message
     */
    void sensorMessage(String message) {
        try {
            String cmd = message+"\r\n";
            mmOutStream.write(cmd.getBytes());
        } catch (IOException ex) {
            Log.d("ConnectedThread", "sensorMessage: " + ex.getMessage());
        }
    }

    /**
     * Forward the handler.
     */
    void passForward(Handler handler) {
        synchronized (MainActivity.getQueue2Lock()) {
            mmHandler0 = handler;
        }
    }

}
