/*
 * Offers a two-row contact menu and carries out the row the user taps. initView sets up the
 * toolbar and a RecyclerView whose adapter reports taps by position, and itemClick maps that
 * position to an action. Row 0 opens a web page in whatever app handles ACTION_VIEW. Row 1 opens a
 * dialog with three choices: one builds a mail chooser through sendEmail, one copies a string
 * resource to the clipboard and confirms with a toast, and the last only closes the dialog. The
 * dialog is kept in a field so each button's listener can dismiss it before acting.
 */
package com.talvalia.emayecgmonitor.view;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.talvalia.emayecgmonitor.R;
import com.talvalia.emayecgmonitor.adapter.ContactUsAdapter;
import com.talvalia.emayecgmonitor.base.BaseActivity;
import com.talvalia.emayecgmonitor.utils.ToastUtils;
import com.yanzhenjie.recyclerview.widget.DefaultItemDecoration;

import java.util.ArrayList;

public class LeftContactUsActivity  extends BaseActivity {

    /**
     * Holds the dialog built on the latest tap of row 1; its button listeners read this field to
     * dismiss it.
     */
    private AlertDialog alertDialog;
    /**
     * Same object as this activity. It is kept so the inflater, dialog builder and toast inside
     * anonymous listeners can reach it.
     */
    private Context mContext;

    @Override
    protected void onCreate(Bundle savedInstanceSate) {

        super.onCreate(savedInstanceSate);
        setContentView(R.layout.activity_left_contactus);
        mContext = this;
        initView();
    }

    private void initView() {

        Toolbar toolbar = findViewById(R.id.toolbar_contact_us);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LeftContactUsActivity.this.finish();
            }
        });

        RecyclerView recyclerView = findViewById(R.id.recycler_view);
        LinearLayoutManager layoutManager = new LinearLayoutManager(LeftContactUsActivity.this);
        recyclerView.setLayoutManager(layoutManager);

        DefaultItemDecoration itemDecoration = new DefaultItemDecoration(ContextCompat.getColor(this, R.color.divider), 2, 2);
        recyclerView.addItemDecoration(itemDecoration);

        // The order of this list fixes the positions itemClick switches on: index 0 is the web row
        // and index 1 is the email row. Adding or reordering rows means changing that switch too.
        ArrayList<String> list = new ArrayList<>();
        list.add(getString(R.string.user_11));
        list.add(getString(R.string.user_12));
        ContactUsAdapter adapter = new ContactUsAdapter(list);
        adapter.setOnItemClickListener(new ContactUsAdapter.OnItemClickListener() {
            @Override
            public void onClick(int position) {
                itemClick(position);
            }
        });
        recyclerView.setAdapter(adapter);


    }

    /**
     * Positions other than 0 and 1 fall through to the default branch and do nothing.
     */
    public void itemClick(int pos) {
        switch (pos) {
            case 0:
                Uri content_url = Uri.parse("https://www.company.example/contactus.html");
                Intent intent = new Intent(Intent.ACTION_VIEW, content_url);
                startActivity(intent);
                break;
            case 1:
                // Inflated with a null parent and attach set to false, because setView below gives
                // the layout its container inside the dialog.
                View view = LayoutInflater.from(mContext).inflate(R.layout.dialog_email_pick, null, false);
                alertDialog = new AlertDialog.Builder(mContext).setView(view).create();
                view.findViewById(R.id.email_one_tv).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        alertDialog.dismiss();
                        // The returned chooser wraps an ACTION_SENDTO mailto intent, so only apps
                        // that handle mailto links are offered. The subject and body are
                        // prefilled, and the third argument is passed as empty.
                        startActivity(sendEmail("feedback", "Your feedback will help us grow faster\n", ""));

                    }
                });
                view.findViewById(R.id.email_two_tv).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        alertDialog.dismiss();
                        // Copies the text of a string resource instead of opening any app, then
                        // confirms with a centred toast.
                        ClipboardManager cm = (ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE);
                        cm.setText(getString(R.string.main_17));
                        ToastUtils.showCenterToast(mContext, R.string.main_18);
                    }
                });
                view.findViewById(R.id.cancel_tv).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        alertDialog.dismiss();
                    }
                });
                // A new dialog with new listeners is built on every tap of row 1 and only becomes
                // visible here.
                alertDialog.show();

                break;
            default:
                break;
        }
    }

    /**
     * 发送邮件
     */
    public Intent sendEmail(String subject, String content, String emailRecipientlist) {

        //调用系统发邮件的intent
        Intent emailintent = new Intent(Intent.ACTION_SENDTO);
        //设置邮件地址
        emailintent.setData(Uri.parse("mailto:" + "service@company.example"));
        //设置邮件标题
        emailintent.putExtra(Intent.EXTRA_SUBJECT, subject);
        //设置邮件内容
        emailintent.putExtra(Intent.EXTRA_TEXT, content);

        //调用系统的邮件系统
        return Intent.createChooser(emailintent, "Please select email to send content");
    }

}
