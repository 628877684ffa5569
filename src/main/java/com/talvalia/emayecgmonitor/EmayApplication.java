/*
 * Holds the running Application in a static field and hands out one Firestore client, created on
 * first request.
 */
package com.talvalia.emayecgmonitor;

import android.app.Application;

import com.google.firebase.firestore.FirebaseFirestore;

public class EmayApplication extends Application {

    public static EmayApplication instance = null;
    private static FirebaseFirestore db;

    @Override
    public void onCreate() {
        super.onCreate();
        // Until the platform runs onCreate, getInstance returns null.
        instance = this;
    }

    public static EmayApplication getInstance() {
        return instance;
    }

    public FirebaseFirestore getDb() {
        if(db==null)
            db = FirebaseFirestore.getInstance();
        return db;
    }
}
