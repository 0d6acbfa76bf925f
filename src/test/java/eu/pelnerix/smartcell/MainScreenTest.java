/*
 * Starts the main activity under Robolectric with no cell connected and checks that the graph view
 * exists and that the status shows the disconnected string. It then forces one full measure,
 * layout and draw of the window at 1080×1920. The draw has no assertion, so that part fails only
 * if drawing throws.
 */
package eu.pelnerix.smartcell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.TextView;

import eu.pelnerix.smartcell.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    @Test
    public void startShowsTheMainScreen() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNotNull(activity.findViewById(R.id.drawView1));
        assertEquals(activity.getString(R.string.state_disconnected),
                ((TextView) activity.findViewById(R.id.tvID)).getText().toString());
        // The first frame, graph included.
        View decor = activity.getWindow().getDecorView();
        // Exact specs force the decor view to this size whatever the Robolectric display is, so
        // the graph is laid out with a non-zero area before it is drawn.
        decor.measure(MeasureSpec.makeMeasureSpec(1080, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(1920, MeasureSpec.EXACTLY));
        decor.layout(0, 0, 1080, 1920);
        decor.draw(new Canvas(Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888)));
    }
}
