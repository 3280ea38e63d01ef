/*
 * main runs the single test through JUnitCore, prints each failure's trace to standard error and
 * exits with 0 on success and 1 otherwise. The test asks the package manager for the activity that
 * answers MAIN with LAUNCHER in the app's own package, builds it through its whole setup, then
 * builds the activity it started and walks that screen's views. Both launches run inside one
 * Robolectric environment, so the second one sees the preferences and database the first one left
 * behind.
 */
package com.lanvovik.ike;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app in Robolectric as the launcher does: the manifest's MAIN/LAUNCHER activity, then the
 * screen it opens, whose shown texts are printed; then a second launch, as the next one would be.
 * Run with `mvn -q test-compile exec:java`.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    public static void main(String[] args) {
        // JUnitCore runs the class with its Robolectric runner, so the test works from a plain
        // main method as well as under a test runner.
        Result result = new JUnitCore().run(Launch.class);
        result.getFailures().forEach(f -> System.err.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void launchTwice() throws Exception {
        // The two launches share one test method and so one application state, which is what makes
        // the second one a later launch.
        launch("First launch");
        launch("Next launch");
    }

    private void launch(String title) throws Exception {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(main, 0).get(0);
        Class<? extends Activity> launcher = Class.forName(info.activityInfo.name)
                .asSubclass(Activity.class);
        Activity start = Robolectric.buildActivity(launcher, main).setup().get();
        // The launcher is expected to start another activity at once; this is the intent it
        // started, which is then built as the shown screen.
        Intent next = shadowOf(start).getNextStartedActivity();
        Activity screen = Robolectric.buildActivity(
                Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
                .setup().get();
        // Draining the main looper runs posted work, so texts set after setup are shown when the
        // views are printed.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("== " + title + ": " + screen.getClass().getSimpleName());
        print(screen.getWindow().getDecorView());
    }

    private static void print(View view) {
        int[] at = new int[2];
        // Screen coordinates let the check below spot views laid out left or right of the visible
        // width.
        view.getLocationOnScreen(at);
        // Skips hidden views and those laid out beside the screen, such as a pager's next page.
        if (!view.isShown() || at[0] >= view.getRootView().getWidth() || at[0] + view.getWidth() <= 0) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            // Blank texts are skipped, and newlines are turned into spaces so each text prints on
            // a single line.
            if (text != null && text.toString().trim().length() > 0) {
                System.out.println("  " + text.toString().trim().replace('\n', ' '));
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                // Children are visited depth first, in their order within each group, so texts
                // print in layout order.
                print(group.getChildAt(i));
            }
        }
    }
}
