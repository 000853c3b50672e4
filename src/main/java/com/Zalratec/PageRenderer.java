/*
 * Manages display of one page: its size from the engine, its fitted layout size in the parent, a
 * full-page bitmap rendered at fit size by RenderTask, and, when the scaled width passes fitWidth,
 * a grid of 749-pixel tiles rendered on demand by TileRenderTask. loadPageSize must run before
 * updateLayout or setWatermark, which divide by pageSize. For the visible tile range, draw paints
 * cached tiles, schedules tasks for missing ones and cancels the rest. Tiles from before a zoom
 * change or reset (oldTiles) are drawn stretched underneath until the new set is complete. Tiles
 * are keyed x + y * tileCols locally and "page#x#y#scaledWidth" in the document manager's cache.
 */
package com.Zalratec;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.SparseArray;

import com.Zalratec.e.AnnotStyle;
import com.tencent.pdfium.IProgressiveCallback;

import java.util.ArrayList;
import java.util.List;

public final class PageRenderer {
	/**
	 * Stores watermark sizes and bounds divided by the fit scale, so drawWatermark can rescale
	 * them to any zoom.
	 */
	private AnnotStyle watermark;
	/**
	 * Fit size of the page in the parent; the full-page render uses this pixel size and its cache
	 * key uses fitWidth.
	 */
	private int fitHeight, fitWidth;
	PdfDocumentManager documentManager;
	int pageIndex;
	Bitmap thumbnail;
	private PointF pageSize;
	private int viewHeight;
	private int viewWidth;
  	/**
  	 * Page position in unscaled layout pixels; every scaled getter multiplies it by zoom.
  	 */
  	private int offsetY;
	private int offsetX;
	private SparseArray oldTiles;
	RenderTask renderTask;
  	private float zoom = 1f;
	private int extraBottom = 0;
	private int extraRight = 0;
	/**
	 * tileCols and tileRows cover the scaled page. maxTiles caps how many bitmaps tiles holds
	 * before putTile evicts those outside the visible range.
	 */
	private int tileCols = 0, tileRows = 0, oldTileCols = 0, oldTileRows = 0, maxTiles = 8;
	private float oldZoom = 1f;
	/**
	 * While set, draw skips the current tiles and shows only the old ones, until one complete pass
	 * clears the flag and invalidates the view.
	 */
	private boolean redrawPending = false;
	SparseArray tileTasks = new SparseArray(0);
	SparseArray tiles = new SparseArray(0);
	
	/**
	 * Set by loadPageSize for a height of 7000 or more or a width above 7000, and passed to the
	 * engine with each full-page render.
	 */
	boolean largePage = false;
	private List annotations = new ArrayList();
	
	public PageRenderer(PdfDocumentManager documentManager) {
		thumbnail = null;
		this.documentManager = documentManager;
		pageIndex = -1;
	}
	
