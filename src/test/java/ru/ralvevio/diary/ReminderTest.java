/*
 * Checks meal reminders and provides the static helpers the intake tests import: the application,
 * the current time, HH:mm formatting, a settings builder, lookup of a single alarm by URI, firing
 * an alarm at a set time, and the list of shown notifications. Time moves only through
 * ShadowSystemClock. An alarm is fired through ShadowAlarmManager, then the main looper is idled
 * so the broadcast reaches the receiver. Each test starts with the notification permission
 * granted.
 */
package ru.ralvevio.diary;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;

import java.time.Duration;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowSystemClock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The app package is instrumented so that its System.currentTimeMillis is Robolectric's clock. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Page.RecordingWebView.class, instrumentedPackages = "ru.ralvevio.diary")
public class ReminderTest {
  /**
   * In milliseconds, matching the alarm trigger times they are added to.
   */
  static final long MINUTE = 60_000L, DAY = 86_400_000L;
  static final String BREAKFAST = "balance://local-reminder/breakfast";

  @Before public void allowNotifications() {
    shadowOf(app()).grantPermissions("android.permission.POST_NOTIFICATIONS");
  }

  static Application app() { return RuntimeEnvironment.getApplication(); }

  /** Now as the app reads it: ShadowSystem answers System.currentTimeMillis with this clock. */
  static long now() { return SystemClock.uptimeMillis(); }

