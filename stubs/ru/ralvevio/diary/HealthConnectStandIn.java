// Stands in for Health Connect, the system's health data service (HealthConnectManager behind the
// "healthconnect" binder), which Robolectric does not publish. With this shadow and its Service in
// @Config(shadows = …), getSystemService(HealthConnectManager.class) gives a manager whose aggregate
// sums the records added to it (steps, active calories, distance) inside the asked time range.
package ru.ralvevio.diary;

import android.health.connect.AggregateRecordsRequest;
import android.health.connect.AggregateRecordsResponse;
import android.health.connect.AggregateResult;
import android.health.connect.HealthConnectException;
import android.health.connect.HealthConnectManager;
import android.health.connect.TimeInstantRangeFilter;
import android.health.connect.datatypes.AggregationType;
import android.health.connect.datatypes.units.Energy;
import android.health.connect.datatypes.units.Length;
import android.os.Binder;
import android.os.IBinder;
import android.os.OutcomeReceiver;
import android.os.ServiceManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowServiceManager;

import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

@Implements(HealthConnectManager.class)
public class HealthConnectStandIn {
    private final List<Object[]> records = new ArrayList<>();

    /** One record: its aggregation type, its time, its value (steps, calories, metres), its origin. */
    public void add(AggregationType<?> type, Instant time, double value, String origin) {
        records.add(new Object[] {type, time, value, origin});
    }

    @Implementation
    protected <T> void aggregate(AggregateRecordsRequest<T> request, Executor executor,
            OutcomeReceiver<AggregateRecordsResponse<T>, HealthConnectException> callback) {
        // This stub accepts only an instant range; a LocalTimeRangeFilter throws
        // ClassCastException here, while Health Connect accepts both.
        TimeInstantRangeFilter range = (TimeInstantRangeFilter) request.getTimeRangeFilter();
        Map<Integer, AggregateResult<?>> results = new HashMap<>();
        for (AggregationType<T> type : request.getAggregationTypes()) {
            double total = 0;
            List<String> origins = new ArrayList<>();
            for (Object[] record : records) {
                Instant time = (Instant) record[1];
                // The request's data-origin filters are ignored in this stub, unlike Health
                // Connect, which aggregates only the asked origins.
                if (record[0] != type || time.isBefore(range.getStartTime())
                        || !time.isBefore(range.getEndTime())) continue;
                total += (Double) record[2];
                if (!origins.contains(record[3])) origins.add((String) record[3]);
            }
            if (origins.isEmpty()) continue;
            Class<T> kind = type.getAggregateResultClass();
            Object value = kind == Long.class ? (Object) Math.round(total)
                    : kind == Energy.class ? Energy.fromCalories(total) : Length.fromMeters(total);
            results.put(type.getAggregationTypeIdentifier(),
                    new AggregateResult<>(value).setDataOrigins(origins));
        }
        AggregateRecordsResponse<T> response = new AggregateRecordsResponse<>(results);
        executor.execute(() -> callback.onResult(response));
    }

    /** Publishes the "healthconnect" binder, so that the system service registry builds the manager. */
    @Implements(ServiceManager.class)
    public static class Service extends ShadowServiceManager {
        @Implementation
        protected static IBinder getService(String name) {
            return "healthconnect".equals(name) ? new Binder() : ShadowServiceManager.getService(name);
        }
    }
}
