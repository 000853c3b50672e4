// Stand-in for the host app's PDFOutlineData type: one outline entry that PDFReader hands to the
// host with callback 205. It holds just the members that PDFReader and a host use.
package com.tencent.mtt.external.reader;

public class PDFOutlineData {
	private final String title;
	private final int page;
	private final int level;
	private boolean currOutline;

	public PDFOutlineData(String title, int page, int level) {
		this.title = title;
		this.page = page;
		this.level = level;
	}

	public String getTitle() {
		return title;
	}

	public int getPage() {
		return page;
	}

	public int getLevel() {
		return level;
	}

	public boolean isCurrOutline() {
		return currOutline;
	}

	public void setCurrOutline(boolean currOutline) {
		this.currOutline = currOutline;
	}
}
