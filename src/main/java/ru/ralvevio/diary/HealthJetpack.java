package ru.ralvevio.diary;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import androidx.activity.result.contract.ActivityResultContract;
import androidx.health.connect.client.HealthConnectClient;
import androidx.health.connect.client.HealthConnectFeatures;
import androidx.health.connect.client.PermissionController;
import androidx.health.connect.client.aggregate.AggregateMetric;
import androidx.health.connect.client.aggregate.AggregationResult;
import androidx.health.connect.client.records.ActiveCaloriesBurnedRecord;
import androidx.health.connect.client.records.DistanceRecord;
import androidx.health.connect.client.records.StepsRecord;
import androidx.health.connect.client.records.metadata.DataOrigin;
import androidx.health.connect.client.request.AggregateRequest;
import androidx.health.connect.client.time.TimeRangeFilter;
import androidx.health.connect.client.units.Energy;
import androidx.health.connect.client.units.Length;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;

import kotlin.ResultKt;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.coroutines.intrinsics.IntrinsicsKt;

/**
 * Health Connect implementation of HealthSync.Provider: it reports SDK availability, requests read
 * permissions through an activity result contract, and aggregates steps, active calories and
 * distance over a HealthDay window. Each Health Connect suspend function is invoked from plain
 * Java through call, which supplies a hand-built Continuation and routes the value or error to a
 * callback once. The client is created lazily, and the permission contract is held from request
 * until activityResult consumes it.
 */
final class HealthJetpack implements HealthSync.Provider {
    private final Context context;
    private HealthConnectClient client;
    private ActivityResultContract<Set<String>, Set<String>> permissionContract;

    HealthJetpack(Context context, Executor executor) {
        this.context = context.getApplicationContext();
    }

    /** Returns 2 when available, 1 when a provider update is required, 0 otherwise. */
    @Override public int availability() {
        int status = HealthConnectClient.getSdkStatus(context);
        // Every status other than the two checked here, including unavailable, maps to 0.
        return status == HealthConnectClient.SDK_AVAILABLE ? 2
                : status == HealthConnectClient.SDK_UNAVAILABLE_PROVIDER_UPDATE_REQUIRED ? 1
                : 0;
    }

    /**
     * Synchronized so threads racing on first use share one client.
     */
    private synchronized HealthConnectClient client() {
        if (client == null) client = HealthConnectClient.getOrCreate(context);
        return client;
    }

    @Override public String packageName() { return "com.google.android.apps.healthdata"; }

    @Override public boolean backgroundSupported() {
        // Availability is checked first, so client() and the feature query run only when the SDK
        // reports available.
        return availability() == 2 && client().getFeatures()
                .getFeatureStatus(HealthConnectFeatures.FEATURE_READ_HEALTH_DATA_IN_BACKGROUND)
                == HealthConnectFeatures.FEATURE_STATUS_AVAILABLE;
    }

    @Override public void permissions(HealthSync.PermissionCallback callback) {
        call(continuation -> client().getPermissionController().getGrantedPermissions(continuation), callback::complete);
    }

    @Override public void request(Activity activity, boolean background) {
        // Copied so adding the background permission never changes the shared DATA_PERMISSIONS
        // set.
        Set<String> permissions = new HashSet<>(HealthSync.DATA_PERMISSIONS);
        if (background && backgroundSupported())
            permissions.add(HealthSync.READ_BACKGROUND);
        // A fresh contract is built for each request and kept so activityResult can parse the
        // reply.
        permissionContract = PermissionController.createRequestPermissionResultContract();
        // The activity's result for this request code is expected to be forwarded to
        // activityResult.
        activity.startActivityForResult(permissionContract.createIntent(activity, permissions),
                HealthSync.ACTIVITY_REQUEST);
    }

