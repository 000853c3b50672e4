/*
 * Builds PDF files for the tests with PDFBox and drives the reader through the example host
 * activity. pdf and imagePdf write documents into a temporary folder. start and open launch a
 * host, and await, settle, codes and bundles read back the callbacks the host records in
 * host.calls. touch builds multi-pointer MotionEvents and dispatches them to the host's root view,
 * advancing the main Looper after each one. drag, twoFingers, tap, longPress and drawRect compose
 * those events into whole gestures. ink measures how much of a bitmap is dark.
 */
package com.Zalratec;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import com.Zalratec.example.ExampleHost;
import com.Zalratec.example.ExampleHostActivity;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.encryption.AccessPermission;
import org.apache.pdfbox.pdmodel.encryption.StandardProtectionPolicy;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageFitDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDDocumentOutline;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineItem;
import org.apache.pdfbox.util.Matrix;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Makes test PDFs with PDFBox and drives the plug-in through the example host. */
final class Harness {
	/** A PDF with each text on its own page (lines split on '\n'); an outline entry per page when asked. */
	static File pdf(File dir, String password, boolean outline, String... pages) throws IOException {
		// createTempFile gives each call a unique name, so several documents can share one folder.
		File file = File.createTempFile("doc", ".pdf", dir);
		try (PDDocument doc = new PDDocument()) {
			PDDocumentOutline root = new PDDocumentOutline();
			for (int i = 0; i < pages.length; i++) {
				// PDFBox's default page is US Letter, 612 x 792 points, which is what
				// OpenDocumentTest expects.
				PDPage page = new PDPage();
				doc.addPage(page);
				try (PDPageContentStream content = new PDPageContentStream(doc, page)) {
					content.beginText();
					content.setFont(new PDType1Font(Standard14Fonts.FontName.HELVETICA), 24);
					content.setLeading(30);
					// Text starts at (72, 700) in 24 pt Helvetica. Each line break moves down by
					// the 30 pt leading.
					content.newLineAtOffset(72, 700);
					for (String line : pages[i].split("\n")) {
						content.showText(line);
						content.newLine();
					}
					content.endText();
				}
				// An outline item is built for every page even when no outline is wanted. The
				// third item is nested under the second, so it sits one level deeper, and any
				// later items go back to the top level.
				PDOutlineItem item = new PDOutlineItem();
				item.setTitle("Chapter " + (i + 1));
				PDPageFitDestination dest = new PDPageFitDestination();
				dest.setPage(page);
				item.setDestination(dest);
				(i == 2 ? root.getLastChild() : root).addLast(item);
			}
			// The outline is attached to the catalog only when requested, so a document without
			// one reports no outline.
			if (outline) {
				doc.getDocumentCatalog().setDocumentOutline(root);
			}
			if (password != null) {
				// The given password is the user password, "owner" is the owner password, and the
				// encryption uses a 128-bit key. Protection is set before saving so that it is
				// written into the file.
				StandardProtectionPolicy policy = new StandardProtectionPolicy("owner", password, new AccessPermission());
				policy.setEncryptionKeyLength(128);
				doc.protect(policy);
			}
			doc.save(file);
		}
		return file;
	}

	/** One page with a line of text and a 100x80 image drawn 200x160 at (300, 400), rotated by angle. */
	static File imagePdf(File dir, double angle) throws IOException {
		File file = File.createTempFile("image", ".pdf", dir);
		try (PDDocument doc = new PDDocument()) {
			PDPage page = new PDPage();
			doc.addPage(page);
			// The left 50 columns are red (0xCC0000) and the right 50 are blue (0x0000CC), so the
			// two halves can be told apart after rotation.
			BufferedImage image = new BufferedImage(100, 80, BufferedImage.TYPE_INT_RGB);
			for (int x = 0; x < 100; x++) {
				for (int y = 0; y < 80; y++) {
					image.setRGB(x, y, x < 50 ? 0xCC0000 : 0x0000CC);
				}
			}
			try (PDPageContentStream content = new PDPageContentStream(doc, page)) {
				content.beginText();
				content.setFont(new PDType1Font(Standard14Fonts.FontName.HELVETICA), 24);
				content.newLineAtOffset(72, 700);
				content.showText("Picture below");
				content.endText();
				// The image's unit square is scaled to 200 x 160, then rotated by angle (PDFBox's
				// Matrix.rotate takes radians), then moved so its origin is at (300, 400).
				Matrix placement = Matrix.getTranslateInstance(300, 400);
				placement.rotate(angle);
				placement.scale(200, 160);
				content.drawImage(LosslessFactory.createFromImage(doc, image), placement);
			}
			doc.save(file);
		}
		return file;
	}

