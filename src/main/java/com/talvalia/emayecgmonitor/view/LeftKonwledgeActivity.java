/*
 * Lists guidance documents and opens the chosen one in the PDF viewer. initData builds one map per
 * row holding three resource ids: an icon, a title string and a file-name string. initView hands
 * that list to the adapter and, on a tap, forwards the row's title and file-name ids as intent
 * extras to KnowLedgePDFView. initData must run before initView, because the adapter and the click
 * handler both read list_map.
 */
package com.talvalia.emayecgmonitor.view;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.talvalia.emayecgmonitor.R;
import com.talvalia.emayecgmonitor.adapter.GuidanceAdapter;
import com.talvalia.emayecgmonitor.base.BaseActivity;
import com.yanzhenjie.recyclerview.widget.DefaultItemDecoration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LeftKonwledgeActivity extends BaseActivity {

    /**
     * Each row map uses the keys "pic", "name" and "filename", all holding resource ids rather
     * than text. The list is filled once and not changed afterwards.
     */
    List<Map<String, Integer>> list_map;
    @Override
    protected void onCreate(Bundle savedInstanceSate) {

        super.onCreate(savedInstanceSate);
        setContentView(R.layout.activity_left_konwledge);

        initData();
        initView();

    }

    private void initView() {

        Toolbar toolbar = findViewById(R.id.toolbar_guidance);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LeftKonwledgeActivity.this.finish();
            }
        });
        RecyclerView recyclerView = findViewById(R.id.recycler_view);
        LinearLayoutManager layoutManager = new LinearLayoutManager(LeftKonwledgeActivity.this);
        recyclerView.setLayoutManager(layoutManager);

        DefaultItemDecoration itemDecoration = new DefaultItemDecoration(ContextCompat.getColor(this, R.color.divider), 2, 2);
        recyclerView.addItemDecoration(itemDecoration);

        GuidanceAdapter adapter = new GuidanceAdapter(this, list_map);
        adapter.setOnItemClickListener(new GuidanceAdapter.OnItemClickListener() {
            @Override
            public void onClick(int pos) {

                // Forwards ids, not strings: KnowLedgePDFView resolves "name" for its toolbar
                // title and "filename" for the asset path, so both entries must stay string
                // resource ids.
                Intent intent = new Intent(LeftKonwledgeActivity.this, KnowLedgePDFView.class);
                intent.putExtra(KnowLedgePDFView.KNOWLEDGE_TITLE, list_map.get(pos).get("name"));
                intent.putExtra(KnowLedgePDFView.KNOWLEDGE_FILENAME, list_map.get(pos).get("filename"));
                startActivity(intent);
            }
        });
        recyclerView.setAdapter(adapter);
    }

    private void initData() {
        list_map = new ArrayList<>();
        // Raw HashMap types let these maps go into the typed list. The four rows are added in
        // display order, which is also the pos the click handler receives.
        Map map = new HashMap();
        map.put("pic", R.mipmap.user_device_icon);
        map.put("name", R.string.register_30);
        map.put("filename", R.string.register_31);
        list_map.add(map);
        map = new HashMap();
        map.put("pic", R.mipmap.user_app_icon);
        map.put("name", R.string.register_32);
        map.put("filename", R.string.register_33);
        list_map.add(map);
        map = new HashMap();
        map.put("pic", R.mipmap.user_software_icon);
        map.put("name", R.string.register_34);
        map.put("filename", R.string.register_35);
        list_map.add(map);
        map = new HashMap();
        map.put("pic", R.mipmap.user_ecg_icon);
        map.put("name", R.string.register_36);
        map.put("filename", R.string.register_37);
        list_map.add(map);
    }


}
