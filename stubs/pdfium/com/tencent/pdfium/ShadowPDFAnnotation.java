// Stand-in for the native PDF engine library's annotation calls behind PDFAnnotation, which can't
// be had here. A Robolectric shadow whose @Implementation methods read and write the page's /Annots
// with Apache PDFBox; the index of each call is a position in /Annots. Coordinates come in app page
// coordinates (see ShadowPDFium.toApp).
package com.tencent.pdfium;

import android.graphics.RectF;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.apache.pdfbox.pdmodel.graphics.state.PDExtendedGraphicsState;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationLine;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationMarkup;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationSquareCircle;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceDictionary;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceStream;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDBorderStyleDictionary;
import org.apache.pdfbox.pdmodel.PDAppearanceContentStream;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;

@Implements(PDFAnnotation.class)
public class ShadowPDFAnnotation {
    private static final String[] SUBTYPES = new String[25];

    static {
        SUBTYPES[PDFAnnotation.TYPE_FREETEXT] = "FreeText";
        SUBTYPES[PDFAnnotation.TYPE_ARROW] = "Line";
        SUBTYPES[PDFAnnotation.TYPE_SQUARE] = "Square";
        SUBTYPES[PDFAnnotation.TYPE_CIRCLE] = "Circle";
        SUBTYPES[PDFAnnotation.TYPE_HIGHLIGHT] = "Highlight";
        SUBTYPES[PDFAnnotation.TYPE_UNDERLINE] = "Underline";
        SUBTYPES[PDFAnnotation.TYPE_STRIKEOUT] = "StrikeOut";
        SUBTYPES[PDFAnnotation.TYPE_STAMP] = "Stamp";
        SUBTYPES[PDFAnnotation.TYPE_INK] = "Ink";
        SUBTYPES[PDFAnnotation.TYPE_WATERMARK] = "Watermark";
    }

    private static final COSName CUSTOM_STRINGS = COSName.getPDFName("highLightType");
    private static final COSName STAMP_TEXT = COSName.getPDFName("StampText");

    private static PDPage page(long pagePtr) {
        return ShadowPDFium.page(pagePtr);
    }

    private static COSDictionary annot(long pagePtr, int index) throws IOException {
        PDPage page = page(pagePtr);
        List<PDAnnotation> annots = page == null ? null : page.getAnnotations();
        return annots == null || index < 0 || index >= annots.size() ? null : annots.get(index).getCOSObject();
    }

    private static int typeOf(COSDictionary dict) {
        String subtype = dict.getNameAsString(COSName.SUBTYPE);
        for (int type = 0; type < SUBTYPES.length; type++) {
            if (SUBTYPES[type] != null && SUBTYPES[type].equals(subtype)) {
                return type;
            }
        }
        return 0;
    }

    private static String utf16(byte[] bytes) {
        return new String(bytes, StandardCharsets.UTF_16LE);
    }

    private static float[] toPdf(PDPage page, float[] appPoints) {
        double[] m = ShadowPDFium.invert(ShadowPDFium.toApp(page));
        float[] out = new float[appPoints.length];
        for (int i = 0; i + 1 < appPoints.length; i += 2) {
            double[] p = ShadowPDFium.apply(m, appPoints[i], appPoints[i + 1]);
            out[i] = (float) p[0];
            out[i + 1] = (float) p[1];
        }
        return out;
    }

    private static float[] toAppPoints(PDPage page, float[] pdfPoints) {
        double[] m = ShadowPDFium.toApp(page);
        float[] out = new float[pdfPoints.length];
        for (int i = 0; i + 1 < pdfPoints.length; i += 2) {
            double[] p = ShadowPDFium.apply(m, pdfPoints[i], pdfPoints[i + 1]);
            out[i] = (float) p[0];
            out[i + 1] = (float) p[1];
        }
        return out;
    }

    private static COSArray floats(float[] values) {
        COSArray array = new COSArray();
        array.setFloatArray(values);
        return array;
    }

    @Implementation
    protected int createAnnotation(int type, long pagePtr, byte[] author) throws IOException {
        synchronized (ShadowPDFium.LOCK) {
            PDPage page = page(pagePtr);
            COSDictionary dict = new COSDictionary();
            dict.setItem(COSName.TYPE, COSName.ANNOT);
            dict.setName(COSName.SUBTYPE, type >= 0 && type < SUBTYPES.length && SUBTYPES[type] != null ? SUBTYPES[type] : "Unknown");
            dict.setString(COSName.T, utf16(author));
            dict.setItem(COSName.RECT, new PDRectangle(0, 0, 0, 0).getCOSArray());
            List<PDAnnotation> annots = page.getAnnotations();
            annots.add(PDAnnotation.createAnnotation(dict));
            page.setAnnotations(annots);
            return annots.size() - 1;
        }
    }

