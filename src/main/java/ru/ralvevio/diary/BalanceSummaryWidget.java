/*
 * Home-screen widget provider for the daily summary: calories, remaining amount, macros, water,
 * freshness, and add-food and add-drink buttons. update reads the summary and today's date key
 * once, builds a WidgetPresentation from them, and passes render to WidgetStore.responsive as a
 * width-and-height callback. render chooses one of five layouts from the Size and fills more views
 * as the size grows, from calories and water only on MINI up to separate macros, a water bar and
 * meal buttons on TALL. Updates and enable or disable events also call
 * WidgetStore.scheduleMidnight.
 */
package ru.ralvevio.diary;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.os.Bundle;
import android.widget.RemoteViews;

import java.time.LocalDate;
import java.time.ZoneId;

public final class BalanceSummaryWidget extends AppWidgetProvider {
    static void update(Context context, AppWidgetManager manager, int widgetId) {
        WidgetSummary summary = WidgetStore.read(context);
        // The date key is computed once and shared by the presentation and the percent bars, so
        // both describe the same day even if midnight passes while rendering.
        String dateKey = LocalDate.now().toString();
        WidgetPresentation presentation = new WidgetPresentation(summary, dateKey,
                System.currentTimeMillis(), ZoneId.systemDefault());
        RemoteViews views = WidgetStore.responsive(manager, widgetId, (width, height) -> render(context, widgetId, summary,
                dateKey, presentation, width, height), 250, 216);
        // A failed update is dropped so onUpdate can still update the other ids and schedule the
        // midnight refresh.
        try { manager.updateAppWidget(widgetId, views); }
        catch (RuntimeException ignored) { }
    }

    private static RemoteViews render(Context context, int widgetId, WidgetSummary summary, String dateKey,
                                      WidgetPresentation presentation, int width, int height) {
        WidgetPresentation.Size size = WidgetPresentation.summarySize(width, height,
                context.getResources().getConfiguration().fontScale);
        int summaryId = size == WidgetPresentation.Size.MINI ? R.layout.widget_summary_mini
                : size == WidgetPresentation.Size.WIDE ? R.layout.widget_summary_wide
                : size == WidgetPresentation.Size.EXPANDED ? R.layout.widget_summary_expanded
                : size == WidgetPresentation.Size.TALL ? R.layout.widget_summary_tall
                : R.layout.widget_summary;
        // compact is MINI only; expanded covers EXPANDED and TALL, while WIDE and the default
        // layout are neither.
        boolean compact = size == WidgetPresentation.Size.MINI;
        boolean expanded = size == WidgetPresentation.Size.EXPANDED
                || size == WidgetPresentation.Size.TALL;
        RemoteViews views = new RemoteViews(context.getPackageName(), summaryId);
        // Calories text is 18 on MINI, 24 on EXPANDED or TALL, and 19 on WIDE or the default
        // layout.
        WidgetStore.textSize(context, views, R.id.widget_calories, compact ? 18 : expanded ? 24 : 19);
        WidgetStore.textSize(context, views, R.id.widget_water, compact ? 11 : 12);
        WidgetStore.textSize(context, views, R.id.widget_food, compact ? 11 : 13);
        WidgetStore.textSize(context, views, R.id.widget_drink, compact ? 11 : 13);
        // MINI uses the shorter compact strings for calories and water.
        views.setTextViewText(R.id.widget_calories, compact ? presentation.caloriesCompact : presentation.calories);
        views.setTextViewText(R.id.widget_water, compact ? presentation.waterCompact : presentation.water);
        // The mini layout shows only calories, water and the two action buttons.
        if (!compact) {
            WidgetStore.textSize(context, views, R.id.widget_title, 11);
            WidgetStore.textSize(context, views, R.id.widget_remaining, 11);
            WidgetStore.textSize(context, views, R.id.widget_freshness, 9);
            views.setTextViewText(R.id.widget_remaining, presentation.remaining);
            views.setTextViewText(R.id.widget_freshness, presentation.freshness);
            // caloriesPercent is drawn against a maximum of 100, so the value is treated as a
            // percentage for dateKey.
            views.setProgressBar(R.id.widget_calorie_progress, 100, summary.caloriesPercent(dateKey), false);
            // Expanded layouts give protein, fat and carbs separate captioned fields, each with
            // its own spoken label, and add a water progress bar.
            if (expanded) {
                WidgetStore.textSize(context, views, R.id.widget_calorie_caption, 10);
                int[] captions = { R.id.widget_protein_caption, R.id.widget_fat_caption, R.id.widget_carbs_caption };
                for (int caption : captions) WidgetStore.textSize(context, views, caption, 9);
                int[] macroIds = { R.id.widget_protein, R.id.widget_fat, R.id.widget_carbs };
                for (int macroId : macroIds) WidgetStore.textSize(context, views, macroId, 12);
                views.setTextViewText(R.id.widget_protein, presentation.protein);
                views.setTextViewText(R.id.widget_fat, presentation.fat);
                views.setTextViewText(R.id.widget_carbs, presentation.carbs);
                views.setContentDescription(R.id.widget_protein, "Белки " + presentation.protein);
                views.setContentDescription(R.id.widget_fat, "Жиры " + presentation.fat);
                views.setContentDescription(R.id.widget_carbs, "Углеводы " + presentation.carbs);
                views.setProgressBar(R.id.widget_water_progress, 100, summary.waterPercent(dateKey), false);
                // Only TALL also carries the four meal buttons, filled by mealActions.
                if (size == WidgetPresentation.Size.TALL) {
                    WidgetStore.textSize(context, views, R.id.widget_meal_caption, 10);
                    mealActions(context, views, widgetId, presentation);
                }
            } else {
                // Medium layouts show the macros as a single line.
                WidgetStore.textSize(context, views, R.id.widget_macros, 10);
                views.setTextViewText(R.id.widget_macros, presentation.macros);
            }
        }
        // The descriptions and click intents below are set for every size, including MINI.
        views.setContentDescription(R.id.widget_calories,
                "Съедено " + presentation.calories + ". " + presentation.remaining);
        views.setContentDescription(R.id.widget_water, presentation.water);
        views.setContentDescription(R.id.widget_food, "Добавить еду");
        views.setContentDescription(R.id.widget_drink, "Добавить напиток");
        // The root's description joins every figure into one sentence and inserts a partial-macros
        // notice only when summary.macrosPartial is set.
        views.setContentDescription(R.id.widget_summary_root,
                presentation.calories + ". " + presentation.remaining + ". "
                        + (summary.macrosPartial ? "БЖУ известны частично. " : "") + presentation.macros
                        + ". " + presentation.water + ". " + presentation.freshness);

        views.setOnClickPendingIntent(R.id.widget_summary_root, WidgetStore.launch(context, widgetId, "diary"));
        // Food launches the food action, and the drink button launches the water action.
        views.setOnClickPendingIntent(R.id.widget_food, WidgetStore.launch(context, widgetId, "food"));
        views.setOnClickPendingIntent(R.id.widget_drink, WidgetStore.launch(context, widgetId, "water"));
        return views;
    }

