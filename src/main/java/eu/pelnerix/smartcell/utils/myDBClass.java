/*
 * Stores measurement records in a single SQLite table through Android's SQLiteOpenHelper, where
 * every recorded value except the integer id and the ch2selected flag is kept as text. Each access
 * method opens a database through the helper, keeps the handle in the shared db field, runs its
 * statement and in most cases closes the handle before returning, so callers work with plain
 * values. getRow reads columns by position, so its indices depend on the column order in the
 * create statement. getAllRows and getData instead hand back open cursors that the caller must
 * finish with.
 */
package eu.pelnerix.smartcell.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;

public class myDBClass extends SQLiteOpenHelper {

        /**
         * Overwritten by each access method except getData, so it only ever refers to the most
         * recently opened handle.
         */
        private SQLiteDatabase db;

        final static String DATABASE_TABLE="MEASURES";
        final static String DATABASE_NAME="MEASURES.db";

        /**
         * Raising this number triggers onUpgrade on devices holding an older database, which
         * discards all stored rows.
         */
        private static final int DATABASE_VERSION = 12;

        /**
         * Columns are declared in the order getRow reads them by index: _id is 0, channel is 1,
         * and so on through data2 at 31. trigger is bracketed because it is an SQL keyword, and
         * ch2selected is the only integer column besides _id.
         */
        private static final String TABLE_CREATE =
                "create table MEASURES (_id INTEGER PRIMARY KEY, " +
                        "channel TEXT NOT NULL, " +
                        "cal_date TEXT NOT NULL, " +
                        "set_date TEXT NOT NULL, " +
                        "date TEXT NOT NULL, " +
                        "comment TEXT NOT NULL, " +
                        "mode TEXT NOT NULL, " +
                        "device TEXT NOT NULL, " +
                        "ymax TEXT NOT NULL, " +
                        "ymax2 TEXT NOT NULL, " +
                        "freq TEXT NOT NULL, " +
                        "data_number TEXT NOT NULL, " +
                        "data_number2 TEXT NOT NULL, " +
                        "max1 TEXT NOT NULL, " +
                        "max2 TEXT NOT NULL, " +
                        "unit TEXT NOT NULL, " +
                        "max1_2 TEXT NOT NULL, " +
                        "max2_2 TEXT NOT NULL, " +
                        "unit2 TEXT NOT NULL, " +
                        "dispScale TEXT NOT NULL, " +
                        "ch2selected INTEGER NOT NULL, " +
                        "upper TEXT NOT NULL, " +
                        "lower TEXT NOT NULL, " +
                        "[trigger] TEXT NOT NULL, " +
                        "trigger2 TEXT NOT NULL, " +
                        "lastX TEXT NOT NULL, " +
                        "natR1 TEXT NOT NULL, " +
                        "natR2 TEXT NOT NULL, " +
                        "dispConv TEXT NOT NULL, " +
                        "dispConv2 TEXT NOT NULL, " +
                        "data TEXT NOT NULL, " +
                        "data2 TEXT NOT NULL " +
                        ");";

        private static final String TABLE_DROP_IF_EXISTS="DROP TABLE IF EXISTS " + DATABASE_TABLE;

        public myDBClass(Context context)
        {
            super(context, DATABASE_NAME, null,DATABASE_VERSION);
        }

        /**
         * Runs when the database file is first created; a failed create is only printed, so later
         * queries would then fail on a missing table.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
            try {
                db.execSQL(TABLE_CREATE);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * No migration is done: any version change drops MEASURES with all its rows and rebuilds
         * it empty through onCreate.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            db.execSQL(TABLE_DROP_IF_EXISTS);
            onCreate(db);
        }

        /**
         * Closes only the handle last stored in db, if some method has opened the database.
         */
        @Override
        public void close(){
            if(db!=null){
                db.close();
            }
        }

