package com.Zalratec;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;

/**
 * Abstract page surface. Subclasses implement paging, zoom and state restore. The empty-bodied
 * hooks are optional overrides.
 */
public abstract class ReaderPageView extends View {
	
	public ReaderPageView(Context context) {
		super(context);
		
	}
	
	public abstract void setPages(PageRenderer [] pages);
	
	public void onPageChanged (int index){};
	
	public abstract void gotoPage (int pageIndex);
	
	public abstract boolean isLoading();
	
    public abstract boolean isReady();
	
	public abstract boolean isZoomed();
	
	public abstract void zoomAt(int factor, int direction);
	
	public abstract void releaseResources ();
	
	public abstract void setCurPageID(int pageID);
	
	public abstract int getCurPageID();
	
	public abstract void setSelectBarBitmap(Bitmap seekBitmap);
	
	public void setScrollInitHeight(int height){};
	
	public void setScrollBottomHeight(int height){};
	
	public abstract void restoreState(Bundle savedState);
	
	public abstract void clear();
	
	/**
	 * Only sets the view background. Subclasses can override this to recolor more than that.
	 */
	public void setColor(int color){
		this.setBackgroundColor(color);
	};
	
	protected abstract void onScrollChanged(int l, int t);


}
