/*
 * Calibration tests through Session. The check screen opens from the menu, and each PIN entered
 * there leads to a different screen. The tests assert both what the screens show and the keys the
 * cell receives, such as "{P1", "{CV" and "<R0". Expected counts follow from the class comment's
 * cell, 100 + 60 × load in N. The helpers build on each other: check opens the check screen, pin
 * types and confirms, and open combines the two with the Calib button.
 */
package eu.pelnerix.smartcell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The check screen, the calibrations and the factory setup, on a cell with zero 100 counts and 60 counts/N. */
@RunWith(RobolectricTestRunner.class)
public class CalibrationTest {
    /**
     * USER opens CalibActivity, MANUAL opens the manual points screen and FACTORY opens
     * FactoryActivity. A long tap on a channel's start button asks for a PIN again, and only
     * FACTORY opens Calibration1VActivity there.
     */
    static final String USER = "10562348", MANUAL = "84326501", FACTORY = "10293856";

    /** Connected, on the check screen (menu Calibration). */
    private static Session check() {
        Session s = new Session(1).connect();
        s.phone.menu("action5_calibration");
        return s;
    }

    /** The PIN screen is open: types the PIN and confirms it. */
    private static void pin(Session s, String pin) {
        s.phone.type("editTextIS1", pin);
        s.phone.tap("buttonISok");
    }

    /**
     * Ends on the screen the PIN leads to; a wrong PIN would leave it on CheckActivity.
     */
    private static Session open(String pin) {
        Session s = check();
        s.phone.tap("buttonHCalib");
        pin(s, pin);
        return s;
    }

    @Test
    public void checkScreenShowsTheCellsDatesAndLiveCountsAndTares() {
        Session s = check();
        assertEquals("500 N", s.text("textViewHV01"));
        assertEquals("2026.01.15. 09:30:00", s.text("textViewLastCheckV"));
        s.phone.load(1, 10);
        s.phone.waitSeconds(1);
        // A load of 10 N gives 100 + 10 × 60 = 700 counts.
        assertEquals("700", s.text("textViewHV03"));
        s.phone.tap("buttonHTare");
        s.phone.waitSeconds(1);
        // The tare is the counts above zero, 700 - 100 = 600.
        assertEquals("600.0", s.cell.get("<Ta"));
    }

    @Test
    public void checkRangeIsShownInTheCalibrationUnit() {
        Session s = new Session(2).connect();
        s.phone.menu("action5_calibration");
        s.phone.tap("textViewHT01");
        s.phone.tap("buttonHCalib");
        pin(s, USER);
        s.phone.pick("spinnerCV203", 2);
        s.phone.back();
        // The 500 N range shown in lbs is 500 × 0.2248 ≈ 112.4.
        assertEquals("112.4 lbs", s.text("textViewHU01"));
    }

    @Test
    public void userCalibrationSetsTheScaleTheMainScreenMeasuresBy() {
        Session s = open(USER);
        s.edit("textViewCV05", "1500");
        s.phone.tap("textViewCV05"); // the nominal shown again is edited in place
        // Turns the shown "1,500" into "1,600", which is sent as 1600.0 and displayed again with
        // grouping.
        s.phone.type("editTextIC1", s.text("editTextIC1").replace("15", "16"));
        s.phone.tap("buttonICok");
        assertEquals("1600.0", s.cell.get("{CV"));
        assertEquals("1,600", s.text("textViewCV05"));
        s.phone.tap("textViewCV05");
        s.phone.type("editTextIC1", "200");
        s.phone.tap("buttonICok");
        // A real 100 N load is declared as 200 N. The loaded point is 100 + 100 × 60 = 6100 counts
        // and the unloaded point is 100. The main screen then reads 200.0 at the same load.
        s.phone.load(1, 100); // the user's reference weight, said to be 200 N
        s.phone.tap("buttonCStartCh1");
        s.phone.waitSeconds(1);
        s.phone.tap("buttonOk");
        s.phone.load(1, 0);
        s.phone.waitSeconds(1);
        s.phone.tap("buttonOk");
        s.phone.tap("buttonSave");
        assertEquals("6100", s.cell.get("{P1"));
        assertEquals("100", s.cell.get("{P0"));
        assertEquals("200.0", s.cell.get("{CV"));
        s.phone.back();
        s.phone.back();
        s.phone.tap("drawView1");
        s.phone.load(1, 100);
        s.phone.waitSeconds(1);
        assertEquals("200.0", s.text("textViewMV06"));
    }

