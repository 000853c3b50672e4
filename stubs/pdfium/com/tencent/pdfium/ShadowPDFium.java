// Stand-in for the native PDF engine library behind PDFium (libmttpdfcore/libmttpdfjni), which
// can't be had here. A Robolectric shadow whose @Implementation methods do the natives' work with
// Apache PDFBox. Handles are longs kept in static maps shared with ShadowPDFAnnotation; a page
// handle encodes its document handle and page index, so it keeps resolving after closePage.
package com.tencent.pdfium;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.contentstream.operator.Operator;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSFloat;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSNumber;
import org.apache.pdfbox.pdfparser.PDFStreamParser;
import org.apache.pdfbox.pdfwriter.ContentStreamWriter;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.common.PDStream;
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException;
import org.apache.pdfbox.pdmodel.font.PDFontDescriptor;
import org.apache.pdfbox.pdmodel.graphics.PDXObject;
import org.apache.pdfbox.pdmodel.graphics.image.JPEGFactory;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineItem;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineNode;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.pdfbox.text.TextPosition;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

@Implements(PDFium.class)
public class ShadowPDFium {
    /** One lock around every native: PDDocument is not thread-safe. */
    static final Object LOCK = new Object();
    static final long PAGE_BITS = 1L << 20;
    static final Map<Long, PDDocument> DOCS = new HashMap<>();
    static final Map<Long, PDFRenderer> RENDERERS = new HashMap<>();
    static final Map<Long, TextPage> TEXT_PAGES = new HashMap<>();
    static final Map<Long, PDImageXObject> IMAGES = new HashMap<>();
    private static long nextHandle = 1;

    /** Text of one page, index-aligned with each char's box in app page coordinates. */
    static final class TextPage {
        final long page;
        final StringBuilder text = new StringBuilder();
        final List<float[]> boxes = new ArrayList<>();

        TextPage(long page) {
            this.page = page;
        }
    }

    /** An image drawn by a top-level Do: its token index, resource name and CTM. */
    static final class Placed {
        final int doIndex;
        final COSName name;
        final double[] ctm;

        Placed(int doIndex, COSName name, double[] ctm) {
            this.doIndex = doIndex;
            this.name = name;
            this.ctm = ctm;
        }
    }

    static long newHandle() {
        return nextHandle++;
    }

    static PDDocument docOfPage(long page) {
        return DOCS.get(page / PAGE_BITS);
    }

    static int indexOfPage(long page) {
        return (int) (page % PAGE_BITS) - 1;
    }

    static PDPage page(long page) {
        PDDocument doc = docOfPage(page);
        int index = indexOfPage(page);
        return doc == null || index < 0 || index >= doc.getNumberOfPages() ? null : doc.getPage(index);
    }

    // Affine maps as {a, b, c, d, e, f}: (x, y) -> (a x + c y + e, b x + d y + f).
    static double[] compose(double[] first, double[] then) {
        return new double[] {
                first[0] * then[0] + first[1] * then[2], first[0] * then[1] + first[1] * then[3],
                first[2] * then[0] + first[3] * then[2], first[2] * then[1] + first[3] * then[3],
                first[4] * then[0] + first[5] * then[2] + then[4], first[4] * then[1] + first[5] * then[3] + then[5]};
    }

    static double[] invert(double[] m) {
        double det = m[0] * m[3] - m[1] * m[2];
        return new double[] {m[3] / det, -m[1] / det, -m[2] / det, m[0] / det,
                (m[2] * m[5] - m[3] * m[4]) / det, (m[1] * m[4] - m[0] * m[5]) / det};
    }

    static double[] apply(double[] m, double x, double y) {
        return new double[] {m[0] * x + m[2] * y + m[4], m[1] * x + m[3] * y + m[5]};
    }

