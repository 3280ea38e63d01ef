/*
 * Reads the quadrant, edit flag and task id from string extras and the list id from a long extra,
 * takes that list's theme colours for the quadrant, and hands them with a geofence manager to a
 * NewTaskEditor that owns the form. The save button asks the editor to validate and save, and only
 * on success returns the task's list, quadrant and id before finishing. Back and Up both pass
 * through onBackPressed, which has the editor drop unsaved media first. Activity and permission
 * results go to the editor, and the geofence manager is disconnected on stop and reset on destroy.
 */
package com.lanvovik.ike.newtask;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.lanvovik.ike.R;
import com.lanvovik.ike.billing.PreferenceStore;
import com.lanvovik.ike.cache.ListRepository;
import com.lanvovik.ike.components.geofence.GeofenceManager;
import com.lanvovik.ike.data.stats.Task;
import com.lanvovik.ike.theme.QuadrantColors;
import com.lanvovik.ike.theme.ThemeManager;

/**
 * Full-screen task editor, started for a result by the task list to add a task, or to edit the
 * task named by the editid extra when edit is "true". The extras tasktype, edit and editid come
 * as strings. On save the result tells the task list where the task went.
 */
public class NewTaskActivity extends AppCompatActivity {

    private NewTaskEditor taskEditor;
    private GeofenceManager geofenceManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_task);

        Intent i = getIntent();
        // Integer.parseInt throws NumberFormatException on a missing extra, so tasktype must be
        // present; its value indexes the colour arrays below and must be 0 to 3.
        int quadrant = Integer.parseInt(i.getStringExtra("com.lanvovik.ike.tasktype"));
        // Boolean.parseBoolean gives false for a missing extra or any text but "true" (case
        // ignored), so without the extra the screen adds a task.
        boolean editMode = Boolean.parseBoolean(i.getStringExtra("com.lanvovik.ike.edit"));
        // editid is parsed only in edit mode; an added task starts with the id -1.
        long taskId = editMode ? Long.parseLong(i.getStringExtra("com.lanvovik.ike.editid")) : -1L;
        // Unlike the other extras this one is a long extra, read with -1 as its default.
        long listId = i.getLongExtra("com.lanvovik.ike.listid", -1L);

        QuadrantColors colors = ThemeManager.loadTheme(this, new ListRepository(this).findById(listId).getTheme());
        // Both arrays follow the quadrant numbering: 0 upper left, 1 upper right, 2 lower left, 3
        // lower right, so quadrant 2 picks the lower left colour and accent.
        int[] textColors = {colors.getUpperLeftColor(), colors.getUpperRightColor(),
                colors.getLowerLeftColor(), colors.getLowerRightColor()};
        int[] accentColors = {colors.getUpperLeftAccent(), colors.getUpperRightAccent(),
                colors.getLowerLeftAccent(), colors.getLowerRightAccent()};

        geofenceManager = new GeofenceManager();
        // Initialized before the editor is built, because the editor receives this same manager.
        geofenceManager.initialize(this, null);

        taskEditor = new NewTaskEditor(this, false, findViewById(R.id.new_task_transition_view),
                findViewById(R.id.inline_note_view), null, editMode, false, listId, taskId, quadrant,
                textColors[quadrant], accentColors[quadrant], geofenceManager, new PreferenceStore(this));
        taskEditor.refreshViews();

        TextView saveButton = (TextView) findViewById(R.id.btn_add);
        // Edit mode labels the button as saving, add mode as adding.
        saveButton.setText(editMode ? R.string.str_save : R.string.str_add);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Task task = taskEditor.validateAndSave();
                // An empty title shows the editor's error text and saves nothing.
                if (task != null) {
                    Intent data = new Intent();
                    // The list and quadrant come from the editor at save time, so the caller
                    // learns where the task ended up even if the form changed them.
                    data.putExtra("task_moved", taskEditor.needsPlacement());
                    data.putExtra("task_moved_list", taskEditor.getCategoryId());
                    data.putExtra("task_moved_quadrant", taskEditor.getQuadrant());
                    data.putExtra("task_moved_id", task.getId());
                    data.putExtra("NOTIFICATION_UPDATED", true);
                    // setResult must come before finish for the caller to receive RESULT_OK and
                    // these extras.
                    setResult(Activity.RESULT_OK, data);
                    finish();
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Leaving without saving keeps the stored task and drops new image and audio files.
        taskEditor.discardUnsavedMedia();
        // The superclass then finishes the activity with no result set.
        super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's Up arrow takes the same path as Back, so it also discards unsaved media.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The editor sees each result before the superclass does.
        taskEditor.handleActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the editor handles permission results; the superclass is not called.
        taskEditor.onPermissionResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Disconnected after the superclass stop; onDestroy later resets the same manager.
        geofenceManager.disconnect();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        geofenceManager.reset();
    }
}
