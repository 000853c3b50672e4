package com.Zalratec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Bundle;

import com.Zalratec.example.ExampleHostActivity;
import com.tencent.pdfium.PDFAnnotation;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Native graphics: the tools measure their drawn paths (PathMeasure). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AnnotationDrawingTest {
	@Rule
	public TemporaryFolder dir = new TemporaryFolder();
	private ExampleHostActivity host;

	@Before
	public void open() throws Exception {
		host = Harness.open(Harness.pdf(dir.getRoot(), null, false, "apple banana cherry", "second page"));
	}

	private void mode(int mode) throws InterruptedException {
		Bundle bundle = new Bundle();
		bundle.putInt("AnnoMode", mode);
		host.reader.doAction(11003, bundle, null);
		Harness.settle(host);
	}

	private PointF view(float x, float y) {
		return host.reader.pageView.pagePointToView(0, x, y);
	}

	/** The newest annotation on page 0, read back from the document. */
	private PDFAnnotation last() {
		PdfDocumentManager codec = host.reader.codec;
		int count = codec.getAnnotationCount(0);
		assertTrue("no annotation on page 0", count > 0);
		return codec.getAnnotation(0, count - 1);
	}

	@Test
	public void eachShapeToolDrawsAnAnnotationIntoThePage() throws Exception {
		int[][] modes = {{0, PDFAnnotation.TYPE_SQUARE}, {1, PDFAnnotation.TYPE_CIRCLE}, {2, PDFAnnotation.TYPE_HIGHLIGHT},
				{4, PDFAnnotation.TYPE_INK}, {9, PDFAnnotation.TYPE_ARROW}};
		PointF from = view(200, 300);
		PointF to = view(400, 500);
		for (int[] mode : modes) {
			host.calls.clear();
			mode(mode[0]);
			Harness.drag(host, from.x, from.y, to.x, to.y, 6, false);
			Harness.await(host, 104);
			PDFAnnotation drawn = last();
			assertEquals("mode " + mode[0], mode[1], drawn.getReaderType());
			assertTrue(PdfDocumentManager.isAppAnnotation(drawn));
			RectF rect = drawn.getRect();
			assertTrue("mode " + mode[0] + " " + rect, rect.left < 210 && rect.right > 390 && rect.top < 310 && rect.bottom > 490);
			int[] colour = BitmapUtils.getColor(mode[0]);
			assertArrayEquals("mode " + mode[0], new int[] {colour[0], colour[1], colour[2]}, java.util.Arrays.copyOf(drawn.getColor(), 3));
			assertEquals(BitmapUtils.getBorderSize(mode[0]) / host.reader.pageView.getPageScale(0), drawn.getBorder(), 0.01);
		}
		assertEquals(5, host.reader.codec.getAnnotationCount(0));
		Harness.settle(host);
		android.graphics.Bitmap page = host.reader.pages[0].thumbnail;
		float scale = host.reader.pages[0].getFitScale();
		int coloured = 0;
		for (int y = (int) (300 * scale); y < 500 * scale; y++) {
			int pixel = page.getPixel((int) (200 * scale), y);
			coloured += Math.abs((pixel >> 16 & 0xFF) - (pixel & 0xFF)) > 60 ? 1 : 0;
		}
		assertTrue(coloured > 10);
	}
}
