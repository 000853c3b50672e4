/*
 * Exercises the single-page view over a three-page PDF, opened either by action 22 or by the mode
 * action 10002. It covers swipes that turn pages, a short swipe that stays put, pinch zoom with a
 * double-tap reset, back handling that returns to the continuous view, and mode switching. enter
 * switches mode, settles, and asserts that currentView is a PageListView, so every test starts
 * from the same state.
 */
package com.Zalratec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Looper;
import android.view.MotionEvent;

import com.Zalratec.example.ExampleHostActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SinglePageModeTest {
	@Rule
	public TemporaryFolder dir = new TemporaryFolder();
	private ExampleHostActivity host;

	@Before
	public void open() throws Exception {
		host = Harness.open(Harness.pdf(dir.getRoot(), null, false, "Page one", "Page two", "Page three"));
	}

	private PageListView enter() throws InterruptedException {
		host.reader.doAction(22, null, null);
		Harness.settle(host);
		assertTrue(host.reader.currentView instanceof PageListView);
		return (PageListView) host.reader.currentView;
	}

	@Test
	public void swipesTurnPagesAndBackReturnsToTheContinuousView() throws Exception {
		PageListView pages = enter();
		// Entering single-page mode requests portrait orientation and sends callback 23.
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, host.getRequestedOrientation());
		assertTrue(Harness.codes(host).contains(23));

		// A 240-pixel right-to-left drag turns to the next page. curPage is zero-based, while
		// cur_page in the latest callback 1 is one-based, so index 1 is reported as 2.
		Harness.drag(host, 280, 200, 40, 200, 4, true);
		Harness.settle(host);
		assertEquals(1, pages.curPage);
		assertEquals(2, Harness.bundles(host, 1).get(Harness.bundles(host, 1).size() - 1).getInt("cur_page"));
		Harness.drag(host, 40, 200, 280, 200, 4, true);
		Harness.settle(host);
		assertEquals(0, pages.curPage);

		// The first back action (20000) is handled by leaving single-page mode, which puts
		// pageView back as currentView. The second back, from the continuous view, is not handled,
		// and it overwrites handleBack in the same bundle with false.
		Bundle result = new Bundle();
		host.reader.doAction(20000, null, result);
		assertTrue(result.getBoolean("handleBack"));
		assertSame(host.reader.pageView, host.reader.currentView);
		host.reader.doAction(20000, null, result);
		assertFalse(result.getBoolean("handleBack"));
	}

	@Test
	@Config(qualifiers = "w360dp-h640dp-xhdpi")
	public void quickSwipeOnTheExampleScreenRecordsTheTurn() throws Exception {
		PageListView pages = enter();
		// On a 360 by 640 dp xhdpi screen, a 300-pixel swipe in only two steps must still turn
		// exactly one page.
		Harness.drag(host, 500, 400, 200, 400, 2, true);
		Harness.settle(host);
		assertEquals(1, pages.curPage);
		assertEquals(2, Harness.bundles(host, 1).get(Harness.bundles(host, 1).size() - 1).getInt("cur_page"));
	}

	@Test
	public void shortSwipeStaysOnThePage() throws Exception {
		PageListView pages = enter();
		// A 20-pixel drag is too short to turn a page, so curPage stays 0.
		Harness.drag(host, 200, 200, 180, 200, 4, false);
		Harness.settle(host);
		assertEquals(0, pages.curPage);
	}

	@Test
	public void pinchZoomsAndDoubleTapResets() throws Exception {
		PageListView pages = enter();
		// The two touch points start at x 140 and 180 around x 160, and the deltas -130 and +130
		// spread them apart. The test asserts only that the scale passes 1.5.
		Harness.twoFingers(host, 140, 200, 180, 200, -130, 0, 130, 0);
		Harness.settle(host);
		assertTrue(pages.scale > 1.5f);
		// Two down-up pairs, with 50 ms of looper time after each, form a double tap that must
		// reset the scale to exactly 1.
		for (int i = 0; i < 2; i++) {
			Harness.touch(host, MotionEvent.ACTION_DOWN, 160, 200);
			Harness.touch(host, MotionEvent.ACTION_UP, 160, 200);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		}
		Harness.settle(host);
		assertEquals(1f, pages.scale, 0f);
	}

	@Test
	public void modeActionPicksTheView() throws Exception {
		Bundle mode = new Bundle();
		mode.putInt("mode", 1);
		host.reader.doAction(10002, mode, null);
		// Mode 1 swaps in a PageListView at once, before any settling.
		assertTrue(host.reader.currentView instanceof PageListView);
		Harness.settle(host);
		Harness.tap(host, 160, 200);
		// In single-page mode a plain tap still reaches the host's onSingleTap.
		assertTrue(Harness.codes(host).contains("onSingleTap"));
		mode.putInt("mode", 2);
		host.reader.doAction(10002, mode, null);
		// Mode 2 returns to the continuous pageView.
		assertSame(host.reader.pageView, host.reader.currentView);
	}
}
