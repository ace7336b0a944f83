/*
 * Drives the complete-backup flow through the page bridge. A folder is chosen through the system
 * tree picker, the page hands over a diary snapshot, and saveNow writes one timestamped JSON file
 * that holds that diary plus the user's own products. The scheduled path is checked by configuring
 * a time and retention and running BackupJob118 directly, then saving again to show that retention
 * trims the oldest backups and leaves other files alone. A second test covers refused snapshots,
 * settings and saves. Replies are read from the last balance:backup118 event the page received.
 */
package ru.ralvevio.diary;

import android.app.Activity;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 7: complete backup to a chosen folder, and the rules it rests on. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Page.RecordingWebView.class, LocalDocumentsProvider.Query.class})
public class BackupTest {
    // A valid version 1 balance-diary export with one day, one entry and its water. It is the
    // accepted snapshot, and with its app name or version swapped it becomes the refused one.
    private static final String DIARY = "{\"app\":\"balance-diary\",\"version\":1,"
            + "\"exportedAt\":\"2026-12-13T20:00:00Z\",\"data\":{\"goals\":{\"calories\":2000,"
            + "\"water\":2000},\"days\":{\"2026-12-13\":{\"entries\":[{\"id\":\"e1\","
            + "\"meal\":\"breakfast\",\"productId\":\"oats\",\"name\":\"Овсяные хлопья\","
            + "\"grams\":60,\"kcal\":211,\"p\":7.4,\"f\":3.7,\"c\":36}],\"water\":750}}}}";
    // The real public Documents directory. The picker is answered with its tree, and the tests
    // list and read the backups straight from it.
    private final File folder =
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);

    /** Sends a backupRequest as the page does and returns the result of its reply. */
    private static JSONObject request(Page page, String action, String json) throws Exception {
        // The action doubles as the request id, so the id echoed in the reply shows that the event
        // answers this very call.
        page.bridge.backupRequest(action, action, json);
        JSONObject event = page.last("balance:backup118");
        assertEquals(action, event.getString("id"));
        return event.getJSONObject("result");
    }

    /** The folder picked in the system's picker, answered with the stand-in's tree. */
    private JSONObject choose(Page page) throws Exception {
        // The folder is registered before the request, so that the tree Uri exists by the time the
        // picker result comes back.
        Uri tree = LocalDocumentsProvider.register(folder);
        page.bridge.backupRequest("chooseFolder", "chooseFolder", "{}");
        // The picker is only launched once the page's queued work has run, so settle must come
        // before the started activity is fetched.
        page.settle();
        Intent picker = shadowOf(page.activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.getAction());
        // The result carries the read, write and persistable grant flags that a tree picker
        // returns, and the chooseFolder reply is only read after it.
        shadowOf(page.activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(tree)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                        | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                        | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION));
        JSONObject event = page.last("balance:backup118");
        assertEquals("chooseFolder", event.getString("id"));
        return event.getJSONObject("result");
    }

    // A TreeSet sorts the timestamped names, so first() is the oldest backup. notes.txt is dropped
    // because it is a foreign file that must survive trimming.
    private TreeSet<String> backups() {
        TreeSet<String> names = new TreeSet<>(Arrays.asList(folder.list()));
        names.remove("notes.txt");
        return names;
    }

    @Test public void backupToChosenFolder() throws Exception {
        Page page = Page.open();
        JSONObject chosen = choose(page);
        assertTrue(chosen.getBoolean("hasFolder"));
        assertEquals(folder.getName(), chosen.getString("folder"));
        assertTrue(request(page, "checkFolder", "{}").getBoolean("folderChecked"));
        // A snapshot has to reach the native side before saveNow can write anything. The refusals
        // test shows a blocked save when the latest snapshot failed.
        assertTrue(request(page, "snapshot", "{\"diary\":" + DIARY + "}").getBoolean("ok"));
        page.bridge.productsRequest("own", "upsert", "{\"name\":\"Домашний хлеб\",\"kcal\":250}");
        JSONObject product = page.last("balance:products").getJSONObject("result")
                .getJSONObject("product");
        // A foreign file written into the backup folder before any save, so later counts and the
        // retention check can prove it is neither counted nor deleted.
        Files.write(new File(folder, "notes.txt").toPath(), "mine".getBytes(StandardCharsets.UTF_8));

        assertTrue(request(page, "saveNow", "{}").getBoolean("ok"));
        assertEquals(1, backups().size());
        String name = backups().first();
        // The name is 'balance-complete-', eight digits, a dash, six digits, a dash and three
        // digits, then '.json'. The millisecond part is what keeps quick successive saves apart.
        assertTrue(name, name.matches("balance-complete-\\d{8}-\\d{6}-\\d{3}\\.json"));
        JSONObject backup = new JSONObject(new String(
                Files.readAllBytes(new File(folder, name).toPath()), StandardCharsets.UTF_8));
        assertEquals("BalanceCompleteBackup", backup.getString("format"));
        // The diary is compared after a parse and re-serialise on both sides, so key order and
        // spacing do not matter. The products array holds only the one own product upserted above.
        assertEquals(new JSONObject(DIARY).toString(), backup.getJSONObject("diary").toString());
        assertEquals(1, backup.getJSONArray("products").length());
        assertEquals(product.toString(), backup.getJSONArray("products").get(0).toString());

        // Retention 3 limits how many backups remain after the later saves.
        JSONObject configured = request(page, "configure",
                "{\"enabled\":true,\"time\":\"21:30\",\"retention\":3}");
        assertTrue(configured.getBoolean("enabled"));
        JobScheduler scheduler = page.activity.getSystemService(JobScheduler.class);
        assertEquals(BackupJob118.class.getName(),
                scheduler.getPendingJob(7418).getService().getClassName());
        // Pending jobs are cancelled before the job runs, so the pending job found afterwards can
        // only be one the run itself scheduled again.
        scheduler.cancelAll();
        BackupJob118 job = Robolectric.buildService(BackupJob118.class).create().get();
        assertTrue(job.onStartJob(new JobParameters(null, null, 7418, null, null, null, 0,
                false, false, false, null, null, null)));
        // The job does its work on a thread named balance-private-backup. Joining it, for up to
        // ten seconds, keeps the count below from racing the write.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if ("balance-private-backup".equals(thread.getName())) thread.join(10_000);
        }
        assertEquals(2, backups().size());
        assertNotNull(scheduler.getPendingJob(7418));

        // Saves three to five push the total to five. The 5 ms sleep keeps the millisecond parts
        // of the file names distinct, so no save lands on an existing name.
        for (int save = 3; save <= 5; save++) {
            Thread.sleep(5);
            assertTrue(request(page, "saveNow", "{}").getBoolean("ok"));
        }
        assertEquals(3, backups().size());
        // With retention 3, five saves leave three files. The oldest left sorts after the first
        // backup's name, so the first one was deleted, while notes.txt is still there.
        assertTrue(backups().first().compareTo(name) > 0);
        assertTrue(new File(folder, "notes.txt").isFile());
    }

    @Test public void refusedSnapshotsSettingsAndSaves() throws Exception {
        Page page = Page.open();
        // A wrong app name and a version of 2 are both refused with the same message.
        for (String diary : new String[] {DIARY.replace("balance-diary", "other-app"),
                DIARY.replace("\"version\":1", "\"version\":2")}) {
            JSONObject refused = request(page, "snapshot", "{\"diary\":" + diary + "}");
            assertFalse(refused.getBoolean("ok"));
            assertEquals("Некорректная копия дневника.", refused.getString("message"));
        }
        // Each of the three option sets is refused, and none of them leaves the job pending.
        for (String options : new String[] {"{\"enabled\":false,\"time\":\"21:00\",\"retention\":5}",
                "{\"enabled\":false,\"time\":\"24:00\",\"retention\":7}",
                "{\"enabled\":true,\"time\":\"21:00\",\"retention\":7}"}) {
            assertFalse(options, request(page, "configure", options).getBoolean("ok"));
        }
        assertNull(page.activity.getSystemService(JobScheduler.class).getPendingJob(7418));

        choose(page);
        request(page, "snapshot", "{\"diary\":" + DIARY + "}");
        // A failure report after a good snapshot blocks saveNow, with the page's own message
        // appended. A new good snapshot then unblocks it.
        request(page, "snapshotFailure", "{\"message\":\"диск заполнен\"}");
        JSONObject blocked = request(page, "saveNow", "{}");
        assertFalse(blocked.getBoolean("ok"));
        assertEquals("Последние изменения не попали в копию: диск заполнен",
                blocked.getString("message"));
        assertTrue(request(page, "snapshot", "{\"diary\":" + DIARY + "}").getBoolean("ok"));
        assertTrue(request(page, "saveNow", "{}").getBoolean("ok"));

        // An import with an empty list still opens a restore and returns a non-empty token. While
        // it is unfinished, saveNow is refused.
        String token = request(page, "importProducts", "{\"products\":[],\"replace\":false}")
                .getString("token");
        assertFalse(token.isEmpty());
        JSONObject pending = request(page, "saveNow", "{}");
        assertFalse(pending.getBoolean("ok"));
        assertEquals("Завершите восстановление перед сохранением копии.",
                pending.getString("message"));
        // Only the one save made between the failure and the import reached the folder.
        assertEquals(1, backups().size());
    }
}
