/*
 * Screen metrics are saved synchronously in onCreate, before any later screen can read them.
 * Migration and the user check run in one background task, so the user list is read only after
 * migration has finished. The chosen screen is started on the UI thread and the splash then
 * finishes, so Back does not return to it.
 */
package com.talvalia.emayecgmonitor.view;

import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;

import com.talvalia.emayecgmonitor.base.BaseActivity;
import com.talvalia.emayecgmonitor.model.AppPreference;
import com.talvalia.emayecgmonitor.repository.EmRepository;
import com.talvalia.emayecgmonitor.utils.AppHandler;
import com.talvalia.emayecgmonitor.utils.OldVersionDataMigrate;

/**
 * Launcher: saves the screen size, moves the old version's data over off the UI thread, then
 * opens the first-user screen when no user exists, else the home screen.
 */
public class SplashActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DisplayMetrics dm = getResources().getDisplayMetrics();
        AppPreference.saveScreenWidthNum(this, dm.widthPixels);
        AppPreference.saveScreenHeightNum(this, dm.heightPixels);
        AppHandler.postBackground(new Runnable() {
            @Override
            public void run() {
                new OldVersionDataMigrate(SplashActivity.this).dataMigrate();
                // Counted after migration, so users brought over from the old data count; an empty
                // table leads to AddFirstUserActivity.
                final boolean noUser = new EmRepository(SplashActivity.this).allUser().isEmpty();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        startActivity(new Intent(SplashActivity.this, noUser ? AddFirstUserActivity.class : HomeActivity.class));
                        finish();
                    }
                });
            }
        });
    }
}