	static ExampleHostActivity start(String path) {
		Intent intent = new Intent();
		// Without a path the intent carries no extra, so the host starts with no document and the
		// test opens one itself.
		if (path != null) {
			intent.putExtra("path", path);
		}
		return ExampleHost.start(intent);
	}

	/** Opens the file and waits until the first page is rendered (62). */
	static ExampleHostActivity open(File file) throws InterruptedException {
		ExampleHostActivity host = start(file.getPath());
		await(host, 62);
		return host;
	}

	static Object[] await(ExampleHostActivity host, int code) throws InterruptedException {
		// Waits until a recorded call matches the code. It fails the test, listing every code seen
		// so far, if none arrives within the limit of 300 passed to waitFor.
		Object[] call = ExampleHost.waitFor(host, 300, c -> ExampleHost.isCode(c, code));
		assertNotNull("no callback " + code + " in " + codes(host), call);
		return call;
	}

	/** Runs the engine and main Looper until nothing is left to do. */
	static void settle(ExampleHostActivity host) throws InterruptedException {
		// The predicate never matches, so the wait always runs its full limit of 20 and its null
		// result is ignored.
		ExampleHost.waitFor(host, 20, c -> false);
	}

	static List<Object> codes(ExampleHostActivity host) {
		List<Object> codes = new ArrayList<>();
		for (Object[] call : host.calls) {
			// The first slot holds the callback code, which is an Integer for numeric codes and a
			// String for names such as "onScroll".
			codes.add(call[0]);
		}
		return codes;
	}

	static List<Bundle> bundles(ExampleHostActivity host, int code) {
		List<Bundle> found = new ArrayList<>();
		for (Object[] call : host.calls) {
			if (ExampleHost.isCode(call, code)) {
				// A call's bundle may sit in either argument slot: the first argument is taken
				// when it is a Bundle, otherwise the second.
				found.add((Bundle) (call[1] instanceof Bundle ? call[1] : call[2]));
			}
		}
		return found;
	}

	/**
	 * Shared by every event of a gesture. It is set only on ACTION_DOWN, so all later events
	 * report the same down time as Android expects.
	 */
	private static long downTime;

