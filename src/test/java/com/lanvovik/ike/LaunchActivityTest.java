/*
 * Checks the first and a later launch of LaunchActivity inside one Robolectric environment. The
 * first launch must start onboarding, finish itself and seed exactly three lists with the default,
 * home and work titles; the second must start the main screen and leave the stored lists as they
 * were. The titles helper turns stored lists into their titles in loadAll order.
 */
package com.lanvovik.ike;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.lanvovik.ike.cache.ListInfo;
import com.lanvovik.ike.cache.ListRepository;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LaunchActivityTest {

    /**
     * Keeps the loadAll order, so the final equality checks order as well as content.
     */
    private static List<String> titles(List<ListInfo> lists) {
        List<String> titles = new ArrayList<>();
        for (ListInfo list : lists) {
            titles.add(list.getTitle());
        }
        return titles;
    }

    @Test
    public void firstRunSeedsListsAndOnboardsThenLaterRunOpensMain() {
        LaunchActivity first = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        assertEquals(OnboardActivity.class.getName(),
                shadowOf(first).getNextStartedActivity().getComponent().getClassName());
        assertTrue(first.isFinishing());
        List<String> seeded = titles(new ListRepository(first).loadAll());
        // Exactly three, so no list is seeded twice.
        assertEquals(3, seeded.size());
        assertTrue(seeded.containsAll(Arrays.asList(first.getString(R.string.list_default),
                first.getString(R.string.list_home), first.getString(R.string.list_work))));

        LaunchActivity next = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        assertEquals(MainActivity.class.getName(),
                shadowOf(next).getNextStartedActivity().getComponent().getClassName());
        // A later launch seeds nothing further and leaves the stored titles in the same order.
        assertEquals(seeded, titles(new ListRepository(next).loadAll()));
    }
}
