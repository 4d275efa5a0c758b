/*
 * Encodes text with ZXing's MultiFormatWriter, either as CODE_128 at a given width and height or
 * as a square QR code, then paints the bit matrix into an ARGB bitmap. A WriterException from text
 * the format cannot hold reaches the caller.
 */
package com.draverex.niaoda.common.tools.qrcodescanner.qrcodeencoder;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

/**
 * Draws a text as a bar code or a QR code, black on white.
 */
public class QrCodeEncoder {

    public static Bitmap encodeBarcode(String content, int width, int height) throws WriterException {
        return toBitmap(new MultiFormatWriter().encode(content, BarcodeFormat.CODE_128, width, height));
    }

    public static Bitmap encodeQrCode(String content, int size) throws WriterException {
        return toBitmap(new MultiFormatWriter().encode(content, BarcodeFormat.QR_CODE, size, size));
    }

    /**
     * Fills a row-major pixel array, set bits black and the rest white. For a 200-wide matrix,
     * cell (3, 1) lands at 1 × 200 + 3 = 203; the bitmap takes the matrix's size, not the size
     * asked for.
     */
    private static Bitmap toBitmap(BitMatrix matrix) {
        int width = matrix.getWidth();
        int height = matrix.getHeight();
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                pixels[y * width + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }
}