	/** Sends one touch event with a pointer at each (x, y) pair to the screen, then lets a frame pass. */
	static void touch(ExampleHostActivity host, int action, float... xy) {
		long now = SystemClock.uptimeMillis();
		if (action == MotionEvent.ACTION_DOWN) {
			downTime = now;
		}
		// Each pointer takes two values, and pointer ids equal their array index, so id 1 is
		// always the second finger.
		int count = xy.length / 2;
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
		for (int i = 0; i < count; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = i;
			properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
			coords[i].pressure = 1;
			coords[i].size = 1;
		}
		// The event carries no meta or button state, a precision of 1, and device, edge flags,
		// source and flags all 0.
		MotionEvent event = MotionEvent.obtain(downTime, now, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
		host.root.dispatchTouchEvent(event);
		event.recycle();
		// Advances the main Looper by 16 ms so timed callbacks and velocity tracking see time pass
		// between events.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
		ExampleHost.frame(host);
	}

	/** One finger down at (x0, y0), moved in steps to (x1, y1), held still (no fling) unless flung, and lifted. */
	static void drag(ExampleHostActivity host, float x0, float y0, float x1, float y1, int steps, boolean fling) {
		touch(host, MotionEvent.ACTION_DOWN, x0, y0);
		for (int i = 1; i <= steps; i++) {
			// Step i lies i/steps of the way along the path. For example, steps 10 from y 350 to
			// 100 moves 25 px per step.
			touch(host, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / steps, y0 + (y1 - y0) * i / steps);
		}
		if (!fling) {
			// Waiting 200 ms and repeating the final point makes the velocity at lift nearly zero,
			// so no fling starts.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
			touch(host, MotionEvent.ACTION_MOVE, x1, y1);
		}
		touch(host, MotionEvent.ACTION_UP, x1, y1);
	}

	/** Two fingers from (ax, ay), (bx, by) moved in steps by their own offsets, then lifted. */
	static void twoFingers(ExampleHostActivity host, float ax, float ay, float bx, float by, float adx, float ady, float bdx, float bdy) {
		touch(host, MotionEvent.ACTION_DOWN, ax, ay);
		// POINTER_DOWN with index 1 in the pointer-index bits adds the second finger while the
		// first stays down.
		touch(host, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), ax, ay, bx, by);
		for (int i = 1; i <= 12; i++) {
			touch(host, MotionEvent.ACTION_MOVE, ax + adx * i / 12, ay + ady * i / 12, bx + bdx * i / 12, by + bdy * i / 12);
		}
		// The second finger lifts first and the first finger last, both at their end points.
		touch(host, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), ax + adx, ay + ady, bx + bdx, by + bdy);
		touch(host, MotionEvent.ACTION_UP, ax + adx, ay + ady);
	}

	/** Draws a rectangle annotation over the page-0 rect (l, t)-(r, b) and waits until it is in the page. */
	static void drawRect(ExampleHostActivity host, float l, float t, float r, float b) throws InterruptedException {
		Bundle mode = new Bundle();
		mode.putInt("AnnoMode", 0);
		host.reader.doAction(11003, mode, null);
		settle(host);
		// Page coordinates are turned into view coordinates with the current scroll and scale, so
		// the drag hits the right place at any zoom.
		PointF from = host.reader.pageView.pagePointToView(0, l, t);
		PointF to = host.reader.pageView.pagePointToView(0, r, b);
		drag(host, from.x, from.y, to.x, to.y, 6, false);
		await(host, 104);
		settle(host);
	}

	/** Holds one finger still past the long-press timeout, lets the selection load, then lifts it. */
	static void longPress(ExampleHostActivity host, float x, float y) throws InterruptedException {
		touch(host, MotionEvent.ACTION_DOWN, x, y);
		// Idles 100 ms past the long-press timeout so the press is seen as long before the finger
		// lifts.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
		settle(host);
		touch(host, MotionEvent.ACTION_UP, x, y);
		settle(host);
	}

	/** A finger down and up at one point, then time for the tap to be confirmed. */
	static void tap(ExampleHostActivity host, float x, float y) throws InterruptedException {
		touch(host, MotionEvent.ACTION_DOWN, x, y);
		touch(host, MotionEvent.ACTION_UP, x, y);
		// Waiting past the double-tap timeout means no second tap can follow, so the single tap is
		// acted on.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getDoubleTapTimeout() + 100));
		settle(host);
	}

	/** Share of opaque pixels that are clearly darker than white: ink on the page. */
	static double ink(Bitmap bitmap) {
		int dark = 0;
		// Samples every second pixel in both directions, so each sample stands for four pixels.
		for (int y = 0; y < bitmap.getHeight(); y += 2) {
			for (int x = 0; x < bitmap.getWidth(); x += 2) {
				int pixel = bitmap.getPixel(x, y);
				// Counts a pixel when its alpha is above 200 and its low (blue) byte is below 128.
				if (pixel >>> 24 > 200 && (pixel & 0xFF) < 128) {
					dark++;
				}
			}
		}
		// Multiplies by 4 to scale the samples back to the whole bitmap. For example, 250 dark
		// samples in a 100 x 100 bitmap give 250 * 4 / 10000 = 0.1.
		return dark * 4.0 / (bitmap.getWidth() * bitmap.getHeight());
	}
}
