package com.elralio.idcard.android.tools;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.Base64;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImgBase64UtilsTest {

    @Test
    public void encodesPngAndJpeg() {
        Bitmap bitmap = Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        byte[] png = Base64.decode(ImgBase64Utils.bitmapToBase64(bitmap, "PNG", 100), Base64.DEFAULT);
        byte[] jpeg = Base64.decode(ImgBase64Utils.bitmapToBase64(bitmap, "JPEG", 80), Base64.DEFAULT);
        assertArrayEquals(new byte[] {(byte) 0x89, 'P', 'N', 'G'}, Arrays.copyOf(png, 4));
        assertArrayEquals(new byte[] {(byte) 0xFF, (byte) 0xD8}, Arrays.copyOf(jpeg, 2));
        assertEquals(Color.RED, BitmapFactory.decodeByteArray(png, 0, png.length).getPixel(3, 3));
    }
}
