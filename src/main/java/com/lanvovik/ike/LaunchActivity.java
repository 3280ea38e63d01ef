/*
 * Routes each launch to the right first screen. On every create it reschedules the reminder alarms
 * of each upcoming timed task from TaskDatabase and lets UpdateAlarmScheduler start an update if
 * one is overdue. Then it opens either OnboardActivity or MainActivity and finishes itself. The
 * first-run flag in PreferenceStore picks the route, and on a first run with no stored lists the
 * default lists are created first.
 */
package com.lanvovik.ike;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.lanvovik.ike.billing.PreferenceStore;
import com.lanvovik.ike.components.alarm.AlarmScheduler;
import com.lanvovik.ike.components.update.UpdateAlarmScheduler;
import com.lanvovik.ike.cache.ListInfo;
import com.lanvovik.ike.cache.ListRepository;
import com.lanvovik.ike.data.stats.Task;
import com.lanvovik.ike.data.stats.TaskDatabase;
import com.lanvovik.ike.data.stats.TimeReminder;

import java.util.List;

public class LaunchActivity extends Activity {

    public static final String ACTIVITY_TAG = LaunchActivity.class.toString();

    private PreferenceStore settings = null;

    /**
     * Reads each task's reminders by task id and hands them, with the due date, to AlarmScheduler;
     * an empty task list schedules nothing.
     */
    private void scheduleAlarms() {
        TaskDatabase taskDatabase = new TaskDatabase(this);
        List<Task> timedTasks = taskDatabase.getUpcomingTimedTasks();
        for (int i = 0; i < timedTasks.size(); i++) {
            Task currentTask = timedTasks.get(i);
            List<TimeReminder> timeReminders = taskDatabase
                    .getTimeRemindersForTask(currentTask.getId());

            AlarmScheduler.scheduleReminders(this, currentTask.getId(),
                    currentTask.getDateDue(), timeReminders);
        }
    }

    private void setOnboardingPending(boolean pending) {
        settings.setFirstRun(pending);
    }

    private boolean needsOnboarding() {
        return settings.isFirstRun();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created first because both the update check and needsOnboarding read it.
        settings = new PreferenceStore(this);

        scheduleAlarms();

        UpdateAlarmScheduler.startUpdateIfOverdue(this, settings);

        if (needsOnboarding()) {
            ListRepository repo = new ListRepository(this);
            List<ListInfo> lists = repo.loadAll();
            // A null result and an empty list both count as no lists, so defaults are added only
            // when nothing is stored.
            if (lists == null || lists.size() == 0) {
                repo.populateDefaults(this, settings);
            }

            // Cleared before the onboard screen starts, so any later launch takes the MainActivity
            // branch whatever happens on that screen.
            setOnboardingPending(false);
            Intent onboardIntent = new Intent(this, OnboardActivity.class);
            startActivity(onboardIntent);
        } else {
            settings.getGoogleSignInId();
            Intent mainIntent = new Intent(this, MainActivity.class);
            startActivity(mainIntent);
        }
        // Runs in both branches, so this screen does not stay behind the one it opened.
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