    /**
     * Consumes only HealthSync.ACTIVITY_REQUEST; the contract is cleared so a stale one is never
     * reused.
     */
    @Override public boolean activityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != HealthSync.ACTIVITY_REQUEST) return false;
        if (permissionContract != null) permissionContract.parseResult(resultCode, data);
        permissionContract = null; return true;
    }

    @Override public Intent settingsIntent() {
        return new Intent(HealthConnectClient.getHealthConnectSettingsAction())
                .setPackage("com.google.android.apps.healthdata");
    }

    @Override public void aggregate(HealthDay day, Set<String> granted, HealthSync.ReadCallback callback) {
        // Only metrics whose read permission was granted are requested, so granting steps alone
        // gives a one-metric request.
        Set<AggregateMetric<?>> metrics = new HashSet<>();
        if (granted.contains(HealthSync.READ_STEPS)) metrics.add(StepsRecord.COUNT_TOTAL);
        if (granted.contains(HealthSync.READ_CALORIES))
            metrics.add(ActiveCaloriesBurnedRecord.ACTIVE_CALORIES_TOTAL);
        if (granted.contains(HealthSync.READ_DISTANCE)) metrics.add(DistanceRecord.DISTANCE_TOTAL);
        // The window runs from the day's start to its end, which is now for today; the empty
        // origin set applies no source filter.
        AggregateRequest request = new AggregateRequest(metrics,
                TimeRangeFilter.between(day.start, day.end), Collections.emptySet());
        // A failure or a missing result completes with a null snapshot; otherwise each granted
        // metric is copied, with absent or invalid values becoming null.
        HealthJetpack.<AggregationResult>call(continuation -> client().aggregate(request, continuation), (result, error) -> {
            if (error != null || result == null) { callback.complete(null, error); return; }
            HealthSync.Snapshot snapshot = new HealthSync.Snapshot();
            if (granted.contains(HealthSync.READ_STEPS)) {
                Long steps = result.get(StepsRecord.COUNT_TOTAL);
                snapshot.steps = steps == null || steps < 0 ? null : steps;
            }
            if (granted.contains(HealthSync.READ_CALORIES)) {
                Energy value = result.get(ActiveCaloriesBurnedRecord.ACTIVE_CALORIES_TOTAL);
                // Energy is read in kilocalories directly; validNumber turns NaN, infinite or
                // negative totals into null.
                snapshot.activeCalories = value == null ? null
                        : HealthDay.validNumber(value.getKilocalories());
            }
            if (granted.contains(HealthSync.READ_DISTANCE)) {
                Length value = result.get(DistanceRecord.DISTANCE_TOTAL);
                snapshot.distanceMeters = value == null ? null
                        : HealthDay.validNumber(value.getMeters());
            }
            // Package names of every app that contributed data are collected as sources.
            for (DataOrigin origin : result.getDataOrigins()) snapshot.sources.add(origin.getPackageName());
            callback.complete(snapshot, null);
        });
    }

    private interface Callback<T> { void complete(T value, Throwable error); }
    private interface SuspendCall<T> { Object invoke(Continuation<? super T> continuation); }

    /** Bridges a suspend call to a callback that is delivered at most once. */
    private static <T> void call(SuspendCall<T> request, Callback<T> callback) {
        // Guards the callback: a direct return, a later resume and a thrown exception all race for
        // this flag, and only the first one reports.
        AtomicBoolean delivered = new AtomicBoolean();
        Continuation<T> continuation = new Continuation<T>() {
            // An empty context has no dispatcher, so the resume runs on whichever thread the
            // library resumes it from.
            @Override public CoroutineContext getContext() { return EmptyCoroutineContext.INSTANCE; }
            @Override public void resumeWith(Object result) {
                if (!delivered.compareAndSet(false, true)) return;
                // throwOnFailure rethrows a failed Kotlin Result, which reaches the callback as
                // the error; otherwise the raw value is cast to T.
                try { ResultKt.throwOnFailure(result); }
                catch (Exception | LinkageError error) { callback.complete(null, error); return; }
                callback.complete((T) result, null);
            }
        };
        try {
            Object result = request.invoke(continuation);
            // A value returned without suspending is delivered at once; COROUTINE_SUSPENDED means
            // the library resumes the continuation later.
            if (result != IntrinsicsKt.getCOROUTINE_SUSPENDED()) continuation.resumeWith(result);
        } catch (Exception | LinkageError error) {
            // An exception thrown before suspending is reported only if nothing was delivered yet.
            if (delivered.compareAndSet(false, true)) callback.complete(null, error);
        }
    }
}
