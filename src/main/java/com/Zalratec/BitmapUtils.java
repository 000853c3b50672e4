/*
 * Static helpers that write bitmaps to disk as JPEG or PNG, decode them back, open a read-write
 * descriptor on a file, and compute point bounds and rotated rectangle corners. They also keep
 * per-type annotation colours and border widths in two shared static maps. The colour map stores
 * each colour split into r, g, b, a components. initDefaults seeds both maps, putColor and
 * putBorderSize overwrite entries, and saveToBundle flattens them, together with the default
 * palettes, into parallel key and value arrays.
 */
package com.Zalratec;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public final class BitmapUtils {
	
	public static String saveJpeg(Bitmap bitmap, String fileDirName, String fileName) {
		// A null or empty directory or file name returns null before anything is written, and the
		// bitmap is then left unrecycled.
		if (TextUtils.isEmpty(fileDirName)) return null;
		if (TextUtils.isEmpty(fileName)) return null;
		boolean success = true;
		try {
			File dir = new File(fileDirName);
			if (!dir.exists()) {
		        // mkdir creates only the last path segment and its result is not checked, so a
		        // missing parent shows up later as an IOException from the stream.
		        dir.mkdir();
		    }
			String fullName = fileDirName + File.separator + fileName;
			try (BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(fullName))) {
	            // success tracks only IOExceptions, so a false return from compress skips the
	            // flush but still leads to the path being returned.
	            if (bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos)) {
	            	bos.flush();
	            }
			}
		} catch (IOException e) {
			success = false;
			e.printStackTrace();
		} finally {
			// The bitmap is recycled whether or not the write succeeded, so the caller must not
			// draw or reuse it after this call.
			bitmap.recycle();
		}
		// Rebuilds the same string used for the stream: on Android, "/a/b" and "p.jpg" give
		// "/a/b/p.jpg".
		if (success) {
			return fileDirName + File.separator + fileName;
		} else {
			return null;
		}
	}
	
	/**
	 * Unlike saveJpeg, empty names are not rejected, the bitmap is not recycled, and any Throwable
	 * yields null. PNG is lossless, so the quality value 50 has no effect.
	 */
	public static String savePng(String path, String fileName, Bitmap bitmap) {
		try {
			File dir = new File(path);
			if (!dir.exists()) {
		        dir.mkdir();
		    }
			
			File file = new File(path, fileName);
			try (OutputStream out = new FileOutputStream(file)) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 50, out);
				out.flush();
			}
			return file.getAbsolutePath();
		} catch (Throwable e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Returns null both when BitmapFactory cannot decode the file and when decoding throws, since
	 * catching Throwable also covers errors such as running out of memory.
	 */
	public static Bitmap decodeBitmap(String path) {
		Bitmap bitmap = null;
		try {
			bitmap = BitmapFactory.decodeFile(path, null);
		} catch (Throwable e) {
			e.printStackTrace();
		}
		return bitmap;
	}
	
	/**
	 * The two highlight palettes carry partial alpha 0x99 while the others are opaque 0xFF. The
	 * ink palette has seven entries because it adds white. The arrays go into the bundle by
	 * reference in saveToBundle.
	 */
	private static int[] defaultHlTextColors = {0x99F44837, 0x99FEFF00, 0x99FF9F0D, 0x995AD11F, 0x99136CE9, 0x99000000};
    private static int[] defaultHlRectColors = {0x99F44837, 0x99FEFF00, 0x99FF9F0D, 0x995AD11F, 0x99136CE9, 0x99000000};
    private static int[] defaultUnderLineColors = {0xFFF44837, 0xFFFEFF00, 0xFFFF9F0D, 0xFF5AD11F, 0xFF136CE9, 0xFF000000};
    private static int[] defaultStrikeOutColors = {0xFFF44837, 0xFFFEFF00, 0xFFFF9F0D, 0xFF5AD11F, 0xFF136CE9, 0xFF000000};
    private static int[] defaultInkColors = {0xFFF44837, 0xFFFFFFFF, 0xFFFEFF00, 0xFFFF9F0D, 0xFF5AD11F, 0xFF136CE9, 0xFF000000};
    private static int[] defaultRectColors = {0xFFF44837, 0xFFFEFF00, 0xFFFF9F0D, 0xFF5AD11F, 0xFF136CE9, 0xFF000000};
    private static int[] defaultCircleColors = {0xFFF44837, 0xFFFEFF00, 0xFFFF9F0D, 0xFF5AD11F, 0xFF136CE9, 0xFF000000};
    private static int[] defaultSignatureColors = {0xFF000000, 0xFFF44837, 0xFFFEFF00, 0xFFFF9F0D, 0xFF5AD11F, 0xFF136CE9};
    private static int[] defaultArrowColors = {0xFFF44837, 0xFFFEFF00, 0xFFFF9F0D, 0xFF5AD11F, 0xFF136CE9, 0xFF000000};
    private static int[] defaultWatermarkColors = {0xFF000000, 0xFFF44837, 0xFFFEFF00, 0xFFFF9F0D, 0xFF5AD11F, 0xFF136CE9};

	// int[] -> 0=r, 1=g, 2=b, 3=a
	private static HashMap<Integer, int[]>colorRgba = new HashMap<>();
	/**
	 * Border widths use the same type keys as colorRgba, and a type with no entry reads as 0
	 * through getBorderSize.
	 */
	private static HashMap<Integer, Float>borderSizes = new HashMap<>();

	/**
	 * Seeds colours for types 0, 1, 2, 3, 4, 7, 8 and 9 from entry 0 of a palette, or entry 1 for
	 * types 2 and 3. It sets border width 6 for types 0, 1, 4 and 9, overwriting those keys and
	 * leaving other keys alone.
	 */
	public static void initDefaults() {
		BitmapUtils.colorRgba.put(0, BitmapUtils.toRgbaArray(BitmapUtils.defaultRectColors[0]));
		BitmapUtils.colorRgba.put(1, BitmapUtils.toRgbaArray(BitmapUtils.defaultCircleColors[0]));
		BitmapUtils.colorRgba.put(2, BitmapUtils.toRgbaArray(BitmapUtils.defaultHlRectColors[1]));
		BitmapUtils.colorRgba.put(3, BitmapUtils.toRgbaArray(BitmapUtils.defaultHlTextColors[1]));
		BitmapUtils.colorRgba.put(4, BitmapUtils.toRgbaArray(BitmapUtils.defaultInkColors[0]));
		BitmapUtils.colorRgba.put(9, BitmapUtils.toRgbaArray(BitmapUtils.defaultArrowColors[0]));
		BitmapUtils.colorRgba.put(7, BitmapUtils.toRgbaArray(BitmapUtils.defaultUnderLineColors[0]));
		BitmapUtils.colorRgba.put(8, BitmapUtils.toRgbaArray(BitmapUtils.defaultStrikeOutColors[0]));
		BitmapUtils.borderSizes.put(0, 6f);
		BitmapUtils.borderSizes.put(1, 6f);
		BitmapUtils.borderSizes.put(4, 6f);
		BitmapUtils.borderSizes.put(9, 6f);
	}

	/**
	 * Splits a packed ARGB int into the r, g, b, a order used by colorRgba; 0xFFF44837 gives {244,
	 * 72, 55, 255}.
	 */
	private static int[] toRgbaArray(int argb) {
		int r = Color.red(argb);
		int g = Color.green(argb);
		int b = Color.blue(argb);
		int a = Color.alpha(argb);
		return new int[]{r, g, b, a};
	}
	
	public static void putColor(int type, int argb) {
		int r = Color.red(argb);
		int g = Color.green(argb);
		int b = Color.blue(argb);
		int a = Color.alpha(argb);
		// A later call for the same type replaces the earlier colour.
		colorRgba.put(type, new int[]{r, g, b, a});
	}
	
	public static int[] getColor(int type) {
		// Returns the array held in the map, so writing into it changes the stored colour. Returns
		// null for a type that was never set.
		return colorRgba.get(type);
	}
	
	public static void putBorderSize(int type, float size) {
		borderSizes.put(type, size);
	}
	
	public static float getBorderSize(int type) {
		// Checking containsKey first avoids unboxing a null Float, which would throw.
		if (borderSizes.containsKey(type)) {
			return borderSizes.get(type);
		} else {
			return 0;
		}
	}
	
	/**
	 * Entry i of each key array matches entry i of its value array, in HashMap iteration order,
	 * which is not sorted by type.
	 */
	public static void saveToBundle(Bundle bundle) {
		int[] colorKeyList = new int[colorRgba.size()];
		int[] colorValueList = new int[colorRgba.size()];
		int[] borderKeyList = new int[borderSizes.size()];
		float[] borderValueList = new float[borderSizes.size()];
		int i = 0;
		for (Iterator<Integer> iterator = colorRgba.keySet().iterator();iterator.hasNext();) {
			int type = iterator.next();
			colorKeyList[i] = type;
			int[] rgba = colorRgba.get(type);
			// Repacks the stored components into one ARGB int; {244, 72, 55, 255} becomes
			// 0xFFF44837.
			int color = Color.argb(rgba[3], rgba[0], rgba[1], rgba[2]);
			colorValueList[i] = color;
			i++;
		}
		int j = 0;
		for (Iterator<Integer> iterator = borderSizes.keySet().iterator();iterator.hasNext();) {
			int type = iterator.next();
			borderKeyList[j] = type;
			borderValueList[j] = borderSizes.get(type);
			j++;
		}
		bundle.putIntArray("color_key_list", colorKeyList);
		bundle.putIntArray("color_value_list", colorValueList);
		bundle.putIntArray("border_key_list", borderKeyList);
		bundle.putFloatArray("border_value_list", borderValueList);

		// The default palettes are stored under their own keys alongside the current per-type
		// values.
		bundle.putIntArray("default_color_hl_text_list", defaultHlTextColors);
        bundle.putIntArray("default_color_hl_rect_list", defaultHlRectColors);
        bundle.putIntArray("default_color_under_line_list", defaultUnderLineColors);
        bundle.putIntArray("default_color_strike_out_list", defaultStrikeOutColors);
        bundle.putIntArray("default_color_ink_list", defaultInkColors);
        bundle.putIntArray("default_color_rect_list", defaultRectColors);
        bundle.putIntArray("default_color_circle_list", defaultCircleColors);
        bundle.putIntArray("default_color_signature_list", defaultSignatureColors);
        bundle.putIntArray("default_color_arrow_list", defaultArrowColors);
        bundle.putIntArray("default_color_watermark_list", defaultWatermarkColors);
	}
	
	/**
	 * Creates an empty file when none exists, then opens it for reading and writing. Any
	 * IOException, including one from a failed create, is printed and yields null.
	 */
	public static ParcelFileDescriptor openFileDescriptor (String path) {
		try {
			File file = new File(path);
			if (!file.exists() ) {
				file.createNewFile();
			}
			return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_WRITE);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Every element must be a PointF, otherwise the cast throws. Because right and bottom start at
	 * 0, an empty list gives RectF(MAX_VALUE, MAX_VALUE, 0, 0), and right and bottom never drop
	 * below 0. For example, points (2,3) and (5,1) give (2,1,5,3).
	 */
	public static RectF boundingBox(List list) {
		float left = Float.MAX_VALUE;
		float top = Float.MAX_VALUE;
		float right = 0;
		float bottom = 0;
		for (Iterator iterator = list.iterator(); iterator.hasNext();) {
			Object obj = iterator.next();
			PointF point = (PointF) obj;
			if (point.x < left) {
				left = point.x;
			}
			if (point.x > right) {
				right = point.x;
			}
			if (point.y < top) {
				top = point.y;
			}
			if (point.y > bottom) {
				bottom = point.y;
			}
		}
		return new RectF(left, top, right, bottom);
	}
	
	/**
	 * Rotates each corner about the rectangle's centre by theta degrees and returns them as
	 * top-left, top-right, bottom-right, bottom-left, so consecutive points trace the outline. The
	 * list can be passed to boundingBox to get the rotated extent.
	 */
	public static List rotatedCorners(RectF rect, float theta) {
		PointF center = new PointF((rect.left + rect.right) / 2, (rect.top + rect.bottom) / 2);
		PointF topLeft = BitmapUtils.rotatePoint(new PointF(rect.left, rect.top), center, theta);
		PointF topRight = BitmapUtils.rotatePoint(new PointF(rect.right, rect.top), center, theta);
		PointF bottomLeft = BitmapUtils.rotatePoint(new PointF(rect.left, rect.bottom), center, theta);
		PointF bottomRight = BitmapUtils.rotatePoint(new PointF(rect.right, rect.bottom), center, theta);
		List list = new ArrayList();
		list.add(topLeft);
		list.add(topRight);
		list.add(bottomRight);
		list.add(bottomLeft);
		return list;
	}
	
	/**
	 * Translates the point by minus center, applies the 2D rotation matrix and translates back.
	 * With y pointing down, a positive theta turns clockwise on screen: (1,0) about (0,0) by 90
	 * gives about (0,1).
	 */
	private static PointF rotatePoint(PointF point, PointF center, float theta) {
		PointF result = new PointF();
		double t = Math.toRadians(theta);
		result.x = (float) ((point.x - center.x) * Math.cos(t) - (point.y - center.y) * Math.sin(t) + center.x);
		result.y = (float) ((point.x - center.x) * Math.sin(t) + (point.y - center.y) * Math.cos(t) + center.y);
        return result;
    }
}
