package com.talvalia.emayecgmonitor.repository;

import android.content.Context;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;

/**
 * The app's Room database. One instance per application, so one per process; Room opens the file
 * on the first query.
 */
@Database(entities = {EcgInfo.class, User.class}, version = 1, exportSchema = false)
public abstract class AppDatabase extends RoomDatabase {

    private static AppDatabase instance;
    // This is kept so that a different application object builds its own database.
    private static Context instanceContext;

    public abstract EcgInfoDao ecgInfoDao();

    public abstract UserDao userDao();

    // Synchronized, so two threads cannot each build a database.
    public static synchronized AppDatabase getInstance(Context context) {
        Context appContext = context.getApplicationContext();
        // Built again only for another application object, which a process does not get; a host
        // that runs several applications in turn, like a test runner, gets one database each.
        if (instance == null || instanceContext != appContext) {
            // The file name fixes where the data lives. Renaming it starts an empty database.
            instance = Room.databaseBuilder(appContext, AppDatabase.class, "emay_ecg.db").build();
            instanceContext = appContext;
        }
        return instance;
    }
}
