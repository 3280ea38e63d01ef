/*
 * Checks that reading a task's time reminders and place reminders returns the reminders' own ids,
 * not the ids of the rows that link them to the task. An unlinked reminder of each kind is
 * inserted first, so the linked reminder's id and its link row's id cannot coincide.
 */
package com.lanvovik.ike.data.stats;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TaskDatabaseTest {

    @Test
    public void remindersOfATaskKeepTheirOwnIds() {
        TaskDatabase db = new TaskDatabase(RuntimeEnvironment.getApplication());
        // one reminder of another task first, so reminder and link ids differ
        db.insertTimeReminder(new TimeReminder.TimeReminderBuilder(5, 0).build());
        TimeReminder time = db.insertTimeReminder(new TimeReminder.TimeReminderBuilder(0, 0).build());
        // No task row 7 is ever inserted, so only the link tables refer to that id.
        db.insertTaskTimeReminder(7, time.getId());
        db.insertLocationReminder(new LocationReminder.LocationReminderBuilder("p1", "Shop", "", "", 1, 2, 0, 0).build());
        LocationReminder place = db.insertLocationReminder(new LocationReminder.LocationReminderBuilder("p2",
                "Home", "", "", 3, 4, 0, 0).build());
        db.insertTaskLocationReminder(7, place.getId());

        assertEquals(time.getId(), db.getTimeRemindersForTask(7).get(0).getId());
        assertEquals(place.getId(), db.getLocationRemindersForTask(7).get(0).getId());
    }
}
