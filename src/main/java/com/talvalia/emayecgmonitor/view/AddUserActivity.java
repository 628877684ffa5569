/*
 * First-time profile setup that saves a user locally and also sends a copy to a Firestore "users"
 * collection. The view wiring follows AddNewUserActivity, plus an email field. The confirm button
 * checks the email first, then addFirstUser checks the name and birthday and starts the Firestore
 * upload. It then inserts the User through EmRepository on a background thread and saves the first
 * user the repository lists as the current user id. After that it opens HomeActivity and closes
 * this screen. Nothing waits for the upload; its result is only logged, and the local save goes
 * ahead either way.
 */
package com.talvalia.emayecgmonitor.view;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.firestore.DocumentReference;
import com.talvalia.emayecgmonitor.EmayApplication;
import com.talvalia.emayecgmonitor.R;
import com.talvalia.emayecgmonitor.base.BaseActivity;
import com.talvalia.emayecgmonitor.model.AppPreference;
import com.talvalia.emayecgmonitor.repository.EmRepository;
import com.talvalia.emayecgmonitor.repository.User;
import com.talvalia.emayecgmonitor.utils.AppHandler;
import com.talvalia.emayecgmonitor.utils.DateUtils;
import com.talvalia.emayecgmonitor.utils.OptionsPickerViewUtils;
import com.talvalia.emayecgmonitor.utils.SystemUtils;
import com.talvalia.emayecgmonitor.utils.ToastUtils;

