package com.lorlanor.update.lib.utils;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;

/**
 * The updater's stored state (the download id it started and the server's MD5 checksum of the
 * apk, kept in shared preferences) and the install step.
 */
public class UpdateUtils {
    /**
     * Whatever stores the id and checksum must use these names, or the stored state is not found.
     */
    static final String PREFS = "lorlanor_update";
    static final String KEY_DOWNLOAD_ID = "download_apk_id";
    static final String KEY_CHECKSUM = "apk_checksum";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** The stored download id; Long.MIN_VALUE when none is stored, so a missing extra's -1 never matches. */
    public static long getDownloadApkId(Context context) {
        return prefs(context).getLong(KEY_DOWNLOAD_ID, Long.MIN_VALUE);
    }

    /** Whether the MD5 of the file at uri equals the stored server checksum. */
    public static boolean isLocalChecksumEqualToServer(Context context, Uri uri) {
        String checksum = prefs(context).getString(KEY_CHECKSUM, null);
        // With no stored checksum, the file counts as not matching.
        if (checksum == null) {
            return false;
        }
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                md5.update(buffer, 0, n);
            }
            // %032x keeps leading zeros, so a digest starting with byte 0x0a reads "0a…" in 32 hex
            // digits. Case is ignored, so an upper-case checksum matches.
            return String.format("%032x", new BigInteger(1, md5.digest())).equalsIgnoreCase(checksum);
        } catch (Exception e) {
            return false;
        }
    }

    /** Starts the package installer on the apk at uri. */
    public static void installApk(Context context, Uri uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        // NEW_TASK lets a non-activity context start the installer. The read grant lets the
        // installer open a content uri.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        context.startActivity(intent);
    }
}
