/*
 * Checks that the OK button in Settings sends the chosen values to the cell and that the main
 * screen then measures by them. It also checks that a unit chosen for one channel leaves the other
 * channel alone, and that Back saves only right after connecting. The stub cell records every
 * write, so its get and taken show what the app sent.
 */
package eu.pelnerix.smartcell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SetupTest {
    @Test
    public void okSendsTheSettingsAndTheMainScreenMeasuresByThem() {
        Session s = new Session(1).connect();
        s.phone.menu("action2_settings");
        s.phone.pick("spinnerSV03", 1); // Single Peak
        s.phone.pick("spinnerSV04", 1); // kp
        s.phone.pick("spinnerSV12", 5); // 100 Hz
        s.edit("textViewSV05", "2"); // trigger, kp
        s.edit("textViewSV07", "5"); // high limit, kp
        s.phone.tap("buttonSOK");

        assertEquals("1", s.cell.get("|TM"));
        assertEquals("5", s.cell.get("|SR"));
        assertEquals("kp", s.cell.get("<U1"));
        // Values set in kp reach the cell in newtons: 2 kp × 9.80665 ≈ 19.6 N and 5 kp ≈ 49.0 N.
        assertEquals(2 * 9.80665, Float.parseFloat(s.cell.get("<Tr")), 0.01);
        assertEquals(5 * 9.80665, Float.parseFloat(s.cell.get("<Hi")), 0.01);
        assertEquals("Single Peak", s.text("textViewMODE"));
        assertEquals("kp", s.text("textViewMU1"));

        s.phone.tap("drawView1");
        // 10 N is about 1.02 kp, under the 2 kp trigger, so the maximum stays 0.00. 100 N is about
        // 10.20 kp, past both the trigger and the 5 kp high limit, so the field turns red.
        s.phone.load(1, 10); // 1.02 kp: under the trigger
        s.phone.waitSeconds(0.5);
        assertEquals("0.00", s.text("textViewMV04"));
        s.phone.load(1, 100); // 10.2 kp: the peak starts, over the high limit
        s.phone.waitSeconds(0.5);
        assertEquals("10.20", s.text("textViewMV04"));
        assertEquals(Color.RED, s.background("textViewMV04"));
        s.phone.load(1, 0);
        s.phone.waitSeconds(0.5);
        assertEquals("Stop", s.text("tvID"));
    }

    @Test
    public void aUnitPickedForChannelOneLeavesChannelTwo() {
        Session s = new Session(2).connect();
        // taken() empties the stub's record, so this holds only what connecting wrote, and no
        // sample rate may be in it.
        String taken = s.cell.taken().toString();
        assertFalse(taken, taken.contains("|SR"));
        s.phone.menu("action2_settings");
        s.phone.pick("spinnerSV204", 5); // mV/V
        s.edit("textViewSV205", "0.2");
        s.phone.tap("buttonSOK");
        assertEquals("mV/V", s.cell.get(">U1"));
        String trigger2 = s.cell.get(">Tr");
        // Clears the record so that the next taken() holds only what the second OK wrote.
        s.cell.taken();
        s.phone.menu("action2_settings");
        s.phone.pick("spinnerSV04", 1); // kp
        s.phone.tap("buttonSOK");
        taken = s.cell.taken().toString();
        assertEquals("kp", s.cell.get("<U1"));
        assertEquals("mV/V", s.cell.get(">U1"));
        assertEquals(trigger2, s.cell.get(">Tr"));
        assertFalse(taken, taken.contains("|SR"));
    }

    @Test
    public void backAfterConnectingSavesWithoutItDiscards() {
        Session s = new Session(1).pickCell();
        // pickCell leaves Settings open after connecting, and Back there stores the mode. Back
        // after reopening Settings discards the new pick and keeps Double Peaks.
        s.phone.pick("spinnerSV03", 2);
        s.phone.back();
        assertEquals("2", s.cell.get("|TM"));
        assertEquals("Double Peaks", s.text("textViewMODE"));
        s.phone.menu("action2_settings");
        s.phone.pick("spinnerSV03", 3);
        s.phone.back();
        assertEquals("2", s.cell.get("|TM"));
        assertEquals("Double Peaks", s.text("textViewMODE"));
    }
}