    @Test
    public void mvPerVCalibrationTakesTheLoadedAndTheZeroPoint() {
        Session s = open(USER);
        s.phone.load(1, 100);
        // A long tap asks for a PIN again; FACTORY opens the mV/V screen, as the following
        // assertion confirms.
        s.phone.longTap("buttonCStartCh1");
        pin(s, FACTORY);
        assertEquals("Calibration1VActivity", s.activity());
        s.phone.tap("tVCV10");
        s.phone.type("editTextIC1", "2");
        s.phone.tap("buttonICok");
        s.phone.waitSeconds(1);
        s.phone.tap("buttonOk");
        s.phone.load(1, 0);
        s.phone.waitSeconds(1);
        s.phone.tap("buttonOk");
        assertEquals("100", s.cell.get("{M0"));
        assertEquals("2.0", s.cell.get("{MV"));
        // The gain is 2 mV/V over 6100 - 100 = 6000 counts.
        assertEquals(2f / 6000, Float.parseFloat(s.cell.get("{MG")), 1e-9);
    }

    @Test
    public void manualCalibrationSendsTheEditedPointsAsCounts() {
        Session s = open(MANUAL);
        assertEquals("3.6001", s.text("textViewCMV1")); // 15100 counts at 4194.304 counts per mV/V
        s.phone.tap("textViewCMV1");
        s.phone.type("editTextIC1", "3");
        s.phone.tap("buttonICok");
        s.phone.tap("buttonCStart");
        // 3 × 4194.304 = 12582.9, sent as 12582, so the value is truncated, not rounded.
        assertEquals("12582", s.cell.get("{P1"));
        assertEquals("CheckActivity", s.activity());
    }

    @Test
    public void factorySetsTwoChannelsAndTheMainScreenMeasuresBothAfterReconnecting() {
        Session s = open(FACTORY);
        assertEquals("SLC-500", s.text("textViewSV32"));
        assertEquals("100234", s.text("textViewSV05"));
        s.phone.tap("textViewSV01"); // the cell's name
        s.phone.type("editTextIS1", "Bench");
        s.phone.tap("buttonISok");
        s.phone.pick("spinnerSV33", 1);
        s.phone.tap("textViewSV46");
        s.phone.type("editTextIC1", "300");
        s.phone.tap("buttonICok");
        s.phone.tap("buttonSOK");
        // The cell's name is sent as the typed name, the model and the serial joined by hyphens.
        assertEquals("Bench-SLC-500-100234", s.cell.get("|N0"));
        assertEquals("100234", s.cell.get("|Sn"));
        assertEquals("2", s.cell.get("|CN"));
        // The channel-2 range uses the ">" prefix, while channel 1 uses "<" (see "<R0").
        assertEquals("300.0", s.cell.get(">R0"));
        s.phone.back();
        s.phone.menu("action1_disconnect");
        s.phone.dialog("positive");
        s.phone.menu("action1_connect");
        s.phone.allow();
        s.phone.tap("drawView1");
        s.phone.load(2, 50);
        s.phone.waitSeconds(1);
        // After reconnecting, the second channel reads its own 50 N load.
        assertEquals(50f, Float.parseFloat(s.text("textViewMV206")), 0.01);
        s.phone.menu("action2_settings");
        s.phone.tap("textViewSV01");
        // The device list shows the new composed name in the first row.
        assertEquals("Bench-SLC-500-100234", s.text("listViewDevices", 0).split("\n")[0]);
    }

    @Test
    public void theScreenShownAgainGetsTheSamplesBack() {
        Session s = open(USER);
        s.phone.back();
        s.phone.load(1, 10);
        s.phone.waitSeconds(1);
        // Going back to the check screen shows live counts again: 700 at 10 N.
        assertEquals("700", s.text("textViewHV03"));
    }

    @Test
    public void wrongPinsAndAZeroRangeAreRefused() {
        Session s = check();
        s.phone.screen();
        s.phone.tap("buttonHCalib");
        pin(s, "1111");
        // A wrong PIN keeps the check screen open and shows a toast.
        assertEquals("CheckActivity", s.activity());
        assertTrue(s.phone.screen().contains("toast \"Wrong PIN\""));
        s.phone.tap("buttonHCalib");
        pin(s, USER);
        s.phone.longTap("buttonCStartCh1");
        // The user PIN is refused for the mV/V screen, so CalibActivity stays.
        pin(s, USER);
        assertEquals("CalibActivity", s.activity());
        assertTrue(s.phone.screen().contains("toast \"Wrong PIN\""));
        s.phone.back();
        s.phone.tap("buttonHCalib");
        pin(s, FACTORY);
        s.phone.tap("textViewSV36");
        s.phone.type("editTextIC1", "0");
        s.phone.tap("buttonICok");
        s.phone.tap("buttonSOK");
        assertEquals("FactoryActivity", s.activity());
        assertTrue(s.phone.screen().contains("toast \"Check the range\""));
        // A zero range is rejected: the screen stays open and the cell keeps 500.0.
        assertEquals("500.0", s.cell.get("<R0"));
    }

