/*
 * Checks helpers that need no reader link. IDCardItem parsing is checked on a frame from
 * CardReader.cardFrame, with and without fingerprint data. CardCode texts, DeviceType lookup, the
 * SDK version name and Tool.createRgbBitmap are checked as well.
 */
package com.cyrelio.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.cyrelio.sdk.bt.DeviceType;
import com.cyrelio.sdk.utils.CardCode;
import com.cyrelio.tools.Tool;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import stubs.reader.CardReader;

/**
 * The helpers (card frame, result texts, device types, bitmap, version).
 */
@RunWith(RobolectricTestRunner.class)
public class HelpersTest {

    @Test
    public void cardFrameIsParsedWithAndWithoutFingerprint() {
        for (boolean withFingerprint : new boolean[]{false, true}) {
            byte[] frame = CardReader.cardFrame(withFingerprint);
            IDCardItem item = new IDCardItem(frame);
            assertEquals(1, item.retCode);
            assertEquals("张三", item.partyName);
            assertEquals("1", item.genderCode);
            assertEquals("男", item.gender);
            assertEquals("01", item.nationCode);
            assertEquals("汉", item.nation);
            assertEquals("19900101", item.bornDay);
            assertEquals("北京市东城区测试路1号", item.certAddress);
            assertEquals("110101199001011234", item.certNumber);
            assertEquals("北京市公安局东城分局", item.certOrg);
            assertEquals("20150101", item.effDate);
            assertEquals("20250101", item.expDate);
            // The fingerprint frame moves the photo two bytes later. Without fingerprint the 1024
            // photo bytes run from 263 to 1286; with it, from 265 to 1288.
            int photo = withFingerprint ? 9 + 256 : 7 + 256;
            assertArrayEquals(Arrays.copyOfRange(frame, photo, photo + 1024), item.picData);
            // the WLT photo needs a decoder this project does not have
            assertNull(item.picBitmap);
        }
    }

    @Test
    public void codesDeviceTypesVersionAndBitmap() {
        assertEquals("接收超时，在规定时间内未收到数据", CardCode.errorCodeDescription(CardCode.KT8000_Timeout));
        // A code with no text gets a generic message that carries the number.
        assertEquals("错误码9999无法解析", CardCode.errorCodeDescription(9999));
        // A KT8016 name maps to KT8003, and a null name falls back to KT8000.
        assertEquals(DeviceType.Device.KT8003, DeviceType.getDeviceType("KT8016-0001"));
        assertEquals(DeviceType.Device.KT8000, DeviceType.getDeviceType(null));
        assertEquals("KT8003", DeviceType.getDeviceTypeName(DeviceType.Device.KT8003));
        assertEquals("5.8.9", KaerReadClient.getVersionInfo().getVersionName());

        // rows arrive bottom-up: the first row of data is the bottom row of the bitmap
        byte[] rgb = {(byte) 0xff, 0, 0, 0, 0, (byte) 0xff};
        // Width 1, height 2: ff 00 00 (red) is the first row of data and 00 00 ff (blue) the
        // second, so the top pixel is blue.
        Bitmap bitmap = Tool.createRgbBitmap(rgb, 1, 2);
        assertEquals(Color.BLUE, bitmap.getPixel(0, 0));
        assertEquals(Color.RED, bitmap.getPixel(0, 1));
    }
}
