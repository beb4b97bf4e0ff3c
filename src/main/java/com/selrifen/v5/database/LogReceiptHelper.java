/*
 * Keeps purchase receipts in a local SQLite table and looks them up by signature. getLogReceipt
 * and createLogReceipt each open the database through the helper on demand, so onCreate builds the
 * table on first use.
 */
package com.selrifen.v5.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The local log of purchase receipts.
 */
public class LogReceiptHelper extends SQLiteOpenHelper {
    private static final String TABLE = "log_receipt";

    public LogReceiptHelper(Context context) {
        super(context, "gamota_receipts.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The AUTOINCREMENT id is the only key and signature has no unique constraint, so
        // inserting the same signature twice leaves two rows.
        db.execSQL("CREATE TABLE " + TABLE + " (id INTEGER PRIMARY KEY AUTOINCREMENT, data TEXT, state TEXT,"
                + " target TEXT, signature TEXT, time TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * The receipt with this signature, or an empty receipt when there is none.
     */
    public LogReceipt getLogReceipt(String signature) {
        // Columns are requested in the LogReceipt constructor's argument order, so cursor indexes
        // 0 to 4 map straight to data, state, target, signature and time.
        Cursor cursor = getReadableDatabase().query(TABLE, new String[] {"data", "state", "target", "signature", "time"},
                "signature = ?", new String[] {signature}, null, null, null);
        try {
            // When several rows share the signature, only the first row the cursor returns is
            // used.
            if (cursor.moveToFirst()) {
                return new LogReceipt(cursor.getString(0), cursor.getString(1), cursor.getString(2),
                        cursor.getString(3), cursor.getString(4));
            }
            // A miss returns a receipt of empty strings rather than null, so callers test a field
            // such as getSignature() for emptiness.
            return new LogReceipt("", "", "", "", "");
        } finally {
            // Closing in finally releases the cursor on both the hit and the miss path.
            cursor.close();
        }
    }

    public void createLogReceipt(LogReceipt logReceipt) {
        ContentValues values = new ContentValues();
        values.put("data", logReceipt.getData());
        values.put("state", logReceipt.getState());
        values.put("target", logReceipt.getTarget());
        values.put("signature", logReceipt.getSignature());
        values.put("time", logReceipt.getTime());
        getWritableDatabase().insert(TABLE, null, values);
    }
}
