/*
 * Builds a group avatar by drawing up to four member avatars into a 2x2 grid on one bitmap.
 * generateGroupAvatar allocates the bitmap, starts AvatarTask on the thread pool, and blocks on
 * the avatars list until the task notifies. The task loads each avatar from a file cache named by
 * a digest of its URL, downloading on a miss, decodes it at cell size and draws it, falling back
 * to the bundled default avatar. The list object is the lock both threads share.
 */
package com.draverex.niaoda.common.tools;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.AsyncTask;

import com.draverex.niaoda.R;
import com.draverex.niaoda.app.oss.OssService;
import com.draverex.niaoda.common.ELApplication;
import com.draverex.niaoda.common.log.Logger;
import com.draverex.niaoda.common.util.DigestUtil;
import com.draverex.niaoda.common.util.FileUtils;
import com.draverex.niaoda.common.util.ImageUtil;
import com.draverex.niaoda.common.util.StringUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

public class AvatarGenerator {

    /**
     * Returns null for a null or empty list. Otherwise the calling thread blocks until the
     * background drawing finishes, then gets the drawn bitmap.
     */
    public static Bitmap generateGroupAvatar(List<? extends Object> avatars, int w, int h) {
        Bitmap avatarBitmap = null;
        if (avatars != null && avatars.size() > 0) {

            // The lock is taken before the task starts, so the task's own synchronized block, and
            // therefore its notify, cannot run until wait below releases the lock. This ordering
            // keeps the notification from being lost.
            synchronized (avatars) {
                avatarBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_4444);
                try {
                    new AvatarTask(avatarBitmap, w, h, avatars).executeOnExecutor(
                        AsyncTask.THREAD_POOL_EXECUTOR, new Void[] {});
                    // wait releases the monitor and resumes once the task calls notify in its
                    // finally block.
                    avatars.wait();
                } catch (Exception e) {
                    Logger.info("Error occurred while generate group avatar", e);
                }
            }
        }
        return avatarBitmap;
    }

    private static class AvatarTask extends AsyncTask<Void, Void, Void> {

        private Bitmap target;
        private int w;
        private int h;
        private List<? extends Object> avatars;

        AvatarTask(Bitmap t, int w, int h, List<? extends Object> avatars) {
            this.target = t;
            this.w = w;
            this.h = h;
            this.avatars = avatars;
        }

        @Override
        protected Void doInBackground(Void... params) {
            synchronized (avatars) {
                try {
                    Canvas canvas = new Canvas(target);
                    // Clears the new bitmap to the transparent color before any cell is drawn.
                    canvas.drawColor(ELApplication.getAppContext().getResources()
                        .getColor(R.color.transparent));

                    // Cell edge from calcCellSize. With the 5-pixel gap, two cells span the larger
                    // side.
                    int len = calcCellSize(w, h);

                    Bitmap defaultBitmap = loadDefaultAvatar();
                    Bitmap avatarBitmap = null;
                    // Only the first four entries are drawn. Entries that are not Strings, empty
                    // strings, and avatars that fail to load all use the default bitmap.
                    for (int i = 0; i < avatars.size() && i < 4; i++) {
                        avatarBitmap = null;
                        Object m = avatars.get(i);
                        if (m instanceof String && !StringUtils.isEmpty(m.toString())) {
                            avatarBitmap = loadAvatar(
                                OssService.OssUrlBuilder.avatarPath(m.toString()), len, len);
                        }
                        if (avatarBitmap == null) {
                            avatarBitmap = defaultBitmap;
                        }
                        // The column comes from i % 2 and the row from i / 2. With len 50 the four
                        // origins are (0,0), (55,0), (0,55) and (55,55).
                        canvas.drawBitmap(avatarBitmap, (i % 2 == 0) ? 0f : (len + 5f),
                            (i / 2 == 0) ? 0f : (len + 5f), null);
                    }
                    canvas.save(Canvas.ALL_SAVE_FLAG);
                    canvas.restore();
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // Runs even after an exception, so the waiting caller is always woken.
                    avatars.notify();
                }
            }
            return null;
        }
    }

    /**
     * Decodes the bundled default at a quarter of its width and height. It is not rescaled to the
     * cell size.
     */
    private static Bitmap loadDefaultAvatar() {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        Resources res = ELApplication.getAppContext().getResources();
        opts.inSampleSize = 4;
        opts.inJustDecodeBounds = false;
        return BitmapFactory.decodeResource(res, R.drawable.default_avatar, opts);
    }

    /**
     * Example: w=105, h=100 takes the larger side 105, subtracts the 5-pixel gap to get 100, and
     * the shift halves it to 50.
     */
    private static int calcCellSize(int w, int h) {
        int size = w > h ? w : h;
        size -= 5;
        return size >> 1;
    }

    /**
     * Downloads only on a cache miss, then decodes from the file. decodeScaled returns null if the
     * file is still missing after the download attempt.
     */
    private static Bitmap loadAvatar(String url, int w, int h) {
        Bitmap bitmap = null;
        File avatarFile = new File(FileUtils.getAvatarCacheDir(ELApplication.getAppContext()),
            avatarFileName(url));
        if (!avatarFile.exists()) {
            downloadAvatar(url, avatarFile);
        }
        bitmap = decodeScaled(avatarFile, w, h);
        return bitmap;
    }

    /**
     * Writes the body to target only on HTTP 200. Other codes leave no file, so a later call tries
     * again. An I/O failure deletes the partly written file for the same reason. The read timeout
     * is 3000 ms.
     */
    private static void downloadAvatar(String url, File target) {
        HttpURLConnection conn = null;
        FileOutputStream fos = null;

        try {
            URL realurl = new URL(url);
            conn = (HttpURLConnection) realurl.openConnection();
            conn.setReadTimeout(3000);
            int code = conn.getResponseCode();
            if (code == HttpURLConnection.HTTP_OK) {
                InputStream is = conn.getInputStream();
                fos = new FileOutputStream(target);
                byte[] buf = new byte[1024];
                int len = -1;
                while ((len = is.read(buf)) != -1) {
                    fos.write(buf, 0, len);
                }
                fos.flush();
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
            target.delete();
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * A hex digest of the URL gives each avatar URL a stable, filesystem-friendly cache name.
     */
    private static String avatarFileName(String url) {
        return DigestUtil.hexDigest(url);
    }

    /**
     * Two-pass decode: the first pass reads only the bounds, then a sample size is chosen for w by
     * h. The second pass decodes the reduced bitmap and crops its center to a square of side
     * min(w, h).
     */
    private static Bitmap decodeScaled(File file, int w, int h) {
        if (file == null || !file.exists()) {
            return null;
        }
        Bitmap bitmap = null;
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), opts);
        opts.inSampleSize = ImageUtil.calculateInSampleSize(opts, w, h);
        opts.inJustDecodeBounds = false;
        bitmap = ImageUtil.cropCenterSquare(BitmapFactory.decodeFile(file.getAbsolutePath(), opts),
            Math.min(w, h));
        return bitmap;
    }
}
