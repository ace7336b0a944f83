/*
 * Keeps a small JSON summary of recent daily meal and water progress in private shared
 * preferences. The summary is validated before it is stored, and reminders use it to skip
 * themselves. sync must run before shouldSkip can return true; a missing or unreadable summary
 * makes every check return false, so reminders still fire.
 */
package ru.ralvevio.diary;

import android.content.Context;

import java.util.Calendar;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONObject;

final class ReminderProgress {
  static void sync(Context context, String summary) throws Exception {
    // Caps the raw string at 8192 characters before parsing.
    if (summary == null || summary.length() > 8192) {
      throw new IllegalArgumentException("summary");
    }
    JSONObject data = new JSONObject(summary);
    if (data.getInt("version") != 1) {
      throw new IllegalArgumentException("version");
    }
    JSONObject days = data.getJSONObject("days");
    // At most five day entries are accepted.
    if (days.length() > 5) {
      throw new IllegalArgumentException("days");
    }
    Iterator<String> keys = days.keys();
    while (keys.hasNext()) {
      String date = keys.next();
      if (!date.matches("[0-9]{4}-[0-9]{2}-[0-9]{2}")) {
        throw new IllegalArgumentException("date");
      }
      JSONObject day = days.getJSONObject(date);
      JSONObject meals = day.getJSONObject("meals");
      for (String meal : new String[] {"breakfast", "lunch", "dinner", "snack"}) {
        // Each of the four meals must be present as a JSON boolean, so a missing meal or the
        // string "true" is rejected.
        if (!(meals.opt(meal) instanceof Boolean)) {
          throw new IllegalArgumentException("meal");
        }
      }
      for (String water : new String[] {"water", "waterGoal"}) {
        Object value = day.get(water);
        // water and waterGoal must both be numbers from 0 to 100000 inclusive.
        if (!(value instanceof Number)
            || ((Number) value).doubleValue() < 0
            || ((Number) value).doubleValue() > 100000) {
          throw new IllegalArgumentException("water");
        }
      }
    }
    // commit writes synchronously and returns false on failure, which is turned into an exception.
    if (!context.getSharedPreferences("balance-progress118", Context.MODE_PRIVATE)
        .edit()
        .putString("summary", data.toString())
        .commit()) {
      throw new IllegalStateException("storage");
    }
  }

  static boolean shouldSkip(Context context, String slot, long firesAt) {
    try {
      String summary = context.getSharedPreferences("balance-progress118", Context.MODE_PRIVATE)
          .getString("summary", "");
      return shouldSkip(new JSONObject(summary), slot, day(firesAt));
    } catch (Exception ignored) {
      // Any failure, including an empty stored string that cannot be parsed, lets the reminder
      // fire.
      return false;
    }
  }

  static boolean shouldSkip(JSONObject data, String slot, String day) throws Exception {
    JSONObject info = data.getJSONObject("days").optJSONObject(day);
    if (info == null) return false;
    // Slots starting with "water" are skipped only once a positive goal is met. For example, water
    // 2000 with goal 2000 skips, 1500 with 2000 does not, and a goal of 0 never skips.
    if (slot.startsWith("water")) {
      double goal = info.optDouble("waterGoal", 0);
      return goal > 0 && info.optDouble("water", 0) >= goal;
    }
    // Any other slot is looked up as a meal key; an unknown slot gives false.
    return info.getJSONObject("meals").optBoolean(slot, false);
  }

  static String day(long millis) {
    // Uses the device's default time zone and calendar, so the same instant can map to different
    // days on different devices.
    Calendar calendar = Calendar.getInstance();
    calendar.setTimeInMillis(millis);
    // Calendar months start at zero, hence the +1 to produce the yyyy-MM-dd keys that sync
    // accepts.
    return String.format(Locale.ROOT, "%04d-%02d-%02d",
        calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1,
        calendar.get(Calendar.DAY_OF_MONTH));
  }
}
