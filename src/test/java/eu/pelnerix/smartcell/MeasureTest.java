/*
 * Drives the measuring screen against the stub cell: each measuring mode, two channels, limits,
 * overload, tare, status toasts and power-off. Each test connects a Session through Settings,
 * starts and stops by tapping the graph and sets loads on the stub. It then waits so the stub's 20
 * ms ticks deliver samples before reading text views and backgrounds. textViewMV06 shows the
 * current value and textViewMV04 the maximum.
 */
package eu.pelnerix.smartcell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.ColorDrawable;

import com.jjoe64.graphview.GraphView;

import eu.pelnerix.smartcell.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToneGenerator;

@RunWith(RobolectricTestRunner.class)
public class MeasureTest {

    /**
     * Gives one second of samples at the set load; the stub's default rate code 4 streams 50 a
     * second.
     */
    private static void hold(Session s, int channel, float load) {
        s.phone.load(channel, load);
        s.phone.waitSeconds(1);
    }

    @Test
    public void continuousFollowsTheLoadAndDrawsIt() {
        Session s = new Session(1).connect();
        s.phone.tap("drawView1");
        assertEquals("Run", s.text("tvID"));
        hold(s, 1, 100);
        assertEquals("100.0", s.text("textViewMV06"));
        hold(s, 1, 50);
        assertEquals("50.0", s.text("textViewMV06"));
        assertEquals("100.0", s.text("textViewMV04"));
        // The two held seconds must also reach the graph, whose first series has to pass 50 on x.
        assertTrue(((GraphView) s.view("drawView1")).getSeries().get(0).getHighestValueX() > 50);
        s.phone.tap("drawView1");
        assertEquals("Stop", s.text("tvID"));
    }

    @Test
    public void theCellsOwnButtonStartsAndStops() {
        Session s = new Session(1).connect();
        // The stub starts out running, so the first press stops it and the second starts it again,
        // each reported to the app on RX. The load is set first so samples flow as soon as it
        // runs.
        s.phone.load(1, 100);
        s.cell.pressButton();
        s.cell.pressButton();
        s.phone.waitSeconds(1);
        assertEquals("Run", s.text("tvID"));
        assertEquals("100.0", s.text("textViewMV06"));
        s.cell.pressButton();
        s.phone.waitSeconds(1);
        assertEquals("Stop", s.text("tvID"));
    }

    @Test
    public void singlePeakHoldsThePeakAfterTheLoadDrops() {
        Session s = new Session(1).connect().mode(1);
        s.phone.tap("drawView1");
        // 150 N passes the stub's default 5 N trigger and the drop to zero ends the peak, so
        // single-peak mode stops by itself, holding 150.
        hold(s, 1, 150);
        hold(s, 1, 0);
        assertEquals("Stop", s.text("tvID"));
        assertEquals("150.0", s.text("textViewMV04"));
    }

    @Test
    public void doublePeaksTakesTwoPeaks() {
        Session s = new Session(1).connect().mode(2);
        s.phone.tap("drawView1");
        hold(s, 1, 100);
        hold(s, 1, 0);
        assertEquals("Wait", s.text("tvID"));
        hold(s, 1, 80);
        hold(s, 1, 0);
        assertEquals("Stop", s.text("tvID"));
        assertEquals("100.0", s.text("textViewMV04"));
        assertEquals("80.0", s.text("textViewMV05"));
    }

    @Test
    public void multiplePeaksKeepsTheHighest() {
        Session s = new Session(1).connect().mode(3);
        s.phone.tap("drawView1");
        hold(s, 1, 100);
        hold(s, 1, 0);
        hold(s, 1, 120);
        hold(s, 1, 0);
        hold(s, 1, 90);
        hold(s, 1, 0);
        // After three peaks the maximum is the highest of them, 120 from the second, not the last
        // one.
        assertEquals("Peak 2", s.text("tvID"));
        assertEquals("120.0", s.text("textViewMV04"));
    }

    @Test
    public void twoChannelsShowBothLoads() {
        Session s = new Session(2).connect();
        s.phone.tap("drawView1");
        // Channel 2 gets its load before the hold, so both channels stream during the same second;
        // the MV2xx views are channel 2's current value and maximum.
        s.phone.load(2, 200);
        hold(s, 1, 100);
        assertEquals("100.0", s.text("textViewMV06"));
        assertEquals("200.0", s.text("textViewMV206"));
        assertEquals("200.0", s.text("textViewMV204"));
    }

