/*
 * Receives the what-3 messages posted for each queued line. While its activity still exists, it
 * takes one entry from MainActivity.q2 under the queue-2 lock, the lock the reader holds while
 * adding and posting. The message text comes from msg.obj, and an empty q2 ends the handling. Weak
 * references keep this handler from holding the activity and context alive, and any exception is
 * logged.
 */
package eu.pelnerix.smartcell;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.LinkedList;
import java.util.Queue;

class Handlr extends Handler {

    /**
     * Weak, so a pending message does not keep a finished activity in memory; handleMessage skips
     * its work once the activity is gone.
     */
    private final WeakReference<MainActivity> mActivity;
    private Queue<String> q = new LinkedList<>();

    private int _tag;
    private CellSettings _tmpSettings;
    private boolean cell_type_mismatch;
    private WeakReference<Context> mContext;

    private int avgCnt;
    private int iAvg;

    Handlr(MainActivity activity, Context context) {
        mActivity = new WeakReference<>(activity);
        mContext = new WeakReference<>(context);
        _tmpSettings = new CellSettings();
    }

    @Override
    public synchronized void handleMessage(Message msg) {
        String readMessage = null;
        MainActivity activity = mActivity.get();
        Context context = mContext.get();

        if ((activity != null)&&(msg.what == 3)) {
            try {
                synchronized (MainActivity.getQueue2Lock()) {
                    String tmpMessage = (String) msg.obj;

                    try {
                        // One poll per message keeps q2 in step with the posts. poll returns null
                        // on an empty queue.
                        readMessage = MainActivity.q2.poll();
                    } catch (Exception ex) {
                        Log.d("mHandler", ex.toString());
                    }
                    if (readMessage == null) return;

                    if (tmpMessage.startsWith("@")) {//incoming @ message
                        if (4 < tmpMessage.length()) {
                            tmpMessage.substring(4);
                        }

                        if (tmpMessage.startsWith("@!")) {//@!
                        }
                    }

                    if (tmpMessage.startsWith("@")) {//@
                    }
                }
            } catch (Exception ex) {
                Log.d("mHandler", ex.toString());
            }
        }
    }

    /**
     * Returns the handler's own queue object, so callers share and change its contents.
     */
    Queue<String> passQueue() {
        return q;
    }
}
