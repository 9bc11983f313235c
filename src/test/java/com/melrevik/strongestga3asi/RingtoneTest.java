/*
 * Drives the screen's context-menu ringtone items end to end. setUp builds Audio93613 with storage
 * granted and a ServiceHost that delivers started intents. select() fires a menu item and lets
 * SetRingtoneService handle it. Each test then reads the outcome from the last broadcast action,
 * the content resolver's recorded inserts and RingtoneManager's default URI. The permission tests
 * answer the screen's dialog with clickOk and feed the platform's reply back to the activity.
 * Every step is followed by host.run(), because a started service does nothing until the host
 * hands it its intent.
 */
package com.melrevik.strongestga3asi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * The context menu's ringtone, notification and alarm items, through their permission steps to
 * SetRingtoneService.
 */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
  private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
  private ServiceHost host;
  private Audio93613 activity;
  private Application app;

  @Before
  public void setUp() {
    // Set before the activity is built, so the screen sees mounted storage from its first
    // lifecycle call.
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    // The host must exist before the activity, because its constructor registers the bind
    // redirections that the screen's binds rely on during setup.
    host = new ServiceHost();
    activity = Robolectric.buildActivity(Audio93613.class).setup().get();
    // Delivers the start intents the screen sent while it was being set up, so the playlist is
    // ready before any menu item is picked.
    host.run();
    app = activity.getApplication();
    // Granted by default; deniedStorageSetsNothing revokes it to reach the refusal path.
    shadowOf(app).grantPermissions(STORAGE);
  }

  /** Picks the menu item of the group (1 ringtone, 2 notification, 3 alarm) for the first track. */
  private void select(int group) {
    RoboMenuItem item = new RoboMenuItem(0);
    item.setGroupId(group);
    activity.onContextItemSelected(item);
    host.run();
  }

  /**
   * Returns the action of the most recent broadcast only; with no broadcast sent, get(-1) throws
   * IndexOutOfBoundsException.
   */
  private String lastBroadcast() {
    List<Intent> sent = shadowOf(app).getBroadcastIntents();
    return sent.get(sent.size() - 1).getAction();
  }

  /**
   * WRITE_SETTINGS is an app-op permission, so the screen's write-settings check follows this mode
   * rather than a granted permission: MODE_ALLOWED passes and MODE_ERRORED fails.
   */
  private void setCanWrite(boolean canWrite) {
    shadowOf((AppOpsManager)app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
        AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
        canWrite ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
  }

  /**
   * Presses the positive button of whatever dialog was shown last, then runs the host so that work
   * started by the click completes.
   */
  private void clickOk() {
    ((AlertDialog)ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    host.run();
  }

  @Test
  public void eachTypeBecomesTheDefault() {
    // flags and types are indexed by group - 1, so group 1 pairs IS_RINGTONE with TYPE_RINGTONE, 2
    // with NOTIFICATION and 3 with ALARM.
    String[] flags = {MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
        MediaStore.Audio.AudioColumns.IS_ALARM};
    int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
    for (int group = 1; group <= 3; group++) {
      int type = types[group - 1];
      // Each default starts unset, so the URI checked below can only have come from this select.
      assertNull(RingtoneManager.getActualDefaultRingtoneUri(activity, type));
      select(group);
      assertEquals(SetRingtoneService.RINGTONE_SET, lastBroadcast());
      List<ShadowContentResolver.InsertStatement> inserts = shadowOf(app.getContentResolver()).getInsertStatements();
      ContentValues values = inserts.get(inserts.size() - 1).getContentValues();
      assertEquals("Low tone", values.getAsString(MediaStore.MediaColumns.TITLE));
      assertTrue(values.getAsBoolean(flags[group - 1]));
      // The shadow resolver numbers inserts from 1, so the URI must end with the insert count; for
      // example, after the second pass the notification default is EXTERNAL_CONTENT_URI/2.
      assertEquals(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/" + inserts.size(),
          RingtoneManager.getActualDefaultRingtoneUri(activity, type).toString());
    }
  }

  @Test
  public void writeSettingsRequestResumesAfterItsResult() {
    // With write-settings refused, the notification item first shows a dialog, and its OK button
    // asks the system settings screen for a result.
    setCanWrite(false);
    select(2);
    clickOk();
    ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
    assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, request.intent.getAction());
    // onActivityResult must recognise this request code of 50 to resume the held request.
    assertEquals(50, request.requestCode);
    // Nothing is inserted while the request waits on the settings screen.
    assertEquals(0, shadowOf(app.getContentResolver()).getInsertStatements().size());

    // Granted before the result arrives, as the settings screen would have done, so the resumed
    // request can write.
    setCanWrite(true);
    shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null);
    host.run();
    assertEquals(SetRingtoneService.RINGTONE_SET, lastBroadcast());
    // This test makes only one insert, so the new row is 1.
    assertEquals(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/1",
        RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_NOTIFICATION).toString());
  }

  @Test
  public void deniedStorageSetsNothing() {
    shadowOf(app).denyPermissions(STORAGE);
    // With a rationale due, the screen shows its explanation dialog first, and clickOk triggers
    // the actual permission request.
    shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
    select(3);
    clickOk();
    ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
    assertEquals(3, request.requestCode);
    // Robolectric does not answer permission requests itself, so the test delivers the refusal
    // directly, using the same code and permissions the screen asked with.
    activity.onRequestPermissionsResult(3, request.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
    host.run();
    assertNull(RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_ALARM));
    assertEquals(0, shadowOf(app.getContentResolver()).getInsertStatements().size());
  }

  @Test
  public void badItemEndsInError() {
    // Points the first item at an asset that does not exist, so the service must report ERROR
    // instead of setting a default.
    host.service(SoundboardService.class).getPlaylist().getItem(0).uri = "missing.wav";
    select(2);
    assertEquals(SetRingtoneService.ERROR, lastBroadcast());
    assertNull(RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_NOTIFICATION));
  }

  @Test
  public void remoteRowIsCopiedFromItsUrl() throws Exception {
    // Port 0 lets the system choose a free port; getAddress().getPort() reads it back for the URL.
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/tones/ring.wav", exchange -> {
      // The content length of 4 matches the four bytes written.
      exchange.sendResponseHeaders(200, 4);
      try (OutputStream out = exchange.getResponseBody()) {
        out.write("RIFF".getBytes(StandardCharsets.UTF_8));
      }
    });
    server.start();
    try {
      AudioItem item = host.service(SoundboardService.class).getPlaylist().getItem(0);
      item.trackType = AudioItem.TrackType.REMOTE;
      item.uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/tones/missing.wav";
      // Only /tones/ring.wav has a handler, so this path gets the server's 404.
      select(1);      // the server's 404
      assertEquals(SetRingtoneService.ERROR, lastBroadcast());
      item.uri = item.uri.replace("missing", "ring");
      ByteArrayOutputStream copy = new ByteArrayOutputStream();
      // The failed attempt inserted nothing, which the get(0) below confirms, so the successful
      // one takes row id 1; the registered stream captures the bytes the service copies into that
      // row.
      Uri row = Uri.parse(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/1");
      shadowOf(app.getContentResolver()).registerOutputStream(row, copy);
      select(1);
      assertEquals(SetRingtoneService.RINGTONE_SET, lastBroadcast());
      // The display name is the last path segment of the URL.
      assertEquals("ring.wav", shadowOf(app.getContentResolver()).getInsertStatements().get(0)
          .getContentValues().getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
      assertEquals("RIFF", copy.toString("UTF-8"));
      assertEquals(row, RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_RINGTONE));
    } finally {
      // Stopped in finally so the port is released even when an assertion fails.
      server.stop(0);
    }
  }
}
