/*
 * Checks the outline list and page-bitmap and page-size requests on small generated PDFs. Action
 * 308 asks for the outline: 205 answers with a list of entries and 206 means the document has
 * none. Action 331 requests a rendered page, delivered on callback 302. Action 333 fills a result
 * bundle with the scaled sizes of a page range.
 */
package com.Zalratec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.os.Bundle;

import com.Zalratec.example.ExampleHostActivity;
import com.tencent.mtt.external.reader.PDFOutlineData;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class OutlineAndPagesTest {
	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	@Test
	public void outlineListsEntriesInOrderAndMarksTheCurrentOne() throws Exception {
		ExampleHostActivity host = Harness.open(Harness.pdf(dir.getRoot(), null, true, "A", "B", "C"));
		// With an outline attached, callback 204 reports bflag true.
		assertTrue(Harness.bundles(host, 204).get(0).getBoolean("bflag"));
		host.reader.doAction(308, null, null);
		List<PDFOutlineData> outline = (List<PDFOutlineData>) Harness.await(host, 205)[1];
		assertEquals(3, outline.size());
		assertEquals("Chapter 2", outline.get(1).getTitle());
		// Chapter 2 points to the second page, so entry pages are zero-based. Chapter 3 was nested
		// under Chapter 2, so its level is 1.
		assertEquals(1, outline.get(1).getPage());
		assertEquals(1, outline.get(2).getLevel());
		assertTrue(outline.get(0).isCurrOutline());

		// After moving to page 2, the current entry moves from the first entry to the third, which
		// points there.
		host.reader.pageView.gotoPage(2);
		Harness.settle(host);
		host.calls.clear();
		host.reader.doAction(308, null, null);
		List<PDFOutlineData> again = (List<PDFOutlineData>) Harness.await(host, 205)[1];
		assertFalse(again.get(0).isCurrOutline());
		assertTrue(again.get(2).isCurrOutline());
	}

	@Test
	public void documentWithoutOutlineAnswers206() throws Exception {
		ExampleHostActivity host = Harness.open(Harness.pdf(dir.getRoot(), null, false, "A"));
		host.reader.doAction(308, null, null);
		Harness.await(host, 206);
	}

	@Test
	public void pageBitmapShowsThatPageAndSizesFollowTheLayout() throws Exception {
		ExampleHostActivity host = Harness.open(Harness.pdf(dir.getRoot(), null, false, "First", "Second\nmore text here"));
		Bundle request = new Bundle();
		request.putInt("startpage", 1);
		request.putInt("width", 200);
		request.putInt("height", 300);
		// Asks for page index 1 at 200 x 300. Callback 302 returns the request bundle first and a
		// bitmap of exactly that size second.
		host.reader.doAction(331, request, null);
		Object[] call = Harness.await(host, 302);
		assertEquals(1, ((Bundle) call[1]).getInt("startpage"));
		Bitmap page = (Bitmap) call[2];
		assertEquals(200, page.getWidth());
		assertEquals(300, page.getHeight());
		assertTrue(Harness.ink(page) > 0);

		Bundle range = new Bundle();
		range.putInt("startpage", 1);
		range.putInt("endpage", 2);
		Bundle sizes = new Bundle();
		// Start 1 and end 2 return one width and one height, both for page 1, so the end page is
		// excluded.
		host.reader.doAction(333, range, sizes);
		assertArrayEquals(new int[] {host.reader.pages[1].getScaledWidth()}, sizes.getIntArray("page_width_arr"));
		assertArrayEquals(new int[] {host.reader.pages[1].getScaledHeight()}, sizes.getIntArray("page_height_arr"));

		// With end 0 the reply starts at page 0 and covers both pages. The same result bundle is
		// reused and overwritten.
		range.putInt("endpage", 0);
		host.reader.doAction(333, range, sizes);
		assertEquals(0, sizes.getInt("startpage"));
		assertEquals(2, sizes.getIntArray("page_height_arr").length);
	}
}
