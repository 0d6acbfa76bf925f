/*
 * Stand-in for the old support library's ViewCompat (com.android.support:support-v4 27.1.1 is not
 * served, and 28.0.0's resources clash with androidx's in aapt). GraphView calls this one member.
 */
package android.support.v4.view;

import android.view.View;

public class ViewCompat {
    public static void postInvalidateOnAnimation(View view) {
        view.postInvalidateOnAnimation();
    }
}
