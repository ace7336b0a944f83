/*
 * Bridges a web-style request interface to Health Connect: requests arrive with an id, an
 * operation and a JSON payload, and each answer goes to a Listener as a JSON object carrying a
 * shared set of keys. Work is split between a caller-supplied executor and the main thread. A
 * generation ticket read at the start of each request, together with a session id kept in
 * SharedPreferences, lets late callbacks from an older connection be dropped. Permission prompts
 * are tracked as a single pending request, and completing them leads into a read. Successful reads
 * are cached per date, and a periodic JobScheduler job is kept in step with the granted
 * permissions.
 */
package ru.ralvevio.diary;

import android.app.Activity;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

/** Owns Health Connect permissions, the snapshot cache and the background job. */
public final class HealthSync {
    /**
     * Receives the request id and its JSON result; depending on the path it may run on the main
     * thread, an executor thread or the provider's callback thread.
     */
    public interface Listener { void complete(String id, JSONObject result); }
    /**
     * Request code matched by onPermissionResult; any other code is left for other handlers.
     */
    static final int PERMISSION_REQUEST = 84;
    static final int ACTIVITY_REQUEST = 85;
    /**
     * One fixed id is used for scheduling, lookup and cancelling, so at most one periodic sync job
     * exists.
     */
    static final int JOB_ID = 6810;
    static final String READ_STEPS = "android.permission.health.READ_STEPS";
    static final String READ_CALORIES = "android.permission.health.READ_ACTIVE_CALORIES_BURNED";
    static final String READ_DISTANCE = "android.permission.health.READ_DISTANCE";
    static final String READ_BACKGROUND = "android.permission.health.READ_HEALTH_DATA_IN_BACKGROUND";
    /**
     * Granting any one of these allows reads; granting all three is what connectionStatus reports
     * as connected.
     */
    static final Set<String> DATA_PERMISSIONS = Collections.unmodifiableSet(
            new HashSet<>(Arrays.asList(READ_STEPS, READ_CALORIES, READ_DISTANCE)));
    static final String[] ALL_PERMISSIONS = {READ_STEPS, READ_CALORIES, READ_DISTANCE, READ_BACKGROUND};
    /**
     * Keys used in this file: provider, enabled, session, backgroundScheduled and one
     * snapshot.<date> entry per cached day.
     */
    private static final String PREFS = "balance-health-v1";
    /**
     * Static so that every instance in the process serialises its read-modify-write sequences on
     * the same preferences file.
     */
    private static final Object STORAGE_LOCK = new Object();

    private final Context context;
    private final Executor executor;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Tickets are read from this counter when work starts and compared against it later;
     * disconnect and close increment it. It also serves as the lock for the pending-permission
     * fields below.
     */
    private final HealthGeneration generation = new HealthGeneration();
    /**
     * Volatile because callbacks on other threads check it without a lock.
     */
    private volatile boolean closed;
    /**
     * Created lazily under the instance lock in provider(); it stays null if creation failed.
     */
    private Provider provider;
    /**
     * Id of the one pending permission prompt, or null. It is volatile so that onResume can test
     * it without the lock.
     */
    private volatile String permissionRequest;
    private Listener permissionListener;
    private HealthDay permissionDay;
    private int permissionTicket;

    /**
     * A null value means the provider returned nothing for that metric. A non-null failure
     * together with some values is reported as a partial result.
     */
    static final class Snapshot {
        volatile Long steps;
        volatile Double activeCalories;
        volatile Double distanceMeters;
        final Set<String> sources = new HashSet<>();
        volatile Throwable failure;
    }

    interface PermissionCallback { void complete(Set<String> permissions, Throwable error); }
    interface ReadCallback { void complete(Snapshot snapshot, Throwable error); }

    interface Provider {
        int availability();
        String packageName();
        boolean backgroundSupported();
        void request(Activity activity, boolean background);
        boolean activityResult(int requestCode, int resultCode, Intent data);
        void permissions(PermissionCallback callback);
        void aggregate(HealthDay day, Set<String> granted, ReadCallback callback);
        Intent settingsIntent();
    }

    /**
     * The application context is kept, so the object does not hold on to the passed component.
     */
    public HealthSync(Context app, Executor executor) {
        this.context = app.getApplicationContext();
        this.executor = executor;
        migrateProviderSettings();
    }

