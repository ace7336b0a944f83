/*
 * Checks Health Connect activity reading through the page's healthRequest bridge, whose replies
 * arrive as balance:health events, along with the background sync job and the
 * permissions-rationale screen. The main test seeds step, calorie and distance records at chosen
 * instants around today and five days back. It then connects by granting permissions, reads today
 * and a past day, and runs HealthSyncJob until it reports jobFinished. The snapshot that job
 * leaves is read through status, and disconnect is checked last. Smaller tests cover a missing
 * Health Connect, the day window in HealthDay, and a second connect made while the first is still
 * waiting for permissions.
 */
package ru.ralvevio.diary;

import android.app.Activity;
import android.app.Application;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Intent;
import android.health.connect.HealthConnectManager;
import android.health.connect.datatypes.ActiveCaloriesBurnedRecord;
import android.health.connect.datatypes.DistanceRecord;
import android.health.connect.datatypes.StepsRecord;
import android.os.Looper;
import android.view.View;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowJobService;

import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Job 11: Health Connect activity through the page's healthRequest, the background job and the rationale screen. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Page.RecordingWebView.class)
public class HealthTest {
    /**
     * The application under test. Health Connect records are seeded through its
     * HealthConnectManager and permissions are granted on it.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    private static JSONObject ask(Page page, String id, String action, String json) throws Exception {
        page.bridge.healthRequest(id, action, json);
        return answer(page, id);
    }

    private static JSONObject answer(Page page, String id) throws Exception {
        JSONObject event = page.last("balance:health");
        assertEquals(id, event.getString("id"));
        return event.getJSONObject("result");
    }

    /**
     * The shadow attached to the HealthConnectManager, through which tests add records.
     */
    private HealthConnectStandIn healthConnect() {
        return Shadow.extract(app.getSystemService(HealthConnectManager.class));
    }

