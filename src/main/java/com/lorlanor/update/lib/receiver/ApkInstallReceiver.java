package com.lorlanor.update.lib.receiver;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import e.m.a.b.a.a;
import e.m.a.b.b.c_2;

/**
 * Handles DownloadManager broadcasts: on completion, checks the finished download against the
 * stored id, then installs or discards it; a notification tap opens the system downloads list.
 */
public class ApkInstallReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, Intent intent) {
        String action = intent.getAction();
        if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
            long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
            // Downloads not started by this updater also fire this broadcast, so only the id from
            // c_2.b is acted on; a missing extra gives -1.
            if (downloadId == c_2.b(context)) {
                Uri downloadUri = a.a().b(context, downloadId);
                e.m.a.b.b.a.b().a("Updater：Receiver download complete downloadApkId=" + downloadId + ", uri=" + downloadUri);
                if (downloadUri != null) {
                    // Installs only when the local checksum matches the server's; on a mismatch
                    // the download is removed so a bad file is never installed.
                    boolean isLocalChecksumEqualToServer = c_2.a(context, downloadUri);
                    if (isLocalChecksumEqualToServer) {
                        e.m.a.b.b.a.b().a("Updater：Receiver download complete start install UI with local apk");
                        c_2.c(context, downloadUri);
                    } else {
                        e.m.a.b.b.a.b().a("Updater：Receiver download complete ****************remove download file id********************* downloadApkId=" + downloadId);
                        DownloadManager downloadManager = a.a().a(context);
                        downloadManager.remove(downloadId);
                    }
                }
            } else {
                e.m.a.b.b.a.b().a("Updater：Receiver download complete. ******************ApkId!=localId****************");
            }
        } else if (DownloadManager.ACTION_NOTIFICATION_CLICKED.equals(action)) {
            Intent pendingIntent = new Intent(DownloadManager.ACTION_VIEW_DOWNLOADS);
            // A receiver has no activity task, so starting an activity needs NEW_TASK.
            pendingIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(pendingIntent);
        }
    }
}
