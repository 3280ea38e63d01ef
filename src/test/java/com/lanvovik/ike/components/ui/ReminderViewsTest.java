/*
 * Checks the texts ReminderViews gives a daily repeating task whose due time passed three hours
 * ago. showDueText must fill the view with the overdue text and return true, and getResetText must
 * name tomorrow as the next reset.
 */
package com.lanvovik.ike.components.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.TextView;

import com.lanvovik.ike.R;
import com.lanvovik.ike.data.stats.Task;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ReminderViewsTest {

    @Test
    public void overdueRepeatingTaskShowsOverdueAndResetsTomorrow() {
        Context context = RuntimeEnvironment.getApplication();
        // Three hours in milliseconds (3 * 60 * 60 * 1000), so the due text reads 3 hours ago.
        long threeHoursAgo = System.currentTimeMillis() - 3 * 60 * 60 * 1000L;
        Task task = new Task.TaskBuilder("Water plants", 0, 1, 0, threeHoursAgo, false)
                .withDateDue(threeHoursAgo).withDueRepeatValue(1).build();
        TextView view = new TextView(context);

        assertTrue(ReminderViews.showDueText(context, view, task, R.drawable.pro_icon_24dp));
        assertEquals("Overdue 3 hours ago", view.getText().toString());
        assertEquals("Resets Tomorrow", ReminderViews.getResetText(context, task).toString());
    }
}
