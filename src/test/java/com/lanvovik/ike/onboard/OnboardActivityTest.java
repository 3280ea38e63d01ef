/*
 * Drives the onboarding screen under Robolectric, checking the path from the launch screen to the
 * main screen, the error dialog after a cancelled sign-in, the timed advance of the pager pages
 * and when it stops, and the background colour blend while a page is dragged. The two helpers read
 * views out of the pager adapter's page objects. Tests idle or advance the main looper so that
 * posted and delayed main-thread work runs before each assertion.
 */
package com.lanvovik.ike.onboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvovik.ike.LaunchActivity;
import com.lanvovik.ike.MainActivity;
import com.lanvovik.ike.OnboardActivity;
import com.lanvovik.ike.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import pl.droidsonroids.gif.GifDrawable;

@RunWith(RobolectricTestRunner.class)
public class OnboardActivityTest {

    /**
     * Assumes the pager's adapter is an OnboardPagerAdapter; any other adapter makes this cast
     * throw ClassCastException.
     */
    private static View page(ViewPager pager, int index) {
        return ((OnboardPagerAdapter) pager.getAdapter()).getPage(index).getView();
    }

    /**
     * The cast assumes the id names a TextView inside that page; an id missing from the page gives
     * a NullPointerException.
     */
    private static String text(View page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    @Test
    public void onboardingFromLaunchReachesMainScreen() {
        // setup() runs the lifecycle through resume, and the intent LaunchActivity started is
        // reused so onboarding receives whatever extras launch put on it.
        LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        Intent onboardIntent = shadowOf(launch).getNextStartedActivity();
        OnboardActivity onboard = Robolectric.buildActivity(OnboardActivity.class, onboardIntent)
                .setup().get();
        // Runs pending main-thread tasks so the first page is laid out before isShown() is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();

        View welcome = page((ViewPager) onboard.findViewById(R.id.pager), 0);
        assertTrue(welcome.isShown());
        assertEquals(onboard.getString(R.string.onboard_page_welcome_title), text(welcome, R.id.onboardTitleView));
        assertEquals(onboard.getString(R.string.onboard_page_welcome_body), text(welcome, R.id.onboardBodyView));

        // Tapping the action frame on the first page must start MainActivity and finish
        // onboarding.
        onboard.findViewById(R.id.onboardActionFrame).performClick();
        assertEquals(MainActivity.class.getName(),
                shadowOf(onboard).getNextStartedActivity().getComponent().getClassName());
        assertTrue(onboard.isFinishing());
    }

    @Test
    public void signInNotSignedInShowsErrorAndStays() {
        OnboardActivity onboard = Robolectric.buildActivity(OnboardActivity.class).setup().get();
        onboard.findViewById(R.id.sign_in_button).performClick();
        // Pins request code 1, the code the sign-in request is started with.
        ShadowActivity.IntentForResult request = shadowOf(onboard).getNextStartedActivityForResult();
        assertEquals(1, request.requestCode);

        // A cancelled result with no data is how a user who did not sign in comes back; the screen
        // must show the error dialog and stay open.
        shadowOf(onboard).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        Dialog error = ShadowDialog.getLatestDialog();
        assertTrue(error.isShowing());
        assertEquals(onboard.getString(R.string.dialog_sign_in_error_body),
                ((TextView) error.findViewById(android.R.id.message)).getText().toString());
        assertFalse(onboard.isFinishing());
    }

    @Test
    public void pagesAdvanceOnTheirOwnUntilTheUserDrags() {
        OnboardActivity onboard = Robolectric.buildActivity(OnboardActivity.class).setup().get();
        ViewPager pager = (ViewPager) onboard.findViewById(R.id.pager);

        // Advancing 5000 ms of looper time must move exactly one page, from 0 to 1.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));
        assertEquals(1, pager.getCurrentItem());
        View prioritize = page(pager, 1);
        assertEquals(onboard.getString(R.string.onboard_page_prioritize_title), text(prioritize, R.id.onboardTitleView));
        // Page 1 must show its animation as a GifDrawable in the image view.
        assertTrue(((ImageView) prioritize.findViewById(R.id.onboardGifView)).getDrawable() instanceof GifDrawable);

        // page 1 stays 4500 ms
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4500));
        assertEquals(2, pager.getCurrentItem());

        // A fake drag counts as the user dragging; 20000 ms later the pager is still on page 2, so
        // no timed advance runs while dragging.
        pager.beginFakeDrag();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20000));
        assertEquals(2, pager.getCurrentItem());
    }

    @Test
    public void pagesStopAdvancingOnceTheScreenIsGone() {
        ActivityController<OnboardActivity> controller = Robolectric.buildActivity(OnboardActivity.class).setup();
        ViewPager pager = (ViewPager) controller.get().findViewById(R.id.pager);
        // Clicking the action frame finishes the activity, and destroying it must cancel pending
        // advances: after 5000 ms the pager is still on page 0.
        controller.get().findViewById(R.id.onboardActionFrame).performClick();
        controller.pause().stop().destroy();

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));
        assertEquals(0, pager.getCurrentItem());
    }

    @Test
    public void backgroundBlendsPageColoursWhileDragging() {
        OnboardActivity onboard = Robolectric.buildActivity(OnboardActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ViewPager pager = (ViewPager) onboard.findViewById(R.id.pager);
        View background = onboard.findViewById(R.id.layout_bg);
        int welcome = onboard.getResources().getColor(R.color.onboard_page_welcome_bg_color);
        int prioritize = onboard.getResources().getColor(R.color.onboard_page_prioritize_bg_color);

        pager.beginFakeDrag();
        // offset 0.4: 30% of the next page's colour
        pager.fakeDragBy(-0.4f * pager.getWidth());
        // Only red and blue are compared, each within 1 to allow for rounding of the blended
        // channel.
        int blended = ((ColorDrawable) background.getBackground()).getColor();
        assertEquals((int) (Color.red(prioritize) * .3f + Color.red(welcome) * .7f), Color.red(blended), 1);
        assertEquals((int) (Color.blue(prioritize) * .3f + Color.blue(welcome) * .7f), Color.blue(blended), 1);

        // below a 0.25 offset the current page's colour holds
        pager.fakeDragBy(0.2f * pager.getWidth());
        assertEquals(welcome, ((ColorDrawable) background.getBackground()).getColor());
    }
}
