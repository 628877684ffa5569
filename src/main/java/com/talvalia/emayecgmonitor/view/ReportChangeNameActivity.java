/*
 * Lists all stored users and returns the one the user picks to the calling activity. The
 * preselected user id arrives under "param0" and is handed to the adapter. The user list is loaded
 * off the UI thread and refilled in place on the UI thread. A tap sets RESULT_OK with the picked
 * user's id under "name_action" and closes the screen.
 */
package com.talvalia.emayecgmonitor.view;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.talvalia.emayecgmonitor.R;
import com.talvalia.emayecgmonitor.adapter.ReportChangeNameAdapter;
import com.talvalia.emayecgmonitor.base.BaseActivity;
import com.talvalia.emayecgmonitor.repository.EmRepository;
import com.talvalia.emayecgmonitor.repository.User;
import com.talvalia.emayecgmonitor.utils.AppHandler;
import com.yanzhenjie.recyclerview.widget.DefaultItemDecoration;

import java.util.ArrayList;
import java.util.List;

public class ReportChangeNameActivity extends BaseActivity {
    private RecyclerView recyclerView;
    private EmRepository repository;
    /**
     * The adapter is given this same list instance, so loadData must refill it in place rather
     * than replace it.
     */
    private List<User> users = new ArrayList<>();
    private ReportChangeNameAdapter nameAdapter;
    private Context mContext;
    private int mUserId;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report_change_name);
        mContext = this;
        repository = new EmRepository(this);
        // The id defaults to 0 when the caller omits "param0".
        mUserId = getIntent().getIntExtra("param0", 0);
        initUI();
        loadData();
    }

    private void initUI() {
        Toolbar toolbar = findViewById(R.id.toolbar_report_name);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                finish();
            }
        });
        recyclerView = findViewById(R.id.recycler_view);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // 添加分割线。
        DefaultItemDecoration itemDecoration = new DefaultItemDecoration(
                ContextCompat.getColor(this,
                        R.color.divider),
                2, 2);
        recyclerView.addItemDecoration(itemDecoration);

        nameAdapter = new ReportChangeNameAdapter(users, mUserId);
        nameAdapter.setOnItemClickListener(new ReportChangeNameAdapter.OnItemClickListener() {
            @Override public void onClick(int position) {
                // position indexes users, the list the adapter shows, so the row maps to the
                // user's id.
                int contactId = users.get(position).id;
                Intent intent = new Intent();
                // The caller reads this id back from the result intent under "name_action".
                intent.putExtra("name_action", contactId);
                setResult(RESULT_OK, intent);
                finish();
            }
        });
        recyclerView.setAdapter(nameAdapter);
    }

    /**
     * Queries off the UI thread. The shared list is cleared and refilled on the UI thread, where the
     * adapter is notified.
     */
    private void loadData() {
        AppHandler.postBackground(new Runnable() {
            @Override public void run() {
                final List<User> all = repository.allUser();
                AppHandler.postUi(new Runnable() {
                    @Override public void run() {
                        // Clearing, refilling and notifying happen together on the UI thread, so
                        // the adapter never sees a partial list.
                        users.clear();
                        users.addAll(all);
                        nameAdapter.notifyDataSetChanged();
                    }
                });
            }
        });
    }
}
