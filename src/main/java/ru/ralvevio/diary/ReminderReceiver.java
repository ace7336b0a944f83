package ru.ralvevio.diary;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * One receiver takes both alarm kinds and, after a reboot, re-arms both schedulers, since alarms
 * do not survive a restart.
 */
public final class ReminderReceiver extends BroadcastReceiver {
  @Override public void onReceive(Context context, Intent intent) {
    String action = intent.getAction();
    if (ReminderScheduler.ACTION_REMIND.equals(action)) ReminderScheduler.onAlarm(context, intent);
    else if (IntakeScheduler.ACTION_INTAKE.equals(action)) IntakeScheduler.onAlarm(context, intent);
    else if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
      ReminderScheduler.restore(context);
      IntakeScheduler.restore(context);
    }
  }
}
