/*
 * Runs a job that calls BackupManager.saveNow on its own thread, swallowing exceptions, then
 * always marks the job finished without retry and calls BackupManager.schedule.
 */
package ru.ralvevio.diary;

import android.app.job.JobParameters;
import android.app.job.JobService;

public final class BackupJob118 extends JobService {
    @Override public boolean onStartJob(JobParameters params) {
        new Thread(() -> {
            try { BackupManager.saveNow(this); } catch (Exception ignored) { } finally {
                jobFinished(params, false); BackupManager.schedule(this);
            }
        }, "balance-private-backup").start(); return true;
    }
    @Override public boolean onStopJob(JobParameters params) { return true; }
}
