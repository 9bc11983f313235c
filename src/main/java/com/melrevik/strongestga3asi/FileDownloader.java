/*
 * Downloads one remote file per start intent and reports the outcome by broadcast. onStartCommand
 * runs on the main thread and records each request's URI in pending, or marks a pending URI in
 * cancelled; onHandleIntent then takes the queued intents one at a time on the worker thread. The
 * copy loop checks cancelled between reads, and the finally block removes the request from pending
 * and drops the cancel mark once no request for that URI is left. Compound checks on both
 * collections hold pending's lock, so a cancel cannot slip in between contains and add, or between
 * remove and clear.
 */
package com.melrevik.strongestga3asi;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Downloads FROM_URI to TO_PATH, one request at a time on the worker thread, and reports by
 * broadcast: DOWNLOADING when it starts, then DOWNLOADED, CANCELLED or ERROR. The file is written
 * to TO_PATH + ".part" and renamed when complete, so TO_PATH only ever holds a whole file.
 */
public class FileDownloader extends IntentService {
  /**
   * A cancel intent carries the FROM_URI of the download to stop; it still goes through the queue,
   * where onHandleIntent skips it.
   */
  static final String ACTION_CANCEL = "com.melrevik.strongestga3asi.FileDownloader.action.CANCEL";

  static final String CAST_DOWNLOADING = "com.melrevik.strongestga3asi.FileDownloader.broadcast.DOWNLOADING";
  static final String CAST_DOWNLOADED = "com.melrevik.strongestga3asi.FileDownloader.broadcast.DOWNLOADED";
  static final String CAST_CANCELLED = "com.melrevik.strongestga3asi.FileDownloader.broadcast.CANCELLED";
  static final String CAST_ERROR = "com.melrevik.strongestga3asi.FileDownloader.broadcast.ERROR";

  static final String EXTRA_FROM_URI = "com.melrevik.strongestga3asi.extra.FROM_URI";
  static final String EXTRA_TO_PATH = "com.melrevik.strongestga3asi.extra.TO_PATH";
  /**
   * Sent as the Accept request header only when present.
   */
  static final String EXTRA_ACCEPT_HEADER = "com.melrevik.strongestga3asi.extra.ACCEPT_HEADER";
  static final String EXTRA_AUTOPLAY = "com.melrevik.strongestga3asi.extra.AUTOPLAY";
  /**
   * False by default: an existing file at TO_PATH is reported as downloaded without any network
   * request.
   */
  static final String EXTRA_OVERWRITE = "com.melrevik.strongestga3asi.extra.OVERWRITE";
  /**
   * A string list of lowercase media types compared with the response's media type.
   */
  static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.melrevik.strongestga3asi.extra.UNACCEPTABLE_MIME_TYPES";
  static final String EXTRA_ERROR_MESSAGE = "com.melrevik.strongestga3asi.extra.ERROR_MESSAGE";

  /** URIs of the downloads queued or running, once per request. */
  private final List<String> pending = Collections.synchronizedList(new ArrayList<String>());
  /** URIs whose pending downloads are to stop. */
  private final Set<String> cancelled = Collections.synchronizedSet(new HashSet<String>());

  public FileDownloader() {
    super("FileDownloader");
  }