  /**
   * Hour and minute of millis in the default time zone, with seconds dropped: now plus one minute
   * at 07:59:30 gives "08:00", which is still ahead of now. Locale.ROOT keeps the digits ASCII.
   */
  static String clock(long millis) {
    Calendar calendar = Calendar.getInstance();
    calendar.setTimeInMillis(millis);
    return String.format(Locale.ROOT, "%02d:%02d", calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE));
  }

  /** Breakfast on at time on the given days; quiet hours from-to (with applyIntake) unless from is null. */
  static String reminders(String time, String days, String from, String to) {
    // All six reminder ids get a text entry; only breakfast takes the given days, and the rest
    // keep all seven. Only breakfast is listed as enabled, and when from is null quiet hours are
    // off, with 22:00 to 08:00 filled in.
    StringBuilder texts = new StringBuilder();
    for (String id : new String[] { "breakfast", "lunch", "dinner", "snack", "water-am", "water-pm" })
      texts.append(texts.length() == 0 ? "" : ",").append("\"" + id + "\":{\"days\":" + (id.equals("breakfast") ? days : "[1,2,3,4,5,6,7]") + ",\"text\":\"\"}");
    return "{\"notifications\":true,\"reminders\":[{\"id\":\"breakfast\",\"enabled\":true,\"time\":\"" + time + "\"}],\"preferences\":{\"version\":1,"
      + "\"quiet\":{\"enabled\":" + (from != null) + ",\"from\":\"" + (from == null ? "22:00" : from) + "\",\"to\":\"" + (to == null ? "08:00" : to) + "\",\"applyIntake\":true},"
      + "\"reminders\":{" + texts + "},\"intake\":{\"text\":\"\"}}}";
  }

  static ShadowAlarmManager alarms() { return shadowOf(app().getSystemService(AlarmManager.class)); }

  /** The one scheduled alarm whose intent's data starts with uri. */
  static ShadowAlarmManager.ScheduledAlarm alarm(String uri) {
    // The check inside the loop fails on a second match, and the check after it fails when nothing
    // matches.
    ShadowAlarmManager.ScheduledAlarm found = null;
    for (ShadowAlarmManager.ScheduledAlarm alarm : alarms().getScheduledAlarms()) {
      if (!shadowOf(alarm.operation).getSavedIntent().getDataString().startsWith(uri)) continue;
      assertEquals(null, found);
      found = alarm;
    }
    assertTrue("no alarm " + uri, found != null);
    return found;
  }

  /** Sets the clock to at and lets AlarmManager send the alarm's broadcast to ReminderReceiver. */
  static void fire(ShadowAlarmManager.ScheduledAlarm alarm, long at) {
    ShadowSystemClock.advanceBy(Duration.ofMillis(at - now()));
    alarms().fireAlarm(alarm);
    shadowOf(Looper.getMainLooper()).idle();
  }

  static List<Notification> shown() {
    return shadowOf(app().getSystemService(NotificationManager.class)).getAllNotifications();
  }

  @Test public void breakfastReminderShowsSkipsWhenEatenAndReturnsAfterBoot() throws Exception {
    Page page = Page.open();
    page.bridge.syncReminders(reminders(clock(now() + MINUTE), "[1,2,3,4,5,6,7]", null, null));
    page.settle();
    ShadowAlarmManager.ScheduledAlarm first = alarm(BREAKFAST);
    fire(first, first.triggerAtTime);
    assertEquals(1, shown().size());
    assertEquals("balance-reminder-breakfast-v2", shown().get(0).getChannelId());
    assertEquals("Баланс · Завтрак", shown().get(0).extras.getString(Notification.EXTRA_TITLE));
    ShadowAlarmManager.ScheduledAlarm next = alarm(BREAKFAST);
    assertEquals(first.triggerAtTime + DAY, next.triggerAtTime);

    // Cleared so that the next count sees only what the second firing shows.
    app().getSystemService(NotificationManager.class).cancelAll();
    // Marks breakfast as eaten for the day of the next occurrence, keyed by ReminderProgress.day;
    // that firing must then show nothing.
    page.bridge.syncReminderProgress("{\"version\":1,\"days\":{\"" + ReminderProgress.day(next.triggerAtTime)
      + "\":{\"meals\":{\"breakfast\":true,\"lunch\":false,\"dinner\":false,\"snack\":false},\"water\":0,\"waterGoal\":2000}}}");
    page.settle();
    fire(next, next.triggerAtTime);
    assertEquals(0, shown().size());

    // With every alarm gone, the boot broadcast alone has to re-arm breakfast. Its time has
    // passed, so the day after next is expected.
    for (ShadowAlarmManager.ScheduledAlarm alarm : alarms().getScheduledAlarms()) app().getSystemService(AlarmManager.class).cancel(alarm.operation);
    assertEquals(0, alarms().getScheduledAlarms().size());
    app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(next.triggerAtTime + DAY, alarm(BREAKFAST).triggerAtTime);
  }

  @Test public void scheduleSavedWhileNotificationsOffIsArmedWhenSyncedAgainAllowed() {
    String schedule = reminders(clock(now() + MINUTE), "[1,2,3,4,5,6,7]", null, null);
    // First a new schedule saved while notifications are off, then the same one synced while off.
    for (int round = 0; round < 2; round++) {
      shadowOf(app()).denyPermissions("android.permission.POST_NOTIFICATIONS");
      // Denied: nothing may be armed. Once granted again, the same schedule must be armed even
      // though it is unchanged from what was just saved.
      ReminderScheduler.sync(app(), schedule);
      assertEquals(0, alarms().getScheduledAlarms().size());
      shadowOf(app()).grantPermissions("android.permission.POST_NOTIFICATIONS");
      ReminderScheduler.sync(app(), schedule);
      alarm(BREAKFAST);
    }
  }

  @Test public void staleLateAndQuietAlarmsShowNothingAndTheDayMaskSkipsDays() {
    long at = now() + MINUTE;
    String time = clock(at), days = "[1,2,3,4,5,6,7]";
    ReminderScheduler.sync(app(), reminders(time, days, null, null));
    Intent older = shadowOf(alarm(BREAKFAST).operation).getSavedIntent();
    // New settings (quiet hours from half an hour after the reminder) rotate the generation: the
    // older alarm, fired at the same moment, is dropped.
    ReminderScheduler.sync(app(), reminders(time, days, clock(at + 30 * MINUTE), clock(at + 90 * MINUTE)));
    ShadowAlarmManager.ScheduledAlarm current = alarm(BREAKFAST);
    // Both alarms carry the same scheduledAt, so the older one must be told apart by something
    // other than its time.
    assertEquals(shadowOf(current.operation).getSavedIntent().getLongExtra("scheduledAt", 0), older.getLongExtra("scheduledAt", -1));
    ShadowSystemClock.advanceBy(Duration.ofMillis(current.triggerAtTime - now()));
    new ReminderReceiver().onReceive(app(), older);
    // Delivered late into quiet hours, then more than two hours late: nothing shown, chain kept.
    fire(current, current.triggerAtTime + 40 * MINUTE);
    ShadowAlarmManager.ScheduledAlarm next = alarm(BREAKFAST);
    // The next alarm, fired 121 minutes late, is just over two hours late.
    fire(next, next.triggerAtTime + 121 * MINUTE);
    assertEquals(0, shown().size());
    assertEquals(next.triggerAtTime + DAY, alarm(BREAKFAST).triggerAtTime);

    // Only the weekday (1 = Monday) three days after the next occurrence: two days are skipped.
    Calendar target = Calendar.getInstance();
    target.setTimeInMillis(next.triggerAtTime + 3 * DAY);
    // Calendar numbers the days Sunday 1 to Saturday 7; (d + 5) % 7 + 1 turns that into Monday 1
    // to Sunday 7. For example, Monday (2) gives 1 and Sunday (1) gives 7.
    ReminderScheduler.sync(app(), reminders(time, "[" + ((target.get(Calendar.DAY_OF_WEEK) + 5) % 7 + 1) + "]", null, null));
    // The clock is already past next, so the day after next and the one after that are skipped.
    assertEquals(next.triggerAtTime + 3 * DAY, alarm(BREAKFAST).triggerAtTime);
  }
}
