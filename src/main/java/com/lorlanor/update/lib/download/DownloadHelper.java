package com.lorlanor.update.lib.download;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;

/**
 * The updater's access to the system DownloadManager.
 */
public class DownloadHelper {
    private static final DownloadHelper instance = new DownloadHelper();

    public static DownloadHelper getInstance() {
        return instance;
    }

    /**
     * Looked up from the context on every call, with nothing cached.
     */
    public DownloadManager getDownloadManager(Context context) {
        return (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
    }

    /** The Uri of download id's file once it has finished successfully, else null. */
    public Uri getDownloadedFileUri(Context context, long id) {
        // The manager returns null for an unknown, failed or unfinished id.
        return getDownloadManager(context).getUriForDownloadedFile(id);
    }
}