	public final void setWatermark(int color, int fontSize, int angle, String text, boolean fullPage, boolean onTop) {
		this.watermark = new AnnotStyle();
		this.watermark.tiled = fullPage;
		this.watermark.visible = onTop;
		this.watermark.text = text;
		// Keeps text size relative to page width: with a page 1440 units wide, a fontSize of 20
		// becomes 20 * 1440 / 720 = 40.
		this.watermark.textSize = (int) ((fontSize * pageSize.x) / 720f);
		this.watermark.angle = angle;
		this.watermark.color = color;
			
		Paint paint = new Paint();
		float scale = getFitScaleFor(zoom);
		paint.setColor(this.watermark.color);
		paint.setTextSize(this.watermark.textSize * scale);
		
		float textWidth = paint.measureText(this.watermark.text);
		float textHeight = paint.getTextSize();
		// Distance from the top of the text box to its baseline: textHeight times the ascent's
		// share of the font's top-to-bottom height.
		float baseline = textHeight * (-paint.getFontMetrics().top / (paint.getFontMetrics().bottom - paint.getFontMetrics().top));
		if (this.watermark.tiled) {
			// Tiled text fills a square whose side is the page diagonal, centred on the page, so
			// the page stays covered after rotation by any angle.
			float crossLength = (float)Math.sqrt(getScaledWidth() * getScaledWidth() + getScaledHeight() * getScaledHeight());
			// Places one line per four text heights; a 1000-pixel diagonal with 25-pixel text
			// gives 10 lines spaced 100 pixels apart.
			int count = (int) (crossLength / (textHeight * 4));
			this.watermark.lineOffset = crossLength / count / scale;
			this.watermark.bounds = new RectF((getScaledWidth() - crossLength) / 2f / scale, (getScaledHeight() - crossLength) / 2f / scale, (getScaledWidth() + crossLength) / 2f / scale, (getScaledHeight() + crossLength) / 2f / scale);
			
			String space = "";
			for (int i = 0; i < 16; i++) space += " ";
			
			float spaceWidth = paint.measureText(space);
			String line = this.watermark.text + space;
			float lineWidth = textWidth + spaceWidth;
			String text1 = "";
			
			// Line i starts shifted by (i % 4) quarters of a text-plus-gap period, staggering the
			// pattern. The shift prepends the shortest tail of line at least x wide, then whole
			// copies are appended until the line spans crossLength.
			for (int i = 0; i < count; i++) {
				float x = ((i % 4) * lineWidth) / 4;
				String str = "";
				for (int j = line.length(); paint.measureText(str) < x; j--) {
					str = line.substring(j - 1);
				}
				for (float textLeft = x; textLeft < crossLength; textLeft += lineWidth) {
					str += line;
				}
				text1 += str + "\n";
			}
			this.watermark.tiledText = text1;
		} else {
			// In the single-line case, bounds is the text box centred on the page and lineOffset
			// is the baseline distance from its top.
			RectF rect = new RectF((getScaledWidth() - textWidth) / 2f / scale, (getScaledHeight() - textHeight) / 2f / scale, (getScaledWidth() + textWidth) / 2f / scale, (getScaledHeight() + textHeight) / 2f / scale);
			this.watermark.bounds = rect;
			this.watermark.lineOffset = baseline / scale;
		}
	}
	
	/**
	 * Picks the smaller axis ratio so the whole page fits inside the scaled layout box at the
	 * current zoom.
	 */
	public final float getFitScale() {
		return Math.min(getScaledWidth() / pageSize.x, getScaledHeight() / pageSize.y);
	}
	
	/**
	 * For example, a 1080-pixel view at zoom 2 over a page 540 units wide gives 4 on that axis;
	 * the smaller axis value is returned.
	 */
	public final float getFitScaleFor(float zoom) {
		return Math.min((int)(viewWidth * zoom) / pageSize.x, (int)(viewHeight * zoom) / pageSize.y);
	}
	
	public final AnnotStyle getWatermark() {
		return watermark;
	}
	
	public final int getLayoutHeight() {
		return viewHeight;
	}
	
	/**
	 * Cancels the full-page render and, through the -1 bounds, every tile task, then drops the
	 * thumbnail and tile references. Bitmaps held in the document manager's cache are left
	 * untouched.
	 */
	public final void release() {
		thumbnail = null;
		if (renderTask != null) {
			renderTask.cancel();
			renderTask = null;
		}
		cancelOutsideTiles(-1, -1, -1, -1);
		tiles.clear();
		if (oldTiles == null) return; 
		oldTiles.clear();
		oldTiles = null;
	}
	
	/**
	 * Stretches each tile cell by newZoom / oldZoom from the page offset at newZoom and draws only
	 * those meeting the clip rect. Tiles made at zoom 2 and drawn at zoom 3 get cells about 1123
	 * pixels wide.
	 */
	private void drawTiles(Canvas canvas, SparseArray array, int sizeTilesX, int sizeTilesY, float oldZoom, float newZoom, Rect rect, int offsetX) {
		Rect rectTile = new Rect();
		for (int y = 0; y < sizeTilesY; y++) {
			for (int x = 0; x < sizeTilesX; x++) {
				Bitmap bitmap = (Bitmap)array.get(x + y * sizeTilesX);
				if (bitmap != null) {
					rectTile.set(scaledOffsetX(newZoom) + (int)(x * 749 * newZoom / oldZoom), scaledOffsetY(newZoom) + (int)(y * 749 * newZoom / oldZoom), scaledOffsetX(newZoom) + (int)((x + 1) * 749 * newZoom / oldZoom), scaledOffsetY(newZoom) + (int)((y + 1) * 749 * newZoom / oldZoom));
					rectTile.offset(offsetX, 0);
					if (Rect.intersects(rectTile, rect)) {
						canvas.drawBitmap(bitmap, null, rectTile, null);
					}
				}
			}
		}
	}
	
