/*
 * Drives the update receiver's onReceive directly in Robolectric, with download-complete and
 * notification-click intents, and checks which activity it starts and how many requests
 * DownloadManager's shadow still holds. setUp enqueues one download, marks it successful and
 * registers the APK bytes as the content behind its file URI, so the receiver can read them back.
 * Each download test first writes a download id and checksum to the preferences the receiver
 * reads, then broadcasts, so the stored values must be in place before complete runs. The request
 * count tells kept from removed: one means the download stayed, zero means it was removed.
 */
package com.lorbevex.cloud;

import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.lorlanor.update.lib.receiver.ApkInstallReceiver;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** The updater's download receiver, given the broadcasts DownloadManager sends. */
@RunWith(RobolectricTestRunner.class)
public class ApkInstallReceiverTest {
  private final Application app = RuntimeEnvironment.getApplication();
  private final byte[] apk = "an apk".getBytes(StandardCharsets.UTF_8);
  private DownloadManager downloads;
  private long id;
  private Uri uri;

  @Before
  public void setUp() {
    downloads = app.getSystemService(DownloadManager.class);
    DownloadManager.Request request = new DownloadManager.Request(Uri.parse("https://updates.invalid/app.apk"));
    id = downloads.enqueue(request);
    // The status is set on the request's shadow after enqueue and before the URI is read, so the
    // URI is that of a finished download.
    shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
    uri = downloads.getUriForDownloadedFile(id);
    // Once registered, a read of this URI yields the apk bytes, so the receiver hashes exactly
    // these bytes.
    shadowOf(app.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(apk));
  }

  private void store(long downloadId, String checksum) {
    // commit writes synchronously, unlike apply, so the values are stored before onReceive runs on
    // the next line.
    app.getSharedPreferences("lorlanor_update", Context.MODE_PRIVATE).edit()
        .putLong("download_apk_id", downloadId).putString("apk_checksum", checksum).commit();
  }

  private void complete(Intent intent) {
    new ApkInstallReceiver().onReceive(app, intent.setAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
  }

  @Test
  public void finishedDownloadWithTheStoredIdAndChecksumIsInstalled() throws Exception {
    // Lower-case hex of the MD5 of the apk bytes; BigInteger with signum 1 keeps the value
    // positive and %032x pads it back to 32 digits when the digest starts with zero bytes.
    store(id, String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(apk))));
    complete(new Intent().putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
    Intent install = shadowOf(app).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, install.getAction());
    assertEquals(uri, install.getData());
    assertEquals("application/vnd.android.package-archive", install.getType());
    assertEquals(1, shadowOf(downloads).getRequestCount());
  }

  @Test
  public void checksumMismatchRemovesTheDownload() {
    store(id, "00000000000000000000000000000000");
    complete(new Intent().putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
    assertNull(shadowOf(app).getNextStartedActivity());
    assertEquals(0, shadowOf(downloads).getRequestCount());
  }

  @Test
  public void otherIdsAndBroadcastsWithoutAnIdAreIgnored() {
    // The intent without an id extra comes first and must start and remove nothing; then the
    // stored id is one past the enqueued one, so the broadcast's id does not match.
    complete(new Intent());
    store(id + 1, "00000000000000000000000000000000");
    complete(new Intent().putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
    assertNull(shadowOf(app).getNextStartedActivity());
    assertEquals(1, shadowOf(downloads).getRequestCount());
  }

  @Test
  public void notificationTapOpensTheDownloadsList() {
    new ApkInstallReceiver().onReceive(app, new Intent(DownloadManager.ACTION_NOTIFICATION_CLICKED));
    Intent opened = shadowOf(app).getNextStartedActivity();
    assertEquals(DownloadManager.ACTION_VIEW_DOWNLOADS, opened.getAction());
    assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, opened.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
  }
}
