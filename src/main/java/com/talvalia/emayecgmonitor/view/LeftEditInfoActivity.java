/*
 * Edits a stored user's nickname, gender and birthday. onCreate builds the views, then on a
 * background thread opens the repository and loads the user whose id arrives in extra "param0",
 * posting updateView to the UI thread to fill the form. One shared listener serves the save button
 * and the gender and birthday rows. The rows change user.gender or birthdayDate in memory only.
 * Save validates, copies the name and birthday into the user, writes it on a background thread,
 * then on the UI thread finishes the profile screen through its static handle, broadcasts a
 * home-list refresh and closes itself.
 */
package com.talvalia.emayecgmonitor.view;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.talvalia.emayecgmonitor.R;
import com.talvalia.emayecgmonitor.base.BaseActivity;
import com.talvalia.emayecgmonitor.repository.EmRepository;
import com.talvalia.emayecgmonitor.repository.User;
import com.talvalia.emayecgmonitor.utils.AppHandler;
import com.talvalia.emayecgmonitor.utils.DateUtils;
import com.talvalia.emayecgmonitor.utils.EmLocalBrodacast;
import com.talvalia.emayecgmonitor.utils.OptionsPickerViewUtils;
import com.talvalia.emayecgmonitor.utils.ToastUtils;

import java.util.Calendar;
import java.util.Collections;
import java.util.Date;

public class LeftEditInfoActivity extends BaseActivity {

    private Context mContext;
    private Button saveTv;
    private EditText editinfoNameEt;
    private TextView editinfoSexTv;
    private TextView editinfoAgeTv;
    private LinearLayout editinfoSexLl;
    private LinearLayout editinfoAgeLl;
    private int userId;
    /**
     * The loaded record. The gender dialog writes gender into it straight away, while nickname and
     * birthday are copied in only when save is pressed.
     */
    private User user;
    /**
     * Parsed from the stored birthday in updateView and replaced by the date picker. Save formats
     * it back into the stored pattern.
     */
    private Date birthdayDate;
    private AlertDialog genderDialog;
    EmRepository repository;

    /**
     * Handles the three clickable views, dispatching on view id.
     */
    View.OnClickListener infoClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.save_tv:
                    // Each check shows its own toast and returns without saving. The name is
                    // trimmed first, so a name of only spaces counts as empty, and the same
                    // trimmed text is what gets stored.
                    if (TextUtils.isEmpty(editinfoNameEt.getText().toString().trim())) {
                        ToastUtils.showCenterToast(LeftEditInfoActivity.this, R.string.register_7);
                        return;
                    }
                    if (TextUtils.isEmpty(editinfoAgeTv.getText().toString().trim())) {
                        ToastUtils.showCenterToast(LeftEditInfoActivity.this, R.string.register_11);
                        return;
                    }