        /**
         * Inserts one record with each argument mapped to the column of the same name, then closes
         * the handle. The result is the new row id from SQLiteDatabase.insert, which is -1 when
         * the insert fails, or 0 if no database was obtained. Every column is NOT NULL, so a null
         * string argument makes the insert fail.
         */
        public long createRow (String channel, String cal_date, String set_date, String date, String comment, String mode, String device, String ymax, String ymax2,
                               String freq, String data_number, String data_number2, String max1, String max2, String unit, String max1_2, String max2_2, String unit2,
                               String dispScale, Boolean ch2selected, String upper, String lower, String trigger, String trigger2, String lastX, String natR1, String natR2,
                               String dispConv, String dispConv2, String data, String data2){

            db = this.getWritableDatabase();
            if(db==null){
                return 0;
            }

            ContentValues initialValues = new ContentValues();

            initialValues.put("channel", channel);
            initialValues.put("cal_date", cal_date);
            initialValues.put("set_date", set_date);
            initialValues.put("date", date);
            initialValues.put("comment", comment);
            initialValues.put("mode", mode);
            initialValues.put("device", device);
            initialValues.put("ymax", ymax);
            initialValues.put("ymax2", ymax2);
            initialValues.put("freq", freq);
            initialValues.put("data_number", data_number);
            initialValues.put("data_number2", data_number2);
            initialValues.put("max1", max1);
            initialValues.put("max2", max2);
            initialValues.put("unit", unit);
            initialValues.put("max1_2", max1_2);
            initialValues.put("max2_2", max2_2);
            initialValues.put("unit2", unit2);
            initialValues.put("dispScale", dispScale);
            // The Boolean is stored as 1 or 0 in the INTEGER column, which getRow reads back with
            // getInt.
            initialValues.put("ch2selected", ch2selected);
            initialValues.put("upper", upper);
            initialValues.put("lower", lower);
            initialValues.put("trigger", trigger);
            initialValues.put("trigger2", trigger2);
            initialValues.put("lastX", lastX);
            initialValues.put("natR1", natR1);
            initialValues.put("natR2", natR2);
            initialValues.put("dispConv", dispConv);
            initialValues.put("dispConv2", dispConv2);
            initialValues.put("data", data);
            initialValues.put("data2", data2);

            long result =  db.insert(DATABASE_TABLE, null, initialValues);
            db.close();
            return result;
        }

        /**
         * Looks up the record whose _id equals pos and copies it into ContentValues keyed by
         * column name, with _id returned as a string. When no record matches, the result is an
         * empty object rather than null, so callers must check for missing keys.
         */
        public ContentValues getRow(long pos) {

            db = this.getReadableDatabase();
            if(db==null){
                return null;
            }
            ContentValues row = new ContentValues();

            Cursor cursor = db.rawQuery("SELECT * FROM "+DATABASE_TABLE+" WHERE _id = ?", new String[] { String.valueOf(pos) });
            // These indices must follow TABLE_CREATE's column order, since SELECT * returns
            // columns in declaration order; adding or reordering a column means shifting the
            // numbers here.
            if(cursor.moveToNext()) {
                row.put("_id", cursor.getString(0));
                row.put("channel", cursor.getString(1));
                row.put("cal_date", cursor.getString(2));
                row.put("set_date", cursor.getString(3));
                row.put("date", cursor.getString(4));
                row.put("comment", cursor.getString(5));
                row.put("mode",    cursor.getString(6));
                row.put("device", cursor.getString(7));
                row.put("ymax", cursor.getString(8));
                row.put("ymax2", cursor.getString(9));
                row.put("freq", cursor.getString(10));
                row.put("data_number", cursor.getString(11));
                row.put("data_number2", cursor.getString(12));
                row.put("max1", cursor.getString(13));
                row.put("max2", cursor.getString(14));
                row.put("unit", cursor.getString(15));
                row.put("max1_2", cursor.getString(16));
                row.put("max2_2", cursor.getString(17));
                row.put("unit2", cursor.getString(18));
                row.put("dispScale", cursor.getString(19));
                row.put("ch2selected", cursor.getInt(20));
                row.put("upper", cursor.getString(21));
                row.put("lower", cursor.getString(22));
                row.put("trigger", cursor.getString(23));
                row.put("trigger2", cursor.getString(24));
                row.put("lastX", cursor.getString(25));
                row.put("natR1", cursor.getString(26));
                row.put("natR2", cursor.getString(27));
                row.put("dispConv", cursor.getString(28));
                row.put("dispConv2", cursor.getString(29));
                row.put("data", cursor.getString(30));
                row.put("data2", cursor.getString(31));

            }
            cursor.close();
            db.close();


            return row;
        }



        /**
         * Deletes the record with that _id and echoes rowIndex back whether or not any row
         * matched, so the return value does not signal success; the handle stays in db until
         * close() is called.
         */
        public long deleteRow(long rowIndex) {

            db = this.getWritableDatabase();
            if(db==null){
                return 0;
            }
            String[] whereArgs = { String.valueOf(rowIndex) };
            db.delete(DATABASE_TABLE, "_id=?", whereArgs);

            return rowIndex;
        }


        /**
         * Removes every row, then VACUUM rebuilds the file to release the freed space; VACUUM
         * cannot run inside a transaction, so this must not be called from within one.
         */
        public void deleteAll() {
            db = this.getWritableDatabase();
            if(db==null){
                return;
            }
            db.execSQL("delete from "+ DATABASE_TABLE);
            db.execSQL("vacuum");
            db.close();
        }