    private SharedPreferences prefs() {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** Health Connect is the only provider; discard settings stored for any other one. */
    private void migrateProviderSettings() {
        synchronized (STORAGE_LOCK) {
            SharedPreferences settings = prefs();
            String stored = settings.getString("provider", "health-connect");
            // A missing key defaults to health-connect, so only a different stored value triggers
            // the wipe. The wipe leaves sync disabled and the job cancelled.
            if (!"health-connect".equals(stored)) {
                settings.edit().clear().putString("provider", "health-connect")
                        .putBoolean("enabled", false).apply();
                cancelJob();
            }
        }
    }

    /**
     * Returns null when the provider cannot be built. Because the failure is not stored, the next
     * call tries again.
     */
    private Provider provider() {
        synchronized (this) {
            if (provider == null) {
                try {
                    // On Android 14 and later the platform API is used. Older releases load the
                    // library-backed class by reflection, so its absence only yields null.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                        provider = new HealthPlatform(context, executor);
                    } else {
                        Class<?> type = Class.forName("ru.ralvevio.diary.HealthJetpack");
                        provider = (Provider) type.getDeclaredConstructor(Context.class, Executor.class).newInstance(context, executor);
                    }
                } catch (ReflectiveOperationException | LinkageError | RuntimeException error) {
                    return null;
                }
            }
            return provider;
        }
    }

