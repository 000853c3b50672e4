/*
 * Holds raw pixel bytes with a size and format code, and turns them into an ARGB_8888 Bitmap.
 * Format 1 is one gray byte per pixel; formats 3 and 4 use four bytes and any other code three, in
 * blue, green, red order. Empty data gives null, and so does a wrong byte count for the colour
 * formats.
 */
package com.tencent.pdfium;

import android.graphics.Bitmap;

public class Image {
    public int width;
    public int height;
    public int format;
    public byte[] data;

    public Image(int width, int height, int format, byte[] data) {
        this.width = width;
        this.height = height;
        this.format = format;
        this.data = data;
    }

    public Bitmap toBitMap() {
        if (data == null || data.length == 0) {
            return null;
        }
        Bitmap bitmap;
        if (format == 1) {//单色显示位图
            bitmap = Bitmap.createBitmap(width,
                    height, Bitmap.Config.ARGB_8888);
            int[] pixels = new int[width * height];
            for (int i = 0; i < data.length; i++) {
                int gray = data[i] & 0xFF;
                // gray*0x010101 minus 0x1000000 sets the top byte to 0xFF, an opaque gray: gray 0
                // gives 0xFF000000 and gray 255 gives 0xFFFFFFFF.
                int b = (gray << 8 << 8) + (gray << 8) + gray - 0x1000000;
                pixels[i] = b;
            }

            bitmap.setPixels(pixels,0, width,0, 0, width,height);
        } else {
            int[] pixels = convertByteToColor();
            if (pixels == null) {
                return null;
            }

            bitmap = Bitmap.createBitmap(pixels, 0, width, width,
                    height, Bitmap.Config.ARGB_8888);
        }
        return bitmap;
    }

    private int[] convertByteToColor() {
        int pixelByteCount = format==3||format==4 ? 4 : 3; //format为3、4时每像素4字节，否则3字节
        if (data.length == 0 || data.length != width * height * pixelByteCount) {
            return null;
        }
        int[] rgba = new int[width * height];
        for (int pt = 0; pt < rgba.length; pt++) {
            // Alpha is read from the fourth byte only for format 4; in format 3 that byte is
            // skipped and the pixel stays opaque.
            int i = pt * pixelByteCount;
            int blue = 0, green = 0, red = 0, alpha = 255;
            blue = convertByteToInt(data[i]);
            green = convertByteToInt(data[i+1]);
            red = convertByteToInt(data[i+2]);
            if (format==4) {
                alpha = convertByteToInt(data[i+3]);
                rgba[pt] = alpha << 24 | red << 16 | green << 8 | blue;
            } else {
                rgba[pt] = 255 << 24 | red << 16 | green << 8 | blue;
            }
        }
        return rgba;
    }

    //原本是字节有补码表示
    private int convertByteToInt(byte data) {
        int heightBit = (data >> 4) & 0x0F;
        int lowBit = 0x0F & data;
        return heightBit * 16 + lowBit;
    }
}