    /**
     * Grants the permissions on the application, then answers the activity's last permission
     * request. The grant results passed are empty, so the outcome checked afterwards rests on what
     * was granted on the application.
     */
    private void answerPermissions(Page page, String... granted) {
        shadowOf(app).grantPermissions(granted);
        ShadowActivity.PermissionsRequest asked = shadowOf(page.activity).getLastRequestedPermission();
        page.activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[0]);
    }

    @Test public void withoutHealthConnectStatusIsUnavailable() throws Exception {
        // Without the Health Connect shadows, status reports unavailable.
        assertEquals("unavailable", ask(Page.open(), "s1", "status", "{}").getString("status"));
    }

    @Test @Config(shadows = {HealthConnectStandIn.class, HealthConnectStandIn.Service.class, CountingJobs.class})
    public void connectReadDisconnectAndBackgroundJob() throws Exception {
        ZoneId zone = ZoneId.systemDefault();
        Instant now = Instant.now();
        Instant midnight = LocalDate.now(zone).atStartOfDay(zone).toInstant();
        // Halfway between midnight and now, so the record falls inside today's window whatever
        // time the test runs.
        Instant midday = midnight.plus(Duration.between(midnight, now).dividedBy(2));
        HealthConnectStandIn health = healthConnect();
        // Today's steps should be 1000 at midnight plus 500 at midday, 1500 in all. The 7000 one
        // millisecond before midnight and the 9000 ten minutes after now fall outside the window.
        health.add(StepsRecord.STEPS_COUNT_TOTAL, midnight, 1000, "com.watch");
        health.add(StepsRecord.STEPS_COUNT_TOTAL, midday, 500, "com.phone");
        health.add(StepsRecord.STEPS_COUNT_TOTAL, midnight.minusMillis(1), 7000, "com.old");
        health.add(StepsRecord.STEPS_COUNT_TOTAL, now.plusSeconds(600), 9000, "com.later");
        health.add(ActiveCaloriesBurnedRecord.ACTIVE_CALORIES_TOTAL, midday, 120000, "com.watch");
        health.add(DistanceRecord.DISTANCE_TOTAL, midday, 1500, "com.phone");
        LocalDate fiveBack = LocalDate.now(zone).minusDays(5);
        Instant fiveBackStart = fiveBack.atStartOfDay(zone).toInstant();
        health.add(StepsRecord.STEPS_COUNT_TOTAL, fiveBackStart.plusSeconds(3600), 3000, "com.watch");
        // Five days back, the 3000 an hour into the day counts. The 4000 at the start of the next
        // day does not, so the day's end is excluded.
        health.add(StepsRecord.STEPS_COUNT_TOTAL, fiveBack.plusDays(1).atStartOfDay(zone).toInstant(), 4000, "com.watch");

        Page page = Page.open();
        page.bridge.healthRequest("c1", "connect", "{}");
        page.settle();
        ShadowActivity.PermissionsRequest asked = shadowOf(page.activity).getLastRequestedPermission();
        // Connect asks for exactly HealthSync.DATA_PERMISSIONS under request code 84. Until that
        // is answered, status is permission_required.
        assertEquals(84, asked.requestCode);
        assertEquals(HealthSync.DATA_PERMISSIONS, new HashSet<>(Arrays.asList(asked.requestedPermissions)));
        assertEquals("permission_required", ask(page, "s1", "status", "{}").getString("status"));

        answerPermissions(page, HealthSync.READ_STEPS, HealthSync.READ_CALORIES, HealthSync.READ_DISTANCE);
        JSONObject today = answer(page, "c1");
        assertEquals("connected", today.getString("status"));
        assertEquals(LocalDate.now(zone).toString(), today.getString("date"));
        assertEquals(1500, today.getLong("steps"));
        // The calorie record stored as 120000 reads back as 120.
        assertEquals(120.0, today.getDouble("activeCalories"), 1e-9);
        assertEquals(1500.0, today.getDouble("distanceMeters"), 1e-9);
        String sources = today.getJSONArray("sources").toString();
        // The serialised array ["com.watch","com.phone"] is exactly 25 characters. With both names
        // present, no source from the excluded records can be listed.
        assertTrue(sources, sources.length() == 25 && sources.contains("\"com.watch\"") && sources.contains("\"com.phone\""));

        JSONObject past = ask(page, "r1", "read", "{\"date\":\"" + fiveBack + "\"}");
        assertEquals(3000, past.getLong("steps"));
        // No calories were recorded five days back, so activeCalories is null, not zero.
        assertTrue(past.isNull("activeCalories"));
        assertEquals(fiveBack.toString(), past.getString("date"));
        JSONObject old = ask(page, "r2", "read", "{\"date\":\"" + LocalDate.now(zone).minusDays(31) + "\"}");
        // A date 31 days back is outside the readable range.
        assertEquals("invalid_date", old.getString("code"));

        // The hourly job reads today in the background and leaves its snapshot for the page.
        health.add(StepsRecord.STEPS_COUNT_TOTAL, midday, 250, "com.phone");
        // Another 250 steps at midday, plus the background permission, give the job 1750 to find.
        shadowOf(app).grantPermissions(HealthSync.READ_BACKGROUND);
        HealthSyncJob job = Robolectric.setupService(HealthSyncJob.class);
        assertTrue(job.onStartJob(new JobParameters(null, null, HealthSync.JOB_ID, null, null, null, 0,
                false, false, false, null, null, null)));
        // The job works off the main thread. The loop waits up to 400 × 25 ms, ten seconds, for
        // jobFinished, idling the main looper each pass so work posted there can run.
        for (int wait = 0; wait < 400 && CountingJobs.finished == 0; wait++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Running 30 more seconds of main-looper time lets anything still posted settle before the
        // count is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertEquals(1, CountingJobs.finished);
        // The job's snapshot, read back through status, holds today's steps including the extra
        // 250.
        assertEquals(1750, ask(page, "s2", "status", "{}").getJSONObject("lastSnapshot").getLong("steps"));

        // After disconnect, read reports disabled with a message instead of data.
        assertEquals("disabled", ask(page, "d1", "disconnect", "{}").getString("status"));
        JSONObject after = ask(page, "r3", "read", "{}");
        assertEquals("disabled", after.getString("status"));
        assertEquals("Подключите Health Connect для чтения данных.", after.getString("message"));
    }

    @Test public void rationaleStartsFromItsIntent() {
        // The rationale action, limited to this package, must resolve to HealthRationaleActivity.
        Intent intent = new Intent("androidx.health.ACTION_SHOW_PERMISSIONS_RATIONALE").setPackage(app.getPackageName());
        String name = app.getPackageManager().resolveActivity(intent, 0).activityInfo.name;
        assertEquals(HealthRationaleActivity.class.getName(), name);
        Activity screen = Robolectric.buildActivity(HealthRationaleActivity.class, intent).setup().get();
        ArrayList<View> found = new ArrayList<>();
        // The screen shows the explanation text exactly once.
        screen.getWindow().getDecorView().findViewsWithText(found, "читает из Health Connect шаги", View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, found.size());
    }

    @Test public void healthDayRange() {
        ZoneId berlin = ZoneId.of("Europe/Berlin");
        Instant now = Instant.parse("2026-04-10T12:00:00Z");
        HealthDay dst = HealthDay.parse("2026-03-29", berlin, now);
        // On the Berlin spring-forward day the window lasts 23 hours and starts at 23:00 UTC the
        // evening before, since Berlin is one hour ahead of UTC before the switch.
        assertEquals(Duration.ofHours(23), Duration.between(dst.start, dst.end));
        assertEquals(Instant.parse("2026-03-28T23:00:00Z"), dst.start);
        // An empty date means today: it starts at local midnight, 22:00 UTC under summer time, and
        // ends at now, not at the next midnight.
        HealthDay today = HealthDay.parse("", berlin, now);
        assertEquals(Instant.parse("2026-04-09T22:00:00Z"), today.start);
        assertEquals(now, today.end);
        assertEquals(LocalDate.parse("2026-03-12"), HealthDay.parse("2026-03-12", berlin, now).date);
        // Accepted days run from 29 days before now's day up to that day. The day before that
        // range, the day after now, and an unpadded month all throw.
        for (String bad : new String[] {"2026-03-11", "2026-04-11", "2026-4-01"})
            assertThrows(bad, RuntimeException.class, () -> HealthDay.parse(bad, berlin, now));
    }

    @Test @Config(shadows = {HealthConnectStandIn.class, HealthConnectStandIn.Service.class})
    public void secondConnectIsBusyAndSomePermissionsGivePartial() throws Exception {
        // Each record is one millisecond in the past, so it lies inside today's window.
        healthConnect().add(StepsRecord.STEPS_COUNT_TOTAL, Instant.now().minusMillis(1), 42, "com.watch");
        healthConnect().add(DistanceRecord.DISTANCE_TOTAL, Instant.now().minusMillis(1), 700, "com.phone");
        Page page = Page.open();
        page.bridge.healthRequest("c1", "connect", "{}");
        // While c1 is waiting for permissions, a second connect is refused with busy.
        assertEquals("busy", ask(page, "c2", "connect", "{}").getString("code"));
        answerPermissions(page, HealthSync.READ_STEPS);
        JSONObject read = answer(page, "c1");
        // With only step permission, the read is partial. Distance is null, and only the step
        // record's source is listed.
        assertEquals("partial", read.getString("status"));
        assertEquals(42, read.getLong("steps"));
        assertTrue(read.isNull("distanceMeters"));
        assertEquals("[\"com.watch\"]", read.getJSONArray("sources").toString());
    }

    /** Counts jobFinished calls. */
    @Implements(JobService.class)
    public static class CountingJobs extends ShadowJobService {
        /**
         * Incremented by every jobFinished call. The main test waits on it before checking the
         * job's snapshot.
         */
        static int finished;

        @Implementation @Override protected void jobFinished(JobParameters parameters, boolean reschedule) {
            finished++;
            super.jobFinished(parameters, reschedule);
        }
    }
}