        /**
         * Reports whether a record with that _id exists by counting the rows the lookup returns.
         */
        public boolean rowExists(long rowIndex) {
            db = this.getReadableDatabase();
            Cursor cursor = db.rawQuery("SELECT * FROM "+DATABASE_TABLE+" WHERE _id = ?", new String[] { String.valueOf(rowIndex) });
            if (cursor.getCount() <= 0) {
                db.close();
                cursor.close();
                return false;
            }else{
                db.close();
                cursor.close();
                return true;
            }
        }

        public boolean isTableEmpty() {
            db = this.getReadableDatabase();
            // COUNT(*) always yields exactly one row, so moveToFirst succeeds even on an empty
            // table and getInt(0) is the row count.
            Cursor c=db.rawQuery("SELECT count(*) FROM "+DATABASE_TABLE, null);
            c.moveToFirst();
            if(c.getInt(0)>0){
                db.close();
                c.close();
                return false;
            }
            else{
                db.close();
                c.close();
                return true;
            }
        }

        /**
         * Returns the largest _id, or 0 when nothing can be read. On an empty table MAX still
         * yields one row holding NULL, so the getCount check passes and the value comes from
         * getInt on that NULL.
         */
        public int getLastId() {

            db=this.getReadableDatabase();
            if(db==null){
                return 0;
            }

            String query ="SELECT MAX(_id) AS _id FROM "+DATABASE_TABLE;

            Cursor c = db.rawQuery(query, null);
            int result=0;
            // Read errors are printed and swallowed, leaving result at 0, so 0 is both the
            // empty-table and the failure answer.
            try{
                if(c.getCount()>0){
                    c.moveToFirst();
                    result=c.getInt(0);
                }
            }catch(Exception e){
                System.out.println(e.getMessage());
            }
            c.close();
            db.close();
            return result;
        }

    /**
     * Works like getLastId but with MIN, giving the smallest remaining _id; the empty-table and
     * error cases behave the same way.
     */
    public int getFirstId() {

        db=this.getReadableDatabase();
        if(db==null){
            return 0;
        }

        String query ="SELECT MIN(_id) AS _id FROM "+DATABASE_TABLE;

        Cursor c = db.rawQuery(query, null);
        int result=0;
        try{
            if(c.getCount()>0){
                c.moveToFirst();
                result=c.getInt(0);
            }
        }catch(Exception e){
            System.out.println(e.getMessage());
        }
        c.close();
        db.close();
        return result;
    }

        /**
         * Returns a cursor over every record, or null if the query throws. The database is left
         * open because the cursor still reads from it, so the caller must close the cursor and
         * later call close().
         */
        Cursor getAllRows() {
            db = this.getReadableDatabase();
            Cursor c = null;
            try {
                c = db.rawQuery("SELECT * FROM " + DATABASE_TABLE, new String[]{});
            } catch (SQLException e) {
                Log.e("Exception on query", e.toString());
            }
            return c;
        }

        /**
         * Runs any SQL string and returns a two-element list: index 0 holds the result cursor
         * positioned on its first row, or null when the query returns no rows or fails; index 1
         * holds a one-column cursor with "Success" or the exception message. The handle here is
         * local and never stored in db, so close() does not reach it.
         */
        ArrayList<Cursor> getData(String query){
            //get writable database
            SQLiteDatabase  sqlDB = this.getWritableDatabase();
            // Readers of the message cursor must look up this exact column name.
            String[] columns = new String[] { "mesage" };
            //an array list of cursor to save two cursors one has results from the query
            //other cursor stores error message if any errors are triggered
            ArrayList<Cursor> cursors = new ArrayList<>(2);
            MatrixCursor messageCursor= new MatrixCursor(columns);
            // Both slots are pre-filled with null so that set(0) and set(1) below hit valid
            // indices.
            cursors.add(null);
            cursors.add(null);

            try{
                //execute the query results will be save in Cursor c
                Cursor c = sqlDB.rawQuery(query, null);
                //add value to messageCursor
                messageCursor.addRow(new Object[] { "Success" });
                cursors.set(1,messageCursor);
                if (null != c && c.getCount() > 0) {
                    cursors.set(0,c);
                    c.moveToFirst();
                    return cursors ;
                }
                // An empty result is closed here and slot 0 stays null, so callers cannot tell an
                // empty SELECT from a statement that returns no result set.
                if (null != c) c.close();
                return cursors;
            } catch(SQLException sqlEx){
                Log.d("printing exception", sqlEx.getMessage());
                //if any exceptions are triggered save the error message to cursor an return the arraylist
                messageCursor.addRow(new Object[] { ""+sqlEx.getMessage() });
                cursors.set(1,messageCursor);
                return cursors;
            } catch(Exception ex){
                Log.d("printing exception", ex.getMessage());
                //if any exceptions are triggered save the error message to cursor an return the arraylist
                messageCursor.addRow(new Object[] { ""+ex.getMessage() });
                cursors.set(1,messageCursor);
                return cursors;
            }
        }

}
