/*
 * Tests forwarding readings to a paired display. The target is picked in ConnectActivity, where
 * bonded devices are listed, and each measured value is sent to it as "<" plus the value. Choosing
 * None drops the link, clears MainActivity._isConnected2 and stops any further values being sent.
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
public class ForwardingTest {
    @Test
    public void measuredValuesReachThePairedDisplayUntilTheTargetIsCleared() {
        Session s = new Session(1).connect();
        s.phone.menu("action2_settings");
        s.phone.tap("textViewSV19");
        s.phone.tap("textViewAV00");
        s.phone.allow(); // Bluetooth on
        s.phone.tap("textViewAV00");
        // The bonded display fills row 0 in addDevice's format: the name, a newline, then the
        // address.
        assertEquals("SmartDisplay\n00:1A:7D:DA:71:13", s.text("listViewDevices", 0));
        s.phone.pick("listViewDevices", 0);
        assertEquals("SmartDisplay", s.text("textViewAV00"));
        assertTrue(s.display.isLinked());
        assertTrue(MainActivity._isConnected2);
        s.phone.tap("tvSendto");
        s.phone.tap("buttonAOK");
        s.phone.tap("buttonSOK");

        s.phone.tap("drawView1");
        s.phone.load(1, 100);
        s.phone.waitSeconds(0.5);
        assertEquals("100.0", s.display.shown(1));
        // Besides showing the value, the display received a message holding "<" plus the value.
        assertTrue(s.display.received().contains("<100.0"));

        // None clears the target: the link is dropped and nothing more is sent.
        s.phone.menu("action2_settings");
        s.phone.tap("textViewSV19");
        s.phone.tap("textViewAV00");
        s.phone.tap("buttonConnectNone");
        // An empty returned address shows as "none".
        assertEquals("none", s.text("textViewAV00"));
        s.phone.tap("buttonAOK");
        s.phone.tap("buttonSOK");
        assertFalse(s.display.isLinked());
        assertFalse(MainActivity._isConnected2);
        // The message count is taken before the new run and must stay unchanged after it.
        int before = s.display.received().size();
        s.phone.tap("drawView1");
        s.phone.waitSeconds(0.5);
        assertEquals(before, s.display.received().size());
    }
}
