/*
 * Deletes one path on AsyncTask's background thread and hands File.delete's result to the callback
 * on the main thread.
 */
package com.melrevik.strongestga3asi;

import android.os.AsyncTask;

import java.io.File;

/** Deletes a file off the main thread and tells the callback on the main thread. */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

  public interface DeleteCallback {
    /** deleted is false when the file could not be deleted. */
    void onDeleted(boolean deleted);
  }

  private final DeleteCallback callback;

  public FileDeleteTask(DeleteCallback callback) {
    this.callback = callback;
  }

  // paths[0] is the file to delete
  @Override
  protected Boolean doInBackground(String... paths) {
    // Only paths[0] is used; delete returns false when the file is missing or cannot be removed.
    return new File(paths[0]).delete();
  }

  @Override
  protected void onPostExecute(Boolean deleted) {
    // The callback is called for every run, whether the delete succeeded or not.
    callback.onDeleted(deleted);
  }
}