    @Test
    public void limitsColourTheMaximumAndSoundTheAlarm() {
        Session s = new Session(1).connect();
        // Sets the high limit (textViewSV07) to 150 and the low limit (textViewSV08) to 50, turns
        // the alarm on with tvAlarm, then confirms Settings.
        s.phone.menu("action2_settings");
        s.phone.tap("textViewSV07");
        s.phone.type("editTextIC1", "150");
        s.phone.tap("buttonICok");
        s.phone.tap("textViewSV08");
        s.phone.type("editTextIC1", "50");
        s.phone.tap("buttonICok");
        s.phone.tap("tvAlarm");
        s.phone.tap("buttonSOK");
        s.phone.tap("drawView1");
        // 30 is under the low limit, 100 lies between the limits (green, no tone), and 200 is over
        // the high limit (red, plus a tone in the shadowed ToneGenerator).
        hold(s, 1, 30);
        assertEquals(MainActivity.lowLimitColor, s.background("textViewMV04"));
        hold(s, 1, 100);
        assertEquals(0xFF00D800, s.background("textViewMV04"));
        assertTrue(ShadowToneGenerator.getPlayedTones().isEmpty());
        hold(s, 1, 200);
        assertEquals(0xFFFF0000, s.background("textViewMV04"));
        assertFalse(ShadowToneGenerator.getPlayedTones().isEmpty());
    }

    @Test
    public void overloadShowsTheBanner() {
        Session s = new Session(1).connect();
        s.phone.tap("drawView1");
        // 600 N is past the stub's 500 N range, and its raw count 100 + 60 × 600 = 36100 is
        // clamped to 32767; the banner clears once the load is back at 100.
        hold(s, 1, 600);
        assertEquals(0xFFFF0000, s.background("tvC"));
        hold(s, 1, 100);
        assertEquals(0, s.background("tvC"));
    }

    @Test
    public void tareZeroesTheValueAndIsSentToTheCell() {
        Session s = new Session(1).connect();
        hold(s, 1, 20);
        s.phone.tap("btnTare");
        s.phone.waitSeconds(1);
        // The tare reaches the cell as 1200.0, the stub's 60 counts per newton times the 20 N
        // load. 120 N after taring then reads 100.
        assertEquals("1200.0", s.cell.get("<Ta"));
        s.phone.tap("drawView1");
        hold(s, 1, 120);
        assertEquals("100.0", s.text("textViewMV06"));
    }

    @Test
    public void batteryAndSignalShowTheirToasts() {
        Session s = new Session(1).connect();
        // Ten seconds is one battery report period of the stub (500 ticks of 20 ms). The 87% and
        // -12 come from the stub's |BP value and RSSI.
        s.phone.waitSeconds(10);
        s.phone.menu("action_battery");
        assertEquals("Battery: 87%", Session.toast());
        s.phone.menu("action8_signal");
        assertEquals("-12", Session.toast());
    }

    @Test
    public void turnOffAsksThenTheCellGoesOff() {
        Session s = new Session(1).connect();
        s.phone.menu("action6_off");
        s.phone.dialog("positive");
        // The stub drops the link only in answer to an @!Of:1 write, by echoing it on RX and
        // disconnecting every client; two seconds let that posted work run.
        s.phone.waitSeconds(2);
        assertFalse(s.cell.isLinked());
        assertEquals("Disconnected", s.text("tvID"));
    }

    @Test
    public void tareZeroesTheValueInMvPerVWithoutMvCalibration() {
        Session s = new Session(1).connect();
        s.phone.menu("action2_settings");
        s.phone.pick("spinnerSV04", 5); // mV/V; the cell has no mV/V calibration
        s.phone.tap("buttonSOK");
        hold(s, 1, 20);
        s.phone.tap("btnTare");
        s.phone.waitSeconds(1);
        // Even without mV/V calibration in the stub (MV and MG are 0.0), the tared value reads
        // zero, with four decimals in this unit.
        assertEquals("0.0000", s.text("textViewMV06"));
    }
}
