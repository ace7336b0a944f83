/*
 * Implements HealthSync.Provider on top of the platform HealthConnectManager. Availability and
 * permission checks look at the manager and at the app's granted runtime permissions, and request
 * asks the Activity for the data permissions, adding background reading when asked for and
 * supported. aggregate issues up to three asynchronous aggregation requests for one day, one per
 * granted read permission, and all of them write into one shared Snapshot and source set. A shared
 * counter makes the last request to finish, or the caller if none was issued, deliver the snapshot
 * exactly once through the ReadCallback.
 */
package ru.ralvevio.diary;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.health.connect.AggregateRecordsRequest;
import android.health.connect.AggregateRecordsResponse;
import android.health.connect.HealthConnectException;
import android.health.connect.HealthConnectManager;
import android.health.connect.TimeInstantRangeFilter;
import android.health.connect.datatypes.ActiveCaloriesBurnedRecord;
import android.health.connect.datatypes.DataOrigin;
import android.health.connect.datatypes.DistanceRecord;
import android.health.connect.datatypes.StepsRecord;
import android.health.connect.datatypes.units.Energy;
import android.health.connect.datatypes.units.Length;
import android.os.Build;
import android.os.OutcomeReceiver;
import android.os.ext.SdkExtensions;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicInteger;

final class HealthPlatform implements HealthSync.Provider {
  private final Context context;
  private final Executor executor;
  private final HealthConnectManager manager;

  HealthPlatform(Context context, Executor executor) {
    // Stores the application context rather than the given one, so a provider built from an
    // Activity does not keep that Activity alive.
    this.context = context.getApplicationContext();
    this.executor = executor;
    // Null when the system service is absent; availability and aggregate both check for this.
    this.manager = this.context.getSystemService(HealthConnectManager.class);
  }

  @Override public int availability() {
    // Returns 0 when the service is missing and 2 otherwise, with no state in between.
    return manager == null ? 0 : 2;
  }

  @Override public String packageName() {
    return "com.google.android.healthconnect.controller";
  }

  @Override public boolean backgroundSupported() {
    // Background reading needs extension level 13 or higher for UPSIDE_DOWN_CAKE and a
    // READ_BACKGROUND permission defined on the device; getPermissionInfo throws
    // NameNotFoundException when it is not defined.
    if (SdkExtensions.getExtensionVersion(Build.VERSION_CODES.UPSIDE_DOWN_CAKE) < 13) return false;
    try {
      context.getPackageManager()
          .getPermissionInfo(HealthSync.READ_BACKGROUND, 0);
      return true;
    } catch (PackageManager.NameNotFoundException ignored) {
      return false;
    }
  }

  @Override public void permissions(HealthSync.PermissionCallback callback) {
    // Checks each permission in ALL_PERMISSIONS synchronously, so the callback runs on the calling
    // thread with the granted subset and a null error.
    HashSet<String> granted = new HashSet<>();
    for (String permission : HealthSync.ALL_PERMISSIONS) {
      if (context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) {
        granted.add(permission);
      }
    }
    callback.complete(granted, null);
  }

  @Override public void request(Activity activity, boolean background) {
    // Copies DATA_PERMISSIONS so that adding READ_BACKGROUND does not change the shared set.
    HashSet<String> permissions = new HashSet<>(HealthSync.DATA_PERMISSIONS);
    if (background && backgroundSupported()) {
      permissions.add(HealthSync.READ_BACKGROUND);
    }
    // Results of HealthSync.PERMISSION_REQUEST come back to the Activity, not through
    // activityResult, which always returns false.
    activity.requestPermissions(permissions.toArray(new String[0]),
        HealthSync.PERMISSION_REQUEST);
  }

  @Override public Intent settingsIntent() {
    // Opens the system Health Connect permission screen for this app's package.
    return new Intent("android.health.connect.action.MANAGE_HEALTH_PERMISSIONS")
        .putExtra(Intent.EXTRA_PACKAGE_NAME, context.getPackageName());
  }

  @Override public boolean activityResult(int requestCode, int resultCode, Intent data) {
    return false;
  }

