package com.ralnevan.ww.android.network.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.os.Build;

import com.ralnevan.global.android.util.MLog;

/**
 * Responsible for persisting requests in a SQL database.
 */
public class RequestDatabaseHelper extends SQLiteOpenHelper {
    /**
     * Upper bound on the running character total one merge pass reads before it stops and
     * re-queries, so a single cursor window stays below this many characters.
     */
    private final static int SAFE_MAX_CURSOR_SIZE = 786432;//Cursor size limited to 786432
    private final static int DATABASE_VERSION = 1;
    private final static String REQUESTS_TABLE_NAME = "requests";
    public final static String DELIMITER = "\r\n";
    private final static String REQUESTS_TABLE_CREATE =
                "CREATE TABLE " + REQUESTS_TABLE_NAME + " (id INTEGER PRIMARY KEY AUTOINCREMENT, priority INTEGER, type TEXT, payload TEXT);";
    private final static String REQUESTS_TABLE_INIT =
                "CREATE INDEX idx1 ON " + REQUESTS_TABLE_NAME + "(id, priority);";
    /**
     * Records whose payload is shorter than this are merge candidates, and a merged record is
     * written out once its accumulated payload exceeds it.
     */
    public static final int MAX_SIZE = 32768;

    private SQLiteDatabase database;
    private int offset = 0;
    SQLiteStatement updateStatement;
    /**
     * \@param context the context to use to open or create the database.
     */
    public RequestDatabaseHelper(Context context) {
        super(context, REQUESTS_TABLE_NAME, null, DATABASE_VERSION);
        // Compiling needs an open database, so the constructor opens one (creating the table
        // through onCreate on first use) and closes it again at once.
        updateStatement = getDatabase().compileStatement("UPDATE " + REQUESTS_TABLE_NAME + " SET payload=payload||? WHERE type=? AND length(payload) < ?");
        getDatabase().close();
    }

    /*
     * Merges the small records whose type matches potentiallyAlteredType into
     * larger records, if there are at least two of them.
     */
    public synchronized boolean updateIfNecessary(String potentiallyAlteredType) {
        // Row limit for each merge query; every outer pass reads at most 512 candidate rows.
        int rowLimit = 512;

        int i;
        SQLiteDatabase db = getDatabase();
        try {
            db.beginTransaction();
            boolean allUpdated = false;

            while (!allUpdated) {
                // Each pass re-queries, because the rows read in the previous pass have been
                // deleted and replaced by merged rows that may still be below MAX_SIZE.
                Cursor result = db.query(REQUESTS_TABLE_NAME, new String[]{"id, priority, payload"}, "length(payload) < " + MAX_SIZE + " AND type=?", new String[]{potentiallyAlteredType}, null, null, "id" + " ASC LIMIT " + rowLimit);
                try {
                    i=0;
                    // Fewer than two small rows of this type leave nothing to merge, which ends
                    // the outer loop.
                    if (result.getCount() < 2) {
                        allUpdated = true;
                        break;
                    }

                    String oldPayload = "";
                    int oldPriority;
                    int oldId;
                    int numRemoved;
                    boolean mustInsert = result.moveToNext();
                    while(mustInsert) {
                        oldId = result.getInt(0);
                        oldPriority = result.getInt(1);
                        // Each source row is deleted before its payload is appended, so on success
                        // every payload ends up in exactly one merged row inside the transaction.
                        numRemoved = db.delete(REQUESTS_TABLE_NAME, "id=" + oldId, new String[0]);
                        if (numRemoved != 1) {
                            MLog.e("RequestDatabaseHelper", "Couldn't remove id " + oldId);
                        } else {
                            MLog.i("RequestDatabaseHelper", "Removed id: " + oldId);
                        }

                        // Each merged payload is a sequence of source payloads, each followed by
                        // DELIMITER.
                        oldPayload += (result.getString(2) + DELIMITER);
                        mustInsert = result.moveToNext();

                        // i grows by the whole accumulated length after every row, not by the
                        // row's own length, so it rises faster than the real byte count. For
                        // example, three 10-character rows add 10, 20 and 30, giving 60.
                        i += oldPayload.length();

                        // The buffer is flushed once it passes MAX_SIZE or the cursor is
                        // exhausted. The merged row keeps the priority of the last source row it
                        // read.
                        if (oldPayload.length() > MAX_SIZE || !mustInsert) {
                            ContentValues mergedValues = new ContentValues();
                            mergedValues.put("priority", oldPriority);
                            mergedValues.put("type", potentiallyAlteredType);
                            mergedValues.put("payload", oldPayload);
                            long mergedId = db.insert(REQUESTS_TABLE_NAME, null, mergedValues);
                            MLog.i("RequestDatabaseHelper", "Inserted id: " + mergedId);
                            oldPayload = "";

                            // Stops reading this cursor early. The outer loop then queries again,
                            // and the rows it did not read are still present.
                            if(i >= SAFE_MAX_CURSOR_SIZE){
                                mustInsert = false;
                                break;
                            }

                        }
                    }
                } finally {
                    result.close();
                }

            }

            db.setTransactionSuccessful();
            // This can only return true, because the outer loop exits only after allUpdated has
            // been set.
            return allUpdated;
        } finally {
            db.endTransaction();
            db.close();
        }
    }