	/**
	 * A task is cancelled only when both its row and its column lie outside the bounds, so tasks
	 * in any visible row or column survive. All -1 bounds cancel every task. Entries are not
	 * removed from tileTasks here.
	 */
	private void cancelOutsideTiles(int fromTX, int toTX, int fromTY, int toTY) {
		for (int y = 0; y < tileRows; y++) {
			if (y < fromTY || y > toTY) {
				for (int x = 0; x < tileCols; x++) {
					if (x < fromTX || x > toTX) {
						int key = x + y * tileCols;
						TileRenderTask task = (TileRenderTask)tileTasks.get(key);
						if (task != null) {
							task.cancel();
						}
					}
				}
			}
		}
	}
	
	public final void setExtraRight(int extraRight) {
		this.extraRight = extraRight;
	}
	
	public final void setExtraBottom(int extraBottom) {
		this.extraBottom = extraBottom;
	}
	
	public final int getExtraRight() {
		return extraRight;
	}
	
	public final int getExtraBottom() {
		return extraBottom;
	}
	
	public final PointF getPageSize() {
		return pageSize;
	}
	
	public final int getPageHeight() {
		return fitHeight;
	}
	
	public final List getAnnotations() {
		return this.annotations;
	}
	
	public final void clearWatermark() {
		this.watermark = null;
	}
	
	/**
	 * The At variants take an explicit zoom and every result is truncated after scaling. Extent
	 * includes extraBottom, bottom does not.
	 */
	public final int getScaledExtent() {
		return (int)((offsetY + viewHeight + extraBottom) * zoom);
	}
	
	public final int scaledExtentAt(float zoom) {
		return (int)((offsetY + viewHeight + extraBottom) * zoom);
	}
	
	public final int getScaledBottom() {
		return (int)((offsetY + viewHeight) * zoom);
	}
	
	public final int scaledBottomAt(float zoom) {
		return (int)((offsetY + viewHeight) * zoom);
	}
	
	public final int scaledTopAt(float zoom) {
		return (int)(offsetY * zoom);
	}
	
	public final int scaledRightAt(float zoom) {
		return (int)((offsetX + viewWidth) * zoom);
	}
	
	/**
	 * Includes extraRight, unlike scaledRightAt.
	 */
	public final int getScaledRight() {
		return (int)((offsetX + viewWidth + extraRight) * zoom);
	}

	public final int scaledOffsetX(float zoom) {
		return (int)(offsetX * zoom);
	}
	
	public final int getOffsetX() {
		return (int)(offsetX * zoom);
	}
	
	public final int scaledOffsetY(float zoom) {
		return (int)(offsetY * zoom);
	}
	
	public final int getOffsetY() {
		return (int)(offsetY * zoom);
	}
	
	public final int getScaledWidth() {
		return (int)(viewWidth * zoom);
	}
	
	public final int scaledWidthAt(float zoom) {
		return (int)(viewWidth * zoom);
	}
	
	public final int getScaledHeight() {
		return (int)(viewHeight * zoom);
	}
	
	public final int scaledHeightAt(float zoom) {
		return (int)(viewHeight * zoom);
	}
	
	/**
	 * pageSize is updated only when exactly two values come back, so a fresh renderer keeps null
	 * otherwise. A height of 10000 or more also lowers the document manager's page cache limit to
	 * 3.
	 */
	public final void loadPageSize(int pageIndex) {
		this.pageIndex = pageIndex;
		float[] pageSize = documentManager.pdfium.getPagesSize(documentManager.docPtr, this.pageIndex, 1);
		if (pageSize != null && pageSize.length == 2) {
			this.pageSize = new PointF(pageSize[0], pageSize[1]);
			this.fitWidth = (int) this.pageSize.x;
			this.fitHeight = (int) this.pageSize.y;
			if (this.pageSize.y >= 7000 || this.pageSize.x > 7000) {
				largePage = true;
				if (this.pageSize.y >= 10000) {
					documentManager.pageCache.maxPages = 3;
				}
			}
		}
	}
	