    /** PDF user space to app page coordinates: crop box, /Rotate applied, origin top-left, y down. */
    static double[] toApp(PDPage page) {
        PDRectangle box = page.getCropBox();
        double llx = box.getLowerLeftX(), lly = box.getLowerLeftY(), urx = box.getUpperRightX(), ury = box.getUpperRightY();
        switch ((page.getRotation() % 360 + 360) % 360) {
            case 90:
                return new double[] {0, 1, 1, 0, -lly, -llx};
            case 180:
                return new double[] {-1, 0, 0, 1, urx, -lly};
            case 270:
                return new double[] {0, -1, -1, 0, ury, urx};
            default:
                return new double[] {1, 0, 0, -1, -llx, ury};
        }
    }

    static float[] displaySize(PDPage page) {
        PDRectangle box = page.getCropBox();
        boolean turned = page.getRotation() % 180 != 0;
        return new float[] {turned ? box.getHeight() : box.getWidth(), turned ? box.getWidth() : box.getHeight()};
    }

    static RectF rectToApp(PDPage page, PDRectangle r) {
        double[] m = toApp(page);
        double[] a = apply(m, r.getLowerLeftX(), r.getLowerLeftY());
        double[] b = apply(m, r.getUpperRightX(), r.getUpperRightY());
        return new RectF((float) Math.min(a[0], b[0]), (float) Math.min(a[1], b[1]), (float) Math.max(a[0], b[0]), (float) Math.max(a[1], b[1]));
    }

    static PDRectangle rectFromApp(PDPage page, float l, float t, float r, float b) {
        double[] m = invert(toApp(page));
        double[] p = apply(m, l, t);
        double[] q = apply(m, r, b);
        return new PDRectangle((float) Math.min(p[0], q[0]), (float) Math.min(p[1], q[1]),
                (float) Math.abs(q[0] - p[0]), (float) Math.abs(q[1] - p[1]));
    }

    static List<Object> tokens(PDPage page) throws IOException {
        return page.hasContents() ? new PDFStreamParser(page).parse() : new ArrayList<>();
    }

    static void writeTokens(PDDocument doc, PDPage page, List<Object> tokens) throws IOException {
        PDStream stream = new PDStream(doc);
        try (OutputStream out = stream.createOutputStream(COSName.FLATE_DECODE)) {
            new ContentStreamWriter(out).writeTokens(tokens);
        }
        page.setContents(stream);
    }

    /** Images drawn by the page's own content, in drawing order, with their CTMs. */
    static List<Placed> images(PDPage page, List<Object> tokens) throws IOException {
        List<Placed> placed = new ArrayList<>();
        Deque<double[]> saved = new ArrayDeque<>();
        double[] ctm = {1, 0, 0, 1, 0, 0};
        List<COSBase> operands = new ArrayList<>();
        for (int i = 0; i < tokens.size(); i++) {
            Object token = tokens.get(i);
            if (!(token instanceof Operator)) {
                operands.add((COSBase) token);
                continue;
            }
            String op = ((Operator) token).getName();
            if (op.equals("q")) {
                saved.push(ctm);
            } else if (op.equals("Q") && !saved.isEmpty()) {
                ctm = saved.pop();
            } else if (op.equals("cm") && operands.size() == 6) {
                double[] m = new double[6];
                for (int k = 0; k < 6; k++) {
                    m[k] = ((COSNumber) operands.get(k)).floatValue();
                }
                ctm = compose(m, ctm);
            } else if (op.equals("Do") && operands.size() == 1 && page.getResources() != null) {
                COSName name = (COSName) operands.get(0);
                if (page.getResources().isImageXObject(name)) {
                    placed.add(new Placed(i, name, ctm));
                }
            }
            operands.clear();
        }
        return placed;
    }

    static RectF appBounds(PDPage page, double[] ctm) {
        double[] m = compose(ctm, toApp(page));
        float l = Float.MAX_VALUE, t = Float.MAX_VALUE, r = -Float.MAX_VALUE, b = -Float.MAX_VALUE;
        for (double[] corner : new double[][] {{0, 0}, {1, 0}, {0, 1}, {1, 1}}) {
            double[] p = apply(m, corner[0], corner[1]);
            l = Math.min(l, (float) p[0]);
            r = Math.max(r, (float) p[0]);
            t = Math.min(t, (float) p[1]);
            b = Math.max(b, (float) p[1]);
        }
        return new RectF(l, t, r, b);
    }

