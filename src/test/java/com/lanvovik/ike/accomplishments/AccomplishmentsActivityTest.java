/*
 * Robolectric test that builds the accomplishments screen through its full lifecycle, then checks
 * the toolbar's title and that the action bar shows the up arrow.
 */
package com.lanvovik.ike.accomplishments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;

import com.lanvovik.ike.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AccomplishmentsActivityTest {

    @Test
    public void opensWithItsToolbarAsActionBar() {
        AccomplishmentsActivity activity =
                Robolectric.buildActivity(AccomplishmentsActivity.class).setup().get();

        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        assertEquals(activity.getString(R.string.accomplishments_title), toolbar.getTitle().toString());
        // Masking the display options with DISPLAY_HOME_AS_UP gives a nonzero value only when that
        // flag is set, whatever other flags are on.
        assertNotEquals(0, activity.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
    }
}
