/*
 * Welcome screen for a first user: its only button opens the AddUserActivity profile form and then
 * finishes this screen.
 */
package com.talvalia.emayecgmonitor.view;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.talvalia.emayecgmonitor.R;
import com.talvalia.emayecgmonitor.base.BaseActivity;

public class AddFirstUserActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_first_add);
        initView();
    }

    private void initView() {
        ((Button) findViewById(R.id.first_add_btn)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(AddFirstUserActivity.this,AddUserActivity.class));
                // Finishing here takes this screen off the back stack, so leaving the profile form
                // does not come back to it.
                finish();
            }
        });

    }
}
