/*
 * Shows a stored user's nickname, gender and birthday read-only, with a button that opens the edit
 * screen for the same user. onCreate publishes this instance in the static infoActivity field. It
 * then loads the user on a background thread from the id in extra "param0" and posts initView to
 * the UI thread, which sets up the toolbar and fills the fields. The edit screen finishes this
 * activity through that field after saving, and onDestroy clears it.
 */
package com.talvalia.emayecgmonitor.view;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.talvalia.emayecgmonitor.R;
import com.talvalia.emayecgmonitor.base.BaseActivity;
import com.talvalia.emayecgmonitor.repository.EmRepository;
import com.talvalia.emayecgmonitor.repository.User;
import com.talvalia.emayecgmonitor.utils.AppHandler;
import com.talvalia.emayecgmonitor.utils.DateUtils;

import java.util.Date;

public class LeftUserInfoActivity extends BaseActivity {

    private Context mContext;

    private int userId;
    private User user;
    /**
     * Static handle so the edit screen can finish this one after saving; cleared when this
     * activity is destroyed.
     */
    public static LeftUserInfoActivity infoActivity;
    /**
     * Only the edit button is handled. It passes the same userId under "param0", the key the edit
     * screen reads.
     */
    View.OnClickListener infoClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.edit_tv:
                    Intent intent = new Intent(mContext, LeftEditInfoActivity.class);
                    intent.putExtra("param0", userId);
                    startActivity(intent);
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        mContext = this;
        infoActivity = this;
        setContentView(R.layout.activity_left_userinfo);
        AppHandler.postBackground(new Runnable() {
            @Override
            public void run() {
                EmRepository repository = new EmRepository(LeftUserInfoActivity.this);
                userId = getIntent().getIntExtra("param0", 0);
                user = repository.userById(userId);
                // If no user matches, initView never runs. The toolbar is not set up, the edit
                // button gets no listener, and the fields stay blank.
                if (user == null) return;
                AppHandler.postUi(new Runnable() {
                    @Override
                    public void run() {
                        initView();
                    }
                });
            }
        });

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Compares with this before clearing, so a newer instance that has already replaced the
        // handle keeps it.
        if (infoActivity == this) infoActivity = null;
    }

    /**
     * Runs on the UI thread only after user is loaded, so all view wiring happens here rather than
     * in onCreate.
     */
    private void initView() {
        Button editTv = findViewById(R.id.edit_tv);
        TextView nameTv = findViewById(R.id.userinfo_name_tv);
        TextView sexTv = findViewById(R.id.userinfo_sex_tv);
        TextView ageTv = findViewById(R.id.userinfo_age_tv);

        Toolbar toolbar = findViewById(R.id.toolbar_contact_us);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LeftUserInfoActivity.this.finish();
            }
        });
        toolbar.setTitle("");
        editTv.setOnClickListener(infoClick);

        nameTv.setText(user.nickname);
        // Any gender other than "female" shows the male label.
        if (user.gender.equals("female"))
            sexTv.setText(R.string.register_5);
        else
            sexTv.setText(R.string.register_4);
        // The stored value holds date and time, but only the date is shown, e.g. "1990-05-12
        // 08:30:00" is shown as "1990-05-12".
        Date birthdayDate = DateUtils.dateWithDateString("yyyy-MM-dd HH:mm:ss", user.birthday);
        String age = DateUtils.dateStringWithFormat("yyyy-MM-dd", birthdayDate);
        ageTv.setText(age);
    }

}
