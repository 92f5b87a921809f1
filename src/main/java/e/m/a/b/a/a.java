package e.m.a.b.a;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;

/**
 * The updater's access to the system DownloadManager.
 */
public class a {
    private static final a instance = new a();

    public static a a() {
        return instance;
    }

    public DownloadManager a(Context context) {
        return (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
    }

    /** The Uri of download id's file once it has finished successfully, else null. */
    public Uri b(Context context, long id) {
        return a(context).getUriForDownloadedFile(id);
    }
}
