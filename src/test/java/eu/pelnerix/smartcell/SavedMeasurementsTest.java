/*
 * Checks saving, browsing and deleting measurements in the history screen, comment auto-indexing,
 * auto-save after a single peak, XML export to Downloads and the database manager screen. The
 * helpers measureAndSave and comment repeat the user's steps: start and stop by tapping the graph,
 * optionally write a comment, then tap Save. Every assertion reads either a view of the top
 * activity or the latest toast.
 */
package eu.pelnerix.smartcell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.CheckBox;

import eu.pelnerix.smartcell.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class SavedMeasurementsTest {

    /** One measurement with the given load; a comment, if any, is written before Save. */
    private static void measureAndSave(Session s, float load, String comment) {
        // The first tap starts measuring and the second stops it after one second under load, so
        // the saved maximum equals the load.
        s.phone.tap("drawView1");
        s.phone.load(1, load);
        s.phone.waitSeconds(1);
        s.phone.tap("drawView1");
        if (comment != null) comment(s, comment, false, false);
        s.phone.tap("btnSv");
    }

    private static void comment(Session s, String text, boolean keep, boolean autoIndex) {
        s.phone.tap("btnCom");
        s.phone.type("editTextCom1", text);
        // check() toggles the box, so it is tapped only when the current state differs from the
        // wanted one; tapping every time would flip a box that is already right.
        if (((CheckBox) s.view("checkBoxComCheck")).isChecked() != keep) s.phone.check("checkBoxComCheck");
        if (((CheckBox) s.view("checkBoxComAutoI")).isChecked() != autoIndex) s.phone.check("checkBoxComAutoI");
        s.phone.tap("buttonComOk");
    }

    @Test
    public void savedMeasurementsShowInHistoryAndCanBeDeleted() {
        Session s = new Session(1).connect();
        s.phone.menu("action3_history");
        assertEquals("History is empty", Session.toast());
        measureAndSave(s, 100, "first beam");
        assertEquals("Measurement 1 saved", Session.toast());
        measureAndSave(s, 200, "second beam");

        s.phone.menu("action3_history");
        // History opens on the newest entry, and Prev steps to the older one.
        assertEquals("second beam", s.text("textViewHComment"));
        assertEquals("200.0", s.text("textViewHMax1"));
        s.phone.tap("buttonHPrev");
        assertEquals("first beam", s.text("textViewHComment"));
        assertEquals("100.0", s.text("textViewHMax1"));
        // Deleting the shown entry, first beam, leaves the history on the one that remains.
        s.phone.tap("buttonHDelete");
        assertEquals("second beam", s.text("textViewHComment"));
        s.phone.tap("buttonHDeleteAll");
        // Deleting all entries closes the history and returns to the main screen, where opening
        // history again reports it empty.
        assertEquals("MainActivity", s.activity());
        s.phone.menu("action3_history");
        assertEquals("History is empty", Session.toast());
    }

    @Test
    public void keptCommentIsNumberedByAutoIndexing() {
        Session s = new Session(1).connect();
        // The comment is kept across saves and numbered, so two saves without a new comment become
        // beam 1 and beam 2, newest first.
        comment(s, "beam", true, true);
        measureAndSave(s, 100, null);
        measureAndSave(s, 100, null);
        s.phone.menu("action3_history");
        assertEquals("beam 2", s.text("textViewHComment"));
        s.phone.tap("buttonHPrev");
        assertEquals("beam 1", s.text("textViewHComment"));
    }

    @Test
    public void autoSaveStoresAFinishedSinglePeak() {
        Session s = new Session(1).connect();
        s.phone.menu("action2_settings");
        // Position 1 of spinnerSV03 is Single Peak, and checkBoxSV16 turns auto-save on; the peak
        // ends when the load drops to zero, which saves with no Save tap.
        s.phone.pick("spinnerSV03", 1);
        s.phone.check("checkBoxSV16");
        s.phone.tap("buttonSOK");
        s.phone.tap("drawView1");
        s.phone.load(1, 150);
        s.phone.waitSeconds(1);
        s.phone.load(1, 0);
        s.phone.waitSeconds(1);
        assertEquals("Measurement 1 saved", Session.toast());
    }

    @Test
    public void exportWritesTheRowsToDownloads() throws Exception {
        Session s = new Session(1).connect();
        measureAndSave(s, 100, "exported beam");
        s.phone.menu("action4_export");
        assertEquals("History exported to Downloads", Session.toast());
        File downloads = new File(MainActivity.path).getParentFile();
        // Only files named export_*.xml in the folder above MainActivity.path are read, and the
        // last one listed is the one checked.
        File[] exports = downloads.listFiles((dir, name) -> name.startsWith("export_") && name.endsWith(".xml"));
        String xml = new String(Files.readAllBytes(exports[exports.length - 1].toPath()), StandardCharsets.UTF_8);
        assertTrue(xml, xml.contains("<col name='comment'>exported beam</col>"));
        assertTrue(xml.contains("<col name='max1'>100.0</col>"));
    }

    @Test
    public void exportWithoutADownloadsFolderSaysNothingWasExported() {
        Session s = new Session(1).connect();
        measureAndSave(s, 100, null);
        File downloads = new File(MainActivity.path).getParentFile();
        File away = new File(downloads.getPath() + "-away");
        // Renaming the folder away makes the export fail. The finally block puts it back even if
        // the menu call throws, before the toast is checked.
        assertTrue(downloads.renameTo(away));
        try {
            s.phone.menu("action4_export");
        } finally {
            away.renameTo(downloads);
        }
        assertEquals("History not exported", Session.toast());
    }

    @Test
    public void databaseManagerShowsRowsAndErrors() {
        Session s = new Session(1).connect().mode(2);
        measureAndSave(s, 100, "managed beam");
        // textViewMT05 opens the database manager; a valid query prints the stored comment, and a
        // bad column prints SQLite's "no such column" error.
        s.phone.tap("textViewMT05");
        assertEquals("AndroidDatabaseManager", s.activity());
        s.phone.type("editTextDB", "SELECT comment FROM MEASURES");
        s.phone.tap("buttonDBRun");
        assertTrue(s.text("textViewDB"), s.text("textViewDB").contains("managed beam"));
        s.phone.type("editTextDB", "SELECT missing FROM MEASURES");
        s.phone.tap("buttonDBRun");
        assertTrue(s.text("textViewDB"), s.text("textViewDB").contains("no such column"));
    }

    @Test
    public void aMeasurementIsKeptWhenAnotherScreenIsOpenedBeforeSave() {
        Session s = new Session(1).connect();
        s.phone.tap("drawView1");
        s.phone.load(1, 100);
        s.phone.waitSeconds(1);
        s.phone.tap("drawView1");
        // Opening About and coming back before Save must not lose the stopped measurement: history
        // still shows its maximum of 100.
        s.phone.menu("action7_about");
        s.phone.back();
        s.phone.tap("btnSv");
        s.phone.menu("action3_history");
        assertEquals("100.0", s.text("textViewHMax1"));
    }
}
