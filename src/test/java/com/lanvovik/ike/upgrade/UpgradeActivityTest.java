/*
 * Checks that the upgrade screen's list holds one row more than the upgrade_items array and that
 * its button shows the no-price label. It also checks that tapping the button leaves pro disabled
 * in PreferenceStore and starts no activity.
 */
package com.lanvovik.ike.upgrade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.lanvovik.ike.R;
import com.lanvovik.ike.billing.PreferenceStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The upgrade screen lists the pro features; its purchase goes to the store stand-in, which answers
 * unpaid.
 */
@RunWith(RobolectricTestRunner.class)
public class UpgradeActivityTest {

    @Test
    public void listsProFeaturesAndAnUnpaidPurchaseKeepsProOff() {
        // setup() runs the activity through create, start and resume, so its views and adapter
        // exist before they are looked up.
        UpgradeActivity activity = Robolectric.buildActivity(UpgradeActivity.class).setup().get();

        RecyclerView features = (RecyclerView) activity.findViewById(R.id.recView);
        int items = activity.getResources().obtainTypedArray(R.array.upgrade_items).length();
        // One row more than the array holds is expected: with five entries in upgrade_items, the
        // adapter must report six.
        assertEquals(1 + items, features.getAdapter().getItemCount());

        TextView button = (TextView) activity.findViewById(R.id.upgrade_button);
        assertEquals(activity.getString(R.string.upgrade_button_no_price), button.getText().toString());
        button.performClick();

        assertFalse(new PreferenceStore(activity).isProEnabled());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
