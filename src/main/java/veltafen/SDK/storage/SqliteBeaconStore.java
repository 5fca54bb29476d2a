/*
 * Implements BeaconStore on the SQLite helper: each public method picks a table name and hands it
 * to one of three private helpers for insert, query or delete. Every helper opens the writable
 * database and closes the helper when it finishes, so calls do not share a connection. Exceptions
 * are printed rather than thrown, so a failed call shows up only as an empty or partial map or as
 * rows left unchanged.
 */
package veltafen.SDK.storage;

import app.db.query.sql.Delete;
import app.db.query.sql.Select;
import app.db.query.sql.SqlStatement;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import veltafen.SDK.util.LockingMap;

import java.util.Collection;
import java.util.List;

public class SqliteBeaconStore extends BeaconDatabaseHelper implements BeaconStore {
    private SqliteBeaconStore(Context context) {
        super(context);
    }

    public static BeaconStore create(Context context) {
        return new SqliteBeaconStore(context);
    }

    @Override
    public void saveScanRecords(Collection<BeaconRecord> beacons) {
        insertRecords(beacons, scanRecordsTable);
    }

    @Override
    public LockingMap<String, BeaconRecord> getScanRecords() {
        // The age 0 is ignored here because queryRecords prunes only the prohibited table.
        return queryRecords(scanRecordsTable, 0L);
    }

    @Override
    public void saveProhibitedRecords(Collection<BeaconRecord> beacons) {
        insertRecords(beacons, prohibitedRecordsTable);
    }

    @Override
    public LockingMap<String, BeaconRecord> getProhibitedRecords(long age) {
        return queryRecords(prohibitedRecordsTable, age);
    }

    @Override
    public void deleteScanRecords(List<Long> ids) {
        deleteRecordsByIds(scanRecordsTable, ids);
    }

    @Override
    public void deleteProhibitedRecords(List<Long> ids) {
        deleteRecordsByIds(prohibitedRecordsTable, ids);
    }

    private LockingMap<String, BeaconRecord> queryRecords(String TableName, long age) {
        // Reading the prohibited set first deletes rows older than the age, so this read also
        // removes data.
        if (TableName.equals(prohibitedRecordsTable))
            deleteRecordsOlderThan(TableName, age);

        SqlStatement statement = Select.select("*").from(TableName);

        Cursor cursor = null;

        LockingMap<String, BeaconRecord> records = new LockingMap<>();
        try {
            cursor = this.getWritableDatabase().rawQuery(statement.toString(), null);
            if (cursor.moveToFirst()) {
                do {
                    BeaconRecord model = new BeaconRecord();
                    model.setMacAddress(cursor.getString(cursor.getColumnIndex(macColumn)));
                    model.setMajor(cursor.getInt(cursor.getColumnIndex(majorColumn)));
                    model.setMinor(cursor.getInt(cursor.getColumnIndex(minorColumn)));
                    model.setUuid(cursor.getString(cursor.getColumnIndex(uuidColumn)));
                    model.setTimeMillis(cursor.getLong(cursor.getColumnIndex(timeStampColumn)));
                    model.setBatteryVoltage(cursor.getDouble(cursor.getColumnIndex(voltageColumn)));
                    model.setRecordId(cursor.getLong(cursor.getColumnIndex(idColumn)));

                    // MAC is unique per table, so each row lands under its own key.
                    records.putSafe(model.getMacAddress(), model);
                } while (cursor.moveToNext());
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
            this.close();
        }

        return records;

    }

    private void insertRecords(Collection<BeaconRecord> records, String TableName) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.beginTransaction();
        try {
            // One ContentValues is reused, but all six keys are put again for every record, so no
            // value carries over from the previous one.
            ContentValues values = new ContentValues();
            for (BeaconRecord record : records) {
                values.put(macColumn, record.getMacAddress());
                values.put(majorColumn, record.getMajor());
                values.put(minorColumn, record.getMinor());
                values.put(timeStampColumn, record.getTimeMillis());
                values.put(uuidColumn, record.getUuid());
                values.put(voltageColumn, record.getBatteryVoltage());

                // CONFLICT_REPLACE deletes any existing row with the same MAC and inserts a new
                // one, so the row gets a fresh ID_PK and ids read earlier no longer match.
                db.insertWithOnConflict(TableName, null, values, SQLiteDatabase.CONFLICT_REPLACE);
            }


            // If any insert throws, this line is skipped and endTransaction rolls back the whole
            // batch.
            db.setTransactionSuccessful();
        } catch (Exception exception) {
            exception.printStackTrace();
        } finally {
            db.endTransaction();
        }

        db.close();
    }

    private void deleteRecordsOlderThan(String TableName, long age) {
        try {

            // Example: age 30000 at time 1000000 deletes rows whose timestamp is below 970000.
            long toCompare = System.currentTimeMillis() - age;

            SqlStatement statement = Delete.from(TableName).where(timeStampColumn).lessThan(toCompare);


            Cursor cursor = this.getWritableDatabase().rawQuery(statement.toString(), null);
            // rawQuery is lazy; reading the count makes the statement run
            cursor.getCount();
            cursor.close();

            this.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void deleteRecordsByIds(String TableName, List<Long> ids) {

        try {
            // List.toString gives [1, 2, 3]; stripping whitespace and brackets leaves 1,2,3 for
            // the IN clause. A null list throws inside the try and is only printed.
            String idsToDelete = ids.toString().replaceAll("[\\s\\[\\]]", "");

            String sql = "delete from " + TableName + " where " + idColumn + " in (" + idsToDelete + ")";

            Cursor cursor = this.getWritableDatabase().rawQuery(sql, null);
            // rawQuery is lazy; reading the count makes the statement run
            cursor.getCount();
            cursor.close();

            this.close();
        } catch (Exception e) {
            e.printStackTrace();
        }


    }

}
