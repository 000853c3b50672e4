// Stand-in for the host app's IReader type, which the host app ships and this plug-in only
// implements. It holds just the methods that a host calls on PDFReader.
package com.tencent.mtt.external.reader;

import android.content.res.Configuration;
import android.view.View;

import dalvik.system.DexClassLoader;

public interface IReader {
	void setLibsPath(String path, String fontsPath);

	void setListener(IReaderCallbackListener listener);

	void setRootView(View view);

	void openBook(String path, String bookHash);

	void doAction(int methodID, Object param1, Object param2);

	void toFinish();

	void addPlugin(DexClassLoader pluginClassLoader, String libsPath);

	String getVersion();

	void onConfigurationChanged(Configuration newConfig);

	void setNightMode(boolean enterNightMode);
}
