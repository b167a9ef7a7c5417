/*
 * Turns file logging on, writes two lines and finds the external-storage file that holds them. The
 * file is then uploaded with FileUtils to a local UploadServer. The server must get exactly one
 * multipart part named logfile, carrying the file's name and its exact bytes. tearDown turns debug
 * off so file logging does not carry into other tests.
 */
package com.cyrelio.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.cyrelio.sdk.utils.FileUtils;
import com.cyrelio.sdk.utils.LogUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import stubs.upload.UploadServer;

/** The SDK log file and its upload to the endpoint stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LogsTest {

    @After
    public void tearDown() {
        LogUtils.setDebug(false);
    }

    /** The file in external storage that holds the text (the log file's name is the code's own). */
    private static File fileHolding(String text) throws Exception {
        for (File file : Environment.getExternalStorageDirectory().listFiles()) {
            // Files are matched by content, not by name, so the test holds whatever name the log
            // file gets.
            if (new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).contains(text)) {
                return file;
            }
        }
        throw new AssertionError("no file holds " + text);
    }

    @Test
    public void logFileIsWrittenAndUploaded() throws Exception {
        // External storage is marked mounted before init, as the log file is looked for there.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        LogUtils.init();
        // Logged before setDebug(true), so this line must be absent from the file.
        LogUtils.i("not written: file logging is off");
        LogUtils.setDebug(true);
        LogUtils.i("first line");
        LogUtils.e("second line", 1);
        LogUtils.setDebug(false);
        File log = fileHolding("first line");
        byte[] logged = Files.readAllBytes(log.toPath());
        String text = new String(logged, StandardCharsets.UTF_8);
        assertTrue(text.contains("second line"));
        assertFalse(text.contains("not written"));

        try (UploadServer server = new UploadServer()) {
            // The upload finishes off this thread; the loop below waits up to 5 s (500 × 10 ms)
            // for a part, running the main looper each round.
            new FileUtils(server.url()).uploadFile(log.getPath());
            for (int i = 0; i < 500 && server.parts.isEmpty(); i++) {
                ShadowLooper.idleMainLooper();
                Thread.sleep(10);
            }
            // Exactly one part: the file is sent once, not split.
            assertEquals(1, server.parts.size());
            assertEquals("logfile", server.parts.get(0).name);
            assertEquals(log.getName(), server.parts.get(0).fileName);
            assertArrayEquals(logged, server.parts.get(0).content);
        }
    }
}
