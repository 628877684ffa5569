/*
 * Shows every stored user in a swipeable list, with the current user marked as selected, and lets
 * the user switch, add, edit or delete profiles. Users are read on a background thread through
 * AppHandler, and mUserlist is rewritten only on the UI thread. The adapter wraps mUserlist
 * directly, so each change is followed by notifyDataSetChanged. updateUI runs in onCreate after
 * initView and again in every onResume, so the list reloads after the add and info screens close.
 * A row tap stores the chosen id in AppPreference and broadcasts a home-list update. The right
 * swipe menu opens the info screen or deletes the user after a confirmation dialog.
 */
package com.talvalia.emayecgmonitor.view;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.talvalia.emayecgmonitor.R;
import com.talvalia.emayecgmonitor.adapter.UserProfileAdapter;
import com.talvalia.emayecgmonitor.base.BaseActivity;
import com.talvalia.emayecgmonitor.model.AppPreference;
import com.talvalia.emayecgmonitor.model.UserModel;
import com.talvalia.emayecgmonitor.repository.EmRepository;
import com.talvalia.emayecgmonitor.repository.User;
import com.talvalia.emayecgmonitor.utils.AppHandler;
import com.talvalia.emayecgmonitor.utils.EmLocalBrodacast;
import com.talvalia.emayecgmonitor.utils.ToastUtils;
import com.yanzhenjie.recyclerview.OnItemClickListener;
import com.yanzhenjie.recyclerview.OnItemMenuClickListener;
import com.yanzhenjie.recyclerview.SwipeMenu;
import com.yanzhenjie.recyclerview.SwipeMenuBridge;
import com.yanzhenjie.recyclerview.SwipeMenuCreator;
import com.yanzhenjie.recyclerview.SwipeMenuItem;
import com.yanzhenjie.recyclerview.SwipeRecyclerView;
import com.yanzhenjie.recyclerview.widget.DefaultItemDecoration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class LeftUserProfileActivity extends BaseActivity {
    private static final String TAG = LeftUserProfileActivity.class.getSimpleName();
    private SwipeRecyclerView swipeRecyclerView;
    private Context mContext;
    private EmRepository repository;
    /**
     * The adapter is built on this same list instance, so it is cleared and refilled in place and
     * never reassigned; a new list would be invisible to the adapter.
     */
    protected List<UserModel> mUserlist = new ArrayList<>();
    protected UserProfileAdapter userAdapter;
    private AlertDialog alertDialog;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_left_userprofile);
        mContext = this;
        repository = new EmRepository(this);

        // initView must run first, because the UI runnable posted by updateUI calls
        // userAdapter.notifyDataSetChanged and userAdapter is only assigned in initView.
        initView();
        updateUI();
    }

    @Override protected void onResume() {
        super.onResume();
        // On first launch onResume follows onCreate, so the list loads twice. Later calls pick up
        // users added or edited in the screens this activity starts.
        updateUI();
    }

    /**
     * Reloads on a background thread and refreshes on the UI thread. The list the adapter holds
     * is cleared and refilled only on the UI thread, together with the notify.
     */
    private void updateUI() {
        AppHandler.postBackground(new Runnable() {
            @Override public void run() {
                List<User> users = repository.allUser();
                // The row models are built from all users together with the id of the user that
                // AppPreference stores as current.
                int id = AppPreference.currentUserId(mContext);
                User user = repository.userById(id);
                final List<UserModel> models = UserModel.userModelsByUsers(users, user.id);
                AppHandler.postUi(new Runnable() {
                    @Override public void run() {
                        // Clearing and refilling happen in one UI-thread runnable, right before
                        // the notify, so the adapter never draws a half-filled list.
                        mUserlist.clear();
                        mUserlist.addAll(models);
                        userAdapter.notifyDataSetChanged();
                    }
                });
            }
        });
    }

    private void initView() {
        swipeRecyclerView = findViewById(R.id.recycler_view_user);
        Toolbar toolbar = findViewById(R.id.toolbar_contact_us);
        setSupportActionBar(toolbar);
        ActionBar supportActionBar = getSupportActionBar();
        if (supportActionBar != null) {
            supportActionBar.setDisplayHomeAsUpEnabled(true);
        }
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                finish();
            }
        });

        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        swipeRecyclerView.setLayoutManager(layoutManager);// 布局管理器。
        // 添加分割线。
        DefaultItemDecoration itemDecoration = new DefaultItemDecoration(
                ContextCompat.getColor(this, R.color.divider), 2, 2);
        swipeRecyclerView.addItemDecoration(itemDecoration);
        // 设置菜单创建器。
        swipeRecyclerView.setSwipeMenuCreator(mSwipeMenuCreator);
        // 设置菜单Item点击监听。
        swipeRecyclerView.setOnItemMenuClickListener(mItemMenuClickListener);

        // The tapped row becomes the current user, and the choice is saved before the list is
        // updated.
        swipeRecyclerView.setOnItemClickListener(new OnItemClickListener() {
            @Override public void onItemClick(View view, int position) {
                int userId = mUserlist.get(position).getUser().id;
                AppPreference.saveCurrentUserId(mContext, userId);
                // Every model is re-marked, not just the tapped one, so the previous selection is
                // cleared. For example, if ids 3 and 7 are listed and id 7 is tapped, 3 becomes
                // unselected and 7 selected.
                for (UserModel userModel : mUserlist) {
                    boolean isSelected = userModel.getUser().id == userId;
                    userModel.setSelected(isSelected);
                }
                userAdapter.notifyDataSetChanged();
                String text = getString(R.string.register_10) + mUserlist.get(position).getUser().nickname;
                ToastUtils.showImageCenterToast(LeftUserProfileActivity.this, text);
                // The local broadcast tells the home screen to refresh its list for the newly
                // chosen user.
                EmLocalBrodacast.sendUpdateHomeList(LocalBroadcastManager.getInstance(mContext));
            }
        });
        // The footer is inflated against the list for its layout params, but it is not attached;
        // addFooterView places it after the rows.
        View footerView = getLayoutInflater().inflate(R.layout.item_user_profile_footer, swipeRecyclerView, false);
        View addUser = footerView.findViewById(R.id.item_btn_add_user);
        addUser.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // A user added there shows up when onResume calls updateUI on return.
                startActivity(new Intent(mContext, AddNewUserActivity.class));
            }
        });
        swipeRecyclerView.addFooterView(footerView);

        userAdapter = new UserProfileAdapter(mUserlist);
        swipeRecyclerView.setAdapter(userAdapter);
    }

    // 创建菜单：
    SwipeMenuCreator mSwipeMenuCreator = new SwipeMenuCreator() {
        // Both items go on the right side, in order: index 0 (green, user_9) and index 1 (red,
        // user_10). mItemMenuClickListener relies on this order. Six spaces on each side of the
        // text widen the buttons.
        @Override public void onCreateMenu(SwipeMenu leftMenu, SwipeMenu rightMenu, int position) {
            // 添加右侧的，如果不添加，则右侧不会出现菜单。
            rightMenu.addMenuItem(new SwipeMenuItem(mContext).setBackground(R.drawable.selector_green)
                    .setText("      " + getString(R.string.user_9) + "      ")
                    .setTextColor(Color.WHITE)
                    .setHeight(ViewGroup.LayoutParams.MATCH_PARENT));
            rightMenu.addMenuItem(new SwipeMenuItem(mContext).setBackground(R.drawable.selector_red)
                    .setText("      " + getString(R.string.user_10) + "      ")
                    .setTextColor(Color.WHITE)
                    .setHeight(ViewGroup.LayoutParams.MATCH_PARENT));
        }
    };

    // 菜单点击监听。
    private OnItemMenuClickListener mItemMenuClickListener = new OnItemMenuClickListener() {
        // deletePosition is the swiped row's index in mUserlist; menuBridge.getPosition picks
        // which menu item was pressed.
        @Override public void onItemClick(SwipeMenuBridge menuBridge, final int deletePosition) {
            // The menu is closed first, so the row slides back before the app navigates away or
            // shows the dialog.
            menuBridge.closeMenu();
            int direction = menuBridge.getDirection();// 左侧还是右侧菜单。
            int menuPosition = menuBridge.getPosition();// 菜单在RecyclerView的Item中的Position。
            if (direction == SwipeRecyclerView.RIGHT_DIRECTION) {
                if (menuPosition == 0) {
                    // Item 0 opens the info screen for this row's user, passing the id as an int
                    // under "param0".
                    Intent intent = new Intent(mContext, LeftUserInfoActivity.class);
                    intent.putExtra("param0", mUserlist.get(deletePosition).getUser().id.intValue());
                    startActivity(intent);
                } else {
                    // The stored current user cannot be deleted; a toast is shown instead, and no
                    // dialog appears.
                    if (mUserlist.get(deletePosition).getUser().id == AppPreference.currentUserId(mContext)){
                        ToastUtils.showCenterToast(mContext, R.string.main_9);
                    }else {
                        // Deletion needs confirmation. The negative button has no listener, so it
                        // only dismisses the dialog.
                        alertDialog = new AlertDialog.Builder(mContext).setTitle(R.string.main_5)
                                .setPositiveButton(R.string.main_6, new DialogInterface.OnClickListener() {
                                    @Override public void onClick(DialogInterface dialog, int which) {
                                        AppHandler.postBackground(new Runnable() {
                                            @Override public void run() {
                                                // Runs off the UI thread. The user at deletePosition
                                                // is removed from the database here, and from the
                                                // shared list on the UI thread, with the notify.
                                                User user = mUserlist.get(deletePosition).getUser();
                                                repository.deleteUsers(Collections.singletonList(user));
                                                AppHandler.postUi(new Runnable() {
                                                    @Override public void run() {
                                                        // The row is removed by the index captured when the
                                                        // menu was clicked, after the database delete has
                                                        // finished.
                                                        mUserlist.remove(deletePosition);
                                                        userAdapter.notifyDataSetChanged();
                                                        ToastUtils.showCenterToast(mContext, R.string.main_8);
                                                    }
                                                });
                                            }
                                        });
                                    }
                                })
                                .setNegativeButton(R.string.main_7, null)
                                .create();
                        alertDialog.show();
                    }
                }
            }
        }
    };
}
