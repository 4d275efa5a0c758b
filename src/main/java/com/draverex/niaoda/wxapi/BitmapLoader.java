/*
 * Holds no state, and the two static methods are independent; a bitmap from loadBitmap can be
 * passed straight to compressToBytes.
 */
package com.draverex.niaoda.wxapi;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.draverex.niaoda.common.log.Logger;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Images for WeChat messages: downloads a share image and packs a bitmap into the bytes a
 * message carries.
 */
public class BitmapLoader {

    /**
     * Blocks while downloading, so it must not run on the main thread. Gives null when the image
     * can't be fetched or decoded.
     */
    public static Bitmap loadBitmap(String url) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            // A connect or a read that stalls for 10 seconds fails and ends in the catch below.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            InputStream input = connection.getInputStream();
            try {
                // decodeStream gives null for data it cannot decode, and the stream is closed even
                // if decoding throws.
                return BitmapFactory.decodeStream(input);
            } finally {
                input.close();
            }
        } catch (Exception e) {
            // Any failure is logged with the URL and gives null; this includes a non-HTTP URL,
            // whose cast fails.
            Logger.info("Load bitmap error: " + url, e);
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * JPEG bytes of the bitmap, the quality lowered step by step until they fit in maxKb
     * kilobytes (or the lowest quality is reached).
     */
    public static byte[] compressToBytes(Bitmap bitmap, int maxKb) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        int quality = 100;
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, output);
        // There are at most ten encodings, at quality 100, 90 and so on down to 10. With maxKb 32,
        // any output over 32768 bytes is encoded again at a lower quality; at quality 10 the bytes
        // are returned even if they are still too large.
        while (output.size() > maxKb * 1024 && quality > 10) {
            output.reset();
            quality -= 10;
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, output);
        }
        return output.toByteArray();
    }
}
