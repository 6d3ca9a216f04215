/*
 * Copies a report file, named by a path from script, into a document the user picks with
 * ACTION_CREATE_DOCUMENT, then tells script the outcome. save posts to the UI thread, stores a
 * single pending request and opens the picker. onActivityResult takes that request and, on
 * success, copies the file on a background thread in write. Picker results, copy results and
 * failures to open the picker go through finish, which deletes the source file and posts a JSON
 * result to window.DungeonedRunReport.receive on the GL thread. attach and detach track the
 * current activity, and detach drops and deletes any request whose picker is still open.
 */
package org.cocos2dx.javascript;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.provider.OpenableColumns;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.json.JSONObject;

/** Saves the active run's JSON report through the Android document picker. */
public final class RunReportBridge {
  /**
   * Request code that onActivityResult uses to tell this picker's result from other results.
   */
  private static final int CREATE_REPORT = 21074;
  /**
   * Volatile so that reads off the UI thread, as in save, see the latest attach or detach.
   */
  private static volatile AppActivity activity;
  /**
   * The request whose picker is open; while it is non-null, save refuses to open a second picker.
   */
  private static ExportRequest pickerRequest;

  private RunReportBridge() {}

  static void attach(AppActivity current) {
    activity = current;
  }

  /**
   * Only the attached activity can clear the field, so a late detach from an older activity leaves
   * a newer one in place; an open request's file is deleted because its result will no longer be
   * handled.
   */
  static void detach(AppActivity closing) {
    if (activity != closing) return;
    activity = null;
    if (pickerRequest != null) {
      pickerRequest.file.delete();
      pickerRequest = null;
    }
  }

  /**
   * Returns the provider's DISPLAY_NAME, or the fallback when the cursor is null or empty, the
   * name is null or empty, or the query throws.
   */
  private static String displayName(
      ContentResolver resolver, Uri uri, String fallback) {
    try (Cursor cursor =
        resolver.query(
            uri,
            new String[] {OpenableColumns.DISPLAY_NAME},
            null,
            null,
            null)) {
      if (cursor != null && cursor.moveToFirst()) {
        final String name = cursor.getString(0);
        if (name != null && !name.isEmpty()) return name;
      }
    } catch (Exception error) {
      Log.w("RunReport", "Could not read document name", error);
    }
    return fallback;
  }

  /**
   * Runs on the UI thread or the copy thread; for id "r1" and state "cancelled" the result is
   * {"id":"r1","state":"cancelled"}, and fileName is added only when savedName is non-null.
   */
  private static void finish(
      AppActivity current, ExportRequest request, String state, String savedName) {
    request.file.delete();
    final String result =
        "{\"id\":" + JSONObject.quote(request.requestId)
            + ",\"state\":" + JSONObject.quote(state)
            + (savedName == null
                ? ""
                : ",\"fileName\":" + JSONObject.quote(savedName))
            + "}";
    current.runOnGLThread(
        () -> {
          // Skips delivery if the activity changed while the call was queued.
          if (activity != current) return;
          Cocos2dxJavascriptJavaBridge.evalString(
              "window.DungeonedRunReport && window.DungeonedRunReport.receive("
                  + result
                  + ");");
        });
  }

  static boolean onActivityResult(
      AppActivity current, int requestCode, int resultCode, Intent data) {
    if (requestCode != CREATE_REPORT) return false;
    // Still returns true for this request code, so the caller treats a stale result as handled.
    if (current != activity) return true;
    final ExportRequest request = pickerRequest;
    if (request == null) return true;
    // Cleared before the copy starts, so a new save can open a picker while the copy runs.
    pickerRequest = null;
    final Uri uri = data == null ? null : data.getData();
    if (resultCode == Activity.RESULT_OK && uri != null) {
      new Thread(
              () -> write(current, request, uri),
              "RunReportExport")
          .start();
      return true;
    }
    // Any result code other than RESULT_OK or RESULT_CANCELED, or OK with no URI, counts as
    // failed.
    finish(
        current,
        request,
        resultCode == Activity.RESULT_CANCELED ? "cancelled" : "failed",
        null);
    return true;
  }

  @SuppressWarnings("unused")
  public static boolean save(
      final String requestId, final String path, final String fileName) {
    // Returns false only when no activity is attached; otherwise the outcome arrives later through
    // finish.
    final AppActivity current = activity;
    if (current == null) return false;
    final ExportRequest request = new ExportRequest(requestId, path, fileName);
    current.runOnUiThread(
        () -> {
          // Fails the request if the activity changed, is finishing, or already has a picker open.
          if (activity != current
              || current.isFinishing()
              || pickerRequest != null) {
            finish(current, request, "failed", null);
            return;
          }
          // Set before the picker starts, so onActivityResult can find it.
          pickerRequest = request;
          final Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
          intent.addCategory(Intent.CATEGORY_OPENABLE);
          intent.setType("application/json");
          intent.putExtra(Intent.EXTRA_TITLE, request.fileName);
          try {
            current.startActivityForResult(intent, CREATE_REPORT);
          } catch (RuntimeException error) {
            // Cleared so that a picker that failed to open does not block later saves.
            pickerRequest = null;
            Log.w("RunReport", "Could not open save picker", error);
            finish(current, request, "failed", null);
          }
        });
    return true;
  }

  /**
   * Runs on the RunReportExport thread and copies in 16 KiB chunks; on any error it tries to
   * delete the partly written document, ignores failures of that delete, and reports failed.
   */
  private static void write(
      AppActivity current, ExportRequest request, Uri uri) {
    final ContentResolver resolver = current.getContentResolver();
    try {
      try (FileInputStream input = new FileInputStream(request.file);
          OutputStream output = resolver.openOutputStream(uri, "w")) {
        if (output == null) {
          throw new IOException(
              "Document provider returned no output stream");
        }
        final byte[] buffer = new byte[16384];
        int count;
        while ((count = input.read(buffer)) != -1) {
          output.write(buffer, 0, count);
        }
      }
    } catch (Exception error) {
      Log.w("RunReport", "Could not save report", error);
      try {
        DocumentsContract.deleteDocument(resolver, uri);
      } catch (Exception ignored) {}
      finish(current, request, "failed", null);
      return;
    }
    // Reports the name the provider gives the document, falling back to the requested name.
    finish(
        current, request, "saved",
        displayName(resolver, uri, request.fileName));
  }

  /**
   * One export: the script's request id, the source file that finish deletes, and the suggested
   * document title.
   */
  private static final class ExportRequest {
    final String requestId;
    final File file;
    final String fileName;

    ExportRequest(String requestId, String sourcePath, String fileName) {
      this.requestId = requestId;
      file = new File(sourcePath);
      this.fileName = fileName;
    }
  }

}
