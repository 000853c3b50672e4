/*
 * Robolectric tests that drive annotation editing through PDFReader.doAction and simulated touches
 * on a two-page PDF built by Harness, then check the result through the codec's annotations and
 * the pixels of page 0's rendered thumbnail. Each test gets a fresh temporary folder and a host
 * opened in open(); helpers switch the annotation mode, turn page points into view points and
 * fetch the newest annotation on page 0. Several tests save with action 317, edit or delete
 * annotations, and revert with 11004 to check what comes back.
 */
package com.Zalratec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Bundle;
import android.view.MotionEvent;
import android.widget.EditText;

import com.Zalratec.example.ExampleHostActivity;
import com.tencent.pdfium.PDFAnnotation;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.Arrays;

/** Native graphics: the tools measure their drawn paths and the checks read rendered pixels. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AnnotationEditingTest {
	/**
	 * A new folder per test, deleted afterwards, holds the generated and saved PDFs.
	 */
	@Rule
	public TemporaryFolder dir = new TemporaryFolder();
	private ExampleHostActivity host;
	private PdfDocumentManager codec;

	@Before
	public void open() throws Exception {
		// Builds a two-page PDF with Harness and opens it; all later page-point checks are on page
		// 0.
		host = Harness.open(Harness.pdf(dir.getRoot(), null, false, "apple banana cherry", "second page"));
		codec = host.reader.codec;
		// Actions 11005 and 11006 are each given a blank 20 by 20 ARGB bitmap before any test
		// runs.
		host.reader.doAction(11005, Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888), null);
		host.reader.doAction(11006, Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888), null);
	}

	/**
	 * AnnoMode goes into the caller's bundle, so extra keys such as fontSize or the stamp text
	 * travel in the same 11003 action; -1 leaves the drawing mode. Settling afterwards runs the
	 * queued work before the caller goes on.
	 */
	private void mode(Bundle bundle, int mode) throws InterruptedException {
		bundle.putInt("AnnoMode", mode);
		host.reader.doAction(11003, bundle, null);
		Harness.settle(host);
	}

	/**
	 * Tests choose points in page 0 coordinates and touch at the view point this returns, so the
	 * checks hold at any zoom.
	 */
	private PointF view(float x, float y) {
		return host.reader.pageView.pagePointToView(0, x, y);
	}

	/**
	 * The newest annotation is taken to be the last index; the assert turns an empty page into a
	 * clear failure instead of a bad index.
	 */
	private PDFAnnotation last() {
		int count = codec.getAnnotationCount(0);
		assertTrue("no annotation on page 0", count > 0);
		return codec.getAnnotation(0, count - 1);
	}

	private PDFAnnotation drawRect() throws InterruptedException {
		// Page rect (200, 300) to (400, 500); tapDrawnRect's point (300, 400) is its centre, and
		// the delete taps use its top-left corner.
		Harness.drawRect(host, 200, 300, 400, 500);
		return last();
	}

	@Test
	public void eachShapeToolDrawsAnAnnotationIntoThePage() throws Exception {
		// Pairs of tool mode and the reader type its stroke must produce, for modes 0, 1, 2, 4 and
		// 9.
		int[][] modes = {{0, PDFAnnotation.TYPE_SQUARE}, {1, PDFAnnotation.TYPE_CIRCLE}, {2, PDFAnnotation.TYPE_HIGHLIGHT},
				{4, PDFAnnotation.TYPE_INK}, {9, PDFAnnotation.TYPE_ARROW}};
		for (int i = 0; i < modes.length; i++) {
			int[] mode = modes[i];
			// Each shape gets its own band, away from the icons of the one still selected.
			float top = 60 + 140 * i;
			// Band i runs from 60 + 140i to 180 + 140i in page units: 60 to 180 for the first
			// shape and 620 to 740 for the fifth.
			PointF from = view(200, top);
			PointF to = view(400, top + 120);
			// Calls are cleared so the await below needs a fresh 104 from this drag, not the
			// previous shape's.
			host.calls.clear();
			mode(new Bundle(), mode[0]);
			Harness.drag(host, from.x, from.y, to.x, to.y, 6, false);
			Harness.await(host, 104);
			PDFAnnotation drawn = last();
			assertEquals("mode " + mode[0], mode[1], drawn.getReaderType());
			assertTrue(PdfDocumentManager.isAppAnnotation(drawn));
			RectF rect = drawn.getRect();
			// The stored rect must cover the dragged span, allowing 10 page units of slack on each
			// side.
			assertTrue("mode " + mode[0] + " " + rect, rect.left < 210 && rect.right > 390 && rect.top < top + 10 && rect.bottom > top + 110);
			// Only RGB is compared; the alpha of the stored colour is not checked.
			int[] colour = BitmapUtils.getColor(mode[0]);
			assertArrayEquals("mode " + mode[0], new int[] {colour[0], colour[1], colour[2]}, Arrays.copyOf(drawn.getColor(), 3));
			// The border is stored in page units: the tool's border size divided by the page
			// scale, so a size of 6 at scale 2 is stored as 3.
			assertEquals(BitmapUtils.getBorderSize(mode[0]) / host.reader.pageView.getPageScale(0), drawn.getBorder(), 0.01);
			Harness.settle(host);
			Bitmap page = host.reader.pages[0].thumbnail;
			float scale = host.reader.pages[0].getFitScale();
			// Counts pixels along the band's middle row, from page x 200 to 400 scaled to the
			// thumbnail, whose red and blue differ by more than 60; white, black and greys have
			// equal red and blue, so only a coloured stroke counts.
			int coloured = 0;
			for (int x = (int) (200 * scale); x < 400 * scale; x++) {
				int pixel = page.getPixel(x, (int) ((top + 60) * scale));
				coloured += Math.abs((pixel >> 16 & 0xFF) - (pixel & 0xFF)) > 60 ? 1 : 0;
			}
			assertTrue("mode " + mode[0] + " is not in the rendered page", coloured > 0);
		}
		// One annotation per tool: none of the five replaced another.
		assertEquals(5, codec.getAnnotationCount(0));
	}

	@Test
	public void markupModesCoverTheSelectedText() throws Exception {
		int[][] modes = {{3, PDFAnnotation.TYPE_HIGHLIGHT}, {7, PDFAnnotation.TYPE_UNDERLINE}, {8, PDFAnnotation.TYPE_STRIKEOUT}};
		for (int[] mode : modes) {
			// The long press at page point (90, 85) selects the text under it, which the markup
			// mode then covers.
			PointF apple = view(90, 85);
			Harness.longPress(host, apple.x, apple.y);
			host.calls.clear();
			mode(new Bundle(), mode[0]);
			Harness.await(host, 104);
			PDFAnnotation markup = last();
			assertEquals(mode[1], markup.getReaderType());
			int[] quad = markup.getQuadPoints()[0];
			// The first quad must span the pressed point: x from at most 82 to past 90, y from
			// above 85 to below it.
			assertTrue(Arrays.toString(quad), quad[0] <= 82 && quad[2] > 90 && quad[1] < 85 && quad[5] > 85);
			// Leaving the mode and tapping elsewhere resets the selection, so each round starts
			// with a fresh long press.
			mode(new Bundle(), -1);
			Harness.tap(host, 300, 300);
		}
		// Three markups, one per mode, all on page 0.
		assertEquals(3, codec.getAnnotationCount(0));
	}

	@Test
	public void freeTextTakesTheTypedTextSizeAndColour() throws Exception {
		Bundle text = new Bundle();
		text.putInt("fontSize", 30);
		text.putString("fontColor", "#ff0000ff");
		mode(text, 6);
		// The 503 callback reports the font size given with the mode.
		assertEquals(30, Harness.bundles(host, 503).get(0).getInt("fontSize"));
		// The editor is the annotation view's first child; setting its text is the typing.
		EditText editor = (EditText) host.reader.annotationView.getChildAt(0);
		editor.setText("Hello note");
		Bundle restyle = new Bundle();
		restyle.putInt("fontSize", 40);
		restyle.putString("fontColor", "#ff00ff00");
		// Two restyles: the first sets size 40 and green, the second has no fontSize and sets red.
		// The checks expect size 40 and red, so a restyle without fontSize keeps the size.
		host.reader.doAction(11010, restyle, null);
		restyle.remove("fontSize");
		restyle.putString("fontColor", "#ffff0000");
		host.reader.doAction(11010, restyle, null);
		Harness.settle(host);
		PointF outside = view(500, 700);
		// A down and up outside the note, at page point (500, 700), commits it as an annotation.
		Harness.touch(host, MotionEvent.ACTION_DOWN, outside.x, outside.y);
		Harness.touch(host, MotionEvent.ACTION_UP, outside.x, outside.y);
		Harness.settle(host);
		PDFAnnotation free = last();
		assertEquals(PDFAnnotation.TYPE_FREETEXT, free.getReaderType());
		assertEquals("Hello note", free.getTextContents());
		float[] format = free.getTextFormat();
		// Size is format[0]; format[1] to format[3] are the colour as RGB fractions from 0 to 1,
		// here red (1, 0, 0).
		assertEquals(40, format[0], 0.01f);
		assertArrayEquals(new float[] {1, 0, 0}, Arrays.copyOfRange(format, 1, 4), 0.01f);
	}

	/** Opens a free-text editor at size 30 and types the note into it. */
	private void typeNote(String note) throws InterruptedException {
		Bundle text = new Bundle();
		text.putInt("fontSize", 30);
		mode(text, 6);
		((EditText) host.reader.annotationView.getChildAt(0)).setText(note);
	}

	@Test
	public void freeTextGrownPastThePageBottomIsMovedUpToIt() throws Exception {
		typeNote("Hello note");
		Bundle bigger = new Bundle();
		bigger.putInt("fontSize", 200);
		bigger.putString("fontColor", "#ff000000");
		// Size 200 makes the box grow past the page bottom.
		host.reader.doAction(11010, bigger, null);
		Harness.settle(host);
		RectF box = host.reader.annotationView.getAnno().getBounds();
		float pageBottom = host.reader.pageView.getPageBottom(0);
		// The box may end at most 1 pixel below the page bottom, and a height over 200 shows it
		// was grown and moved up rather than cut.
		assertTrue(box + " ends below " + pageBottom, box.bottom <= pageBottom + 1);
		assertTrue(box.height() > 200);
	}

	@Test
	public void revertKeepsAHiddenPrintableNoteHidden() throws Exception {
		typeNote("Hidden note");
		PointF outside = view(500, 700);
		Harness.touch(host, MotionEvent.ACTION_DOWN, outside.x, outside.y);
		Harness.touch(host, MotionEvent.ACTION_UP, outside.x, outside.y);
		Harness.settle(host);
		File saved = new File(dir.getRoot(), "note.pdf");
		Bundle save = new Bundle();
		save.putString("destfile", saved.getPath());
		// Action 317 saves to destfile; 221 is awaited before the file is read.
		host.reader.doAction(317, save, null);
		Harness.await(host, 221);
		// Another tool hides the note and marks it printable (/F 6).
		try (PDDocument doc = Loader.loadPDF(saved)) {
			PDAnnotation note = doc.getPage(0).getAnnotations().get(0);
			note.setHidden(true);
			note.setPrinted(true);
			doc.save(saved);
		}

		// Reopening gives a new host, so codec must be fetched again from it.
		host = Harness.open(saved);
		codec = host.reader.codec;
		// The reader sees the note as hidden once it loads the edited file.
		assertFalse(codec.getAnnotation(0, 0).getVisibility());
		drawRect();
		// 11004 reverts to the saved file: the new rect goes, and the count of 1 and the hidden
		// state show the note came back unchanged.
		host.reader.doAction(11004, null, null);
		Harness.settle(host);
		assertEquals(1, codec.getAnnotationCount(0));
		assertFalse(codec.getAnnotation(0, 0).getVisibility());
	}

	@Test
	public void stampIsPlacedInTheMiddleOfTheView() throws Exception {
		// Stamp text and size travel with mode 11 in the same bundle.
		Bundle stamp = new Bundle();
		stamp.putString("stamp_string", "APPROVED");
		stamp.putInt("string_width", 200);
		stamp.putInt("string_height", 50);
		mode(stamp, 11);
		Harness.await(host, 104);
		PDFAnnotation placed = last();
		assertEquals(PDFAnnotation.TYPE_STAMP, placed.getReaderType());
		RectF rect = placed.getRect();
		// The view centre is converted to page 0 coordinates; the stamp's centre must lie within 2
		// page units of it.
		PointF centre = host.reader.pageView.viewPointToPage(host.reader.pageView.getViewWidth() / 2f, host.reader.pageView.getViewHeight() / 2f, 0);
		assertEquals(centre.x, rect.centerX(), 2);
		assertEquals(centre.y, rect.centerY(), 2);
		Harness.settle(host);
		Bitmap page = host.reader.pages[0].thumbnail;
		float scale = host.reader.pages[0].getFitScale();
		int red = 0;
		// Counts pixels along the stamp's middle row with red above 150 and blue below 100.
		for (int x = (int) (rect.left * scale); x < rect.right * scale; x++) {
			int pixel = page.getPixel(x, (int) (rect.centerY() * scale));
			red += (pixel >> 16 & 0xFF) > 150 && (pixel & 0xFF) < 100 ? 1 : 0;
		}
		assertTrue(red > 0);
	}

	@Test
	public void colourAndWidthRestyleTheSelectedAnnotationOrBecomeDefaults() throws Exception {
		// The rect just drawn is the selected annotation, so the colour and width actions with
		// readerType 0 restyle it.
		PDFAnnotation rect = drawRect();
		Bundle colour = new Bundle();
		// 0xFF00FF00 is ARGB green; the annotation reports it as RGBA {0, 255, 0, 255}.
		colour.putInt("annoColor", 0xFF00FF00);
		colour.putInt("readerType", 0);
		host.reader.doAction(11011, colour, null);
		Bundle width = new Bundle();
		width.putFloat("annoBorderWidth", 12f);
		width.putInt("readerType", 0);
		host.reader.doAction(11012, width, null);
		Harness.settle(host);
		assertArrayEquals(new int[] {0, 255, 0, 255}, rect.getColor());
		// 12 view pixels become 12 divided by the page scale in page units.
		assertEquals(12f / host.reader.pageView.getPageScale(0), rect.getBorder(), 0.1f);

		// With readerType 1 the colour is applied again, and afterwards tool 0's default colour
		// reads green.
		colour.putInt("readerType", 1);
		host.reader.doAction(11011, colour, null);
		Bundle defaults = new Bundle();
		host.reader.doAction(11034, null, defaults);
		assertTrue(defaults.getBoolean("support_set_color"));
		assertArrayEquals(new int[] {0, 255, 0, 255}, BitmapUtils.getColor(0));
	}

	/** Leaves the drawing mode, lets taps select annotations and taps inside drawRect's rect. */
	private PointF tapDrawnRect() throws InterruptedException {
		mode(new Bundle(), -1);
		Bundle enable = new Bundle();
		enable.putBoolean("enable", true);
		// 11031 with enable true sets reader.annotationEnabled, as CapabilityQueriesTest checks.
		host.reader.doAction(11031, enable, null);
		PointF inside = view(300, 400);
		Harness.tap(host, inside.x, inside.y);
		return inside;
	}

	@Test
	public void tappedAnnotationIsSelectedMovedResizedAndDeleted() throws Exception {
		drawRect();
		PointF inside = tapDrawnRect();
		assertTrue(host.reader.isAnnotationViewShown());
		assertNotNull(host.reader.annotationView.getAnno().getAnnotation());
		// The 506 callback reports readerType 0, the rectangle tool.
		assertEquals(0, Harness.bundles(host, 506).get(0).getInt("readerType"));

		RectF before = last().getRect();
		// A drag of 30 by 20 view pixels inside the rect moves it by 30 and 20 divided by the page
		// scale, with its width kept within 2 units.
		Harness.drag(host, inside.x, inside.y, inside.x + 30, inside.y + 20, 5, false);
		Harness.settle(host);
		RectF moved = last().getRect();
		float scale = host.reader.pageView.getPageScale(0);
		assertEquals(before.left + 30 / scale, moved.left, 2);
		assertEquals(before.top + 20 / scale, moved.top, 2);
		assertEquals(before.width(), moved.width(), 2);

		// Dragging the bottom-right corner by 40 view pixels keeps the left edge and widens the
		// rect by 40 over the scale.
		PointF corner = view(moved.right, moved.bottom);
		Harness.drag(host, corner.x, corner.y, corner.x + 40, corner.y + 40, 5, false);
		Harness.settle(host);
		RectF resized = last().getRect();
		assertEquals(moved.left, resized.left, 2);
		assertEquals(moved.width() + 40 / scale, resized.width(), 2);

		PointF deleteIcon = view(resized.left, resized.top);
		// A tap at the top-left corner deletes the selected annotation, leaving page 0 empty.
		Harness.tap(host, deleteIcon.x, deleteIcon.y);
		assertEquals(0, codec.getAnnotationCount(0));
	}

	@Test
	public void revertBringsADeletedRectangleBackAtItsSize() throws Exception {
		// Saved with the rectangle, then deleted, then reverted: the rect must come back equal to
		// the drawn one.
		RectF drawn = drawRect().getRect();
		Bundle save = new Bundle();
		save.putString("destfile", new File(dir.getRoot(), "saved.pdf").getPath());
		host.reader.doAction(317, save, null);
		Harness.await(host, 221);
		tapDrawnRect();
		PointF deleteIcon = view(drawn.left, drawn.top);
		Harness.tap(host, deleteIcon.x, deleteIcon.y);
		assertEquals(0, codec.getAnnotationCount(0));

		host.reader.doAction(11004, null, null);
		Harness.settle(host);
		assertEquals(drawn, last().getRect());
	}

	private PDFAnnotation add(int type, String id, int[] colour) {
		// Builds an annotation on page 0 through the codec, bypassing the touch tools, at page
		// rect (50, 600) to (150, 700), with the given type, id and colour.
		PDFAnnotation added = new NewAnnotation(codec, 0);
		added.createAnnotation(type, id);
		added.setID(id);
		added.setPageSize(host.reader.getPageSize(0));
		added.setRect(new RectF(50, 600, 150, 700));
		added.setColor(colour);
		return added;
	}

	@Test
	public void revertRestoresTheAnnotationsOfTheLastSave() throws Exception {
		// Before 11042, page 0 gets this blue circle, the drawn rect, a yellow recolour of the
		// circle and a square with another id; afterwards two annotations remain.
		PDFAnnotation kept = add(PDFAnnotation.TYPE_CIRCLE, "QQBrowserNew7", new int[] {0, 0, 255, 255});
		drawRect();
		kept.setColor(new int[] {255, 255, 0, 255});
		add(PDFAnnotation.TYPE_SQUARE, "SomeoneElse", new int[] {0, 0, 0, 255});
		host.reader.doAction(11042, null, null);
		assertEquals(2, codec.getAnnotationCount(0));

		// After 11004 the square "SomeoneElse" is first and the circle second, blue again, and no
		// rect is left.
		host.reader.doAction(11004, null, null);
		Harness.settle(host);
		assertEquals(2, codec.getAnnotationCount(0));
		assertEquals("SomeoneElse", codec.getAnnotation(0, 0).getId());
		PDFAnnotation restored = codec.getAnnotation(0, 1);
		assertEquals(PDFAnnotation.TYPE_CIRCLE, restored.getReaderType());
		assertArrayEquals(new int[] {0, 0, 255, 255}, restored.getColor());
		Bitmap page = host.reader.pages[0].thumbnail;
		float scale = host.reader.pages[0].getFitScale();
		// (200, 400) lies on the drawn rectangle's left edge, so a white pixel there means its
		// border is gone from the rendered page.
		assertEquals(0xFFFFFFFF, page.getPixel((int) (200 * scale), (int) (400 * scale)));
	}
}
