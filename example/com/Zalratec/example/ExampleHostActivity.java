// Example host: stands in for the host app that loads the plug-in. It creates PDFReader, hands it
// this Activity, a FrameLayout root and a listener that prints every callback, and opens the PDF
// named by the "path" extra.
package com.Zalratec.example;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Window;
import android.widget.FrameLayout;

import com.Zalratec.PDFReader;
import com.tencent.mtt.external.reader.IReaderCallbackListener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Every listener method funnels into record, so tests see one ordered list for numbered and named
 * callbacks alike.
 */
public class ExampleHostActivity extends Activity implements IReaderCallbackListener {
	/**
	 * Created with the Activity, before onCreate, so tests can reach it through host.reader as
	 * soon as the Activity exists.
	 */
	public final PDFReader reader = new PDFReader();
	/** Every callback as {code, param1, param2}, in the order received. */
	public final List<Object[]> calls = new CopyOnWriteArrayList<>();
	/**
	 * Assigned in onCreate; ExampleHost reads its size and dirty flags and draws it.
	 */
	public FrameLayout root;
	/** The last frame drawn on the screen. */
	public Bitmap screen;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The reader fills the screen, as in the host app: no title bar.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		root = new FrameLayout(this);
		// requestWindowFeature has to come before this call, since Android rejects window feature
		// requests once content is set.
		setContentView(root);
		// Activity, libs path, listener and root view are all handed over before openBook, so the
		// reader already has them when the book is opened.
		reader.setActivity(this);
		reader.setLibsPath("", null);
		reader.setListener(this);
		reader.setRootView(root);
		String path = getIntent().getStringExtra("path");
		// Without a "path" extra the reader is set up but nothing is opened; tests that build the
		// Activity with no intent rely on this.
		if (path != null) {
			reader.openBook(path, null);
		}
	}

	@Override
	protected void onDestroy() {
		// The reader is finished before super.onDestroy, while the Activity is still alive.
		reader.toFinish();
		super.onDestroy();
	}

	private void record(Object code, Object p1, Object p2) {
		// CopyOnWriteArrayList lets callbacks be added from any thread while waitFor iterates:
		// each loop walks a snapshot and never throws ConcurrentModificationException.
		calls.add(new Object[] {code, p1, p2});
		System.out.println("callback " + code + " " + describe(p1) + " " + describe(p2));
	}

	/**
	 * Non-bundles print through String.valueOf, so null prints as null. A bundle prints its
	 * entries in keySet order; the length check puts ", " only after the first entry, so keys a=1
	 * and b=2 give {a=1, b=2} and an empty bundle gives {}.
	 */
	static String describe(Object o) {
		if (!(o instanceof Bundle)) {
			return String.valueOf(o);
		}
		Bundle b = (Bundle) o;
		StringBuilder s = new StringBuilder("{");
		for (String key : b.keySet()) {
			s.append(s.length() > 1 ? ", " : "").append(key).append('=').append(b.get(key));
		}
		return s.append('}').toString();
	}

	@Override
	public void callbackAction(int code, Object p1, Object p2) {
		// code is autoboxed to Integer here, which is what ExampleHost.isCode compares against.
		record(code, p1, p2);
	}

	@Override
	public void openBookFailed() {
		// The callback's name is stored as the code, a String, which ExampleHost.isError matches
		// by equals.
		record("openBookFailed", null, null);
	}

	@Override
	public void onSingleTap(int x, int y) {
		record("onSingleTap", x, y);
	}

	@Override
	public void onScrollBegin(float scrollX) {
		record("onScrollBegin", scrollX, null);
	}

	@Override
	public void onScroll(float scrollX) {
		record("onScroll", scrollX, null);
	}

	@Override
	public void onScrollEnd(float scrollX) {
		record("onScrollEnd", scrollX, null);
	}

	@Override
	public void onScaleBegin(float scale) {
		record("onScaleBegin", scale, null);
	}

	@Override
	public void onScaleEnd(float scale) {
		record("onScaleEnd", scale, null);
	}

	@Override
	public void notifyScrollThumbRatio(float ratio) {
		record("notifyScrollThumbRatio", ratio, null);
	}
}