    static List<Object> numbers(double[] m) {
        List<Object> list = new ArrayList<>();
        for (double v : m) {
            list.add(new COSFloat((float) v));
        }
        return list;
    }

    /** Transforms object i by the PDF-space map change: wraps its Do in q (ctm-relative) cm ... Q. */
    static boolean transformObject(long pageHandle, int objIndex, TransformFor change) throws IOException {
        PDPage page = page(pageHandle);
        List<Object> tokens = tokens(page);
        List<Placed> placed = images(page, tokens);
        if (objIndex < 0 || objIndex >= placed.size()) {
            return false;
        }
        Placed target = placed.get(objIndex);
        double[] ctm = target.ctm;
        double[] local = compose(compose(ctm, change.pdfMap(page, target)), invert(ctm));
        tokens.add(target.doIndex + 1, Operator.getOperator("Q"));
        List<Object> prefix = new ArrayList<>();
        prefix.add(Operator.getOperator("q"));
        prefix.addAll(numbers(local));
        prefix.add(Operator.getOperator("cm"));
        tokens.addAll(target.doIndex - 1, prefix);
        writeTokens(docOfPage(pageHandle), page, tokens);
        return true;
    }

    interface TransformFor {
        double[] pdfMap(PDPage page, Placed target);
    }

    static void render(long doc, long pageHandle, int startX, int startY, int sizeX, int sizeY, Bitmap bitmap) throws IOException {
        PDPage page = page(pageHandle);
        float[] size = displaySize(page);
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setBackground(Color.WHITE);
        g.clearRect(0, 0, w, h);
        g.translate(startX, startY);
        RENDERERS.computeIfAbsent(doc, k -> new PDFRenderer(DOCS.get(k)))
                .renderPageToGraphics(indexOfPage(pageHandle), g, sizeX / size[0], sizeY / size[1]);
        g.dispose();
        bitmap.setPixels(image.getRGB(0, 0, w, h, null, 0, w), 0, w, 0, 0, w, h);
    }

    @Implementation
    protected long openDocument(String filePath, String password) throws Exception {
        byte[] bytes = Files.readAllBytes(Paths.get(filePath));
        synchronized (LOCK) {
            try {
                PDDocument doc = Loader.loadPDF(bytes, password == null ? "" : password);
                long handle = newHandle();
                DOCS.put(handle, doc);
                return handle;
            } catch (InvalidPasswordException e) {
                throw new PDFPasswordException(e.getMessage());
            }
        }
    }

    @Implementation
    protected int getPageCount(long document) {
        synchronized (LOCK) {
            return DOCS.get(document).getNumberOfPages();
        }
    }

    @Implementation
    protected long loadPage(long document, int pageIndex) {
        synchronized (LOCK) {
            PDDocument doc = DOCS.get(document);
            return doc == null || pageIndex < 0 || pageIndex >= doc.getNumberOfPages() ? 0 : document * PAGE_BITS + pageIndex + 1;
        }
    }

    /**
     * The rotate argument is ignored; the size is the crop box with the page's own /Rotate
     * applied.
     */
    @Implementation
    protected float[] getPagesSize(long document, int index, int rotate) {
        synchronized (LOCK) {
            return displaySize(DOCS.get(document).getPage(index));
        }
    }

    /**
     * Empty: a page handle here is only the document handle and page index packed into one long,
     * so there is nothing to free and the handle keeps resolving afterwards.
     */
    @Implementation
    protected void closePage(long page) {
    }

    @Implementation
    protected void closeDocument(long document) throws IOException {
        synchronized (LOCK) {
            RENDERERS.remove(document);
            PDDocument doc = DOCS.remove(document);
            if (doc != null) {
                doc.close();
            }
        }
    }

