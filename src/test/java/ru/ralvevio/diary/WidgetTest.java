package ru.ralvevio.diary;

import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Bundle;
import android.util.SizeF;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RemoteViews;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Page.RecordingWebView.class)
public class WidgetTest {
    /**
     * A fixed day summary with 1250 of 2000 kcal and 1200 of 2000 ml water. Only the date varies.
     */
    static String summary(LocalDate date) {
        return "{\"version\":1,\"date\":\"" + date + "\",\"updatedAt\":1765600000000,\"calories\":1250,"
                + "\"calorieGoal\":2000,\"protein\":52,\"fat\":40,\"carbs\":150,\"macrosPartial\":false,"
                + "\"water\":1200,\"waterGoal\":2000,"
                + "\"meals\":{\"breakfast\":320,\"lunch\":600,\"dinner\":0,\"snack\":330}}";
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test public void pageSummaryRedrawsWidgetsAndWaterButtonOpensWater() {
        Application app = RuntimeEnvironment.getApplication();
        AppWidgetManager manager = AppWidgetManager.getInstance(app);
        ShadowAppWidgetManager widgets = shadowOf(manager);
        int summaryId = widgets.createWidget(BalanceSummaryWidget.class, R.layout.widget_summary);
        int mealsId = widgets.createWidget(BalanceMealsWidget.class, R.layout.widget_meals);
        Page page = Page.open();

        page.bridge.updateWidgetSummary(summary(LocalDate.now()));
        page.settle();
        View view = widgets.getViewFor(summaryId);
        assertEquals("1250 из 2000 ккал", text(view, R.id.widget_calories));
        assertEquals("Осталось 750 ккал", text(view, R.id.widget_remaining));
        assertEquals("Вода 1200 из 2000 мл", text(view, R.id.widget_water));
        assertEquals("52 г", text(view, R.id.widget_protein));
        // 1250 / 2000 is 62.5 %, shown as 62, so the fraction is dropped rather than rounded up;
        // water is 1200 / 2000 = 60.
        assertEquals(62, ((ProgressBar) view.findViewById(R.id.widget_calorie_progress)).getProgress());
        assertEquals(60, ((ProgressBar) view.findViewById(R.id.widget_water_progress)).getProgress());
        View meals = widgets.getViewFor(mealsId);
        assertEquals("Обед\n600 ккал", text(meals, R.id.widget_lunch));
        assertEquals("Всего 1250 ккал", text(meals, R.id.widget_meals_total));

        // A summary dated yesterday counts as nothing today, so every figure falls to 0.
        page.bridge.updateWidgetSummary(summary(LocalDate.now().minusDays(1)));
        page.settle();
        view = widgets.getViewFor(summaryId);
        assertEquals("0 из 2000 ккал", text(view, R.id.widget_calories));
        assertEquals("Вода 0 из 2000 мл", text(view, R.id.widget_water));
        assertEquals(0, ((ProgressBar) view.findViewById(R.id.widget_calorie_progress)).getProgress());
        assertEquals("Обед\n0 ккал", text(widgets.getViewFor(mealsId), R.id.widget_lunch));

        Bundle options = new Bundle();
        // A 110×60 widget gets the small layout: calories without the goal, and no remaining line.
        options.putParcelableArrayList(AppWidgetManager.OPTION_APPWIDGET_SIZES,
                new ArrayList<>(Collections.singletonList(new SizeF(110, 60))));
        manager.updateAppWidgetOptions(summaryId, options);
        view = widgets.getViewFor(summaryId);
        assertEquals("0 ккал", text(view, R.id.widget_calories));
        assertNull(view.findViewById(R.id.widget_remaining));

        view.findViewById(R.id.widget_drink).performClick();
        Intent started = shadowOf(app).getNextStartedActivity();
        // The widget's intent is fed to the running activity as a new intent. The page sees the
        // water action only once it reports launcherReady.
        page.controller.newIntent(started);
        page.bridge.launcherReady();
        assertEquals("water", page.last("balance:launch").optString("action"));
    }

    @Test public void summaryRules() {
        Application app = RuntimeEnvironment.getApplication();
        AppWidgetManager manager = AppWidgetManager.getInstance(app);
        int summaryId = shadowOf(manager).createWidget(BalanceSummaryWidget.class, R.layout.widget_summary);
        String today = LocalDate.now().toString();
        WidgetStore.publish(app, summary(LocalDate.now()));
        // Invalid text, another version, an impossible date or a negative amount change nothing.
        for (String bad : new String[] { "{", summary(LocalDate.now()).replace("\"version\":1", "\"version\":2"),
                summary(LocalDate.now()).replace(today, "2026-02-30"),
                summary(LocalDate.now()).replace("\"calories\":1250", "\"calories\":-5") }) {
            WidgetStore.publish(app, bad);
            // Each rejected summary leaves the last good one in place.
            assertEquals(1250, WidgetStore.read(app).calories);
        }

        WidgetSummary over = WidgetSummary.parse(summary(LocalDate.now()).replace("1250", "2500"));
        // 2500 of 2000 is capped at 100 %. For any day other than the summary's date the percent
        // is 0.
        assertEquals(100, over.caloriesPercent(today));
        assertEquals(0, over.caloriesPercent(LocalDate.now().plusDays(1).toString()));
        // A water goal of 0 gives 0 % rather than a division by zero.
        assertEquals(0, WidgetSummary.parse(summary(LocalDate.now()).replace("\"waterGoal\":2000", "\"waterGoal\":0"))
                .waterPercent(today));

        assertEquals(WidgetPresentation.Size.EXPANDED, WidgetPresentation.summarySize(300, 200, 1f));
        // The same 300×200 size drops to MEDIUM when the third argument is 1.3.
        assertEquals(WidgetPresentation.Size.MEDIUM, WidgetPresentation.summarySize(300, 200, 1.3f));

        // One midnight alarm, for the only kind placed; it reaches the provider, which redraws.
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        assertEquals(1, alarms.getScheduledAlarms().size());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getScheduledAlarms().get(0);
        // The alarm is due at the next local midnight in the system time zone.
        assertEquals(LocalDate.now().plusDays(1).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli(),
                alarm.getTriggerAtMs());
        // Swapping in the mini layout first means the assertion below holds only if the provider
        // redrew.
        manager.updateAppWidget(summaryId, new RemoteViews(app.getPackageName(), R.layout.widget_summary_mini));
        // Robolectric hands an explicit broadcast to every receiver of its action, so it is
        // delivered here to the one it names.
        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(BalanceSummaryWidget.class.getName(), fired.getComponent().getClassName());
        new BalanceSummaryWidget().onReceive(app, fired);
        assertEquals("1250 из 2000 ккал", text(shadowOf(manager).getViewFor(summaryId), R.id.widget_calories));
    }
}
