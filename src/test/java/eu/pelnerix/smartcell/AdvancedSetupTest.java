/*
 * Drives the advanced setup through a Session that simulates the phone UI and a connected cell. It
 * checks which stop-trigger values reach the cell and how a running measurement then ends. The
 * first part uses a continuous mode with a timeout; the second uses Single Peak, which ends when
 * the load falls below a level.
 */
package eu.pelnerix.smartcell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdvancedSetupTest {
    @Test
    public void stopTriggersReachTheCellAndEndTheMeasurement() {
        Session s = new Session(1).connect();
        // Continuous: a timeout of half a second.
        s.phone.menu("action2_settings");
        s.phone.tap("textViewSV19");
        s.phone.pick("spinnerAV01", 2);
        s.edit("textViewAV02", "0.5");
        // Clearing the field does not erase the stored timeout; the assertion that follows shows
        // 0.5 is still there.
        s.edit("textViewAV02", ""); // empty: kept
        assertEquals("0.5", s.text("textViewAV02"));
        s.phone.tap("buttonAOK");
        assertEquals("SetupActivity", s.activity());
        s.phone.tap("buttonSOK");
        // The spinner index arrives as "2" and the timeout as the text "0.5".
        assertEquals("2", s.cell.get("|Sp"));
        assertEquals("0.5", s.cell.get("|AT"));
        s.phone.tap("drawView1");
        // A one-second wait with a load of 100 outlasts the 0.5 s timeout, so the measurement is
        // stopped.
        s.phone.load(1, 100);
        s.phone.waitSeconds(1);
        assertEquals("Stop", s.text("tvID"));

        // Single Peak: no timeout; it ends under another level, 50 N.
        s.phone.menu("action2_settings");
        s.phone.pick("spinnerSV03", 1);
        s.phone.tap("textViewSV19");
        // Index 2 is refused in Single Peak mode, and index 3 is refused too.
        assertThrows(IllegalStateException.class, () -> s.phone.pick("spinnerAV01", 2));
        assertThrows(IllegalStateException.class, () -> s.phone.pick("spinnerAV01", 3)); // no displacement cell
        s.phone.pick("spinnerAV01", 1);
        s.edit("textViewAV02", "50");
        s.phone.tap("buttonAOK");
        s.phone.tap("buttonSOK");
        assertEquals("1", s.cell.get("|Sp"));
        // The level 50 is sent in float form, "50.0".
        assertEquals("50.0", s.cell.get("<Sp"));
        s.phone.tap("drawView1");
        s.phone.waitSeconds(0.5);
        // A load of 60 is above the 50 level, so the run continues; dropping to 40 then stops it.
        s.phone.load(1, 60);
        s.phone.waitSeconds(0.5);
        assertEquals("Run", s.text("tvID"));
        s.phone.load(1, 40);
        s.phone.waitSeconds(0.5);
        assertEquals("Stop", s.text("tvID"));
        assertEquals("100.0", s.text("textViewMV04"));
    }
}