    /**
     * The annotation flag is ignored; PDFBox's PDFRenderer draws annotation appearances whatever
     * its value.
     */
    @Implementation
    protected void renderPage(long document, long page, int startX, int startY, int sizeX, int sizeY, Bitmap surface, boolean annotation) throws IOException {
        synchronized (LOCK) {
            render(document, page, startX, startY, sizeX, sizeY, surface);
        }
    }

    /**
     * Renders in one pass under the lock, then calls back once with DONE, or with FAILED if
     * rendering threw; no intermediate progress is reported.
     */
    @Implementation
    protected void renderPageProgressive(long document, long page, int startX, int startY, int sizeX, int sizeY, Bitmap surface, IProgressiveCallback callback, boolean annotation) {
        int status = IProgressiveCallback.STATUS_DONE;
        synchronized (LOCK) {
            try {
                render(document, page, startX, startY, sizeX, sizeY, surface);
            } catch (Exception e) {
                e.printStackTrace();
                status = IProgressiveCallback.STATUS_FAILED;
            }
        }
        callback.onProgressive(status);
    }

    /** Engine page coordinates are the app's with y measured up from the page's bottom. */
    @Implementation
    protected Point nativePageCoordsToDevice(long pagePtr, int startX, int startY, int sizeX, int sizeY, int rotate, double x, double y) {
        // The rotate argument is ignored; only the page's own /Rotate, through displaySize,
        // affects the result.
        synchronized (LOCK) {
            float[] size = displaySize(page(pagePtr));
            return new Point((int) Math.round(startX + x * sizeX / size[0]), (int) Math.round(startY + (size[1] - y) * sizeY / size[1]));
        }
    }

    @Implementation
    protected long loadTextPage(long page) throws IOException {
        synchronized (LOCK) {
            final TextPage textPage = new TextPage(page);
            PDFTextStripper stripper = new PDFTextStripper() {
                private void add(char c, float[] box) {
                    textPage.text.append(c);
                    textPage.boxes.add(box);
                }

                @Override
                protected void writeString(String text, List<TextPosition> positions) {
                    for (TextPosition p : positions) {
                        PDFontDescriptor fd = p.getFont().getFontDescriptor();
                        float ascent = fd != null && fd.getAscent() > 0 ? fd.getAscent() / 1000f : 0.8f;
                        float descent = fd != null && fd.getDescent() < 0 ? -fd.getDescent() / 1000f : 0.2f;
                        float size = p.getFontSizeInPt();
                        float[] box = {p.getX(), p.getY() - ascent * size, p.getX() + p.getWidth(), p.getY() + descent * size};
                        for (char c : p.getUnicode().toCharArray()) {
                            add(c, box);
                        }
                    }
                }

                @Override
                protected void writeWordSeparator() {
                    add(' ', new float[4]);
                }

                @Override
                protected void writeLineSeparator() {
                    add('\n', new float[4]);
                }
            };
            stripper.setSortByPosition(true);
            stripper.setStartPage(indexOfPage(page) + 1);
            stripper.setEndPage(indexOfPage(page) + 1);
            stripper.writeText(docOfPage(page), new StringWriter());
            long handle = newHandle();
            TEXT_PAGES.put(handle, textPage);
            return handle;
        }
    }

    @Implementation
    protected void closeTextPage(long textPage) {
        synchronized (LOCK) {
            TEXT_PAGES.remove(textPage);
        }
    }

    @Implementation
    protected int getCharCount(long textPage) {
        synchronized (LOCK) {
            return TEXT_PAGES.get(textPage).text.length();
        }
    }

    @Implementation
    protected String getPageText(long textPage, int start, int count) {
        synchronized (LOCK) {
            return TEXT_PAGES.get(textPage).text.substring(start, start + count);
        }
    }

