package com.Zalratec;

import com.tencent.pdfium.PDFium;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Caches loaded page handles; once maxPages pages are open the oldest one is closed.
 */
public final class PageCache {
    
    @SuppressWarnings("rawtypes")
    private LinkedHashMap pageCache;

    int maxPages = 1;
    Map.Entry eldestEntry = null;

    long documentHandle;
    private PDFium pdfium;

    public PageCache(PDFium out_pdfium) {
        pdfium = out_pdfium;
        pageCache = new PageLruMap(this, 5, 0.75f, true);
    }

    /**
     * Get page handle
     */
    public synchronized final long getPageHandle(Integer index) {
        // A hit goes through get, which moves the page to the newest end of the access-ordered
        // map.
        if (pageCache.containsKey(index))
            return (Long)pageCache.get(index);

        // Stays 0 if loading throws, and 0 is then what the caller gets back.
        long page = 0;
        try {
        	// 达到上线，且有超出一页数据，关闭最老的一个页面
        	// At present , and out of the more than one page of data , close the oldest page
        	    if (pageCache.size() >= maxPages && eldestEntry != null)
                    pdfium.closePage((Long)pageCache.remove(eldestEntry.getKey()));
        	// eldestEntry is set only after the first put, so the first load never evicts. With
        	// maxPages 1, each new page closes the previous one.
        	page = pdfium.loadPage(documentHandle, index);
            pageCache.put(index, page);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return page;
    }

    /**
     * Closes every cached page handle before dropping the entries.
     */
    public synchronized final void clear() {
        for (Iterator<Long> it = pageCache.values().iterator(); it.hasNext();) {
            pdfium.closePage(it.next().longValue());
        }
        pageCache.clear();
    }
}
