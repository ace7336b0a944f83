package ru.ralvevio.diary;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.SizeF;
import android.util.TypedValue;
import android.widget.RemoteViews;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BiFunction;

/**
 * Keeps the page's latest summary for the home-screen widgets and holds what both widget
 * providers share: sizing, launch intents and the midnight refresh.
 */
final class WidgetStore {
    private static final String PREFS = "balance-widget";
    static final String EXTRA_ACTION = "balance.launchAction";

    /**
     * Stores a valid summary and redraws every placed widget; invalid text changes nothing.
     */
    static void publish(Context context, String json) {
        // Parsing first keeps an invalid summary from replacing the stored one.
        if (WidgetSummary.parse(json) == null) return;
        // commit writes synchronously, so the redraws below read the new summary.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString("summary", json).commit();
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        for (int id : ids(context, manager, BalanceSummaryWidget.class)) BalanceSummaryWidget.update(context, manager, id);
        for (int id : ids(context, manager, BalanceMealsWidget.class)) BalanceMealsWidget.update(context, manager, id);
        // Re-armed on every publish, which also drops the alarm of a provider whose widgets are
        // gone.
        scheduleMidnight(context);
    }

    /** The stored summary, or an empty one when none was published or it no longer parses. */
    static WidgetSummary read(Context context) {
        WidgetSummary summary = WidgetSummary.parse(
                context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("summary", null));
        return summary == null ? WidgetSummary.empty() : summary;
    }

    /**
     * One rendering per size the launcher reports (API 31+), else one for the portrait size (min
     * width, max height), else one for the defaults.
     */
    static RemoteViews responsive(AppWidgetManager manager, int widgetId,
                                  BiFunction<Integer, Integer, RemoteViews> renderer,
                                  int defaultWidth, int defaultHeight) {
        Bundle options = manager.getAppWidgetOptions(widgetId);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && options != null) {
            // Each reported SizeF gets its own rendering, keyed by that size, and the launcher
            // picks among them.
            ArrayList<SizeF> sizes = options.getParcelableArrayList(AppWidgetManager.OPTION_APPWIDGET_SIZES);
            if (sizes != null && !sizes.isEmpty()) {
                Map<SizeF, RemoteViews> views = new HashMap<>();
                for (SizeF size : sizes)
                    views.put(size, renderer.apply((int) size.getWidth(), (int) size.getHeight()));
                return new RemoteViews(views);
            }
        }
        // Min width with max height is the portrait cell; options missing or reading 0 fall back
        // to the defaults.
        int width = options == null ? 0 : options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
        int height = options == null ? 0 : options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT);
        if (width <= 0 || height <= 0) return renderer.apply(defaultWidth, defaultHeight);
        return renderer.apply(width, height);
    }

    static void textSize(Context context, RemoteViews views, int viewId, int sp) {
        views.setTextViewTextSize(viewId, TypedValue.COMPLEX_UNIT_SP, sp);
    }

    /**
     * Opens MainActivity with the action; the request code differs per widget and action, so no
     * two taps share one PendingIntent.
     */
    static PendingIntent launch(Context context, int widgetId, String action) {
        Intent intent = new Intent(context, MainActivity.class)
                .setAction("ru.ralvevio.diary.LAUNCH." + action)
                .putExtra(EXTRA_ACTION, action)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The action set on the intent also keeps different actions apart for Intent.filterEquals;
        // FLAG_IMMUTABLE is required on API 31+.
        return PendingIntent.getActivity(context, (widgetId + ":" + action).hashCode(), intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    static String actionFrom(Intent intent) {
        // Callers get LauncherAction.normalize's result, not the raw extra.
        return intent == null ? null : validAction(intent.getStringExtra(EXTRA_ACTION));
    }

    static String validAction(String action) {
        return LauncherAction.normalize(action);
    }

    /**
     * Arms the alarm at the next local midnight that sends each provider an update for its placed
     * widgets; a provider with no widget left gets none.
     */
    static void scheduleMidnight(Context context) {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        int[] summaryIds = ids(context, manager, BalanceSummaryWidget.class);
        int[] mealsIds = ids(context, manager, BalanceMealsWidget.class);
        AlarmManager alarms = context.getSystemService(AlarmManager.class);
        // LocalDate.now and atStartOfDay both use the system default zone, so this is the coming
        // local midnight.
        long midnight = LocalDate.now().plusDays(1).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
        PendingIntent summary = refresh(context, 0, BalanceSummaryWidget.class, summaryIds);
        PendingIntent meals = refresh(context, 1, BalanceMealsWidget.class, mealsIds);
        // Cancelling first leaves no pending refresh for a provider with no placed widget.
        alarms.cancel(summary);
        alarms.cancel(meals);
        // A plain set() may be deferred for hours; the window keeps the refresh near midnight.
        if (summaryIds.length > 0) alarms.setWindow(AlarmManager.RTC, midnight, 10 * 60 * 1000L, summary);
        if (mealsIds.length > 0) alarms.setWindow(AlarmManager.RTC, midnight, 10 * 60 * 1000L, meals);
    }

    private static PendingIntent refresh(Context context, int requestCode, Class<?> provider, int[] ids) {
        // Request codes 0 and 1 plus the provider class keep the two refreshes apart;
        // FLAG_UPDATE_CURRENT swaps in the current id list.
        Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                .setClass(context, provider)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
        return PendingIntent.getBroadcast(context, requestCode, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private static int[] ids(Context context, AppWidgetManager manager, Class<?> provider) {
        return manager.getAppWidgetIds(new ComponentName(context, provider));
    }

    private WidgetStore() {}
}
