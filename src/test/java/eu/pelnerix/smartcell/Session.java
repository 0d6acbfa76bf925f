package eu.pelnerix.smartcell;

import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import eu.pelnerix.smartcell.stubs.Cell;
import eu.pelnerix.smartcell.stubs.Display;
import eu.pelnerix.smartcell.stubs.Phone;

import org.robolectric.shadows.ShadowToast;

/**
 * The app on a phone with a cell nearby and a display paired, driven the way a user does it.
 */
class Session {
    final Cell cell;
    final Display display = new Display("00:1A:7D:DA:71:13", "SmartDisplay");
    final Phone phone;

    Session(int channels) {
        cell = new Cell("C0:FF:EE:00:00:01", channels);
        phone = new Phone(cell).pair(display);
    }

    /** Answers the start's permission request and connects to the cell through Settings. */
    Session connect() {
        pickCell();
        phone.tap("buttonSOK");
        return this;
    }

    /** Answers the start's permission request and picks the cell in Settings, which stay open. */
    Session pickCell() {
        phone.allow();
        phone.menu("action2_settings");
        phone.tap("textViewSV01");
        phone.allow();
        phone.pick("listViewDevices", 0);
        return this;
    }

    /** Picks the measuring mode in Settings (0 Continuous, 1 Single, 2 Double, 3 Multiple). */
    Session mode(int position) {
        phone.menu("action2_settings");
        phone.pick("spinnerSV03", position);
        phone.tap("buttonSOK");
        return this;
    }

    /** Taps a field that opens a value editor, types the value and confirms it. */
    Session edit(String field, String value) {
        phone.tap(field);
        String editor = activity().equals("itemiActivity") ? "IS" : "IC";
        phone.type("editText" + editor + "1", value);
        phone.tap("button" + editor + "ok");
        return this;
    }

    View view(String id) {
        return phone.top().findViewById(phone.top().getResources().getIdentifier(id, "id", "eu.pelnerix.smartcell"));
    }

    String text(String id) {
        return ((TextView) view(id)).getText().toString();
    }

    /** The text of the last toast, a plain one or the app's own (warn_toast). */
    static String toast() {
        Toast toast = ShadowToast.getLatestToast();
        if (toast.getView() != null)
            return ((TextView) toast.getView().findViewById(R.id.textViewT1)).getText().toString();
        return ShadowToast.getTextOfLatestToast();
    }

    /** An item of a list, as it is shown. */
    String text(String list, int position) {
        return String.valueOf(((AdapterView<?>) view(list)).getAdapter().getItem(position));
    }

    int background(String id) {
        return ((ColorDrawable) view(id).getBackground()).getColor();
    }

    String activity() {
        return phone.top().getClass().getSimpleName();
    }
}
