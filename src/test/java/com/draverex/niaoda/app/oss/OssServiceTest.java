/*
 * Writes a few bytes to a .jpg file in the app cache, uploads it through the OssService singleton,
 * and checks two things: the returned key ends in .jpg, and the test server holds exactly those
 * bytes under "user/" plus that key.
 */
package com.draverex.niaoda.app.oss;

import com.draverex.niaoda.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

import stubserver.ApiServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class OssServiceTest {

    @Test
    public void uploadedImageLandsUnderItsKey() throws Exception {
        ApiServer server = TestSupport.server();
        File image = new File(RuntimeEnvironment.getApplication().getCacheDir(), "avatar.jpg");
        byte[] bytes = {(byte) 0xFF, (byte) 0xD8, 1, 2, 3, 4, (byte) 0xFF, (byte) 0xD9};
        Files.write(image.toPath(), bytes);

        // The asserts below read the server straight after this call, so the upload must be
        // complete by the time uploadImage returns its key.
        String key = OssService.getInstance().uploadImage(image.getPath());

        assertTrue(key, key.endsWith(".jpg"));
        assertArrayEquals(bytes, server.files.objects.get("user/" + key));
    }
}
