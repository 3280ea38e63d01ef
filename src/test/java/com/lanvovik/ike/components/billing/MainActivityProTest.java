package com.lanvovik.ike.components.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.support.design.widget.NavigationView;
import android.view.View;

import com.lanvovik.ike.LaunchActivity;
import com.lanvovik.ike.MainActivity;
import com.lanvovik.ike.R;
import com.lanvovik.ike.billing.PreferenceStore;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The main screen of a paid user: the drawer hides its upgrade entry and its header shows the pro
 * badge.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityProTest {

    @After
    public void emptyStore() {
        BillingClient.storePurchases.clear();
    }

    @Test
    public void proHidesTheUpgradeEntry() {
        shadowOf(Robolectric.buildActivity(LaunchActivity.class).setup().get()).getNextStartedActivity();
        // paid: the store holds the purchase, as billing finds it at start (once a process) and
        // stores it
        BillingClient.storePurchases.put("ike_pro", new Purchase("ike_pro", "YOUR_DEVELOPER_PAYLOAD"));
        new PreferenceStore(RuntimeEnvironment.getApplication()).setProEnabled(true);

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        NavigationView nav = (NavigationView) activity.findViewById(R.id.navigation_view);
        assertFalse(nav.getMenu().findItem(R.id.nav_pro).isVisible());
        assertEquals(View.VISIBLE, nav.getHeaderView(0).findViewById(R.id.user_photo_pro).getVisibility());
    }
}