    @Test
    public void factoryOkLeftUntouchedKeepsTheCellsChannelsAndGain() {
        Session s = new Session(2).connect();
        s.phone.menu("action5_calibration");
        s.phone.tap("buttonHCalib");
        pin(s, FACTORY);
        // Pressing OK without touching anything resends the cell's channel count and its gain of
        // 128.
        s.phone.tap("buttonSOK");
        assertEquals("2", s.cell.get("|CN"));
        assertEquals("128", s.cell.get("<PG"));
    }

    @Test
    public void aNominalWithMoreThanThreeDecimalsIsKeptByAnUntouchedOk() {
        Session s = open(USER);
        s.edit("textViewCV05", "12.3456");
        s.phone.tap("textViewCV05");
        s.phone.tap("buttonICok");
        // An untouched OK sends all four decimals, not the shortened display.
        assertEquals("12.3456", s.cell.get("{CV"));
    }

    @Test
    public void userCalibrationKeepsACapturedPointOverAScreenLock() {
        Session s = open(USER);
        s.phone.load(1, 100);
        s.phone.tap("buttonCStartCh1");
        s.phone.waitSeconds(1);
        s.phone.tap("buttonOk");
        // A point captured before the screen lock is still used by Save.
        s.phone.lockScreen();
        s.phone.load(1, 0);
        s.phone.waitSeconds(1);
        s.phone.tap("buttonOk");
        s.phone.tap("buttonSave");
        assertEquals("6100", s.cell.get("{P1"));
    }

    @Test
    public void userCalibrationOkBeforeAnAverageKeepsTheStoredPoint() {
        Session s = open(USER);
        s.phone.load(1, 100);
        s.phone.tap("buttonCStartCh1");
        s.phone.waitSeconds(1);
        s.phone.tap("buttonOk");
        s.phone.load(1, 0);
        // The stored zero point, 100, is kept when no new average has arrived yet.
        s.phone.tap("buttonOk"); // before the unloaded cell's first average
        s.phone.tap("buttonSave");
        assertEquals("100", s.cell.get("{P0"));
    }

    @Test
    public void mvPerVCalibrationUsesTheStoredVoltageWhenNotEditedAgain() {
        Session s = open(USER);
        s.phone.longTap("buttonCStartCh1");
        pin(s, FACTORY);
        // The voltage entered on an earlier visit is reused on the later visit.
        s.edit("tVCV10", "2");
        s.phone.back();
        s.phone.load(1, 100);
        s.phone.longTap("buttonCStartCh1");
        pin(s, FACTORY);
        s.phone.waitSeconds(1);
        s.phone.tap("buttonOk");
        s.phone.load(1, 0);
        s.phone.waitSeconds(1);
        s.phone.tap("buttonOk");
        assertEquals("2.0", s.cell.get("{MV"));
        assertEquals(2f / 6000, Float.parseFloat(s.cell.get("{MG")), 1e-9);
    }

    @Test
    public void mvPerVCalibrationWaitsForTheAverages() {
        Session s = open(USER);
        s.phone.longTap("buttonCStartCh1");
        pin(s, FACTORY);
        // Both OK taps come before any average, so the screen stays and the gain is left at 0.0.
        s.phone.tap("buttonOk");
        s.phone.tap("buttonOk");
        assertEquals("Calibration1VActivity", s.activity());
        assertEquals("0.0", s.cell.get("{MG"));
    }

    @Test
    public void manualCalibrationKeepsTheChangedUnit() {
        Session s = open(MANUAL);
        // Picks lbs; the check screen later shows the range as 112.4 lbs.
        s.phone.pick("spinnerCV03", 2);
        s.phone.back();
        s.phone.back();
        s.phone.menu("action5_calibration");
        s.phone.tap("textViewHT01");
        assertEquals("112.4 lbs", s.text("textViewHV01"));
    }
}
