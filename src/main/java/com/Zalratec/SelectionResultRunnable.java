/*
 * Applies the result of a selection lookup to a PDFScrollView: it stores the text boxes, image
 * object and dashed rect it was given, then, if the view has a selection box, sets the selection's
 * top and bottom points from the first available source and refreshes the menu and the view. It
 * writes the owner's fields directly and calls invalidate, which Android expects on the UI thread.
 */
package com.Zalratec;

import android.graphics.PointF;
import android.graphics.Rect;

import com.tencent.pdfium.ImageObject;

import java.util.List;

final class SelectionResultRunnable implements Runnable {
	private PDFScrollView owner;

	/**
	 * Raw list, passed unchanged to textSelector.selectText as the text boxes.
	 */
	private List infos;

	private ImageObject image;

	private Rect rect;

	SelectionResultRunnable(PDFScrollView owner, List infos, ImageObject image, Rect rect) {
		this.owner = owner;
		this.infos = infos;
		this.image = image;
		this.rect = rect;
	}

	/**
	 * Loaded state is stored before the check, so it is kept even when no selection box exists.
	 */
	public final void run() {
		this.owner.textBoxes = this.infos;
		this.owner.imageObject = this.image;
		this.owner.dashedRect = this.rect;
		// The return also skips checkSelectMenu and invalidate, so without a box the menu and
		// screen are not refreshed for the new data.
		if (this.owner.selectBox == null)
			return;
		// Text boxes take priority, then the dashed rect, then the image, then annotation mode.
		// Selection points change only if select returns true.
		if (this.owner.textBoxes != null) {
			// When selectText returns false the previous points and text stay, yet the menu is
			// still checked and the view redrawn.
			if (this.owner.textSelector.selectText(null, this.owner.textBoxes, this.owner.selectBox)) {
				// The selector's own point objects are assigned, not copied, so later changes to
				// them move the selection too.
				this.owner.selectTopPoint = this.owner.textSelector.mStartPoint;
				this.owner.selectBottomPoint = this.owner.textSelector.mEndPoint;
				this.owner.selectedText = this.owner.textSelector.mSelectText.toString();
			}
		} else if (this.owner.dashedRect != null) {
			// Fresh points one unit apart mark a collapsed selection at the box's top-left corner.
			this.owner.selectTopPoint = new PointF();
			this.owner.selectTopPoint.set(this.owner.selectBox.left, this.owner.selectBox.top);
			this.owner.selectBottomPoint = new PointF();
			// A box with left 10 and top 20 gives a top point (10, 20) and a bottom point (11,
			// 21).
			this.owner.selectBottomPoint.set(this.owner.selectBox.left + 1.0F, this.owner.selectBox.top + 1.0F);
		} else if (this.owner.imageObject != null) {
			// Reuses the selector's point objects and overwrites them with the box corner.
			this.owner.textSelector.selectImageObject(this.owner.imageObject);
			this.owner.selectTopPoint = this.owner.textSelector.mStartPoint;
			this.owner.selectTopPoint.set(this.owner.selectBox.left, this.owner.selectBox.top);
			this.owner.selectBottomPoint = this.owner.textSelector.mEndPoint;
			this.owner.selectBottomPoint.set(this.owner.selectBox.left + 1.0F, this.owner.selectBox.top + 1.0F);
		} else if (this.owner.reader.annotationEnabled) {
			// The only branch that changes selectMode; when annotation is off and no source
			// exists, the points keep their old values.
			this.owner.selectMode = ViewMode.SELECTING;
			this.owner.selectTopPoint = new PointF();
			this.owner.selectTopPoint.set(this.owner.selectBox.left, this.owner.selectBox.top);
			this.owner.selectBottomPoint = new PointF();
			this.owner.selectBottomPoint.set(this.owner.selectBox.left + 1.0F, this.owner.selectBox.top + 1.0F);
		}
		this.owner.checkSelectMenu();
		this.owner.invalidate();
	}
}