    @Implementation
    protected float[] getCharBoxInPageCoords(long textPage, int charIndex, int count) {
        synchronized (LOCK) {
            TextPage tp = TEXT_PAGES.get(textPage);
            float height = displaySize(page(tp.page))[1];
            float[] out = new float[count * 4];
            for (int i = 0; i < count; i++) {
                float[] box = tp.boxes.get(charIndex + i);
                if (box[2] > box[0]) {
                    out[i * 4] = box[0];
                    out[i * 4 + 1] = height - box[1];
                    out[i * 4 + 2] = box[2];
                    out[i * 4 + 3] = height - box[3];
                }
            }
            return out;
        }
    }

    /** Flag bit 1 asks for a case-sensitive match; each hit gives one Rect per line it spans. */
    @Implementation
    protected ArrayList search(byte[] str, int flags, long textPage, double pageHeight, double pageWidth, long page) {
        synchronized (LOCK) {
            TextPage tp = TEXT_PAGES.get(textPage);
            String query = new String(str, StandardCharsets.UTF_16LE);
            String text = tp.text.toString();
            if ((flags & 1) == 0) {
                query = query.toLowerCase(Locale.ROOT);
                text = text.toLowerCase(Locale.ROOT);
            }
            ArrayList<ArrayList<Rect>> hits = new ArrayList<>();
            for (int at = query.isEmpty() ? -1 : text.indexOf(query); at >= 0; at = text.indexOf(query, at + query.length())) {
                ArrayList<Rect> rects = new ArrayList<>();
                RectF line = null;
                for (int i = at; i <= at + query.length(); i++) {
                    float[] box = i < at + query.length() ? tp.boxes.get(i) : null;
                    boolean lineBreak = box == null || text.charAt(i) == '\n';
                    if (lineBreak && line != null) {
                        rects.add(new Rect((int) Math.floor(line.left), (int) Math.floor(line.top), (int) Math.ceil(line.right), (int) Math.ceil(line.bottom)));
                        line = null;
                    } else if (!lineBreak && box[2] > box[0]) {
                        if (line == null) {
                            line = new RectF(box[0], box[1], box[2], box[3]);
                        } else {
                            line.union(box[0], box[1], box[2], box[3]);
                        }
                    }
                }
                if (!rects.isEmpty()) {
                    hits.add(rects);
                }
            }
            return hits.isEmpty() ? null : hits;
        }
    }

    /**
     * Empty: every render here finishes inside its own locked call, so there is nothing left
     * running to stop.
     */
    @Implementation
    protected void forceStop(long document) {
    }

    @Implementation
    protected PDFium.OutlineItem[] getOutline(long document) throws IOException {
        synchronized (LOCK) {
            PDDocument doc = DOCS.get(document);
            List<PDFium.OutlineItem> items = new ArrayList<>();
            if (doc != null && doc.getDocumentCatalog().getDocumentOutline() != null) {
                addOutline(doc, doc.getDocumentCatalog().getDocumentOutline(), 0, items);
            }
            return items.toArray(new PDFium.OutlineItem[0]);
        }
    }

    private static void addOutline(PDDocument doc, PDOutlineNode node, int level, List<PDFium.OutlineItem> items) throws IOException {
        for (PDOutlineItem item : node.children()) {
            PDPage target = item.findDestinationPage(doc);
            items.add(new PDFium.OutlineItem(item.getTitle(), target == null ? 0 : doc.getPages().indexOf(target), level));
            addOutline(doc, item, level + 1, items);
        }
    }

    @Implementation
    protected ImageObject getImageObject(long page, float x, float y, float width, float height, byte[] jpgData) throws IOException {
        synchronized (LOCK) {
            PDPage p = page(page);
            List<Placed> placed = images(p, tokens(p));
            for (int i = placed.size() - 1; i >= 0; i--) {
                RectF r = appBounds(p, placed.get(i).ctm);
                if (r.contains(x, y)) {
                    return new ImageObject(i, (int) r.left, (int) r.top, (int) r.right, (int) r.bottom);
                }
            }
            return null;
        }
    }

