/*
 * Runs HealthSync.backgroundRead as a scheduled job on a new single-thread executor and finishes
 * the job on the main thread once the read reports back. The running field ties each completion to
 * its start: stop and destroy clear it, so a late completion neither closes resources a second
 * time nor calls jobFinished.
 */
package ru.ralvevio.diary;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class HealthSyncJob extends JobService {
  private HealthSync sync;
  private ExecutorService executor;
  private JobParameters running;

  @Override public boolean onStartJob(JobParameters parameters) {
    running = parameters;
    executor = Executors.newSingleThreadExecutor();
    sync = new HealthSync(this, executor);
    executor.execute(() -> sync.backgroundRead((result, error) ->
        new Handler(Looper.getMainLooper()).post(() -> {
          // Ignores a completion whose job has already been stopped or replaced.
          if (running != parameters) return;
          running = null;
          sync.close();
          executor.shutdown();
          // Passing false means the finished job is not rescheduled.
          jobFinished(parameters, false);
        })));
    // Returning true tells the system the work continues asynchronously until jobFinished is
    // called.
    return true;
  }

  @Override public boolean onStopJob(JobParameters parameters) {
    running = null;
    if (sync != null) sync.close();
    if (executor != null) executor.shutdownNow();
    // Returning true asks the system to reschedule the interrupted job.
    return true;
  }

  @Override public void onDestroy() {
    running = null;
    if (sync != null) sync.close();
    if (executor != null) executor.shutdownNow();
    super.onDestroy();
  }
}