	/**
	 * Does nothing if the zoom is unchanged. With keepOld and a non-empty tiles, the current tiles
	 * become oldTiles for stretched drawing; an empty tiles leaves any earlier oldTiles in place.
	 */
	public final void setZoom(float newZoom, boolean keepOld) {
		if (zoom == newZoom) return;
		cancelOutsideTiles(-1, -1, -1, -1);
		if (keepOld) {
			if (tiles.size() > 0) {
				oldTiles = tiles;
				oldZoom = zoom;
				oldTileCols = tileCols;
				oldTileRows = tileRows;
				tiles = new SparseArray(0);
			}
		} else {
			tiles.clear();
		}
		zoom = newZoom;
		// Ceiling division: a scaled width of 1500 gives 1500 / 749 = 2, plus 1 for the remainder,
		// so 3 columns.
		tileCols = getScaledWidth() / 749 + (getScaledWidth() % 749 == 0 ? 0 : 1);
		tileRows = getScaledHeight() / 749 + (getScaledHeight() % 749 == 0 ? 0 : 1);
	}
	
	public final void setOffset(int x, int y) {
		this.offsetX = x;
		this.offsetY = y;
	}
	
	/**
	 * A page narrower in ratio than the parent fills the parent's height, otherwise its width. For
	 * a 600x800 page in a 1080x1920 parent, 0.75 is not below 0.5625, giving fit and view sizes of
	 * 1080 by 1440.
	 */
	public final void updateLayout(int screenMode, int parentWidth, int parentHeight, int paddingLeft, int singleGap) {
		int oldFitHeight = fitHeight;
		int oldFitWidth = fitWidth;
		if (pageSize.x / pageSize.y < (float)parentWidth / (float)parentHeight) {
			fitHeight = parentHeight;
			fitWidth = (int) (fitHeight * pageSize.x / pageSize.y);
			if (screenMode == 1) {
				viewHeight = fitHeight - singleGap;
				viewWidth = (int) (viewHeight * pageSize.x / pageSize.y);
			} else {
				viewWidth = parentWidth;
				viewHeight = (int) (viewWidth * pageSize.y / pageSize.x);
			}
		} else {
			fitWidth = parentWidth;
			fitHeight = (int) (fitWidth * pageSize.y / pageSize.x);
			if (screenMode == 1) {
				viewWidth = parentWidth;
				viewHeight = (int) (viewWidth * pageSize.y / pageSize.x);
			} else {
				viewWidth = parentWidth;
				viewHeight = (int) (viewWidth * pageSize.y / pageSize.x);
			}
		}
		// A changed fit size discards the thumbnail and tiles, since they were rendered at the old
		// size.
		if (oldFitHeight != fitHeight || oldFitWidth != fitWidth) {
			release();
		}
		extraRight = 0;
		extraBottom = singleGap;
		tileCols = getScaledWidth() / 749 + (getScaledWidth() % 749 == 0 ? 0 : 1);
		tileRows = getScaledHeight() / 749 + (getScaledHeight() % 749 == 0 ? 0 : 1);
		// Holds enough tiles for one parent-sized screen plus one extra row: a 1080x1920 parent
		// gives 2 columns times (3 + 1) rows, so 8.
		maxTiles = (parentWidth / 749 + (parentWidth % 749 == 0 ? 0 : 1)) * (parentHeight / 749 + (parentHeight % 749 == 0 ? 0 : 1) + 1);
	}
	
	/**
	 * Keeps showing the current thumbnail while a new full render starts, moves the tiles to
	 * oldTiles, and hides newly fetched tiles until a full set is ready.
	 */
	public final void refreshTiles() {
		redrawPending = true;
		resetTiles(true);
		requestRender(true);
	}
	
