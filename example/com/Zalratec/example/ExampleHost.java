// Example host runner: stands in for the host app's start. Started with
//   mvn -B test -Dtest=ExampleHost -Dpdf=FILE [-Dpassword=PWD]
// it runs ExampleHostActivity on a phone-sized screen, opens FILE, prints every callback, and
// writes a picture of the reader view to target/example.png.
package com.Zalratec.example;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Looper;

import com.Zalratec.engine.PdfEngineExecutor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

/**
 * Native graphics mode makes root.draw paint real pixels into the bitmap, so the saved PNG shows
 * what the reader drew; the qualifiers fix the screen at 360 by 640 dp at xhdpi.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ExampleHost {
	/**
	 * Lets the engine thread finish what is queued, runs what it posted to the main Looper and
	 * draws the screen (Robolectric draws no frames itself), at most rounds times, until a callback
	 * matches; returns it, or null.
	 */
	public static Object[] waitFor(ExampleHostActivity host, int rounds, Predicate<Object[]> until) throws InterruptedException {
		// The recorded calls are checked before each round, so a callback already in the list
		// returns at once; with rounds 0 the method returns null without looking.
		for (int i = 0; i < rounds; i++) {
			for (Object[] call : host.calls) {
				if (until.test(call)) {
					return call;
				}
			}
			// The latch is counted down only when the engine executor runs this task; the 10
			// second await bounds the round if the engine never gets to it, and its result is
			// ignored.
			CountDownLatch engineIdle = new CountDownLatch(1);
			PdfEngineExecutor.getInstance().execute(engineIdle::countDown);
			engineIdle.await(10, TimeUnit.SECONDS);
			// 17 ms is about one frame at 60 Hz: idling moves the paused main-looper clock forward
			// that far and runs every post due by then, including Choreographer frame callbacks.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(17));
			// A frame is drawn only if something was invalidated, so a quiet round allocates no
			// bitmap.
			frame(host);
		}
		return null;
	}

	/**
	 * Starts the host Activity. Its frames keep one animation time each, as a display's do: the
	 * Choreographer's clock is paused, so only waitFor's and a touch's idleFor move it.
	 */
	public static ExampleHostActivity start(Intent intent) {
		// The clock is paused before the Activity is built, so frame callbacks posted during setup
		// already wait for the clock to be moved.
		ShadowChoreographer.setPaused(true);
		// setup() runs the lifecycle through resume and makes the window visible; onCreate opens
		// the book when the intent carries "path".
		return Robolectric.buildActivity(ExampleHostActivity.class, intent).setup().get();
	}

	/**
	 * Calls from callbackAction hold a boxed Integer in call[0] and named callbacks a String, so
	 * equals with the autoboxed code never matches a named callback.
	 */
	public static boolean isCode(Object[] call, int code) {
		return call[0].equals(code);
	}

	/** 19 with a non-zero errcode, or 210, or openBookFailed. */
	public static boolean isError(Object[] call) {
		// && binds tighter than ||, so errcode is read, and call[1] cast to Bundle, only when the
		// code is 19.
		return isCode(call, 19) && ((Bundle) call[1]).getInt("errcode") != 0 || isCode(call, 210) || call[0].equals("openBookFailed");
	}

	/** Draws a frame when a view was invalidated, as the display does. */
	public static void frame(ExampleHostActivity host) {
		// Only the root and its direct children are checked; a dirty view nested deeper does not
		// trigger a draw on its own.
		boolean dirty = host.root.isDirty();
		for (int i = 0; i < host.root.getChildCount(); i++) {
			dirty |= host.root.getChildAt(i).isDirty();
		}
		if (dirty) {
			draw(host);
		}
	}

	/** Draws a frame of the screen. */
	public static Bitmap draw(ExampleHostActivity host) {
		// createBitmap throws on a zero width or height, which the root has before layout; the
		// floor of 1 gives a 1 by 1 picture instead. Each call replaces host.screen with a new
		// bitmap.
		host.screen = Bitmap.createBitmap(Math.max(1, host.root.getWidth()), Math.max(1, host.root.getHeight()), Bitmap.Config.ARGB_8888);
		host.root.draw(new Canvas(host.screen));
		return host.screen;
	}

	@Test
	public void openAndDraw() throws Exception {
		String pdf = System.getProperty("pdf");
		assertNotNull("give the PDF with -Dpdf=FILE", pdf);
		String password = System.getProperty("password");
		Intent intent = new Intent().putExtra("path", new File(pdf).getAbsolutePath());
		ExampleHostActivity host = start(intent);
		// Waits up to 500 rounds for 62, for 312 or for an error; 312 is the case answered below
		// by sending the password with action 309.
		Object[] end = waitFor(host, 500, call -> isCode(call, 62) || isCode(call, 312) || isError(call));
		// With no password given, a 312 still ends the wait and the picture shows the reader as it
		// stands.
		if (end != null && isCode(end, 312) && password != null) {
			Bundle pwd = new Bundle();
			pwd.putString("pwd", password);
			host.reader.doAction(309, pwd, new Bundle());
			// After the password, the wait ends on 62 or on a 220 whose validpass is false.
			waitFor(host, 500, call -> isCode(call, 62) || isCode(call, 220) && !((Bundle) call[1]).getBoolean("validpass"));
		}
		// The predicate never matches: 20 more rounds run only to let rendering finish and frames
		// be drawn, and the result is always null.
		waitFor(host, 20, call -> false);
		// host.screen stays null when no view was ever dirty after start, so one frame is drawn
		// here.
		Bitmap picture = host.screen != null ? host.screen : draw(host);
		// The path is relative to the working directory, which under mvn test is the module root
		// where target already exists; FileOutputStream does not create missing directories.
		File out = new File("target/example.png");
		try (FileOutputStream stream = new FileOutputStream(out)) {
			// PNG is lossless, so the quality value 100 has no effect.
			picture.compress(Bitmap.CompressFormat.PNG, 100, stream);
		}
		System.out.println("picture: " + out.getAbsolutePath());
	}
}
