package eu.pelnerix.smartcell.utils;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;

import eu.pelnerix.smartcell.R;

/**
 * Runs an SQL query typed by the user on the measures database and shows the result rows, or the
 * message getData returns.
 */
public class AndroidDatabaseManager extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_database_manager);

        final myDBClass db = new myDBClass(this);
        final EditText editTextDB = findViewById(R.id.editTextDB);
        final Button buttonDBRun = findViewById(R.id.buttonDBRun);
        final TextView textViewDB = findViewById(R.id.textViewDB);

        buttonDBRun.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ArrayList<Cursor> cursors = db.getData(editTextDB.getText().toString());
                Cursor c = cursors.get(0);
                Cursor message = cursors.get(1);
                StringBuilder text = new StringBuilder();
                if (c != null) {
                    // Column names, then one line per row. getData leaves c on its first row.
                    text.append(TextUtils.join(" | ", c.getColumnNames())).append('\n');
                    do {
                        for (int i = 0; i < c.getColumnCount(); i++) {
                            if (i > 0) text.append(" | ");
                            text.append(c.getString(i));
                        }
                        text.append('\n');
                    } while (c.moveToNext());
                    c.close();
                } else {
                    // "Success" for a query without rows, otherwise the error message.
                    message.moveToFirst();
                    text.append(message.getString(0));
                }
                message.close();
                textViewDB.setText(text);
            }
        });
    }
}
