/*
 * Lets the user edit a text remark and returns it to the caller. The current remark arrives in
 * extra "param0" and prefills the field. A counter shows the length against 120 and refreshes
 * after every edit. Confirming puts the text in extra "remark_action" with RESULT_OK and finishes.
 * Leaving by the back arrow finishes without setting a result, so the caller receives the default
 * cancelled result.
 */
package com.talvalia.emayecgmonitor.view;

import android.content.Intent;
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

public class LeftReportRemarkActivity extends BaseActivity {

    /**
     * The remark handed in by the caller. It may be null or empty, in which case the field starts
     * blank.
     */
    private String getNowRemark;

    private TextView nameLengthTv;
    private Button remarkConfirmBtn;
    private EditText remarkEt;
    @Override
    protected void onCreate(Bundle savedInstanceSate) {

        super.onCreate(savedInstanceSate);
        setContentView(R.layout.activity_edit_remark);
        getNowRemark = getIntent().getStringExtra("param0");
        initView();

    }

    private void initView(){
        remarkEt = findViewById(R.id.remark_et);
        nameLengthTv = findViewById(R.id.name_length_tv);
        remarkConfirmBtn = findViewById(R.id.remark_confirm_btn);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LeftReportRemarkActivity.this.finish();
            }
        });

        if(!TextUtils.isEmpty(getNowRemark)){
            remarkEt.setText(getNowRemark);
        }

        // The counter starts from the prefilled text: a 15-character remark shows "(15/120)", and
        // a missing one shows "(0/120)".
        int count = TextUtils.isEmpty(remarkEt.getText())? 0 : remarkEt.getText().length();
        nameLengthTv.setText("(" + count + "/120)");


        // Only afterTextChanged does work. It re-reads the field rather than the editable, and 120
        // appears only in this label text.
        remarkEt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }
            @Override
            public void afterTextChanged(Editable editable) {
                int textLength = TextUtils.isEmpty(remarkEt.getText())? 0 : remarkEt.getText().length();
                nameLengthTv.setText("(" + textLength + "/120)");
            }
        });

        remarkConfirmBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent data = new Intent();
                // The text is returned as typed, without trimming, so an empty string is also
                // returned as a result.
                data.putExtra("remark_action",remarkEt.getText().toString());
                setResult(RESULT_OK,data);
                finish();
            }
        });

    }

}
