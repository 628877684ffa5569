/*
 * Renders a one-page A4 ECG report PDF with iText. createPDFFileWithData opens a Document on
 * fileName, draws the dotted grid through drawBackground, then the trace, frames and text through
 * drawEcgWave, and closes the file. The public fields hold the layout, colours and report strings,
 * so callers set them before that call. drawBackground rewrites gridRight and gridBottom, and
 * drawEcgWave then places its baselines and boxes from them, so that order matters. Every piece of
 * text reloads the font at fontName and is silently skipped if loading fails.
 */
package com.talvalia.emayecgmonitor.utils.pdftoimage;

import android.util.Log;

import com.itextpdf.text.BaseColor;
import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Element;
import com.itextpdf.text.Font;
import com.itextpdf.text.PageSize;
import com.itextpdf.text.pdf.BaseFont;
import com.itextpdf.text.pdf.PdfContentByte;
import com.itextpdf.text.pdf.PdfWriter;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class PM10PdfUtil {
    /**
     * Passed unchanged to new File, so it is the whole output path, and an existing file there is
     * truncated.
     */
    public String fileName = "Emay ECG Report";
    public String title = "Emay ECG Report";
    /**
     * Loaded with IDENTITY_H encoding on every drawText and drawTextCenter call.
     */
    public String fontName = "/sdcard/WQY_ZH.ttf";
    public String message_1 = "Name:" + "Alex Doe";
    public String message_2 = "Sex: Male";
    public String message_3 = "Age: 43";
    public String message_4 = "HR: 120" + "bpm";
    public String message_5 = "Duration: " + 30 + "s";
    public String message_6 = "Time: " + "2018-07-19 11:35";
    /**
     * Index 0 is drawn as a heading and indices 1 to 3 below it; anything past index 3 is ignored.
     */
    public String[] resultStringArray = {"Result:", "Normal", "Normal", "Normal"};
    public String autographString = "Doctor:";
    /**
     * Must not be null, since its length is read unconditionally when drawing.
     */
    public String autographString2 = "";
    public String speedString = "Speed:";
    public String gainString = "Gain:";

    //0.705是经过测算得出的比例
    public float REVISE = 0.705f;

    /**
     * iText's y axis grows upward, so gridTop (200) lies below gridBottom on the page.
     */
    public float gridTop = 200f;
    public float gridBottom = 617.5f;
    public float gridLeft = 48.25f;
    public float gridRight = 554.75f;
    /**
     * Evaluated once at construction from REVISE's initial value, giving 20 * 0.705 = 14.1 pt per
     * big cell; changing REVISE later does not change it.
     */
    public float gridUnit = 20f * REVISE;

    public BaseColor gridColor1 = BaseColor.BLACK;
    public BaseColor gridColor2 = BaseColor.BLACK;
    public BaseColor gridColor3 = new BaseColor(144, 144, 144);

    public PM10PdfUtil() {

    }
//data为波形数据,最多取7500个数据点,每1750个点为一行

    public void createPDFFileWithData(short[] data) {
        // Every failure is only printed, so the caller cannot tell whether the file was written.
        Document doc = new Document();
        try {
            FileOutputStream outputStream = new FileOutputStream(new File(fileName));
            //定义输出流。
            PdfWriter outputWriter = PdfWriter.getInstance(doc, outputStream);
            //定义PdfWriter并把doc和输出流联系起来。
            /**
             设置页面打开方式。
             PageModenone，缺省值，用户既不看到文档结构也不看到缩略图。
             PageModeUseOutlines，用户看到文档结构。
             PageModeUseThumbs，用户看到缩略图。
             */
            outputWriter.setViewerPreferences(PdfWriter.PageModeUseThumbs);
            // Set before doc.open() so the first page is A4, 595 x 842 pt.
            doc.setPageSize(PageSize.A4);
            //定义文档的页面大小.此处使用iText自带的页面大小枚举值。
            doc.open();
            //打开文档

            PdfContentByte cb = outputWriter.getDirectContent();
            Log.e("w + h", "h:" + doc.getPageSize().getHeight()
                    + "w:" + doc.getPageSize().getWidth());
            // The grid must come first so the trace is painted over it, and because drawBackground
            // sets the gridBottom that drawEcgWave reads.
            drawBackground(cb);
            drawEcgWave(cb, data);
            doc.newPage();
            //关闭文档
            doc.close();
            //关闭输出流
            outputStream.flush();
            outputStream.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (DocumentException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads the font from fontName. Returns null when loading fails.
     */
    private Font setChineseFont(int size) {
        BaseFont baseFont = null;
        try {
            baseFont = BaseFont.createFont(fontName, BaseFont.IDENTITY_H, false);
            Font fontChinese = new Font(baseFont, size, Font.NORMAL);
            return fontChinese;
        } catch (DocumentException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Creates a new BaseFont on each call and returns null on either exception, which drawText and
     * drawTextCenter take as a signal to draw nothing.
     */
    private BaseFont setChineseFont() {
        BaseFont baseFont = null;
        try {
            baseFont = BaseFont.createFont(fontName, BaseFont.IDENTITY_H, false);
            return baseFont;
        } catch (DocumentException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }


    /**
     * saveState and restoreState around the stroke keep each call self-contained, while stroke
     * colour, width and dash set by the caller beforehand still apply.
     */
    public void drawLine(PdfContentByte contentByte, float x1, float y1, float x2, float y2) {
        contentByte.saveState();
        contentByte.moveTo(x1, y1);
        contentByte.lineTo(x2, y2);
        contentByte.stroke();
        contentByte.restoreState();
    }

    /**
     * Font and fill are set without saving state, so they stay in effect after the call; (x, y) is
     * the start of the text baseline.
     */
    public void drawText(PdfContentByte contentByte, float x, float y, String text, float fontSize) {
        BaseFont baseFont = setChineseFont();
        if (baseFont == null) {
            return;
        }
        contentByte.setFontAndSize(baseFont, fontSize);
        contentByte.setColorFill(gridColor1);
        contentByte.beginText();
        contentByte.setTextMatrix(x, y);
        contentByte.showText(text);
        contentByte.endText();
    }

    /**
     * ALIGN_CENTER centres the string horizontally on centerX.
     */
    public void drawTextCenter(PdfContentByte contentByte, float centerX, float y, String text, float fontSize) {
        BaseFont baseFont = setChineseFont();
        if (baseFont == null) {
            return;
        }
        contentByte.setFontAndSize(baseFont, fontSize);
        contentByte.setColorFill(gridColor2);
        contentByte.beginText();
        contentByte.showTextAligned(Element.ALIGN_CENTER, text, centerX, y, 0);
        contentByte.endText();
    }

    void drawBackground(PdfContentByte contentByte) {
        //大格虚线
        contentByte.saveState();
        contentByte.setColorStroke(gridColor3);
        contentByte.setLineWidth(0.35f);//矩形端点大小
        // Dash pattern of 0.5 pt on, 0.5 pt off, starting at phase 0.
        contentByte.setLineDash(0.5f, 0.5f, 0);

        // With gridUnit 14.1 this gives gridRight = 48.25 + 493.5 = 541.75 and gridBottom = 200 +
        // 465.3 = 665.3, overriding the field defaults.
        gridRight = gridLeft + gridUnit * 35;
        gridBottom = gridTop + gridUnit * 33;
        // 34 horizontal and 36 vertical lines bound 33 rows by 35 columns of big cells.
        for (int i = 0; i < 34; i++) {
            drawLine(contentByte, gridLeft, gridTop + gridUnit * i, gridRight, gridTop + gridUnit * i);
        }

        for (int i = 0; i < 36; i++) {
            drawLine(contentByte, gridLeft + gridUnit * i, gridTop, gridLeft + gridUnit * i, gridBottom);
        }
        contentByte.restoreState();

        contentByte.saveState();
        contentByte.setLineWidth(0.35f);//矩形端点大小,也是网格间小格的横线宽度
//		背景小格点
        contentByte.setColorStroke(gridColor3);
        // Dots lie on a 2.82 pt (gridUnit / 5) lattice; i and j skip multiples of 5, which fall on
        // big-cell lines. Each dot is a vertical stroke from y - 0.175 to y + 0.175, as long as
        // the 0.35 pt line width, so it renders as a tiny square.
        for (int i = 1; i < 176; i++) {
            if (i % 5 == 0)
                continue;
            for (int j = 1; j < 166; j++) {
                if (j % 5 == 0)
                    continue;
                drawLine(contentByte,
                        gridLeft + gridUnit / 5f * i,
                        gridTop + 0.35f / 2 - 0.35f + gridUnit / 5f * j,
                        gridLeft + gridUnit / 5f * i,
                        gridTop + 0.35f / 2 + gridUnit / 5f * j);
            }
        }

        contentByte.restoreState();

//		矩形边
        contentByte.setLineWidth(0.35f);//矩形端点大小
        // This border is drawn outside any saved state, so width 0.35 and gridColor1 remain set
        // when the method returns.
        contentByte.setColorStroke(gridColor1);
        drawLine(contentByte, gridLeft, gridTop, gridRight, gridTop);
        drawLine(contentByte, gridLeft, gridBottom, gridRight, gridBottom);
        drawLine(contentByte, gridLeft, gridTop, gridLeft, gridBottom);
        drawLine(contentByte, gridRight, gridTop, gridRight, gridBottom);
    }

    //data为波形数组,16384为基线值
    private void drawEcgWave(PdfContentByte contentByte, short[] data) {
        // Null data returns before anything is drawn, so the page gets only the grid, with no text
        // or boxes.
        if (data == null) {
            return;
        }
        int waveLength = data.length;
        //要设置好基线
        float baseLine1 = gridBottom - 56.5f;
        float baseLine2 = baseLine1 - 70.5f;
        float baseLine3 = baseLine1 - 70.5f * 2;
        float baseLine4 = baseLine1 - 70.5f * 3;
        float baseLine5 = baseLine1 - 70.5f * 4;
        float baseLine6 = baseLine1 - 70.5f * 5;
        float baseLine7 = baseLine1 - 70.5f * 6;


        float[] baseLineGroup = new float[]{baseLine1, baseLine2, baseLine3, baseLine4, baseLine5, baseLine6, baseLine7};

        String time1 = "00:00";
        String time2 = "00:07";
        String time3 = "00:14";
        String time4 = "00:21";
        String time5 = "00:28";

        String[] time = {time1, time2, time3, time4, time5};

        contentByte.saveState();
        contentByte.setLineWidth(0.5f);//线粗
        contentByte.setColorStroke(gridColor1);

        float lastEndH = baseLine1;

        // With at most 7500 points, i / 1750 stays between 0 and 4, so only the first five
        // baselines and time labels are used.
        int tmp = 7500;
        if (waveLength > tmp) {
            waveLength = tmp;
        }

        for (int i = 0; i < waveLength; i++) {
            int numOfGroups = i / 1750;
            float baseLine = baseLineGroup[numOfGroups];
            // Offset from 16384 scales by 0.04 * 0.705 = 0.0282 pt per count; for example data
            // 16884 gives (16384 - 16884) * 40 / 1000 * 0.705 = -14.1, so endH sits one big cell
            // above the baseline.
            float endH = baseLine - (16384 - data[i]) * 40 / 1000f * REVISE;
            int numForGroup = i % 1750;
            // x advances 2 * 0.705 / 5 = 0.282 pt per sample from about 47.87, so sample 1750 ends
            // near 541.4, just inside gridRight; each 14.1 pt cell spans 50 samples.
            if (numForGroup > 1) {
                drawLine(contentByte, 2 * REVISE * (gridLeft + 8 / 100f - gridUnit * 1.02f + numForGroup / 5f),
                        lastEndH,
                        2 * REVISE * (gridLeft + 8 / 100f - gridUnit * 1.02f + (numForGroup + 1) / 5f),
                        endH);
            }
            // At a row start the pen resets to that row's baseline and the time label goes 30 pt
            // above it.
            if (numForGroup == 0) {
                lastEndH = baseLineGroup[numOfGroups];
                drawText(contentByte, 50, lastEndH + 30, time[numOfGroups], 10);
            } else {
                lastEndH = endH;
            }
        }

        contentByte.setColorFill(gridColor1);

        // 297.5 is half the 595 pt A4 width; y = 665.3 - 18 = 647.3.
        drawTextCenter(contentByte, 297.5f, gridBottom - 18, speedString + "25mm/s " + gainString + "10mm/mV ", 18);
//		结果区的矩形框
        contentByte.setLineWidth(0.5f);//矩形端点大小
        drawLine(contentByte, gridLeft, gridTop, gridRight, gridTop);
        // The result box runs from gridTop (200) down to 50, below the trace grid.
        drawLine(contentByte, gridLeft, gridTop - 150, gridRight, gridTop - 150);
        drawLine(contentByte, gridLeft, gridTop, gridLeft, gridTop - 150);
        drawLine(contentByte, gridRight, gridTop, gridRight, gridTop - 150);
//		信息区的矩形框
        contentByte.setLineWidth(2.5f);//线粗
        // The info box spans 678.3 to 770.3 and extends 2 pt past the grid on each side.
        drawLine(contentByte, gridLeft - 2, gridBottom + 13, gridRight + 2, gridBottom + 13);
        drawLine(contentByte, gridLeft - 2, gridBottom + 105, gridRight + 2, gridBottom + 105);
        drawLine(contentByte, gridLeft - 1, gridBottom + 13, gridLeft - 1, gridBottom + 105);
        drawLine(contentByte, gridRight + 1, gridBottom + 13, gridRight + 1, gridBottom + 105);

        drawTextCenter(contentByte, 297.5f, 780, title, 20);
        drawText(contentByte, 60, 725, "ECG", 28);
        // Patient details form two rows (y 745 and 705) in three columns (x 130, 240, 350).
        drawText(contentByte, 130, 745, message_1, 14);
        drawText(contentByte, 240, 745, message_2, 14);
        drawText(contentByte, 350, 745, message_3, 14);
        drawText(contentByte, 130, 705, message_4, 14);
        drawText(contentByte, 240, 705, message_5, 14);
        drawText(contentByte, 350, 705, message_6, 14);

        if (resultStringArray != null) {
            int resultTmpLen = resultStringArray.length;
            resultTmpLen = resultTmpLen > 4 ? 4 : resultTmpLen;
            // Index 0 is read unconditionally, so a non-null array needs at least one element; the
            // remaining entries land at y 142, 114 and 86.
            drawText(contentByte, 60, 180, resultStringArray[0], 18);
            for (int i = 1; i < resultTmpLen; i++) {
                drawText(contentByte, 100, 170 - i * 28, resultStringArray[i], 14);
            }
        }
        drawText(contentByte, 60, 75, this.autographString, 18);

        // A string of exactly 40 characters still gets "..." appended, because only lengths under
        // 40 are drawn whole.
        if (autographString2.length() < 40) {
            drawText(contentByte, 135, 55, autographString2, 18);
        } else {
            drawText(contentByte, 135, 55, autographString2.substring(0, 40) + "...", 18);
        }
        // Pairs with the saveState before the trace, undoing the fonts, fills and widths set since
        // then.
        contentByte.restoreState();
    }
}
