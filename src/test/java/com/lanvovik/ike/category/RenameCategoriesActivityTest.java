/*
 * Robolectric tests for the quadrant rename screen, each run against a fresh list that setUp
 * stores and open() passes to the activity by id. A test types into the edit fields, then saves
 * through the menu, presses up or back, or answers the discard dialog. It checks what
 * ListRepository holds afterwards, the broadcast, result code, toast and per-field character
 * counter. One test follows the whole path from the main screen's menu, through the rename
 * activity's result, back into MainActivity.
 */
package com.lanvovik.ike.category;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.TextView;

import com.lanvovik.ike.LaunchActivity;
import com.lanvovik.ike.MainActivity;
import com.lanvovik.ike.R;
import com.lanvovik.ike.billing.PreferenceStore;
import com.lanvovik.ike.cache.ListInfo;
import com.lanvovik.ike.cache.ListRepository;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/**
 * Renaming the quadrants of a list, as the main screen's menu opens it: the names typed are saved
 * with the menu's save item onto the list.
 */
@RunWith(RobolectricTestRunner.class)
public class RenameCategoriesActivityTest {

    private Application app;
    private ListRepository lists;
    /**
     * The list each test renames; its id reaches the activity as the listid extra in open().
     */
    private ListInfo list;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        lists = new ListRepository(app);
        // The ListInfo returned by store is kept because its id is what findById reads back later.
        list = lists.store(new ListInfo.Builder("Home", 0).build());
    }

    /**
     * setup() takes the activity through create, start and resume, so its fields and menu are
     * ready before a test types.
     */
    private RenameCategoriesActivity open() {
        Intent intent = new Intent(app, RenameCategoriesActivity.class)
                .putExtra("com.lanvovik.ike.listid", list.getId());
        return Robolectric.buildActivity(RenameCategoriesActivity.class, intent).setup().get();
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    @Test
    public void renamedQuadrantsAreStoredOnTheList() {
        RenameCategoriesActivity activity = open();
        // Before any typing, the upper-left field is already filled with the default quadrant name
        // from resources.
        assertEquals(app.getString(R.string.quadrant_focus),
                ((EditText) activity.findViewById(R.id.ul_edittext)).getText().toString());

        type(activity, R.id.ul_edittext, "Now");
        type(activity, R.id.lr_edittext, "Someday");
        // Saving goes through the options menu item, as a tap on it would.
        shadowOf(activity).clickMenuItem(R.id.action_save);

        ListInfo stored = lists.findById(list.getId());
        assertEquals("Now", stored.getQuadrantUlTitle());
        assertEquals("Someday", stored.getQuadrantLrTitle());
        // An untouched field still shows the default name, so the list keeps no title of its own.
        assertNull(stored.getQuadrantUrTitle());
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());

        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Only the last broadcast is checked, since earlier steps may have sent others.
        Intent renamed = sent.get(sent.size() - 1);
        assertEquals("com.lanvovik.ike.broadcast.TASKLIST_QUADRANT_RENAMED", renamed.getAction());
        assertEquals(list.getId(), renamed.getLongExtra("com.lanvovik.ike.broadcast.extra.LIST_ID", -1));
    }

    @Test
    public void renamedQuadrantShownOnTheMainScreen() {
        // the first launch seeds the default list
        Robolectric.buildActivity(LaunchActivity.class).setup();
        // The list id comes from the preferences the launch seeded, so MainActivity opens on the
        // default list.
        Intent open = new Intent(app, MainActivity.class)
                .putExtra("com.lanvovik.ike.listid", new PreferenceStore(app).getDefaultListId());
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, open).setup();

        shadowOf(main.get()).clickMenuItem(R.id.main_menu_rename_categories);
        // Robolectric records the started intent instead of launching it, so the test builds the
        // rename activity from that same intent.
        Intent rename = shadowOf(main.get()).getNextStartedActivity();
        // Main is paused while the rename screen runs and resumed only after its result is handed
        // back, the order Android would use.
        main.pause();
        RenameCategoriesActivity activity =
                Robolectric.buildActivity(RenameCategoriesActivity.class, rename).setup().get();
        type(activity, R.id.ul_edittext, "Now");
        shadowOf(activity).clickMenuItem(R.id.action_save);
        shadowOf(main.get()).receiveResult(rename, shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
        main.resume();

        // The main screen shows the saved name upper-cased: "Now" appears as "NOW".
        assertEquals("NOW", ((TextView) main.get().findViewById(R.id.focus_textview)).getText().toString());
    }

    @Test
    public void emptyNameRefused() {
        RenameCategoriesActivity activity = open();
        type(activity, R.id.ul_edittext, "Now");
        // One blank field is enough to refuse the save, even though another field holds a valid
        // change.
        type(activity, R.id.ll_edittext, "");
        shadowOf(activity).clickMenuItem(R.id.action_save);

        assertFalse(activity.isFinishing());
        assertEquals(app.getString(R.string.rename_categories_blank_text_toast), ShadowToast.getTextOfLatestToast());
        assertEquals(app.getString(R.string.task_title_error),
                ((TextView) activity.findViewById(R.id.ll_characters_left)).getText().toString());
        // The refusal also keeps the valid upper-left change out of the stored list.
        assertNull(lists.findById(list.getId()).getQuadrantUlTitle());
    }

    @Test
    public void upWithChangesAsksAndDiscardKeepsTheList() {
        RenameCategoriesActivity activity = open();
        type(activity, R.id.ur_edittext, "Later");
        // android.R.id.home is the toolbar's up button; with unsaved changes it asks instead of
        // finishing.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertFalse(activity.isFinishing());

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The positive button is the discard choice; idling the main looper lets its click handler
        // run before the checks.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(activity.isFinishing());
        // Discarding finishes with RESULT_CANCELED, and the typed title never reaches the list.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertNull(lists.findById(list.getId()).getQuadrantUrTitle());
    }

    @Test
    public void backWithChangesAsksToo() {
        RenameCategoriesActivity activity = open();
        type(activity, R.id.ur_edittext, "Later");
        // Back goes the same way as up: with a changed field it shows the dialog instead of
        // finishing.
        activity.onBackPressed();

        assertFalse(activity.isFinishing());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void typingShowsTheCharactersLeft() {
        RenameCategoriesActivity activity = open();
        type(activity, R.id.ur_edittext, "Later");
        // "Later" is typed, and the expected counter is the plural picked for quantity 5 with 5 as
        // its format argument.
        assertEquals(app.getResources().getQuantityString(R.plurals.rename_categories_characters_left, 5, 5),
                ((TextView) activity.findViewById(R.id.ur_characters_left)).getText().toString());
    }
}
