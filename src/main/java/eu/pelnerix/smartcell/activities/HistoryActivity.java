/*
 * Shows one row of the measures table at a time, selected by _id, and lets the user move through
 * rows and delete them. Ids can have gaps, so previousId and nextId probe one id at a time toward
 * getFirstId or getLastId with rowExists. They return 0 when nothing is found, and every caller
 * treats 0 as "no neighbour". Deleting shows the next surviving row, otherwise the previous one,
 * and closes the screen once the table is empty. showRow copies every column into the views and
 * rebuilds the graph from the JSON sample columns.
 */
package eu.pelnerix.smartcell.activities;

import android.app.Activity;
import android.content.ContentValues;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.jjoe64.graphview.GraphView;
import com.jjoe64.graphview.series.DataPoint;
import com.jjoe64.graphview.series.LineGraphSeries;

import eu.pelnerix.smartcell.R;
import eu.pelnerix.smartcell.utils.myDBClass;

/**
 * Shows one saved measurement of the MEASURES table with its graph, steps to the neighbouring
 * saved rows and deletes rows.
 */
public class HistoryActivity extends Activity {
    private myDBClass db;
    /**
     * Id of the row on screen. The navigation and delete handlers and showRow all read it.
     */
    private long _id;

    private TextView textViewHDate, textViewHComment, textViewHMode, textViewHDevice;
    private TextView textViewHMax1, textViewHMax2, textViewHUnit;
    private TextView textViewHMax1_2, textViewHMax2_2, textViewHUnit2;
    private View layoutHCh2;
    private GraphView graphViewH;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history);

        // With no "_id" extra this defaults to 0.
        db = new myDBClass(this);
        // MainActivity passes the last id, so the newest measurement shows first.
        _id = getIntent().getLongExtra("_id", 0);

        textViewHDate = findViewById(R.id.textViewHDate);
        textViewHComment = findViewById(R.id.textViewHComment);
        textViewHMode = findViewById(R.id.textViewHMode);
        textViewHDevice = findViewById(R.id.textViewHDevice);
        textViewHMax1 = findViewById(R.id.textViewHMax1);
        textViewHMax2 = findViewById(R.id.textViewHMax2);
        textViewHUnit = findViewById(R.id.textViewHUnit);
        layoutHCh2 = findViewById(R.id.layoutHCh2);
        textViewHMax1_2 = findViewById(R.id.textViewHMax1_2);
        textViewHMax2_2 = findViewById(R.id.textViewHMax2_2);
        textViewHUnit2 = findViewById(R.id.textViewHUnit2);
        graphViewH = findViewById(R.id.graphViewH);
        final Button buttonHPrev = findViewById(R.id.buttonHPrev);
        final Button buttonHNext = findViewById(R.id.buttonHNext);
        final Button buttonHDelete = findViewById(R.id.buttonHDelete);
        final Button buttonHDeleteAll = findViewById(R.id.buttonHDeleteAll);

        buttonHPrev.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                long id = previousId();
                // A 0 from previousId means the first row is already shown, so the press leaves
                // the screen unchanged.
                if (id != 0) {
                    _id = id;
                    showRow();
                }
            }
        });

        buttonHNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                long id = nextId();
                if (id != 0) {
                    _id = id;
                    showRow();
                }
            }
        });

        buttonHDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The row is deleted before the emptiness check, so deleting the last remaining
                // row closes the screen instead of trying to show a row that no longer exists.
                db.deleteRow(_id);
                if (db.isTableEmpty()) {
                    finish();
                    return;
                }
                long id = nextId();
                // Prefers the later row. For example, with ids 3, 5 and 8, deleting 8 makes nextId
                // find nothing, and previousId then probes 7, 6 and 5 and returns 5.
                if (id == 0) id = previousId();
                _id = id;
                showRow();
            }
        });

        buttonHDeleteAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing is left to show, so the screen closes right away.
                db.deleteAll();
                finish();
            }
        });

        showRow();
    }

    /**
     * The nearest existing id below the shown one, or 0 when there is none.
     */
    private long previousId() {
        long first = db.getFirstId();
        // Probes downward one id at a time, one database query per probe. For ids 2, 5 and 9 with
        // 9 shown, it checks 8, 7, 6 and 5 and returns 5. If _id is already at or below first, the
        // loop never runs.
        for (long i = _id - 1; i >= first; i--) {
            if (db.rowExists(i)) return i;
        }
        return 0;
    }

    /**
     * The nearest existing id above the shown one, or 0 when there is none.
     */
    private long nextId() {
        long last = db.getLastId();
        // The mirror of previousId: it probes upward to getLastId, one query per id.
        for (long i = _id + 1; i <= last; i++) {
            if (db.rowExists(i)) return i;
        }
        return 0;
    }

    private void showRow() {
        ContentValues row = db.getRow(_id);

        textViewHDate.setText(row.getAsString("date"));
        textViewHComment.setText(row.getAsString("comment"));
        textViewHMode.setText(row.getAsString("mode"));
        textViewHDevice.setText(row.getAsString("device"));
        textViewHMax1.setText(row.getAsString("max1"));
        textViewHMax2.setText(row.getAsString("max2"));
        textViewHUnit.setText(row.getAsString("unit"));

        // The channel column holds the number of channels, as text.
        boolean twoChannels = "2".equals(row.getAsString("channel"));
        // GONE also removes the block from the layout. The second channel's texts are still set
        // below, whatever the channel count.
        layoutHCh2.setVisibility(twoChannels ? View.VISIBLE : View.GONE);
        textViewHMax1_2.setText(row.getAsString("max1_2"));
        textViewHMax2_2.setText(row.getAsString("max2_2"));
        textViewHUnit2.setText(row.getAsString("unit2"));

        // Clears the previous row's curves; otherwise they would stay drawn under the new ones.
        graphViewH.removeAllSeries();
        graphViewH.addSeries(series(row.getAsString("data")));
        if (twoChannels) {
            LineGraphSeries<DataPoint> series2 = series(row.getAsString("data2"));
            // Only the second curve gets a colour; the first keeps the GraphView default.
            series2.setColor(Color.parseColor("#00D800"));
            graphViewH.addSeries(series2);
        }
    }

    /**
     * Builds a series from the JSON list of floats written by MainActivity.save(); x is the sample
     * index. A missing or unreadable list gives an empty series.
     */
    private LineGraphSeries<DataPoint> series(String json) {
        float[] values;
        try {
            // Gson returns null for null input, such as a row with no data2 column value, and that
            // null is replaced by an empty array below. Malformed JSON is caught here.
            values = new Gson().fromJson(json, float[].class);
        } catch (JsonSyntaxException e) {
            values = null;
        }
        if (values == null) values = new float[0];

        DataPoint[] points = new DataPoint[values.length];
        for (int i = 0; i < values.length; i++) {
            // The x value is the sample index. For example, [1.5, 2.0] becomes the points (0, 1.5)
            // and (1, 2.0).
            points[i] = new DataPoint(i, values[i]);
        }
        return new LineGraphSeries<DataPoint>(points);
    }
}
