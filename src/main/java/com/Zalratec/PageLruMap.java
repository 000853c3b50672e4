package com.Zalratec;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Access-ordered map that records its eldest entry for PageCache; it never removes entries itself.
 */
final class PageLruMap extends LinkedHashMap {

	private PageCache owner;

	PageLruMap(PageCache out_owner, int out_max, float out_factor, boolean out_sort) {
		super(5, 0.75f, true);
		owner = out_owner;
	}

	@Override
	protected final boolean removeEldestEntry(Map.Entry eldest) {
		// 只为记录存储最老的Entry
		owner.eldestEntry = eldest;
		// Returning false keeps the entry; PageCache closes the page handle itself before removing
		// it.
		return false;
	}
}