    @Implementation
    protected String getAnnotAuthor(long pagePtr, int index) throws IOException {
        synchronized (ShadowPDFium.LOCK) {
            COSDictionary dict = annot(pagePtr, index);
            return dict == null ? null : dict.getString(COSName.T);
        }
    }

    @Implementation
    protected int getAnnotIndex(long pagePtr, String id, int cached) throws IOException {
        synchronized (ShadowPDFium.LOCK) {
            if (id == null) {
                return cached;
            }
            COSDictionary at = annot(pagePtr, cached);
            if (at != null && id.equals(at.getString(COSName.T))) {
                return cached;
            }
            PDPage page = page(pagePtr);
            List<PDAnnotation> annots = page == null ? null : page.getAnnotations();
            for (int i = 0; annots != null && i < annots.size(); i++) {
                if (id.equals(annots.get(i).getCOSObject().getString(COSName.T))) {
                    return i;
                }
            }
            return -1;
        }
    }

    @Implementation
    protected int getReaderType(long pagePtr, int index) throws IOException {
        synchronized (ShadowPDFium.LOCK) {
            COSDictionary dict = annot(pagePtr, index);
            return dict == null ? 0 : typeOf(dict);
        }
    }

    /**
     * The width and height arguments are ignored; the rect is mapped from the crop box alone, and
     * a missing annotation or /Rect gives an empty RectF.
     */
    @Implementation
    protected RectF getRectF(long pagePtr, int index, float width, float height) throws IOException {
        synchronized (ShadowPDFium.LOCK) {
            COSDictionary dict = annot(pagePtr, index);
            COSArray rect = dict == null ? null : dict.getCOSArray(COSName.RECT);
            return rect == null ? new RectF() : ShadowPDFium.rectToApp(page(pagePtr), new PDRectangle(rect));
        }
    }

    @Implementation
    protected void setRect(long pagePtr, int index, float width, float height, float left, float top, float right, float bottom) throws IOException {
        synchronized (ShadowPDFium.LOCK) {
            COSDictionary dict = annot(pagePtr, index);
            if (dict != null) {
                dict.setItem(COSName.RECT, ShadowPDFium.rectFromApp(page(pagePtr), left, top, right, bottom).getCOSArray());
            }
        }
    }

    private static int[] color(COSDictionary dict, COSName key, int alpha) {
        COSArray c = dict == null ? null : dict.getCOSArray(key);
        if (c == null || c.size() < 3) {
            return new int[] {0, 0, 0, key == COSName.IC ? 0 : alpha};
        }
        float[] v = c.toFloatArray();
        return new int[] {Math.round(v[0] * 255), Math.round(v[1] * 255), Math.round(v[2] * 255), alpha};
    }

    @Implementation
    protected void setColor(long pagePtr, int index, int[] color) throws IOException {
        synchronized (ShadowPDFium.LOCK) {
            COSDictionary dict = annot(pagePtr, index);
            if (dict != null) {
                dict.setItem(COSName.C, floats(new float[] {color[0] / 255f, color[1] / 255f, color[2] / 255f}));
                dict.setFloat(COSName.CA, color[3] / 255f);
            }
        }
    }

    @Implementation
    protected int[] getColor(long pagePtr, int index) throws IOException {
        synchronized (ShadowPDFium.LOCK) {
            COSDictionary dict = annot(pagePtr, index);
            return color(dict, COSName.C, dict == null ? 255 : Math.round(dict.getFloat(COSName.CA, 1f) * 255));
        }
    }

    /** Alpha 0 means no fill (no /IC). */
    @Implementation
    protected void setInteriorColor(long pagePtr, int index, int[] color) throws IOException {
        synchronized (ShadowPDFium.LOCK) {
            COSDictionary dict = annot(pagePtr, index);
            if (dict != null && color[3] == 0) {
                dict.removeItem(COSName.IC);
            } else if (dict != null) {
                dict.setItem(COSName.IC, floats(new float[] {color[0] / 255f, color[1] / 255f, color[2] / 255f}));
            }
        }
    }