                    user.nickname = editinfoNameEt.getText().toString().trim();
                    // Uses the same "yyyy-MM-dd HH:mm:ss" pattern that updateView parses with, so
                    // the stored value round-trips; the screen shows only the date part.
                    user.birthday = DateUtils.dateStringWithFormat("yyyy-MM-dd HH:mm:ss", birthdayDate);
                    // The database write runs off the UI thread. The toast, finish calls and
                    // broadcast are posted back with postUi, so they happen only after updateUsers
                    // has returned.
                    AppHandler.postBackground(new Runnable() {
                        @Override
                        public void run() {
                            repository.updateUsers(Collections.singletonList(user));
                            AppHandler.postUi(new Runnable() {
                                @Override
                                public void run() {
                                    ToastUtils.showCenterToast(LeftEditInfoActivity.this, R.string.main_10);
                                    try {
                                        // The profile screen's static handle is null once that
                                        // screen is destroyed. In that case the resulting
                                        // exception is caught and printed, and the rest of the
                                        // save still completes.
                                        LeftUserInfoActivity.infoActivity.finish();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    // Goes through the app-local broadcast manager, so only
                                    // receivers registered with it in this process hear it.
                                    EmLocalBrodacast.sendUpdateHomeList(LocalBroadcastManager.getInstance(mContext));
                                    finish();
                                }
                            });
                        }
                    });
                    break;
                case R.id.editinfo_age_ll:
                    Calendar calendar = Calendar.getInstance();
                    // birthdayDate is only set once updateView has run, so the picker opens only
                    // once the user is loaded.
                    if (birthdayDate == null) return;
                    calendar.setTime(birthdayDate);
                    // The chosen date replaces birthdayDate and is shown as yyyy-MM-dd. Nothing is
                    // stored until save is pressed.
                    OptionsPickerViewUtils.showDatePickerView(LeftEditInfoActivity.this, calendar, new OptionsPickerViewUtils.OnOptionsDateSelectLister() {
                        @Override
                        public void onOptionsDateSelect(Date date) {
                            birthdayDate = date;
                            String age = DateUtils.dateStringWithFormat("yyyy-MM-dd", birthdayDate);
                            editinfoAgeTv.setText(age);
                        }
                    });
                    break;
                case R.id.editinfo_sex_ll:
                    // Index 0 is the male label and index 1 the female label. The dialog's which
                    // value is read back in the same order.
                    final String[] genders = new String[]{getString(R.string.register_4), getString(R.string.register_5)};
                    // Opens only once the user is loaded. Anything other than "female" selects the
                    // first entry, "male".
                    if (user == null) return;
                    int selectedIndex = user.gender.equals("female") ? 1 : 0;
                    // Preselects the current gender. Picking an entry updates both the label and
                    // user.gender and closes the dialog, while cancel leaves both unchanged.
                    genderDialog = new AlertDialog.Builder(mContext).setTitle(R.string.user_2).setSingleChoiceItems(genders, selectedIndex, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (which == 1) {
                                editinfoSexTv.setText(R.string.register_5);

                                user.gender = "female";
                            } else {
                                editinfoSexTv.setText(R.string.register_4);
                                user.gender = "male";
                            }
                            dialog.dismiss();
                        }
                    }).setNegativeButton(R.string.pickerview_cancel, null).create();
                    genderDialog.show();
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_left_editinfo);
        mContext = this;
        initUI();
        // The repository and the user are loaded off the UI thread; until that finishes, user and
        // repository are null, and the gender and birthday rows do nothing (nor can save pass its
        // birthday check).
        AppHandler.postBackground(new Runnable() {
            @Override
            public void run() {
                // Created here, off the UI thread, and kept in the field for the later save.
                repository = new EmRepository(LeftEditInfoActivity.this);
                // Reads the id from extra "param0", which is 0 when missing.
                userId = getIntent().getIntExtra("param0", 0);
                user = repository.userById(userId);
                // If no user matches the id, updateView never runs and the form stays blank.
                if (user == null) return;
                AppHandler.postUi(new Runnable() {
                    @Override
                    public void run() {
                        updateView();
                    }
                });
            }
        });
    }

    private void initUI() {
        saveTv = findViewById(R.id.save_tv);
        editinfoNameEt = findViewById(R.id.editinfo_name_et);
        editinfoSexTv = findViewById(R.id.editinfo_sex_tv);
        editinfoAgeTv = findViewById(R.id.editinfo_age_tv);
        editinfoSexLl = findViewById(R.id.editinfo_sex_ll);
        editinfoAgeLl = findViewById(R.id.editinfo_age_ll);

        Toolbar toolbar = findViewById(R.id.toolbar_contact_us);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LeftEditInfoActivity.this.finish();
            }
        });
        toolbar.setTitle("");

        saveTv.setOnClickListener(infoClick);
        editinfoSexLl.setOnClickListener(infoClick);
        editinfoAgeLl.setOnClickListener(infoClick);
    }


    /**
     * Runs on the UI thread once user is loaded. Setting birthdayDate here is what enables the
     * birthday picker.
     */
    private void updateView() {



        editinfoNameEt.setText(user.nickname);
        if (user.gender.equals("female"))
            editinfoSexTv.setText(R.string.register_5);
        else
            editinfoSexTv.setText(R.string.register_4);

        // Parses the full date-time string and shows only the date, e.g. "1990-05-12 00:00:00" is
        // shown as "1990-05-12".
        birthdayDate = DateUtils.dateWithDateString("yyyy-MM-dd HH:mm:ss", user.birthday);
        String age = DateUtils.dateStringWithFormat("yyyy-MM-dd", birthdayDate);
        editinfoAgeTv.setText(age);
    }


}
