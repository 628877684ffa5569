/*
 * Moves data into EmRepository: users from a JSON string in preferences, then ECG records from the
 * MAIN_PAGE_BEAN SQLite table. dataMigrate migrates users once, then imports records in batches of
 * ten. Each imported row is deleted so that the next query reaches new rows, and the loop stops
 * once a batch imports nothing. A spinner dialog is shown between batches and dismissed at the
 * end, both posted to the UI thread.
 */
package com.talvalia.emayecgmonitor.utils;

import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;

import com.talvalia.emayecgmonitor.model.AppPreference;
import com.talvalia.emayecgmonitor.repository.EcgInfo;
import com.talvalia.emayecgmonitor.repository.EmRepository;
import com.talvalia.emayecgmonitor.repository.User;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 旧版本数据迁移
 */
public class OldVersionDataMigrate {

    private static final String TAG = OldVersionDataMigrate.class.toString();

    private Context mContext;
    private GreenDaoMigrateHelper dbHelper;
    private ProgressDialog pd;
    /**
     * Starts true so dataMigrate runs at least one batch; each batch rewrites it, and the loop
     * stops once it is false.
     */
    private volatile Boolean existData = true;

    private EmRepository repository;

    public OldVersionDataMigrate(Context mContext) {
        this.mContext = mContext;
        repository = new EmRepository(mContext);
    }

    /**
     * Blocks the calling thread until the legacy table holds no record of a known user, so it
     * should run off the main thread. Users are migrated first, because each record is matched to a user by name.
     */
    public void dataMigrate() {

        oldUserCacheUpdate();

        //开始
        while (existData) {

            oldEcgCacheUpdate();

            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            // Called after every batch, so the dialog first appears after one batch has already
            // run.
            hudShow();

        }

        // Posted after every hudShow post on the same main-thread queue, so it runs last and
        // leaves the dialog hidden.
        hudDismiss();

    }

