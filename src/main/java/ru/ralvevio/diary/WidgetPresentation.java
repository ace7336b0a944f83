package ru.ralvevio.diary;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;

/**
 * The texts both widgets show for one summary and day. A summary of another day is shown as an
 * empty day, so the widgets do not carry yesterday's numbers past midnight.
 */
final class WidgetPresentation {
    enum Size { MINI, NARROW, MEDIUM, WIDE, TALL, EXPANDED }

    private static final String[] MEAL_NAMES = { "Завтрак", "Обед", "Ужин", "Перекус" };

    final String calories;
    final String caloriesCompact;
    final String remaining;
    final String water;
    final String waterCompact;
    final String protein;
    final String fat;
    final String carbs;
    final String macros;
    final String freshness;
    final String mealTotal;
    final String[] meals = new String[4];

    WidgetPresentation(WidgetSummary summary, String dateKey, long nowMillis, ZoneId zone) {
        // Only the goals carry over from another day's summary; eaten, drunk, macros and meals
        // show as zero.
        boolean today = summary.date.equals(dateKey);
        long eaten = today ? summary.calories : 0;
        long drunk = today ? summary.water : 0;
        long goal = summary.calorieGoal;
        long waterGoal = summary.waterGoal;
        // With goal 2000 and 1500 eaten this reads "1500 из 2000 ккал"; with no positive goal,
        // just "1500 ккал".
        calories = goal > 0 ? eaten + " из " + goal + " ккал" : eaten + " ккал";
        caloriesCompact = eaten + " ккал";
        // With goal 2000, 1500 eaten shows "Осталось 500 ккал" and 2300 shows "Сверх цели 300
        // ккал"; exactly 2000 shows "Осталось 0 ккал".
        remaining = goal <= 0 ? "Цель не задана"
                : eaten <= goal ? "Осталось " + (goal - eaten) + " ккал"
                : "Сверх цели " + (eaten - goal) + " ккал";
        water = waterGoal > 0 ? "Вода " + drunk + " из " + waterGoal + " мл" : "Вода " + drunk + " мл";
        waterCompact = drunk + " мл";
        protein = (today ? summary.protein : 0) + " г";
        fat = (today ? summary.fat : 0) + " г";
        carbs = (today ? summary.carbs : 0) + " г";
        macros = "Б " + protein + " · Ж " + fat + " · У " + carbs;
        long total = 0;
        // MEAL_NAMES, meals and summary.meals share the breakfast, lunch, dinner, snack order and
        // length four.
        for (int index = 0; index < meals.length; index++) {
            long kcal = today ? summary.meals[index] : 0;
            total += kcal;
            meals[index] = MEAL_NAMES[index] + "\n" + kcal + " ккал";
        }
        mealTotal = "Всего " + total + " ккал";
        // Uses updatedAt even for another day's summary, so it tells when the stale numbers were
        // written.
        freshness = freshness(summary.updatedAt, nowMillis, zone);
    }

    /** "Обновлено в 14:05" today, "вчера в …" yesterday, with the date otherwise. */
    private static String freshness(long updatedAt, long nowMillis, ZoneId zone) {
        if (updatedAt <= 0) return "Нет данных";
        ZonedDateTime updated = Instant.ofEpochMilli(updatedAt).atZone(zone);
        LocalDate now = Instant.ofEpochMilli(nowMillis).atZone(zone).toLocalDate();
        String time = updated.format(DateTimeFormatter.ofPattern("HH:mm"));
        LocalDate day = updated.toLocalDate();
        if (day.equals(now)) return "Обновлено в " + time;
        if (day.equals(now.minusDays(1))) return "Обновлено вчера в " + time;
        return "Обновлено " + updated.format(DateTimeFormatter.ofPattern("dd.MM")) + " в " + time;
    }

    /**
     * Layout for the summary widget from its cell size in dp. A font scale above 1 shrinks the
     * room, since the same texts then take more space.
     */
    static Size summarySize(int width, int height, float fontScale) {
        // A scale below 1 counts as 1, so small fonts never add room; 300 dp at scale 1.5 is
        // treated as 200 dp.
        float scale = Math.max(1f, fontScale);
        float w = width / scale, h = height / scale;
        // Checked before MINI, so a wide low cell such as 300x120 is WIDE, not MINI.
        if (w >= 280 && h < 160) return Size.WIDE;
        if (w < 180 || h < 130) return Size.MINI;
        if (w >= 250 && h >= 300) return Size.TALL;
        if (w >= 250 && h >= 180) return Size.EXPANDED;
        return Size.MEDIUM;
    }

    /** Layout for the meals widget from its cell size in dp, font scale as in summarySize. */
    static Size mealsSize(int width, int height, float fontScale) {
        float scale = Math.max(1f, fontScale);
        float w = width / scale, h = height / scale;
        if (w < 110 || h < 100) return Size.MINI;
        // A short wide cell is WIDE before the NARROW and TALL checks; 260x150 is WIDE.
        if (w >= 250 && h < 180) return Size.WIDE;
        if (w < 170) return Size.NARROW;
        if (h >= 280) return Size.TALL;
        return Size.MEDIUM;
    }
}
