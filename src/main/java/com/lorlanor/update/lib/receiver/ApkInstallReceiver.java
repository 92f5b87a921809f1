/*
 * Handles DownloadManager broadcasts for the update APK. When the download whose id UpdateUtils
 * stored completes, it gets the file Uri from DownloadHelper and checks it against the server
 * checksum through UpdateUtils. It then either starts installation or removes the download. A tap
 * on the download notification opens the system downloads screen, and other actions are ignored.
 */
package com.lorlanor.update.lib.receiver;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.lorlanor.update.lib.download.DownloadHelper;
import com.lorlanor.update.lib.utils.UpdateLog;
import com.lorlanor.update.lib.utils.UpdateUtils;

public class ApkInstallReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, Intent intent) {
        String action = intent.getAction();
        if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
            long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
            // Downloads not started by this updater also fire this broadcast, so only the id from
            // UpdateUtils.getDownloadApkId is acted on; a missing extra gives -1.
            if (downloadId == UpdateUtils.getDownloadApkId(context)) {
                Uri downloadUri = DownloadHelper.getInstance().getDownloadedFileUri(context, downloadId);
                UpdateLog.getInstance().log("Updater：Receiver download complete downloadApkId=" + downloadId + ", uri=" + downloadUri);
                // A null Uri ends handling with only the log line above; nothing is installed or
                // removed.
                if (downloadUri != null) {
                    boolean isLocalChecksumEqualToServer = UpdateUtils.isLocalChecksumEqualToServer(context, downloadUri);
                    if (isLocalChecksumEqualToServer) {
                        UpdateLog.getInstance().log("Updater：Receiver download complete start install UI with local apk");
                        UpdateUtils.installApk(context, downloadUri);
                    } else {
                        UpdateLog.getInstance().log("Updater：Receiver download complete ****************remove download file id********************* downloadApkId=" + downloadId);
                        DownloadManager downloadManager = DownloadHelper.getInstance().getDownloadManager(context);
                        // DownloadManager.remove deletes the download record together with its
                        // file, so a checksum mismatch leaves nothing behind to install.
                        downloadManager.remove(downloadId);
                    }
                }
            } else {
                UpdateLog.getInstance().log("Updater：Receiver download complete. ******************ApkId!=localId****************");
            }
        } else if (DownloadManager.ACTION_NOTIFICATION_CLICKED.equals(action)) {
            Intent pendingIntent = new Intent(DownloadManager.ACTION_VIEW_DOWNLOADS);
            // NEW_TASK is required because a receiver's context is not an Activity.
            pendingIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(pendingIntent);
        }
    }
}
