/*
 * Shows the current user's stored ECG records in a swipeable list. From that list the user can
 * re-sort records, open one, delete one, or start a Bluetooth download of new records from a
 * device. Records are read from EmRepository on a background thread through AppHandler, but
 * homeModels, the list the adapter reads, is only cleared or refilled on the UI thread. A download
 * first passes a location permission check, a location service check and a Bluetooth check. Each
 * check can leave downloadDeviceData and re-enter it from a callback once the user answers. The
 * BlueChain callbacks then drive a progress HUD, store each received record and finally reload the
 * list. A local broadcast only raises a flag, so that reload waits for the next onResume.
 */
package com.talvalia.emayecgmonitor.view;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.velvolor.ecglib.BlueChain;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;
import com.talvalia.emayecgmonitor.R;
import com.talvalia.emayecgmonitor.adapter.HomeAdapter;
import com.talvalia.emayecgmonitor.base.BaseActivity;
import com.talvalia.emayecgmonitor.model.AppPreference;
import com.talvalia.emayecgmonitor.model.HomeModel;
import com.talvalia.emayecgmonitor.repository.EcgInfo;
import com.talvalia.emayecgmonitor.repository.EmRepository;
import com.talvalia.emayecgmonitor.repository.User;
import com.talvalia.emayecgmonitor.utils.AppHandler;
import com.talvalia.emayecgmonitor.utils.AppReferenceValue;
import com.talvalia.emayecgmonitor.utils.EmLocalBrodacast;
import com.talvalia.emayecgmonitor.utils.ToastUtils;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.yanzhenjie.recyclerview.OnItemClickListener;
import com.yanzhenjie.recyclerview.OnItemMenuClickListener;
import com.yanzhenjie.recyclerview.SwipeMenu;
import com.yanzhenjie.recyclerview.SwipeMenuBridge;
import com.yanzhenjie.recyclerview.SwipeMenuCreator;
import com.yanzhenjie.recyclerview.SwipeMenuItem;
import com.yanzhenjie.recyclerview.SwipeRecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.EasyPermissions;

public class HomeActivity extends BaseActivity implements EasyPermissions.PermissionCallbacks {

    private static final String TAG = HomeActivity.class.getName();
    private SwipeRecyclerView swipeRecyclerView;
    private HomeAdapter homeAdapter;
    /**
     * Shared by the adapter, the tab sort, row taps and deletes. Entries are added, removed or
     * cleared only inside UI runnables, and the tab listener sorts the list in place on the UI
     * thread.
     */
    public List<HomeModel> homeModels = new ArrayList<>();
    private AlertDialog deleteDialog;
    private DrawerLayout drawerLayout;
    private Button mainReturntopBtn;
    private ImageButton toolbarLeftFl;
    private NavigationView navView;
    private TextView txtVersion;
    private Context mContext;
    /**
     * Request code for the system Bluetooth-enable prompt, matched in onActivityResult. It is kept
     * apart from the location settings code 12 and the permission code 10001 so the results can be
     * told apart.
     */
    final int REQUEST_ENABLE_BT = 10;

    private BluetoothAdapter bluetoothAdapter;
    /**
     * One instance serves every download started from this screen.
     */
    BlueChain mBlueChain = new BlueChain();
    /**
     * Raised by mUserChangeReceiver and cleared by onResume. It starts false because onCreate
     * already loads the list once.
     */
    private Boolean isUpdateListViewData = false;

    private TabLayout tabLayout;

    private EmRepository repository;

    /**
     * A new HUD is created for each download. The download callbacks and the delayed dismiss in
     * onComplete all go through this field.
     */
    private KProgressHUD hud;
    LocalBroadcastManager broadcastManager;
    /**
     * The order matters. The repository must exist before loadData queries it, and initView must
     * create homeAdapter before loadData's UI runnable notifies it. The receiver registered last
     * is removed again in onDestroy.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_home);
        repository = new EmRepository(this);
        mContext = this;
        initView();
        loadData();
        receiveUserChange();
    }
    /**
     * Gives every row a single right-side item and no left-side one. The label is padded with six
     * spaces on each side, and the item takes the row's full height.
     */
    private SwipeMenuCreator mSwipeMenuCreator = new SwipeMenuCreator() {
        @Override
        public void onCreateMenu(SwipeMenu leftMenu, SwipeMenu rightMenu, int viewType) {

            // 各种文字和图标属性设置。

            // 1. MATCH_PARENT 自适应高度，保持和Item一样高;
            // 2. 指定具体的高，比如80;
            // 3. WRAP_CONTENT，自身高度，不推荐;

            SwipeMenuItem deleteItem = new SwipeMenuItem(mContext).setBackground(R.drawable.selector_red)
                    .setText("      " + getString(R.string.user_10) + "      ").setTextColor(Color.WHITE).setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
            rightMenu.addMenuItem(deleteItem);
        }
    };

