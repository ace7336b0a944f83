package ru.ralvevio.diary;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.provider.Settings;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowSystemClock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.ralvevio.diary.ReminderTest.DAY;
import static ru.ralvevio.diary.ReminderTest.MINUTE;
import static ru.ralvevio.diary.ReminderTest.alarm;
import static ru.ralvevio.diary.ReminderTest.alarms;
import static ru.ralvevio.diary.ReminderTest.app;
import static ru.ralvevio.diary.ReminderTest.clock;
import static ru.ralvevio.diary.ReminderTest.fire;
import static ru.ralvevio.diary.ReminderTest.now;
import static ru.ralvevio.diary.ReminderTest.shown;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Page.RecordingWebView.class, instrumentedPackages = "ru.ralvevio.diary")
public class IntakeTest {
  @Before public void allowNotifications() {
    shadowOf(app()).grantPermissions("android.permission.POST_NOTIFICATIONS");
  }

  /**
   * One item with a fixed name. id and dose go in unescaped, so they must not hold quotes, and
   * times is the raw inside of the array: quoted HH:mm strings joined by commas.
   */
  static String item(String id, String dose, String times) {
    return "{\"id\":\"" + id + "\",\"name\":\"Витамин D\",\"dose\":\"" + dose + "\",\"times\":[" + times + "],\"enabled\":true}";
  }

  static String intake(String items) { return "{\"version\":1,\"enabled\":true,\"items\":[" + items + "]}"; }

  @Test public void intakeRemindersAreArmedShownAndOpenTheIntakeView() throws Exception {
    Page page = Page.open();
    String time = clock(now() + MINUTE);
    page.bridge.syncIntake(intake(item("vitamin-d", "1 капсула", "\"" + time + "\",\"12:30\"") + "," + item("iron", "", "\"18:00\"")));
    JSONObject status = page.last("balance:intake");
    assertTrue(status.getBoolean("ok"));
    assertEquals(3, status.getInt("activeReminders"));
    assertEquals(3, alarms().getScheduledAlarms().size());
    // An hour of 25 rejects the whole settings object: the status reports the error, and the three
    // alarms from the previous sync stay.
    page.bridge.syncIntake(intake(item("iron", "", "\"25:00\"")));
    status = page.last("balance:intake");
    assertFalse(status.getBoolean("ok"));
    assertEquals("invalid_schedule", status.getString("lastError"));
    assertEquals(3, alarms().getScheduledAlarms().size());

    // Firing the slot due a minute from now shows one notification titled with the item's name,
    // with the dose as its text, and re-arms that slot one day later.
    ShadowAlarmManager.ScheduledAlarm first = alarm("balance://intake-reminder/vitamin-d/" + time);
    fire(first, first.triggerAtTime);
    assertEquals(1, shown().size());
    Notification notification = shown().get(0);
    assertEquals("balance-intake-v1", notification.getChannelId());
    assertEquals("Баланс · Витамин D", notification.extras.getString(Notification.EXTRA_TITLE));
    assertEquals("1 капсула", notification.extras.getString(Notification.EXTRA_TEXT));
    assertEquals(first.triggerAtTime + DAY, alarm("balance://intake-reminder/vitamin-d/" + time).triggerAtTime);

    // Page.open clears the scripts of the first page, so the events checked below come only from
    // the reopened activity.
    notification.contentIntent.send();
    Page opened = Page.open(shadowOf(app()).getNextStartedActivity());
    // The open-intake event waits until the page reports it is ready; last fails if the event
    // never comes.
    assertTrue(opened.events("balance:open-intake").isEmpty());
    opened.bridge.intakeReady();
    opened.last("balance:open-intake");
  }