    /**
     * Parses a JSON object whose List array holds username, age as epoch seconds of the birthday,
     * gender and nowSelect, then inserts the users and stores the selected one as current user.
     * Returns true only if the key was removed; a missing string, an empty list or bad JSON
     * returns false.
     */
    synchronized Boolean oldUserCacheUpdate() { // 老用户迁移
        String oldUserData = PreferenceUtils.getString(mContext, "all_user_data", "");
        if (!TextUtils.isEmpty(oldUserData)) {
            List<User> users = new ArrayList<>();
            int lastUserIdx = -1;
            try {
                JSONObject jsonObject = new JSONObject(oldUserData);
                JSONArray userList = jsonObject.getJSONArray("List");
                for (int i = 0; i < userList.length(); i++) {
                    JSONObject userObject = userList.getJSONObject(i);
                    String name = userObject.optString("username");
                    // A missing age defaults to the current time, so the birthday becomes now;
                    // seconds are multiplied by 1000 for Date.
                    Long age = userObject.optLong("age", new Date().getTime() / 1000);
                    Integer gender = userObject.optInt("gender");
                    Boolean isLast = userObject.optBoolean("nowSelect");
                    String genderName = gender == 1 ? "female" : "male";
                    String birthday = DateUtils.dateStringWithFormat(DateUtils.FORMAT_DATE_TIME_02, new Date(age * 1000));
                    users.add(new User(name, genderName, birthday, null, null));
                    if (isLast) {
                        lastUserIdx = i;
                    }
                }
                if (users.isEmpty()) {
                    return false;
                }
                repository.insertUsers(users);
                // Stays 0 when no user is flagged or no stored nickname matches; among duplicate
                // nicknames the last one in allUser wins.
                int id = 0;
                if (lastUserIdx != -1) {
                    for (User user : repository.allUser()) {
                        if (user.nickname.equals(users.get(lastUserIdx).nickname)) {
                            id = user.id;
                        }
                    }
                }
                AppPreference.saveCurrentUserId(mContext, id);
                // With the key gone, getString returns the empty default, so every later call
                // returns false at once.
                PreferenceUtils.removeKey(mContext, "all_user_data");
                return true;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    synchronized void oldEcgCacheUpdate() {
        // A new helper opens the file for each batch and is closed at the end; a missing file gets
        // an empty table, and that batch ends the loop.
        dbHelper = new GreenDaoMigrateHelper(mContext, "emaydaotest.db", null, 1);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // Because imported rows are deleted below, the same query returns the next rows on the
        // following call.
        Cursor cursor = db.rawQuery("SELECT * FROM MAIN_PAGE_BEAN LIMIT 10", null);

        // A batch that imports no row holds only rows of unknown users: they stay, and the loop ends.
        boolean imported = false;
        if (cursor.moveToFirst()) {
            Log.e(TAG, "-- 导入老数据 --");

            do {
                Long aId = cursor.getLong(cursor.getColumnIndex("_id"));
                String aName = cursor.getString(cursor.getColumnIndex("NAME"));
                String aTime = cursor.getString(cursor.getColumnIndex("TIME"));
                Integer aHr = cursor.getInt(cursor.getColumnIndex("HR"));
                Integer aDuration = cursor.getInt(cursor.getColumnIndex("DURATION"));
                String aResult = cursor.getString(cursor.getColumnIndex("RESULT"));
                String aRemark = cursor.getString(cursor.getColumnIndex("REMARK"));
                Integer aIsDownload = cursor.getInt(cursor.getColumnIndex("IS_DOWNLOAD"));
                String aData = cursor.getString(cursor.getColumnIndex("DATA"));

                int userId = -1;
                for (User user : repository.allUser()) {
                    if (user.nickname.equals(aName)) {
                        userId = user.id;
                    }
                }

                // A row whose name matches no user is neither imported nor deleted.
                if (userId != -1) {
                    imported = true;
                    String data = null;
                    int isDownload = 0;
                    // Only rows with IS_DOWNLOAD 0 and non-empty DATA are converted, from a JSON
                    // array of objects into a comma-separated integer list stored with isDownload
                    // 1; other rows keep isDownload 0 and null data.
                    if (aIsDownload == 0 && !TextUtils.isEmpty(aData)) {
                        try {
                            StringBuilder dataSb = new StringBuilder();
                            JSONArray dataArray = new JSONArray(aData);
                            for (int i = 0; i < dataArray.length(); i++) {
                                JSONObject item = dataArray.getJSONObject(i);
                                // The cast truncates toward zero and a missing y gives 0, e.g.
                                // [{"y":1.7},{"y":-2.3},{}] becomes "1,-2,0".
                                dataSb.append((int) item.optDouble("y", 0));
                                dataSb.append(",");
                            }
                            if (dataSb.length() > 0) {
                                dataSb.deleteCharAt(dataSb.length() - 1);
                            }
                            isDownload = 1;
                            data = dataSb.toString();
                        } catch (JSONException e) {
                            e.printStackTrace();
                            // Unparseable DATA still gets isDownload 1, but with null data.
                            isDownload = 1;
                        }
                    }
                    EcgInfo ecgInfo = new EcgInfo(userId, aTime, aHr, aDuration, aResult, aRemark, isDownload, data);
                    List<EcgInfo> insertEcgInfoList = Collections.singletonList(ecgInfo);
                    repository.insertEcgInfo(insertEcgInfoList);
                    Log.i(TAG, "aId=" + aId.toString());

                    String where = "_id = ?";
                    String[] whereValue = {aId.toString()};
                    db.delete("MAIN_PAGE_BEAN", where, whereValue);
                    Log.i(TAG, "First Activity Cursor name" + aName);
                }
            } while (cursor.moveToNext());

            // True if any row of this batch was imported, even when the batch also held unmatched
            // rows, so the loop continues.
            existData = imported;
        } else {
            existData = false;
        }

        cursor.close();
        dbHelper.close();

    }

    /**
     * 显示加载框
     */
    private void hudShow() {
        AppHandler.postUi(new Runnable() {
            @Override
            public void run() {
                if (pd == null) {
                    pd = new ProgressDialog(mContext);
                    pd.setMessage("Loading, please wait");
                    pd.setCancelable(true);
                    pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    pd.setIndeterminate(true);
                }
                if (!pd.isShowing()) {
                    pd.show();
                }
            }
        });
    }

    /**
     * 取消加载框
     */
    private void hudDismiss() {
        AppHandler.postUi(new Runnable() {
            @Override
            public void run() {
                if (pd != null && pd.isShowing()) {
                    pd.dismiss();
                }
            }
        });
    }
}
