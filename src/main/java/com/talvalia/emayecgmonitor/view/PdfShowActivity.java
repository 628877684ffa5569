/*
 * Displays a PDF whose path arrives in the CREATEPDFPATH extra, fitted to the screen width. The
 * toolbar offers two actions: save the first page as a JPEG in DCIM/Camera, or share the file.
 * Saving goes through saveToAlbum, which checks that the file exists and that storage write
 * permission is granted. If permission is missing, it requests it with code 1 and
 * onRequestPermissionsResult resumes. saveAsImage then shows a blocking spinner, renders on a
 * background thread, and posts the result back to the UI thread, closing the dialog after a short
 * delay. Sharing sends the file through a chooser as a read-granted URI.
 */
package com.talvalia.emayecgmonitor.view;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.app.ShareCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.github.barteksc.pdfviewer.PDFView;
import com.github.barteksc.pdfviewer.util.FitPolicy;
import com.talvalia.emayecgmonitor.R;
import com.talvalia.emayecgmonitor.base.BaseActivity;
import com.talvalia.emayecgmonitor.utils.AppHandler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class PdfShowActivity extends BaseActivity {
    /**
     * Callers put the file path into the starting intent under this key.
     */
    public static String CREATEPDFPATH = "pdfpath";
    private String createpdffile = "";
    private ProgressDialog imageDialog;
    private PDFView pdfView;
    private Context mContext;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pdf_show);
        mContext = this;
        Toolbar toolbar = findViewById(R.id.toolbar_pdf_view);
        setSupportActionBar(toolbar);
        ActionBar supportActionBar = getSupportActionBar();
        if (supportActionBar != null) {
            supportActionBar.setDisplayHomeAsUpEnabled(true);
        }
        // The overflow button gets the save icon; the items from menu_pdf_view appear behind it.
        toolbar.setOverflowIcon(getDrawable(R.mipmap.save_pdf_image));
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                finish();
            }
        });
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override public boolean onMenuItemClick(MenuItem item) {
                if (item.getItemId() == R.id.menu_pdf_image) {
                    saveToAlbum();
                } else if (item.getItemId() == R.id.menu_pdf_send) {
                    sendPdf();
                }
                // Returning true consumes every item click, including ids that match neither
                // branch.
                return true;
            }
        });

        // Callers must supply the path. File's constructor throws NullPointerException when given
        // a null string.
        createpdffile = getIntent().getStringExtra(CREATEPDFPATH);
        File file = new File(createpdffile);
        pdfView = findViewById(R.id.pdf_view);
        if (file.exists()) {
            pdfView.fromFile(file).pageFitPolicy(FitPolicy.WIDTH).load();
        } else {
            Log.e("PDFView", file.getName() + "  no exist ");
        }
    }

    @Override public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_pdf_view, menu);
        return true;
    }

    // Save to an album
    private void saveToAlbum() {
        File pdfFile = new File(createpdffile);
        if (pdfFile.exists()) {
            // Request code 1 must match the case handled in onRequestPermissionsResult.
            if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{
                        Manifest.permission.WRITE_EXTERNAL_STORAGE }, 1);
            } else {
                saveAsImage();
            }
        } else {
            Toast.makeText(this, "PDF file not found", Toast.LENGTH_SHORT).show();
        }
    }

    @Override public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
            @NonNull int[] grantResults) {
        switch (requestCode) {
        // Must match the request code used in saveToAlbum.
        case 1:// storage permission
            // grantResults is empty when the permission request is interrupted, so the length is
            // checked before index 0 is read.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                saveAsImage();
            } else {
                Toast.makeText(this, "Please allow access to your album in the setting first", Toast.LENGTH_SHORT)
                        .show();
            }
            break;
        default:
            break;
        }
    }

    private void saveAsImage() {
        // Any earlier dialog is dismissed before the field is overwritten, so it is not left on
        // screen with no reference.
        if (imageDialog != null) {
            imageDialog.dismiss();
        }
        imageDialog = new ProgressDialog(this);
        imageDialog.setMessage("Save the picture to an album");
        imageDialog.setCancelable(false);// Dialog cannot be cancelled
        imageDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);// The style of the progress bar
        imageDialog.setIndeterminate(true);// Progress is indeterminate
        imageDialog.show();

        AppHandler.postBackground(new Runnable() {
            @Override public void run() {
                // Only an IOException marks failure. A PDF with zero pages returns early without
                // writing an image and still reports "Complete".
                boolean result = true;
                try {
                    pdfPageToBitmap(mContext, createpdffile);
                } catch (IOException e) {
                    result = false;
                    e.printStackTrace();
                }
                final boolean finalResult = result;
                AppHandler.postUi(new Runnable() {
                    @Override public void run() {
                        imageDialog.setMessage(finalResult ? "Complete" : "Save failed");
                        // The result message stays visible for 1280 ms before the dialog closes.
                        AppHandler.postUiDelayed(new Runnable() {
                            @Override public void run() {
                                imageDialog.dismiss();
                            }
                        }, 1280);
                    }
                });
            }
        });
    }

    // Convert the first page of the pdf to an image and save it to the album
    static void pdfPageToBitmap(Context context, String realPath) throws IOException {
        // The renderer and descriptor are closed as soon as the page is drawn, before the image is
        // written.
        ParcelFileDescriptor fileDescriptor = ParcelFileDescriptor.open(new File(realPath), ParcelFileDescriptor.MODE_READ_ONLY);
        PdfRenderer pdfRenderer = new PdfRenderer(fileDescriptor);
        if (pdfRenderer.getPageCount() <= 0) {
            pdfRenderer.close();
            fileDescriptor.close();
            return;
        }
        PdfRenderer.Page page = pdfRenderer.openPage(0);
        // The bitmap is four times the page size in points. A 595 by 842 point page becomes 2380
        // by 3368 pixels; at four bytes per ARGB_8888 pixel, that is about 32 MB.
        Bitmap bitmap = Bitmap.createBitmap(
                page.getWidth() * 4, page.getHeight() * 4, Bitmap.Config.ARGB_8888);
        // The page renders onto a transparent bitmap, and JPEG has no alpha channel, so the
        // background is filled white first.
        bitmap.eraseColor(Color.WHITE);
        // With a null clip and a null transform, the whole page is scaled to fill the bitmap.
        page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_PRINT);
        page.close();
        pdfRenderer.close();
        fileDescriptor.close();

        // The millisecond timestamp keeps file names apart for saves made at different moments.
        String picName = "Emay_" + System.currentTimeMillis() + ".jpg";
        String saveFilePath = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DCIM).getPath() + File.separator + "Camera";
        File imageFile = new File(saveFilePath, picName);
        // DCIM/Camera is created if it is absent; the result of mkdirs is not checked.
        imageFile.getParentFile().mkdirs();
        FileOutputStream fos = new FileOutputStream(imageFile);
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
        fos.close();
        // A media scan registers the file with the gallery; since Android 10 MediaStore refuses a
        // DATA path on insert.
        MediaScannerConnection.scanFile(context, new String[]{imageFile.getAbsolutePath()},
                new String[]{"image/jpeg"}, null);
        // Recycling frees the large pixel buffer once the JPEG has been written.
        bitmap.recycle();
    }

    // Send pdf to other apps
    public void sendPdf() {
        sendPdfToEmail();
    }

    private void sendPdfToEmail() {
        if (createpdffile == null) {
            Toast.makeText(this, "File save failed", Toast.LENGTH_LONG).show();
            return;
        }
        File file = new File(createpdffile);
        Uri uri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            uri = FileProvider.getUriForFile(this,
                    "com.talvalia.emayecgmonitor.fileprovider", file);
        } else {
            uri = Uri.fromFile(file);
        }
        Intent intent = ShareCompat.IntentBuilder.from(this).setStream(uri)
                .setType("application/pdf").createChooserIntent();
        // The read grant lets the receiving app open the content URI. The file name is used as the
        // subject, for example in email apps.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                .putExtra(Intent.EXTRA_SUBJECT, file.getName());

        startActivity(intent);
    }
}
