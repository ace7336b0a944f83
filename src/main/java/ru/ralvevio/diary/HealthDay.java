/*
 * Validates a requested local date and turns it into an instant window for reading health data,
 * plus helpers that turn invalid numbers into null.
 */
package ru.ralvevio.diary;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;

final class HealthDay {
    final LocalDate date; final ZoneId zone; final Instant start; final Instant end;

    private HealthDay(LocalDate date, ZoneId zone, Instant start, Instant end) {
        this.date = date; this.zone = zone; this.start = start; this.end = end;
    }

    static HealthDay parse(String value, ZoneId zone, Instant now) {
        LocalDate today = now.atZone(zone).toLocalDate();
        // Null or empty means today in the given zone; other text must match what
        // LocalDate.toString gives back, or parsing fails or the next check throws.
        LocalDate date = value == null || value.isEmpty() ? today : LocalDate.parse(value);
        if (value != null && !value.isEmpty() && !date.toString().equals(value))
            throw new IllegalArgumentException("Invalid local date");
        if (date.isAfter(today) || date.isBefore(today.minusDays(29L)))
            throw new IllegalArgumentException("Only the last 30 local dates are readable");
        Instant start = date.atStartOfDay(zone).toInstant();
        Instant dayEnd = date.plusDays(1).atStartOfDay(zone).toInstant();
        // Today's window ends at now rather than at the next midnight.
        Instant end = dayEnd.isAfter(now) ? now : dayEnd;
        return new HealthDay(date, zone, start, end);
    }

    static Double validNumber(Double value) {
        return value == null || !Double.isFinite(value) || value < 0 ? null : value;
    }

    static Double kilocalories(double calories) {
        // Calories to kilocalories: divides by 1000, so 250000 becomes 250.
        return validNumber(calories / 1000d);
    }
}