  @Override public void aggregate(
      HealthDay day, Set<String> granted, HealthSync.ReadCallback callback) {
    if (manager == null) {
      // Reports failure through the callback instead of throwing, so callers handle only one error
      // path.
      callback.complete(null, new IllegalStateException("unavailable"));
      return;
    }
    TimeInstantRangeFilter timeRange = new TimeInstantRangeFilter.Builder()
        .setStartTime(day.start)
        .setEndTime(day.end)
        .build();
    HealthSync.Snapshot snapshot = new HealthSync.Snapshot();
    // Starts at one so completion waits until every request has been issued.
    AtomicInteger remaining = new AtomicInteger(1);
    // Synchronized because the result callbacks run on the supplied executor and may add origins
    // from different threads.
    Set<String> sources = Collections.synchronizedSet(new HashSet<>());
    if (granted.contains(HealthSync.READ_STEPS)) {
      // Incremented before the request is issued, so a fast callback cannot bring the count to
      // zero early. Example: with steps and distance granted the count goes 1, 2, 3, the closing
      // decrement leaves 2, and whichever callback finishes second reaches 0 and completes.
      remaining.incrementAndGet();
      AggregateRecordsRequest<Long> request = new AggregateRecordsRequest.Builder<Long>(timeRange)
          .addAggregationType(StepsRecord.STEPS_COUNT_TOTAL)
          .build();
      manager.aggregate(request, executor,
          new OutcomeReceiver<AggregateRecordsResponse<Long>, HealthConnectException>() {
            @Override public void onResult(AggregateRecordsResponse<Long> response) {
              Long steps = response.get(StepsRecord.STEPS_COUNT_TOTAL);
              // A missing or negative total is stored as null instead of a count.
              snapshot.steps = steps == null || steps < 0 ? null : steps;
              collect(sources, response.getDataOrigins(StepsRecord.STEPS_COUNT_TOTAL));
              finish();
            }

            @Override public void onError(HealthConnectException failure) {
              // The error is stored on the snapshot rather than passed as the callback's error,
              // and a later error overwrites an earlier one. finish still runs, so the other
              // requests can still complete the read.
              snapshot.failure = failure;
              finish();
            }

            private void finish() {
              if (remaining.decrementAndGet() == 0) complete(snapshot, sources, callback);
            }
          });
    }
    if (granted.contains(HealthSync.READ_CALORIES)) {
      remaining.incrementAndGet();
      AggregateRecordsRequest<Energy> request = new AggregateRecordsRequest.Builder<Energy>(
          timeRange)
          .addAggregationType(ActiveCaloriesBurnedRecord.ACTIVE_CALORIES_TOTAL)
          .build();
      manager.aggregate(request, executor, new OutcomeReceiver<AggregateRecordsResponse<Energy>,
          HealthConnectException>() {
            @Override public void onResult(AggregateRecordsResponse<Energy> response) {
              Energy energy = response.get(ActiveCaloriesBurnedRecord.ACTIVE_CALORIES_TOTAL);
              // Converts calories to the app's kilocalorie value, e.g. 250000 cal becomes 250 kcal.
              snapshot.activeCalories = energy == null
                  ? null : HealthDay.kilocalories(energy.getInCalories());
              collect(sources,
                  response.getDataOrigins(ActiveCaloriesBurnedRecord.ACTIVE_CALORIES_TOTAL));
              finish();
            }

            @Override public void onError(HealthConnectException failure) {
              snapshot.failure = failure;
              finish();
            }

            private void finish() {
              if (remaining.decrementAndGet() == 0) complete(snapshot, sources, callback);
            }
          });
    }
    if (granted.contains(HealthSync.READ_DISTANCE)) {
      remaining.incrementAndGet();
      AggregateRecordsRequest<Length> request = new AggregateRecordsRequest.Builder<Length>(
          timeRange)
          .addAggregationType(DistanceRecord.DISTANCE_TOTAL)
          .build();
      manager.aggregate(request, executor,
          new OutcomeReceiver<AggregateRecordsResponse<Length>, HealthConnectException>() {
            @Override public void onResult(AggregateRecordsResponse<Length> response) {
              Length distance = response.get(DistanceRecord.DISTANCE_TOTAL);
              // The meter value goes through HealthDay.validNumber before it is stored.
              snapshot.distanceMeters = distance == null ? null
                  : HealthDay.validNumber(distance.getInMeters());
              collect(sources, response.getDataOrigins(DistanceRecord.DISTANCE_TOTAL));
              finish();
            }

            @Override public void onError(HealthConnectException failure) {
              snapshot.failure = failure;
              finish();
            }

            private void finish() {
              if (remaining.decrementAndGet() == 0) complete(snapshot, sources, callback);
            }
          });
    }
    // Drops the initial count of one. If no permission matched, the count reaches 0 here and an
    // empty snapshot is delivered synchronously.
    if (remaining.decrementAndGet() == 0) complete(snapshot, sources, callback);
  }

  private static void collect(
      Set<String> result, Set<DataOrigin> origins) {
    // Null origins add nothing to the result.
    if (origins == null) return;
    for (DataOrigin origin : origins) result.add(origin.getPackageName());
  }

  private static void complete(
      HealthSync.Snapshot snapshot, Set<String> sources, HealthSync.ReadCallback callback) {
    // Copies the collected origin package names into the snapshot just before delivery, once all
    // requests have finished.
    snapshot.sources.addAll(sources);
    callback.complete(snapshot, null);
  }
}
