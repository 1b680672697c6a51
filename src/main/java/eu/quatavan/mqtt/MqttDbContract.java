/*
 * Defines a one-table SQLite store of received MQTT messages and a helper that creates the table
 * and inserts, looks up, deletes and updates rows. Lookups use the message's own id column,
 * separate from the _ID row key; MqttIntentService relies on this to spot a message it has already
 * processed. Each helper method opens the database itself through getWritableDatabase or
 * getReadableDatabase. The caller closes the helper and any returned cursor.
 */
package eu.quatavan.mqtt;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

public class MqttDbContract {

    /**
     * Private constructor: the class only holds constants and nested types.
     */
    private MqttDbContract() {
    }


    /* Inner class that defines the table contents */
    public static class MessageEntry implements BaseColumns {
        public static final String TABLE_NAME = "message";
        /**
         * Holds the id from MqttMessage.getId(), distinct from the _ID row key inherited from
         * BaseColumns.
         */
        public static final String COLUMN_NAME_ID = "id";
        public static final String COLUMN_NAME_TOPIC = "topic";
        public static final String COLUMN_NAME_BODY = "body";
    }


    /**
     * _ID is an INTEGER PRIMARY KEY, so SQLite fills it with the rowid. The id column has no
     * uniqueness constraint, so duplicates are only kept out by callers checking find() first.
     */
    private static final String SQL_CREATE_ENTRIES =
            "CREATE TABLE " + MessageEntry.TABLE_NAME + " (" +
                    MessageEntry._ID + " INTEGER PRIMARY KEY," +
                    MessageEntry.COLUMN_NAME_ID + " INTEGER," +
                    MessageEntry.COLUMN_NAME_TOPIC + " TEXT," +
                    MessageEntry.COLUMN_NAME_BODY + " TEXT " +
                    ")";

    private static final String SQL_DELETE_ENTRIES =
            "DROP TABLE IF EXISTS " + MessageEntry.TABLE_NAME;

    public static class MqttDbHelper extends SQLiteOpenHelper {
        // If you change the database schema, you must increment the database version.
        public static final int DATABASE_VERSION = 1;
        public static final String DATABASE_NAME = "MqttMessage.db";

        public MqttDbHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        /**
         * SQLiteOpenHelper calls this the first time the database file is created; it builds the
         * message table.
         */
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(SQL_CREATE_ENTRIES);
        }

        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
        public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }

        /**
         * Stores the payload string as the body and returns the new rowid, or -1 if the insert
         * failed, as SQLiteDatabase.insert does.
         */
        public long save(MqttMessage message) {
            ContentValues values = new ContentValues();
            values.put(MqttDbContract.MessageEntry.COLUMN_NAME_ID, message.getId());
            values.put(MqttDbContract.MessageEntry.COLUMN_NAME_TOPIC, message.getTopic());
            values.put(MqttDbContract.MessageEntry.COLUMN_NAME_BODY, message.getPayload());
            SQLiteDatabase db = getWritableDatabase();
            return db.insert(MqttDbContract.MessageEntry.TABLE_NAME, null, values);
        }

        /**
         * Returns every row whose id column equals the given id, unsorted, and the caller must
         * close the cursor. A count of 0 means the id has not been stored.
         */
        public Cursor find(int id) {
            String[] projection = {
                    MqttDbContract.MessageEntry._ID,
                    MqttDbContract.MessageEntry.COLUMN_NAME_ID,
                    MqttDbContract.MessageEntry.COLUMN_NAME_TOPIC,
                    MqttDbContract.MessageEntry.COLUMN_NAME_BODY
            };
            String selection = MqttDbContract.MessageEntry.COLUMN_NAME_ID + " = ?";
            // The id is bound as an argument rather than spliced into the SQL text.
            String[] selectionArgs = {String.valueOf(id)};

            SQLiteDatabase db = getReadableDatabase();
            return db.query(
                    MqttDbContract.MessageEntry.TABLE_NAME,   // The table to query
                    projection,             // The array of columns to return (pass null to get all)
                    selection,              // The columns for the WHERE clause
                    selectionArgs,          // The values for the WHERE clause
                    null,                   // don't group the rows
                    null,                   // don't filter by row groups
                    null               // The sort order
            );
        }

        /**
         * Removes rows whose id column matches and returns how many were removed. An integer's
         * text has no LIKE wildcards, so the match is on that exact text.
         */
        public int delete(int id) {
            SQLiteDatabase db = getWritableDatabase();
// Define 'where' part of query.
            String selection = MqttDbContract.MessageEntry.COLUMN_NAME_ID + " LIKE ?";
// Specify arguments in placeholder order.
            String[] selectionArgs = {String.valueOf(id)};
// Issue SQL statement.
            return db.delete(MqttDbContract.MessageEntry.TABLE_NAME, selection, selectionArgs);
        }

        /**
         * Rewrites topic and body on every row with that id and returns the number of rows
         * changed; the id column itself stays as it is.
         */
        public int update(int id, String topic, String body) {
            SQLiteDatabase db = getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put(MqttDbContract.MessageEntry.COLUMN_NAME_TOPIC, topic);
            values.put(MqttDbContract.MessageEntry.COLUMN_NAME_BODY, body);

// Which row to update, based on the id
            String selection = MqttDbContract.MessageEntry.COLUMN_NAME_ID + " LIKE ?";
            String[] selectionArgs = {String.valueOf(id)};

            return db.update(
                    MqttDbContract.MessageEntry.TABLE_NAME,
                    values,
                    selection,
                    selectionArgs);
        }

    }
}
