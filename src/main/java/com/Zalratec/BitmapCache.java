/*
 * Keeps a kilobyte-sized LRU cache of bitmaps keyed by string and allocates new ARGB_8888 bitmaps.
 * When an allocation runs out of memory, it empties the cache, forces garbage collection and
 * returns null without retrying.
 */
package com.Zalratec;

import android.graphics.Bitmap;
import android.util.LruCache;

public final class BitmapCache {

    final LruCache cache;
    
    private int availableKb; 
    private int cacheSizeKb;

    public BitmapCache() {
        // Headroom is max heap minus heap already reserved, in KB; e.g. a 256 MB max with 100 MB
        // reserved gives 159744 KB, which the clamp below cuts to 131072.
        availableKb = (int)((Runtime.getRuntime().maxMemory() - Runtime.getRuntime()
            .totalMemory()) / 1024);
        // Cache size in KB, kept between 32 MB and 128 MB
        cacheSizeKb = Math.max(32 * 1024, Math.min(availableKb, 128 * 1024));
        cache = new BitmapLruCache(this, cacheSizeKb);
    }

    public final Bitmap getCachedBitmap(String key) {
        synchronized (cache) {
	    return (Bitmap) cache.get(key);
	}
    }

    /**
     * Create a bitmap, or return null if it cannot be allocated
     */
    public final Bitmap getBitmap(int width, int height) {
	try {
	    return Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
	} catch (java.lang.OutOfMemoryError ex) {
	    synchronized (cache) {
		cache.evictAll();
		System.gc();
		Runtime.getRuntime().runFinalization();
		System.gc();
	    }
	} catch (Throwable e) {
            e.printStackTrace();
	}
	return null;
    }
}
