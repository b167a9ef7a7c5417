/*
 * Converts a packed 24-bit RGB byte buffer into an Android ARGB_8888 bitmap.
 */
package com.cyrelio.tools;

import android.graphics.Bitmap;

public class Tool {

    /**
     * Rebuilds the unsigned value from the two nibbles, mapping a signed byte to 0..255; for
     * example, byte -1 gives 15*16+15 = 255.
     */
    public static int convertByteToInt(byte data) {
        int highBit = (data >> 4) & 0x0F;
        int lowBit = 0x0F & data;
        return highBit * 16 + lowBit;
    }

    /**
     * data must hold at least width*height*3 bytes in R, G, B order per pixel. Source row i is
     * written to row height-i-1, so rows come out in reverse order. Example with width 2 and
     * height 2: the pixel at row 0, column 1 lands at index 3.
     */
    public static int[] convertByteToColor(byte[] data, int width, int height) {
        int size = data.length;
        if (size == 0) {
            return null;
        }
        //定义一个数据为RGB数据的1/3大小,因为三个颜色用一个int表示
        int colorLenght = size / 3;
        int r, g, b;
        int[] color = new int[colorLenght];
        for (int i = 0; i < height; i++) {
            for (int j = 0; j < width; j++) {
                int k = (i * width + j) * 3;

                b = convertByteToInt(data[k + 2]);
                g = convertByteToInt(data[k + 1]);
                r = convertByteToInt(data[k]);

                //进行颜色数据的转换,它是由RGB三种颜色组成的，所以我们要进行分割
                color[(height - i - 1) * width + j] = 0xFF000000 | r << 16 | g << 8 | b;
            }
        }
        return color;
    }

    public static Bitmap createRgbBitmap(byte[] data, int width, int height) {
        int[] colors = convertByteToColor(data, width, height);
        if (colors == null) {
            return null;
        }
        return Bitmap.createBitmap(colors, 0, width,
                width, height, Bitmap.Config.ARGB_8888);
    }
}