	public final void resetTiles(boolean keepThumbnail) {
		if (!keepThumbnail) {
			if (renderTask != null) {
				renderTask.cancel();
				renderTask = null;
			}
			thumbnail = null;
		}
		cancelOutsideTiles(-1, -1, -1, -1);
		// The prefix pageIndex + "#" is shared by this page's tile keys and by its thumbnail key.
		documentManager.removeBitmapsWithPrefix(pageIndex + "#");
		if (tiles.size() > 0) {
			oldTiles = tiles;
			oldZoom = zoom;
			oldTileCols = tileCols;
			oldTileRows = tileRows;
			tiles = new SparseArray();
		}
	}
	
	/**
	 * Tiles are drawn only when the scaled width exceeds fitWidth, because the thumbnail is
	 * rendered at fit size. While this.zoom differs from the zoom argument, existing tiles are
	 * stretched rather than fetched. Returns true on both paths.
	 */
	public final boolean draw(Canvas canvas, Rect rect, Rect canvasClipBounds, float zoom, int offsetX) {
		requestRender(false);
		Bitmap thumbnail = this.thumbnail;
		if (thumbnail == null) {
			canvas.drawColor(documentManager.getReader().bgColor);
		} else {
			canvas.drawBitmap(thumbnail, null, rect, null);
		}
		if (getScaledWidth() <= fitWidth) {
			drawWatermark(canvas, rect, zoom);
			return true;
		}
		boolean drawCompleted = true;
		if (this.zoom != zoom) {
			drawTiles(canvas, tiles, tileCols, tileRows, this.zoom, zoom, canvasClipBounds, offsetX);
		} else {
			// Derives the visible tile range from the clip relative to the page rect; a clip
			// starting 1600 pixels right of rect.left gives first column 2.
			int firstColBound = (canvasClipBounds.left - rect.left) / 749;
			int lastColBound = (canvasClipBounds.right - rect.left) / 749;
			if (lastColBound >= tileCols) lastColBound = tileCols - 1;
			int firstRowBound = (canvasClipBounds.top - rect.top) / 749;
			int lastRowBound = (canvasClipBounds.bottom - rect.top) / 749;
			if (lastRowBound >= tileRows) lastRowBound = tileRows - 1;
			cancelOutsideTiles(firstColBound, lastColBound, firstRowBound, lastRowBound);
			if (oldTiles != null) {
				drawTiles(canvas, oldTiles, oldTileCols, oldTileRows, oldZoom, zoom, canvasClipBounds, offsetX);
			}
			for (int y = firstRowBound; y <= lastRowBound; y++) {
				for (int x = firstColBound; x <= lastColBound; x++) {
					int key = x + y * tileCols;
					Bitmap bitmap = (Bitmap)tiles.get(key);
					if (bitmap == null) {
						// The cache key includes the scaled width, so tiles rendered at another
						// zoom never match.
						bitmap = documentManager.getCachedBitmap(pageIndex + "#" + x + "#" + y + "#" + this.getScaledWidth());
						if (bitmap != null) {
							putTile(x, y, firstColBound, lastColBound, firstRowBound, lastRowBound, bitmap);
						}
					}
					if (bitmap != null) {
						if (!redrawPending) {
							canvas.drawBitmap(bitmap, getOffsetX() + (x * 749) + offsetX, getOffsetY() + y * 749, null);
						}
					} else {
						drawCompleted = false;
						// The tileTasks entry prevents scheduling a second task for the same cell
						// on later draws.
						if (tileTasks.get(key) == null) {
							TileRenderTask task = new TileRenderTask(this, x, y, firstColBound, lastColBound, firstRowBound, lastRowBound, tileCols, getScaledWidth(), getScaledHeight());
							tileTasks.put(key, task);
							documentManager.execute(task);
						}
					}
				}
			}
			// Old tiles are released only after every visible new tile is present, so the
			// stretched copies stay on screen until then.
			if (drawCompleted && oldTiles != null) {
				oldTiles.clear();
				oldTiles = null;
			}
			if (drawCompleted && redrawPending) {
				redrawPending = false;
				invalidate();
			}
		}
		drawWatermark(canvas, rect, zoom);
		return true;
	}
	