  @Test public void quietHoursOlderSettingsAndRestoreRules() {
    long at = now() + MINUTE;
    String time = clock(at), slot = "balance://intake-reminder/iron/" + time;
    IntakeScheduler.sync(app(), intake(item("iron", "1", "\"" + time + "\"")));
    // This intent dates from before the dose changed from 1 to 2. It is delivered by hand at its
    // due time and must show nothing.
    Intent older = shadowOf(alarm(slot).operation).getSavedIntent();
    IntakeScheduler.sync(app(), intake(item("iron", "2", "\"" + time + "\"")));
    ShadowAlarmManager.ScheduledAlarm current = alarm(slot);
    ShadowSystemClock.advanceBy(Duration.ofMillis(at - now()));
    new ReminderReceiver().onReceive(app(), older);
    assertEquals(0, shown().size());
    // Quiet hours that cover the time and apply to intake: nothing shown, the next day armed.
    ReminderScheduler.sync(app(), ReminderTest.reminders("08:00", "[1,2,3,4,5,6,7]", clock(at - MINUTE), clock(at + 30 * MINUTE)));
    fire(current, current.triggerAtTime);
    assertEquals(0, shown().size());
    long next = current.triggerAtTime + DAY;
    assertEquals(next, alarm(slot).triggerAtTime);

    // A late pending alarm is left alone; a changed quiet signature, or a lost alarm, re-arms.
    ShadowSystemClock.advanceBy(Duration.ofMillis(next + MINUTE - now()));
    // The clock is a minute past next while the slot still waits there; restore moves it to next +
    // DAY.
    IntakeScheduler.restore(app());
    assertEquals(next + DAY, alarm(slot).triggerAtTime);
    // A day on, that slot is late in turn, and restore leaves it where it is.
    ShadowSystemClock.advanceBy(Duration.ofMillis(DAY));
    IntakeScheduler.restore(app());
    assertEquals(next + DAY, alarm(slot).triggerAtTime);
    PendingIntent lost = alarm(slot).operation;
    app().getSystemService(AlarmManager.class).cancel(lost);
    // With both the alarm and its PendingIntent cancelled, restore arms the first occurrence after
    // the clock, next + 2 * DAY.
    lost.cancel();
    IntakeScheduler.restore(app());
    assertEquals(next + 2 * DAY, alarm(slot).triggerAtTime);
  }

  static boolean settingsEvent(Page page) {
    return page.events("balance:intake").stream().anyMatch(event -> event.has("settingsOpened"));
  }

  @Test public void allowNotificationsAsksOpensSettingsOrDoesNothing() {
    Page page = Page.open();
    // Three states in turn: everything allowed, where nothing happens; notifications switched off
    // for the app; and the permission denied. settle runs the queued bridge work before each
    // check.
    page.bridge.requestIntakePermission();
    page.settle();
    assertFalse(settingsEvent(page));
    assertNull(shadowOf(app()).getNextStartedActivity());

    shadowOf(app().getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
    page.bridge.requestIntakePermission();
    page.settle();
    assertFalse(settingsEvent(page));
    // With notifications off, the intake channel's settings page is opened instead of a permission
    // request.
    Intent settings = shadowOf(app()).getNextStartedActivity();
    assertEquals(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS, settings.getAction());
    assertEquals("balance-intake-v1", settings.getStringExtra(Settings.EXTRA_CHANNEL_ID));

    shadowOf(app()).denyPermissions("android.permission.POST_NOTIFICATIONS");
    page.bridge.requestIntakePermission();
    page.settle();
    assertEquals("android.permission.POST_NOTIFICATIONS", shadowOf(page.activity).getLastRequestedPermission().requestedPermissions[0]);
    assertFalse(settingsEvent(page));
  }

  @Test public void invalidSettingsAreRejected() throws Exception {
    String valid = item("iron", "", "\"09:00\"");
    // Each case breaks one rule: a duplicate id, an id with a slash, a 121-character dose, an
    // empty name, enabled given as 1, and version 2. The json string doubles as the failure
    // message.
    for (String json : new String[] {
        intake(valid + "," + valid), intake(item("iron/1", "", "\"09:00\"")), intake(item("iron", "x".repeat(121), "\"09:00\"")),
        intake(valid.replace("Витамин D", "")), intake(valid.replace("true", "1")), intake(valid).replace("\"version\":1", "\"version\":2") }) {
      assertEquals(json, "invalid_schedule", new JSONObject(IntakeScheduler.sync(app(), json)).getString("lastError"));
    }
    assertEquals(0, alarms().getScheduledAlarms().size());
  }
}