import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public class AddUserActivity extends BaseActivity {
    /**
     * Class.toString() yields "class " followed by the fully qualified name, and that string is
     * used as the log tag.
     */
    private static final String TAG = AddUserActivity.class.toString();
    private Button adduserConfirmBtn;
    private EditText adduserEmailEt;
    private EditText adduserNameEt;
    private TextView nameLengthTv;
    private TextView adduserAgeTv;
    private TextView sexMaleTv, sexFemaleTv;
    private Context mContext;
    //首次添加新用户信息
    private int newGender = 0;
    /**
     * Null until the picker calls back. The birthday label check in addFirstUser stands in for a
     * null check, because only that callback fills the label.
     */
    private Date birthdayDate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        setContentView(R.layout.activity_add_user);
        initView();
    }

    private void initView() {
        adduserConfirmBtn = (Button) findViewById(R.id.adduser_confirm_btn);
        adduserEmailEt = (EditText) findViewById(R.id.adduser_email_et);
        adduserNameEt = (EditText) findViewById(R.id.adduser_name_et);
        nameLengthTv = (TextView) findViewById(R.id.name_length_tv);
        adduserAgeTv = (TextView) findViewById(R.id.adduser_age_tv);
        sexMaleTv = (TextView) findViewById(R.id.sex_male_tv);
        sexFemaleTv = (TextView) findViewById(R.id.sex_female_tv);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_add_user);
        setSupportActionBar(toolbar);
        adduserNameEt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Counts untrimmed text, so leading and trailing spaces show in the counter even
                // though they are stripped on save. This code does not enforce the 16.
                int length = TextUtils.isEmpty(adduserNameEt.getText()) ? 0 : adduserNameEt.getText().length();
                nameLengthTv.setText("(" + length + "/16)");
            }
        });
        adduserConfirmBtn.setOnClickListener(addClick);
        sexMaleTv.setOnClickListener(addClick);
        sexFemaleTv.setOnClickListener(addClick);
        adduserAgeTv.setOnClickListener(addClick);
    }

    View.OnClickListener addClick = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            switch (v.getId()) {
                case R.id.adduser_confirm_btn:

                    // Only the email is checked here; the name and birthday are checked in
                    // addFirstUser, which sends the profile once they pass.
                    if (TextUtils.isEmpty(adduserEmailEt.getText().toString().trim())) {
                        ToastUtils.showToast(AddUserActivity.this, R.string.register_17);
                        return;
                    } else if (!isEmail(adduserEmailEt.getText().toString().trim())) {
                        ToastUtils.showToast(AddUserActivity.this, R.string.register_16);
                        return;
                    }
                    // From here on, addFirstUser owns the button: it re-enables it on a failed
                    // check or after the save finishes.
                    v.setEnabled(false);
                    addFirstUser(v);
                    break;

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
                    // Month 0 is January, so the picker starts at 1 January 1980 with the current
                    // time of day kept.
                    Calendar startDate = Calendar.getInstance();
                    startDate.set(1980, 0, 1);
                    OptionsPickerViewUtils.showDatePickerView(AddUserActivity.this, startDate, new OptionsPickerViewUtils.OnOptionsDateSelectLister() {
                        @Override
                        public void onOptionsDateSelect(Date date) {
                            birthdayDate = date;
                            String birthday = DateUtils.dateStringWithFormat("yyyy-MM-dd", birthdayDate);
                            adduserAgeTv.setText(birthday);
                        }
                    });
                    break;

            }
        }
    };

    /**
     * Expects the button already disabled. Every exit path, whether a failed check or the UI
     * callback after saving, turns it back on.
     */
    private void addFirstUser(final View v) {
        if (TextUtils.isEmpty(adduserNameEt.getText().toString().trim())) {
            ToastUtils.showCenterToast(this, R.string.register_7);
            v.setEnabled(true);
            return;
        }
        if (TextUtils.isEmpty(adduserAgeTv.getText().toString().trim())) {
            ToastUtils.showCenterToast(this, R.string.register_14);
            v.setEnabled(true);
            return;
        }
        // The upload starts only after all three checks pass. It runs asynchronously, so the
        // insert below begins without waiting for it.
        uploadUserInfoToFireBase();
        String name = adduserNameEt.getText().toString().trim();
        String gender = newGender == 1 ? "female" : "male";
        // The local record keeps the Date's time of day, while the upload's birthday field holds
        // only yyyy-MM-dd.
        String time = DateUtils.dateStringWithFormat("yyyy-MM-dd HH:mm:ss", birthdayDate);
        final User user = new User(name, gender, time, null, null);
        AppHandler.postBackground(new Runnable() {
            @Override
            public void run() {
                EmRepository repository = new EmRepository(AddUserActivity.this);
                repository.insertUsers(Collections.singletonList(user));
                // The id is read back from allUser, not taken from the insert. Whichever user the
                // list returns first becomes the current user. An empty list leaves the preference
                // as it was.
                List<User> users = repository.allUser();
                if (!users.isEmpty()) {
                    AppPreference.saveCurrentUserId(AddUserActivity.this, users.get(0).id);
                }
                AppHandler.postUi(new Runnable() {
                    @Override
                    public void run() {
                        ToastUtils.showCenterToast(AddUserActivity.this, R.string.register_8);
                        v.setEnabled(true);
                        // Opening HomeActivity and finishing here means back from home does not
                        // return to this form.
                        startActivity(new Intent(mContext, HomeActivity.class));
                        finish();
                    }
                });
            }
        });
    }

    private void uploadUserInfoToFireBase() {
        // create_time is the device's current local time when confirm passes validation.
        String createTime = DateUtils.dateStringWithFormat("yyyy-MM-dd HH:mm:ss", new Date());
        String birthday = DateUtils.dateStringWithFormat("yyyy-MM-dd", birthdayDate);


        // Each map key becomes a field of the new Firestore document.
        Map<String, Object> map = new HashMap<>();
        map.put("email", adduserEmailEt.getText().toString().trim());
        map.put("name", adduserNameEt.getText().toString().trim());
        if (newGender == 1) {
            map.put("gender", "female");
        } else {
            map.put("gender", "male");
        }
        map.put("birthday", birthday);
        map.put("platform", "Android");
        map.put("create_time", createTime);

        map.put("model_name",SystemUtils.getSystemModel());
        map.put("system_name", SystemUtils.getSystemName());
        map.put("system_version", SystemUtils.getSystemVersion());
        map.put("system_language",SystemUtils.getSystemLanguage());
        map.put("system_region", SystemUtils.getSystemRegion());
        map.put("brand", SystemUtils.getBrand());
        // The whole map, email and name included, goes to the debug log before upload.
        Log.d(TAG, "uploadUserInfoToFireBase: " + map);
        // add stores the map as a new document with a generated id, so every confirm that passes
        // validation creates a separate document. Both listeners only log.
        EmayApplication.getInstance().getDb().collection("users")
                .add(map).addOnSuccessListener(new OnSuccessListener<DocumentReference>() {
            @Override
            public void onSuccess(DocumentReference documentReference) {
                Log.e("fireBase----success", "DocumentSnapshot added with ID: " + documentReference.getId());

            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                Log.e("fireBase----failure", "Error adding document", e);

            }
        });

    }

    public boolean isEmail(String eMail) {
        Pattern pattern = Pattern.compile("^\\w+((-\\w+)|(\\.\\w+))*\\@[A-Za-z0-9]+((\\.|-)[A-Za-z0-9]+)*\\.[A-Za-z0-9]+$");
        return pattern.matcher(eMail).matches();
    }

}