    @Implementation
    protected int[] getInteriorColor(long pagePtr, int index) throws IOException {
        synchronized (ShadowPDFium.LOCK) {
            return color(annot(pagePtr, index), COSName.IC, 255);
        }
    }

    @Implementation
    protected void setBorder(long pagePtr, int index, float width) throws IOException {
        synchronized (ShadowPDFium.LOCK) {
            COSDictionary dict = annot(pagePtr, index);
            if (dict != null) {
                PDBorderStyleDictionary border = new PDBorderStyleDictionary();
                border.setWidth(width);
                dict.setItem(COSName.BS, border);
            }
        }
    }

    @Implementation
    protected float getBorder(long pagePtr, int index) throws IOException {
        synchronized (ShadowPDFium.LOCK) {
            COSDictionary dict = annot(pagePtr, index);
            COSDictionary border = dict == null ? null : dict.getCOSDictionary(COSName.BS);
            return border == null ? 0 : new PDBorderStyleDictionary(border).getWidth();
        }
    }

    /** Quads in app coordinates, corners top-left, top-right, bottom-left, bottom-right. */
    @Implementation
    protected boolean setQuadPoints(long pagePtr, int index, float width, float height, int[][] points) throws IOException {
        synchronized (ShadowPDFium.LOCK) {
            COSDictionary dict = annot(pagePtr, index);
            if (dict == null) {
                return false;
            }
            float[] flat = new float[points.length * 8];
            for (int i = 0; i < points.length; i++) {
                for (int k = 0; k < 8; k++) {
                    flat[i * 8 + k] = points[i][k];
                }
            }
            dict.setItem(COSName.QUADPOINTS, floats(toPdf(page(pagePtr), flat)));
            return true;
        }
    }

    @Implementation
    protected int[][] getQuadPoints(long pagePtr, int index, float width, float height) throws IOException {
        synchronized (ShadowPDFium.LOCK) {
            COSDictionary dict = annot(pagePtr, index);
            COSArray quads = dict == null ? null : dict.getCOSArray(COSName.QUADPOINTS);
            float[] flat = quads == null ? new float[0] : toAppPoints(page(pagePtr), quads.toFloatArray());
            int[][] points = new int[flat.length / 8][8];
            for (int i = 0; i < points.length * 8; i++) {
                points[i / 8][i % 8] = Math.round(flat[i]);
            }
            return points;
        }
    }

    @Implementation
    protected void setInkList(long pagePtr, int index, float width, float height, float[] points) throws IOException {
        synchronized (ShadowPDFium.LOCK) {
            COSDictionary dict = annot(pagePtr, index);
            if (dict != null) {
                COSArray inkList = new COSArray();
                inkList.add(floats(toPdf(page(pagePtr), points)));
                dict.setItem(COSName.INKLIST, inkList);
            }
        }
    }

    @Implementation
    protected float[] getInkList(long pagePtr, int index, float width, float height) throws IOException {
        synchronized (ShadowPDFium.LOCK) {
            COSDictionary dict = annot(pagePtr, index);
            COSArray inkList = dict == null ? null : dict.getCOSArray(COSName.INKLIST);
            if (inkList == null || inkList.size() == 0 || !(inkList.getObject(0) instanceof COSArray)) {
                return null;
            }
            return toAppPoints(page(pagePtr), ((COSArray) inkList.getObject(0)).toFloatArray());
        }
    }

    /** "ArrowPoints": tail, tip and the two wing points; drawn as a line with an open arrow. */
    @Implementation
    protected void setFloatList(long pagePtr, int index, float width, float height, String key, float[] value) throws IOException {
        synchronized (ShadowPDFium.LOCK) {
            COSDictionary dict = annot(pagePtr, index);
            if (dict != null) {
                float[] pdf = toPdf(page(pagePtr), value);
                dict.setItem(COSName.getPDFName(key), floats(pdf));
                if ("ArrowPoints".equals(key) && pdf.length >= 4) {
                    dict.setItem(COSName.L, floats(new float[] {pdf[0], pdf[1], pdf[2], pdf[3]}));
                    COSArray ends = new COSArray();
                    ends.add(COSName.getPDFName(PDAnnotationLine.LE_NONE));
                    ends.add(COSName.getPDFName(PDAnnotationLine.LE_OPEN_ARROW));
                    dict.setItem(COSName.LE, ends);
                }
            }
        }
    }

