/*
 * Opens the decimal editor for the trigger and the whole-number editor for textViewSV15 from
 * Settings. It checks the value shown, that an empty entry keeps the old value, and that too large
 * a whole number is capped at 120.
 */
package eu.pelnerix.smartcell;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ValueEditorsTest {
    @Test
    public void theEditorsShowTheValueAndTheCallerRefusesWhatItChecks() {
        Session s = new Session(1).connect();
        s.phone.menu("action2_settings");
        s.phone.tap("textViewSV05");
        assertEquals("itemfActivity", s.activity());
        assertEquals("Trigger 1", s.text("textViewIC1"));
        assertEquals("5", s.text("editTextIC1"));
        assertEquals("N", s.text("textViewICU"));
        s.phone.type("editTextIC1", "");
        s.phone.tap("buttonICok");
        assertEquals("5", s.text("textViewSV05")); // empty: kept
        s.edit("textViewSV05", "7.5");
        assertEquals("7.5", s.text("textViewSV05"));

        s.phone.tap("textViewSV15");
        assertEquals("itemiActivity", s.activity());
        assertEquals("30", s.text("editTextIS1"));
        s.phone.type("editTextIS1", "");
        s.phone.tap("buttonISok");
        assertEquals("30", s.text("textViewSV15")); // empty: kept
        s.edit("textViewSV15", "500");
        assertEquals("120", s.text("textViewSV15")); // too large: capped, with a warning
        s.phone.tap("buttonSOK");
        // The cell's 1800 shows as 30, and the capped 120 goes out as 7200, a factor of 60 between
        // field and cell; the trigger goes out as typed.
        assertEquals("7200", s.cell.get("|OT"));
        assertEquals("7.5", s.cell.get("<Tr"));
    }
}
