/*
 * Declares what a page view offers the reader: installing pages, paging, selection queries,
 * sizing, the current page id, the select-bar bitmap, state saving and clearing. setColor's
 * default paints the view background.
 */
package com.Zalratec;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;

/**
 * Abstract page surface. Subclasses implement paging, zoom and state saving. The empty-bodied
 * hooks are optional overrides.
 */
public abstract class ReaderPageView extends View {
	
	public ReaderPageView(Context context) {
		super(context);
		
	}
	
	public abstract void setPages(PageRenderer [] pages);
	
	/**
	 * By default this does nothing, so the annotation mode is ignored unless a subclass acts on
	 * it.
	 */
	public void markupSelection (int annotMode){};
	
	public abstract void gotoPage (int pageIndex);
	
	public abstract boolean isSelecting();
	
    public abstract boolean isTextSelected();
	
	public abstract boolean isAtTop();
	
	public abstract void setViewSize(int width, int height);
	
	public abstract void clearSelection ();
	
	/**
	 * The id stored here is what getCurPageID is expected to return.
	 */
	public abstract void setCurPageID(int pageID);
	
	public abstract int getCurPageID();
	
	public abstract void setSelectBarBitmap(Bitmap bitmap);
	
	/**
	 * This and setScrollBottomHeight do nothing by default. Only subclasses that use the extra
	 * heights need to override them.
	 */
	public void setScrollInitHeight(int height){};
	
	public void setScrollBottomHeight(int height){};
	
	public abstract void saveState(Bundle outState);
	
	public abstract void clear();
	
	/**
	 * By default this only sets the View's background color.
	 */
	public void setColor(int color){
		this.setBackgroundColor(color);
	};
	
	protected abstract void setDefinedViewSize(int width, int height);


}
