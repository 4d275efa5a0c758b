/*
 * Directory and file helpers. App directories live under external app storage, or internal storage
 * when that is missing, and cache directories live under the app cache. Each getter creates its
 * directory on demand through subDir. Other helpers read and write files, resolve Uris through the
 * application context, and measure or empty the image and avatar caches.
 */
package com.draverex.niaoda.common.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.format.Formatter;

import com.draverex.niaoda.common.ELApplication;
import com.draverex.niaoda.common.log.Logger;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 文件与目录常用工具类
 * 应用的文件放在外部存储的应用目录下(没有外部存储时用内部存储)，缓存放在应用缓存目录下
 */
public class FileUtils {

    public static File getFilesDir(Context context) {
        return context.getFilesDir();
    }

    /**
     * 图片磁盘缓存目录
     */
    public static File getCacheDir(Context context) {
        return subDir(context.getCacheDir(), "image");
    }

    public static File getAvatarCacheDir(Context context) {
        return subDir(context.getCacheDir(), "avatar");
    }

    public static File getImageDir(Context context) {
        return subDir(appDir(context), "image");
    }

    public static File getLogDir(Context context) {
        return subDir(appDir(context), "log");
    }

    public static File getRecordDir(Context context) {
        return subDir(appDir(context), "record");
    }

    /**
     * 转码后视频的输出目录
     */
    public static File getOutputDir(Context context) {
        return subDir(appDir(context), "video");
    }

    public static File getDownloadDir(Context context) {
        return subDir(appDir(context), "download");
    }

    /**
     * 拍照保存的文件，以当前毫秒时间命名
     */
    public static File getPhotoFile(Context context) {
        // Two calls in the same millisecond give the same file.
        return new File(getImageDir(context), System.currentTimeMillis() + ".jpg");
    }

    /**
     * 取得文件，父目录不存在时先创建
     */
    public static File getFile(String path) {
        File file = new File(path);
        File parent = file.getParentFile();
        if (parent != null && !parent.exists()) {
            // Only the parent directories are made; the file itself is not created.
            parent.mkdirs();
        }
        return file;
    }

    public static boolean exists(String path) {
        // A null or empty path gives false without touching the file system.
        return !StringUtils.isEmpty(path) && new File(path).exists();
    }

    public static boolean deleteFile(String path) {
        return !StringUtils.isEmpty(path) && deleteFile(new File(path));
    }

    public static boolean deleteFile(File file) {
        // File.delete also fails for a directory that still holds files.
        return file != null && file.delete();
    }

    /**
     * 去掉目录和扩展名的文件名，没有时返回{@link StringUtils#EMPTY}
     */
    public static String getFileName(String path) {
        // "/a/b/clip.mp4" yields "clip" and "a.tar.gz" loses only ".gz"; ".nomedia" has its dot at
        // 0 and so ends up empty.
        String name = new File(StringUtils.nullToEmpty(path)).getName();
        int dot = name.lastIndexOf('.');
        if (dot >= 0) {
            name = name.substring(0, dot);
        }
        return name.length() == 0 ? StringUtils.EMPTY : name;
    }

    /**
     * 去掉扩展名的文件key, 如 post/abc.mp4 为 post/abc
     */
    public static String fileKey(String path) {
        int dot = path.lastIndexOf('.');
        // A dot counts only after the last slash: "post/abc.mp4" gives "post/abc", while
        // "dir.v2/file" and "file" come back unchanged. path must not be null.
        return dot > path.lastIndexOf('/') ? path.substring(0, dot) : path;
    }

    /**
     * 读取文本文件(UTF-8)，文件为空或读取失败返回null
     */
    public static String readFile(File file) {
        // A null or missing file gives null. Otherwise the whole file is buffered in memory in 4
        // KB reads, and the stream is closed whatever happens.
        if (file == null || !file.exists()) {
            return null;
        }
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            return out.toString("UTF-8");
        } catch (IOException e) {
            Logger.info("Can not read file " + file, e);
            return null;
        } finally {
            close(in);
        }
    }

    /**
     * file或content类型的Uri对应的本地路径
     */
    public static String getPathFromUri(Uri uri) {
        if (uri == null) {
            return null;
        }
        // A content Uri is looked up in the MediaStore DATA column through the application's
        // resolver; the result is null when the cursor is null or has no row.
        if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            String path = null;
            Cursor cursor = ELApplication.getAppContext().getContentResolver().query(uri,
                    new String[]{MediaStore.MediaColumns.DATA}, null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    path = cursor.getString(0);
                }
                cursor.close();
            }
            return path;
        }
        // Any other scheme gives the Uri's path part as it is.
        return uri.getPath();
    }

    /**
     * 保存图片为jpg文件
     *
     * @param sourcePath 图片来源文件(如视频)，有则以它的文件名命名，否则以当前毫秒时间命名
     * @param dir        保存目录，为空则保存在图片目录
     * @return 文件路径，失败返回null
     */
    public static String saveBitmap(Bitmap bitmap, String sourcePath, String dir) {
        File folder = StringUtils.isEmpty(dir) ? getImageDir(ELApplication.getAppContext()) : new File(dir);
        // A source of "/x/clip.mp4" yields "clip.jpg" in the folder, replacing any file of that
        // name.
        String name = StringUtils.isEmpty(sourcePath) ? String.valueOf(System.currentTimeMillis()) : getFileName(sourcePath);
        File file = new File(folder, name + ".jpg");
        OutputStream out = null;
        try {
            out = new FileOutputStream(file);
            // JPEG at quality 90, flushed before the path is returned, with the stream closed in
            // finally.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            out.flush();
            return file.getAbsolutePath();
        } catch (IOException e) {
            Logger.info("Can not save bitmap to " + file, e);
            return null;
        } finally {
            close(out);
        }
    }

    /**
     * 缓存(图片缓存、头像缓存)大小，格式化后的文本
     */
    public static String getDeviceInfo() {
        Context context = ELApplication.getAppContext();
        // Sums both cache trees recursively; formatFileSize turns the byte count into a readable
        // size text.
        long size = sizeOf(getCacheDir(context)) + sizeOf(getAvatarCacheDir(context));
        return Formatter.formatFileSize(context, size);
    }

    /**
     * 清除缓存(图片缓存、头像缓存)
     */
    public static void clearCache() {
        Context context = ELApplication.getAppContext();
        // Empties both cache directories but keeps the directories themselves.
        clearDir(getCacheDir(context));
        clearDir(getAvatarCacheDir(context));
    }

    private static File appDir(Context context) {
        File dir = context.getExternalFilesDir(null);
        // getExternalFilesDir returns null when shared storage is unavailable.
        return dir != null ? dir : context.getFilesDir();
    }

    private static File subDir(File parent, String name) {
        File dir = new File(parent, name);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

    private static long sizeOf(File file) {
        if (file.isFile()) {
            return file.length();
        }
        long size = 0;
        // listFiles returns null for an unreadable directory, which then counts as 0.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                size += sizeOf(child);
            }
        }
        return size;
    }

    private static void clearDir(File dir) {
        File[] children = dir.listFiles();
        if (children != null) {
            for (File child : children) {
                if (child.isDirectory()) {
                    // A subdirectory is emptied first because File.delete only removes empty
                    // directories; failed deletions are passed over.
                    clearDir(child);
                }
                child.delete();
            }
        }
    }

    private static void close(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                // Close errors are printed and swallowed, so they never replace the method's
                // result.
                e.printStackTrace();
            }
        }
    }
}
