/*
 * Stand-in for the old support library's EdgeEffectCompat (com.android.support:support-v4 27.1.1 is
 * not served, and 28.0.0's resources clash with androidx's in aapt). GraphView's Viewport calls
 * these members; they hand on to the platform's android.widget.EdgeEffect.
 */
package android.support.v4.widget;

import android.content.Context;
import android.widget.EdgeEffect;

public class EdgeEffectCompat {
    private final EdgeEffect mEdgeEffect;

    public EdgeEffectCompat(Context context) {
        mEdgeEffect = new EdgeEffect(context);
    }

    public boolean onPull(float deltaDistance) {
        mEdgeEffect.onPull(deltaDistance);
        return true;
    }
}
