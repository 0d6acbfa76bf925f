/*
 * Writes every row of the MEASURES table, read through myDBClass.getAllRows, as nested XML-style
 * markup to either a file path or an open file descriptor. Both entry points wrap an output stream
 * in an Exporter, and export() then writes the database start tag, the table with one row element
 * per cursor row and one col element per column, then the closing tags, and closes the stream.
 */
package eu.pelnerix.smartcell.utils;

import android.app.Activity;
import android.database.Cursor;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class DatabaseDump extends Activity {
    /**
     * Set by each exportData call and read by export() and exportTable(); it owns the stream they
     * write to.
     */
    private Exporter mExporter;
    private myDBClass mDb;

    public DatabaseDump(myDBClass database){
            mDb = database;
    }

    /**
     * Returns false when the file could not be made or written, so nothing was exported.
     */
    public boolean exportData(String exportPath) {

        // Cleared first so the null check below catches a failed open instead of reusing an
        // exporter from an earlier call.
        mExporter = null;
        File dbFile = new File(exportPath);
        boolean fileExists = dbFile.exists();
        boolean deleted = false;
        boolean created = false;

        // An existing file is deleted and recreated so the dump starts empty instead of appending.
        // A failed delete or create is logged, and nothing is exported.
        if (fileExists) {
            deleted = dbFile.delete();
        } else {

            // For a new path the file is created and opened here. An IOException leaves mExporter
            // null, which the check below reports.
            try { created =dbFile.createNewFile();
                FileOutputStream fileos =new FileOutputStream(dbFile);
                BufferedOutputStream bufferos= new BufferedOutputStream(fileos);
                mExporter = new Exporter(bufferos);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        if (deleted) {

            try {  created = dbFile.createNewFile();
                FileOutputStream fileos =new FileOutputStream(dbFile);
                BufferedOutputStream bufferos= new BufferedOutputStream(fileos);
                mExporter = new Exporter(bufferos);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // A failed delete leaves both deleted and created false, so that case also returns false
        // here.
        if(!created || mExporter == null)
        {
            Log.d("FileCreate","Fail ");
            return false;
        }

        return export();
    }


    /**
     * A write failure inside export() is only logged. Only IOExceptions from opening the stream or
     * closing the descriptor reach the caller.
     */
    public void exportData(ParcelFileDescriptor documentFd) throws IOException {
        FileOutputStream fileos = new FileOutputStream(documentFd.getFileDescriptor());
        BufferedOutputStream bufferos= new BufferedOutputStream(fileos);
        mExporter = new Exporter(bufferos);
        export();
        documentFd.close();
    }


    private boolean export() {

        try {

            // The markup order is the database start, the table with its rows, then the database
            // end. The names written are fixed strings, not taken from mDb.
            mExporter.startDbExport("MEASURES.db");

            Cursor c = mDb.getAllRows();
            c.moveToFirst();
            c.close();
            exportTable( "MEASURES");

            mExporter.endDbExport();
            mExporter.close();
            return true;

        } catch (IOException e) {
            // The stream is still closed on failure so the file handle is released. An error
            // during that close is ignored because the first error is already logged.
            e.printStackTrace();
            try { mExporter.close(); } catch (IOException ignored) { }
        }
        return false;
    }


    private void exportTable(String table) throws IOException {
        mExporter.startTable(table);

        // This cursor supplies the rows and is closed after the loop.
        Cursor mCur = mDb.getAllRows();

        int cols = mCur.getColumnCount();

        mCur.moveToFirst();

        // The loop ends when moveToNext steps past the last row and the position equals the count.
        while (mCur.getPosition() < mCur.getCount()) {
            mExporter.startRow();

            for(int i=0; i<cols; i++ ) {
                String columnName = mCur.getColumnName(i);
                if (columnName.equals("diagram")){
                    // skips the diagram column
                    continue;
                }
                // The value is escaped by addColumn, while the column name is written as it is.
                String colValue = mCur.getString(i);
                mExporter.addColumn(columnName,colValue);
            }
            mExporter.endRow();
            mCur.moveToNext();
        }
        mCur.close();
        mExporter.endTable();
    }


    /**
     * Writes markup fragments straight to the buffered stream using String.getBytes() with the
     * platform default charset. It keeps no record of open elements, so callers must pair each
     * start call with its end call.
     */
    class Exporter {
        private final static String START_TABLE = "<table name='";

        private final static String  START_DB = "<export-database name='";

        private final static String CLOSING_WITH_TICK = "'>";

        private final static String END_TABLE = "</table>";

        private final static String END_ROW = "</row>";

        private final static String START_ROW = "<row>";

        private final static String START_COL = "<col name='";

        private final static String END_COL = "</col>";

        private final static String END_DB = "</export-database>";

        private BufferedOutputStream mbufferos;

        Exporter(BufferedOutputStream streamwrite){
            mbufferos = streamwrite;
        }


        void close() throws IOException {
            if (mbufferos != null) {
                mbufferos.close();
            }
        }
        void startDbExport(String dbName) throws IOException{
            String stg = START_DB + dbName + CLOSING_WITH_TICK;
            mbufferos.write(stg.getBytes());
        }

        void endDbExport() throws IOException {
            mbufferos.write(END_DB.getBytes());
        }



        void startTable(String tableName) throws IOException{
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
            // Example: name time with value 3<4 is written as <col name='time'>3&lt;4</col>.
            String stg = START_COL + name + CLOSING_WITH_TICK + escapeXml(val) + END_COL;
            mbufferos.write(stg.getBytes());
        }

        // escapes markup characters so stored values cannot break the XML structure
        private String escapeXml(String text) {
            if (text == null)
                return null;
            // & is replaced first; otherwise the &lt;, &gt; and &apos; just produced would become
            // &amp;lt; and so on.
            return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("'", "&apos;");
        }

    }
}
