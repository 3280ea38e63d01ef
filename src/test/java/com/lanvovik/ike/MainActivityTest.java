/*
 * setUp runs LaunchActivity once, so every test starts with the three seeded lists and onboarding
 * already begun, and it records the ids of the default list and of the list titled Home. Tests put
 * tasks straight into TaskDatabase, open MainActivity through open(), then act through its tiles,
 * drawer, toolbar menu, dialogs and theme popup, and check the views, the intents the screen
 * starts and the stored lists and preferences. Most actions are followed by idle() or idleFor so
 * posted and delayed work runs before anything is checked. tapUp installs a recording controller
 * for system Up navigation and removes it again afterwards.
 */
package com.lanvovik.ike;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityClient;
import android.app.Dialog;
import android.app.IActivityClientController;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.lanvovik.ike.billing.PreferenceStore;
import com.lanvovik.ike.cache.ListInfo;
import com.lanvovik.ike.cache.ListRepository;
import com.lanvovik.ike.components.DateFormatter;
import com.lanvovik.ike.components.ui.RadialRoundProgressBar;
import com.lanvovik.ike.data.stats.Task;
import com.lanvovik.ike.data.stats.TaskDatabase;
import com.lanvovik.ike.settings.SettingsActivity;
import com.lanvovik.ike.settings.SettingsCategoryActivity;
import com.lanvovik.ike.tasklist.TaskListActivity;
import com.lanvovik.ike.theme.ThemeManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;

