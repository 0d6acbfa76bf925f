/*
 * Dumps every row from the database's getAllRows() cursor into an XML-style file: one
 * export-database element holding one table named MEASURES. Each row becomes a row element with
 * one col element per column, except "diagram". The inner Exporter writes the tags straight to a
 * buffered file stream. exportData opens the file, writes the database start tag, the table and
 * the end tag, then closes the stream.
 */
package eu.pelnerix.smartcell;

import android.app.Activity;
import android.database.Cursor;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

class DatabaseDump extends Activity {
    private myDBClass mDb;
    private Exporter mExporter;

    public DatabaseDump(myDBClass db) {
        mDb = db;
    }

    /**
     * An existing file at destXml is deleted and created again, so each export replaces the old
     * content. Nothing is exported when the file cannot be made.
     */
    public void exportData(String destXml) {
        // Reset so that, if neither branch below opens the file, the null check further down skips
        // the export.
        mExporter = null;
        boolean deleted = false, created = false;
        File myFile = new File(destXml);
        // An existing file is only deleted here and is recreated in the branch below. A missing
        // file is created and opened right away.
        if(myFile.exists()) deleted = myFile.delete(); else {
            try {
                created = myFile.createNewFile();
                FileOutputStream fOut = new FileOutputStream(myFile);
                BufferedOutputStream bos = new BufferedOutputStream(fOut);
                mExporter = new Exporter(bos);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        if(deleted)
            try {
                created = myFile.createNewFile();
                FileOutputStream fOut = new FileOutputStream(myFile);
                BufferedOutputStream bos = new BufferedOutputStream(fOut);
                mExporter = new Exporter(bos);
            } catch (IOException e1) {
                e1.printStackTrace();
            }

        if(!(deleted&&created)) Log.d("FileCreate", "Fail ");
        // No stream was opened, so there is nothing to write.
        if(mExporter == null) return;

        try {
            mExporter.startDbExport("MEASURES.db");
            Cursor cur = mDb.getAllRows();

            cur.moveToFirst();
            cur.close();
            String tableName = "MEASURES";

            if (!tableName.equals("android_metadata") && !tableName.equals("sqlite_sequence")) exportTable(tableName);
            mExporter.endDbExport();
            mExporter.close();
        } catch (IOException e) {
            e.printStackTrace();
            // Closing releases the file even after a write error; a failure in close itself is
            // ignored.
            try { mExporter.close(); } catch (IOException ignored) { }
        }
    }

    /**
     * Writes the table start tag, one row element per cursor row, then the end tag. With no rows,
     * only the two table tags are written.
     */
    private void exportTable(String tableName) throws IOException {
        mExporter.startTable(tableName);
        Cursor cur = mDb.getAllRows();
        int numcols = cur.getColumnCount();
        cur.moveToFirst();
        // moveToNext past the last row leaves the position equal to the count, which ends the
        // loop.
        while (cur.getPosition() < cur.getCount()) {
            mExporter.startRow();
            String name;
            String val;
            for (int idx = 0; idx < numcols; idx++) {
                name = cur.getColumnName(idx);
                // The diagram column is left out of every row.
                if(name.equals("diagram")) continue;
                // A SQL NULL comes back as a null String, and string concatenation in addColumn
                // writes it as the text null.
                val = cur.getString(idx);
                mExporter.addColumn(name, val);
            }
            mExporter.endRow();
            cur.moveToNext();
        }
        cur.close();
        mExporter.endTable();
    }

    /**
     * Writes each tag as soon as it is called, with no separators between elements, so callers
     * must pair every start with its end, in order.
     */
    class Exporter {
        private BufferedOutputStream mbufferos;

        private static final String START_DB = "<export-database name='";
        private static final String START_TABLE = "<table name='";
        private static final String START_ROW = "<row>";
        private static final String START_COL = "<col name='";
        private static final String CLOSING_WITH_TICK = "'>";
        private static final String END_COL = "</col>";
        private static final String END_ROW = "</row>";
        private static final String END_TABLE = "</table>";
        private static final String END_DB = "</export-database>";

        Exporter(BufferedOutputStream bos) {
            mbufferos = bos;
        }

        /**
         * Closing the buffered stream flushes the bytes it still holds to the file; without it the
         * end of the export can be lost.
         */
        void close() throws IOException {
            if (mbufferos != null) {
                mbufferos.close();
            }
        }

        void startDbExport(String dbName) throws IOException {
            // With "MEASURES.db" this writes <export-database name='MEASURES.db'>.
            String stg = START_DB + dbName + CLOSING_WITH_TICK;
            mbufferos.write(stg.getBytes());
        }

        void endDbExport() throws IOException {
            mbufferos.write(END_DB.getBytes());
        }

        void startTable(String tableName) throws IOException {
            String stg = START_TABLE + tableName + CLOSING_WITH_TICK;
            mbufferos.write(stg.getBytes());
        }

        void endTable() throws IOException {
            mbufferos.write(END_TABLE.getBytes());
        }

        void startRow() throws IOException {
            mbufferos.write(START_ROW.getBytes());
        }

        void endRow() throws IOException {
            mbufferos.write(END_ROW.getBytes());
        }

        void addColumn(String name, String val) throws IOException {
            // For example, name id and val 7 give <col name='id'>7</col>.
            String stg = START_COL + name + CLOSING_WITH_TICK + val + END_COL;
            mbufferos.write(stg.getBytes());
        }
    }
}
