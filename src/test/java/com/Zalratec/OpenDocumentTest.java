/*
 * Checks opening documents through the host: the callbacks and page layout of a good file, the
 * error codes for an empty path, a non-PDF, a missing file and a PDF with no pages, and the
 * password flow for an encrypted file. Each case uses its own host, launched with a path in the
 * intent or given one through openBook, and reads the results from the recorded callbacks. The
 * nested host shows how a host that fills the bundle of callback 312 changes the encrypted-file
 * path.
 */
package com.Zalratec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Bundle;

import com.Zalratec.example.ExampleHostActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class OpenDocumentTest {
	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	@Test
	public void openingLaysOutAndRendersEveryPage() throws Exception {
		ExampleHostActivity host = Harness.open(Harness.pdf(dir.getRoot(), null, false, "One", "Two", "Three"));
		// Callback 303 gives the page count. 204 reports bflag false because this file has no
		// outline, and 19 carries errcode 0.
		assertEquals(3, Harness.bundles(host, 303).get(0).getInt("totalpage"));
		assertFalse(Harness.bundles(host, 204).get(0).getBoolean("bflag"));
		assertEquals(0, Harness.bundles(host, 19).get(0).getInt("errcode"));
		assertTrue(Harness.codes(host).contains(103));
		PDFReader reader = host.reader;
		assertEquals(3, reader.pages.length);
		// Every page is 612 x 792 points, the PDFBox default size.
		assertEquals(612f, reader.getPageSize(2).x, 0.01f);
		assertEquals(792f, reader.getPageSize(2).y, 0.01f);
		// Pages are stacked without overlapping, each one starting at or below the previous page's
		// bottom.
		assertTrue(reader.pages[1].getOffsetY() >= reader.pages[0].getScaledBottom());
		assertTrue(Harness.ink(reader.pages[0].thumbnail) > 0);
	}

	@Test
	public void openErrorsAreReportedWithTheirCodes() throws Exception {
		ExampleHostActivity empty = Harness.start(null);
		// An empty path fails at once with openBookFailed and errcode 30001.
		empty.reader.openBook("", null);
		assertTrue(Harness.codes(empty).contains("openBookFailed"));
		assertEquals(30001, Harness.bundles(empty, 19).get(0).getInt("errcode"));

		File text = dir.newFile("notes.txt");
		Files.write(text.toPath(), "plain text".getBytes());
		ExampleHostActivity notPdf = Harness.start(text.getPath());
		Harness.await(notPdf, 210);
		Harness.settle(notPdf);
		// A text file yields 30002 on callback 210. The second callback 19 then reports -101 with
		// category UNEXPECTEDFILE.
		assertEquals(30002, Harness.bundles(notPdf, 210).get(0).getInt("errcode"));
		Bundle unknown = Harness.bundles(notPdf, 19).get(1);
		assertEquals(-101, unknown.getInt("errcode"));
		assertEquals("UNEXPECTEDFILE", unknown.getString("category"));

		ExampleHostActivity missing = Harness.start(new File(dir.getRoot(), "gone.pdf").getPath());
		Harness.await(missing, 19);
		assertTrue(Harness.bundles(missing, 210).get(0).getString("errmsg").contains("file not found"));

		File noPages = dir.newFile("empty.pdf");
		// PDFBox saves a document with no pages, which the reader reports as 30004.
		new org.apache.pdfbox.pdmodel.PDDocument().save(noPages);
		ExampleHostActivity zero = Harness.start(noPages.getPath());
		Harness.await(zero, 19);
		assertEquals(30004, Harness.bundles(zero, 19).get(0).getInt("errcode"));
	}

	@Test
	public void encryptedDocumentOpensWithTheRightPassword() throws Exception {
		File locked = Harness.pdf(dir.getRoot(), "secret", false, "Hidden text");
		ExampleHostActivity host = Harness.start(locked.getPath());
		Harness.await(host, 312);
		Harness.settle(host);
		// An encrypted file triggers callback 312 and then 19 with errcode 300016.
		assertEquals(300016, Harness.bundles(host, 19).get(0).getInt("errcode"));

		Bundle pwd = new Bundle();
		pwd.putString("pwd", "wrong");
		// Action 309 checks the password in pwd. A wrong one gets callback 220 with validpass
		// false and the document stays closed.
		host.reader.doAction(309, pwd, new Bundle());
		assertFalse(((Bundle) Harness.await(host, 220)[1]).getBoolean("validpass"));
		pwd.putString("pwd", "secret");
		// Clearing makes the 220 and 303 read below belong to the correct password, which then
		// opens the one-page document.
		host.calls.clear();
		host.reader.doAction(309, pwd, new Bundle());
		Harness.await(host, 62);
		assertTrue(Harness.bundles(host, 220).get(0).getBoolean("validpass"));
		assertEquals(1, Harness.bundles(host, 303).get(0).getInt("totalpage"));
	}

	@Test
	public void hostThatSupportsPasswordsGetsMinus100() throws Exception {
		String path = Harness.pdf(dir.getRoot(), "secret", false, "x").getPath();
		ExampleHostActivity host = Robolectric.buildActivity(EncryptSupportHost.class, new Intent().putExtra("path", path)).setup().get();
		Harness.await(host, 19);
		// When the host claims password support, 19 reports -100 and no 210 is sent.
		assertEquals(-100, Harness.bundles(host, 19).get(0).getInt("errcode"));
		assertTrue(Harness.bundles(host, 210).isEmpty());
	}

	/** A host that handles passwords itself, as it says by filling 312's result bundle. */
	public static class EncryptSupportHost extends ExampleHostActivity {
		@Override
		public void callbackAction(int code, Object p1, Object p2) {
			// The flag goes into the result bundle, the second argument, before super records the
			// call.
			if (code == 312) {
				((Bundle) p2).putBoolean("encrypt_support", true);
			}
			super.callbackAction(code, p1, p2);
		}
	}
}