    /**
     * Fills the four meal buttons the same way as the meals widget but always at text size 12;
     * presentation.meals must hold at least four entries, matched by index to ids and actions.
     */
    private static void mealActions(Context context, RemoteViews views, int widgetId,
                                    WidgetPresentation presentation) {
        int[] ids = new int[] { R.id.widget_breakfast, R.id.widget_lunch, R.id.widget_dinner, R.id.widget_snack };
        String[] actions = new String[] { "meal:breakfast", "meal:lunch", "meal:dinner", "meal:snack" };
        for (int index = 0; index < ids.length; index++) {
            WidgetStore.textSize(context, views, ids[index], 12);
            views.setTextViewText(ids[index], presentation.meals[index]);
            views.setContentDescription(ids[index], presentation.meals[index].replace('\n', ' ') + ". Добавить еду");
            views.setOnClickPendingIntent(ids[index], WidgetStore.launch(context, widgetId, actions[index]));
        }
    }

    /**
     * Each id is updated separately before the midnight refresh is scheduled.
     */
    @Override public void onUpdate(Context context, AppWidgetManager manager, int[] ids) {
        for (int id : ids) update(context, manager, id);
        WidgetStore.scheduleMidnight(context);
    }
    /**
     * Resizing re-renders just that widget, since the chosen layout depends on its current width
     * and height.
     */
    @Override public void onAppWidgetOptionsChanged(Context context, AppWidgetManager manager, int id, Bundle options) { update(context, manager, id); }
    @Override public void onEnabled(Context context) { WidgetStore.scheduleMidnight(context); }
    @Override public void onDisabled(Context context) { WidgetStore.scheduleMidnight(context); }
}