    /**
     * Wires views, listeners, the header, the adapter and the drawer. It runs once, from onCreate,
     * before any data is loaded.
     */
    private void initView() {
        swipeRecyclerView = findViewById(R.id.main_lv);
        drawerLayout = findViewById(R.id.drawer_layout);

        mainReturntopBtn = findViewById(R.id.main_returntop_btn);
        toolbarLeftFl = findViewById(R.id.toolbar_left_fl);
        txtVersion = findViewById(R.id.txt_version);

        mainReturntopBtn.setOnClickListener(mainClick);
        toolbarLeftFl.setOnClickListener(mainClick);
        txtVersion.setOnClickListener(mainClick);

        LinearLayoutManager mainLayoutManager = new LinearLayoutManager(this);
        swipeRecyclerView.setLayoutManager(mainLayoutManager);
        swipeRecyclerView.setSwipeMenuCreator(mSwipeMenuCreator);

        swipeRecyclerView.setOnItemMenuClickListener(mItemMenuClickListener);

        // The header is inflated against the list but not attached to it, then added through
        // addHeaderView. Its connect button is the only entry point to downloadDeviceData on this
        // screen.
        View headerView = getLayoutInflater().inflate(R.layout.item_home_header, swipeRecyclerView, false);
        headerView.findViewById(R.id.main_connect_device).setOnClickListener(new View.OnClickListener() {
                                                                                 @Override
                                                                                 public void onClick(View v) {
                                                                                     downloadDeviceData();
                                                                                 }
                                                                             }
        );
        // Tab positions 0 to 3 are passed straight to sortUserData as its flag. For example,
        // selecting the third tab (index 2) puts "No abnormalities" records first. homeModels is
        // re-sorted in place and the whole list is redrawn.
        TabLayout tabLayout = headerView.findViewById(R.id.tab_layout_home);
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                int index = tabLayout.getSelectedTabPosition();
                sortUserData(homeModels, index);
                homeAdapter.notifyDataSetChanged();
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
        swipeRecyclerView.addHeaderView(headerView);


        // A tap opens DataReportActivity with the record id under the extra "param0".
        // adapterPosition is used directly as the index into homeModels.
        swipeRecyclerView.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(View view, int adapterPosition) {
                Intent intent = new Intent(mContext, DataReportActivity.class);
                EcgInfo info = homeModels.get(adapterPosition).getInfo();
                Log.e(TAG, "onItemClick: " + info.hr);
                intent.putExtra("param0", info.id);
                startActivity(intent);
            }
        });

        homeAdapter = new HomeAdapter(homeModels);
        swipeRecyclerView.setAdapter(homeAdapter);
        // Acts only when scrolling stops. The return-to-top button is hidden while the first fully
        // visible position is below 5, so position 4 hides it and 5 shows it. A missing layout
        // manager falls to the else branch and shows it.
        swipeRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                switch (newState) {
                    case RecyclerView.SCROLL_STATE_IDLE:
                        LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                        if (linearLayoutManager != null && linearLayoutManager.findFirstCompletelyVisibleItemPosition() < 5) {
                            mainReturntopBtn.setVisibility(View.GONE);
                        } else {
                            mainReturntopBtn.setVisibility(View.VISIBLE);
                        }
                        break;
                }
            }
        });


        // set_sel0 is marked checked on start and again whenever the drawer opens; choosing it
        // only closes the drawer. The other listed items start their activity. Returning true lets
        // the chosen item display as selected.
        navView = findViewById(R.id.nav_home);
        navView.setCheckedItem(R.id.set_sel0);
        navView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem menuItem) {
                switch (menuItem.getItemId()) {
                    case R.id.set_sel0:
                        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
                            drawerLayout.closeDrawers();
                        }
                        break;
                    case R.id.set_sel1:
                        startActivity(new Intent(mContext, LeftUserProfileActivity.class));
                        break;
                    case R.id.set_sel3:
                        startActivity(new Intent(mContext, LeftSettingActivity.class));
                        break;
                    case R.id.set_sel4:
                        startActivity(new Intent(mContext, LeftKonwledgeActivity.class));
                        break;
                    case R.id.set_sel5:
                        startActivity(new Intent(mContext, LeftContactUsActivity.class));
                        break;

                }
                return true;
            }
        });
        // The version label is also a hidden tap target; see the txt_version case in mainClick.
        txtVersion.setText("Version: 1.2.11");
    }

    /**
     * The swipe menu is closed before acting. Only a right-direction click deletes, since that
     * side holds the creator's only item.
     */
    private OnItemMenuClickListener mItemMenuClickListener = new OnItemMenuClickListener() {
        @Override
        public void onItemClick(SwipeMenuBridge menuBridge, int position) {
            menuBridge.closeMenu();

            int direction = menuBridge.getDirection(); // 左侧还是右侧菜单。

            if (direction == SwipeRecyclerView.RIGHT_DIRECTION) {
                deleteEcgInfo(position);
            }
        }
    };

    /**
     * One listener serves three views and tells them apart by view id.
     */
    View.OnClickListener mainClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.toolbar_left_fl:// 侧滑菜单
                    drawerLayout.openDrawer(GravityCompat.START);// 打开侧滑菜单
                    navView.setCheckedItem(R.id.set_sel0);// 默认选中：我的首页
                    break;

                case R.id.main_returntop_btn://返回顶部
                    swipeRecyclerView.scrollToPosition(0);
                    break;
                case R.id.txt_version://下载全部数据
                    // The counter lives in the AppReferenceValue singleton, so taps add up across
                    // calls.
                    int counter = AppReferenceValue.getInstance().getDownloadTypeCounter();
                    counter++;
                    AppReferenceValue.getInstance().setDownloadTypeCounter(counter);
                    // Only the tap that makes the counter exactly 5 switches the download type to
                    // 1 and shows the toast. Later taps reach 6, 7 and so on with no visible
                    // effect. This code never sets the type back to 0.
                    if (counter == 5) {
                        AppReferenceValue.getInstance().setDownloadType(1);
                        Toast.makeText(mContext, "Download All!", Toast.LENGTH_LONG).show();
                    }
                    break;
            }
        }
    };

    /**
     * delete ecg info
     *
     */
    void deleteEcgInfo(int position) {
        // Asks for confirmation first; the negative button has no listener, so it only dismisses
        // the dialog. On confirm, the record is deleted from the repository on a background
        // thread, then the list entry is removed and a toast is shown on the UI thread.
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setMessage(R.string.main_11)
                .setPositiveButton(R.string.main_6, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        AppHandler.postBackground(new Runnable() {
                            @Override
                            public void run() {
                                Log.e(TAG, "del pos" + position);
                                // Runs on a background thread and reads position when it runs; the
                                // position comes from the swipe bridge, so it must index
                                // homeModels directly. The list entry is removed on the UI thread,
                                // together with the notify.
                                EcgInfo info = homeModels.get(position).getInfo();
                                // The database row is deleted before the UI removal is posted. A
                                // reload that runs afterwards already leaves the record out.
                                repository.deleteEcgInfoById(info.id);
                                AppHandler.postUi(new Runnable() {
                                    @Override
                                    public void run() {
                                        homeModels.remove(position);
                                        homeAdapter.notifyDataSetChanged();
                                        ToastUtils.showCenterToast(mContext, R.string.main_12);
                                    }
                                });
                            }
                        });


                    }
                })
                .setNegativeButton(R.string.main_7, null);
        // A new dialog is built on every swipe-delete and kept in deleteDialog.
        deleteDialog = builder.create();
        deleteDialog.show();
    }

    /**
     * Must run in onCreate: onDestroy unregisters through this same broadcastManager field and
     * would fail if it were still null.
     */
    private void receiveUserChange() {
        broadcastManager = LocalBroadcastManager.getInstance(this);
        EmLocalBrodacast.registerUpdateHomeList(broadcastManager, mUserChangeReceiver);
    }

    /**
     * LocalBroadcastManager delivers on the main thread. The receiver only raises the flag, so a
     * user change is reflected on the next onResume, not at once.
     */
    BroadcastReceiver mUserChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            isUpdateListViewData = true;
        }
    };

    /**
     * Finds the current user, reads that user's records, converts and sorts them off the UI
     * thread, then swaps them into homeModels on the UI thread.
     */
    private void loadData() {
        AppHandler.postBackground(new Runnable() {
            @Override
            public void run() {
                // The list the adapter reads is cleared and refilled only on the UI thread, with
                // the notify below.
                int userId = AppPreference.currentUserId(mContext);
                User user = repository.userById(userId);

                // With no records, the list is cleared, redrawn and the user_47 toast is shown. It
                // then returns before any models are built.
                List<EcgInfo> array = repository.ecgInfosByUserId(user.id);
                if (array.isEmpty()) {
                    AppHandler.postUi(new Runnable() {
                        @Override
                        public void run() {
                            homeModels.clear();
                            homeAdapter.notifyDataSetChanged();
                            ToastUtils.showCenterToast(mContext, R.string.user_47);
                        }
                    });
                    return;
                }
                final List<HomeModel> models = HomeModel.homeModelsByEcgInfos(array, user.nickname);
                // The fresh list is sorted before homeModels is touched, so the adapter never sees
                // a half-sorted list. A reload always uses order 0 (newest first), whichever tab
                // is selected.
                sortUserData(models, 0);
                AppHandler.postUi(new Runnable() {
                    @Override
                    public void run() {
                        // Clear, addAll and notify run together in one UI runnable, so the adapter
                        // sees only the old list or the new one.
                        homeModels.clear();
                        homeModels.addAll(models);
                        homeAdapter.notifyDataSetChanged();
                    }
                });
            }
        });

    }


    /**
     * The flag is cleared before loadData starts. A broadcast arriving during that load raises it
     * again, which causes another reload on the following resume.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (isUpdateListViewData) {
            isUpdateListViewData = false;
            loadData();
        }

    }

    @Override
    protected void onDestroy() {
        // After unregistering the receiver, the app's own process is ended. Any AppHandler work
        // still queued ends with it.
        super.onDestroy();
        broadcastManager.unregisterReceiver(mUserChangeReceiver);
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    /**
     * Maps result codes 0 to 13 onto the strings result_0 to result_13 through the given context.
     * Any other value, negative ones included, falls back to result_0. The mContext null check
     * only logs and does not change the return.
     */
    private String getResult(int number, Context context) {
        if (mContext == null) {
            Log.e(TAG, "mContext ====  null");
        }
        switch (number) {
            case 0:
                return context.getResources().getString(R.string.result_0);
            case 1:
                return context.getResources().getString(R.string.result_1);
            case 2:
                return context.getResources().getString(R.string.result_2);
            case 3:
                return context.getResources().getString(R.string.result_3);
            case 4:
                return context.getResources().getString(R.string.result_4);
            case 5:
                return context.getResources().getString(R.string.result_5);
            case 6:
                return context.getResources().getString(R.string.result_6);
            case 7:
                return context.getResources().getString(R.string.result_7);
            case 8:
                return context.getResources().getString(R.string.result_8);
            case 9:
                return context.getResources().getString(R.string.result_9);
            case 10:
                return context.getResources().getString(R.string.result_10);
            case 11:
                return context.getResources().getString(R.string.result_11);
            case 12:
                return context.getResources().getString(R.string.result_12);
            case 13:
                return context.getResources().getString(R.string.result_13);
            default:
                return context.getResources().getString(R.string.result_0);
        }

    }

    /**
     * Builds an EcgInfo from one downloaded map, using the keys hr, duration, result, time and
     * metadata. Integer.parseInt throws NumberFormatException if hr or duration is missing or not
     * a whole number.
     */
    private EcgInfo ecgInfoWithMap(HashMap<String, String> map) {
        int hr = Integer.parseInt(map.get("hr"));
        int duration = Integer.parseInt(map.get("duration"));
        StringBuilder stringBuilder = new StringBuilder();


        String result = map.get("result");
        Log.e(TAG, "ecgInfoWithMap+reuslt: " + result);
        // An empty result string gets the result_0 text plus a comma. The trim below then leaves
        // just that text.
        if (result.isEmpty()) {
            stringBuilder.append(getResult(0, mContext));
            stringBuilder.append(",");
        } else {
            // The string is split on every comma, and the listed tokens are removed from each
            // part. For example, "[Possible: A],[B]" yields " A" and "B", joined as " A,B"; the
            // leading space stays.
            String[] strings = result.split(",");
            for (int i = 0; i < strings.length; i++) {
                Log.e(TAG, "ecgInfoWithMap: " + strings[i]);
                String s = strings[i].replace("[", "")
                        .replace("]", "")
                        .replace("Possible", "")
                        .replace(":", "");
                stringBuilder.append(s);
                stringBuilder.append(",");
            }
        }
        // Drops the comma appended after the last part. A non-empty string always splits into at
        // least one part, so there is always one comma to drop.
        if (stringBuilder.length() > 0) {
            stringBuilder.deleteCharAt(stringBuilder.length() - 1);
        }
        // Each record is stored under whoever is the current user at the moment it arrives.
        int userId = AppPreference.currentUserId(this);
        EcgInfo info = new EcgInfo(userId, map.get("time"), hr, duration,
                stringBuilder.toString(), null, 1, map.get("metadata"));
        return info;
    }


    /**
     * Sorts the given list in place and returns nothing. A flag outside 0 to 3 leaves the list as
     * it was.
     */
    public static void sortUserData(List<HomeModel> models, int flag) {
        // 0 by record time, newest first;
        // 1 by record time, oldest first;
        // 2 "No abnormalities" first, then newest first;
        // 3 abnormal results first, then newest first;
        switch (flag) {
            case 0:
                Collections.sort(models, new Comparator<HomeModel>() {
                    @Override
                    public int compare(HomeModel t1, HomeModel t2) {
                        // Times are compared as strings, ignoring case, so the order is
                        // lexicographic. It matches chronological order only when all time strings
                        // share the same fixed layout.
                        return t2.getInfo().time.compareToIgnoreCase(t1.getInfo().time);
                    }
                });
                break;
            case 1:
                Collections.sort(models, new Comparator<HomeModel>() {
                    @Override
                    public int compare(HomeModel t1, HomeModel t2) {
                        return t1.getInfo().time.compareToIgnoreCase(t2.getInfo().time);
                    }
                });
                break;
            // Two passes rely on Collections.sort being stable: the group sort keeps the time
            // order inside each group. Example: times t3 > t2 > t1, with only t1 and t3 normal.
            // Pass one gives [t3, t2, t1]; pass two gives [t3, t1, t2].
            case 2:
                Collections.sort(models, new Comparator<HomeModel>() {
                    @Override
                    public int compare(HomeModel t1, HomeModel t2) {
                        return t2.getInfo().time.compareToIgnoreCase(t1.getInfo().time);
                    }
                });
                Collections.sort(models, new Comparator<HomeModel>() {
                    @Override
                    public int compare(HomeModel t1, HomeModel t2) {
                        String result1 = t1.getInfo().result;
                        String result2 = t2.getInfo().result;
                        // A null result counts as empty and so falls in the abnormal group. The
                        // match is on the whole string ignoring case, so a result that only
                        // contains "No abnormalities" among other text is also abnormal.
                        if (result1 == null) {
                            result1 = "";
                        }
                        if (result2 == null) {
                            result2 = "";
                        }

                        if ((result1.equalsIgnoreCase("No abnormalities")) && (!result2.equalsIgnoreCase("No abnormalities"))) {
                            return -1;
                        } else if ((!result1.equalsIgnoreCase("No abnormalities")) && (result2.equalsIgnoreCase("No abnormalities"))) {
                            return 1;
                        } else {
                            return 0;
                        }
                    }
                });
                break;
            case 3:
                Collections.sort(models, new Comparator<HomeModel>() {
                    @Override
                    public int compare(HomeModel t1, HomeModel t2) {
                        return t2.getInfo().time.compareToIgnoreCase(t1.getInfo().time);
                    }
                });
                // The same two passes with the signs flipped, so normal records go last. Returning
                // 0 within a group again keeps the newest-first order from the first pass.
                Collections.sort(models, new Comparator<HomeModel>() {
                    @Override
                    public int compare(HomeModel t1, HomeModel t2) {
                        String result1 = t1.getInfo().result;
                        String result2 = t2.getInfo().result;
                        if (result1 == null) {
                            result1 = "";
                        }
                        if (result2 == null) {
                            result2 = "";
                        }

                        if ((result1.equalsIgnoreCase("No abnormalities")) && (!result2.equalsIgnoreCase("No abnormalities"))) {
                            return 1;
                        } else if ((!result1.equalsIgnoreCase("No abnormalities")) && (result2.equalsIgnoreCase("No abnormalities"))) {
                            return -1;
                        } else {
                            return 0;
                        }
                    }
                });
                break;
        }
    }


    /**
     * Coarse and fine location are asked for together under request code 10001. The message is
     * what EasyPermissions shows as the rationale.
     */
    String PERMISSION_LOCATION_MSG = "Please allow the access to location in order to enable bluetooth scanning function.";
    int PERMISSION_LOCATION_CODE = 10001;
    String[] PERMS = {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};

    /**
     * Returns true only if both permissions are already held. Otherwise it starts an asynchronous
     * request and returns false at once. The answer comes back later through
     * onRequestPermissionsResult to onPermissionsGranted or onPermissionsDenied.
     */
    boolean isHasLocationPermission() {
        boolean hasPermission = EasyPermissions.hasPermissions(this, PERMS);
        if (hasPermission) {
            return true;
        } else {
            EasyPermissions.requestPermissions(
                    this,
                    PERMISSION_LOCATION_MSG,
                    PERMISSION_LOCATION_CODE,
                    PERMS);
        }
        return false;
    }

    /**
     * requestCode is not checked here; 10001 is the only code this class requests. Granting
     * restarts downloadDeviceData, which runs every check again from the top.
     */
    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        Toast.makeText(this, "[App] Permission application is successful!", Toast.LENGTH_SHORT).show();
        downloadDeviceData();
    }

    /**
     * If a permission was permanently denied, the app settings screen is offered, and its return
     * lands in onActivityResult. Otherwise a toast is shown and the request is made again right
     * away. This repeats until the user grants or permanently denies.
     */
    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
            new AppSettingsDialog.Builder(this).build().show();
        } else {
            Toast.makeText(this, "[App] Permission request failed!", Toast.LENGTH_SHORT).show();
            EasyPermissions.requestPermissions(this,
                    PERMISSION_LOCATION_MSG,
                    PERMISSION_LOCATION_CODE,
                    PERMS);
        }
    }

    /**
     * Returns true when either the network or the GPS provider is enabled, and false only when
     * both are off.
     */
    public static final boolean isLocationEnable(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        boolean networkProvider = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        boolean gpsProvider = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        if (networkProvider || gpsProvider) return true;
        return false;
    }

    private static final int REQUEST_CODE_LOCATION_SETTINGS = 12;

    /**
     * Opens the system location settings with request code 12. onActivityResult has no branch for
     * 12, so coming back does not resume the download; the user taps connect again.
     */
    private void setLocationService() {
        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        startActivityForResult(intent, REQUEST_CODE_LOCATION_SETTINGS);
    }

    /**
     * Passes the result on to EasyPermissions, which calls this activity's PermissionCallbacks.
     * Without this, onPermissionsGranted and onPermissionsDenied would never run.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.i(TAG, "onActivityResult: requestCode" + requestCode + ", resultCode:" + resultCode);


        // On RESULT_OK the download is restarted from the top, so the permission and location
        // checks run again before scanning.
        if (requestCode == REQUEST_ENABLE_BT) {
            Log.i(TAG, "onActivityResult: " + resultCode);
            if (resultCode == RESULT_OK) {
                downloadDeviceData();
            } else {
                Toast.makeText(HomeActivity.this, "Failed to turn on Bluetooth", Toast.LENGTH_LONG).show();
            }
        } else if (requestCode == AppSettingsDialog.DEFAULT_SETTINGS_REQ_CODE) {
            // Do something after user returned from app settings screen, like showing a Toast.
            if (EasyPermissions.hasPermissions(this, PERMS)) {
                Toast.makeText(this, "[Setting] Permission application is successful!", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(this, "[Setting] Permission request failed!", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Two gates in order: permission first, then the location service. It returns true only when
     * both pass. Each false return has already opened a prompt or the settings screen.
     */
    public boolean isOpenGPRS() {
        boolean hasPermission = isHasLocationPermission();
        if (!hasPermission) {
            return false;
        }
        boolean isLocationEnable = isLocationEnable(this);
        if (!isLocationEnable) {
            setLocationService();
            return false;
        }
        return true;
    }

    /**
     * 搜索设备并下载数据
     */
    void downloadDeviceData() {

        // The location gate applies only from API level 23 (M) up. On older devices the flow goes
        // straight to the Bluetooth check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            boolean isOpen = isOpenGPRS();
            if (isOpen == false) {
                return;
            }
        }

        final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = bluetoothManager.getAdapter();
        // A null or disabled adapter opens the system enable prompt and returns. The flow
        // continues from onActivityResult under REQUEST_ENABLE_BT.
        if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
            return;
        }
        Log.i(TAG, "startScan: MainActivity");

        // Auto-dismiss is off, so the HUD stays until the delayed dismiss in onComplete. It starts
        // as an indeterminate spinner.
        hud = KProgressHUD.create(HomeActivity.this)
                .setAutoDismiss(false)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setMaxProgress(100)
                .setLabel("Scanning...")
                .show();

        // A download type of 0 gives start 1. Any other value, such as 1 after five taps on the
        // version label, gives start 0. start is passed to downloadDeviceData together with the
        // fixed name string and this activity.
        int downloadType = AppReferenceValue.getInstance().getDownloadType();
        int start = (downloadType == 0) ? 1 : 0;
        mBlueChain.downloadDeviceData(bluetoothAdapter, HomeActivity.this, "EMAY", start, new BlueChain.EcgDownloadDeviceDataCallback() {

            @Override
            public void onDidScannedDevice(String deviceName, String deviceMacAddress) {
                Log.i(TAG, "onDidScannedDevice  address: " + deviceMacAddress);
                // Every HUD change is posted with runOnUiThread. That runs at once when already on
                // the UI thread and is queued otherwise, so these callbacks work from any thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        hud.setLabel("Connect...");
                    }
                });

            }

            @Override
            public void onSync() {
                Log.i(TAG, "onSync");

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        hud.setLabel("Sync...");
                    }
                });
            }

            @Override
            public void onInfoProgress(int all, int current) {

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Log.i(TAG, "run Sync(" + all + " / " + current + ")");
                        // Switches the HUD to a determinate ring and resets its progress to 0. The
                        // label shows all first, then current.
                        hud.setStyle(KProgressHUD.Style.ANNULAR_DETERMINATE);
                        hud.setLabel("Download(" + all + " / " + current + ")");
                        hud.setProgress(0);
                    }
                });
            }

            @Override
            public void onDownloadOneMetaDataProgress(int all, int current) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Log.i(TAG, "run One metadata progress (" + all + " / " + current + ")");
                        hud.setStyle(KProgressHUD.Style.ANNULAR_DETERMINATE);
                        // Integer arithmetic: all 3 and current 4 give 300 / 4 = 75. A current of
                        // 0 throws ArithmeticException inside this runnable.
                        hud.setProgress(all * 100 / current);
                    }
                });
            }

            @Override
            public void onDownloadOneMetaData(HashMap<String, String> map) {
                // Each record is converted and inserted on its own, as a one-element list. Records
                // received before a failure therefore stay stored.
                EcgInfo info = ecgInfoWithMap(map);
                repository.insertEcgInfo(Collections.singletonList(info));
            }

            @Override
            public void onComplete(int fcode, String fmsg) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        //finish
                        if (fcode == 0) {
                            // Code 0 shows a full ring and "Complete".
                            // ERROR_TYPE_NO_UNDOWNLOAD_REPORT shows "No new data". Any other code
                            // shows fmsg as given.
                            hud.setStyle(KProgressHUD.Style.ANNULAR_DETERMINATE);
                            hud.setProgress(100);
                            hud.setLabel("Complete");
                        } else if (fcode == BlueChain.ERROR_TYPE_NO_UNDOWNLOAD_REPORT) {
                            hud.setLabel("No new data");
                        } else {
                            hud.setLabel(fmsg);
                        }
                        Log.i(TAG, "run: complete msg:" + fmsg);


                        // The Handler is created inside the UI runnable, so it is bound to the
                        // main looper. After 1280 ms it dismisses the HUD if it is still showing
                        // and reloads the list. The reload happens for every outcome, so newly
                        // inserted records appear.
                        new Handler().postDelayed(new Runnable() {
                            public void run() {
                                if (hud != null && hud.isShowing()) {
                                    hud.dismiss();
                                }
                                loadData();
                            }
                        }, 1280);
                    }
                });

            }
        });
    }

}
