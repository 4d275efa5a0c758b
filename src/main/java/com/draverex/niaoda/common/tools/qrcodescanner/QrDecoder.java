/*
 * Static helpers that decode a barcode from a file path or a bitmap and report through
 * DecodeCallback. A path is first decoded at reduced size, then the bitmap is turned into a
 * grayscale copy and passed to a MultiFormatReader with format and UTF-8 hints. The same class
 * also builds the width and height arguments that CaptureFragment reads. Decoding runs on the
 * calling thread.
 */
package com.draverex.niaoda.common.tools.qrcodescanner;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.os.Bundle;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.NotFoundException;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.draverex.niaoda.common.tools.qrcodescanner.decode.DecodeFormats;
import com.draverex.niaoda.common.util.StringUtils;

import java.util.Hashtable;
import java.util.Vector;

/**
 * 二维码解码辅助工具类.
 */
public class QrDecoder {

    /**
     * 从指定路径的图片中识别二维码
     *
     * @param tempFilePath 文件路径
     * @param callback     识别结果的回调
     */
    public static void decodeFromPath(String tempFilePath, DecodeCallback callback) {
        // A null or empty path reports no result without touching the file system.
        if (StringUtils.isEmpty(tempFilePath)) {
            if (callback != null) {
                callback.onNoResult();
            }
            return;
        }

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;// 仅仅计算 Bitmap 占用的宽高
        // This first pass only fills outWidth and outHeight and returns no pixels.
        BitmapFactory.decodeFile(tempFilePath, options);

        options.inJustDecodeBounds = false;

        // The downscale factor is the larger side divided by 1080, truncated, with a minimum of 1.
        // For example, 4000x3000 gives 3.7, truncated to 3, while 800x600 gives 0, which becomes
        // 1.
        int scale = (int) (Math.max(options.outHeight, options.outWidth) / 1080f);
        scale = scale > 0 ? scale : 1;
        options.inSampleSize = scale;

        // Returns null for an unreadable file, which decodeBitmap reports as no result.
        Bitmap bitmap = BitmapFactory.decodeFile(tempFilePath, options);

        decodeBitmap(bitmap, callback);
    }

    /**
     * 识别二维码
     *
     * @param bitmap 待识别的图像
     * @param callback 回调
     */
    public static void decodeBitmap(Bitmap bitmap, DecodeCallback callback) {
        if (bitmap == null) {
            if (callback != null) {
                callback.onNoResult();
            }
            return;
        }

        // The input bitmap is recycled right after copying, so callers must not use it again once
        // this returns.
        Bitmap grayBitmap = toGrayscale(bitmap);
        bitmap.recycle();

        MultiFormatReader multiFormatReader = new MultiFormatReader();
        Hashtable<DecodeHintType, Object> hashtable = new Hashtable<DecodeHintType, Object>(2);
        // The hint always lists every format from the three DecodeFormats groups.
        Vector<BarcodeFormat> decodeFormats = new Vector<BarcodeFormat>();
        if (decodeFormats == null || decodeFormats.isEmpty()) {
            decodeFormats = new Vector<BarcodeFormat>();
            decodeFormats.addAll(DecodeFormats.FORMAT_GROUP_1);
            decodeFormats.addAll(DecodeFormats.FORMAT_GROUP_2);
            decodeFormats.addAll(DecodeFormats.FORMAT_GROUP_3);
        }
        hashtable.put(DecodeHintType.POSSIBLE_FORMATS, decodeFormats);

        String characterSet = "UTF-8";
        hashtable.put(DecodeHintType.CHARACTER_SET, characterSet);

        multiFormatReader.setHints(hashtable);

        // The callback receives the grayscale copy rather than the original image.
        Result result = decodeRaw(multiFormatReader, grayBitmap);
        if (result != null) {
            if (callback != null) {
                callback.onResult(grayBitmap, result.getText());
            }
        } else {
            if (callback != null) {
                callback.onNoResult();
            }
        }
    }

    /**
     * Converts the image to grayscale
     *
     * @param image source image
     * @return grayscale copy
     */
    public static Bitmap toGrayscale(Bitmap image) {
        int height = image.getHeight();
        // Draws the image into a new ARGB_8888 bitmap of the same size through a zero-saturation
        // color matrix, which removes all color.
        Bitmap bitmapGray = Bitmap.createBitmap(image.getWidth(), height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmapGray);

        Paint paint = new Paint();
        ColorMatrix colorMatrix = new ColorMatrix();
        colorMatrix.setSaturation(0);
        ColorMatrixColorFilter colorMatrixColorFilter = new ColorMatrixColorFilter(colorMatrix);

        paint.setColorFilter(colorMatrixColorFilter);
        canvas.drawBitmap(image, 0, 0, paint);
        return bitmapGray;
    }

    /**
     * decode QrCode Bitmap
     *
     * @param MultiFormatReader Qr decoder
     * @param bitmap      Image to BitmapImage
     * @return Result result
     */
    private static Result decodeRaw(MultiFormatReader MultiFormatReader, Bitmap bitmap) {
        Result result = null;
        try {
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            // Reads all pixels row by row into a packed ARGB array, which RGBLuminanceSource turns
            // into luminance values for the hybrid binarizer.
            int[] pixels = new int[width * height];
            bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
            RGBLuminanceSource source = new RGBLuminanceSource(width, height, pixels);
            BinaryBitmap binaryBitmap = new BinaryBitmap(new HybridBinarizer(source));
            // decodeWithState reuses the hints already set on the reader. If no barcode is found,
            // the result stays null.
            result = MultiFormatReader.decodeWithState(binaryBitmap);
        } catch (NotFoundException e) {
            // possibly not a qr code image
            e.printStackTrace();
        }
        return result;
    }

    /**
     * 设置识别区域的宽高参数
     *
     * @param width
     * @param height
     */
    public static void putSizeArguments(CaptureFragment captureFragment, int width, int height) {
        // A null fragment is ignored. Otherwise the fragment's arguments are replaced with just
        // the width and height keys that CaptureFragment.onCreate reads.
        if (captureFragment != null) {
            Bundle bundle = new Bundle();
            bundle.putInt("width", width);
            bundle.putInt("height", height);
            captureFragment.setArguments(bundle);
        }
    }

    public interface DecodeCallback {

        /**
         * 得到有效结果
         *
         * @param bitmap  图像
         * @param content 解析得到的信息内容
         */
        void onResult(Bitmap bitmap, String content);

        /**
         * 没有有效结果
         */
        void onNoResult();
    }
}
