package com.Zalratec;

import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * An LRU cache of bitmaps, sized in kilobytes.
 */
final class BitmapLruCache extends LruCache {

	private BitmapCache owner;

	BitmapLruCache(BitmapCache out_owner, int out_maxSize) {
		super(out_maxSize);
		owner = out_owner;
	}

	@Override
	protected int sizeOf(Object key, Object value) {
		// Sizes are in KB to match the limit; a 749×749 ARGB tile counts as 2191.
		return ((Bitmap) value).getByteCount() / 1024;
	}
}
