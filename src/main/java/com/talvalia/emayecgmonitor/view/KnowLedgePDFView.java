/*
 * Shows one bundled PDF under a toolbar whose title and document both come from the launching
 * intent, as two string resource ids rather than text. The toolbar's back arrow finishes the
 * activity.
 */
package com.talvalia.emayecgmonitor.view;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.github.barteksc.pdfviewer.PDFView;
import com.github.barteksc.pdfviewer.util.FitPolicy;
import com.talvalia.emayecgmonitor.R;
import com.talvalia.emayecgmonitor.base.BaseActivity;

public class KnowLedgePDFView  extends BaseActivity {

    private static final String TAG = KnowLedgePDFView.class.getSimpleName();
    public static final String KNOWLEDGE_TITLE = "title";
    public static final String KNOWLEDGE_FILENAME = "filename";

    @Override
    protected void onCreate(Bundle savedInstanceSate) {
        super.onCreate(savedInstanceSate);
        setContentView(R.layout.activity_knowledge_layout);

        // Both extras are string resource ids that the launcher must supply. A missing extra gives
        // the default of 0.
        int title = getIntent().getIntExtra(KNOWLEDGE_TITLE, 0);
        int filename_asset = getIntent().getIntExtra(KNOWLEDGE_FILENAME, 0);
        Toolbar toolbar = findViewById(R.id.toolbar_profile);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        // setTitle(int) resolves the resource id itself. It runs after setSupportActionBar has
        // installed the toolbar.
        toolbar.setTitle(title);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                KnowLedgePDFView.this.finish();
            }
        });
        PDFView pdfView = (PDFView) findViewById(R.id.knowledge_pdf_view);
        // The text of the second resource is the asset path. Fitting to width scales each page to
        // the view's width, so tall pages scroll vertically.
        pdfView.fromAsset(getString(filename_asset))
                .pageFitPolicy(FitPolicy.WIDTH).load();
    }
}
