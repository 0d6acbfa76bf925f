/*
 * Stand-in for the old support library's EdgeEffectCompat (com.android.support:support-v4 27.1.1 is
 * not served, and 28.0.0's resources clash with androidx's in aapt). It holds every member
 * GraphView's Viewport calls; each hands on to the platform's android.widget.EdgeEffect.
 */
package android.support.v4.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.widget.EdgeEffect;

public class EdgeEffectCompat {
    private final EdgeEffect mEdgeEffect;

    public EdgeEffectCompat(Context context) {
        mEdgeEffect = new EdgeEffect(context);
    }

    public void setSize(int width, int height) {
        mEdgeEffect.setSize(width, height);
    }

    public boolean isFinished() {
        return mEdgeEffect.isFinished();
    }

    public boolean onPull(float deltaDistance) {
        mEdgeEffect.onPull(deltaDistance);
        return true;
    }

    /** True when the glow still animates and the view is to be drawn again. */
    public boolean onRelease() {
        mEdgeEffect.onRelease();
        return !mEdgeEffect.isFinished();
    }

    public boolean draw(Canvas canvas) {
        return mEdgeEffect.draw(canvas);
    }
}
