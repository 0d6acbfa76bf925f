/*
 * Runs one Bluetooth link on its own thread: it reads the socket's input, cuts it into lines at CR
 * or LF, and, once the device has sent a line of just "*", puts each longer line into
 * MainActivity.q and posts it as a what-3 message to the current target handler. At start it sends
 * one start or stop command, then sends "$\r\n" once a second from a timer. cancel() ends the read
 * loop by closing the streams. passForward and passBack swap the target handler under the same
 * queue lock the reader holds while adding and posting.
 */
package eu.pelnerix.smartcell;

import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Timer;
import java.util.TimerTask;

class ConnectedThread extends Thread {
    private BluetoothSocket mmSocket;
    private InputStream mmInStream;
    private OutputStream mmOutStream;

    private Handler mmHandler0;
    private Handler mmHandler1;

    /**
     * Static, so every instance shares one line buffer and fill index. The constructor and run()
     * both reset the index to 0, which discards any partial line.
     */
    private static byte[] mCollectBuff = new byte[1024];
    private static int mIndex = 0;

    private boolean bEnabled = false;
    /**
     * Stays false until a line equal to "*" arrives, and lines before that are dropped. Once set,
     * it is never cleared.
     */
    private boolean mEnabled;
    private Timer mTimer3 = null;
    private int mmStp;

    ConnectedThread(BluetoothSocket socket, Handler handler0, Handler handler1, int stp) {
        mmStp = stp;
        bEnabled = false;
        mEnabled = false;

        mmSocket = socket;
        mmHandler0 = handler0;
        // The secondary handler falls back to the primary one, which passBack() also restores
        // later.
        if (handler1!=null) mmHandler1 = handler1; else mmHandler1 = handler0;
        // The activity's reference is cleared during setup and is set to this only after both
        // streams are assigned.
        if (MainActivity.Instance!=null) MainActivity.Instance.ctTh = null;

        InputStream tmpIn = null;
        OutputStream tmpOut = null;
        mIndex = 0;

        try {
            tmpIn = socket.getInputStream();
            tmpOut = socket.getOutputStream();
            MainActivity.q.clear();
        } catch (IOException ex) {
            Log.d("ConnectedThread", "ctor: " + ex.getMessage());
        }
        mmInStream = tmpIn;
        mmOutStream = tmpOut;
        if (MainActivity.Instance!=null) MainActivity.Instance.ctTh = this;
    }

    public void run() {
        byte[] buffer = new byte[1024];
        int bytes;
        String readMessage;

        // Set before the timer starts, because the timer's first tick runs with no delay and
        // write() does nothing while this is false.
        bEnabled = true;
        try {
            mIndex = 0;
            MainActivity.q.clear();
        } catch (Exception ex) {
            Log.d("ConnectedThread", "run#1: " + ex.getMessage());
        }

        try {
            mTimer3 = new Timer();
            mTimer3.schedule(new TimerTask() {
                @Override
                public void run() {
                    try {
                        String astd = "$\r\n";
                        final byte[] cmd = astd.getBytes();
                        write(cmd);
                    } catch (Exception ex) {
                        Log.d("ConnectedThread", "Timer: " + ex.getMessage());
                    }
                }
            }, 0, 1000);
        } catch (Exception ex) {
            Log.d("ConnectedThread", "run#2: " + ex.getMessage());
        }

        // Writes straight to the stream, so bEnabled does not gate it.
        sensorStartStop(mmStp);

        boolean cyc = true;
        while (cyc) {
            try {
                bytes = mmInStream.read(buffer);
                if (0 < bytes) {
                    for (int i = 0; i < bytes; i++) {
                        byte dta = buffer[i];
                        if (dta == 0) continue;
                        // Either CR or LF closes a line. In "\r\n" the second terminator finds an
                        // empty buffer, so count 0 skips it.
                        if (dta == '\n' || dta == '\r') {
                            int count = mIndex;
                            mIndex = 0;
                            if (0 < count) {
                                readMessage = new String(mCollectBuff, 0, count);
                                if (mEnabled) {
                                    try {
                                        // Lines of a single character are neither queued nor
                                        // posted.
                                        if (1 < readMessage.length()) {
                                            // The add and the post run under one lock, so a
                                            // concurrent passForward or passBack cannot switch
                                            // handlers between them.
                                            synchronized (MainActivity.getQueueLock()) {
                                                MainActivity.q.add(readMessage);
                                                mmHandler1.obtainMessage(3, 1, -1, readMessage).sendToTarget();
                                            }
                                        }
                                   } catch (Exception ex) {
                                        Log.d("ConnectedThread", "run#3: " + ex.getMessage());
                                    }
                                } else if(readMessage.equals("*")) {
                                    mEnabled = true;
                                    MainActivity.Instance.delayedAstd();
                                }
                            }
                        } else {
                            // Java bytes are signed, so 0x80 to 0xFF are negative and get dropped
                            // along with control bytes. Once 1023 bytes are stored, the rest of
                            // the line is dropped until its terminator.
                            if (mIndex < 1023 && 32 <= dta) {
                                mCollectBuff[mIndex] = dta;
                                mIndex++;
                            }
                        }
                    }
                }
            } catch (IOException | NullPointerException ex) {
                // Any read error ends the loop, including the one raised when cancel() closes the
                // stream, and the next read after cancel() has set the stream to null.
                bEnabled = false;
                cyc = false;
                Log.d("ConnectedThread", "run#4: " + ex.getMessage());
            }
        }
        // Stopping the timer here as well ends the once-a-second writes whenever the reader ends,
        // not only on cancel().
        bEnabled = false;
        if (mTimer3 != null) {
            mTimer3.cancel();
            mTimer3 = null;
        }
        Log.d("ConnectedThread", "run() finished");
    }

    /**
     * Called only by the timer. It skips writing while bEnabled is false and only logs write
     * errors.
     */
    private void write(byte[] b) {
        if (bEnabled) try {
            mmOutStream.write(b);
        } catch (IOException ex) {
            Log.d("ConnectedThread", "write: " + ex.getMessage());
        }
    }

    /**
     * Clears bEnabled first so timer ticks stop writing. Closing the input stream makes the
     * blocked read in run() throw, which ends the loop.
     */
    void cancel() {
        bEnabled = false;
        if (mTimer3 != null) {
            mTimer3.cancel();
            mTimer3 = null;
        }
        try {
            // Each field is set to null only when its close succeeds.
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
     * Start or stop sensor streaming
     */
    private void sensorStartStop(int stp) {
        try {
            switch (stp) {
                case 0:
                    String sp = "@P:!\r\n";
                    byte[] cmd = sp.getBytes();
                    mmOutStream.write(cmd);
                    break;
                case 1:
                    String st = "@T:!\r\n";
                    cmd = st.getBytes();
                    mmOutStream.write(cmd);
                    break;
            }
        } catch (IOException ex) {
            Log.d("ConnectedThread", "St/Sp: " + ex.getMessage());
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
     * Redirects forwarded lines to another handler. The lock makes the switch wait for any
     * add-and-post already in progress.
     */
    void passForward(Handler handler) {
        synchronized (MainActivity.getQueueLock()) {
            mmHandler1 = handler;
        }
    }

    void passBack() {
        synchronized (MainActivity.getQueueLock()) {
            mmHandler1 = mmHandler0;
        }
    }
}
