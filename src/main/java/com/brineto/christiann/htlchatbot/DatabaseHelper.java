package com.brineto.christiann.htlchatbot;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Local table of saved files: file path -> description. Callers make a new helper for each use,
 * so each call closes the database again.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "files.db";
    private static final int DATABASE_VERSION = 1;
    private static final String TABLE_NAME = "files";
    private static final String COL_PATH = "path";
    private static final String COL_DESCRIPT = "descript";

    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE_NAME + " (" + COL_PATH + " TEXT PRIMARY KEY, " + COL_DESCRIPT + " TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        onCreate(db);
    }

    /**
     * Stores the description of a file; a second entry for the same path replaces the first.
     */
    public void insertData(String path, String descript) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put(COL_PATH, path);
        contentValues.put(COL_DESCRIPT, descript);
        db.insertWithOnConflict(TABLE_NAME, null, contentValues, SQLiteDatabase.CONFLICT_REPLACE);
        close();
    }

    /**
     * The description stored for the path, null if there is none.
     */
    public String getDescriptofKey(String path) {
        SQLiteDatabase db = getReadableDatabase();
        String descript = null;
        Cursor cursor = db.query(TABLE_NAME, new String[]{COL_DESCRIPT}, COL_PATH + " = ?", new String[]{path}, null, null, null);
        if (cursor.moveToFirst()) {
            descript = cursor.getString(0);
        }
        cursor.close();
        close();
        return descript;
    }
}
