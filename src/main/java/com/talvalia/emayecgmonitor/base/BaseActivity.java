package com.talvalia.emayecgmonitor.base;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The AppCompat activity that every screen of the app extends.
 */
public class BaseActivity extends AppCompatActivity {
}
