/*
 * Checks that the upgrade screen writes the store's price for the ike_pro item into its upgrade
 * button text. The store details are put into the static maps of BillingClient before the activity
 * is built, because the screen reads them while it is being set up.
 */
package com.lanvovik.ike.components.billing;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import com.lanvovik.ike.R;
import com.lanvovik.ike.upgrade.UpgradeActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The upgrade screen against a store that sells pro (only tests can fill the stand-in store).
 */
@RunWith(RobolectricTestRunner.class)
public class UpgradeActivityStoreTest {

    @After
    public void emptyTheStore() {
        // Both maps are static and last for the whole test process, so they are emptied after each
        // test to keep products and purchases from reaching the next test.
        BillingClient.storeDetails.clear();
        BillingClient.storePurchases.clear();
    }

    @Test
    public void priceOfProShownOnTheButton() {
        BillingClient.storeDetails.put("ike_pro", new SkuDetails("ike_pro", "$1.99"));
        UpgradeActivity activity = Robolectric.buildActivity(UpgradeActivity.class).setup().get();

        TextView button = (TextView) activity.findViewById(R.id.upgrade_button);
        assertEquals(activity.getString(R.string.upgrade_button, "$1.99"), button.getText().toString());
    }
}
