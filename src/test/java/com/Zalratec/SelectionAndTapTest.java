/*
 * Drives touch input on the continuous view of generated PDFs and checks what reaches the host. It
 * covers long-press text selection and its extension by the end handle, plain taps forwarded to
 * onSingleTap, and image extraction by tap and by long-press once enabled. It also covers the
 * outline shown when an annotation is long-pressed. Page points go through onPage before each
 * gesture, and host.calls is cleared wherever a later assertion must see only the calls made after
 * that point.
 */
package com.Zalratec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Bundle;
import android.view.MotionEvent;

import com.Zalratec.example.ExampleHostActivity;
import com.tencent.pdfium.PDFAnnotation;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SelectionAndTapTest {
	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	/**
	 * Maps a point on page 0 into view coordinates, so gestures hit page content wherever the page
	 * is laid out.
	 */
	private static PointF onPage(ExampleHostActivity host, float x, float y) {
		return host.reader.pageView.pagePointToView(0, x, y);
	}

	@Test
	public void longPressSelectsTextAndTheEndHandleExtendsIt() throws Exception {
		ExampleHostActivity host = Harness.open(Harness.pdf(dir.getRoot(), null, false, "apple banana cherry"));
		PDFScrollView view = host.reader.pageView;
		host.reader.doAction(31, Bitmap.createBitmap(30, 30, Bitmap.Config.ARGB_8888), null);
		PointF apple = onPage(host, 90, 85);
		Harness.longPress(host, apple.x, apple.y);
		String selected = Harness.bundles(host, 20).get(0).getString("selectContent");
		// Any prefix of apple at least two characters long is accepted, not only the whole word.
		assertTrue(selected, selected.length() >= 2 && "apple".startsWith(selected));
		assertTrue(view.isSelecting());

		// The end handle's icon hangs below and right of the selection's end point.
		PointF end = onPage(host, view.textSelector.mEndPoint.x, view.textSelector.mEndPoint.y);
		PointF past = onPage(host, 330, 85);
		host.calls.clear();
		// The handle is grabbed 15 pixels right of and below the selection's end point. It is then
		// dragged horizontally, in 5 steps, to the view x of page point 330, past cherry.
		Harness.drag(host, end.x + 15, end.y + 15, past.x, end.y + 15, 5, false);
		Harness.settle(host);
		// trim lets the extended selection carry whitespace at either end.
		assertEquals("apple banana cherry", Harness.bundles(host, 20).get(0).getString("selectContent").trim());

		// A tap away from the text ends the selection and sends callback 21.
		Harness.tap(host, 300, 300);
		assertTrue(Harness.codes(host).contains(21));
		assertFalse(view.isSelecting());
	}

	@Test
	public void plainTapGoesToTheHost() throws Exception {
		ExampleHostActivity host = Harness.open(Harness.pdf(dir.getRoot(), null, false, "text"));
		Harness.tap(host, 150, 300);
		Object[] tap = null;
		for (Object[] call : host.calls) {
			if ("onSingleTap".equals(call[0])) {
				tap = call;
			}
		}
		assertNotNull(tap);
		// The tap's x coordinate reaches the host unchanged.
		assertEquals(150, tap[1]);
	}

	@Test
	public void imagesAreExtractedByTapAndOfferedByLongPress() throws Exception {
		ExampleHostActivity host = Harness.open(Harness.imagePdf(dir.getRoot(), 0));
		host.reader.setLibsPath("", dir.newFolder("images").getPath());
		Bundle enable = new Bundle();
		enable.putBoolean("enable", true);
		// Image handling is switched on with action 10024 before any tap.
		host.reader.doAction(10024, enable, null);
		PointF image = onPage(host, 400, 312);
		Harness.tap(host, image.x, image.y);
		// Callback 307 carries the path of the extracted image file, which must decode to a 100 by
		// 80 bitmap.
		String path = ((Bundle) Harness.await(host, 307)[1]).getString("path");
		Bitmap extracted = BitmapFactory.decodeFile(path);
		assertEquals(100, extracted.getWidth());
		assertEquals(80, extracted.getHeight());

		// A long press on the image sends callback 306. Clearing the calls afterwards makes the
		// await below see only the 307 that follows action 334.
		Harness.longPress(host, image.x, image.y);
		assertNotNull(Harness.bundles(host, 306).get(0));
		host.calls.clear();
		host.reader.doAction(334, null, null);
		assertNotNull(((Bundle) Harness.await(host, 307)[1]).getString("path"));
	}

	@Test
	public void longPressOnAnAppAnnotationOutlinesIt() throws Exception {
		ExampleHostActivity host = Harness.open(Harness.pdf(dir.getRoot(), null, false, "text"));
		PdfDocumentManager codec = host.reader.codec;
		// Creates a square annotation straight through the codec on page 0, with an ID equal to
		// its author string and a rect from 300 to 400 in page coordinates.
		PDFAnnotation square = new NewAnnotation(codec, 0);
		square.createAnnotation(PDFAnnotation.TYPE_SQUARE, "QQBrowserNew1");
		square.setID("QQBrowserNew1");
		square.setPageSize(host.reader.getPageSize(0));
		square.setRect(new RectF(300, 300, 400, 400));
		Bundle enable = new Bundle();
		enable.putBoolean("enable", true);
		// Action 11031 enables annotation handling. A long press inside the square must then set
		// dashedRect, and callback 500 must report pdfCanAnno true.
		host.reader.doAction(11031, enable, null);
		PointF inside = onPage(host, 350, 350);
		Harness.longPress(host, inside.x, inside.y);
		assertNotNull(host.reader.pageView.dashedRect);
		assertTrue(Harness.bundles(host, 500).get(0).getBoolean("pdfCanAnno"));
	}
}
