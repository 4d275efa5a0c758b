/*
 * Checks a remote version descriptor and, when it reports a newer build, asks the user in a choice
 * dialog on the current activity, then hands the APK download to the system DownloadManager. The
 * public check methods must be called off the ActivityStack owner thread, because fetchUpdateInfo
 * throws there. The fetched result is then posted back through ActivityStack, so the dialog runs
 * on that thread. checkImportantUpdate reacts only to a higher major or minor version, while
 * checkUpdate also reacts to patch bumps and shows a toast when nothing is newer. downloadUpdate
 * stores the enqueued download id in shared preferences, and UpdateReceiver matches that id
 * against the completion broadcast.
 */
package com.draverex.niaoda.common.tools.update;

import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Environment;

import com.draverex.niaoda.R;
import com.draverex.niaoda.common.ELApplication;
import com.draverex.niaoda.common.log.Logger;
import com.draverex.niaoda.common.tools.ActivityStack;
import com.draverex.niaoda.common.util.SharedPrefs;
import com.draverex.niaoda.common.widget.dialog.DialogCallback;

import java.io.File;

public class UpdateHelper {

    /**
     * Blocking: the network fetch runs on the calling thread, so the caller must be a worker
     * thread. A null result from a failed fetch is still posted and then ignored by the prompt.
     */
    public static void checkImportantUpdate() {
        final UpdateInfo info = fetchUpdateInfo();
        // The dialogs belong on the UI thread; only the fetch runs on the worker.
        ActivityStack.getInstance().post(new Runnable() {
            @Override
            public void run() {
                promptImportantUpdate(info);
            }
        });
    }

    private static void promptImportantUpdate(final UpdateInfo info) {
        // A null info means the fetch failed, and the check ends silently.
        if (info != null) {
            ActivityStack stack = ActivityStack.getInstance();
            if (info.hasImportantUpdate()) {
                stack.getCurrent().showChoiceDialog(ELApplication.getResString(R.string.has_update),
                        info.getTips(),
                        R.string.btn_cancel_text,
                        R.string.btn_update, new DialogCallback.ButtonListener() {
                            @Override
                            public void onPositiveClick(DialogInterface dialog, Object userObj) {
                                // The download starts only from the positive button; the negative
                                // and neutral buttons do nothing.
                                downloadUpdate(info.getUrl(), info.generateUpdateFileName());
                            }

                            @Override
                            public void onNegativeClick(DialogInterface dialog, Object userObj) {

                            }

                            @Override
                            public void onNeutralClick(DialogInterface dialog, Object userObj) {

                            }
                        });
            }
        }
    }

    public static void checkUpdate() {
        final UpdateInfo info = fetchUpdateInfo();
        // The dialogs belong on the UI thread; only the fetch runs on the worker.
        ActivityStack.getInstance().post(new Runnable() {
            @Override
            public void run() {
                promptUpdate(info);
            }
        });
    }

    private static void promptUpdate(final UpdateInfo info) {
        if (info != null) {
            ActivityStack stack = ActivityStack.getInstance();
            if (info.hasUpdate()) {
                stack.getCurrent().showChoiceDialog(ELApplication.getResString(R.string.has_update),
                        info.getTips(),
                        R.string.btn_cancel_text,
                        R.string.btn_update, new DialogCallback.ButtonListener() {
                            @Override
                            public void onPositiveClick(DialogInterface dialog, Object userObj) {
                                downloadUpdate(info.getUrl(), info.generateUpdateFileName());
                            }

                            @Override
                            public void onNegativeClick(DialogInterface dialog, Object userObj) {

                            }

                            @Override
                            public void onNeutralClick(DialogInterface dialog, Object userObj) {

                            }
                        });
            } else {
                // Only checkUpdate reports the no-update case; promptImportantUpdate stays silent
                // when nothing qualifies.
                stack.getCurrent().showToast("当前为最新版本");
            }
        }
    }

    /**
     * Synchronous and without UI, and it must also run off the owner thread. It returns false both
     * when nothing is newer and when the fetch failed, so callers can't tell the two apart.
     */
    public static boolean hasNewVersion() {
        UpdateInfo info = fetchUpdateInfo();
        return info == null ? false : info.hasUpdate();
    }

    private static UpdateInfo fetchUpdateInfo() {
        // Keeps the blocking network request away from the thread that owns the activities.
        if (ActivityStack.getInstance().isOwnerThread()) {
            throw new IllegalStateException("Can not check update on main thread.");
        }
        UpdateInfo updateInfo = null;
        try {
            UpdateInfoRequest request = new UpdateInfoRequest();
            updateInfo = request.execute();
        } catch (Exception e) {
            // Any exception from building or executing the request is logged and turned into null,
            // which every caller treats as "no information".
            Logger.info("error to send new version check request!");
            updateInfo = null;
        }
        return updateInfo;
    }

    private static void downloadUpdate(String url, String fileName) {
        // Removes a leftover APK with the same fixed name, so the new download gets that
        // destination path.
        deleteExistingFile(fileName);
        DownloadManager manager = (DownloadManager) ELApplication.getAppContext().getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        // Targets the app-specific external files directory, the same directory and name that
        // deleteExistingFile checks.
        request.setDestinationInExternalFilesDir(ELApplication.getAppContext(), Environment.DIRECTORY_DOWNLOADS, fileName);
        request.setDescription(ELApplication.getResString(R.string.update_downloading));
        // Keeps the notification after completion so the user can still tap it.
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        // The APK MIME type lets the download be opened by the package installer.
        request.setMimeType("application/vnd.android.package-archive");
        request.allowScanningByMediaScanner();
        request.setVisibleInDownloadsUi(true);
        long downloadId = manager.enqueue(request);
        // UpdateReceiver reads this key to tell this download apart from any other completion
        // broadcast. A later download overwrites it.
        SharedPrefs.setLong("everlive", "update_download_id", downloadId);
    }

    private static void deleteExistingFile(String fileName) {
        // Must resolve to the same directory and name that downloadUpdate writes to.
        File existedFile = new File(ELApplication.getAppContext().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), fileName);
        if (existedFile.exists()) {
            existedFile.delete();
        }
    }
}
