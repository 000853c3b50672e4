/*
 * Checks saving edited documents and exporting images, then reads the written files back with
 * PDFBox. A two-page PDF is opened before each test. save clears the recorded calls, sends action
 * 317 with a destination and waits for callback 221. modified asks action 320 whether unsaved
 * edits remain. The tests check that annotations, an inserted image and a watermark reach the
 * saved file, and that a failed save reports an error.
 */
package com.Zalratec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.os.Bundle;

import com.Zalratec.example.ExampleHostActivity;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SaveAndExportTest {
	@Rule
	public TemporaryFolder dir = new TemporaryFolder();
	private File file;
	private ExampleHostActivity host;

	@Before
	public void open() throws Exception {
		file = Harness.pdf(dir.getRoot(), null, false, "first page", "second page");
		host = Harness.open(file);
	}

	private Bundle save(String dest) throws InterruptedException {
		// Clearing ensures the 221 awaited next belongs to this save.
		host.calls.clear();
		Bundle request = new Bundle();
		request.putString("destfile", dest);
		host.reader.doAction(317, request, null);
		Bundle result = (Bundle) Harness.await(host, 221)[1];
		Harness.settle(host);
		return result;
	}

	private boolean modified() {
		Bundle result = new Bundle();
		host.reader.doAction(320, null, result);
		return result.getBoolean("modified");
	}

	private static List<String> subtypes(PDPage page) throws Exception {
		List<String> found = new ArrayList<>();
		for (PDAnnotation annotation : page.getAnnotations()) {
			found.add(annotation.getSubtype());
		}
		return found;
	}

	@Test
	public void savedFileHoldsTheAnnotationsAndTheInsertedImage() throws Exception {
		// A freshly opened file is unmodified. A rectangle and an inserted picture together make
		// it modified.
		assertFalse(modified());
		Harness.drawRect(host, 100, 150, 300, 250);
		Bundle insert = new Bundle();
		insert.putInt("AnnoMode", 5);
		insert.putString("sigPath", InsertImageTest.picture(dir.getRoot(), Bitmap.CompressFormat.PNG, "p.png").getPath());
		insert.putBoolean("isSignature", false);
		host.reader.doAction(11003, insert, null);
		Harness.settle(host);
		assertTrue(modified());

		// The out folder does not exist yet, but the save must still succeed and report this path
		// as updatefile.
		File dest = new File(dir.getRoot(), "out/saved.pdf");
		Bundle result = save(dest.getPath());
		assertEquals("success", result.getString("saveresult"));
		assertEquals(dest.getPath(), result.getString("updatefile"));
		assertFalse(modified());
		try (PDDocument saved = Loader.loadPDF(dest)) {
			PDPage page = saved.getPage(0);
			// Only the rectangle becomes an annotation, and its T entry must start with a fixed
			// prefix. The picture is written as an image XObject in the page resources instead.
			assertEquals(List.of("Square"), subtypes(page));
			assertTrue(page.getAnnotations().get(0).getCOSObject().getString(COSName.T).startsWith("QQBrowserNew"));
			boolean image = false;
			for (COSName name : page.getResources().getXObjectNames()) {
				image |= name.getName().startsWith("DocReader") && page.getResources().isImageXObject(name);
			}
			assertTrue(image);
		}
	}

	@Test
	public void savingOverTheOpenFileAndFailingToSave() throws Exception {
		Harness.drawRect(host, 100, 150, 300, 250);
		assertEquals("success", save(file.getPath()).getString("saveresult"));
		try (PDDocument saved = Loader.loadPDF(file)) {
			assertEquals(List.of("Square"), subtypes(saved.getPage(0)));
		}

		// blocker is a regular file, so a path beneath it cannot be written. The save then reports
		// failed, with errcode 30001 on callback 210.
		File blocker = dir.newFile("blocker");
		Bundle failed = save(new File(blocker, "x.pdf").getPath());
		assertEquals("failed", failed.getString("saveresult"));
		assertEquals(30001, Harness.bundles(host, 210).get(0).getInt("errcode"));
	}

	@Test
	public void watermarkIsDrawnThenWrittenIntoTheFileOnce() throws Exception {
		Bundle mark = new Bundle();
		mark.putString("waterMarkText", "DRAFT");
		// 0xFF0000FF is opaque blue in ARGB. waterMarkFull and waterMarkShow are both set.
		mark.putInt("waterMarkColor", 0xFF0000FF);
		mark.putInt("waterMarkSize", 60);
		mark.putInt("waterMarkAngle", 30);
		mark.putBoolean("waterMarkShow", true);
		mark.putBoolean("waterMarkFull", true);
		host.reader.doAction(11041, mark, null);
		Harness.await(host, 104);
		Harness.settle(host);
		assertTrue(blue(host.screen) > 0);
		assertTrue(modified());

		File dest = new File(dir.getRoot(), "marked.pdf");
		save(dest.getPath());
		// Saving twice to the same file must still leave exactly one watermark annotation per
		// page.
		save(dest.getPath());
		// After saving, page 0 holds no separate watermark, while page 1's thumbnail still shows
		// blue.
		assertNull(host.reader.pages[0].getWatermark());
		assertTrue(blue(host.reader.pages[1].thumbnail) > 0);
		try (PDDocument saved = Loader.loadPDF(dest)) {
			for (PDPage page : saved.getPages()) {
				assertEquals(List.of("Watermark"), subtypes(page));
				String text = page.getAnnotations().get(0).getContents();
				// The annotation's contents hold the watermark text, repeated over more than one
				// line.
				assertTrue(text.contains("DRAFT") && text.split("\n").length > 1);
			}
		}
	}

	private static int blue(Bitmap bitmap) {
		int count = 0;
		for (int y = 0; y < bitmap.getHeight(); y += 2) {
			for (int x = 0; x < bitmap.getWidth(); x += 2) {
				int pixel = bitmap.getPixel(x, y);
				// Counts sampled pixels whose blue byte is above 180 and red byte below 120, at
				// every second pixel. It returns a raw count, not a share.
				count += (pixel & 0xFF) > 180 && (pixel >> 16 & 0xFF) < 120 ? 1 : 0;
			}
		}
		return count;
	}

	@Test
	public void imagesAreExportedToANewPdf() throws Exception {
		ArrayList<String> images = new ArrayList<>();
		images.add(InsertImageTest.picture(dir.getRoot(), Bitmap.CompressFormat.PNG, "a.png").getPath());
		images.add(InsertImageTest.picture(dir.getRoot(), Bitmap.CompressFormat.JPEG, "b.jpg").getPath());
		File dest = new File(dir.getRoot(), "images.pdf");
		Bundle export = new Bundle();
		export.putStringArrayList("imgs", images);
		export.putString("dest", dest.getPath());
		// Action 11037 builds a new PDF from the PNG and the JPEG. Callback 508 carries the result
		// in its second argument.
		host.reader.doAction(11037, export, null);
		Bundle done = (Bundle) Harness.await(host, 508)[2];
		assertEquals(0, done.getInt("errCode"));
		assertEquals(dest.getPath(), done.getString("dest"));
		assertTrue(done.getBoolean("finish"));
		try (PDDocument exported = Loader.loadPDF(dest)) {
			assertEquals(2, exported.getNumberOfPages());
			// Each page takes the image's pixel size, 200 x 100, as its media box.
			assertEquals(200f, exported.getPage(1).getMediaBox().getWidth(), 0.01f);
			assertEquals(100f, exported.getPage(1).getMediaBox().getHeight(), 0.01f);
		}

		host.calls.clear();
		// An empty image list fails with errCode -1.
		export.putStringArrayList("imgs", new ArrayList<>());
		host.reader.doAction(11037, export, null);
		assertEquals(-1, ((Bundle) Harness.await(host, 508)[2]).getInt("errCode"));
	}
}
