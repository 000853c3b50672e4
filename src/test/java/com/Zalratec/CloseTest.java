/*
 * Checks shutdown and memory paths: after toFinish the codec runs no queued task, the reader sends
 * no callback, its listener is null and the native document is closed; annotation actions before a
 * document opens send nothing; memory warnings empty the codec's bitmap cache.
 */
package com.Zalratec;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.ComponentCallbacks2;
import android.os.Bundle;

import com.Zalratec.example.ExampleHostActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicBoolean;

@RunWith(RobolectricTestRunner.class)
public class CloseTest {
	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	@Test
	public void finishingClosesTheDocumentAndSilencesTheReader() throws Exception {
		ExampleHostActivity host = Harness.open(Harness.pdf(dir.getRoot(), null, false, "A", "B"));
		PDFReader reader = host.reader;
		PdfDocumentManager codec = reader.codec;
		reader.toFinish();
		// Queued after toFinish, so it must never run.
		AtomicBoolean ran = new AtomicBoolean();
		codec.execute(() -> ran.set(true));
		// Calls are cleared, so any callback from the 331 request below would show.
		host.calls.clear();
		Bundle request = new Bundle();
		request.putInt("startpage", 0);
		reader.doAction(331, request, null);
		Harness.settle(host);
		assertFalse(ran.get());
		assertTrue(host.calls.isEmpty());
		assertNull(reader.listener);
		// Using docPtr after finish makes pdfium throw.
		assertThrows(RuntimeException.class, () -> codec.pdfium.getPageCount(codec.docPtr));
	}

	@Test
	public void annotationActionsBeforeADocumentIsOpenDoNothing() throws Exception {
		// Started without a document, so revert and 11042 have nothing to act on.
		ExampleHostActivity host = Harness.start(null);
		host.reader.doAction(11004, null, null);
		host.reader.doAction(11042, null, null);
		Harness.settle(host);
		assertTrue(host.calls.isEmpty());
	}

	@Test
	public void memoryWarningsEmptyTheBitmapCache() throws Exception {
		ExampleHostActivity host = Harness.open(Harness.pdf(dir.getRoot(), null, false, "A"));
		PdfDocumentManager codec = host.reader.codec;
		// Cache keys are the page index, "#" and the scaled width; opening has already rendered
		// and cached page 0.
		String key = "0#" + host.reader.pages[0].getScaledWidth();
		assertNotNull(codec.getCachedBitmap(key));
		// TRIM_MEMORY_RUNNING_LOW alone clears the cache.
		host.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW);
		assertNull(codec.getCachedBitmap(key));
		// Refilled so onLowMemory is checked against a filled cache too.
		codec.putBitmap(key, host.reader.pages[0].thumbnail);
		host.onLowMemory();
		assertNull(codec.getCachedBitmap(key));
	}
}
