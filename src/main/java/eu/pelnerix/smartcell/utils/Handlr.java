/*
 * Processes messages on this Handler's Looper thread. For each MESSAGE_READ message, while the
 * activity is still reachable, it takes one pending key from MainActivity.q2 under the shared
 * queue lock and looks at the text line carried in msg.obj. The activity and context are held
 * through weak references, so this handler does not keep them from being collected, and once the
 * activity is gone, messages are dropped unread.
 */
package eu.pelnerix.smartcell.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import eu.pelnerix.smartcell.activities.MainActivity;

import java.lang.ref.WeakReference;
import java.util.LinkedList;
import java.util.Queue;

public class Handlr extends Handler {

    private final WeakReference<MainActivity> mActivity;
    private WeakReference<Context> mContext;
    private CellSettings _tmpSettings;

    private int iAvg, avgCnt;
    private int _tag;
    private boolean cell_type_mismatch;
    /**
     * passQueue hands out this same queue object, so code in the package shares it with this
     * handler.
     */
    private Queue<String> messageQueue = new LinkedList<>();

    Queue<String> passQueue(){
        return messageQueue;
    }
    public Handlr(MainActivity activity, Context context) {
        mActivity = new WeakReference<>(activity);
        mContext = new WeakReference<>(context);
        _tmpSettings = new CellSettings();
    }

    @Override
    public synchronized void handleMessage(Message msg) {


        String value;
        // get() returns null once the activity has been collected, and the check below then skips
        // the message.
        MainActivity activity = mActivity.get();
        Context context = mContext.get();

        // data messages
        if (activity != null && msg.what == MainActivity.MESSAGE_READ) {
            try {
                // Locks on the object from MainActivity.getQueue2Lock(), so other code holding it runs in
                // turn with this. Each message with what 3 takes one key from q2; on an empty
                // queue poll returns null and the message is ignored.
                synchronized (MainActivity.getQueue2Lock()) {

                    // The cast expects a String in obj. Anything else throws ClassCastException,
                    // which the outer catch logs.
                    String line = (String) msg.obj;
                    String key = null;
                    try {

                        // An exception from poll is logged and leaves key null, so the message is
                        // ignored.
                        key = MainActivity.q2.poll();

                    } catch (Exception x) {
                        Log.d("mHandler", x.toString());
                    }

                    if (key != null) {

                        if (line.startsWith("@")) {

                            if (4 < line.length())
                                value = line.substring(4);

                            line.startsWith("@!");

                        }

                        line.startsWith("@");

                    }
                }
            } catch (Exception e) {
                Log.d("mHandler", e.toString());
            }
        }
    }
}
