/*
 * Fetches a stream server's 7.html status page in doInBackground and passes the parsed StreamInfo
 * to the listener in onPostExecute. The page URL keeps the stream's scheme, host and port but
 * replaces the path. Reading is capped in size, bounded by timeouts and stopped on cancel. parse()
 * is static, so it works on any page text by itself.
 */
package com.melrevik.strongestga3asi;

import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Asks a SHOUTcast server for the details of a live stream. Its page /7.html holds one CSV line:
 * CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE.
 * Any failure delivers StreamInfo.empty().
 */
class StreamInfoTask extends TrackInfoTask<String, StreamInfo> {
  // SHOUTcast answers other agents with the audio itself, so the request poses as a browser.
  private static final String USER_AGENT = "Mozilla/5.0";
  /**
   * Applies to connecting and to each read, so a silent server fails after about 5 seconds at
   * either step.
   */
  private static final int TIMEOUT_MS = 5000;
  // The page is one short line; reading stops here if a server sends something else.
  private static final int MAX_PAGE_CHARS = 8192;

  /** Receives the result on the UI thread. */
  interface Listener {
    void onStreamInfoRetrieved(StreamInfo info);
  }

  private final Listener listener;

  StreamInfoTask(Listener listener) {
    this.listener = listener;
  }

  @Override
  protected StreamInfo doInBackground(String... params) {
    HttpURLConnection connection = null;
    try {
      // Example: "http://radio.example:8000/stream" asks "http://radio.example:8000/7.html".
      URL streamUrl = new URL(params[0]);
      // getPort() is -1 when the stream URL names no port, and the URL constructor then uses the
      // scheme's default port.
      URL pageUrl = new URL(streamUrl.getProtocol(), streamUrl.getHost(), streamUrl.getPort(), "/7.html");
      connection = (HttpURLConnection) pageUrl.openConnection();
      connection.setRequestProperty("User-Agent", USER_AGENT);
      connection.setConnectTimeout(TIMEOUT_MS);
      connection.setReadTimeout(TIMEOUT_MS);
      // Checked before reading, so an error page is never parsed as data.
      if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
        return StreamInfo.empty();
      }
      StringBuilder html = new StringBuilder();
      try (Reader reader = new InputStreamReader(connection.getInputStream(), "UTF-8")) {
        char[] buffer = new char[1024];
        int count;
        // The cap is tested before each 1024-char read, so up to 1023 chars past 8192 may be kept,
        // e.g. 8191 + 1024 = 9215.
        while (html.length() < MAX_PAGE_CHARS && !isCancelled() && (count = reader.read(buffer)) != -1) {
          html.append(buffer, 0, count);
        }
      }
      return parse(html.toString());
    } catch (Exception e) {
      // Bad URL, other scheme, network error or timeout.
      e.printStackTrace();
      return StreamInfo.empty();
    } finally {
      if (connection != null) {
        connection.disconnect();
      }
    }
  }

  /**
   * Reads a 7.html page. Example: "<html><body>3,1,9,100,2,128,Band - Song, live</body></html>"
   * gives 3 listeners, on air, peak 9, max 100, 2 unique, 128 kbit/s, title "Band - Song, live".
   * Only the first 6 commas split, since the title may hold commas. Anything else gives empty().
   */
  static StreamInfo parse(String html) {
    // Every <...> tag is removed before splitting, so text around the tags joins the first or last
    // field.
    String[] fields = html.replaceAll("<[^>]*>", "").trim().split(",", 7);
    if (fields.length < 7) {
      return StreamInfo.empty();
    }
    try {
      return new StreamInfo(Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[1].trim()),
          Integer.parseInt(fields[2].trim()), Integer.parseInt(fields[3].trim()),
          Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[5].trim()), fields[6].trim());
    } catch (NumberFormatException e) {
      // A non-numeric counter, including an empty one, gives empty().
      return StreamInfo.empty();
    }
  }

  @Override
  protected void onPostExecute(StreamInfo info) {
    listener.onStreamInfoRetrieved(info);
  }
}
