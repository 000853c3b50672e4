/*
 * Checks text search over a three-page generated PDF. It covers the hit count and rectangles
 * reported with callback 101, stepping forward and back through hits with wrap-around, and the
 * reset after clearing or after a query that finds nothing. The helper find clears the recorded
 * calls first, so that Harness.await returns this query's 101 callback and not an earlier one.
 */
package com.Zalratec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Rect;
import android.os.Bundle;

import com.Zalratec.example.ExampleHostActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {
	@Rule
	public TemporaryFolder dir = new TemporaryFolder();
	private ExampleHostActivity host;
	private PDFScrollView view;

	@Before
	public void open() throws Exception {
		host = Harness.open(Harness.pdf(dir.getRoot(), null, false, "apple banana apple", "cherry", "banana\napple pie"));
		view = host.reader.pageView;
	}

	private Bundle find(String text) throws InterruptedException {
		host.calls.clear();
		Bundle query = new Bundle();
		query.putString("find_text", text);
		host.reader.doAction(321, query, null);
		return (Bundle) Harness.await(host, 101)[1];
	}

	@Test
	public void searchCountsEveryHitAndStepsThroughThem() throws Exception {
		// Three hits are expected even though neither apple on page one has a space on both sides.
		// The spaces around the query therefore must not be required for a match.
		Bundle found = find(" apple ");
		assertEquals(0, found.getInt("find_curIdx"));
		assertEquals(3, found.getInt("find_total"));
		// searchResults is indexed by page, and each entry is a list of hits whose first element
		// is a Rect.
		assertEquals(2, view.searchResults[0].size());
		Rect first = (Rect) ((List) view.searchResults[0].get(0)).get(0);
		// The first hit must start within 2 of x 72 and span y 92, in the same coordinates that
		// searchResults uses.
		assertEquals(72, first.left, 2);
		assertTrue(first.top < 92 && first.bottom > 92);

		// Two forward steps (323) move from hit 0 to hit 2, which is on page three. The view must
		// scroll so that this page's top lies within one view height above the scroll position, or
		// less than 200 below it.
		host.reader.doAction(323, null, null);
		host.reader.doAction(323, null, null);
		assertEquals(2, view.curHit);
		int hitTop = host.reader.pages[2].getOffsetY();
		assertTrue(view.getScrollY() > hitTop - view.getViewHeight() && view.getScrollY() < hitTop + 200);
		// A third forward step wraps from the last hit to 0, and a back step (322) wraps from 0 to
		// the last hit, 2.
		host.reader.doAction(323, null, null);
		assertEquals(0, view.curHit);
		host.reader.doAction(322, null, null);
		assertEquals(2, view.curHit);
	}

	@Test
	public void clearingOrFindingNothingResetsTheSearch() throws Exception {
		find("apple");
		host.reader.doAction(310, Boolean.FALSE, null);
		// Clearing with 310 and FALSE sends a second 101 callback with find_total -1 and drops
		// searchResults.
		assertEquals(-1, Harness.bundles(host, 101).get(1).getInt("find_total"));
		assertNull(view.searchResults);
		int scrolled = view.getScrollY();
		// With no results left, a forward step must not scroll at all.
		host.reader.doAction(323, null, null);
		assertEquals(scrolled, view.getScrollY());

		assertEquals(-1, find("durian").getInt("find_curIdx"));
		assertEquals(-1, find("").getInt("find_total"));
		host.reader.doAction(310, Boolean.TRUE, null);
		// find("") cleared the recorded calls and sent one 101, so a count of one shows that
		// clearing with TRUE sends no callback.
		assertEquals(1, Harness.bundles(host, 101).size());
	}
}
