package com.dornevio;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BYYJTest {

    @Test
    public void wltGivesPhotoSizedBitmapThroughNativeLibrary() {
        Bitmap photo = new BYYJ().Wlt2Bmp(new byte[1024]);
        assertEquals(102, photo.getWidth());
        assertEquals(126, photo.getHeight());
    }
}