    @Override
    synchronized public void onCreate(SQLiteDatabase database) {
        database.execSQL(REQUESTS_TABLE_CREATE);
        database.execSQL(REQUESTS_TABLE_INIT);
    }

    @Override
    synchronized public void onUpgrade(SQLiteDatabase database,
            int oldVersion, int newVersion) {

    }

    /**
     * Gets the record with the highest priority in the persisted store and
     * returns it. The oldest records with the same priority will be returned
     * with precedence..
     * @return a RequestRecord to be processed
     */
    synchronized public RequestRecord getHighestPriorityRecord() {
        this.offset = 0;
        // Lower priority values sort first, and within a priority the smallest id (the oldest row)
        // comes first. The offset is reset so that getNextHighestPriorityRecord continues from
        // this row.
        Cursor result = getDatabase().query(REQUESTS_TABLE_NAME, new String[]{"id, priority, type, payload"}, null, null, null, null, "priority" + " ASC, id ASC", "1");
        try{
            // On an empty table moveToNext fails, and getInt then throws
            // CursorIndexOutOfBoundsException, which is turned into a null return.
            result.moveToNext();
            int id = result.getInt(0);
            int priority = result.getInt(1);
            String type = result.getString(2);
            String payload = result.getString(3);

            return new RequestRecord(id, priority, type, payload);
        }
        catch(CursorIndexOutOfBoundsException e)
        {
            return null;
        }
        finally {
            result.close();
            getDatabase().close();
        }
    }

    synchronized public RequestRecord getNextHighestPriorityRecord() {

        // The offset only moves forward, in the same order as getHighestPriorityRecord. Rows
        // deleted between calls shift the remaining rows, so a row can be skipped.
        this.offset ++;
        Cursor result = getDatabase().query(REQUESTS_TABLE_NAME, new String[]{"id, priority, type, payload"}, null, null, null, null, "priority" + " ASC, id ASC LIMIT " + this.offset + ", 1");
        try{
            result.moveToNext();
            int id = result.getInt(0);
            int priority = result.getInt(1);
            String type = result.getString(2);
            String payload = result.getString(3);

            return new RequestRecord(id, priority, type, payload);
        }
        catch(CursorIndexOutOfBoundsException e)
        {
            return null;
        }
        finally {
            result.close();
            getDatabase().close();
        }
    }