    public void request(Activity activity, String id, String operation, String payload, Listener listener) {
        // Malformed ids and oversized or missing payloads are dropped without calling the listener
        // at all.
        if (closed || id == null || !id.matches("[A-Za-z0-9_-]{1,80}")) return;
        if (payload == null || payload.length() > 4000) return;
        // Read before any thread hop, so a disconnect or close that happens in between makes the
        // queued work return silently.
        final int ticket = generation.get();
        final JSONObject body;
        final HealthDay day;
        try {
            body = new JSONObject(payload);
            // A payload that is not valid JSON also ends up here and is reported as invalid_date.
            day = HealthDay.parse(body.optString("date", ""), ZoneId.systemDefault(), Instant.now());
        } catch (Exception error) {
            listener.complete(id, error("invalid_date", "Выберите дату за последние 30 дней."));
            return;
        }
        if ("disconnect".equals(operation)) {
            // Holding the generation lock while bumping it and clearing the pending prompt stops a
            // queued connect or permission finish from re-registering. The clear also removes the
            // session and every cached snapshot.
            synchronized (generation) {
                generation.incrementAndGet();
                permissionRequest = null;
                permissionListener = null;
                permissionDay = null;
                synchronized (STORAGE_LOCK) { prefs().edit().clear().putBoolean("enabled", false).apply(); }
            }
            cancelJob();
            listener.complete(id, base(day, null, Collections.emptySet(), "disabled",
                    "Синхронизация отключена. Разрешения можно отозвать в Health Connect."));
            return;
        }
        if ("settings".equals(operation) || "install".equals(operation)) {
            // Posted to the main thread so that startActivity runs there. After the screen opens,
            // the current status is sent back to the same listener.
            main.post(() -> {
                if (closed || ticket != generation.get()) return;
                try {
                    Intent intent = "install".equals(operation)
                            ? new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("https://play.google.com/store/apps/details?id=com.google.android.apps.healthdata"))
                            : (provider() == null ? null : provider().settingsIntent());
                    if (intent == null) throw new IllegalStateException("unavailable");
                    activity.startActivity(intent);
                    status(id, day, listener, ticket);
                } catch (RuntimeException error) {
                    listener.complete(id, error("settings_unavailable", "Health Connect недоступен. На Huawei проверьте поддержку сервиса на телефоне."));
                }
            });
            return;
        }
        if (!"status".equals(operation) && !"connect".equals(operation) && !"read".equals(operation)) {
            listener.complete(id, error("invalid_operation", "Неизвестный запрос здоровья."));
            return;
        }
        // Status, connect and read reach the provider on the executor. The ticket is checked again
        // once the task runs.
        execute(() -> {
            if (closed || ticket != generation.get()) return;
            Provider available = provider();
            // Only availability 2 counts as usable; 1 is answered as update_required, and any
            // other value or a null provider as unavailable.
            if (available == null || available.availability() != 2) {
                listener.complete(id, base(day, available, Collections.emptySet(),
                        available != null && available.availability() == 1
                                ? "update_required" : "unavailable",
                        available != null && available.availability() == 1
                                ? "Установите или обновите Health Connect."
                                : "На этом устройстве Health Connect недоступен. Дневник и ручной ввод продолжают работать."));
                return;
            }
            if ("connect".equals(operation)) {
                generation.runIfCurrent(ticket, () -> {
                    if (closed) return;
                    // Only one permission prompt may be pending at a time; a second connect gets
                    // busy rather than replacing the stored listener.
                    if (permissionRequest != null) {
                        listener.complete(id, error("busy", "Завершите текущий запрос разрешений."));
                        return;
                    }
                    permissionRequest = id;
                    permissionDay = day;
                    permissionListener = listener;
                    permissionTicket = ticket;
                    synchronized (STORAGE_LOCK) {
                        SharedPreferences.Editor editor = prefs().edit().putBoolean("enabled", true);
                        // A fresh session is issued when sync was disabled or no session exists.
                        // For example, reconnecting after a disconnect starts a new session, so
                        // callbacks from the old one fail their session check. A repeated connect
                        // while enabled keeps the session.
                        if (!prefs().getBoolean("enabled", false) || prefs().getString("session", "").isEmpty()) {
                            editor.putString("session", UUID.randomUUID().toString());
                        }
                        editor.apply();
                    }
                    main.post(() -> {
                        synchronized (generation) {
                            // Rechecks on the main thread that this prompt is still the pending
                            // one, because a disconnect may have cleared it after the post.
                            if (closed || ticket != generation.get() || !id.equals(permissionRequest)) return;
                            try {
                                // The payload's background flag defaults to true when absent.
                                available.request(activity, body.optBoolean("background", true));
                            } catch (RuntimeException error) {
                                // Clears the pending prompt and answers permission_ui_unavailable;
                                // re-entering the generation lock here is allowed because Java
                                // monitors are reentrant.
                                finishPermission(false);
                            }
                        }
                    });
                });
            } else if ("read".equals(operation)) {
                read(id, day, listener, false, ticket);
            } else {
                status(id, day, listener, ticket);
            }
        });
    }

    private void status(String id, HealthDay day, Listener listener, int ticket) {
        if (closed || ticket != generation.get()) return;
        Provider available = provider();
        if (available == null || available.availability() != 2) {
            listener.complete(id, base(day, available, Collections.emptySet(),
                    available != null && available.availability() == 1
                            ? "update_required" : "unavailable",
                    "Health Connect недоступен или требует обновления."));
            return;
        }
        try {
            available.permissions((granted, error) -> {
                if (closed || ticket != generation.get()) return;
                if (error != null) {
                    listener.complete(id, error("permissions_unavailable", "Не удалось проверить разрешения Health Connect."));
                    return;
                }
                // Each permission check also schedules or cancels the periodic job to match what
                // is currently granted.
                generation.runIfCurrent(ticket, () -> scheduleJob(available, granted));
                JSONObject response = base(day, available, granted,
                        connectionStatus(granted), statusMessage(granted));
                // Attach the cached snapshot for this day, if one exists.
                try {
                    // The cached snapshot is attached only while sync is enabled. A snapshot with
                    // no provider field counts as health-connect.
                    String cached = prefs().getString("snapshot." + day.date, "");
                    if (prefs().getBoolean("enabled", false) && !cached.isEmpty()) {
                        JSONObject snapshot = new JSONObject(cached);
                        if ("health-connect".equals(snapshot.optString("provider", "health-connect"))) {
                            response.put("lastSnapshot", snapshot);
                        }
                    }
                } catch (Exception ignored) { }
                listener.complete(id, response);
            });
        } catch (RuntimeException error) {
            listener.complete(id, error("permissions_unavailable", "Не удалось проверить разрешения Health Connect."));
        }
    }

    /**
     * The background flag adds the requirement that the background-read permission be granted.
     */
    private void read(String id, HealthDay day, Listener listener, boolean background, int ticket) {
        final Provider available = provider();
        if (closed || ticket != generation.get()) return;
        if (!prefs().getBoolean("enabled", false)) {
            listener.complete(id, base(day, available, Collections.emptySet(), "disabled",
                    "Подключите Health Connect для чтения данных."));
            return;
        }
        // Captured once, then compared on every callback, so results from before a reconnect or
        // disconnect are never delivered or cached.
        final String session = prefs().getString("session", "");
        if (available == null || available.availability() != 2) {
            listener.complete(id, base(day, available, Collections.emptySet(), "unavailable",
                    "Health Connect недоступен."));
            return;
        }
        // Guards completion so that the timeout, the provider answer and the error paths deliver a
        // single result between them.
        final AtomicBoolean finished = new AtomicBoolean();
        // Completes at most once, and only while the generation and session are unchanged.
        final Listener completion = (resultId, result) -> {
            if (closed || ticket != generation.get()) return;
            if (!session.equals(prefs().getString("session", ""))) return;
            if (finished.compareAndSet(false, true)) listener.complete(resultId, result);
        };
        // Fails with a timeout if the provider never answers.
        main.postDelayed(() -> completion.complete(id,
                error("timeout", "Health Connect не ответил. Повторите обновление.")), 25000L);
        try {
        available.permissions((granted, error) -> {
            if (closed || ticket != generation.get()) return;
            if (error != null) {
                completion.complete(id, error("permissions_unavailable", "Не удалось проверить разрешения."));
                return;
            }
            generation.runIfCurrent(ticket, () -> scheduleJob(available, granted));
            // For example, steps alone granted passes a foreground read, while a background read
            // with no background permission answers permission_required.
            if (!hasDataPermission(granted) || (background && !granted.contains(READ_BACKGROUND))) {
                completion.complete(id, base(day, available, granted, "permission_required",
                        "Разрешите чтение шагов или активных калорий в Health Connect."));
                return;
            }
            try {
                available.aggregate(day, granted, (snapshot, failure) -> {
                    if (closed || ticket != generation.get()) return;
                    if (!session.equals(prefs().getString("session", "")) || finished.get()) return;
                    if (failure != null || snapshot == null) {
                        completion.complete(id, error("read_failed", "Не удалось прочитать данные Health Connect."));
                        return;
                    }
                    boolean hasValues = snapshot.steps != null || snapshot.activeCalories != null || snapshot.distanceMeters != null;
                    if (snapshot.failure != null && !hasValues) {
                        completion.complete(id, error("read_failed", "Данные недоступны. Проверьте разрешения и синхронизацию приложения часов."));
                        return;
                    }
                    // For example, steps present but a calories failure gives status partial with
                    // the partial-update message; no values and no failure keeps the normal status
                    // with the no-data message.
                    String status = snapshot.failure == null ? connectionStatus(granted) : "partial";
                    String message = hasValues
                            ? (snapshot.failure == null ? "Данные обновлены из Health Connect." : "Обновлена часть данных Health Connect.")
                            : "В Health Connect пока нет данных за эту дату. Включите передачу данных в приложении часов.";
                    JSONObject response = base(day, available, granted, status, message);
                    try {
                        response.put("steps", snapshot.steps == null ? JSONObject.NULL : snapshot.steps)
                                .put("activeCalories", snapshot.activeCalories == null ? JSONObject.NULL : snapshot.activeCalories)
                                .put("distanceMeters", snapshot.distanceMeters == null ? JSONObject.NULL : snapshot.distanceMeters)
                                .put("sources", new JSONArray(snapshot.sources))
                                .put("syncedAt", Instant.now().toString())
                                .put("hasData", hasValues)
                                .put("aggregation", "provider-priority-deduplicated");
                        // Caching happens before delivery. cache repeats the ticket, session and
                        // enabled checks under its locks.
                        cache(day, response, ticket, session);
                    } catch (Exception ignored) {
                        completion.complete(id, error("invalid_response", "Не удалось обработать данные Health Connect."));
                        return;
                    }
                    completion.complete(id, response);
                });
            } catch (RuntimeException readError) {
                completion.complete(id, error("read_failed", "Health Connect временно недоступен."));
            }
        });
        } catch (RuntimeException error) {
            completion.complete(id, error("read_failed", "Health Connect временно недоступен."));
        }
    }

    public void onResume(Listener listener) {
        // Skipped while a permission prompt is pending, so a resume after the prompt does not
        // start a second read alongside the one finishPermission starts.
        if (!closed && prefs().getBoolean("enabled", false) && permissionRequest == null) {
            HealthDay day = HealthDay.parse("", ZoneId.systemDefault(), Instant.now());
            int ticket = generation.get();
            // Reads today for the fixed id resume, using the current ticket.
            execute(() -> read("resume", day, listener, false, ticket));
        }
    }

    public boolean onActivityResult(int request, int result, Intent intent) {
        if (request != ACTIVITY_REQUEST) return false;
        Provider available = provider();
        // Only a result the provider recognises finishes the pending prompt; otherwise false lets
        // other handlers see it.
        if (available != null && available.activityResult(request, result, intent)) {
            finishPermission(true);
            return true;
        }
        return false;
    }

    public boolean onPermissionResult(int request) {
        if (request != PERMISSION_REQUEST) return false;
        // Any result for this code counts as the prompt having been shown; the read that follows
        // checks what was actually granted.
        finishPermission(true);
        return true;
    }

    private void finishPermission(boolean shown) {
        final String id;
        final HealthDay day;
        final Listener listener;
        final int ticket;
        // Taking and clearing the fields under the lock means only one caller gets the pending
        // listener; a second call finds a null id and returns.
        synchronized (generation) {
            id = permissionRequest;
            day = permissionDay;
            listener = permissionListener;
            ticket = permissionTicket;
            permissionRequest = null;
            permissionDay = null;
            permissionListener = null;
        }
        if (id == null || listener == null || closed) return;
        if (!shown) {
            listener.complete(id, error("permission_ui_unavailable", "Не удалось открыть разрешения Health Connect."));
            return;
        }
        // Uses the ticket stored at connect time, so a disconnect during the prompt makes the read
        // drop its result.
        execute(() -> read(id, day, listener, false, ticket));
    }

    private String connectionStatus(Set<String> granted) {
        if (!prefs().getBoolean("enabled", false)) return "disabled";
        if (!hasDataPermission(granted)) return "permission_required";
        // For example, steps and distance granted without calories gives partial; all three gives
        // connected.
        return granted.containsAll(DATA_PERMISSIONS) ? "connected" : "partial";
    }

    private String statusMessage(Set<String> granted) {
        if (!prefs().getBoolean("enabled", false)) return "Синхронизация отключена.";
        if (!hasDataPermission(granted)) return "Нужен доступ к данным Health Connect.";
        return granted.containsAll(DATA_PERMISSIONS)
                ? "Health Connect подключён." : "Разрешена только часть показателей.";
    }

    private static boolean hasDataPermission(Set<String> granted) {
        return granted.contains(READ_STEPS) || granted.contains(READ_CALORIES) || granted.contains(READ_DISTANCE);
    }

    /**
     * Builds the full response template with null metrics and hasData false, so every answer has
     * the same keys; read overwrites the metric fields afterwards. JSON errors from put are
     * ignored.
     */
    private JSONObject base(HealthDay day, Provider available, Set<String> granted, String status, String message) {
        JSONObject result = new JSONObject();
        try {
            result.put("status", status).put("provider", "health-connect")
                    .put("enabled", prefs().getBoolean("enabled", false))
                    .put("available", available != null && available.availability() == 2)
                    .put("providerPackage", available == null ? "" : available.packageName())
                    .put("permissions", new JSONObject()
                            .put("steps", granted.contains(READ_STEPS))
                            .put("activeCalories", granted.contains(READ_CALORIES))
                            .put("distance", granted.contains(READ_DISTANCE))
                            .put("background", granted.contains(READ_BACKGROUND)))
                    .put("backgroundSupported", available != null && available.backgroundSupported())
                    .put("backgroundGranted", granted.contains(READ_BACKGROUND))
                    .put("backgroundScheduled", prefs().getBoolean("backgroundScheduled", false))
                    .put("date", day.date.toString()).put("timezone", day.zone.getId())
                    .put("steps", JSONObject.NULL).put("activeCalories", JSONObject.NULL)
                    .put("distanceMeters", JSONObject.NULL).put("sources", new JSONArray())
                    .put("syncedAt", JSONObject.NULL).put("hasData", false)
                    .put("message", message);
        } catch (Exception ignored) { }
        return result;
    }

    /**
     * Error responses carry today's date, not the date of the request that failed.
     */
    private JSONObject error(String code, String message) {
        JSONObject result = base(HealthDay.parse("", ZoneId.systemDefault(), Instant.now()),
                provider(), Collections.emptySet(), "error", message);
        try { result.put("code", code); } catch (Exception ignored) { }
        return result;
    }

    private void cache(HealthDay day, JSONObject response, int ticket, String session) {
        // Locks are taken in the order generation then STORAGE_LOCK, the same order the disconnect
        // path uses.
        synchronized (generation) {
            synchronized (STORAGE_LOCK) {
                if (closed || ticket != generation.get()
                        || !session.equals(prefs().getString("session", ""))
                        || !prefs().getBoolean("enabled", false)) return;
                SharedPreferences.Editor editor = prefs().edit().putString("snapshot." + day.date, response.toString());
                // Keeps snapshots dated from 29 days ago through today, so 30 days in all; a key
                // whose date suffix does not parse is removed as well.
                LocalDate oldest = LocalDate.now().minusDays(29);
                for (String key : prefs().getAll().keySet()) {
                    if (key.startsWith("snapshot.")) {
                        try {
                            if (LocalDate.parse(key.substring("snapshot.".length())).isBefore(oldest)) editor.remove(key);
                        } catch (RuntimeException error) { editor.remove(key); }
                    }
                }
                editor.apply();
            }
        }
    }

    private void scheduleJob(Provider available, Set<String> granted) {
        // The job is kept only while sync is enabled, background reads are supported, the
        // background permission is granted and at least one data permission is granted; any other
        // state cancels it.
        if (!prefs().getBoolean("enabled", false) || !available.backgroundSupported()
                || !granted.contains(READ_BACKGROUND) || !hasDataPermission(granted)) {
            cancelJob();
            return;
        }
        JobScheduler scheduler = context.getSystemService(JobScheduler.class);
        if (scheduler == null) return;
        try {
            JobInfo pending = scheduler.getPendingJob(JOB_ID);
            // An existing pending job is left as it is. A new one runs hourly with a 15-minute
            // flex window and is persisted.
            if (pending == null) {
                JobInfo job = new JobInfo.Builder(JOB_ID, new ComponentName(context, HealthSyncJob.class))
                        .setPeriodic(60L * 60L * 1000L, 15L * 60L * 1000L)
                        .setPersisted(true)
                        .build();
                int result = scheduler.schedule(job);
                // Records whether scheduling succeeded, so status responses can report
                // backgroundScheduled.
                prefs().edit().putBoolean("backgroundScheduled", result == JobScheduler.RESULT_SUCCESS).apply();
            } else {
                prefs().edit().putBoolean("backgroundScheduled", true).apply();
            }
        } catch (RuntimeException error) {
            prefs().edit().putBoolean("backgroundScheduled", false).apply();
        }
    }

    private void cancelJob() {
        JobScheduler scheduler = context.getSystemService(JobScheduler.class);
        if (scheduler != null) {
            try { scheduler.cancel(JOB_ID); } catch (RuntimeException ignored) { }
        }
        // The flag is cleared even when no scheduler service is available.
        prefs().edit().putBoolean("backgroundScheduled", false).apply();
    }

    /** Reads today's data for the background job; requires the background read permission. */
    public void backgroundRead(Listener listener) {
        HealthDay day = HealthDay.parse("", ZoneId.systemDefault(), Instant.now());
        // Runs on the caller's thread with the current ticket, not through the executor.
        read("background", day, listener, true, generation.get());
    }

    public void close() {
        // Setting closed and bumping the generation together makes queued tasks, posted runnables
        // and provider callbacks return without answering.
        closed = true;
        generation.incrementAndGet();
    }

    /**
     * Work is dropped when the instance is closed or the executor rejects it, and closed is
     * checked again when the task actually runs.
     */
    private void execute(Runnable work) {
        if (closed) return;
        try {
            executor.execute(() -> {
                if (!closed) work.run();
            });
        } catch (RejectedExecutionException ignored) { }
    }
}
