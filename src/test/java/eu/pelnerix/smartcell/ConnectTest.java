/*
 * Tests connecting and disconnecting through the UI. Picking a cell leads to SetupActivity, which
 * shows the cell's data, and OK then returns to MainActivity with both connection flags set.
 * Disconnecting asks for confirmation; connecting again reaches the cell only after Bluetooth is
 * turned back on.
 */
package eu.pelnerix.smartcell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import eu.pelnerix.smartcell.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConnectTest {
    @Test
    public void connectThroughSettingsReadsTheCell() {
        // pickCell leaves the session on SetupActivity, as the first assertion checks.
        Session s = new Session(1).pickCell();
        assertEquals("SetupActivity", s.activity());
        assertEquals("SmartCell-SLC-500-100234", s.text("textViewSV01"));
        assertTrue(s.text("textViewSV02").startsWith("500"));
        s.phone.tap("buttonSOK");
        assertEquals("MainActivity", s.activity());
        assertEquals("N", s.text("textViewMU1"));
        // The test reads MainActivity's static Instance and the flags on it.
        assertTrue(MainActivity.Instance._isConnected);
        assertTrue(MainActivity.Instance.isBleConnected);
    }

    @Test
    public void disconnectAsksFirstThenConnectAgainReachesTheLastCell() {
        Session s = new Session(1).connect();
        s.phone.menu("action1_disconnect");
        // A negative answer keeps the link.
        s.phone.dialog("negative");
        assertTrue(s.cell.isLinked());
        s.phone.menu("action1_disconnect");
        s.phone.dialog("positive");
        assertFalse(s.cell.isLinked());
        // A confirmed disconnect drops the link, and the status text reads "Disconnected".
        assertEquals("Disconnected", s.text("tvID"));
        // Bluetooth is still off: the app asks to turn it on, then connects.
        s.phone.menu("action1_connect");
        s.phone.allow();
        assertTrue(s.cell.isLinked());
        assertEquals("Connected", s.text("tvID"));
    }
}