    /**
     * Writes a record to the persisted store.
     * @param record the record to persist
     * @return the id of the inserted row, or -1 on failure
     */
    synchronized public int putRecord(RequestRecord record) {
        ContentValues values = new ContentValues();
        values.put("priority", record.getPriority());
        values.put("type", record.getType());
        values.put("payload", record.getSerializedPayload());
        Long id = (long) -1;
        try {
            id = getDatabase().insert(REQUESTS_TABLE_NAME, null, values);
            if (id < 0) {
                MLog.e("RequestDatabaseHelper", "Failed to put record");
            }
            // A failed insert stores -1 as the id of the record.
            record.setId((int) id.longValue());
            return id.intValue();
       } finally {
           getDatabase().close();
       }
    }

    /**
     * Appends a payload to the oldest record of the given type that is still smaller
     * than the given size, or inserts a new record if none was changed.
     * @param messageType the type field of the record
     * @param messagePayload the payload to append or insert
     * @param maxPayloadLength only records whose payload is shorter than this are appended to
     * @return 1 if a record was appended to, otherwise the id of the inserted row
     */
    synchronized public int appendToOrInsertRecordPayload(String messageType,
        String messagePayload,
        int maxPayloadLength)
    {
        // The statement is compiled again on each call because the database is closed at the end
        // of every call.
        this.updateStatement = getDatabase().compileStatement("UPDATE " + REQUESTS_TABLE_NAME + " SET payload=payload||? WHERE id=(SELECT id FROM " + REQUESTS_TABLE_NAME + " WHERE type=? AND length(payload) < ? ORDER BY id ASC LIMIT 1)");
        try {
            this.updateStatement.bindString(1, messagePayload);
            this.updateStatement.bindString(2, messageType);
            this.updateStatement.bindLong(3, maxPayloadLength);
            this.updateStatement.execute();

            // total_changes() counts every change made on this connection since it was opened, not
            // only this UPDATE. The opened-per-call connection keeps that count close to this one
            // update.
            Cursor result = getDatabase().rawQuery("SELECT total_changes()", null);
            try {
                if(!result.moveToNext() || result.getInt(0) <= 0){
                    ContentValues values = new ContentValues();
                    values.put("type", messageType);
                    values.put("payload", messagePayload);
                    long recordId = getDatabase().insert(REQUESTS_TABLE_NAME, null, values);
                    // The inserted row gets no priority value, so its priority column is NULL.
                    return (int)recordId;
                } else {
                    // A return of 1 cannot be told apart from a freshly inserted row whose id is
                    // 1.
                    return 1;
                }
            } finally {
               result.close();
           }
       } finally {
           this.updateStatement.close();
           getDatabase().close();
       }
    }

    /**
     * Removes a record from the persisted store.
     * @param record the record to remove
     */
    synchronized public void deleteRecord(RequestRecord record) {
        deleteRecord(record.getId());
    }

    synchronized public void deleteRecord(int id) {
        getDatabase().delete(REQUESTS_TABLE_NAME, "id=?", new String[] {String.valueOf(id)});
        getDatabase().close();
    }

    /*
     * Clear all records in database
     */
    synchronized public void clearDatabase() {
        getDatabase().delete(REQUESTS_TABLE_NAME, null, null);
        try {
            // After all rows are deleted, the file is compacted and the AUTOINCREMENT counter is
            // reset, so new ids start again from 1.
            getDatabase().execSQL("vacuum");
            getDatabase().execSQL("UPDATE sqlite_sequence SET seq=0 WHERE name='"+REQUESTS_TABLE_NAME+"'");
        } finally {
            getDatabase().close();
        }
    }

    /*
     * Only creates a new database if necessary
     */
    synchronized private SQLiteDatabase getDatabase() {
        // The database is reopened lazily, because nearly every method closes it when it finishes.
        if (database == null || !database.isOpen()) {
            database = getWritableDatabase();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) { // Android level 11 supports the Write-Ahead logging journal
                Cursor journal = database.rawQuery("PRAGMA journal_mode = WAL", null);
                try {
                    journal.moveToFirst();
                } finally {
                    journal.close();
                }
            } else {
                database.execSQL("PRAGMA synchronous = 0");
            }
        }
        return database;
    }
}
