/*
 * SQLiteOpenHelper for the database the migration code reads, whose only schema is the
 * MAIN_PAGE_BEAN table.
 */
package com.talvalia.emayecgmonitor.utils;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class GreenDaoMigrateHelper extends SQLiteOpenHelper {
    private static final String TAG = "GreenDaoMigrateHelper";
    private Context mContext;

    public GreenDaoMigrateHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
        this.mContext = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Runs only when the database file has no schema yet, so opening a missing file yields an
        // empty table instead of failing queries.
        db.execSQL(PAGE_BEAN);
        Log.i(TAG, "onCreate: db create");
    }

    /**
     * Empty, so raising the version changes nothing in an existing file.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public static final String PAGE_BEAN = "CREATE TABLE MAIN_PAGE_BEAN (_id INTEGER PRIMARY KEY NOT NULL" +
            ",NAME TEXT NOT NULL" +
            ",TIME TEXT NOT NULL" +
            ",HR INTEGER NOT NULL" +
            ",DURATION INTEGER NOT NULL" +
            ",RESULT TEXT" +
            ",REMARK TEXT" +
            ",IS_ADD_REMARK INTEGER NOT NULL" +
            ",IS_DOWNLOAD INTEGER NOT NULL" +
            ",DATA TEXT);";
}
