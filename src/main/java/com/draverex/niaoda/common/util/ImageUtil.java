/*
 * Bitmap helpers: a crop request to an external activity, centred circle and square crops, JPEG
 * compression to a stream, and the sample size for downscaled decoding.
 */
package com.draverex.niaoda.common.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * 图片常用工具类
 */
public class ImageUtil {

    public static Bitmap decodeResource(Context context, int resId) {
        return BitmapFactory.decodeResource(context.getResources(), resId);
    }

    /**
     * 调用系统裁剪
     *
     * @param square     是否按1:1裁剪
     * @param returnData 是否在结果Intent的"data"里返回裁剪后的Bitmap
     * @param output     裁剪结果写入的Uri，可为null
     */
    public static void startCrop(Activity activity, Uri uri, int requestCode, boolean square,
                                 boolean returnData, Uri output) {
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        // The cropper gets read access to the source Uri; the result arrives in onActivityResult
        // under requestCode.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.putExtra("crop", "true");
        if (square) {
            // Square mode fixes a 1:1 ratio and a 300 by 300 output; otherwise the crop box is
            // free.
            intent.putExtra("aspectX", 1);
            intent.putExtra("aspectY", 1);
            intent.putExtra("outputX", 300);
            intent.putExtra("outputY", 300);
        }
        intent.putExtra("scale", true);
        intent.putExtra("return-data", returnData);
        if (output != null) {
            intent.putExtra(MediaStore.EXTRA_OUTPUT, output);
        }
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * 以短边为直径裁出居中的圆形图片
     */
    public static Bitmap toRoundBitmap(Bitmap bitmap) {
        int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
        Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // The circle is drawn first; SRC_IN then keeps source pixels only where the circle is, so
        // this order must hold.
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        int left = (bitmap.getWidth() - size) / 2;
        // For 400×300 the side is 300, the source window starts at x 50, y 0, and the circle has
        // radius 150.
        int top = (bitmap.getHeight() - size) / 2;
        canvas.drawBitmap(bitmap, new Rect(left, top, left + size, top + size), new Rect(0, 0, size, size), paint);
        return output;
    }

    /**
     * 压缩为jpg的输入流
     */
    public static InputStream toInputStream(Bitmap bitmap, int quality) {
        if (bitmap == null) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        // The whole JPEG is held in memory; a null bitmap gives null.
        return new ByteArrayInputStream(out.toByteArray());
    }

    /**
     * 解码时的采样率: 2的幂，采样后宽高仍不小于要求的宽高
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int inSampleSize = 1;
        int halfHeight = options.outHeight / 2;
        int halfWidth = options.outWidth / 2;
        // outWidth and outHeight must already be filled, for example by a bounds-only decode. For
        // 4000×3000 with 500×500 requested, 1500/1 and 750/2 pass and 375/4 fails, so 4 is
        // returned and the image decodes at 1000×750.
        while ((halfHeight / inSampleSize) >= reqHeight && (halfWidth / inSampleSize) >= reqWidth) {
            inSampleSize *= 2;
        }
        return inSampleSize;
    }

    /**
     * 裁出居中的正方形并缩放为size x size
     */
    public static Bitmap cropCenterSquare(Bitmap bitmap, int size) {
        if (bitmap == null) {
            return null;
        }
        int side = Math.min(bitmap.getWidth(), bitmap.getHeight());
        // For 800×600 the square is 600 wide and starts at x 100.
        Bitmap square = Bitmap.createBitmap(bitmap, (bitmap.getWidth() - side) / 2,
                (bitmap.getHeight() - side) / 2, side, side);
        Bitmap scaled = Bitmap.createScaledBitmap(square, size, size, true);
        // createBitmap or createScaledBitmap can hand back the same object when nothing changes,
        // so only a distinct intermediate is recycled; the caller's bitmap is never recycled here.
        if (square != bitmap && square != scaled) {
            square.recycle();
        }
        return scaled;
    }
}
