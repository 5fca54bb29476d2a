/*
 * Creates the SQLite database holding two beacon tables of the same shape, one for scan records
 * and one for prohibited records. The table and column names are public statics that
 * SqliteBeaconStore uses to build its SQL. The unique MAC column allows one row per MAC address in
 * each table.
 */
package veltafen.SDK.storage;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class BeaconDatabaseHelper extends SQLiteOpenHelper {
    /**
     * These names and the version are mutable statics read by the single-argument constructor, so
     * changing them alters which database file opens.
     */
    public static int databaseVersion = 1;
    public static String databaseName = "BeaconHealthRecord";
    public static String scanRecordsTable = "SCAN_RECORDS";
    public static String prohibitedRecordsTable = "PROHIBITED_RECORDS";
    public static String macColumn = "MAC";
    public static String majorColumn = "MAJOR";
    public static String minorColumn = "MINOR";
    public static String uuidColumn = "UUID";
    public static String voltageColumn = "VOLTAGE";
    public static String timeStampColumn = "TIME_STAMP";
    public static String idColumn = "ID_PK";

    private void createBeaconTable(SQLiteDatabase db) {

        String query = "CREATE TABLE " + scanRecordsTable + "(" + idColumn + " INTEGER" + " PRIMARY KEY AUTOINCREMENT NOT NULL UNIQUE," + macColumn + " VARCHAR NOT NULL UNIQUE," + majorColumn + " INTEGER," + minorColumn + " INTEGER," + uuidColumn + " VARCHAR," + voltageColumn + " REAL," + timeStampColumn + " DATETIME" + ")";
        try {
            db.execSQL(query);
        } catch (SQLException ex) {
            // A failure is only printed, so onCreate still goes on to create the second table.
            ex.printStackTrace();
        }
    }

    private void createProhibitedTable(SQLiteDatabase db) {

        // Same layout as the scan table, except the timestamp column is declared INTEGER instead
        // of DATETIME; the store writes millisecond longs into both.
        String query = "CREATE TABLE " + prohibitedRecordsTable + "(" + idColumn + " INTEGER" + " PRIMARY KEY AUTOINCREMENT NOT NULL UNIQUE," + macColumn + " VARCHAR NOT NULL UNIQUE," + majorColumn + " INTEGER," + minorColumn + " INTEGER," + uuidColumn + " VARCHAR," + voltageColumn + " REAL," + timeStampColumn + " INTEGER" + ")";
        try {
            db.execSQL(query);
        } catch (SQLException ex) {
            ex.printStackTrace();
        }
    }

    public BeaconDatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    public BeaconDatabaseHelper(Context context) {
        super(context, databaseName, null, databaseVersion);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        createBeaconTable(db);
        createProhibitedTable(db);
    }

    /**
     * No migration runs when the version rises; existing tables keep their schema.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

}
