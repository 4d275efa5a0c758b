/*
 * Reacts to download-completion broadcasts. When the broadcast id equals the id stored by
 * UpdateHelper, it locates the successfully downloaded file. It then checks that the APK carries
 * the running app's package name and signing certificates, and launches the system installer on
 * the download's content URI. A missing file, a failed lookup or any mismatch ends the handling
 * without installing.
 */
package com.draverex.niaoda.common.tools.update;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.draverex.niaoda.common.log.Logger;
import com.draverex.niaoda.common.util.SharedPrefs;

import java.io.File;
import java.util.Arrays;

public class UpdateReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // The id is -1 when the extra is absent; getDownloadedFile returns null for -1, so such
        // broadcasts stop there.
        final long downloadId = intent.getLongExtra("extra_download_id", -1L);
        if(SharedPrefs.getLong("everlive", "update_download_id") == downloadId){
            Intent install = new Intent(Intent.ACTION_VIEW);
            File file =getDownloadedFile(context,downloadId);
            // Rejects anything that isn't a successful download, or whose package name or
            // certificates differ from the installed app.
            if (file == null || !hasSameSignature(context, file)) {
                return;
            }
            // From Android 7 no file:// URI may leave the app: hand over the download's content URI.
            install.setDataAndType(((DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE))
                    .getUriForDownloadedFile(downloadId), "application/vnd.android.package-archive");
            // Lets the installer read the content URI through a granted permission.
            install.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            Logger.error(file.getAbsolutePath());
            // Needed because the receiver's Context is not an activity.
            install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(install);
        }
    }

    /**
     * True only when the archive parses, declares this app's package name, and its signature array
     * equals the installed one element by element in order. An installed package with no
     * signatures never matches.
     */
    private static boolean hasSameSignature(Context context, File apk) {
        PackageManager pm = context.getPackageManager();
        PackageInfo archive = pm.getPackageArchiveInfo(apk.getAbsolutePath(), PackageManager.GET_SIGNATURES);
        if (archive == null || archive.signatures == null
                || !context.getPackageName().equals(archive.packageName)) {
            return false;
        }
        try {
            PackageInfo installed = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            return installed.signatures != null && installed.signatures.length > 0
                    && Arrays.equals(installed.signatures, archive.signatures);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Queries DownloadManager by id restricted to successful status, so pending or failed
     * downloads yield null. The local-URI column is parsed and its path becomes the File, and the
     * cursor is closed on every return path.
     */
    public static File getDownloadedFile(Context context, long downloadId) {
        DownloadManager dManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        if (downloadId == -1L) {
            return null;
        }
        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(downloadId);
        query.setFilterByStatus(DownloadManager.STATUS_SUCCESSFUL);
        Cursor c = dManager.query(query);
        if (c != null) {
            try {
                if (c.moveToFirst()) {
                    String filename = c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                    if (TextUtils.isEmpty(filename)) {
                        return null;
                    }
                    return new File(Uri.parse(filename).getPath());
                }
            } finally {
                c.close();
            }
        }

        return null;
    }

}
