package ru.ralvevio.diary;

/**
 * Monotonic counter used to discard results from work started before a newer request.
 */
final class HealthGeneration {
    private int value;

    synchronized int get() { return value; }
    synchronized int incrementAndGet() { return ++value; }

    /** Runs a callback only if the observed generation is still current. */
    boolean runIfCurrent(int observed, Runnable action) {
        synchronized (this) {
            if (observed != value) return false;
            action.run();
            return true;
        }
    }
}