    /** Format 4: blue, green, red, alpha bytes per pixel. */
    @Implementation
    protected Image getImage(long page, int objIndex) throws IOException {
        synchronized (LOCK) {
            PDPage p = page(page);
            Placed target = images(p, tokens(p)).get(objIndex);
            BufferedImage image = ((PDImageXObject) p.getResources().getXObject(target.name)).getImage();
            int w = image.getWidth(), h = image.getHeight();
            byte[] data = new byte[w * h * 4];
            int[] argb = image.getRGB(0, 0, w, h, null, 0, w);
            for (int i = 0; i < argb.length; i++) {
                data[i * 4] = (byte) argb[i];
                data[i * 4 + 1] = (byte) (argb[i] >> 8);
                data[i * 4 + 2] = (byte) (argb[i] >> 16);
                data[i * 4 + 3] = (byte) (argb[i] >>> 24);
            }
            return new Image(w, h, 4, data);
        }
    }

    /** {sin, cos} of the image's clockwise rotation as displayed. */
    @Implementation
    protected double[] getImageRotateSin(long page, int objIndex) throws IOException {
        synchronized (LOCK) {
            PDPage p = page(page);
            double[] m = compose(images(p, tokens(p)).get(objIndex).ctm, toApp(p));
            double length = Math.hypot(m[0], m[1]);
            return new double[] {m[1] / length, m[0] / length};
        }
    }

    @Implementation
    protected long createNewDocument() {
        synchronized (LOCK) {
            long handle = newHandle();
            DOCS.put(handle, new PDDocument());
            return handle;
        }
    }

    @Implementation
    protected long createJpegImageObj(long document, String filePath) {
        synchronized (LOCK) {
            try {
                PDImageXObject image = JPEGFactory.createFromByteArray(DOCS.get(document), Files.readAllBytes(Paths.get(filePath)));
                long handle = newHandle();
                IMAGES.put(handle, image);
                return handle;
            } catch (Exception e) {
                return -1;
            }
        }
    }

    /** The bytes come from Bitmap.copyPixelsToBuffer, whose channel order a 1x1 probe finds. */
    @Implementation
    protected long createFlateImageObj(long document, byte[] pixels, int width, int height) throws IOException {
        Bitmap probe = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        probe.setPixel(0, 0, 0xFF102030);
        ByteBuffer buffer = ByteBuffer.allocate(probe.getByteCount());
        probe.copyPixelsToBuffer(buffer);
        int[] at = new int[4];
        for (int i = 0; i < 4; i++) {
            int v = buffer.array()[i] & 0xFF;
            at[v == 0xFF ? 0 : v == 0x10 ? 1 : v == 0x20 ? 2 : 3] = i;
        }
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        for (int i = 0; i < width * height; i++) {
            int o = i * 4;
            image.setRGB(i % width, i / width, (pixels[o + at[0]] & 0xFF) << 24 | (pixels[o + at[1]] & 0xFF) << 16
                    | (pixels[o + at[2]] & 0xFF) << 8 | (pixels[o + at[3]] & 0xFF));
        }
        synchronized (LOCK) {
            long handle = newHandle();
            IMAGES.put(handle, LosslessFactory.createFromImage(DOCS.get(document), image));
            return handle;
        }
    }

    /** Draws the image filling the app rect, under a resource named by the tag. */
    @Implementation
    protected boolean insertImage(long page, long imageObj, float left, float top, float right, float bottom, byte[] name) throws IOException {
        synchronized (LOCK) {
            PDPage p = page(page);
            PDImageXObject image = IMAGES.get(imageObj);
            if (p == null || image == null) {
                return false;
            }
            double[] fromApp = invert(toApp(p));
            double[] origin = apply(fromApp, left, bottom);
            double[] xEnd = apply(fromApp, right, bottom);
            double[] yEnd = apply(fromApp, left, top);
            double[] ctm = {xEnd[0] - origin[0], xEnd[1] - origin[1], yEnd[0] - origin[0], yEnd[1] - origin[1], origin[0], origin[1]};
            if (p.getResources() == null) {
                p.setResources(new PDResources());
            }
            COSName tag = COSName.getPDFName(new String(name, StandardCharsets.UTF_16LE));
            p.getResources().put(tag, (PDXObject) image);
            List<Object> tokens = new ArrayList<>();
            tokens.add(Operator.getOperator("q"));
            tokens.addAll(tokens(p));
            tokens.add(Operator.getOperator("Q"));
            tokens.add(Operator.getOperator("q"));
            tokens.addAll(numbers(ctm));
            tokens.addAll(Arrays.asList(Operator.getOperator("cm"), tag, Operator.getOperator("Do"), Operator.getOperator("Q")));
            writeTokens(docOfPage(page), p, tokens);
            return true;
        }
    }

