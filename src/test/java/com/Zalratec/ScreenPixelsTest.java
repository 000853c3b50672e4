/*
 * Opens generated PDFs in the example host under Robolectric's native graphics mode and reads the
 * host's screen bitmap directly. One test runs a search and looks for coloured highlight pixels.
 * The other enters single-page mode, jumps pages, then turns on a watermark and looks for its
 * exact colour. Each test drives the reader only through doAction codes and calls Harness.settle,
 * or Harness.await for a callback, before it reads any pixel.
 */
package com.Zalratec;

import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.Zalratec.example.ExampleHostActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Real pixels: what the screen shows once pages render in single-page mode. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScreenPixelsTest {
	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	@Test
	public void searchHitsAreHighlighted() throws Exception {
		ExampleHostActivity host = Harness.open(Harness.pdf(dir.getRoot(), null, false, "find the needle here"));
		Bundle query = new Bundle();
		query.putString("find_text", "needle");
		// Action 321 starts the search, and Harness.await blocks until callback 101, the search
		// result, has been recorded.
		host.reader.doAction(321, query, null);
		Harness.await(host, 101);
		Harness.settle(host);
		int tinted = 0;
		for (int x = 0; x < host.screen.getWidth(); x++) {
			for (int y = 0; y < host.screen.getHeight() / 2; y++) {
				int pixel = host.screen.getPixel(x, y);
				// A pixel counts as tinted when its red and blue channels differ by more than 40.
				// A grey or white pixel has equal channels and never counts, but a yellow pixel
				// such as 0xFFFFFF00 gives 255 minus 0, which is 255, and does count.
				tinted += Math.abs((pixel >> 16 & 0xFF) - (pixel & 0xFF)) > 40 ? 1 : 0;
			}
		}
		assertTrue(tinted > 20);
	}

	@Test
	public void pageRenderedAfterAJumpAndAWatermarkAreShown() throws Exception {
		ExampleHostActivity host = Harness.open(Harness.pdf(dir.getRoot(), null, false, "One", "Two", "Three", "Four", "FIVE FIVE FIVE"));
		// Action 22 switches to single-page mode, as SinglePageModeTest.enter checks.
		host.reader.doAction(22, null, null);
		Harness.settle(host);
		Bundle jump = new Bundle();
		jump.putInt("progress", 4);
		jump.putBoolean("jumppage", true);
		host.reader.doAction(307, jump, null);
		Harness.settle(host);
		assertTrue(Harness.ink(host.screen) > 0);

		Bundle mark = new Bundle();
		mark.putString("waterMarkText", "WATERMARK");
		mark.putInt("waterMarkColor", 0xFF0000FF);
		mark.putBoolean("waterMarkShow", true);
		host.reader.doAction(11041, mark, null);
		Harness.settle(host);
		int blue = 0;
		for (int x = 0; x < host.screen.getWidth(); x++) {
			// Only even rows are sampled, which halves the scan. The match must be exact, so it
			// has to equal the opaque blue set in waterMarkColor.
			for (int y = 0; y < host.screen.getHeight(); y += 2) {
				blue += host.screen.getPixel(x, y) == 0xFF0000FF ? 1 : 0;
			}
		}
		assertTrue(blue > 0);
	}
}