	/**
	 * A high-quality request always restarts the full-page render. Otherwise a render starts only
	 * when no thumbnail exists and none is running, after first trying the cache key
	 * pageIndex#fitWidth.
	 */
	public final void requestRender(boolean highQuality) {
		if (highQuality) {
			if (renderTask != null) {
				renderTask.cancel();
				renderTask = null;
			}
			renderTask = new RenderTask(this, fitWidth, fitHeight);
			renderTask.start();
			return;
		} else if (thumbnail == null && renderTask == null) {
			thumbnail = documentManager.getCachedBitmap(pageIndex + "#" + fitWidth);
			if (thumbnail == null) {
				renderTask = new RenderTask(this, fitWidth, fitHeight);
				renderTask.start();
			}
		}
	}
	
	final void invalidate() {
		if (documentManager.getReader().currentView != null) {
			documentManager.getReader().currentView.invalidate();
		}
	}
	
	public final void putTile(int x, int y, int firstColBound, int lastColBound, int firstRowBound, int lastRowBound, Bitmap bitmap) {
		synchronized (this) {
			// Once maxTiles is reached, tiles is rebuilt with only the keys inside the visible
			// range, decoding key 7 with 3 columns as column 1, row 2. The new tile is added
			// afterwards even if it lies outside that range.
			if (tiles.size() >= maxTiles) {
				SparseArray newTiles = new SparseArray();
				for (int i = 0; i < tiles.size(); i++) {
					int key = tiles.keyAt(i);
					int tempY = key / tileCols;
					int tempX = key % tileCols;
					if (tempX >= firstColBound && tempX <= lastColBound && tempY >= firstRowBound && tempY <= lastRowBound) {
						newTiles.put(key, tiles.get(key));
					}
				}
				tiles = newTiles;
			}
			tiles.put(x + y * tileCols, bitmap);
		}
	}
	
	/**
	 * Rotates the canvas by minus the angle about the page centre and scales stored sizes by the
	 * fit scale for the given zoom. Tiled lines start at minus crossLength / 2, and each baseline
	 * is lineOffset times the 1-based line index.
	 */
	private void drawWatermark(Canvas canvas, Rect pageBounds, float zoom) {
		if (watermark != null && watermark.visible) {
			Paint paint = new Paint();
			float scale = getFitScaleFor(zoom);
			paint.setColor(watermark.color);
			paint.setTextSize(watermark.textSize * scale);
			canvas.save();
			canvas.translate(pageBounds.centerX(), pageBounds.centerY());
			canvas.rotate(-watermark.angle);
			if (watermark.tiled) {
				float crossLength = (float)Math.sqrt((pageBounds.width() * pageBounds.width() + pageBounds.height() * pageBounds.height()));
				String[] splitAnnot = watermark.tiledText.split("\n");
				for (int indexLine = 0; indexLine < splitAnnot.length; indexLine++) {
					for (float i = -crossLength / 2f, indexChar = 0; indexChar < splitAnnot[indexLine].length(); indexChar++) {
						String str = splitAnnot[indexLine].substring((int) indexChar, (int) indexChar + 1);
						canvas.drawText(str, i, watermark.lineOffset * scale * (indexLine + 1) - crossLength / 2f, paint);
						// Snaps the advance to textSize or a quarter of it when the measured width
						// is within one unit of either, otherwise uses the measured width.
						if (Math.abs(paint.measureText(str) / scale - watermark.textSize) < 1) {
							i += watermark.textSize * scale;
						} else if (Math.abs(paint.measureText(str) / scale - watermark.textSize / 4) < 1) {
							i += watermark.textSize * scale / 4;
						} else {
							i += paint.measureText(str);
						}
					}
				}
			} else {
				// Centres the text horizontally and places the baseline lineOffset below the top
				// of the centred bounds.
				canvas.drawText(watermark.text, -(watermark.bounds.width() * scale) / 2, (watermark.lineOffset - (watermark.bounds.height() / 2)) * scale, paint);
			}
			canvas.restore();
		}
	}
	
	public final boolean hasThumbnail() {
		return thumbnail != null;
	}
	
	/**
	 * True once the engine has finished writing the page's bitmap; earlier passes are partial.
	 */
	static boolean isProgressCurrent(PageRenderer page, int progress) {
		return progress == IProgressiveCallback.STATUS_DONE;
	}
}
