/*
 * Home-screen widget provider that shows four meal buttons, plus a total and freshness line on
 * larger sizes. Each update reads the stored summary once and wraps it in a WidgetPresentation for
 * today's local date, the current time and the system zone. It hands render to
 * WidgetStore.responsive as a callback taking a width and height. render maps those to a Size,
 * picks a layout and fills texts, spoken descriptions and click intents. Updates and enable or
 * disable events also call WidgetStore.scheduleMidnight.
 */
package ru.ralvevio.diary;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.os.Bundle;
import android.widget.RemoteViews;

import java.time.LocalDate;
import java.time.ZoneId;

public final class BalanceMealsWidget extends AppWidgetProvider {
    static void update(Context context, AppWidgetManager manager, int widgetId) {
        WidgetPresentation presentation = new WidgetPresentation(
                WidgetStore.read(context), LocalDate.now().toString(), System.currentTimeMillis(),
                ZoneId.systemDefault());
        RemoteViews views = WidgetStore.responsive(manager, widgetId, (width, height) -> render(context, widgetId, presentation,
                width, height), 180, 220);
        // A failed update is dropped so that onUpdate still reaches the remaining widget ids and
        // its scheduleMidnight call.
        try { manager.updateAppWidget(widgetId, views); }
        catch (RuntimeException ignored) { }
    }

    private static RemoteViews render(Context context, int widgetId, WidgetPresentation presentation, int width, int height) {
        WidgetPresentation.Size size = WidgetPresentation.mealsSize(width, height,
                context.getResources().getConfiguration().fontScale);
        // Any size not named here falls back to the default widget_meals layout; MINI, for
        // example, gets widget_meals_mini.
        int mealsId = size == WidgetPresentation.Size.MINI ? R.layout.widget_meals_mini
                : size == WidgetPresentation.Size.NARROW ? R.layout.widget_meals_narrow
                : size == WidgetPresentation.Size.WIDE ? R.layout.widget_meals_wide
                : size == WidgetPresentation.Size.TALL ? R.layout.widget_meals_tall
                : R.layout.widget_meals;
        RemoteViews views = new RemoteViews(context.getPackageName(), mealsId);
        // The mini layout only shows the meal buttons, so title, total and freshness are set just
        // for larger sizes.
        if (size != WidgetPresentation.Size.MINI) {
            // The wide layout has no title view to resize.
            if (size != WidgetPresentation.Size.WIDE)
                WidgetStore.textSize(context, views, R.id.widget_meals_title, 13);
            WidgetStore.textSize(context, views, R.id.widget_meals_total, 10);
            WidgetStore.textSize(context, views, R.id.widget_meals_freshness, 9);
            views.setTextViewText(R.id.widget_meals_total, presentation.mealTotal);
            views.setTextViewText(R.id.widget_meals_freshness, presentation.freshness);
        }

        // ids, actions and presentation.meals are indexed together, so meals must hold at least
        // four entries whose order matches these buttons.
        int[] ids = new int[] { R.id.widget_breakfast, R.id.widget_lunch, R.id.widget_dinner, R.id.widget_snack };
        String[] actions = new String[] { "meal:breakfast", "meal:lunch", "meal:dinner", "meal:snack" };
        for (int index = 0; index < ids.length; index++) {
            WidgetStore.textSize(context, views, ids[index], size == WidgetPresentation.Size.MINI ? 10 : 12);
            views.setTextViewText(ids[index], presentation.meals[index]);
            // Newlines in the meal text become spaces so the spoken description reads as one
            // phrase, followed by a fixed add-food phrase.
            views.setContentDescription(ids[index], presentation.meals[index].replace('\n', ' ') + ". Добавить еду");
            views.setOnClickPendingIntent(ids[index], WidgetStore.launch(context, widgetId, actions[index]));
        }
        views.setContentDescription(R.id.widget_meals_root, presentation.mealTotal + ". " + presentation.freshness);
        // The root gets the diary action; each meal button keeps its own meal: action set in the
        // loop above.
        views.setOnClickPendingIntent(R.id.widget_meals_root, WidgetStore.launch(context, widgetId, "diary"));
        return views;
    }

    @Override public void onUpdate(Context context, AppWidgetManager manager, int[] ids) {
        for (int id : ids) update(context, manager, id);
        WidgetStore.scheduleMidnight(context);
    }
    @Override public void onAppWidgetOptionsChanged(Context context, AppWidgetManager manager, int id, Bundle options) { update(context, manager, id); }
    @Override public void onEnabled(Context context) { WidgetStore.scheduleMidnight(context); }
    @Override public void onDisabled(Context context) { WidgetStore.scheduleMidnight(context); }
}