    @Implementation
    protected int getPageObjectIndex(long page, String name) throws IOException {
        synchronized (LOCK) {
            PDPage p = page(page);
            List<Placed> placed = images(p, tokens(p));
            for (int i = 0; i < placed.size(); i++) {
                if (placed.get(i).name.getName().equals(name)) {
                    return i;
                }
            }
            return -1;
        }
    }

    /** Moves by (dx, dy) app units and scales uniformly about the object's top-left. */
    @Implementation
    protected boolean updateObjectRect(long page, int objIndex, final float dx, final float dy, final float scale) throws IOException {
        synchronized (LOCK) {
            return transformObject(page, objIndex, (p, target) -> {
                RectF r = appBounds(p, target.ctm);
                double[] appMap = {scale, 0, 0, scale, r.left - r.left * scale + dx, r.top - r.top * scale + dy};
                return compose(compose(toApp(p), appMap), invert(toApp(p)));
            });
        }
    }

    /** Applies the 2x2 matrix (PDF space) about the object's centre. */
    @Implementation
    protected boolean rotateObject(long page, int objIndex, final double a, final double b, final double c, final double d, double e, double f) throws IOException {
        synchronized (LOCK) {
            return transformObject(page, objIndex, (p, target) -> {
                double[] centre = apply(target.ctm, 0.5, 0.5);
                double[] toOrigin = {1, 0, 0, 1, -centre[0], -centre[1]};
                double[] back = {1, 0, 0, 1, centre[0], centre[1]};
                return compose(compose(toOrigin, new double[] {a, b, c, d, 0, 0}), back);
            });
        }
    }

    @Implementation
    protected boolean deletePageObject(long page, int objIndex) throws IOException {
        synchronized (LOCK) {
            PDPage p = page(page);
            List<Object> tokens = tokens(p);
            List<Placed> placed = images(p, tokens);
            if (objIndex < 0 || objIndex >= placed.size()) {
                return false;
            }
            int doIndex = placed.get(objIndex).doIndex;
            tokens.subList(doIndex - 1, doIndex + 1).clear();
            writeTokens(docOfPage(page), p, tokens);
            return true;
        }
    }

    @Implementation
    protected int addImagePage(long document, long imageObj) throws IOException {
        synchronized (LOCK) {
            PDDocument doc = DOCS.get(document);
            PDImageXObject image = IMAGES.get(imageObj);
            PDPage page = new PDPage(new PDRectangle(image.getWidth(), image.getHeight()));
            doc.addPage(page);
            try (PDPageContentStream content = new PDPageContentStream(doc, page)) {
                content.drawImage(image, 0, 0, image.getWidth(), image.getHeight());
            }
            return doc.getNumberOfPages() - 1;
        }
    }

    /** Writes the whole PDF through the descriptor, truncating what was there. */
    @Implementation
    protected void saveDoc(long document, int fd) throws IOException {
        synchronized (LOCK) {
            PDDocument doc = DOCS.get(document);
            if (doc.isEncrypted()) {
                doc.setAllSecurityToBeRemoved(true);
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            doc.save(bytes);
            try (FileOutputStream out = new FileOutputStream("/proc/self/fd/" + fd)) {
                out.write(bytes.toByteArray());
            }
        }
    }

    @Implementation
    protected int getPageAnnosCount(long page) throws IOException {
        synchronized (LOCK) {
            PDPage p = page(page);
            return p == null ? 0 : p.getAnnotations().size();
        }
    }
}