  /**
   * Runs on the main thread, so a cancel takes effect at once instead of waiting behind the
   * download it cancels. Every intent still goes through the queue, whose stopSelf calls end the
   * service when the last one is done.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      String uri = intent.getStringExtra(EXTRA_FROM_URI);
      if (ACTION_CANCEL.equals(intent.getAction())) {
        synchronized (pending) {
          // A cancel for a URI with no pending request is dropped, so it cannot stop a later
          // request.
          if (pending.contains(uri)) {
            cancelled.add(uri);
          }
        }
      } else {
        // Added before the intent is queued, so a cancel that comes before the worker reaches it
        // is still seen.
        pending.add(uri);
      }
    }
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent == null || ACTION_CANCEL.equals(intent.getAction())) {
      return;
    }
    String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
    String toPath = intent.getStringExtra(EXTRA_TO_PATH);
    boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
    try {
      // Cancelled before it started: CANCELLED is sent without opening a connection.
      if (cancelled.contains(fromUri)) {
        sendBroadcast(broadcast(CAST_CANCELLED, fromUri, null));
      } else if (!intent.getBooleanExtra(EXTRA_OVERWRITE, false) && new File(toPath).exists()) {
        // Only complete files are ever renamed to toPath, so an existing one is the download.
        sendDownloaded(fromUri, toPath, autoplay);
      } else {
        sendBroadcast(broadcast(CAST_DOWNLOADING, fromUri, toPath));
        download(fromUri, toPath, autoplay, intent.getStringExtra(EXTRA_ACCEPT_HEADER),
            intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES));
      }
    } finally {
      synchronized (pending) {
        // Removes one entry. Example: a URI queued twice and cancelled keeps its mark after the
        // first finishes, because it is still pending, and loses it after the second.
        pending.remove(fromUri);
        // A cancel applies to the requests already queued, not to later ones.
        if (!pending.contains(fromUri)) {
          cancelled.remove(fromUri);
        }
      }
    }
  }

  /**
   * Copies the response to toPath through a ".part" file, then reports DOWNLOADED, CANCELLED or
   * ERROR. A response typed as one of refused is an error; a cancel is seen between two reads.
   */
  private void download(String fromUri, String toPath, boolean autoplay, String accept,
      List<String> refused) {
    // Written beside the target and renamed at the end, so a partly written file never has the
    // target's name.
    File part = new File(toPath + ".part");
    HttpURLConnection connection = null;
    try {
      connection = (HttpURLConnection) new URL(fromUri).openConnection();
      if (accept != null) {
        connection.setRequestProperty("Accept", accept);
      }
      int code = connection.getResponseCode();
      if (code != HttpURLConnection.HTTP_OK) {
        // Any status other than 200 is an error, and nothing is written.
        sendError(fromUri, "HTTP " + code + " " + connection.getResponseMessage());
        return;
      }
      // The media type without parameters, such as "text/html" out of "text/html; charset=UTF-8"
      String type = connection.getContentType();
      if (type != null && refused != null) {
        // Example: "Audio/MPEG; x=1" becomes "audio/mpeg" before it is looked up in refused.
        type = type.split(";")[0].trim().toLowerCase(Locale.US);
        if (refused.contains(type)) {
          sendError(fromUri, "Unacceptable content type " + type);
          return;
        }
      }
      boolean stopped = false;
      InputStream in = connection.getInputStream();
      OutputStream out = new FileOutputStream(part);
      try {
        byte[] buffer = new byte[8192];
        int count;
        // The check follows each read, so a cancel is noticed once the next read returns, and that
        // chunk is discarded.
        while (!stopped && (count = in.read(buffer)) != -1) {
          stopped = cancelled.contains(fromUri);
          if (!stopped) {
            out.write(buffer, 0, count);
          }
        }
      } finally {
        // Both streams are closed even when a read or write throws; the catch below then deletes
        // the part file.
        out.close();
        in.close();
      }
      if (stopped) {
        part.delete();
        sendBroadcast(broadcast(CAST_CANCELLED, fromUri, null));
      } else if (part.renameTo(new File(toPath))) {
        sendDownloaded(fromUri, toPath, autoplay);
      } else {
        // A failed rename removes the part file and reports an error, leaving nothing at toPath.
        part.delete();
        sendError(fromUri, "Unable to rename " + part + " to " + toPath);
      }
    } catch (IOException e) {
      part.delete();
      // An exception with no message is reported by its toString instead.
      sendError(fromUri, e.getMessage() != null ? e.getMessage() : e.toString());
    } finally {
      if (connection != null) {
        // Runs on every path, the early returns included.
        connection.disconnect();
      }
    }
  }

  private void sendDownloaded(String fromUri, String toPath, boolean autoplay) {
    Intent intent = broadcast(CAST_DOWNLOADED, fromUri, toPath);
    intent.putExtra(EXTRA_AUTOPLAY, autoplay);
    sendBroadcast(intent);
  }

  private void sendError(String fromUri, String message) {
    Intent intent = broadcast(CAST_ERROR, fromUri, null);
    intent.putExtra(EXTRA_ERROR_MESSAGE, message);
    sendBroadcast(intent);
  }

  // A broadcast of action for fromUri, with toPath when it is not null; the caller sends it.
  private Intent broadcast(String action, String fromUri, String toPath) {
    Intent intent = new Intent(action);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    // Limits the broadcast to receivers in this app's own package.
    intent.setPackage(getPackageName());
    intent.putExtra(EXTRA_FROM_URI, fromUri);
    if (toPath != null) {
      intent.putExtra(EXTRA_TO_PATH, toPath);
    }
    return intent;
  }
}
