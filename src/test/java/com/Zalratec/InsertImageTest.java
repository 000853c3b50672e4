/*
 * Exercises inserting a picture into page 0 as an editable image object: its size and aspect, its
 * pixels in the thumbnail, moving, resizing, rotating and deleting it, plus the signature variant
 * and a file that is not an image. Native graphics mode makes bitmaps hold real pixels, so colours
 * can be checked. insert drives action 11003 in AnnoMode 5 and returns the first annotation on
 * page 0. objectIndex and pixel then read the result back from the PDFium page object and the
 * page's thumbnail.
 */
package com.Zalratec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Bundle;

import com.Zalratec.d.SelectionState;
import com.Zalratec.example.ExampleHostActivity;
import com.tencent.pdfium.PDFium;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class InsertImageTest {
	@Rule
	public TemporaryFolder dir = new TemporaryFolder();
	private ExampleHostActivity host;

	@Before
	public void open() throws Exception {
		host = Harness.open(Harness.pdf(dir.getRoot(), null, false, "page with room for a picture"));
		// Before each test, actions 11005, 11006 and 11044 each receive a 20 x 20 ARGB bitmap.
		for (int action : new int[] {11005, 11006, 11044}) {
			host.reader.doAction(action, Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888), null);
		}
	}

	/** A 200x100 picture, red on the left half and blue on the right. */
	static File picture(File dir, Bitmap.CompressFormat format, String name) throws IOException {
		Bitmap bitmap = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		// Fills everything blue, then clips to the left 100 columns and fills red. The 200 x 100
		// picture therefore has an aspect ratio of 2 with a red left half.
		canvas.drawColor(Color.BLUE);
		canvas.clipRect(0, 0, 100, 100);
		canvas.drawColor(Color.RED);
		File file = new File(dir, name);
		try (FileOutputStream out = new FileOutputStream(file)) {
			// Android ignores the quality value of 95 for lossless PNG.
			bitmap.compress(format, 95, out);
		}
		return file;
	}

	private SelectionState insert(boolean signature) throws Exception {
		Bundle bundle = new Bundle();
		bundle.putInt("AnnoMode", 5);
		bundle.putString("sigPath", picture(dir.getRoot(), Bitmap.CompressFormat.PNG, "sign.png").getPath());
		bundle.putBoolean("isSignature", signature);
		host.reader.doAction(11003, bundle, null);
		// Callback 104 marks the insertion. settle then lets the page redraw before the annotation
		// is read.
		Harness.await(host, 104);
		Harness.settle(host);
		return (SelectionState) host.reader.pages[0].getAnnotations().get(0);
	}

	private int objectIndex(SelectionState item) {
		// The index of the page object named after the item, which is -1 once the object is gone.
		return host.reader.codec.pdfium.getPageObjectIndex(host.reader.codec.getPage(0), item.name);
	}

	private int pixel(SelectionState item, float fx, float fy) {
		float scale = host.reader.pages[0].getFitScale();
		RectF b = item.bounds;
		// Maps a fraction of the item's bounds to a thumbnail pixel by multiplying page units by
		// the fit scale. For example, fx 0.25 and fy 0.5 land a quarter of the way across at mid
		// height, in the red half.
		return host.reader.pages[0].thumbnail.getPixel((int) ((b.left + b.width() * fx) * scale), (int) ((b.top + b.height() * fy) * scale));
	}

	@Test
	public void imageIsInsertedWithItsAspectAndCanBeMovedScaledRotatedAndDeleted() throws Exception {
		SelectionState item = insert(false);
		assertTrue(item.name.startsWith("DocReader"));
		assertTrue(objectIndex(item) >= 0);
		assertEquals(2f, item.bounds.width() / item.bounds.height(), 0.05f);
		float viewWidth = item.bounds.width() * host.reader.pageView.getPageScale(0);
		// A normal picture must keep the source's aspect ratio of 2 and be shown at 67% of the
		// view width, within 3 px.
		assertEquals(host.reader.pageView.getViewWidth() * 0.67f, viewWidth, 3);
		assertTrue(Color.red(pixel(item, 0.25f, 0.5f)) > 200 && Color.blue(pixel(item, 0.25f, 0.5f)) < 50);
		assertTrue(Color.blue(pixel(item, 0.75f, 0.5f)) > 200);

		PDFScrollView view = host.reader.pageView;
		RectF before = new RectF(item.bounds);
		PointF centre = view.pagePointToView(0, before.centerX(), before.centerY());
		// Drags the picture's centre by (20, 30) view pixels, which is 20/scale and 30/scale in
		// page units.
		Harness.drag(host, centre.x, centre.y, centre.x + 20, centre.y + 30, 5, false);
		Harness.settle(host);
		float scale = view.getPageScale(0);
		long page = host.reader.codec.getPage(0);
		PDFium pdfium = host.reader.codec.pdfium;
		// After the move, a point 15/scale and 25/scale past the old bottom-right corner lies
		// inside the image. A point 5/scale inside the old top-left corner lies outside it.
		assertNotNull(pdfium.getImageObject(page, before.right + 15 / scale, before.bottom + 25 / scale, 0, 0, null));
		assertNull(pdfium.getImageObject(page, before.left + 5 / scale, before.top + 5 / scale, 0, 0, null));

		RectF moved = new RectF(item.bounds);
		PointF corner = view.pagePointToView(0, moved.right, moved.bottom);
		// Dragging the bottom-right corner by (24, 12) resizes the picture, so its width must grow
		// by more than 5 page units.
		Harness.drag(host, corner.x, corner.y, corner.x + 24, corner.y + 12, 5, false);
		Harness.settle(host);
		assertTrue(item.bounds.width() > moved.width() + 5);
		assertNotNull(pdfium.getImageObject(page, item.bounds.right - 2, item.bounds.bottom - 2, 0, 0, null));

		PointF rotate = view.pagePointToView(0, item.bounds.right, item.bounds.top);
		Harness.tap(host, rotate.x, rotate.y);
		// Tapping the top-right corner rotates the image. A sine of 1 and cosine of 0 mean a
		// quarter turn.
		double[] sinCos = pdfium.getImageRotateSin(page, objectIndex(item));
		assertEquals(1, sinCos[0], 0.01);
		assertEquals(0, sinCos[1], 0.01);

		// Clearing first ensures the 104 checked below comes from the delete tap on the top-left
		// corner.
		host.calls.clear();
		PointF delete = view.pagePointToView(0, item.bounds.left, item.bounds.top);
		Harness.tap(host, delete.x, delete.y);
		assertEquals(-1, objectIndex(item));
		assertTrue(host.reader.pages[0].getAnnotations().isEmpty());
		assertTrue(Harness.codes(host).contains(104));
	}

	@Test
	public void fileThatIsNoImageInsertsNothing() throws Exception {
		Bundle bundle = new Bundle();
		bundle.putInt("AnnoMode", 5);
		// An empty file with a .png name cannot be decoded, so no annotation is added and no 104
		// is sent.
		bundle.putString("sigPath", dir.newFile("not-an-image.png").getPath());
		host.reader.doAction(11003, bundle, null);
		Harness.settle(host);
		assertTrue(host.reader.pages[0].getAnnotations().isEmpty());
		assertTrue(Harness.bundles(host, 104).isEmpty());
	}

	@Test
	public void signatureIsSmallAndFixed() throws Exception {
		SelectionState item = insert(true);
		float viewWidth = item.bounds.width() * host.reader.pageView.getPageScale(0);
		// A signature is shown at 20% of the view width and keeps the aspect ratio of 2. A tap on
		// its top-right corner leaves its angle at 0.
		assertEquals(host.reader.pageView.getViewWidth() * 0.2f, viewWidth, 3);
		assertEquals(2f, item.bounds.width() / item.bounds.height(), 0.05f);
		PointF corner = host.reader.pageView.pagePointToView(0, item.bounds.right, item.bounds.top);
		Harness.tap(host, corner.x, corner.y);
		assertEquals(0, item.angle);
	}
}
