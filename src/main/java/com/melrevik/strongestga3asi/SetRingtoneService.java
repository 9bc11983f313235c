/*
 * Handles one request per intent on the IntentService worker thread. It reads the track, its asset
 * folder and a RingtoneManager type from the extras, writes a copy of the sound that the media
 * store indexes, and sets the returned content Uri as that type's default. On Android Q and later
 * the media store creates the file at a relative path. On earlier versions the file is written to
 * the public directory and then indexed by its absolute path.
 */
package com.melrevik.strongestga3asi;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Makes a track the default ringtone, notification sound or alarm: copies the sound (a bundled
 * asset, a file or a remote file) into the matching public folder (Ringtones, Notifications,
 * Alarms), registers it with the media store and sets it as the default. The outcome is broadcast
 * as RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {
  /**
   * Every extra key and broadcast action starts with this prefix.
   */
  static final String PREFIX = "com.melrevik.strongestga3asi.SetRingtoneService.";
  static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
  static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
  static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
  static final String RINGTONE_SET = PREFIX + "RINGTONE_SET";
  static final String ERROR = PREFIX + "ERROR";

  public SetRingtoneService() {
    super("SetRingtoneService");
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    // ERROR by default, so only a run that reaches the end of the try block broadcasts
    // RINGTONE_SET.
    String result = ERROR;
    try {
      AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
      String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
      // -1 when the extra is absent, which directoryOf rejects with IllegalArgumentException,
      // caught below as ERROR.
      int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, -1);
      Uri uri = saveSound(item, folder, type);
      // Writing a system default needs the WRITE_SETTINGS grant; a SecurityException here is
      // caught like any other RuntimeException.
      RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
      result = RINGTONE_SET;
    } catch (IOException | RuntimeException e) {
      e.printStackTrace();
    }
    Intent broadcast = new Intent(result);
    // CATEGORY_DEFAULT is added so receivers whose filters list that category still match.
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    sendBroadcast(broadcast);
  }

  /**
   * Copies the sound into the public folder of its type and registers the copy in the media store,
   * flagged for that type. Returns the copy's content Uri.
   */
  private Uri saveSound(AudioItem item, String folder, int type) throws IOException {
    // Resolved first, so an invalid type fails before any stream is opened.
    String directory = directoryOf(type);
    InputStream in;
    String name;
    if (item.isAsset()) {
      // Example: folder "music" and file "a.mp3" give "music/a.mp3".
      String path = (folder != null && !"".equals(folder)) ? folder + "/" + item.uri : item.uri;
      in = getAssets().open(path);
      name = new File(path).getName();
    } else {
      // A plain path, a file:// URI or a remote file's URL, named after the last part of its path.
      File source = new File(Uri.parse(item.uri).getPath());
      in = item.isUriShareable() ? new URL(item.uri).openStream() : new FileInputStream(source);
      // The copy keeps the source's file name.
      name = source.getName();
    }
    ContentValues values = new ContentValues();
    // Example: an item with an empty title and name "a.mp3" is stored with the title "a.mp3".
    values.put(MediaStore.MediaColumns.TITLE, (item.title != null && item.title.length() > 0) ? item.title : name);
    // Taken from the file name's extension; an extension MimeTypeMap does not know gives null.
    values.put(MediaStore.MediaColumns.MIME_TYPE,
        MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name)));
    values.put(MediaStore.Audio.AudioColumns.ARTIST, item.artist);
    // Exactly one of the three flags is true, matching the folder directoryOf chose.
    values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
    values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
    values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
    values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
    Uri table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
    Uri uri;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      // Scoped storage: the media store creates the file in the public folder and opens it for us.
      values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
      // The bare directory name, such as "Ringtones", relative to primary external storage.
      values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
      uri = getContentResolver().insert(table, values);
      // Null means the media store made no row, so there is no file to write into.
      if (uri == null) {
        throw new IOException("Media store refused " + name);
      }
      // copy() closes both streams, including the asset, file or network input opened above.
      copy(in, getContentResolver().openOutputStream(uri));
    } else {
      File dir = Environment.getExternalStoragePublicDirectory(directory);
      // If the folder cannot be created, opening the FileOutputStream below throws
      // FileNotFoundException, an IOException.
      dir.mkdirs();
      File file = new File(dir, name);
      // The file is written before the media store row exists, so the row points at a complete
      // file.
      copy(in, new FileOutputStream(file));
      String path = file.getAbsolutePath();
      values.put(MediaStore.MediaColumns.DATA, path);
      // A row left by an earlier copy of the same file is replaced.
      getContentResolver().delete(table, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
      uri = getContentResolver().insert(table, values);
      if (uri == null) {
        throw new IOException("Media store refused " + path);
      }
    }
    return uri;
  }

  private static void copy(InputStream in, OutputStream out) throws IOException {
    // Try-with-resources on the passed streams closes both, even when a read or write fails.
    try (InputStream input = in; OutputStream output = out) {
      // Reads in 8 KB chunks; the last read may be shorter, which is why only count bytes are
      // written.
      byte[] buffer = new byte[8192];
      int count;
      while ((count = input.read(buffer)) != -1) {
        output.write(buffer, 0, count);
      }
    }
  }

  /**
   * Maps a RingtoneManager type to its public folder constant; any other value, including -1 for a
   * missing extra, is rejected.
   */
  private static String directoryOf(int type) {
    switch (type) {
      case RingtoneManager.TYPE_RINGTONE:
        return Environment.DIRECTORY_RINGTONES;
      case RingtoneManager.TYPE_NOTIFICATION:
        return Environment.DIRECTORY_NOTIFICATIONS;
      case RingtoneManager.TYPE_ALARM:
        return Environment.DIRECTORY_ALARMS;
      default:
        throw new IllegalArgumentException("Invalid type: " + type);
    }
  }
}
