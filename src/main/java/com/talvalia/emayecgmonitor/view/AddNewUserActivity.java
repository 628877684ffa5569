/*
 * Form that adds one more user profile to local storage only. initView binds the views and sends
 * the confirm button, both gender tabs and the birthday field to the shared addClick listener. The
 * gender tabs set newGender and the date picker sets birthdayDate. Confirm checks the name and
 * birthday text, builds a User from them and inserts it through EmRepository on a background
 * thread. It then goes back to the UI thread to show a toast and close the screen. Unlike
 * AddUserActivity, this form asks for no email, uploads nothing and sets no current user.
 */
package com.talvalia.emayecgmonitor.view;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.talvalia.emayecgmonitor.R;
import com.talvalia.emayecgmonitor.base.BaseActivity;
import com.talvalia.emayecgmonitor.repository.EmRepository;
import com.talvalia.emayecgmonitor.repository.User;
import com.talvalia.emayecgmonitor.utils.AppHandler;
import com.talvalia.emayecgmonitor.utils.DateUtils;
import com.talvalia.emayecgmonitor.utils.OptionsPickerViewUtils;
import com.talvalia.emayecgmonitor.utils.ToastUtils;

import java.util.Calendar;
import java.util.Collections;
import java.util.Date;

public class AddNewUserActivity extends BaseActivity {
    private Button adduserConfirmBtn;
    private EditText adduserNameEt;
    private TextView nameLengthTv;
    private TextView adduserAgeTv;
    private TextView sexMaleTv,sexFemaleTv;
    private Context mContext;
    //新用户信息
    private int newGender=0;
    /**
     * Stays null until a date is picked. Confirm checks the birthday label instead, and only the
     * picker callback fills that label, so a non-empty label means this is set.
     */
    private Date birthdayDate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_newuser);
        mContext=this;
        initView();
    }

    private void initView() {
        adduserConfirmBtn=(Button)findViewById(R.id.adduser_confirm_btn);
        adduserNameEt=(EditText)findViewById(R.id.adduser_name_et);
        nameLengthTv=(TextView)findViewById(R.id.name_length_tv);
        adduserAgeTv=(TextView)findViewById(R.id.adduser_age_tv);
        sexMaleTv=(TextView)findViewById(R.id.sex_male_tv);
        sexFemaleTv=(TextView)findViewById(R.id.sex_female_tv);
        Toolbar toolbar = findViewById(R.id.toolbar_contact_us);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        // The up arrow closes the form without saving anything.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        adduserConfirmBtn.setOnClickListener(addClick);
        adduserNameEt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Counts the raw text, spaces included, which trim() strips on save. For example,
                // " Ann " shows (5/16) but saves a three-letter name. This watcher only shows the
                // 16; it does not enforce it.
                int length=TextUtils.isEmpty(adduserNameEt.getText()) ?0:adduserNameEt.getText().length();
                nameLengthTv.setText("("+length+"/16)");
            }
        });
        sexMaleTv.setOnClickListener(addClick);
        sexFemaleTv.setOnClickListener(addClick);
        adduserAgeTv.setOnClickListener(addClick);
    }
    /**
     * One listener serves all four clickable views and picks the branch by view id.
     */
    View.OnClickListener addClick=new View.OnClickListener() {
        @Override
        public void onClick(final View v) {

            switch (v.getId()) {
                case R.id.adduser_confirm_btn:
                    // Disabled at once so a second tap cannot start another insert. Each early
                    // return below turns it back on, and the success path turns it back on from
                    // the UI thread.
                    v.setEnabled(false);
                    if (TextUtils.isEmpty(adduserNameEt.getText().toString().trim())) {
                        ToastUtils.showCenterToast(AddNewUserActivity.this, R.string.register_7);
                        v.setEnabled(true);
                        return;
                    }
                    if (TextUtils.isEmpty(adduserAgeTv.getText().toString().trim())) {
                        ToastUtils.showCenterToast(AddNewUserActivity.this, R.string.register_14);
                        v.setEnabled(true);
                        return;
                    }
                    String name=adduserNameEt.getText().toString().trim();
                    String gender=newGender==1?"female":"male";
                    // Saves the picked Date with its time of day, unlike the label, which shows
                    // only yyyy-MM-dd.
                    String time= DateUtils.dateStringWithFormat("yyyy-MM-dd HH:mm:ss",birthdayDate);
                    final User user=new User(name,gender,time,null,null);
                    AppHandler.postBackground(new Runnable() {
                        @Override
                        public void run() {
                            // The repository is created and the insert runs off the main thread.
                            // The toast, the re-enable and finish must go back through postUi
                            // because they touch views.
                            EmRepository repository = new EmRepository(AddNewUserActivity.this);
                            repository.insertUsers(Collections.singletonList(user));
                            AppHandler.postUi(new Runnable() {
                                @Override
                                public void run() {
                                    ToastUtils.showCenterToast(AddNewUserActivity.this, R.string.register_8);
                                    v.setEnabled(true);
                                    AddNewUserActivity.this.finish();
                                }
                            });
                        }
                    });
                    break;

                // The chosen tab gets white text and the first drawable pair (left1/right1). The
                // female branch swaps the colours and uses the left2/right2 pair.
                case R.id.sex_male_tv:
                    newGender = 0;
                    sexMaleTv.setTextColor(getResources().getColor(R.color.white));
                    sexMaleTv.setBackgroundResource(R.drawable.style_gender_left1);
                    sexFemaleTv.setTextColor(getResources().getColor(R.color.tv_1));
                    sexFemaleTv.setBackgroundResource(R.drawable.style_gender_right1);
                    break;

                case R.id.sex_female_tv:
                    newGender = 1;
                    sexMaleTv.setTextColor(getResources().getColor(R.color.tv_1));
                    sexMaleTv.setBackgroundResource(R.drawable.style_gender_left2);
                    sexFemaleTv.setTextColor(getResources().getColor(R.color.white));
                    sexFemaleTv.setBackgroundResource(R.drawable.style_gender_right2);
                    break;

                case R.id.adduser_age_tv:
                    // Calendar.getInstance() gives the current moment, and set changes only the
                    // year, month and day. Month 0 is January, so the picker gets 1 January 1980
                    // at the current time of day.
                    Calendar startDate = Calendar.getInstance();
                    startDate.set(1980, 0, 1);
                    OptionsPickerViewUtils.showDatePickerView(AddNewUserActivity.this, startDate, new OptionsPickerViewUtils.OnOptionsDateSelectLister() {
                        @Override
                        public void onOptionsDateSelect(Date date) {
                            // The field keeps the full Date for saving, while the label shows only
                            // the day. Confirm checks that label text.
                            birthdayDate = date;
                            String birthday = DateUtils.dateStringWithFormat("yyyy-MM-dd", birthdayDate);
                            adduserAgeTv.setText(birthday);
                        }
                    });
                    break;

            }
        }
    };
}