/**
 * The main screen as LaunchActivity opens it after the first run: the lists LaunchActivity seeds,
 * tasks put in through TaskDatabase, and each job driven through the screen's own views, menus
 * and dialogs.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The application context that every repository and helper here is built on.
     */
    private Context app;
    private PreferenceStore prefs;
    private ListRepository lists;
    private TaskDatabase tasks;
    /**
     * The default list's id as the preferences hold it after seeding.
     */
    private long defaultList;
    /**
     * Stays 0 if no seeded list is titled Home.
     */
    private long homeList;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // the first launch seeds the default lists (and starts the onboarding)
        shadowOf(Robolectric.buildActivity(LaunchActivity.class).setup().get()).getNextStartedActivity();
        prefs = new PreferenceStore(app);
        lists = new ListRepository(app);
        tasks = new TaskDatabase(app);
        // Read after the seeding launch, so it holds the id of the list that launch made the
        // default.
        defaultList = prefs.getDefaultListId();
        for (ListInfo list : lists.loadAll()) {
            // The Home list is found by its title, since its id is not known before seeding.
            if (list.getTitle().equals("Home")) {
                homeList = list.getId();
            }
        }
    }

    private static void idle() {
        // Runs every message already queued on the main looper, such as work a click posts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private MainActivity open(long listId) {
        Intent intent = new Intent(app, MainActivity.class);
        // With a list id of 0 or below the extra is left out, and the screen opens the default
        // list, whose title the first test checks as My Tasks.
        if (listId > 0) {
            intent.putExtra("com.lanvovik.ike.listid", listId);
        }
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        // Gives the window focus before draining the looper, as a screen really shown to the user
        // would have.
        controller.windowFocusChanged(true);
        idle();
        return controller.get();
    }

    private void addTask(long list, int quadrant, boolean completed, long due) {
        // A due time of 0 stands for no due date, as the day boundary test relies on.
        tasks.insertTaskRow(new Task.TaskBuilder("Task", quadrant, list, 0, 1000L, completed)
                .withDateDue(due).build());
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static int tileColor(MainActivity activity, int id) {
        // Throws ClassCastException if the tile's background is not a plain ColorDrawable.
        return ((ColorDrawable) activity.findViewById(id).getBackground()).getColor();
    }

    /** Opens the drawer and taps the entry with this id, as its row does. */
    private static void tapDrawerItem(MainActivity activity, int itemId) {
        ((DrawerLayout) activity.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
        idle();
        Menu menu = ((NavigationView) activity.findViewById(R.id.navigation_view)).getMenu();
        // performIdentifierAction runs the entry's selection as a tap on its drawer row would.
        menu.performIdentifierAction(itemId, 0);
        idle();
    }

    private static AlertDialog latestDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Fails here with a clear message when no dialog was shown, rather than with a
        // NullPointerException later.
        assertNotNull(dialog);
        return (AlertDialog) dialog;
    }

    private static void press(AlertDialog dialog, int button) {
        // Clicks the dialog's own button, so the dialog's listener runs as for a real tap.
        dialog.getButton(button).performClick();
        idle();
    }

    @Test
    public void showsSeededListsAndTaskCounts() {
        addTask(defaultList, 0, false, 0);
        addTask(defaultList, 0, false, 0);
        // Quadrant 0 of the default list now holds two open tasks and one completed one.
        addTask(defaultList, 0, true, 0);
        // One open task in quadrant 3 gives the default list three open tasks in all.
        addTask(defaultList, 3, false, 0);
        addTask(homeList, 0, false, 0);

        MainActivity activity = open(-1);

        assertEquals("My Tasks", ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle().toString());
        assertEquals("FOCUS", text(activity, R.id.focus_textview));
        assertEquals("BACKBURNER", text(activity, R.id.backburner_textview));
        // Only open tasks are counted, so the three tasks in quadrant 0 show as 2.
        assertEquals("2", text(activity, R.id.ul_task_num));
        // One of three tasks completed gives 33 percent, the fraction truncated.
        assertEquals(33, ((RadialRoundProgressBar) activity.findViewById(R.id.ul_progressBar)).getProgress());
        assertEquals("0", text(activity, R.id.ur_task_num));
        assertEquals("1", text(activity, R.id.lr_task_num));

        Menu menu = ((NavigationView) activity.findViewById(R.id.navigation_view)).getMenu();
        MenuItem first = menu.getItem(0);
        assertEquals("My Tasks", first.getTitle().toString());
        assertTrue(first.isChecked());
        // The drawer badge counts open tasks across all quadrants: 2 in quadrant 0 plus 1 in
        // quadrant 3 gives 3.
        assertEquals("3", ((TextView) ((FrameLayout) first.getActionView()).getChildAt(0)).getText().toString());
        // Each list's drawer entry uses the list id, cast to int, as its item id.
        MenuItem home = menu.findItem((int) homeList);
        assertEquals("Home", home.getTitle().toString());
        assertEquals("1", ((TextView) ((FrameLayout) home.getActionView()).getChildAt(0)).getText().toString());
        // Lists appear in seeding order: My Tasks, Home, then Work.
        assertEquals("Work", menu.getItem(2).getTitle().toString());
    }

    @Test
    public void firstVisitShowsTheOverlayOnce() {
        MainActivity first = open(-1);
        View overlay = first.findViewById(R.id.main_onboard);
        assertEquals(View.VISIBLE, overlay.getVisibility());

        // A single touch down at (1, 1) is enough to dismiss the overlay.
        overlay.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        // Two seconds of looper time let the delayed hiding finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(View.INVISIBLE, overlay.getVisibility());

        // A second screen in the same environment keeps the overlay hidden, so the shown state is
        // stored rather than kept per screen.
        assertEquals(View.INVISIBLE, open(-1).findViewById(R.id.main_onboard).getVisibility());
    }

    @Test
    public void tileTapOpensItsTaskList() {
        MainActivity activity = open(homeList);

        activity.findViewById(R.id.quadrant_lr).performClick();
        // The task list is started after a delay, so three seconds of looper time are run first.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(TaskListActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(homeList, next.getLongExtra("com.lanvovik.ike.listid", -1));
        // The lower right tile is quadrant 3.
        assertEquals(3, next.getIntExtra("com.lanvovik.ike.tasktype", -1));
        // A tile tap opens the list to browse, not to add a task, so addnew must be false.
        assertFalse(next.getBooleanExtra("com.lanvovik.ike.addnew", true));
    }

    @Test
    public void tilesAndAddButtonWorkAgainAfterReturningFromAQuadrant() {
        Intent intent = new Intent(app, MainActivity.class).putExtra("com.lanvovik.ike.listid", homeList);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        controller.get().findViewById(R.id.quadrant_lr).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // Taking the intent here empties the queue, so the check after the restart sees only the
        // second tap.
        assertNotNull(shadowOf(controller.get()).getNextStartedActivity());

        // Runs the screen through a full leave and return, as coming back from the task list does.
        controller.pause().stop().restart().start().resume();
        idle();
        // The add button must be back inside its FrameLayout once the screen returns.
        assertTrue(controller.get().findViewById(R.id.btn_add).getParent() instanceof FrameLayout);
        controller.get().findViewById(R.id.quadrant_ul).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // The upper left tile is quadrant 0, and its tap must start a list again after the return.
        assertEquals(0, shadowOf(controller.get()).getNextStartedActivity().getIntExtra("com.lanvovik.ike.tasktype", -1));
    }

    /**
     * Taps the toolbar's Up arrow and returns the screen that the tap asks the system to go up to
     * (the system, not the app, finishes the screen and opens its parent).
     */
    private static String tapUp(Activity activity) {
        // A deep proxy answers every controller call with a stub value, so nothing reaches a real
        // system service.
        IActivityClientController system = ReflectionHelpers.createDeepProxy(IActivityClientController.class);
        Intent[] up = new Intent[1];
        // The wrapper records the intent of a navigateUpTo call, its second argument, and passes
        // every call on to the stub.
        ActivityClient.setActivityClientController((IActivityClientController) Proxy.newProxyInstance(
                IActivityClientController.class.getClassLoader(), new Class<?>[] {IActivityClientController.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("navigateUpTo")) {
                        up[0] = (Intent) args[1];
                    }
                    return method.invoke(system, args);
                }));
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        // The Up arrow is the toolbar's ImageButton child; every such child is clicked.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
        // Cleared so later tests do not go through the recording controller.
        ActivityClient.setActivityClientController(null);
        // Fails when the tap never reached navigateUpTo.
        assertNotNull(up[0]);
        return up[0].getComponent().getClassName();
    }

    @Test
    public void upGoesToTheParentScreen() {
        MainActivity activity = open(homeList);
        activity.findViewById(R.id.quadrant_lr).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Intent list = shadowOf(activity).getNextStartedActivity();

        // The task list's parent screen is the main screen.
        assertEquals(MainActivity.class.getName(),
                tapUp(Robolectric.buildActivity(TaskListActivity.class, list).setup().get()));
        // The general settings page goes up to the settings category screen rather than to the
        // main screen.
        Intent category = new Intent(app, SettingsActivity.class)
                .putExtra("com.lanvovik.ike.settings.settingsactivity.type", "general");
        assertEquals(SettingsCategoryActivity.class.getName(),
                tapUp(Robolectric.buildActivity(SettingsActivity.class, category).setup().get()));
    }

    @Test
    public void drawerSwitchesLists() {
        MainActivity activity = open(-1);

        tapDrawerItem(activity, (int) homeList);
        // Tapping the Home entry starts the main screen again with Home's id.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(homeList, next.getLongExtra("com.lanvovik.ike.listid", -1));

        MainActivity home = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        assertEquals("Home", ((Toolbar) home.findViewById(R.id.toolbar)).getTitle().toString());
        // The all-lists entry switches back to the default list and finishes the current screen.
        tapDrawerItem(home, R.id.nav_all);
        assertEquals(defaultList, shadowOf(home).getNextStartedActivity().getLongExtra("com.lanvovik.ike.listid", -1));
        assertTrue(home.isFinishing());
    }

    @Test
    public void headerSignInReportsNotSignedIn() {
        MainActivity activity = open(-1);

        View header = ((NavigationView) activity.findViewById(R.id.navigation_view)).getHeaderView(0);
        header.findViewById(R.id.sign_in_button).performClick();
        ShadowActivity.IntentForResult signIn = shadowOf(activity).getNextStartedActivityForResult();
        // The sign-in request is started with request code 1.
        assertEquals(1, signIn.requestCode);
        // A cancelled result stands for a sign-in that did not complete.
        shadowOf(activity).receiveResult(signIn.intent, Activity.RESULT_CANCELED, new Intent());
        idle();

        // The stored sign-in id stays empty after the failure.
        assertEquals("", prefs.getGoogleSignInId());
        assertTrue(shows(activity.getWindow().getDecorView(), "Error signing in"));
    }

    @Test
    public void aStoredAccountSignsInSilentlyOnOpen() {
        // A stored account makes the screen try a silent sign-in on open, which fails in this
        // environment.
        prefs.setGoogleSignInId("account");
        MainActivity activity = open(-1);

        assertTrue(shows(activity.getWindow().getDecorView(), "Error signing in"));
        // A result for request code 2 is delivered; the test passes as long as handling it throws
        // nothing.
        activity.onActivityResult(2, Activity.RESULT_OK, new Intent());
    }

    private static boolean shows(View view, String text) {
        // A matching text counts only if its view is shown; when it is hidden, the search goes on
        // through the rest of the tree.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view.isShown();
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        // Returns false when no shown TextView holds exactly this text.
        return false;
    }

    @Test
    public void addsANewListAndOpensIt() {
        MainActivity activity = open(-1);

        tapDrawerItem(activity, R.id.nav_add_list);
        AlertDialog dialog = latestDialog();
        ((EditText) dialog.findViewById(R.id.listname)).setText("Errands");
        // The positive button with a name adds the list and opens it.
        press(dialog, DialogInterface.BUTTON_POSITIVE);

        Intent next = shadowOf(activity).getNextStartedActivity();
        ListInfo added = lists.findById(next.getLongExtra("com.lanvovik.ike.listid", -1));
        assertEquals("Errands", added.getTitle());
        // The three seeded lists plus the new one.
        assertEquals(4, lists.loadAll().size());
        // The started intent opens the new list, whose title appears in the toolbar.
        MainActivity errands = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        assertEquals("Errands", ((Toolbar) errands.findViewById(R.id.toolbar)).getTitle().toString());
    }

    @Test
    public void anEmptyListNameAddsNoList() {
        MainActivity activity = open(-1);

        tapDrawerItem(activity, R.id.nav_add_list);
        // Pressing the positive button with the name left empty must add nothing.
        press(latestDialog(), DialogInterface.BUTTON_POSITIVE);

        assertEquals(3, lists.loadAll().size());
        // No screen is started and the current one stays open.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void deletesTheListWithItsTasks() {
        // Home gets one open and one completed task, and the default list gets one open task as a
        // control.
        addTask(homeList, 1, false, 0);
        addTask(homeList, 2, true, 0);
        addTask(defaultList, 1, false, 0);
        MainActivity activity = open(homeList);

        shadowOf(activity).clickMenuItem(R.id.main_menu_delete_list);
        press(latestDialog(), DialogInterface.BUTTON_POSITIVE);

        assertNull(lists.findById(homeList));
        // Both of Home's tasks, completed or not, go with the list.
        assertEquals(0, tasks.countTasks(homeList, 1) + tasks.countTasks(homeList, 2));
        // The other list's task is kept.
        assertEquals(1, tasks.countTasks(defaultList, 1));
        Intent next = shadowOf(activity).getNextStartedActivity();
        // After the deletion the screen opens the default list.
        assertEquals(defaultList, next.getLongExtra("com.lanvovik.ike.listid", -1));
    }

    @Test
    public void deletingTheDefaultListMakesTheFirstOtherListTheDefault() {
        MainActivity activity = open(defaultList);

        shadowOf(activity).clickMenuItem(R.id.main_menu_delete_list);
        press(latestDialog(), DialogInterface.BUTTON_POSITIVE);

        // The next list in order, Home, becomes the new default.
        assertEquals(homeList, prefs.getDefaultListId());
        assertEquals(homeList, shadowOf(activity).getNextStartedActivity().getLongExtra("com.lanvovik.ike.listid", -1));
    }

    @Test
    public void theLastListCannotBeDeleted() {
        // A copy is iterated so that removing lists does not change the list being looped over.
        for (ListInfo list : new ArrayList<>(lists.loadAll())) {
            if (list.getId() != defaultList) {
                lists.remove(list);
            }
        }
        MainActivity activity = open(-1);

        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        // With only one list left the delete entry is disabled.
        assertFalse(menu.findItem(R.id.main_menu_delete_list).isEnabled());
    }

    private static void pickTheme(RecyclerView themes, int index) {
        // Scrolling and idling lay out the row, since findViewHolderForAdapterPosition returns
        // null for a row that is not laid out.
        themes.scrollToPosition(index);
        idle();
        themes.findViewHolderForAdapterPosition(index).itemView.findViewById(R.id.themeThumb).performClick();
        idle();
    }

    @Test
    public void themeChangeRecoloursTilesAndIsStoredOnTheList() {
        // the list is stored by an AsyncTask: run it at once
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The test works on Home, so the default list's theme shows whether other lists are left
        // alone.
        MainActivity activity = open(homeList);
        ThemeManager themes = new ThemeManager(app, 0, prefs);
        // a rename made before the theme change stays
        shadowOf(activity).clickMenuItem(R.id.main_menu_rename_list);
        AlertDialog rename = latestDialog();
        ((EditText) rename.findViewById(R.id.listname)).setText("Chores");
        // The rename must survive the later theme save.
        press(rename, DialogInterface.BUTTON_POSITIVE);

        shadowOf(activity).clickMenuItem(R.id.main_menu_set_theme);
        idle();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // Picks the theme at index 2 and confirms it.
        pickTheme((RecyclerView) popup.getContentView().findViewById(R.id.rvThemes), 2);
        popup.getContentView().findViewById(R.id.confirm).performClick();
        idle();

        // Confirming closes the popup.
        assertFalse(popup.isShowing());
        assertEquals(themes.getTheme(2).getUpperLeftColor(), tileColor(activity, R.id.quadrant_ul_content));
        assertEquals(themes.getTheme(2).getLowerRightColor(), tileColor(activity, R.id.quadrant_lr_content));
        // Only Home's stored theme changes to 2; its new title stays and the default list keeps
        // theme 0.
        assertEquals(2, lists.findById(homeList).getTheme());
        assertEquals("Chores", lists.findById(homeList).getTitle());
        assertEquals(0, lists.findById(defaultList).getTheme());
    }

    @Test
    public void aCancelledOrProThemeLeavesTheListsTheme() {
        MainActivity activity = open(homeList);
        ThemeManager themes = new ThemeManager(app, 0, prefs);

        shadowOf(activity).clickMenuItem(R.id.main_menu_set_theme);
        idle();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        RecyclerView list = (RecyclerView) popup.getContentView().findViewById(R.id.rvThemes);
        pickTheme(list, 1);
        // a pick previews the theme on the tiles
        assertEquals(themes.getTheme(1).getUpperLeftColor(), tileColor(activity, R.id.quadrant_ul_content));
        popup.getContentView().findViewById(R.id.cancel).performClick();
        idle();
        // Cancel puts back the list's stored theme 0.
        assertEquals(themes.getTheme(0).getUpperLeftColor(), tileColor(activity, R.id.quadrant_ul_content));

        // the last themes need pro, which the unpaid store does not give
        shadowOf(activity).clickMenuItem(R.id.main_menu_set_theme);
        idle();
        popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // The last index is checked to need pro before it is picked.
        int pro = themes.getThemes().size() - 1;
        assertTrue(themes.getTheme(pro).isPro());
        pickTheme((RecyclerView) popup.getContentView().findViewById(R.id.rvThemes), pro);
        popup.getContentView().findViewById(R.id.confirm).performClick();
        idle();
        // Confirming a pro theme shows a dialog instead of saving it.
        assertNotNull(ShadowDialog.getLatestDialog());
        // Home keeps theme 0.
        assertEquals(0, lists.findById(homeList).getTheme());
    }

    @Test
    public void countsDueTodayAndOverdueAtTheDayBoundaries() {
        // the app's clock (System.currentTimeMillis in Robolectric) set to the wall clock that
        // DateFormatter's Calendar reads
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        // endOfToday is the last millisecond of today, so endOfToday + 1 already falls on
        // tomorrow.
        long endOfToday = DateFormatter.endOfToday();
        long now = System.currentTimeMillis();
        addTask(defaultList, 1, false, endOfToday);        // due today, at its last millisecond
        addTask(defaultList, 1, false, endOfToday + 1);    // due tomorrow
        addTask(defaultList, 1, false, now - 60000);       // overdue
        addTask(defaultList, 1, true, now - 60000);        // overdue but done
        addTask(defaultList, 1, false, 0);                 // no due date
        // Quadrant 2 only has a task due tomorrow, so its status is empty.
        addTask(defaultList, 2, false, endOfToday + 1);    // nothing due today or overdue

        MainActivity activity = open(-1);

        // Quadrant 1, upper right, counts one due today and one overdue: tomorrow's task, the
        // completed overdue task and the undated task are left out, and each line ends with a
        // newline.
        assertEquals("1 due today\n1 overdue\n", text(activity, R.id.ur_status));
        // Four of quadrant 1's five tasks are open, so the count shows 4.
        assertEquals("4", text(activity, R.id.ur_task_num));
        // Lower left is quadrant 2, whose only task is due tomorrow.
        assertEquals("", text(activity, R.id.ll_status));
    }
}
