/*
 * Exercises scrolling, flinging, pinch zoom, position jumps, position save and restore, and host
 * layout settings on a reader showing a three-page PDF in one continuous vertical view. Each test
 * starts from the same document, opened through Harness and waited on until callback 62 arrives.
 * Gestures go through Harness as real touch events on the host's root view, and Harness.settle
 * lets the resulting animations finish. The tests then check the view's scroll offset and scale,
 * and the callbacks the host recorded in order.
 */
package com.Zalratec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.os.Bundle;
import android.view.MotionEvent;

import com.Zalratec.example.ExampleHostActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class ContinuousViewTest {
	@Rule
	public TemporaryFolder dir = new TemporaryFolder();
	private File file;
	private ExampleHostActivity host;
	private PDFScrollView view;

	@Before
	public void open() throws Exception {
		file = Harness.pdf(dir.getRoot(), null, false, "Page one", "Page two", "Page three");
		host = Harness.open(file);
		view = host.reader.pageView;
	}

	@Test
	public void dragScrollsAndReportsPositionAndPage() throws Exception {
		// Moves one finger 250 px up in ten 25 px steps and holds it still before lifting, so the
		// scroll should stay near the finger's travel with no fling added.
		Harness.drag(host, 160, 350, 160, 100, 10, false);
		Harness.settle(host);
		assertTrue(view.getScrollY() > 200 && view.getScrollY() <= 250);
		assertTrue(Harness.bundles(host, 50).get(0).containsKey("touch_y"));
		// Takes the most recent callback 315, which reflects the position after the drag settled.
		Bundle position = Harness.bundles(host, 315).get(Harness.bundles(host, 315).size() - 1);
		// Expects hundredths of a percent computed as scrollY * 10000 / (3 * 422 - viewHeight),
		// within 20. For example, scrollY 225 and view height 466 give 225 * 10000 / 800 = 2812.
		assertEquals((int) (view.getScrollY() * 10000f / (3 * 422 - view.getViewHeight())), position.getInt("percent"), 20);
		assertEquals(3, position.getInt("totalPage"));
		// A second identical drag adds about 250 px more, so the last callback 1 must name page 2.
		Harness.drag(host, 160, 350, 160, 100, 10, false);
		Harness.settle(host);
		assertEquals(2, Harness.bundles(host, 1).get(Harness.bundles(host, 1).size() - 1).getInt("cur_page"));
	}

	@Test
	public void flingKeepsScrollingAfterTheFingerLifts() throws Exception {
		// Three 50 px steps with no hold before the lift, so the finger is still moving fast when
		// it goes up.
		Harness.drag(host, 160, 350, 160, 200, 3, true);
		// Records the offset at lift, before settle lets any fling run.
		int lifted = view.getScrollY();
		Harness.settle(host);
		assertTrue(view.getScrollY() > lifted + 50);
		assertTrue(Harness.codes(host).contains("onScroll"));
	}

	@Test
	public void bottomOfTheLastPageIsShownAndReportedOnce() throws Exception {
		Bundle percent = new Bundle();
		percent.putInt("percent", 10000);
		// Action 350 with percent 10000 jumps to the end, so the bottom edge of the last page must
		// fit inside the root view.
		host.reader.doAction(350, percent, null);
		Harness.settle(host);
		assertTrue(host.reader.pages[2].getScaledBottom() - view.getScrollY() <= host.root.getHeight());
		Bundle top = new Bundle();
		// Jumping with an empty bundle and then back to the bottom reaches the bottom a second
		// time, yet callback 14 must stay at a single entry.
		host.reader.doAction(350, top, null);
		Harness.settle(host);
		host.reader.doAction(350, percent, null);
		Harness.settle(host);
		assertEquals(1, Harness.bundles(host, 14).size());
	}

	@Test
	public void pinchZoomsAndRendersTilesAtTheNewScale() throws Exception {
		// The fingers start 40 px apart and each moves 130 px outward, ending 300 px apart.
		Harness.twoFingers(host, 140, 200, 180, 200, -130, 0, 130, 0);
		Harness.settle(host);
		assertTrue(view.scale > 1.5f);
		assertTrue(Harness.codes(host).contains("onScaleEnd"));
		PageRenderer page = host.reader.pages[0];
		assertTrue(page.tiles.size() > 0);
		Bitmap tile = (Bitmap) page.tiles.valueAt(0);
		// The first tile at the new scale must be 749 px wide and hold ink, which shows it was
		// rendered and not left blank.
		assertEquals(749, tile.getWidth());
		assertTrue(Harness.ink(tile) > 0);

		for (int i = 0; i < 2; i++) {
			// Each pass starts 300 px apart and closes to 40 px. Two passes must land exactly on
			// scale 1 (tolerance 0), so zooming out stops there.
			Harness.twoFingers(host, 10, 200, 310, 200, 130, 0, -130, 0);
		}
		assertEquals(1f, view.scale, 0f);
	}

	@Test
	public void pagePointsFollowThePinchWhileTheFingersAreDown() throws Exception {
		// Runs the same pinch as twoFingers but leaves both fingers down, so the mapping is
		// checked during the gesture and not after it.
		Harness.touch(host, MotionEvent.ACTION_DOWN, 140, 200);
		Harness.touch(host, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 140, 200, 180, 200);
		for (int i = 1; i <= 12; i++) {
			Harness.touch(host, MotionEvent.ACTION_MOVE, 140 - 10 * i, 200, 180 + 10 * i, 200);
		}
		assertTrue(view.scale > 1.5f);
		PointF size = host.reader.getPageSize(0);
		// The page's bottom-right corner in page units must map to page 0's bottom edge in view
		// pixels, within 2 px.
		PointF corner = view.pagePointToView(0, size.x, size.y);
		assertEquals(view.getPageBottom(0), corner.y, 2);
	}

	@Test
	public void twoFingerDragScrolls() throws Exception {
		// Both fingers move 200 px up together, so their spread never changes. The view should
		// scroll about 200 px and keep scale 1.
		Harness.twoFingers(host, 120, 350, 200, 350, 0, -200, 0, -200);
		assertEquals(200, view.getScrollY(), 30);
		assertEquals(1f, view.scale, 0.01f);
	}

	@Test
	public void positionIsSavedAndRestoredOnTheNextOpen() throws Exception {
		Bundle jump = new Bundle();
		jump.putInt("progress", 1);
		jump.putBoolean("jumppage", true);
		// Action 307 with jumppage set moves to page index 1, which puts that page's top exactly
		// at the scroll offset.
		host.reader.doAction(307, jump, null);
		assertEquals(host.reader.pages[1].getOffsetY(), view.getScrollY());
		Bundle state = new Bundle();
		// Action 8 writes the current Position into the result bundle passed as the third
		// argument.
		host.reader.doAction(8, null, state);
		int saved = state.getInt("Position");
		assertTrue(saved > 0);

		// A fresh host with no path receives the saved state through action 7 before openBook
		// runs. After callback 62 it must report the same Position within 30.
		ExampleHostActivity next = Harness.start(null);
		next.reader.doAction(7, state, null);
		next.reader.openBook(file.getPath(), null);
		Harness.await(next, 62);
		Bundle again = new Bundle();
		next.reader.doAction(8, null, again);
		assertEquals(saved, again.getInt("Position"), 30);
	}

	@Test
	public void hostSettingsResizeTheViewAndMoveTheBars() throws Exception {
		Bundle bars = new Bundle();
		bars.putInt("extra_title_height", 40);
		bars.putInt("extra_bottom_height", 30);
		bars.putBoolean("extra_single_page_center", true);
		// Action 58 sets a 40 px title bar, a 30 px bottom bar and centring. Action 3 then resizes
		// the view to 200 x 300.
		host.reader.doAction(58, bars, null);
		Bundle size = new Bundle();
		size.putInt("view_width", 200);
		size.putInt("view_height", 300);
		host.reader.doAction(3, size, null);
		Harness.settle(host);
		assertEquals(200, host.reader.pages[0].getScaledWidth());
		// The page is fitted to the 200 px width, and the scroll offset of -40 keeps the first
		// page below the title bar.
		assertEquals(-40, view.getScrollY());
		Bundle bottom = new Bundle();
		bottom.putInt("percent", 10000);
		host.reader.doAction(350, bottom, null);
		// At the bottom the offset equals the last page's extent plus the 30 px bottom bar minus
		// the 300 px view height.
		assertEquals(host.reader.pages[2].getScaledExtent() + 30 - 300, view.getScrollY());

	}
}
