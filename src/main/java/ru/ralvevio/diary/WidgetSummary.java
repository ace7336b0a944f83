package ru.ralvevio.diary;

import org.json.JSONObject;

import java.time.LocalDate;

/**
 * The day summary the page publishes for the widgets (DESIGN.md "Widget summary"). Calories and
 * meals are in kcal, macros in grams, water in ml.
 */
final class WidgetSummary {
    /**
     * Empty only in empty(); parsed summaries always hold an ISO calendar date.
     */
    final String date;
    final long updatedAt;
    final long calories;
    final long calorieGoal;
    final long protein;
    final long fat;
    final long carbs;
    final boolean macrosPartial;
    final long water;
    final long waterGoal;
    /** breakfast, lunch, dinner, snack, in the widgets' meal order. */
    final long[] meals;

    private WidgetSummary(String date, long updatedAt, long calories, long calorieGoal, long protein,
                          long fat, long carbs, boolean macrosPartial, long water, long waterGoal,
                          long[] meals) {
        this.date = date;
        this.updatedAt = updatedAt;
        this.calories = calories;
        this.calorieGoal = calorieGoal;
        this.protein = protein;
        this.fat = fat;
        this.carbs = carbs;
        this.macrosPartial = macrosPartial;
        this.water = water;
        this.waterGoal = waterGoal;
        this.meals = meals;
    }

    /** A summary with no date and nothing eaten, shown before the page has published one. */
    static WidgetSummary empty() {
        return new WidgetSummary("", 0, 0, 0, 0, 0, 0, false, 0, 0, new long[4]);
    }

    /**
     * Returns null unless the text is a version 1 summary with a calendar date and non-negative
     * numbers.
     */
    static WidgetSummary parse(String json) {
        if (json == null) return null;
        try {
            JSONObject value = new JSONObject(json);
            if (value.getInt("version") != 1) return null;
            String date = value.getString("date");
            // Only validates: impossible dates such as 2026-02-30 throw, so date always compares
            // cleanly with a yyyy-MM-dd key.
            LocalDate.parse(date);
            JSONObject meals = value.getJSONObject("meals");
            String[] names = { "breakfast", "lunch", "dinner", "snack" };
            long[] kcal = new long[names.length];
            for (int index = 0; index < names.length; index++) kcal[index] = amount(meals, names[index]);
            return new WidgetSummary(date, amount(value, "updatedAt"), amount(value, "calories"),
                    amount(value, "calorieGoal"), amount(value, "protein"), amount(value, "fat"),
                    amount(value, "carbs"), value.getBoolean("macrosPartial"), amount(value, "water"),
                    amount(value, "waterGoal"), kcal);
        } catch (Exception invalid) {
            return null;
        }
    }

    private static long amount(JSONObject value, String name) throws Exception {
        double number = value.getDouble(name);
        // !(number >= 0) also rejects NaN, which a plain number < 0 check would let through.
        if (!(number >= 0) || Double.isInfinite(number)) throw new IllegalArgumentException(name);
        // Fractions round half up, e.g. 12.5 becomes 13 and 12.4 becomes 12.
        return Math.round(number);
    }

    /** Share of the calorie goal eaten on dateKey, 0..100. */
    int caloriesPercent(String dateKey) {
        return percent(dateKey, calories, calorieGoal);
    }

    /** Share of the water goal drunk on dateKey, 0..100. */
    int waterPercent(String dateKey) {
        return percent(dateKey, water, waterGoal);
    }

    private int percent(String dateKey, long amount, long goal) {
        // Another day's summary or a goal of zero yields 0.
        if (!date.equals(dateKey) || goal <= 0) return 0;
        // Integer division rounds down and the result is capped: 1999 of 2000 gives 99, 2500 of
        // 2000 gives 100.
        return (int) Math.min(100, amount * 100 / goal);
    }
}
