// Stand-in for the host app's IReaderCallbackListener type: the listener that the host hands to
// PDFReader. It holds just the methods that PDFReader calls.
package com.tencent.mtt.external.reader;

public interface IReaderCallbackListener {
	void callbackAction(int code, Object param1, Object param2);

	void openBookFailed();

	void onSingleTap(int x, int y);

	void onScrollBegin(float scrollX);

	void onScroll(float scrollX);

	void onScrollEnd(float scrollX);

	void onScaleBegin(float scale);

	void onScaleEnd(float scale);

	void notifyScrollThumbRatio(float ratio);
}
