/*
 * Builds full diary backups and writes them into a folder the user picked through the Storage
 * Access Framework. Callers hand in a diary JSON snapshot through cache, which checks it and
 * stores it atomically in app-private storage. saveNow joins that snapshot with the custom
 * products from the local SQLite catalog and writes a timestamped file into the folder. It then
 * prunes older backups down to the retention count. All settings and status are shared through one
 * preferences file: chooseFolder must run before configure can enable backups or saveNow can
 * write, and schedule sets a JobScheduler job for the configured daily time.
 */
package ru.ralvevio.diary;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.util.AtomicFile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

public final class BackupManager {
  /**
   * Single job id: schedule replaces or cancels the pending backup job by this id.
   */
  static final int JOB_ID = 7418;
  /**
   * 24 MiB, that is 25,165,824 bytes; it caps the incoming snapshot, the read-back snapshot and
   * the finished combined backup.
   */
  static final int MAX_BYTES = 24 * 1024 * 1024;

  /**
   * Stores keys tree, label, enabled, time, retention, lastSuccess, lastError, snapshotError and
   * snapshotAt.
   */
  private static SharedPreferences prefs(Context context) {
    return context.getSharedPreferences("balance-backup118", Context.MODE_PRIVATE);
  }

  /**
   * cache writes this file and saveNow reads it back.
   */
  private static File snapshot(Context context) {
    return new File(context.getFilesDir(), "complete-web118.json");
  }

  public static synchronized JSONObject cache(
      Context context,
      String raw) throws Exception {
    // The limit counts UTF-8 bytes, not chars: 13,000,000 Cyrillic chars take 26,000,000 bytes and
    // are rejected.
    if (raw == null
        || raw.getBytes(java.nio.charset.StandardCharsets.UTF_8).length
        > MAX_BYTES) {
      throw new IllegalArgumentException("Копия слишком большая.");
    }
    JSONObject data = new JSONObject(raw);
    // Only the app tag, version 1 and a data object are checked; the raw text, not the parsed
    // object, is what gets stored.
    if (!"balance-diary".equals(data.optString("app"))
        || data.optInt("version") != 1
        || data.optJSONObject("data") == null) {
      throw new IllegalArgumentException("Некорректная копия дневника.");
    }
    // AtomicFile puts the new content in place only on finishWrite, so a failed write keeps the
    // previous snapshot.
    AtomicFile file = new AtomicFile(snapshot(context));
    FileOutputStream stream = null;
    try {
      stream = file.startWrite();
      stream.write(raw.getBytes(java.nio.charset.StandardCharsets.UTF_8));
      file.finishWrite(stream);
    } catch (Exception error) {
      // startWrite itself can throw before stream is set, and then there is nothing to roll back.
      if (stream != null) {
        file.failWrite(stream);
      }
      throw error;
    }
    // Clearing snapshotError here is what lets saveNow run again after a snapshotFailure.
    prefs(context).edit()
        .putLong("snapshotAt", System.currentTimeMillis())
        .remove("snapshotError")
        .apply();
    return status(context).put("ok", true);
  }

  /**
   * Defaults are disabled, 21:00 and 7 copies; a pending snapshotError is shown in place of
   * lastError until cache succeeds.
   */
  public static JSONObject status(Context context) throws Exception {
    SharedPreferences preferences = prefs(context);
    return new JSONObject()
        .put("ok", true)
        .put("native", true)
        .put("enabled", preferences.getBoolean("enabled", false))
        .put("time", preferences.getString("time", "21:00"))
        .put("retention", preferences.getInt("retention", 7))
        .put("folder", preferences.getString("label", ""))
        .put("hasFolder", !preferences.getString("tree", "").isEmpty())
        .put("lastSuccess", preferences.getLong("lastSuccess", 0))
        .put("lastError", preferences.getString(
            "snapshotError",
            preferences.getString("lastError", "")))
        .put("snapshotAt", preferences.getLong("snapshotAt", 0));
  }

  public static JSONObject snapshotFailure(
      Context context,
      String message) throws Exception {
    // message must not be null, since its length is read; it is cut to 300 chars, and commit
    // writes the block at once, before status or saveNow read it.
    prefs(context).edit().putString(
        "snapshotError",
        "Последние изменения не попали в копию: "
            + message.substring(0, Math.min(300, message.length())))
        .commit();
    return status(context);
  }