    @Implementation
    protected float[] getFloatList(long pagePtr, int index, float width, float height, String key) throws IOException {
        synchronized (ShadowPDFium.LOCK) {
            COSDictionary dict = annot(pagePtr, index);
            COSArray list = dict == null ? null : dict.getCOSArray(COSName.getPDFName(key));
            return list == null ? null : toAppPoints(page(pagePtr), list.toFloatArray());
        }
    }

    private static COSName stringKey(String key) {
        return "highLightType".equals(key) ? CUSTOM_STRINGS : COSName.getPDFName(key);
    }

    @Implementation
    protected void setStringValue(long pagePtr, int index, String key, byte[] value) throws IOException {
        synchronized (ShadowPDFium.LOCK) {
            COSDictionary dict = annot(pagePtr, index);
            if (dict != null) {
                dict.setString(stringKey(key), utf16(value));
            }
        }
    }

    @Implementation
    protected String getStringValue(long pagePtr, int index, String key) throws IOException {
        synchronized (ShadowPDFium.LOCK) {
            COSDictionary dict = annot(pagePtr, index);
            return dict == null ? null : dict.getString(stringKey(key));
        }
    }

    @Implementation
    protected void setFloatValue(long pagePtr, int index, String key, float value) throws IOException {
        synchronized (ShadowPDFium.LOCK) {
            COSDictionary dict = annot(pagePtr, index);
            if (dict != null) {
                dict.setFloat(COSName.getPDFName(key), value);
            }
        }
    }

    @Implementation
    protected float getFloatValue(long pagePtr, int index, String key) throws IOException {
        synchronized (ShadowPDFium.LOCK) {
            COSDictionary dict = annot(pagePtr, index);
            return dict == null ? 0 : dict.getFloat(COSName.getPDFName(key), 0);
        }
    }

    @Implementation
    protected void setFloatArray(long pagePtr, int index, String key, float[] values) throws IOException {
        synchronized (ShadowPDFium.LOCK) {
            COSDictionary dict = annot(pagePtr, index);
            if (dict != null) {
                dict.setItem(COSName.getPDFName(key), floats(values));
            }
        }
    }

    @Implementation
    protected int getPageRotation(long pagePtr) {
        synchronized (ShadowPDFium.LOCK) {
            return page(pagePtr).getRotation();
        }
    }

    @Implementation
    protected int getFlags(long pagePtr, int index) throws IOException {
        synchronized (ShadowPDFium.LOCK) {
            COSDictionary dict = annot(pagePtr, index);
            return dict == null ? 0 : dict.getInt(COSName.F, 0);
        }
    }

    @Implementation
    protected void setFlags(long pagePtr, int index, int value) throws IOException {
        synchronized (ShadowPDFium.LOCK) {
            COSDictionary dict = annot(pagePtr, index);
            if (dict != null) {
                dict.setInt(COSName.F, value);
            }
        }
    }

    /**
     * Only stores the text under /StampText and hands the requested width and height straight
     * back; nothing is measured here.
     */
    @Implementation
    protected float[] setStampInfo(long pagePtr, int index, String text, int width, int height) throws IOException {
        synchronized (ShadowPDFium.LOCK) {
            COSDictionary dict = annot(pagePtr, index);
            if (dict != null) {
                dict.setString(STAMP_TEXT, text == null ? "" : text);
            }
            return new float[] {width, height};
        }
    }

    @Implementation
    protected void delete(long pagePtr, int index) throws IOException {
        synchronized (ShadowPDFium.LOCK) {
            if (annot(pagePtr, index) != null) {
                PDPage page = page(pagePtr);
                List<PDAnnotation> annots = page.getAnnotations();
                annots.remove(index);
                page.setAnnotations(annots);
            }
        }
    }

    /** Rebuilds the normal appearance: PDFBox's handlers, or plain text for stamps and watermarks. */
    @Implementation
    protected void updateGenerateAp(long pagePtr, int index) throws IOException {
        synchronized (ShadowPDFium.LOCK) {
            COSDictionary dict = annot(pagePtr, index);
            if (dict == null) {
                return;
            }
            dict.removeItem(COSName.AP);
            PDAnnotation annotation = PDAnnotation.createAnnotation(dict);
            PDDocument doc = ShadowPDFium.docOfPage(pagePtr);
            int type = typeOf(dict);
            if (type == PDFAnnotation.TYPE_STAMP || type == PDFAnnotation.TYPE_WATERMARK) {
                textAppearance(doc, annotation, type);
            } else if (annotation instanceof PDAnnotationMarkup) {
                if (annotation instanceof PDAnnotationSquareCircle) {
                    // A zero /RD draws the border inside /Rect; without it PDFBox pads /Rect.
                    ((PDAnnotationSquareCircle) annotation).setRectDifferences(0);
                }
                annotation.constructAppearances(doc);
            }
        }
    }

