// Stand-in for com.shockwave.pdfium.PdfiumCore (pdfium-android 1.9.2, the renderer under the PDF
// viewer com.github.barteksc.pdfviewer). The real class calls the native pdfium libraries, built
// for Android only, which cannot load on a desktop JVM (Robolectric), and Robolectric has no working
// android.graphics.pdf.PdfRenderer either. This one reads the page tree of the file in plain Java
// (/Root -> /Pages -> /Kids, each page's /MediaBox, inherited from its parents), so the viewer gets
// the real page count and page sizes, and paints each page white when asked to render it. It reads
// only page trees kept as plain objects (not inside compressed object streams) and no link
// annotations. Only the members the viewer calls on the app's paths; the other classes of the
// package (PdfDocument, util.Size, ...) stay the library's own.
package com.shockwave.pdfium;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.ParcelFileDescriptor;

import com.shockwave.pdfium.util.Size;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PdfiumCore {

    private static final Pattern OBJ = Pattern.compile("(\\d+)\\s+\\d+\\s+obj\\b");
    private static final Pattern ROOT = Pattern.compile("/Root\\s+(\\d+)\\s+\\d+\\s+R");
    private static final Pattern PAGES = Pattern.compile("/Pages\\s+(\\d+)\\s+\\d+\\s+R");
    private static final Pattern KIDS = Pattern.compile("/Kids\\s*\\[([^\\]]*)\\]");
    private static final Pattern REF = Pattern.compile("(\\d+)\\s+\\d+\\s+R");
    private static final Pattern MEDIA_BOX = Pattern.compile("/MediaBox\\s*\\[([^\\]]*)\\]");
    private static final Pattern MEDIA_BOX_REF = Pattern.compile("/MediaBox\\s+(\\d+)\\s+\\d+\\s+R");
    private static final Pattern ARRAY = Pattern.compile("\\[([^\\]]*)\\]");

    private final int currentDpi;
    /** Each open document's page sizes in pixels at the screen's dpi. */
    private final Map<PdfDocument, List<Size>> pageSizes = Collections.synchronizedMap(new HashMap<>());

    public PdfiumCore(Context ctx) {
        currentDpi = ctx.getResources().getDisplayMetrics().densityDpi;
    }

    /** Reads the file behind fd; the document keeps fd open until closeDocument. */
    public PdfDocument newDocument(ParcelFileDescriptor fd, String password) throws IOException {
        // The channel is left open: closing it would close fd, which the document owns.
        FileChannel channel = new FileInputStream(fd.getFileDescriptor()).getChannel();
        // The password is never used, unlike the real library, which passes it to pdfium to open
        // an encrypted file.
        ByteBuffer buffer = ByteBuffer.allocate((int) channel.size());
        while (buffer.hasRemaining() && channel.read(buffer, buffer.position()) > 0) {
        }
        List<Size> sizes = new ArrayList<>();
        for (float[] box : readPageBoxes(new String(buffer.array(), StandardCharsets.ISO_8859_1))) {
            sizes.add(new Size((int) (box[0] * currentDpi / 72), (int) (box[1] * currentDpi / 72)));
        }
        PdfDocument document = new PdfDocument();
        document.parcelFileDescriptor = fd;
        pageSizes.put(document, sizes);
        return document;
    }

    public int getPageCount(PdfDocument doc) {
        return pages(doc).size();
    }

    public long openPage(PdfDocument doc, int pageIndex) {
        if (pageIndex < 0 || pageIndex >= getPageCount(doc)) {
            throw new IllegalArgumentException("No page " + pageIndex);
        }
        // The handle returned and stored is the page index itself, not a native page pointer as
        // the real library gives.
        doc.mNativePagesPtr.put(pageIndex, (long) pageIndex);
        return pageIndex;
    }

    public Size getPageSize(PdfDocument doc, int index) {
        return pages(doc).get(index);
    }

    /** Paints the page's area of the bitmap white: the stand-in does not draw page content. */
    public void renderPageBitmap(PdfDocument doc, Bitmap bitmap, int pageIndex, int startX, int startY,
                                 int drawSizeX, int drawSizeY, boolean renderAnnot) {
        Paint paint = new Paint();
        paint.setColor(Color.WHITE);
        new Canvas(bitmap).drawRect(startX, startY, startX + drawSizeX, startY + drawSizeY, paint);
    }

    /** The stand-in reads no link annotations, so a tap on a page finds no link. */
    public List<PdfDocument.Link> getPageLinks(PdfDocument doc, int pageIndex) {
        return new ArrayList<>();
    }

    public void closeDocument(PdfDocument doc) {
        pageSizes.remove(doc);
        doc.mNativePagesPtr.clear();
        if (doc.parcelFileDescriptor != null) {
            try {
                doc.parcelFileDescriptor.close();
            } catch (IOException ignored) {
            }
            doc.parcelFileDescriptor = null;
        }
    }

    private List<Size> pages(PdfDocument doc) {
        List<Size> sizes = pageSizes.get(doc);
        if (sizes == null) throw new IllegalStateException("Document is closed");
        return sizes;
    }

    /** Width and height in points of each page, in page order. */
    private static List<float[]> readPageBoxes(String pdf) throws IOException {
        // Every "N G obj ... endobj"; a later one with the same number (an update) wins.
        Map<Integer, String> objects = new HashMap<>();
        Matcher m = OBJ.matcher(pdf);
        int pos = 0;
        while (m.find(pos)) {
            int end = pdf.indexOf("endobj", m.end());
            if (end < 0) break;
            String body = pdf.substring(m.end(), end);
            int stream = body.indexOf("stream");
            objects.put(Integer.parseInt(m.group(1)), stream < 0 ? body : body.substring(0, stream));
            pos = end + 6;
        }
        String root = null;
        Matcher r = ROOT.matcher(pdf);
        while (r.find()) root = objects.get(Integer.parseInt(r.group(1)));
        Matcher p = root == null ? null : PAGES.matcher(root);
        if (p == null || !p.find()) throw new IOException("file not in PDF format or corrupted");
        List<float[]> boxes = new ArrayList<>();
        addPages(objects, Integer.parseInt(p.group(1)), null, boxes, new HashSet<>());
        if (boxes.isEmpty()) throw new IOException("file not in PDF format or corrupted");
        return boxes;
    }

    private static void addPages(Map<Integer, String> objects, int num, float[] inheritedBox,
                                 List<float[]> boxes, Set<Integer> seen) throws IOException {
        String node = objects.get(num);
        if (node == null || !seen.add(num)) throw new IOException("Broken page tree at object " + num);
        float[] box = mediaBox(objects, node);
        if (box == null) box = inheritedBox;
        Matcher kids = KIDS.matcher(node);
        if (kids.find()) {
            Matcher ref = REF.matcher(kids.group(1));
            while (ref.find()) addPages(objects, Integer.parseInt(ref.group(1)), box, boxes, seen);
        } else {
            if (box == null) throw new IOException("Page object " + num + " has no MediaBox");
            boxes.add(box);
        }
    }

    private static float[] mediaBox(Map<Integer, String> objects, String dict) {
        Matcher m = MEDIA_BOX.matcher(dict);
        String array = null;
        if (m.find()) {
            array = m.group(1);
        } else {
            Matcher ref = MEDIA_BOX_REF.matcher(dict);
            String target = ref.find() ? objects.get(Integer.parseInt(ref.group(1))) : null;
            Matcher a = target == null ? null : ARRAY.matcher(target);
            if (a != null && a.find()) array = a.group(1);
        }
        if (array == null) return null;
        String[] v = array.trim().split("\\s+");
        if (v.length != 4) return null;
        return new float[]{Math.abs(Float.parseFloat(v[2]) - Float.parseFloat(v[0])),
                Math.abs(Float.parseFloat(v[3]) - Float.parseFloat(v[1]))};
    }
}