  public static synchronized JSONObject chooseFolder(
      Context context,
      Uri tree,
      int flags) throws Exception {
    if (tree == null || !"content".equals(tree.getScheme())
        || !DocumentsContract.isTreeUri(tree)) {
      throw new IllegalArgumentException("Выберите папку для резервных копий.");
    }
    // Only the read and write bits are kept for takePersistableUriPermission, e.g.
    // read|write|persistable becomes read|write.
    int requested = flags & (Intent.FLAG_GRANT_READ_URI_PERMISSION
        | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
    // A read-only grant is rejected before any permission is persisted.
    if ((flags & Intent.FLAG_GRANT_WRITE_URI_PERMISSION) == 0) {
      throw new IllegalArgumentException("Папка не разрешает запись.");
    }
    context.getContentResolver().takePersistableUriPermission(tree, requested);
    // Kept when the provider returns a null cursor or no row.
    String label = "Выбранная папка";
    Uri root = DocumentsContract.buildDocumentUriUsingTree(
        tree,
        DocumentsContract.getTreeDocumentId(tree));
    try (Cursor cursor = context.getContentResolver().query(
        root,
        new String[] { DocumentsContract.Document.COLUMN_DISPLAY_NAME },
        null,
        null,
        null)) {
      if (cursor != null && cursor.moveToFirst()) {
        label = cursor.getString(0);
      }
    }
    // commit reports a failed disk write as an exception; lastError is cleared because a new
    // folder may end a lost-access error.
    if (!prefs(context).edit()
        .putString("tree", tree.toString())
        .putString("label", label)
        .remove("lastError")
        .commit()) {
      throw new IOException("Не удалось сохранить выбранную папку.");
    }
    return status(context);
  }

  public static synchronized JSONObject configure(Context context, JSONObject options)
      throws Exception {
    String time = options.getString("time");
    // Called only to check the time string; the stored text is parsed again in schedule.
    ReminderScheduler.parseTime(time);
    int retention = options.getInt("retention");
    // prune keeps this many newest backups.
    if (retention != 3 && retention != 7 && retention != 14 && retention != 30) {
      throw new IllegalArgumentException("Выберите 3, 7, 14 или 30 копий.");
    }
    boolean enabled = options.getBoolean("enabled");
    // Enabling needs a folder, but disabling is allowed without one.
    if (enabled && prefs(context).getString("tree", "").isEmpty()) {
      throw new IllegalArgumentException("Сначала выберите папку.");
    }
    if (!prefs(context).edit()
        .putBoolean("enabled", enabled)
        .putString("time", time)
        .putInt("retention", retention)
        .commit()) {
      throw new IOException("Настройки не сохранены.");
    }
    // Runs after commit so schedule reads the new values.
    schedule(context);
    return status(context);
  }

  public static JSONObject checkFolder(Context context) throws Exception {
    String raw = prefs(context).getString("tree", "");
    if (raw.isEmpty()) {
      throw new IOException("Сначала выберите папку.");
    }
    Uri tree = Uri.parse(raw);
    boolean writable = false;
    // Write access is matched against the persisted grants by exact URI equality.
    for (android.content.UriPermission permission
        : context.getContentResolver().getPersistedUriPermissions()) {
      if (permission.getUri().equals(tree) && permission.isWritePermission()) {
        writable = true;
      }
    }
    if (!writable) {
      throw new IOException("Постоянный доступ к папке утрачен. Выберите папку заново.");
    }
    Uri root = DocumentsContract.buildDocumentUriUsingTree(
        tree,
        DocumentsContract.getTreeDocumentId(tree));
    try (Cursor cursor = context.getContentResolver().query(
        root,
        new String[] { DocumentsContract.Document.COLUMN_FLAGS },
        null,
        null,
        null)) {
      // The root must allow creating documents, because each saveNow creates a new file.
      if (cursor == null || !cursor.moveToFirst()
          || (cursor.getInt(0) & DocumentsContract.Document.FLAG_DIR_SUPPORTS_CREATE)
          == 0) {
        throw new IOException("Папка недоступна для создания копий. Выберите другую папку.");
      }
    }
    return status(context).put("folderChecked", true);
  }

  public static void schedule(Context context) {
    JobScheduler scheduler = context.getSystemService(JobScheduler.class);
    if (scheduler == null) {
      return;
    }
    SharedPreferences preferences = prefs(context);
    // Cancelling keeps a previously scheduled backup from running once backups are disabled.
    if (!preferences.getBoolean("enabled", false)) {
      scheduler.cancel(JOB_ID);
      return;
    }
    // The next occurrence is found in the device's default time zone.
    int[] time = ReminderScheduler.parseTime(
        preferences.getString("time", "21:00"));
    long now = System.currentTimeMillis();
    long target = ReminderScheduler.nextOccurrenceMillis(
        now,
        time[0],
        time[1],
        TimeZone.getDefault());
    JobInfo.Builder builder = new JobInfo.Builder(
        JOB_ID,
        new ComponentName(context, BackupJob118.class));
    // The delay is clamped to at least one second, so a target at or before now still gives a
    // positive latency.
    long delay = target - now;
    // The job may run from the target time up to two hours after it, e.g. 21:00 to 23:00; it
    // survives reboots and waits while storage is low.
    if (scheduler.schedule(builder
        .setMinimumLatency(Math.max(1000L, delay))
        .setOverrideDeadline(Math.max(1000L, delay) + 2L * 60L * 60L * 1000L)
        .setPersisted(true)
        .setRequiresStorageNotLow(true)
        .build()) != JobScheduler.RESULT_SUCCESS) {
      preferences.edit().putString(
          "lastError",
          "Android не смог запланировать копию. Сохраните настройки ещё раз.")
          .apply();
    }
  }

  private static String read(File file, int limit) throws Exception {
    // A missing file and an oversized one give the same first-save message.
    if (!file.isFile() || file.length() > limit) {
      throw new IOException("Откройте приложение и сохраните дневник перед первой копией.");
    }
    ByteArrayOutputStream output = new ByteArrayOutputStream();
    try (InputStream input = new FileInputStream(file)) {
      byte[] buffer = new byte[16384];
      int count;
      while ((count = input.read(buffer)) >= 0) {
        // The limit is checked again while reading, in case the file grew after the length check.
        if (output.size() + count > limit) {
          throw new IOException("Копия слишком большая.");
        }
        output.write(buffer, 0, count);
      }
    }
    return output.toString("UTF-8");
  }

  /**
   * The outer catch records every failure in lastError and then rethrows it.
   */
  public synchronized static JSONObject saveNow(Context context) throws Exception {
    try {
    SharedPreferences preferences = prefs(context);
    String raw = preferences.getString("tree", "");
    if (raw.isEmpty()) {
      throw new IOException("Сначала выберите папку для копий.");
    }
    // A recorded snapshot failure blocks the backup, so a copy never silently lacks unsaved
    // changes.
    if (!preferences.getString("snapshotError", "").isEmpty()) {
      throw new IOException(preferences.getString("snapshotError", ""));
    }
    JSONObject diary = new JSONObject(read(snapshot(context), MAX_BYTES));
    JSONArray products = new JSONArray();
    File databaseFile = context.getDatabasePath("balance-products.db");
    if (!databaseFile.isFile()) {
      throw new IOException("Каталог ещё готовится. Откройте приложение и повторите сохранение.");
    }
    try (SQLiteDatabase catalog = SQLiteDatabase.openDatabase(
        databaseFile.getAbsolutePath(),
        null,
        SQLiteDatabase.OPEN_READONLY)) {
      // A seed_version row shows the catalog is prepared.
      try (Cursor seed = catalog.rawQuery(
          "SELECT value FROM metadata WHERE key='seed_version'",
          null)) {
        if (!seed.moveToFirst()) {
          throw new IOException("Дождитесь подготовки каталога и сохраните копию ещё раз.");
        }
      }
      // A backup118.pending row means a restore is unfinished, so saving is refused.
      try (Cursor pending = catalog.rawQuery(
          "SELECT value FROM metadata WHERE key='backup118.pending'",
          null)) {
        if (pending.moveToFirst()) {
          throw new IOException("Завершите восстановление перед сохранением копии.");
        }
      }
      // Only custom rows are read, ordered by product_id for stable output; a payload that is not
      // a JSON object aborts the save.
      try (Cursor cursor = catalog.rawQuery(
          "SELECT payload FROM products WHERE custom=1 ORDER BY product_id",
          null)) {
        while (cursor.moveToNext()) {
          // The cap is checked before adding, so 10,000 products pass and the 10,001st aborts.
          if (products.length() >= 10_000) {
            throw new IOException("В каталоге больше 10 000 личных продуктов. "
                + "Копия не создана целиком.");
          }
          products.put(new JSONObject(cursor.getString(0)));
        }
      }
    }
    String createdAt = java.time.Instant.now().toString();
    byte[] bytes = new JSONObject()
        .put("format", "BalanceCompleteBackup")
        .put("version", 1)
        .put("createdAt", createdAt)
        .put("diary", diary)
        .put("products", products)
        .toString()
        .getBytes(java.nio.charset.StandardCharsets.UTF_8);
    // The size is checked before anything is created in the folder.
    if (bytes.length > MAX_BYTES) {
      throw new IOException("Полная копия превышает 24 МБ. Частичная копия не сохранена.");
    }
    Uri tree = Uri.parse(raw);
    Uri parent = DocumentsContract.buildDocumentUriUsingTree(
        tree,
        DocumentsContract.getTreeDocumentId(tree));
    // The pattern gives 8 date digits, 6 time digits and 3 millisecond digits, the shape prune
    // matches, so a name sort follows local creation time.
    String name = "balance-complete-"
        + DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss-SSS")
            .format(LocalDateTime.now())
        + ".json";
    // The .part suffix keeps an unfinished file out of prune's pattern.
    Uri file = DocumentsContract.createDocument(
        context.getContentResolver(),
        parent,
        "application/octet-stream",
        name + ".part");
    boolean complete = false;
    try {
      if (file == null) {
        throw new IOException("Папка не разрешает создание файлов.");
      }
      // Mode wt truncates, so no stale bytes remain past the new content.
      try (OutputStream output = context.getContentResolver().openOutputStream(file, "wt")) {
        if (output == null) {
          throw new IOException("Нет доступа к файлу.");
        }
        output.write(bytes);
        output.flush();
      }
      // The final name appears only after the whole payload is written; null means the provider
      // did not rename.
      if (DocumentsContract.renameDocument(context.getContentResolver(), file, name) == null) {
        throw new IOException("Провайдер папки не завершил сохранение. Выберите другую папку.");
      }
      complete = true;
    } finally {
      // A failure after creation removes the partial document; delete errors are swallowed so the
      // original error propagates.
      if (!complete && file != null) {
        try {
          DocumentsContract.deleteDocument(context.getContentResolver(), file);
        } catch (Exception ignored) {
          // A leftover .part file does not match the backup name pattern, so pruning ignores it.
        }
      }
    }
    // lastSuccess is recorded before pruning, so a prune failure does not hide a saved copy.
    preferences.edit()
        .putLong("lastSuccess", System.currentTimeMillis())
        .remove("lastError")
        .commit();
    // A prune failure becomes only a warning; the method still returns the status.
    try {
      prune(context, tree, preferences.getInt("retention", 7));
    } catch (Exception error) {
      preferences.edit().putString(
          "lastError",
          "Копия сохранена, но старые файлы не удалось удалить. Проверьте папку.")
          .apply();
    }
    return status(context);
    } catch (Exception error) {
      // A SecurityException maps to the lost-access message, and an exception without a message
      // gets a generic one.
      prefs(context).edit().putString(
          "lastError",
          error instanceof SecurityException
              ? "Доступ к папке утрачен. Выберите папку заново."
              : error.getMessage() == null
                  ? "Не удалось сохранить копию. Проверьте свободное место и папку."
                  : error.getMessage())
          .apply();
      throw error;
    }
  }

  private static void prune(Context context, Uri tree, int retention)
      throws Exception {
    // Each entry holds the document id and the display name.
    List<String[]> backups = new ArrayList<>();
    Uri children = DocumentsContract.buildChildDocumentsUriUsingTree(
        tree,
        DocumentsContract.getTreeDocumentId(tree));
    try (Cursor cursor = context.getContentResolver().query(
        children,
        new String[] {
            DocumentsContract.Document.COLUMN_DOCUMENT_ID,
            DocumentsContract.Document.COLUMN_DISPLAY_NAME },
        null,
        null,
        null)) {
      // Only exact backup names count; .part leftovers and other files are never touched.
      while (cursor != null && cursor.moveToNext()) {
        String name = cursor.getString(1);
        if (name != null
            && name.matches("balance-complete-[0-9]{8}-[0-9]{6}-[0-9]{3}\\.json")) {
          backups.add(new String[] { cursor.getString(0), name });
        }
      }
    }
    // A descending name sort puts the newest backup first.
    backups.sort((left, right) -> right[1].compareTo(left[1]));
    // The first retention entries are kept, e.g. retention 7 with 10 backups deletes indexes 7 to
    // 9; a failed delete throws and leaves the remaining older files.
    for (int index = retention; index < backups.size(); index += 1) {
      DocumentsContract.deleteDocument(
          context.getContentResolver(),
          DocumentsContract.buildDocumentUriUsingTree(tree, backups.get(index)[0]));
    }
  }
}