    private static String printable(PDType1Font font, String text) {
        StringBuilder out = new StringBuilder();
        for (char c : text.toCharArray()) {
            try {
                font.encode(String.valueOf(c));
                out.append(c);
            } catch (Exception e) {
                out.append('?');
            }
        }
        return out.toString();
    }

    /** Stamp: its text in the colour within the rect. Watermark: DA text lines rotated by WMBox's angle. */
    private static void textAppearance(PDDocument doc, PDAnnotation annotation, int type) throws IOException {
        COSDictionary dict = annotation.getCOSObject();
        PDRectangle rect = annotation.getRectangle();
        PDAppearanceStream stream = new PDAppearanceStream(doc);
        stream.setBBox(new PDRectangle(rect.getWidth(), rect.getHeight()));
        stream.setResources(new PDResources());
        PDType1Font font = new PDType1Font(Standard14Fonts.FontName.HELVETICA);
        PDExtendedGraphicsState alpha = new PDExtendedGraphicsState();
        alpha.setNonStrokingAlphaConstant(dict.getFloat(COSName.CA, 1f));
        alpha.setStrokingAlphaConstant(dict.getFloat(COSName.CA, 1f));
        try (PDAppearanceContentStream content = new PDAppearanceContentStream(stream)) {
            content.setGraphicsStateParameters(alpha);
            if (type == PDFAnnotation.TYPE_STAMP) {
                int[] c = color(dict, COSName.C, 255);
                java.awt.Color colour = dict.getCOSArray(COSName.C) == null ? java.awt.Color.RED : new java.awt.Color(c[0], c[1], c[2]);
                String text = printable(font, dict.getString(STAMP_TEXT, ""));
                float size = rect.getHeight() * 0.6f;
                float textWidth = font.getStringWidth(text) / 1000 * size;
                if (textWidth > rect.getWidth() * 0.9f && textWidth > 0) {
                    size *= rect.getWidth() * 0.9f / textWidth;
                    textWidth = rect.getWidth() * 0.9f;
                }
                content.setStrokingColor(colour);
                content.setNonStrokingColor(colour);
                content.setLineWidth(2);
                content.addRect(1, 1, rect.getWidth() - 2, rect.getHeight() - 2);
                content.stroke();
                content.beginText();
                content.setFont(font, size);
                content.newLineAtOffset((rect.getWidth() - textWidth) / 2, (rect.getHeight() - size * 0.7f) / 2);
                content.showText(text);
                content.endText();
            } else {
                String[] da = dict.getString(COSName.DA, "/F 12 Tf 0 0 0 rg").split(" ");
                float size = Float.parseFloat(da[1]);
                content.setNonStrokingColor(new java.awt.Color(Float.parseFloat(da[3]), Float.parseFloat(da[4]), Float.parseFloat(da[5])));
                COSArray box = dict.getCOSArray(COSName.getPDFName("WMBox"));
                float[] wm = box == null ? new float[] {rect.getWidth(), rect.getHeight(), 0} : box.toFloatArray();
                float baseline = dict.getFloat(COSName.getPDFName("BASELINE"), size);
                double angle = Math.toRadians(wm[2]);
                content.transform(new org.apache.pdfbox.util.Matrix((float) Math.cos(angle), (float) Math.sin(angle),
                        (float) -Math.sin(angle), (float) Math.cos(angle), rect.getWidth() / 2, rect.getHeight() / 2));
                String[] lines = dict.getString(COSName.CONTENTS, "").split("\n");
                for (int i = 0; i < lines.length; i++) {
                    content.beginText();
                    content.setFont(font, size);
                    content.newLineAtOffset(-wm[0] / 2, wm[1] / 2 - baseline * (i + 1));
                    content.showText(printable(font, lines[i]));
                    content.endText();
                }
            }
        }
        PDAppearanceDictionary appearance = new PDAppearanceDictionary();
        appearance.setNormalAppearance(stream);
        annotation.setAppearance(appearance);
    }
}
