/*
 * Schedules six local daily reminders (three meals, a snack and two water slots) from a JSON
 * schedule, and keeps the parsed config, a generation token, armed times and delivered days in
 * private SharedPreferences. sync validates and canonicalises the input, stores it and re-arms one
 * inexact wake-up alarm for each enabled item; restore re-arms from the stored copy. Each alarm
 * comes back through onAlarm, which checks it against the stored generation, clock and armed time,
 * arms the next occurrence, and then posts at most one notification per item per local day, only
 * when it is within two hours of the scheduled time, on an allowed weekday and outside quiet
 * hours. status reports permission, channel and active-alarm state as JSON. sync, restore, status
 * and onAlarm are synchronized on the class, so their reads and writes of the stored state do not
 * interleave.
 */
package ru.ralvevio.diary;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ReminderScheduler {
  /**
   * Action on every alarm intent; together with the per-item data URI it identifies the broadcast
   * PendingIntent of one reminder.
   */
  public static final String ACTION_REMIND = "ru.ralvevio.diary.action.REMIND";
  /**
   * Shared channel, created first so its importance, sound and vibration can be copied into the
   * per-item channels.
   */
  public static final String CHANNEL_ID = "balance-local-reminders-v1";
  public static final int PERMISSION_REQUEST = 46;

  private static final String PREFS = "balance-native-reminders-v1";
  /**
   * Two hours in milliseconds (2 × 60 × 60 × 1000 = 7,200,000); alarms that fire later than this
   * after their scheduled time are dropped.
   */
  private static final long MAX_LATENESS = 2L * 60L * 60L * 1000L;
  /**
   * The item index is added to these bases, so each reminder has its own PendingIntent request
   * code and notification id.
   */
  private static final int REQUEST_BASE = 6200;
  private static final int NOTIFICATION_BASE = 6300;
  /**
   * IDS, TIMES and TITLES are parallel arrays indexed by item; indexes 4 and 5 are the water
   * slots, and TIMES gives the default clock of an item missing from the input.
   */
  private static final String[] IDS = { "breakfast", "lunch", "dinner", "snack", "water-am", "water-pm" };
  private static final String[] TIMES = { "08:00", "13:00", "19:00", "16:00", "11:00", "16:30" };
  private static final String[] TITLES = { "Завтрак", "Обед", "Ужин", "Перекус", "Вода — первая половина дня", "Вода — вторая половина дня" };

  /**
   * Refreshes progress and then removes any already-posted reminder that ReminderProgress now says
   * to skip for the current moment.
   */
  public static void syncProgress(Context context, String summary) throws Exception {
    ReminderProgress.sync(context, summary);
    NotificationManager manager = context.getSystemService(NotificationManager.class);
    if (manager == null) return;
    long now = System.currentTimeMillis();
    for (int index = 0; index < IDS.length; index++) {
      if (ReminderProgress.shouldSkip(context, IDS[index], now)) manager.cancel(NOTIFICATION_BASE + index);
    }
  }

  private ReminderScheduler() {}

  private static SharedPreferences prefs(Context context) {
    return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
  }

  private static int immutableFlag() {
    return PendingIntent.FLAG_IMMUTABLE;
  }

  /**
   * Only creates per-item channels that do not exist yet, so a channel the user has already
   * adjusted keeps its settings.
   */
  public static void ensureChannel(Context context) {
    NotificationManager manager = context.getSystemService(NotificationManager.class);
    if (manager == null) return;
    NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "Еда и вода", NotificationManager.IMPORTANCE_DEFAULT);
    channel.setDescription("Локальные напоминания по вашему расписанию. Время может быть сдвинуто энергосбережением.");
    channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
    manager.createNotificationChannel(channel);
    NotificationChannel legacyChannel = manager.getNotificationChannel(CHANNEL_ID);
    for (int index = 0; index < IDS.length; index++) {
      String id = channelId(index);
      if (manager.getNotificationChannel(id) != null) continue;
      // The legacy channel's importance is copied when it can be read; otherwise the default
      // importance is used.
      NotificationChannel itemChannel = new NotificationChannel(id, TITLES[index], legacyChannel == null ? NotificationManager.IMPORTANCE_DEFAULT : legacyChannel.getImportance());
      itemChannel.setDescription("Личное расписание «Баланса». Звук и вибрацию выбираете в настройках Android.");
      itemChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
      if (legacyChannel != null) {
        itemChannel.setSound(legacyChannel.getSound(), legacyChannel.getAudioAttributes());
        itemChannel.enableVibration(legacyChannel.shouldVibrate());
        itemChannel.setVibrationPattern(legacyChannel.getVibrationPattern());
      }
      manager.createNotificationChannel(itemChannel);
    }
  }

  /**
   * Setting permissionRequested before asking lets status report "denied" rather than "default"
   * once the user has been asked.
   */
  public static void requestPermission(Activity activity) {
    ensureChannel(activity);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && activity.checkSelfPermission("android.permission.POST_NOTIFICATIONS") != PackageManager.PERMISSION_GRANTED) {
      prefs(activity).edit().putBoolean("permissionRequested", true).apply();
      activity.requestPermissions(new String[] { "android.permission.POST_NOTIFICATIONS" }, PERMISSION_REQUEST);
    } else if (!notificationsAllowed(activity)) {
      openSettings(activity);
    }
  }

  public static void openSettings(Activity activity) {
    Intent intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
      .putExtra(Settings.EXTRA_APP_PACKAGE, activity.getPackageName());
    try {
      activity.startActivity(intent);
    } catch (RuntimeException ignored) {
      try { activity.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + activity.getPackageName()))); } catch (RuntimeException ignoredToo) {}
    }
  }

  /**
   * For example, index 0 gives "balance-reminder-breakfast-v2".
   */
  private static String channelId(int index) {
    return "balance-reminder-" + IDS[index] + "-v2";
  }

  /**
   * Unknown ids are ignored. The channel is created first so that its settings page has a channel
   * to show.
   */
  public static void openChannelSettings(Activity activity, String id) {
    int index = indexOfId(id);
    if (index < 0) return;
    ensureChannel(activity);
    Intent intent = new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
      .putExtra(Settings.EXTRA_APP_PACKAGE, activity.getPackageName())
      .putExtra(Settings.EXTRA_CHANNEL_ID, channelId(index));
    try {
      activity.startActivity(intent);
    } catch (RuntimeException ignored) {
      openSettings(activity);
    }
  }

  static boolean notificationsAllowed(Context context) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && context.checkSelfPermission("android.permission.POST_NOTIFICATIONS") != PackageManager.PERMISSION_GRANTED) return false;
    NotificationManager manager = context.getSystemService(NotificationManager.class);
    return manager != null && manager.areNotificationsEnabled();
  }

  /**
   * Returns the status JSON, or that JSON with ok=false and a lastError code. Any change to the
   * canonical form stores it together with a fresh generation, so alarms armed for the older
   * config fail isCurrentAlarm and are dropped.
   */
  public static synchronized String sync(Context context, String json) {
    try {
      Config config = parse(json);
      ensureChannel(context);
      SharedPreferences preferences = prefs(context);
      String canonical = config.canonical();
      boolean changed = !canonical.equals(preferences.getString("config", ""));
      if (changed) {
        // commit is used so that a failed write is detected before alarms are armed for a config
        // that was not saved.
        if (!preferences.edit().putString("config", canonical).putString("generation", UUID.randomUUID().toString()).remove("lastError").commit()) return withError(context, "storage_unavailable");
        replaceAlarms(context, config);
      } else if (!notificationsAllowed(context)) {
        cancelAll(context, true);
      } else if (config.enabled && !TimeZone.getDefault().getID().equals(preferences.getString("zone", ""))) {
        replaceAlarms(context, config);
      }
      return status(context);
    } catch (JSONException | IllegalArgumentException ignored) {
      return withError(context, "invalid_schedule");
    } catch (RuntimeException ignored) {
      return withError(context, "schedule_unavailable");
    }
  }

  /**
   * Re-arms alarms from the stored config without changing the generation. An empty store means
   * nothing was ever synced. Failures are only recorded as lastError.
   */
  public static synchronized void restore(Context context) {
    try {
      ensureChannel(context);
      String stored = prefs(context).getString("config", "");
      if (stored.isEmpty()) return;
      replaceAlarms(context, parse(stored));
    } catch (JSONException | RuntimeException ignored) {
      try { prefs(context).edit().putString("lastError", "schedule_unavailable").apply(); } catch (RuntimeException ignoredToo) {}
    }
  }

  public static synchronized String status(Context context) {
    JSONObject payload = new JSONObject();
    try {
      ensureChannel(context);
      SharedPreferences preferences = prefs(context);
      NotificationManager manager = context.getSystemService(NotificationManager.class);
      // Before API 33 no runtime permission exists, so it counts as granted.
      boolean permission = Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || context.checkSelfPermission("android.permission.POST_NOTIFICATIONS") == PackageManager.PERMISSION_GRANTED;
      String permissionState = permission ? "granted" : (preferences.getBoolean("permissionRequested", false) ? "denied" : "default");
      boolean enabled = manager != null && manager.areNotificationsEnabled();
      boolean channelEnabled = true;
      if (manager != null) {
        channelEnabled = false;
        for (int index = 0; index < IDS.length; index++) {
          NotificationChannel channel = manager.getNotificationChannel(channelId(index));
          // channelEnabled ends false only when all six per-item channels exist and are blocked; a
          // missing channel still counts as enabled.
          if (channel == null || channel.getImportance() != NotificationManager.IMPORTANCE_NONE) channelEnabled = true;
        }
      }
      // Permission granted but app notifications off, or every channel blocked, is reported as
      // "denied" because nothing can be shown.
      if (permission && (!enabled || !channelEnabled)) permissionState = "denied";
      String storedConfig = preferences.getString("config", "");
      Config config = storedConfig.isEmpty() ? new Config() : parse(storedConfig);
      int active = 0;
      // Counts enabled items that have an armed time. For example, with breakfast and lunch
      // enabled and both next.* entries set, active is 2; it stays 0 whenever any switch is off.
      if (config.enabled && permission && enabled && channelEnabled) for (int index = 0; index < IDS.length; index++) {
        if (config.items[index].enabled && preferences.getLong("next." + IDS[index], 0L) > 0) active++;
      }
      payload.put("ok", true)
        .put("supported", true)
        .put("permission", permissionState)
        .put("notificationsEnabled", permission && enabled && channelEnabled)
        .put("channelEnabled", channelEnabled)
        .put("configured", config.enabled)
        .put("activeReminders", active)
        .put("inexact", true)
        .put("lastError", preferences.getString("lastError", ""));
    } catch (JSONException | RuntimeException ignored) {
      try {
        // The fallback payload still reports supported and inexact, so callers can read the same
        // keys after a failure.
        payload.put("ok", false)
          .put("supported", true)
          .put("permission", "denied")
          .put("notificationsEnabled", false)
          .put("activeReminders", 0)
          .put("inexact", true)
          .put("lastError", "schedule_unavailable");
      } catch (JSONException ignoredToo) {}
    }
    return payload.toString();
  }

  /**
   * Reuses the full status and overrides only ok and lastError. If that JSON cannot be rebuilt, a
   * fixed minimal payload is returned.
   */
  private static String withError(Context context, String error) {
    try { return new JSONObject(status(context)).put("ok", false).put("lastError", error).toString(); }
    catch (JSONException ignored) { return "{\"ok\":false,\"lastError\":\"schedule_unavailable\"}"; }
  }

  /**
   * cancelAll runs first, so every armed alarm is torn down before the enabled items are re-armed
   * from the config.
   */
  private static void replaceAlarms(Context context, Config config) {
    cancelAll(context, true);
    SharedPreferences preferences = prefs(context);
    boolean allowed = notificationsAllowed(context);
    // zone marks alarms armed in it: with notifications off none are, so a later sync of the same
    // config re-arms them.
    preferences.edit().putString("zone", allowed ? TimeZone.getDefault().getID() : "").remove("lastError").apply();
    if (!config.enabled || !allowed) return;
    String generation = preferences.getString("generation", "");
    // restore can reach this with a config but no generation; one is created and committed because
    // onAlarm rejects an empty generation.
    if (generation.isEmpty()) { generation = UUID.randomUUID().toString(); if (!preferences.edit().putString("generation", generation).commit()) throw new IllegalStateException("storage"); }
    long now = System.currentTimeMillis();
    for (int index = 0; index < IDS.length; index++) if (config.items[index].enabled) scheduleOne(context, index, config.items[index].time, generation, now, config);
  }

  private static Intent alarmIntent(Context context, int index) {
    // The data URI differs per item, so the intent filter match used by getBroadcast separates the
    // six alarms even though extras are not part of that match.
    return new Intent(context, ReminderReceiver.class).setAction(ACTION_REMIND).setData(Uri.parse("balance://local-reminder/" + IDS[index]));
  }

  /**
   * FLAG_NO_CREATE returns an existing matching PendingIntent or null, so the lookup never creates
   * a new one just to cancel it.
   */
  private static void cancelAll(Context context, boolean notificationsToo) {
    AlarmManager alarmManager = context.getSystemService(AlarmManager.class);
    NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
    SharedPreferences.Editor editor = prefs(context).edit();
    for (int index = 0; index < IDS.length; index++) {
      PendingIntent pending = PendingIntent.getBroadcast(context, REQUEST_BASE + index, alarmIntent(context, index), PendingIntent.FLAG_NO_CREATE | immutableFlag());
      if (pending != null) {
        if (alarmManager != null) alarmManager.cancel(pending);
        pending.cancel();
      }
      editor.remove("next." + IDS[index]);
      if (notificationsToo && notificationManager != null) notificationManager.cancel(NOTIFICATION_BASE + index);
    }
    // commit runs even when no PendingIntent was found, so stale next.* entries are always
    // cleared. No alarm is left armed, so neither is the zone they were armed in.
    editor.remove("zone").commit();
  }

  /**
   * Arms one inexact alarm; the status payload reports inexact because setAndAllowWhileIdle may
   * run late.
   */
  private static void scheduleOne(Context context, int index, String time, String generation, long now, Config config) {
    AlarmManager alarmManager = context.getSystemService(AlarmManager.class);
    if (alarmManager == null) throw new IllegalStateException("alarm service");
    int[] clock = parseTime(time);
    TimeZone zone = TimeZone.getDefault();
    long at = nextOccurrenceMillis(now, clock[0], clock[1], zone);
    // Steps forward one day at a time until the weekday mask and quiet hours allow the time. For
    // example, with a Monday-only mask and the time 08:00 on a Tuesday at 09:00, the first
    // candidate is Wednesday and Monday is reached after five steps. Nine candidates span nine
    // consecutive days, so any weekday in the mask is found.
    for (int guard = 0; guard < 8 && !config.allows(index, at); guard++) at = nextOccurrenceMillis(at, clock[0], clock[1], zone);
    // An empty day mask, or quiet hours covering the clock, never allows a time; the item is then
    // left unarmed with no next.* entry.
    if (!config.allows(index, at)) { prefs(context).edit().remove("next." + IDS[index]).commit(); return; }
    Intent intent = alarmIntent(context, index)
      .putExtra("id", IDS[index]).putExtra("generation", generation).putExtra("clock", time).putExtra("scheduledAt", at);
    PendingIntent pending = PendingIntent.getBroadcast(context, REQUEST_BASE + index, intent, PendingIntent.FLAG_UPDATE_CURRENT | immutableFlag());
    // The armed time is stored before arming, because onAlarm only accepts an alarm whose
    // scheduledAt equals this stored value.
    if (!prefs(context).edit().putLong("next." + IDS[index], at).commit()) throw new IllegalStateException("storage");
    try {
      alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pending);
    } catch (RuntimeException error) {
      pending.cancel();
      prefs(context).edit().remove("next." + IDS[index]).apply();
      throw error;
    }
  }

  static synchronized void onAlarm(Context context, Intent intent) {
    try {
      String id = intent.getStringExtra("id");
      int index = indexOfId(id);
      if (index < 0) return;
      SharedPreferences preferences = prefs(context);
      Config config = parse(preferences.getString("config", ""));
      Item item = config.items[index];
      long scheduledAt = intent.getLongExtra("scheduledAt", 0L);
      long now = System.currentTimeMillis();
      // The stored next.* value is passed as scheduledAt and the intent's time as intentAt. An
      // alarm left over from a replaced config, clock or arming fails here.
      if (!isCurrentAlarm(config.enabled, item.enabled, item.time, intent.getStringExtra("clock"), preferences.getString("generation", ""), intent.getStringExtra("generation"), preferences.getLong("next." + id, -1L), scheduledAt)) return;
      if (!notificationsAllowed(context)) { cancelAll(context, true); return; }
      // The next occurrence is armed before the delivery checks, so the daily chain continues even
      // when this firing is not shown.
      scheduleOne(context, index, item.time, preferences.getString("generation", ""), now, config);
      // The day key is taken from the scheduled time rather than from now, so a late firing counts
      // toward the day it was meant for.
      String deliveredDay = localDay(scheduledAt, TimeZone.getDefault());
      if (ReminderProgress.shouldSkip(context, id, scheduledAt)) return;
      // Quiet hours and weekday are checked at both the scheduled time and the current time. For
      // example, an 08:00 alarm running at 10:01 exceeds the two-hour limit and is dropped.
      if (!shouldDeliver(now, scheduledAt) || !config.allows(index, scheduledAt) || !config.allows(index, now) || deliveredDay.equals(preferences.getString("delivered." + id, ""))) return;
      // The delivered day is committed before posting; if the write fails nothing is shown, which
      // keeps the one-per-day rule.
      if (!preferences.edit().putString("delivered." + id, deliveredDay).commit()) return;
      showNotification(context, index, config.items[index].text, false);
    } catch (JSONException | RuntimeException ignored) {
      try { prefs(context).edit().putString("lastError", "delivery_unavailable").apply(); } catch (RuntimeException ignoredToo) {}
    }
  }

  private static void showNotification(Context context, int index, String text, boolean preview) {
    ensureChannel(context);
    // The request code matches the alarm's, but this is an activity PendingIntent, a separate kind
    // from the alarm's broadcast one, so the two do not replace each other.
    PendingIntent open = PendingIntent.getActivity(context, REQUEST_BASE + index,
      new Intent().setClassName(context.getPackageName(), context.getPackageName() + ".MainActivity").setAction(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP),
      PendingIntent.FLAG_UPDATE_CURRENT | immutableFlag());
    if (preview) text = "Проверка уведомления «" + TITLES[index] + "».";
    else if (text.isEmpty()) text = index >= 4 ? "Время вспомнить о жидкости." : "Время запланированного приёма пищи.";
    Notification notification = new Notification.Builder(context, channelId(index))
      .setSmallIcon(android.R.drawable.ic_popup_reminder)
      .setContentTitle("Баланс · " + TITLES[index])
      .setContentText(text)
      .setCategory(Notification.CATEGORY_REMINDER)
      .setVisibility(Notification.VISIBILITY_PRIVATE)
      .setPublicVersion(new Notification.Builder(context, channelId(index)).setSmallIcon(android.R.drawable.ic_popup_reminder).setContentTitle("Баланс").setContentText("Напоминание по вашему расписанию").build())
      .setLocalOnly(false)
      .setAutoCancel(true)
      .setContentIntent(open)
      .addAction(android.R.drawable.ic_menu_view, "Открыть Баланс", open).build();
    NotificationManager manager = context.getSystemService(NotificationManager.class);
    if (manager != null) manager.notify(NOTIFICATION_BASE + index, notification);
  }

  public static void testNotification(Context context, String id) {
    if (!notificationsAllowed(context)) return;
    int index = indexOfId(id);
    if (index >= 0) { showNotification(context, index, "", true); return; }
    // "intake" is not one of the six items; it posts a test through IntakeScheduler's channel and
    // notification id instead.
    if (!"intake".equals(id)) return;
    NotificationManager manager = context.getSystemService(NotificationManager.class);
    if (manager == null) return;
    IntakeScheduler.ensureChannel(context);
    manager.notify(IntakeScheduler.NOTIFICATION_ID, new Notification.Builder(context, IntakeScheduler.CHANNEL_ID).setSmallIcon(android.R.drawable.ic_popup_reminder).setContentTitle("Баланс · проверка приёма").setContentText("Это тестовое уведомление, без записи приёма.").setVisibility(Notification.VISIBILITY_PRIVATE).setLocalOnly(false).setAutoCancel(true).build());
  }

  /**
   * True when no config is stored or it cannot be parsed, so intake reminders are not blocked by a
   * broken schedule.
   */
  static boolean intakeAllowed(Context context, long at) {
    try { String stored = prefs(context).getString("config", ""); return stored.isEmpty() || parse(stored).allowsIntake(at); }
    catch (JSONException | RuntimeException ignored) { return true; }
  }

  static String intakeText(Context context) {
    try { String stored = prefs(context).getString("config", ""); return stored.isEmpty() ? "" : parse(stored).intakeText; }
    catch (JSONException | RuntimeException ignored) { return ""; }
  }

  static String intakeQuietSignature(Context context) {
    try {
      String stored = prefs(context).getString("config", "");
      Config config = stored.isEmpty() ? new Config() : parse(stored);
      // Built from the four quiet settings in fixed formats, so it differs whenever any of them
      // differs; the default config gives "false:false:22:00:08:00".
      return config.quietEnabled + ":" + config.quietIntake + ":" + config.quietFrom + ":" + config.quietTo;
    } catch (JSONException | RuntimeException ignored) { return ""; }
  }

  static int indexOfId(String id) {
    for (int index = 0; index < IDS.length; index++) if (IDS[index].equals(id)) return index;
    return -1;
  }

  static int[] parseTime(String value) {
    // Requires two-digit 24-hour HH:MM. For example, "07:05" gives {7, 5}, while "7:05" and
    // "24:00" are rejected.
    if (value == null || !value.matches("^([01][0-9]|2[0-3]):[0-5][0-9]$")) throw new IllegalArgumentException("Invalid reminder time");
    return new int[] { Integer.parseInt(value.substring(0, 2)), Integer.parseInt(value.substring(3, 5)) };
  }

  static long nextOccurrenceMillis(long nowMillis, int hour, int minute, TimeZone zone) {
    if (hour < 0 || hour > 23 || minute < 0 || minute > 59) throw new IllegalArgumentException("Invalid clock");
    Calendar calendar = Calendar.getInstance(zone);
    calendar.setTimeInMillis(nowMillis);
    calendar.set(Calendar.HOUR_OF_DAY, hour);
    calendar.set(Calendar.MINUTE, minute);
    calendar.set(Calendar.SECOND, 0);
    calendar.set(Calendar.MILLISECOND, 0);
    // A time equal to now counts as past, so an alarm rescheduled from its own firing moment moves
    // a full day ahead. For example, now 13:30 and hour 13:00 give 13:00 tomorrow.
    if (calendar.getTimeInMillis() <= nowMillis) {
      calendar.add(Calendar.DAY_OF_YEAR, 1);
      // The clock fields are set again after stepping a day, so the result is the requested
      // wall-clock time on the next day.
      calendar.set(Calendar.HOUR_OF_DAY, hour); calendar.set(Calendar.MINUTE, minute);
      calendar.set(Calendar.SECOND, 0); calendar.set(Calendar.MILLISECOND, 0);
    }
    return calendar.getTimeInMillis();
  }

  static boolean isCurrentAlarm(boolean enabled, boolean itemEnabled, String expectedTime, String intentTime, String expectedGeneration, String intentGeneration, long scheduledAt, long intentAt) {
    return enabled && itemEnabled && expectedTime != null && expectedTime.equals(intentTime) && expectedGeneration != null && !expectedGeneration.isEmpty() && expectedGeneration.equals(intentGeneration) && intentAt > 0 && intentAt == scheduledAt;
  }

  private static String localDay(long millis, TimeZone zone) {
    Calendar calendar = Calendar.getInstance(zone);
    calendar.setTimeInMillis(millis);
    // Calendar months are zero-based here; the key is only compared for equality, so that does not
    // matter.
    return calendar.get(Calendar.YEAR) + "-" + calendar.get(Calendar.MONTH) + "-" + calendar.get(Calendar.DAY_OF_MONTH);
  }

  static boolean shouldDeliver(long nowMillis, long scheduledAtMillis) {
    // Inclusive bounds: 0 ms to exactly 7,200,000 ms late still delivers, and a firing before
    // scheduledAt does not.
    return scheduledAtMillis > 0 && nowMillis >= scheduledAtMillis && nowMillis - scheduledAtMillis <= MAX_LATENESS;
  }

  static boolean allowedAt(long millis, TimeZone zone, int dayMask, boolean quietEnabled, String quietFrom, String quietTo) {
    Calendar calendar = Calendar.getInstance(zone);
    calendar.setTimeInMillis(millis);
    // Day of week as 1 = Monday ... 7 = Sunday
    int weekday = (calendar.get(Calendar.DAY_OF_WEEK) + 5) % 7 + 1;
    if ((dayMask & (1 << (weekday - 1))) == 0) return false;
    // Quiet times are parsed even when quiet hours are off, so a malformed stored value throws
    // rather than being ignored.
    int[] from = parseTime(quietFrom), to = parseTime(quietTo);
    int start = from[0] * 60 + from[1], end = to[0] * 60 + to[1];
    int current = calendar.get(Calendar.HOUR_OF_DAY) * 60 + calendar.get(Calendar.MINUTE);
    if (!quietEnabled) return true;
    // With start < end, for example 13:00–15:00, minutes in [start, end) are blocked. Otherwise
    // the window wraps midnight, so 22:00–08:00 blocks from 22:00 through 07:59. parse rejects
    // equal bounds when quiet hours are on, because the wrap branch would block every minute.
    return start < end ? !(current >= start && current < end) : !(current >= start || current < end);
  }

  private static String checkedText(JSONObject item) throws JSONException {
    String text = item.getString("text");
    // The length and control-character checks apply to the untrimmed text; only the stored value
    // is trimmed.
    if (text.length() > 180 || text.matches("(?s).*[\\x00-\\x1f\\x7f].*")) throw new IllegalArgumentException("text");
    return text.trim();
  }

  private static Config parse(String json) throws JSONException {
    if (json == null || json.length() > 32768) throw new IllegalArgumentException("Schedule size");
    JSONObject root = new JSONObject(json);
    if (!(root.opt("notifications") instanceof Boolean)) throw new IllegalArgumentException("Schedule switch");
    JSONArray reminders = root.optJSONArray("reminders");
    // Up to six entries; items left out keep the Config defaults, that is disabled with their
    // default time.
    if (reminders == null || reminders.length() > IDS.length) throw new IllegalArgumentException("Reminder list");
    Config config = new Config();
    config.enabled = root.getBoolean("notifications");
    Set<String> seen = new HashSet<>();
    for (int index = 0; index < reminders.length(); index++) {
      JSONObject item = reminders.getJSONObject(index);
      String id = item.getString("id"), time = item.getString("time");
      int reminderIndex = indexOfId(id);
      // seen.add returns false for a repeated id, so an id may appear only once; enabled must be a
      // real JSON boolean.
      if (reminderIndex < 0 || !seen.add(id) || !(item.opt("enabled") instanceof Boolean)) throw new IllegalArgumentException("Reminder identity");
      parseTime(time);
      config.items[reminderIndex] = new Item(item.getBoolean("enabled"), time);
    }
    // Without a preferences block, every item keeps all seven days, empty text and the default
    // quiet settings, with quiet hours off.
    if (!root.has("preferences")) return config;
    JSONObject preferences = root.getJSONObject("preferences");
    if (preferences.getInt("version") != 1) throw new IllegalArgumentException("preferences version");
    JSONObject quiet = preferences.getJSONObject("quiet");
    if (!(quiet.opt("enabled") instanceof Boolean) || !(quiet.opt("applyIntake") instanceof Boolean)) throw new IllegalArgumentException("quiet switch");
    config.quietFrom = quiet.getString("from"); config.quietTo = quiet.getString("to");
    parseTime(config.quietFrom); parseTime(config.quietTo);
    config.quietEnabled = quiet.getBoolean("enabled"); config.quietIntake = quiet.getBoolean("applyIntake");
    if (config.quietEnabled && config.quietFrom.equals(config.quietTo)) throw new IllegalArgumentException("quiet clock");
    JSONObject reminderText = preferences.getJSONObject("reminders");
    // When preferences are present, all six ids must have an entry with text and days.
    for (int index = 0; index < IDS.length; index++) {
      JSONObject item = reminderText.getJSONObject(IDS[index]);
      config.items[index].text = checkedText(item);
      JSONArray days = item.getJSONArray("days");
      if (days.length() > 7) throw new IllegalArgumentException("days");
      int mask = 0;
      for (int day = 0; day < days.length(); day++) {
        Object raw = days.get(day);
        // Each day must be an Integer from 1 to 7 and not repeated; values such as 1.5 or "1" are
        // rejected. An empty list gives mask 0, which never allows delivery.
        if (!(raw instanceof Integer) || (Integer) raw < 1 || (Integer) raw > 7 || (mask & (1 << ((Integer) raw - 1))) != 0) throw new IllegalArgumentException("day");
        mask |= 1 << ((Integer) raw - 1);
      }
      config.items[index].dayMask = mask;
    }
    config.intakeText = checkedText(preferences.getJSONObject("intake"));
    return config;
  }

  private static final class Item {
    /**
     * dayMask 127 sets all seven weekday bits, so by default every day is allowed.
     */
    final boolean enabled; final String time; int dayMask = 127; String text = "";
    Item(boolean enabled, String time) { this.enabled = enabled; this.time = time; }
  }

  private static final class Config {
    boolean enabled;
    boolean quietEnabled;
    boolean quietIntake;
    String quietFrom = "22:00", quietTo = "08:00";
    String intakeText = "";
    final Item[] items = new Item[IDS.length];
    Config() { for (int index = 0; index < IDS.length; index++) items[index] = new Item(false, TIMES[index]); }
    /**
     * Built in a fixed sequence from the parsed fields, covering all six items in IDS order, so
     * inputs that differ only in item order, whitespace or omitted defaults give the same string
     * and sync does not re-arm.
     */
    String canonical() throws JSONException {
      JSONArray ordered = new JSONArray();
      for (int index = 0; index < IDS.length; index++) ordered.put(new JSONObject().put("id", IDS[index]).put("enabled", items[index].enabled).put("time", items[index].time));
      JSONObject reminders = new JSONObject();
      for (int index = 0; index < IDS.length; index++) {
        JSONArray days = new JSONArray(); for (int day = 1; day <= 7; day++) if ((items[index].dayMask & (1 << (day - 1))) != 0) days.put(day); reminders.put(IDS[index], new JSONObject().put("days", days).put("text", items[index].text));
      }
      JSONObject preferences = new JSONObject().put("version", 1).put("quiet", new JSONObject().put("enabled", quietEnabled).put("from", quietFrom).put("to", quietTo).put("applyIntake", quietIntake)).put("reminders", reminders).put("intake", new JSONObject().put("text", intakeText));
      return new JSONObject().put("notifications", enabled).put("reminders", ordered).put("preferences", preferences).toString();
    }
    boolean allows(int index, long at) { return allowedAt(at, TimeZone.getDefault(), items[index].dayMask, quietEnabled, quietFrom, quietTo); }
    /**
     * With applyIntake off, intake is never blocked; with it on, only the quiet window applies,
     * since mask 127 allows every weekday.
     */
    boolean allowsIntake(long at) { return !quietIntake || allowedAt(at, TimeZone.getDefault(), 127, quietEnabled, quietFrom, quietTo); }
  }
}
