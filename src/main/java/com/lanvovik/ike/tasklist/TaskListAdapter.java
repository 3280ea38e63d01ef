/*
 * Shows the tasks of one list, loaded from TaskDatabase by list type and list id, as RecyclerView
 * rows and turns row gestures into task changes. Each TaskViewHolder lays out a three-panel row
 * that the user swipes right to complete or left to delete. The adapter runs these actions as
 * effects on the TextureRenderer, writes the result to the repository, notifies the RecyclerView,
 * refreshes the header counts through the activity and broadcasts the change. Deletions push
 * UndoEntry objects on a stack that the activity's undo button pops, and later completions and
 * drag moves are recorded on the top entry so a restore can correct the index. Opening a row
 * records selectedPosition and selectedId, which the edit, move, snooze and other selection
 * methods read afterwards, while audio notes play through one shared MediaPlayer whose progress a
 * ProgressUpdater thread draws.
 */
package com.lanvovik.ike.tasklist;

import android.animation.Animator;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.CharacterStyle;
import android.text.style.StrikethroughSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.AnticipateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.lanvovik.ike.R;
import com.lanvovik.ike.render.CompletionState;
import com.lanvovik.ike.render.StateListener;
import com.lanvovik.ike.render.TextureRenderer;
import com.lanvovik.ike.animation.holder.CompletionViewHolder;
import com.lanvovik.ike.animation.holder.DeleteIconEffect;
import com.lanvovik.ike.animation.holder.TaskViewEffect;
import com.lanvovik.ike.animation.path.TickAnimation;
import com.lanvovik.ike.components.DateFormatter;
import com.lanvovik.ike.components.alarm.AlarmScheduler;
import com.lanvovik.ike.components.geofence.GeofenceManager;
import com.lanvovik.ike.components.math.Vector2;
import com.lanvovik.ike.components.sync.TaskReminders;
import com.lanvovik.ike.components.ui.ReminderViews;
import com.lanvovik.ike.components.ui.UndoFloatingActionButton;
import com.lanvovik.ike.data.stats.LocationReminder;
import com.lanvovik.ike.data.stats.Task;
import com.lanvovik.ike.data.stats.TaskDatabase;
import com.lanvovik.ike.data.stats.TimeReminder;
import com.lanvovik.ike.newtask.NewTaskActivity;
import com.lanvovik.ike.theme.QuadrantColors;
import com.lanvovik.ike.tasklist.touch.TaskItemCallbacks;
import com.lanvovik.ike.tasklist.touch.TaskMoveListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Stack;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * As the TaskMoveListener, the adapter receives drag reorders through onItemMoved and drops
 * through onItemDropped, and keeps the repository, the rows and the undo record in step for both.
 */
public class TaskListAdapter extends RecyclerView.Adapter implements TaskMoveListener {

    private static final String TAG = TaskListAdapter.class.getName();
    private final int listType;
    private final long listId;
    private final TaskListActivity activity;
    private TaskDatabase repository = null;
    private List<Task> tasks;
    private TextureRenderer renderer;
    /**
     * Index and id of the task last opened through openTask or openTaskDetail. moveTask,
     * setSortByUser, scheduleReminder, editSelectedTask, swipeSelectedOut, completeSelectedTask
     * and isLastSelected all act on this pair, so one of the open methods must run before them.
     * openTaskDetail stores -1 here when the cached task is not in this adapter's list.
     */
    private int selectedPosition;
    private long selectedId;
    /**
     * Set by openTaskDetail and read only by scheduleReminder.
     */
    private int alarmId;
    /**
     * Playback state shared by every holder. audioPlaying is cleared by stopAudio and
     * onAudioComplete. playingPosition is the adapter position of the row whose audio is loaded,
     * so the holder can be found again after scrolling or rebinding.
     */
    private boolean audioPlaying = false;
    private MediaPlayer mediaPlayer;
    private ProgressUpdater progressUpdater;
    private int playingPosition;
    private it.sephiroth.android.library.tooltip.Tooltip.TooltipView tooltip;
    /**
     * The newest entry is on top and each tap on the undo button pops one. completeTask and
     * onItemMoved add their moves to the top entry so that restoreUndoEntry can work out where a
     * removed task belongs now.
     */
    private final Stack<UndoEntry> undoStack = new Stack<>();
    /**
     * These flags are static, so the sort direction survives a new adapter. Each sortTasks call
     * flips the flag of the chosen mode before sorting, which makes the first sort by any mode
     * ascending.
     */
    private static boolean sortNameAscending = false;
    private static boolean sortDateAscending = false;
    private static boolean sortCreatedAscending = false;

    /**
     * The activity is cast to TaskListActivity, so any other Activity throws ClassCastException
     * here. The list is loaded at once because getItemCount and the header need it before the
     * first bind.
     */
    public TaskListAdapter(TaskDatabase taskRepository, int listType, long listId, Activity activity) {
        this.activity = (TaskListActivity) activity;
        this.listType = listType;
        this.repository = taskRepository;
        this.listId = listId;
        tasks = repository.loadTasks(this.listType, this.listId);

        this.activity.getUndoButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps are ignored while the button is not visible. With entries left, one is
                // restored, and the button then slides out if the stack is empty or pulses if more
                // remain. A visible button with an empty stack is hidden, unless its out animation
                // is already running.
                if (TaskListAdapter.this.activity.getUndoButton().getVisibility() == View.VISIBLE) {
                    if (!undoStack.isEmpty()) {
                        final UndoEntry undoEntry = undoStack.pop();
                        restoreUndoEntry(undoEntry);
                        if (undoStack.isEmpty()) {
                            TaskListAdapter.this.activity.getUndoButton().animateOut();
                        } else {
                            TaskListAdapter.this.activity.getUndoButton().pulse();
                        }
                    } else if (TaskListAdapter.this.activity.getUndoButton().getState()
                            != UndoFloatingActionButton.ButtonState.ANIM_OUT) {
                        TaskListAdapter.this.activity.getUndoButton().animateOut();
                    }
                }
            }
        });
        // The first header shows the counts without animation. Every later change passes true.
        updateHeader(false);
    }

    /**
     * The editor returns its result to the activity under request code 1, and the activity is then
     * marked through setPendingFinish.
     */
    private void launchForResult(Intent intent) {
        android.support.v4.app.ActivityCompat.startActivityForResult(activity, intent, 1, null);
        activity.setPendingFinish(true);
    }

    /**
     * Until setTextureRenderer supplies a renderer, effects are not queued anywhere, so the delete
     * and completion listeners attached to them are never reached from here.
     */
    private void addAnimation(TaskViewEffect animation) {
        if (renderer != null) {
            renderer.addAnimation(animation);
        }
    }

    /**
     * Images are stored by file name under the "images" folder of the app's files directory. The
     * result of delete is not checked, so a missing file is passed over quietly.
     */
    private void deleteImageFile(Task task) {
        String filePath = task.getImagePath();
        if (filePath != null && filePath.length() > 0) {
            File dir = new File(activity.getFilesDir(), "images");
            if (!dir.exists()) dir.mkdirs();
            File imageToDelete = new File(dir, filePath);
            imageToDelete.delete();
        }
    }

    /**
     * Tasks come back in the order the entry holds them. Geofences are registered again only for
     * tasks that are not completed, and time alarms are scheduled only when the due date still
     * lies in the future, because a past alarm has nothing left to fire.
     */
    private void restoreUndoEntry(UndoEntry undoEntry) {
        for (int i = 0; i < undoEntry.tasks.size(); i++) {
            Task task = undoEntry.tasks.get(i);
            if (!task.isCompleted()) {
                // Restore location reminders
                if (task.getLocationReminderCount() > 0) {
                    GeofenceManager geofenceManager = activity.getGeofenceManager();
                    geofenceManager.addGeofences(repository.getLocationRemindersForTask(task.getId()));
                    geofenceManager.registerGeofences();
                }
                if (task.getTimeReminderCount() > 0 && task.getDateDue() > System.currentTimeMillis()) {
                    List<TimeReminder> timeReminders = repository.getTimeRemindersForTask(task.getId());
                    AlarmScheduler.scheduleReminders(activity, task.getId(), task.getDateDue(), timeReminders);
                }
            }

            // Moves recorded after the removal are replayed, newest first, to find where the task
            // belongs now. Example: a task removed at index 3, then a row dragged from 5 to 1:
            // from 5 >= 3 and to 1 < 3, so the shift is +1 and the task returns at 4. A drag from
            // 1 to 6 gives -1 instead, and popping empties the move stack.
            int indexShift = 0;
            if (!undoEntry.completed) {
                if (!undoEntry.moves.isEmpty() && task.getListIndex() > 0) {
                    int insertedIndex = task.getListIndex();

                    while (!undoEntry.moves.isEmpty()) {
                        UndoEntry.Move move = undoEntry.moves.pop();
                        if (move.from >= insertedIndex && move.to < insertedIndex) {
                            indexShift++;
                        } else if (move.from < insertedIndex && move.to >= insertedIndex) {
                            indexShift--;
                        }
                    }
                }
                // A shifted index that falls outside 0 to size-1 is dropped, and the task keeps
                // its saved index.
                if (indexShift != 0) {
                    int newIndex = task.getListIndex() + indexShift;
                    if (newIndex < tasks.size() && newIndex >= 0) {
                        task.setListIndex(newIndex);
                    }
                }
            } else {
                // Entries marked completed, such as the bulk deletion of completed tasks, are
                // appended at the end, where completed tasks sit.
                task.setListIndex(tasks.size());
            }

            // Reinsert task into the database
            repository.insertTask(task, true);

            // A sorted entry skips the per-row insert notification, because the whole list is
            // resorted and refreshed after the loop.
            if (!undoEntry.sorted) {
                notifyItemInserted(task.getListIndex());
            }

            updateHeader(true);
            broadcastTaskChange(task.getId(), listId, listType, "com.lanvovik.ike.broadcast.TASK_ADDED");
            // Only a task restored to the top row is scrolled into view.
            if (task.getListIndex() == 0) activity.getRecyclerView().scrollToPosition(task.getListIndex());
        }

        // The comparator only sets incomplete tasks before completed ones. Collections.sort is
        // stable, so each group keeps its order, and renumberCachedTasks runs before the refresh
        // so the stored indexes match the new order.
        if (undoEntry.sorted) {
            Log.d("sorting tasks!!", "test");
            Collections.sort(tasks, new Comparator() {
                public int compareTasks(Task task1, Task task2) {
                    return Boolean.compare(task1.isCompleted(), task2.isCompleted());
                }

                @Override
                public int compare(Object lhs, Object rhs) {
                    Task task1 = (Task) lhs;
                    Task task2 = (Task) rhs;
                    return compareTasks(task1, task2);
                }
            });
            repository.renumberCachedTasks();
            notifyDataSetChanged();
        }
    }

    /**
     * Called after the selected task has been moved to another list. It is dropped from this
     * adapter, the layout is unfrozen when the list becomes empty, and two broadcasts follow: the
     * moved action for this list and the added action for the target list and type passed in.
     */
    public void moveTask(long listId, int listType) {
        Task task = tasks.get(selectedPosition);
        tasks.remove(selectedPosition);
        notifyDataSetChanged();

        if (tasks.size() == 0) {
            activity.getRecyclerView().setLayoutFrozen(false);
        }

        updateHeader(true);
        broadcastTaskChange(task.getId(), this.listId, this.listType, "com.lanvovik.ike.broadcast.TASK_MOVED");
        broadcastTaskChange(task.getId(), listId, listType, "com.lanvovik.ike.broadcast.TASK_ADDED");
    }

    public void broadcastTaskChange(long taskId, long listId, int listType, String action) {
        broadcastTaskChange(new long[]{taskId}, listId, listType, action);
    }

    /**
     * Only the moved and deleted actions send a task list update through TaskReminders. Every
     * action, including added, changed and completed, records a pending update for the list with
     * the activity.
     */
    private void broadcastTaskChange(long[] taskIds, long listId, int listType, String action) {
        if (action != null && (action.equals("com.lanvovik.ike.broadcast.TASK_MOVED")
                || action.equals("com.lanvovik.ike.broadcast.TASK_DELETED"))) {
            TaskReminders.sendTaskListUpdate(activity, TaskListActivity.class.getName(),
                    taskIds, listId, listType, action);
        }
        activity.addPendingUpdate(listId, listType);
    }

    /**
     * Used when a task is opened from outside a row tap, for instance from a notification. An id
     * missing from the repository cache does nothing. The reminders are fetched fresh so the
     * bottom sheet shows both kinds, and the scrim is shown in addition to what openTask does.
     */
    public void openTaskDetail(long taskId, boolean fromNotification, int alarmId) {
        Task editTask = repository.getCachedTask(taskId);
        if (editTask != null) {
            selectedPosition = tasks.indexOf(editTask);
            selectedId = editTask.getId();
            this.alarmId = alarmId;

            List<LocationReminder> reminders = repository.getLocationRemindersForTask(selectedId);
            List<TimeReminder> timeReminders = repository.getTimeRemindersForTask(selectedId);

            activity.getBottomSheet().showTask(editTask, reminders, timeReminders, fromNotification);
            activity.getBottomSheet().showScrim();
        }
    }

    @Override
    public int getItemViewType(int i) {
        // Type 1 selects the image row layout for tasks with a non-empty image path. Every other
        // task, and any position out of range, gets type 0.
        if (i >= 0 && i < tasks.size()) {
            Task task = tasks.get(i);
            if (task.getImagePath() != null && task.getImagePath().length() > 0)
                return 1;
        }
        return 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        return createTaskViewHolder(viewGroup, i);
    }

    public TaskViewHolder createTaskViewHolder(ViewGroup viewGroup, int viewType) {
        View v;
        // Type 0 and any unknown type share the plain row layout.
        switch (viewType) {
            case 0:
            default:
                v = LayoutInflater.from(viewGroup.getContext())
                        .inflate(R.layout.task_list_row, viewGroup, false);
                break;
            case 1:
                v = LayoutInflater.from(viewGroup.getContext())
                        .inflate(R.layout.task_list_image_row, viewGroup, false);
                break;
        }
        // The parent is handed over so the holder can size its three panels from the parent's
        // width.
        return new TaskViewHolder(v, viewGroup);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        onBindViewHolder((TaskViewHolder) holder, position);
    }

    public void setTextureRenderer(TextureRenderer renderer) {
        this.renderer = renderer;
    }

    @Override
    public int getItemCount() {
        return tasks.size();
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        onViewRecycled((TaskViewHolder) holder);
    }

    public void onViewRecycled(final TaskViewHolder holder) {
        super.onViewRecycled(holder);
    }

    /**
     * Recycled holders keep the translation, visibility, swipe flag and icon state of their last
     * task, so each bind sets every one of them again.
     */
    public void onBindViewHolder(TaskViewHolder holder, int position) {
        if (position < tasks.size()) {
            Task task = tasks.get(position);
            if (holder != null) {
                holder.title.setText(task.getTitle());
                holder.itemView.setVisibility(View.VISIBLE);
                // getSwipeWidth is -width, the resting offset at which the middle, item panel
                // fills the row.
                holder.itemView.setTranslationX(holder.getSwipeWidth());
                holder.setSwiping(false);
                updateRepeatIcon(holder, task);
                holder.setCompleted(task.isCompleted());
                holder.updateCompletionIcon();
                holder.applyCompletedStyle(task.isCompleted());

                // On image rows the title and date are drawn in white over the thumbnail.
                if (getItemViewType(position) == 1) {
                    holder.loadThumbnail(task.getImagePath());
                    holder.title.setTextColor(Color.WHITE);
                    holder.dateView.setTextColor(Color.WHITE);
                }
                // The separator starts hidden and is shown by each of the audio, time, location
                // and note indicators, so it appears only when at least one of them is visible.
                holder.textSeparator.setVisibility(View.GONE);
                if (task.getAudioPath() != null && task.getAudioPath().length() > 0) {
                    holder.audioButtons.setVisibility(View.VISIBLE);
                    holder.playIcon.setVisibility(View.VISIBLE);
                    holder.pauseIcon.setVisibility(View.INVISIBLE);
                    // A row rebound while its own audio is playing gets its controls back: the
                    // tooltip, the full-size progress bar and the pause icon.
                    if (audioPlaying && playingPosition == position) {
                        holder.showAudioControls();
                    }
                    holder.textSeparator.setVisibility(View.VISIBLE);
                } else {
                    holder.audioButtons.setVisibility(View.GONE);
                }
                if (task.getTimeReminderCount() > 0) {
                    holder.timeIcon.setVisibility(View.VISIBLE);
                    holder.textSeparator.setVisibility(View.VISIBLE);
                } else {
                    holder.timeIcon.setVisibility(View.GONE);
                }
                if (task.getLocationReminderCount() > 0) {
                    holder.locationIcon.setVisibility(View.VISIBLE);
                    holder.textSeparator.setVisibility(View.VISIBLE);
                } else {
                    holder.locationIcon.setVisibility(View.GONE);
                }
                if (task.getNotes() != null && task.getNotes().length() > 0) {
                    holder.noteIcon.setVisibility(View.VISIBLE);
                    holder.textSeparator.setVisibility(View.VISIBLE);
                } else {
                    holder.noteIcon.setVisibility(View.GONE);
                }
                holder.getItemLayout().setLayerType(View.LAYER_TYPE_HARDWARE, null);
            }
        }
    }

    /**
     * With userSort the list is reloaded and refreshed completely, and the row at the task's saved
     * listIndex is also marked changed. Otherwise only the repository's cached copy of the moved
     * task is refreshed, and only its row is rebound.
     */
    public void setSortByUser(boolean userSort) {
        Task movedTask = tasks.get(selectedPosition);
        int index = movedTask.getListIndex();
        if (userSort) {
            tasks = repository.loadTasks(listType, listId);
            notifyDataSetChanged();
            notifyItemChanged(index);
        } else {
            repository.refreshCacheEntry(movedTask.getId());
            notifyItemChanged(selectedPosition);
        }
        updateHeader(true);
        broadcastTaskChange(movedTask.getId(), listId, listType, "com.lanvovik.ike.broadcast.TASK_CHANGED");
    }

    public int getTaskCount() {
        return tasks.size();
    }

    @Override
    public void onItemDropped(TaskViewHolder holder) {
        // Completion is brought in line with the drop position. Example: an open task dropped
        // right after a completed one becomes completed with the current time. A completed task
        // dropped right before an open one becomes open. When both neighbours apply, the second
        // check runs on the updated state, so with a completed task above and an open one below,
        // the dropped task ends up open.
        int index = holder.getAdapterPosition();
        Task task = tasks.get(index);
        Task prevTask = index > 0 ? tasks.get(index - 1) : null;
        Task nextTask = index < tasks.size() - 1 ? tasks.get(index + 1) : null;
        if (prevTask != null && !task.isCompleted() && prevTask.isCompleted()) {
            task.setCompleted(prevTask.isCompleted());
            if (task.isCompleted()) task.setDateCompleted(System.currentTimeMillis());
            holder.setCompleted(task.isCompleted());
            holder.applyCompletedStyle(task.isCompleted());
            repository.updateTaskRow(task);
        }
        if (nextTask != null && task.isCompleted() && !nextTask.isCompleted()) {
            task.setCompleted(nextTask.isCompleted());
            if (task.isCompleted()) task.setDateCompleted(System.currentTimeMillis());
            holder.setCompleted(nextTask.isCompleted());
            holder.applyCompletedStyle(nextTask.isCompleted());
            repository.updateTaskRow(task);
        }
        broadcastTaskChange(task.getId(), listId, listType, "com.lanvovik.ike.broadcast.TASK_CHANGED");
    }

    /**
     * Completed tasks with a repeat value show their reset information, and other completed tasks
     * hide the date. Open tasks show their due text, and the date view is hidden when showDueText
     * reports there is none.
     */
    private void updateRepeatIcon(TaskViewHolder holder, Task task) {
        if (holder != null && task != null) {
            if (task.isCompleted()) {
                if (task.getDueRepeatValue() > 0) {
                    ReminderViews.showResetInfo(activity, holder.dateView, task, R.drawable.ic_repeat_black_14dp);
                } else {
                    holder.dateView.setVisibility(View.GONE);
                }
            } else {
                if (!ReminderViews.showDueText(activity, holder.dateView, task, R.drawable.ic_repeat_black_14dp)) {
                    holder.dateView.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * swiping blocks new touches on the row until the animation ends. The row slides to its
     * resting offset, getSwipeWidth, over 350 ms.
     */
    private void slideOutTask(TaskViewHolder holder) {
        holder.setSwiping(true);
        int slideOutMs = 350;

        final Runnable endAction = new Runnable() {
            @Override
            public void run() {
                holder.setSwiping(false);
            }
        };

        ViewCompat.animate(holder.itemView)
                .translationX(holder.getSwipeWidth())
                .setDuration(slideOutMs)
                .withEndAction(endAction)
                .start();
    }

    /**
     * Used when a short leftward drag ends without a qualifying fling. The row goes back to the
     * same resting offset in 250 ms.
     */
    private void slideBackTask(TaskViewHolder holder) {
        holder.setSwiping(true);
        int slideBackMs = 250;

        final Runnable endAction = new Runnable() {
            @Override
            public void run() {
                holder.setSwiping(false);
            }
        };

        ViewCompat.animate(holder.itemView)
                .translationX(holder.getSwipeWidth())
                .setDuration(slideBackMs)
                .withEndAction(endAction)
                .start();
    }

    /**
     * Audio on the row is stopped first. A holder whose adapter position is out of range, such as
     * -1 for a row already removed, only has its swiping flag cleared.
     */
    private void animateDelete(TaskViewHolder holder, float swipeLimit) {
        holder.setSwiping(true);
        if (holder.getAdapterPosition() == playingPosition && audioPlaying) {
            holder.stopAudio();
        }
        if (holder.getAdapterPosition() >= 0 && holder.getAdapterPosition() < tasks.size()) {
            Task task = tasks.get(holder.getAdapterPosition());
            // The undo entry is pushed before the delete effect runs, so undo is possible as soon
            // as the task is gone. Reminders are cancelled right away and restored by
            // restoreUndoEntry on undo.
            undoStack.push(new UndoEntry(task));
            final long taskId = task.getId();
            TaskReminders.refreshReminders(activity, repository, activity.getGeofenceManager(), task);
            DeleteIconEffect deleteEffect = new DeleteIconEffect(holder);
            deleteEffect.addListener(new StateListener() {
                boolean finished = false;

                @Override
                public void onStart() {
                    // The listener's callbacks switch to the UI thread before touching views. The
                    // transient state keeps the RecyclerView from recycling this holder while the
                    // effect draws it.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            holder.setSwiping(true);
                            holder.itemView.setHasTransientState(true);
                        }
                    });
                }

                @Override
                public void onStateChanged(int state) { }

                @Override
                public void onFinish() {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            holder.itemView.setHasTransientState(false);
                            activity.getAppBar().setExpanded(false);
                            // The index is looked up when the effect finishes, not when it starts,
                            // because rows can move while the effect runs.
                            int index = tasks.indexOf(task);
                            repository.removeTask(task);
                            TaskListAdapter.this.notifyItemRemoved(index);
                            updateHeader(true);
                            broadcastTaskChange(taskId, listId, listType, "com.lanvovik.ike.broadcast.TASK_DELETED");
                            activity.getUndoButton().showUndo();
                            finished = true;
                        }
                    });
                }

                @Override
                public void onCancel() {
                    // A cancelled effect still runs the removal, so the task held by the undo
                    // entry pushed earlier is taken out of the list.
                    if (!finished) {
                        onFinish();
                    }
                }

                @Override
                public void onRelease() { }
            });
            addAnimation(deleteEffect);
        } else {
            holder.setSwiping(false);
        }
    }

    private void completeTask(TaskViewHolder holder) {
        if (holder.getAdapterPosition() == playingPosition && audioPlaying) {
            holder.stopAudio();
        }
        holder.setSwiping(true);
        int position = holder.getAdapterPosition();
        final Task task = tasks.get(position);
        // The effect runs in the direction opposite to the task's present state: completing an
        // open task or reopening a completed one.
        CompletionState state = task.isCompleted() ? CompletionState.UNCOMPLETING : CompletionState.COMPLETING;
        final CompletionViewHolder completionEffect = new CompletionViewHolder(holder, state);
        completionEffect.addListener(new StateListener() {
            boolean reachedStart = false;
            boolean finished = false;

            @Override
            public void onStart() {
                holder.itemView.setHasTransientState(true);
            }

            @Override
            public void onStateChanged(int state) {
                TickAnimation.Stage stage = TickAnimation.Stage.fromValue(state);
                if (stage != null) {
                    switch (stage) {
                        case REACHED_START:
                            // At REACHED_START the model is toggled, and the completion time is
                            // stamped in both directions. The target is the first completed index
                            // other than this task's own, and the move is recorded on the top undo
                            // entry so that a pending restore can shift its index.
                            task.setCompleted(!task.isCompleted());
                            task.setDateCompleted(System.currentTimeMillis());
                            final int moveToIndex = repository.firstCompletedIndexExcept(task);
                            final int index = repository.indexOfTask(task);
                            holder.setCompleted(task.isCompleted());
                            holder.setSelected(task.isCompleted());
                            repository.moveTaskAsync(task, moveToIndex);
                            if (!undoStack.isEmpty()) {
                                undoStack.peek().recordMove(task.getListIndex(), moveToIndex);
                            }
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Removing the row before the insertion point shifts the
                                    // target down by one. Example: index 2 and moveToIndex 5 put
                                    // the row at 4, while index 6 and moveToIndex 3 keep it at 3.
                                    // The rate dialog is considered only when a task that has just
                                    // been completed lands at the top.
                                    int moveTo = index < moveToIndex ? moveToIndex - 1 : moveToIndex;
                                    if (task.isCompleted() && moveTo == 0 && isFirstTaskCompleted()) showRateDialog();
                                    holder.applyCompletedStyle(task.isCompleted());
                                    updateHeader(true);
                                    broadcastTaskChange(task.getId(), listId, listType,
                                            "com.lanvovik.ike.broadcast.TASK_COMPLETED");
                                    activity.getAppBar().setExpanded(false);
                                    if (index < moveToIndex) {
                                        TaskListAdapter.this.notifyItemMoved(index, moveToIndex - 1);
                                    } else {
                                        TaskListAdapter.this.notifyItemMoved(index, moveToIndex);
                                    }
                                    // Make sure task is visible
                                    int firstVisible = ((LinearLayoutManager) activity.getRecyclerView().getLayoutManager()).findFirstVisibleItemPosition();
                                    // When the moved row was the first visible one, the list
                                    // scrolls back to that position so the row at the top stays in
                                    // view.
                                    if (firstVisible == index) activity.getRecyclerView().scrollToPosition(index);
                                    reachedStart = true;
                                }
                            });
                            break;
                        case REACHED_END:
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // The holder may have been detached or recycled by the end of
                                    // the effect, so only attached views are updated. On Lollipop
                                    // and later, a circular reveal grows from the completion
                                    // icon's centre, radius 0 to the row width, over 800 ms.
                                    if (holder.itemView.isAttachedToWindow()) {
                                        updateRepeatIcon(holder, task);
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                            final long revealDuration = 800;
                                            Animator anim = ViewAnimationUtils.createCircularReveal(holder.itemView,
                                                    Math.abs(holder.getSwipeWidth()) + completionEffect.getCenterOffset(),
                                                    holder.itemView.getHeight() / 2, 0f,
                                                    holder.getWidth()).setDuration(revealDuration);
                                            anim.setInterpolator(new DecelerateInterpolator());
                                            anim.start();
                                        }
                                        holder.itemView.setVisibility(View.VISIBLE);
                                        holder.updateCompletionIcon();
                                        holder.setSwiping(false);
                                    }
                                }
                            });
                            break;
                    }
                }
            }

            @Override
            public void onFinish() {
                // Once the effect ends, the reminders are updated for the task's new completion
                // state and the holder can be recycled again.
                holder.setSwiping(false);
                TaskReminders.updateReminders(activity, repository, activity.getGeofenceManager(), task);
                holder.itemView.setHasTransientState(false);
                finished = true;
            }

            @Override
            public void onCancel() {
                // A cancellation before REACHED_START still toggles the task, so a cancelled
                // effect completes or reopens the task as an uninterrupted one does, and then
                // finishes.
                if (!reachedStart) {
                    onStateChanged(TickAnimation.Stage.REACHED_START.getValue());
                }

                if (!finished) {
                    onFinish();
                }
            }

            @Override
            public void onRelease() { }
        });
        addAnimation(completionEffect);
    }

    public void completeTaskById(long taskId) {
        Task task = repository.getCachedTask(taskId);
        int index = tasks.indexOf(task);
        // Only a task whose row is currently laid out can be completed this way. Without a holder,
        // nothing happens.
        TaskViewHolder holder = (TaskViewHolder) activity.getRecyclerView().findViewHolderForAdapterPosition(index);
        if (holder != null) completeTask(holder);
    }

    public void completeSelectedTask() {
        completeTask((TaskViewHolder) activity.getRecyclerView().findViewHolderForAdapterPosition(selectedPosition));
    }

    @Override
    public void onItemMoved(int fromPosition, int toPosition) {
        // The repository swaps first and the view is then told about the move. The move is also
        // recorded on the top undo entry, so a restore after reordering returns the task to the
        // right place.
        repository.swapTasks(fromPosition, toPosition);
        activity.getAppBar().setExpanded(false);
        notifyItemMoved(fromPosition, toPosition);
        if (!undoStack.isEmpty()) {
            undoStack.peek().recordMove(fromPosition, toPosition);
        }
    }

    public void editSelectedTask() {
        // The type, edit flag and task id are sent as strings, while the list id goes as a long
        // and the row's screen position as a float. The holder of the selected row must be laid
        // out, or getTaskLocationY cannot read its position.
        Intent intent = new Intent(activity, NewTaskActivity.class);
        String edit = String.valueOf(true);
        String type = String.valueOf(listType);
        String id = String.valueOf(selectedId);
        intent.putExtra("com.lanvovik.ike.tasktype", type);
        intent.putExtra("com.lanvovik.ike.edit", edit);
        intent.putExtra("com.lanvovik.ike.editid", id);
        intent.putExtra("com.lanvovik.ike.tasklocation", getTaskLocationY());
        intent.putExtra("com.lanvovik.ike.listid", listId);
        launchForResult(intent);
    }

    public void uncompleteAll() {
        // Only completed tasks are written back, but the ids of all tasks in the list are
        // broadcast under the completed action.
        if (tasks.size() > 0) {
            long[] taskIds = new long[tasks.size()];
            for (int i = 0; i < tasks.size(); i++) {
                Task task = tasks.get(i);
                if (task.isCompleted()) {
                    task.setCompleted(false);
                    repository.updateTaskRow(task);
                }
                taskIds[i] = task.getId();
            }
            notifyDataSetChanged();
            updateHeader(true);
            broadcastTaskChange(taskIds, listId, listType, "com.lanvovik.ike.broadcast.TASK_COMPLETED");
        }
    }

    public void deleteCompletedTasks() {
        List<Task> tasksToRemove = new ArrayList<>();
        for (int i = 0; i < tasks.size(); i++) {
            Task task = tasks.get(i);
            // Completed recurring tasks stay unless the preference to remove completed recurring
            // tasks is set.
            if (task.isCompleted() && (!(task.getDueRepeatValue() > 0) || activity.getPreferences().isRemoveCompletedRecurring())) {
                tasksToRemove.add(task);
                repository.deleteTask(task);
                // Stepping i back after deleteTask examines index i again, which keeps the loop
                // from skipping a task when the deletion shortens the list.
                i--;
            }
        }
        if (tasksToRemove.size() > 0) {
            // All removed tasks share one entry marked completed, so one undo tap brings them all
            // back at the end of the list.
            UndoEntry undoEntry = new UndoEntry();
            undoEntry.setCompleted(true);
            long[] taskIds = new long[tasksToRemove.size()];
            for (int i = 0; i < tasksToRemove.size(); i++) {
                Task removedTask = tasksToRemove.get(i);
                undoEntry.tasks.add(removedTask);
                taskIds[i] = removedTask.getId();
            }

            undoStack.push(undoEntry);
            activity.getUndoButton().showUndo();
            notifyDataSetChanged();
            updateHeader(true);
            broadcastTaskChange(taskIds, listId, listType, "com.lanvovik.ike.broadcast.TASK_DELETED");
        }
    }

    public void deleteTasksWithUndo() {
        if (tasks.size() > 0) {
            int removeCount = 0;
            long[] taskIds = new long[tasks.size()];
            UndoEntry undoEntry = new UndoEntry();
            boolean uncompleteTaskLeft = true;
            for (int i = 0; i < tasks.size(); i++) {
                Task task = tasks.get(i);
                // Recurring tasks stay unless the preference to remove all recurring tasks is set.
                // Keeping any of them marks the entry sorted, and later also not completed, so a
                // restore uses the saved indexes and then resorts instead of appending.
                if (task.getDueRepeatValue() > 0 && !activity.getPreferences().isRemoveAllRecurring()) {
                    uncompleteTaskLeft = false;
                    undoEntry.setSorted(true);
                } else {
                    undoEntry.tasks.add(task);

                    repository.deleteTask(task);
                    TaskReminders.refreshReminders(activity, repository, activity.getGeofenceManager(), task);
                    // taskIds is sized for the whole list but filled only up to removeCount, and
                    // the remaining slots stay 0.
                    taskIds[removeCount] = task.getId();
                    removeCount++;
                    i--;
                }
            }
            if (removeCount > 0) {
                undoEntry.setCompleted(uncompleteTaskLeft);
                notifyItemRangeRemoved(0, removeCount);
                notifyDataSetChanged();
                updateHeader(true);
                broadcastTaskChange(taskIds, listId, listType, "com.lanvovik.ike.broadcast.TASK_DELETED");
                undoStack.push(undoEntry);
                activity.getUndoButton().showUndo();
            }
        }
    }

    public void swipeSelectedOut() {
        // Runs the same deletion and undo path as a left swipe on the selected row.
        animateDelete((TaskViewHolder) activity.getRecyclerView().findViewHolderForAdapterPosition(selectedPosition), 0f);
    }

    public void scheduleReminder() {
        // selectedPosition must still point at the task opened from the notification, or the
        // snooze is scheduled for whichever task now holds that index.
        Task reminderTask = tasks.get(selectedPosition);
        // The snooze delay sets the trigger time. The alarm id set by openTaskDetail is what goes
        // to scheduleAlarm.
        int snoozeDelay = activity.getPreferences().getNotificationsSnooze();
        long triggerTime = snoozeDelay + System.currentTimeMillis();
        AlarmScheduler.scheduleAlarm(activity, reminderTask.getId(), alarmId, triggerTime);
    }

    public float getToolbarHeight() {
        return activity.getResources().getDimensionPixelSize(R.dimen.tasklist_toolbar_height);
    }

    private float getTaskLocationY() {
        // The value is the top of the selected row on screen minus the status bar height. Example:
        // a row at screen y 400 with a 63 px status bar gives 337.
        TaskViewHolder selectedHolder = (TaskViewHolder) activity.getRecyclerView().findViewHolderForAdapterPosition(selectedPosition);
        int[] location = new int[2];
        selectedHolder.itemView.getLocationOnScreen(location);
        return (float) location[1] - getStatusBarHeight();
    }

    private int getStatusBarHeight() {
        int result = 0;
        int resourceId = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
        // getIdentifier returns 0 when the resource is missing, and the height then stays 0.
        if (resourceId > 0) {
            result = activity.getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    public TextureRenderer getTextureRenderer() {
        return renderer;
    }

    public boolean isLastSelected() {
        // The comparison is against the current list size, so a selection made before deletions
        // can end up at or past the end.
        return selectedPosition == tasks.size() - 1;
    }

    public void addTask() {
        // The list is reloaded from the repository and the layout unfrozen. The added broadcast
        // carries the id of the task now at index 0, so the list must not be empty here.
        tasks = repository.loadTasks(listType, listId);
        notifyDataSetChanged();
        activity.getRecyclerView().setLayoutFrozen(false);
        updateHeader(true);
        broadcastTaskChange(tasks.get(0).getId(), listId, listType, "com.lanvovik.ike.broadcast.TASK_ADDED");
    }

    private boolean isFirstTaskCompleted() {
        // True only when the list is non-empty and its first task is completed.
        return tasks.size() > 0 && tasks.get(0).isCompleted();
    }

    /**
     * Sorts the tasks, completed ones last; each call toggles the direction of the chosen mode.
     *
     * @param sortMode 0 = sort by name
     *                 1 = sort by due date
     *                 2 = sort by created date
     */
    public void sortTasks(int sortMode) {
        // A mode other than 0, 1 or 2 changes nothing. In each mode, the first term of the
        // comparator puts open tasks (0) before completed ones (1).
        switch (sortMode) {
            case 0:
                sortNameAscending = !sortNameAscending;
                Collections.sort(tasks, new Comparator() {
                    public int compareTasks(Task task1, Task task2) {
                        int compare = (task1.isCompleted() ? 1 : 0)
                                - (task2.isCompleted() ? 1 : 0);
                        if (compare == 0) {
                            if (sortNameAscending)
                                compare = task1.getTitle().compareTo(task2.getTitle());
                            else
                                compare = task2.getTitle().compareTo(task1.getTitle());
                        }
                        return compare;
                    }

                    @Override
                    public int compare(Object lhs, Object rhs) {
                        Task task1 = (Task) lhs;
                        Task task2 = (Task) rhs;
                        return compareTasks(task1, task2);
                    }
                });
                repository.renumberCachedTasks();
                notifyDataSetChanged();
                break;
            case 1:
                sortDateAscending = !sortDateAscending;
                Collections.sort(tasks, new Comparator() {
                    public int compareTasks(Task task1, Task task2) {
                        int compare = (task1.isCompleted() ? 1 : 0)
                                - (task2.isCompleted() ? 1 : 0);
                        if (compare == 0) {
                            if (sortDateAscending) {
                                // In both directions, tasks with a due date come before tasks
                                // without one. Example: task1 without a due date and task2 with
                                // one give 1 - 0 = 1, so task1 sorts later. Only when both have a
                                // due date, or neither has, are the due times compared.
                                compare = (task2.getDateDue() > 0 ? 1 : 0)
                                        - (task1.getDateDue() > 0 ? 1 : 0);
                                if (compare == 0) {
                                    compare = Long.compare(task1.getDateDue(), task2.getDateDue());
                                }
                            } else {
                                compare = (task2.getDateDue() > 0 ? 1 : 0)
                                        - (task1.getDateDue() > 0 ? 1 : 0);
                                if (compare == 0) {
                                    compare = Long.compare(task2.getDateDue(), task1.getDateDue());
                                }
                            }
                        }
                        return compare;
                    }

                    @Override
                    public int compare(Object lhs, Object rhs) {
                        Task task1 = (Task) lhs;
                        Task task2 = (Task) rhs;
                        return compareTasks(task1, task2);
                    }
                });
                repository.renumberCachedTasks();
                notifyDataSetChanged();
                break;
            case 2:
                sortCreatedAscending = !sortCreatedAscending;
                Collections.sort(tasks, new Comparator() {
                    public int compareTasks(Task task1, Task task2) {
                        int compare = (task1.isCompleted() ? 1 : 0)
                                - (task2.isCompleted() ? 1 : 0);
                        if (compare == 0) {
                            // Creation times are compared with Long.compare, which avoids the
                            // overflow a subtraction of two longs could hit.
                            if (sortCreatedAscending)
                                compare = Long.compare(task1.getDateCreated(), task2.getDateCreated());
                            else
                                compare = Long.compare(task2.getDateCreated(), task1.getDateCreated());
                        }
                        return compare;
                    }

                    @Override
                    public int compare(Object lhs, Object rhs) {
                        Task task1 = (Task) lhs;
                        Task task2 = (Task) rhs;
                        return compareTasks(task1, task2);
                    }
                });
                repository.renumberCachedTasks();
                notifyDataSetChanged();
                break;
        }
    }

    public void reload() {
        // The list is reloaded and the layout unfrozen, and no change is broadcast.
        tasks = repository.loadTasks(listType, listId);
        notifyDataSetChanged();
        activity.getRecyclerView().setLayoutFrozen(false);
        updateHeader(true);
    }

    /**
     * Reloads after an edit. When the editor reports changed notifications, the reminders of the
     * edited task are brought in step with the reloaded task.
     */
    public void reloadTasks(boolean updateNotification) {
        // reload replaces the list, so the task is looked up again by selectedId rather than by
        // selectedPosition.
        reload();
        Task task = repository.getCachedTask(selectedId);
        if (updateNotification && task != null) {
            TaskReminders.updateReminders(activity, repository, activity.getGeofenceManager(), task);
        }
    }

    private void updateHeader(boolean animate) {
        // Completed tasks count only as completed. An open task counts as due when its date is
        // today, and as overdue when the date lies in the past and is not today.
        TaskListListener listener = activity;
        int completed = 0;
        int incomplete = 0;
        int due = 0;
        int overdue = 0;
        for (int i = 0; i < tasks.size(); i++) {
            Task task = tasks.get(i);
            if (task.isCompleted()) {
                completed++;
            } else {
                incomplete++;
                long dueDate = task.getDateDue();
                if (DateFormatter.isToday(dueDate, true)) {
                    due++;
                } else if (DateFormatter.isInPast(dueDate)) {
                    overdue++;
                }
            }
        }
        // Example: 3 completed out of 8 gives 0.375 * 100 = 37.5, shown as 37. An empty list gives
        // 0 / 0 = NaN, which the int cast turns into 0.
        int percentage = (int) ((((float) completed) / tasks.size()) * 100);
        listener.showCompletionPercent(percentage, animate);
        listener.showOpenCount(incomplete);
        listener.showDueTodayCount(due);
        listener.showOverdueCount(overdue);
        listener.showCompletedCount(completed);
    }

    private void showRateDialog() {
        // Asked only once, and only when the last install or update is more than ten days old
        if (!activity.getPreferences().isRateAppShown() && getMillisSinceInstall() > 864000000L) {
            // The flag is set before the dialog opens, so a dialog dismissed without a choice also
            // counts as shown.
            activity.getPreferences().setRateAppShown(true);
            android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(activity);
            builder.setIcon(R.drawable.ic_star_24dp);
            builder.setTitle(R.string.dialog_rate_title);
            builder.setMessage(R.string.dialog_rate_message);
            builder.setPositiveButton(R.string.dialog_rate_now, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    openStore();
                }
            });
            builder.setNegativeButton(R.string.dialog_rate_no_thanks, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.show();
        }
    }

    /**
     * Time is measured from lastUpdateTime, so installing an update restarts the count. If the
     * package lookup fails, 0 is returned, which keeps the rate dialog from showing.
     */
    private long getMillisSinceInstall() {
        long lastUpdate = 0;
        try {
            long currentTime = System.currentTimeMillis();
            lastUpdate = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).lastUpdateTime;
            return currentTime - lastUpdate;
        } catch (PackageManager.NameNotFoundException exception) {
            exception.printStackTrace();
        }
        return lastUpdate;
    }

    private void openStore() {
        String baseUrl = "market://details?id=";
        try {
            // When the store app's package is not installed, the store's web page is opened in its
            // place.
            activity.getPackageManager().getPackageInfo("com.android.vending", 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            baseUrl = "https://play.google.com/store/apps/details?id=";
        }
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(baseUrl + activity.getPackageName())));
    }

    public void clearUndoStack() {
        // Pending entries are given up for good. For each task they hold, the image and audio
        // files and every location and time reminder with its task links are deleted, after which
        // no removal can be undone.
        while (!undoStack.empty()) {
            UndoEntry undoEntry = undoStack.pop();
            for (int i = 0; i < undoEntry.tasks.size(); i++) {
                Task task = undoEntry.tasks.get(i);
                deleteImageFile(task);
                deleteAudioFile(task);
                List<LocationReminder> reminders = repository.getLocationRemindersForTask(task.getId());
                for (LocationReminder reminder : reminders) {
                    repository.deleteLocationReminder(reminder);
                    repository.deleteTaskLinksForLocation(reminder.getId());
                }
                List<TimeReminder> timeReminders = repository.getTimeRemindersForTask(task.getId());
                for (TimeReminder reminder : timeReminders) {
                    repository.deleteTimeReminder(reminder);
                    repository.deleteTaskLinksForTimeReminder(reminder.getId());
                }
            }
        }
    }

    private void deleteAudioFile(Task task) {
        String filePath = task.getAudioPath();
        if (filePath != null && filePath.length() > 0) {
            // Audio files live by name under the "audio" folder of the app's files directory, as
            // startAudio expects.
            File dir = new File(activity.getFilesDir(), "audio");
            if (!dir.exists()) dir.mkdirs();
            File audioToDelete = new File(dir, filePath);
            audioToDelete.delete();
        }
    }

    public enum Action {
        COMPLETE, REMOVE
    }

    /**
     * Row view holder that handles swiping, completion styling and audio playback.
     */
    public class TaskViewHolder extends RecyclerView.ViewHolder implements TaskItemCallbacks {
        public final View contentView;
        public final View completeLayout;
        public final View completeIcon;
        public final View uncompleteIcon;
        public final View itemLayout;
        public final ImageView imageView;
        public final View completedOverlay;
        public final View highlightOverlay;
        public final View coverView;
        public final View deleteLayout;
        public final TextView title;
        public final TextView dateView;
        public final View textSeparator;
        public final View noteIcon;
        public final View locationIcon;
        public final View timeIcon;
        /**
         * The parent's width when the holder was created, used as the width of each of the three
         * panels and as the unit of every swipe offset and limit.
         */
        public final int width;
        /**
         * Pale tints of the primary colour shown while a row is being dragged for reordering.
         */
        public final int highlightColor;
        public final int highlightOverlayColor;
        private final String TAG2 = TaskViewHolder.class.getName();
        private final int minFlingVelocity;
        /**
         * True between onItemSelected and onItemReleased, and while it is set, horizontal moves do
         * not translate the row.
         */
        public boolean dragging;
        public final View audioButtons;
        public final ImageView playIcon;
        public final ImageView pauseIcon;
        public final ProgressBar progressBar;
        private final int duration = 500;
        /**
         * x of the last processed touch in the parent's coordinates, so each move's delta covers
         * only the motion since the previous event.
         */
        private float touchStartX;
        private int pointerId;
        private boolean swiping;
        /**
         * Time in ms between the last two moves, the divisor of the swipe velocity.
         */
        private long eventDelta;
        private long lastEventTime;
        /**
         * Horizontal velocity in px per second, positive to the right, read by settleRow for
         * flings.
         */
        private float velocity;
        private float lastRawY;
        private float downRawY;
        private float lastRawX;
        public int defaultColor;
        public boolean selected;
        /**
         * Copy of the bound task's completion state, used for the icon and the swipe preview.
         */
        public boolean completed;
        /**
         * Set when the gesture starts on the audio buttons, and also when the first move turns out
         * to be mostly vertical, and in both cases the rest of the gesture is not treated as a
         * swipe.
         */
        private boolean touchOnAudio;
        /**
         * Alpha of the item before a drag begins, restored on release because completed rows are
         * drawn at 0.5.
         */
        private float savedAlpha;
        /**
         * True until the first move beyond the touch slop, at which point the direction of the
         * gesture is decided.
         */
        private boolean firstMove;
        private float downRawX;
        public final ViewGroup parent;

        public TaskViewHolder(View v, ViewGroup parent) {
            super(v);
            this.parent = parent;
            defaultColor = Color.WHITE;
            contentView = v;
            completeLayout = contentView.findViewById(R.id.complete_layout);
            itemLayout = contentView.findViewById(R.id.item_layout);
            imageView = (ImageView) itemLayout.findViewById(R.id.image);
            completeIcon = completeLayout.findViewById(R.id.icon_complete);
            uncompleteIcon = completeLayout.findViewById(R.id.icon_uncomplete);
            completedOverlay = itemLayout.findViewById(R.id.completed_overlay);
            highlightOverlay = itemLayout.findViewById(R.id.image_highlighted_overlay);
            coverView = itemLayout.findViewById(R.id.transition_overlay);
            deleteLayout = contentView.findViewById(R.id.delete_layout);
            title = (TextView) contentView.findViewById(R.id.task_list_title);
            dateView = (TextView) contentView.findViewById(R.id.task_list_date);
            textSeparator = contentView.findViewById(R.id.text_separator);
            noteIcon = contentView.findViewById(R.id.icon_note);
            locationIcon = contentView.findViewById(R.id.icon_location_reminder);
            timeIcon = contentView.findViewById(R.id.icon_time_reminder);
            audioButtons = contentView.findViewById(R.id.audio_buttons);
            playIcon = (ImageView) contentView.findViewById(R.id.audio_play);
            pauseIcon = (ImageView) contentView.findViewById(R.id.audio_pause);
            progressBar = (ProgressBar) contentView.findViewById(R.id.audio_progress_bar);
            progressBar.setProgress(0);
            ViewCompat.setScaleX(progressBar, 0.0F);
            ViewCompat.setScaleY(progressBar, 0.0F);

            completed = false;

            int accentColor = activity.getPrimaryColor();
            int progressColor = activity.getRingColor();
            QuadrantColors colors = activity.getThemeProvider().getSelected();

            playIcon.getBackground().setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
            pauseIcon.getBackground().setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
            progressBar.getBackground().setColorFilter(progressColor, PorterDuff.Mode.SRC_IN);

            completeLayout.setBackgroundColor(colors.getCompleteColor());
            deleteLayout.setBackgroundColor(colors.getDeleteColor());
            coverView.setBackgroundColor(accentColor);

            itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    return true;
                }
            });
            // The row is three screens wide: complete panel, item and delete panel
            width = parent.getWidth();
            // The content is three panels wide and shifted left by one panel width so the middle
            // panel is visible. Example: a width of 1080 gives 3240 px of content shifted by
            // -1080, with the complete panel at 0, the item at 1080 and the delete panel at 2160.
            contentView.getLayoutParams().width = parent.getWidth() * 3;
            contentView.setTranslationX(offsetFor(1));
            if (completeLayout != null) {
                completeLayout.getLayoutParams().width = width;
                completeLayout.setTranslationX(width * 0);
            }
            if (itemLayout != null) {
                itemLayout.getLayoutParams().width = width;
                itemLayout.setTranslationX(width * 1);
            }
            if (deleteLayout != null) {
                deleteLayout.getLayoutParams().width = width;
                deleteLayout.setTranslationX(width * 2);
            }
            // A fixed threshold of 500 px per second, so the system minimum that settleRow falls
            // back to applies only when this value is not positive.
            minFlingVelocity = 500;

            float[] hsv = new float[3];
            int color = activity.getPrimaryColor();
            Color.colorToHSV(color, hsv);
            // The hue of the primary colour is kept, with saturation 0.2 and value 0.95 giving a
            // pale tint. The overlay uses the same colour at alpha 200 of 255.
            hsv[1] = 0.2f;
            hsv[2] = 0.95f;
            highlightColor = Color.HSVToColor(hsv);
            highlightOverlayColor = Color.HSVToColor(200, hsv);
        }

        /**
         * Opening a task stops playback and records selectedPosition and selectedId. Later calls
         * such as editSelectedTask and scheduleReminder act on that selection.
         */
        private void openTask() {
            // Playback stops before anything opens. A position out of range, such as -1 for a row
            // being removed, opens nothing.
            if (audioPlaying) {
                stopAudio();
            }

            int index = getAdapterPosition();
            if (index >= 0 && index < tasks.size()) {
                Task taskToEdit = tasks.get(index);
                selectedPosition = index;
                selectedId = taskToEdit.getId();

                List<LocationReminder> reminders = repository.getLocationRemindersForTask(selectedId);
                List<TimeReminder> timeReminders = repository.getTimeRemindersForTask(selectedId);

                activity.getBottomSheet().showTask(taskToEdit, reminders, timeReminders, false);
            }
        }

        private void stopAudio() {
            // Cleanup order: the tooltip is hidden, the progress thread is stopped before the
            // player is released, and the controls of the row at playingPosition are reset. That
            // row need not be this holder, because any row can stop whichever audio is playing.
            if (tooltip != null && tooltip.isShown()) {
                tooltip.hide();
            }

            if (progressUpdater != null) progressUpdater.stop();
            if (mediaPlayer != null) {
                mediaPlayer.stop();
                mediaPlayer.reset();
                mediaPlayer.release();
            }
            TaskViewHolder playingHolder = (TaskViewHolder) activity.getRecyclerView().findViewHolderForAdapterPosition(playingPosition);
            if (playingHolder != null) {
                ViewCompat.animate(playingHolder.progressBar)
                        .scaleX(0f)
                        .scaleY(0f)
                        .setInterpolator(new AnticipateInterpolator())
                        .start();
                playingHolder.pauseIcon.setVisibility(View.INVISIBLE);
                playingHolder.playIcon.setVisibility(View.VISIBLE);
            }

            audioPlaying = false;
            mediaPlayer = null;
        }

        private void showTooltip() {
            // The tooltip shows the task's audio text under the play icon at no more than 75% of
            // the item width, and closes only on a touch inside it.
            tooltip = it.sephiroth.android.library.tooltip.Tooltip.make(activity,
                    new it.sephiroth.android.library.tooltip.Tooltip.Builder(0)
                            .anchor(playIcon, it.sephiroth.android.library.tooltip.Tooltip.Gravity.BOTTOM)
                            .closePolicy(new it.sephiroth.android.library.tooltip.Tooltip.ClosePolicy()
                                    .insidePolicy(true, false)
                                    .outsidePolicy(false, false), 0L)
                            .activateDelay(0L)
                            .showDelay(100L)
                            .fitToScreen(true)
                            .text(tasks.get(getAdapterPosition()).getAudioText())
                            .maxWidth((int) (itemLayout.getWidth() * 0.75f))
                            .withArrow(true)
                            .withOverlay(false)
                            .withStyleId(R.style.ToolTipLayoutCustomStyle)
                            .build());
            tooltip.show();
        }

        /**
         * Used when a row is rebound during playback: the controls come back, and the completion
         * listener is attached to the existing player so it reports to this holder.
         */
        private void showAudioControls() {
            showTooltip();
            ViewCompat.animate(progressBar)
                    .scaleX(1f)
                    .scaleY(1f)
                    .setInterpolator(new OvershootInterpolator())
                    .start();
            playIcon.setVisibility(View.INVISIBLE);
            pauseIcon.setVisibility(View.VISIBLE);
            if (mediaPlayer != null) {
                mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        onAudioComplete(mp);
                    }
                });
            }
        }

        private void startAudio() {
            // Playback on another row is stopped first. A player that already exists here, meaning
            // this row's paused audio, is resumed. Otherwise the file is opened, and any failure
            // to open, set or prepare it resets the controls through stopAudio.
            if (audioPlaying && playingPosition != getAdapterPosition()) {
                stopAudio();
            }
            showTooltip();
            playIcon.setVisibility(View.INVISIBLE);
            pauseIcon.setVisibility(View.VISIBLE);
            if (mediaPlayer != null) {
                mediaPlayer.start();
            } else {
                playingPosition = getAdapterPosition();
                String filePath = tasks.get(getAdapterPosition()).getAudioPath();
                File dir = new File(activity.getFilesDir(), "audio");
                if (!dir.exists()) dir.mkdirs();
                File audioFile = new File(dir, filePath);

                FileInputStream fis = null;
                try {
                    fis = new FileInputStream(audioFile);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    stopAudio();
                    return;
                }

                mediaPlayer = new MediaPlayer();
                try {
                    // The player takes the file descriptor, after which the stream is closed.
                    mediaPlayer.setDataSource(fis != null ? fis.getFD() : null);
                    fis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    stopAudio();
                    return;
                }
                try {
                    mediaPlayer.prepare();
                } catch (IOException e) {
                    e.printStackTrace();
                    stopAudio();
                    return;
                }

                // This listener starts playback, marks audioPlaying and launches the
                // ProgressUpdater on a new thread.
                mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        ViewCompat.animate(progressBar)
                                .scaleX(1f)
                                .scaleY(1f)
                                .setInterpolator(new OvershootInterpolator())
                                .start();
                        mp.start();
                        audioPlaying = true;
                        progressUpdater = new ProgressUpdater();
                        new Thread(progressUpdater).start();
                    }
                });

                mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        onAudioComplete(mp);
                    }
                });
            }
        }

        /**
         * The player and audioPlaying are kept, so the next startAudio resumes from the same
         * point.
         */
        private void pauseAudio() {
            pauseIcon.setVisibility(View.INVISIBLE);
            playIcon.setVisibility(View.VISIBLE);
            if (mediaPlayer != null) mediaPlayer.pause();
            if (tooltip != null) tooltip.hide();
        }

        /**
         * The distance is returned in dp, so the 15 dp thresholds it is compared with do not
         * depend on screen density. Example: dx 30 px and dy 40 px at density 2 give 50 px, which
         * is 25 dp.
         */
        private float getDistance(float x1, float y1, float x2, float y2) {
            float dx = x1 - x2;
            float dy = y1 - y2;
            float distanceInPx = (float) Math.sqrt(dx * dx + dy * dy);
            return pxToDp(distanceInPx);
        }

        /**
         * Shifts the rectangle by each view's left and top, up the parent chain, so a rectangle in
         * the view's own coordinates ends in those of the parent of the view carrying the given
         * id. The walk stops after that view has been added, and the rectangle's size is kept.
         */
        private void accumulateHitRect(Rect rectToAdd, View view, int id) {
            // Example: a rect at 0,0 sized 40 by 40 in a view placed at 10,5, whose parent is at
            // 0,100 and carries the id, ends at 10,105 to 50,145.
            if (rectToAdd != null && view != null) {
                Rect frame = new Rect();
                view.getHitRect(frame);
                rectToAdd.top += frame.top;
                rectToAdd.bottom += frame.top;
                rectToAdd.left += frame.left;
                rectToAdd.right += frame.left;
                if (view.getId() != id) {
                    accumulateHitRect(rectToAdd, (View) view.getParent(), id);
                }
            }
        }

        /**
         * The starting rect is already in the coordinates of the first view's parent, as
         * getHitRect gives it. The offsets of the views up to and including the given parent are
         * then added while width and height are restored each step. The result can be compared
         * with touch points given in that parent's own parent.
         */
        private void accumulateHitRect(Rect rectToAdd, View view, View parent) {
            if (rectToAdd != null && view != null) {
                Rect frame = new Rect();
                view.getHitRect(frame);
                int height = rectToAdd.bottom - rectToAdd.top;
                int width = rectToAdd.right - rectToAdd.left;
                rectToAdd.top += frame.top;
                rectToAdd.bottom = height + rectToAdd.top;
                rectToAdd.left += frame.left;
                rectToAdd.right = rectToAdd.left + width;
                if (view != parent) {
                    accumulateHitRect(rectToAdd, (View) view.getParent(), parent);
                }
            }
        }

        /**
         * Runs on the holder that started or last showed the player. The bar is filled to its
         * maximum before it shrinks away, and the state is cleared as stopAudio clears it.
         */
        private void onAudioComplete(MediaPlayer mp) {
            if (tooltip != null && tooltip.isShown()) {
                tooltip.hide();
            }
            progressUpdater.stop();
            mp.stop();
            mp.reset();
            mp.release();
            progressBar.setProgress(progressBar.getMax());
            ViewCompat.animate(progressBar)
                    .scaleX(0f)
                    .scaleY(0f)
                    .setInterpolator(new AnticipateInterpolator())
                    .start();
            audioPlaying = false;
            pauseIcon.setVisibility(View.INVISIBLE);
            playIcon.setVisibility(View.VISIBLE);
            mediaPlayer = null;
        }

        /**
         * Offsets for width 1000: resting -1000, complete limit -900, delete limit -1100. At -900
         * or beyond, the task is completed. Between -1100 and -1000, a fast leftward fling over 15
         * dp deletes it, and any other release slides back. At -1100 or below, it is deleted.
         * Between -1000 and -900, a fast rightward fling completes it, and any other release
         * slides back to rest.
         */
        private void settleRow(View v, float offset, float deleteLimit, float resetPosition, float cancelLimit) {
            ViewConfiguration vc = ViewConfiguration.get(v.getContext());
            int flingVelocity = minFlingVelocity > 0 ? minFlingVelocity : vc.getScaledMinimumFlingVelocity();
            int swipeMaxVelocity = vc.getScaledMaximumFlingVelocity();

            Point size = new Point();
            activity.getWindowManager().getDefaultDisplay().getSize(size);

            // Flings count only when the finger has travelled more than 15 dp, so a quick jitter
            // is not read as a swipe.
            boolean movedFarEnough = getDistance(downRawX, downRawY, lastRawX, lastRawY) > 15;

            if (offset < resetPosition || offset > cancelLimit) {
                if (offset >= cancelLimit) {
                    completeTask(this);
                } else if (offset <= resetPosition && offset >= deleteLimit) {
                    if (velocity < 0 && Math.abs(velocity) >= flingVelocity && Math.abs(velocity) <= swipeMaxVelocity && movedFarEnough) {
                        animateDelete(this, deleteLimit);
                    } else {
                        slideBackTask(this);
                    }
                } else if (offset <= deleteLimit) {
                    animateDelete(this, offset);
                }
            } else {
                if (velocity > 0 && Math.abs(velocity) >= flingVelocity && Math.abs(velocity) <= swipeMaxVelocity && movedFarEnough) {
                    completeTask(this);
                } else {
                    slideOutTask(this);
                }
            }
        }

        /**
         * When the images folder is missing nothing is loaded, and read errors are only logged,
         * which leaves the image view as it was.
         */
        private void loadThumbnail(String filePath) {
            File dir = new File(activity.getFilesDir(), "images");
            if (dir.exists()) {
                File imageToLoad = new File(dir, filePath);
                // Get the dimensions of the bitmap
                BitmapFactory.Options bmOptions = new BitmapFactory.Options();
                // This pass decodes only the bounds, not the pixels, to learn the photo's size
                // cheaply.
                bmOptions.inJustDecodeBounds = true;

                try {
                    FileInputStream fis = new FileInputStream(imageToLoad);
                    BitmapFactory.decodeStream(fis, null, bmOptions);
                    fis.close();
                    int photoHeight = bmOptions.outHeight;
                    int photoWidth = bmOptions.outWidth;
                    DisplayMetrics displayMetrics = new DisplayMetrics();
                    activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
                    int height = displayMetrics.heightPixels;
                    int width = displayMetrics.widthPixels;
                    int maxSize = height > width ? height : width;
                    float ratio = ((float) maxSize / (float) photoWidth);
                    // The width is scaled to half the screen's longer side and the height in
                    // proportion. Example: a 1080 by 1920 screen and a 4000 by 3000 photo give
                    // ratio 0.48, so the request is 960 by 720.
                    int reqWidth = (int) ((int) (photoWidth * ratio) * 0.5f);
                    int reqHeight = (int) ((int) (photoHeight * ratio) * 0.5f);
                    // Load a downscaled copy into the ImageView
                    Picasso.with(imageView.getContext())
                            .load(imageToLoad)
                            .resize(reqWidth, reqHeight)
                            .into(imageView);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        private float pxToDp(float px) {
            return px / activity.getResources().getDisplayMetrics().density;
        }

        public int getSwipeWidth() {
            // The resting translation, -width, at which the item panel fills the row.
            return offsetFor(1);
        }

        public void updateCompletionIcon() {
            // A completed row offers the reopen icon on the undo colour, and an open row offers
            // the complete icon on the complete colour.
            QuadrantColors quadrantColors = activity.getThemeProvider().getSelected();
            if (completed) {
                uncompleteIcon.setVisibility(View.VISIBLE);
                completeIcon.setVisibility(View.INVISIBLE);
                completeLayout.setBackgroundColor(quadrantColors.getUndoButtonColor());
            } else {
                uncompleteIcon.setVisibility(View.INVISIBLE);
                completeIcon.setVisibility(View.VISIBLE);
                completeLayout.setBackgroundColor(quadrantColors.getCompleteColor());
            }
        }

        @Override
        public void onItemSelected() {
            dragging = true;
            itemLayout.setBackgroundColor(highlightColor);
            if (highlightOverlay != null) {
                highlightOverlay.setBackgroundColor(highlightOverlayColor);
                highlightOverlay.setVisibility(View.VISIBLE);
            }
            stopAudio();
            savedAlpha = itemLayout.getAlpha();
            itemLayout.setAlpha(1);
        }

        @Override
        public void onItemReleased() {
            // Dropping a row can leave a completed task at the top, so the rate dialog is
            // considered here as well.
            dragging = false;
            itemLayout.setBackgroundColor(defaultColor);
            if (highlightOverlay != null) highlightOverlay.setVisibility(View.INVISIBLE);
            if (isFirstTaskCompleted()) showRateDialog();
            itemLayout.setAlpha(savedAlpha);
        }

        public int getWidth() {
            return width;
        }

        public View getItemLayout() {
            return itemLayout;
        }

        public int offsetFor(int i) {
            // Panel i sits at -i * width. Example: with width 1080, offsetFor(1) is -1080.
            return -i * width;
        }

        public void setCompleted(boolean completed) {
            this.completed = completed;
        }

        public void setSelected(boolean selected) {
            this.selected = selected;
        }

        public void applyCompletedStyle(boolean completed) {
            // The background is reset to white in both states, which also clears the drag
            // highlight.
            defaultColor = Color.WHITE;

            itemLayout.setBackgroundColor(defaultColor);

            // Completed titles are struck through over their whole length and the item drawn at
            // half alpha.
            if (completed) {
                SpannableString spanString = new SpannableString(title.getText());
                spanString.setSpan(new StrikethroughSpan(), 0, title.getText().length(), 0);
                title.setText(spanString);
                itemLayout.setAlpha(0.5f);
            } else {
                Spannable spanString = new SpannableString(title.getText());
                Object[] spans = spanString.getSpans(0,
                        title.getText().length(), Object.class);
                for (Object span : spans) {
                    // Only CharacterStyle spans are removed, which include the strikethrough added
                    // above.
                    if (span instanceof CharacterStyle) {
                        spanString.removeSpan(span);
                    }
                }
                title.setText(spanString);
                itemLayout.setAlpha(1);
            }
        }

        public void setSwiping(boolean swiping) {
            this.swiping = swiping;
        }

        public boolean isSwiping() {
            return swiping;
        }

        public void setCompleteAlpha(float offset) {
            completeLayout.setAlpha(offset);
            // While the complete panel is partly shown, the current style stays; at full reveal,
            // the style the task would switch to is previewed. Example: an open task at alpha 0.5
            // gives (true) == false, so it keeps the open style, and at alpha 1 it gives false ==
            // false, so the completed style is shown.
            this.applyCompletedStyle((offset < 1) == completed);
        }

        public void setDeleteAlpha(float offset) {
            deleteLayout.setAlpha(offset);
        }

        public void onSingleTap(View v, MotionEvent event) {
            // Taps are ignored while an animation holds the row. A touch that travelled more than
            // 15 dp is settled like a swipe end, and a shorter one resets the row and counts as a
            // tap.
            if (!isSwiping()) {
                float distance = getDistance(downRawX, downRawY, lastRawX, lastRawY);
                if (distance > 15) {
                    // The limits sit 10% of the width on each side of rest. Example: width 1000
                    // puts the complete limit at -900 and the delete limit at -1100.
                    float resetPosition = getSwipeWidth();
                    float cancelLimit = resetPosition + width * 0.1f;
                    float deleteLimit = resetPosition - width * 0.1f;
                    settleRow(v, v.getTranslationX(), deleteLimit, resetPosition, cancelLimit);

                } else {
                    v.setTranslationX(getSwipeWidth());
                    if (audioButtons.getVisibility() == View.VISIBLE) {
                        Rect hitRect = new Rect(0, 0, audioButtons.getWidth(), audioButtons.getHeight());
                        // The audio buttons' bounds are carried up to the row, and a tap inside
                        // them toggles pause and play, while a tap anywhere else opens the task.
                        accumulateHitRect(hitRect, audioButtons, R.id.task_list_row);
                        if (hitRect.contains((int) event.getX(), (int) event.getY())) {
                            if (pauseIcon.getVisibility() == View.VISIBLE) {
                                pauseAudio();
                            } else if (playIcon.getVisibility() == View.VISIBLE) {
                                startAudio();
                            }
                        } else {
                            openTask();
                        }
                    } else {
                        openTask();
                    }
                }
            }
        }

        public boolean onSwipeTouch(View v, MotionEvent event) {
            // Returning false during an animation hands the touch back, so no new swipe can start
            // on the row.
            if (isSwiping()) {
                return false;
            }

            int action = event.getActionMasked();

            final Rect hitRect = new Rect();
            v.getHitRect(hitRect);

            float resetPosition = getSwipeWidth();
            float cancelLimit = resetPosition + width * 0.1f;
            float deleteLimit = resetPosition - width * 0.1f;

            final float offset = v.getTranslationX();

            float dragSlop;
            ViewConfiguration vc = ViewConfiguration.get(v.getContext());
            dragSlop = vc.getScaledTouchSlop();
            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    if (isSwiping()) {
                        return false;
                    }
                    pointerId = event.getPointerId(0);
                    // The x is stored in the parent's coordinates by adding the view's left, so
                    // later deltas are not disturbed by the row's own translation.
                    touchStartX = hitRect.left + event.getX();
                    downRawX = event.getRawX();
                    lastRawX = event.getRawX();
                    downRawY = event.getRawY();
                    lastRawY = event.getRawY();
                    lastEventTime = event.getEventTime();
                    firstMove = true;
                    touchOnAudio = false;

                    // A gesture that begins on the audio buttons is flagged so it never drags the
                    // row and its tap reaches onSingleTap.
                    if (audioButtons.getVisibility() == View.VISIBLE) {
                        int x = (int) event.getX();
                        int absoluteX = hitRect.left + x;
                        int y = (int) event.getY();
                        int absoluteY = hitRect.top + y;

                        Rect audioBounds = new Rect();

                        audioButtons.getHitRect(audioBounds);

                        accumulateHitRect(audioBounds, (View) audioButtons.getParent(), v);

                        if (audioBounds.contains(absoluteX, absoluteY)) {
                            touchOnAudio = true;
                        }
                    }
                    return true;
                case MotionEvent.ACTION_MOVE:
                    int pointerIndex = event.findPointerIndex(pointerId);
                    // A move from a different pointer ends up at the final return true without
                    // moving the row.
                    if (pointerIndex == -1) {
                        break;
                    }
                    if (isSwiping()) {
                        return false;
                    }

                    if (touchOnAudio) return false;
                    float x = event.getX(pointerIndex);
                    float localOffset = hitRect.left + x;
                    float delta = localOffset - touchStartX;

                    // While firstMove is set, moves within the touch slop are ignored, so the row
                    // does not shift before the gesture has a direction.
                    if (firstMove && (!firstMove || !(Math.abs(delta) > dragSlop))) return false;
                    eventDelta = event.getEventTime() - lastEventTime;
                    lastEventTime = event.getEventTime();

                    float targetPosition = v.getTranslationX() + delta;

                    if (firstMove) {
                        float xDiff = Math.abs(event.getRawX() - downRawX);
                        float yDiff = Math.abs(event.getRawY() - downRawY);

                        // Compute the angle in degrees.
                        Vector2 v1 = new Vector2(1, 0);
                        // The angle is measured against the x axis from the total travel since the
                        // down event. Example: xDiff 30 and yDiff 10 give about 18 degrees, so the
                        // swipe goes on. Any gesture at 25 degrees or more, or with yDiff >=
                        // xDiff, is left to the list for scrolling.
                        Vector2 v2 = new Vector2(xDiff, yDiff);
                        v2.normalize();
                        double angle = Math.acos(v1.dot(v2)) / Math.PI * 180.0;

                        firstMove = false;

                        if (yDiff >= xDiff || angle >= 25) {
                            touchOnAudio = true;
                            return false;
                        }
                    }

                    // Velocity is in px per second. Example: 20 px in 16 ms gives 1250, and a zero
                    // delta or time gives 0.
                    velocity = Math.abs(delta) > 0.0f && eventDelta > 0L ? (delta / eventDelta) * 1000.0f : 0.0f;
                    // The translation is clamped between 0, where the complete panel is fully
                    // shown, and -2 * width, where the delete panel is.
                    float upperLimit = width * 0;
                    float lowerLimit = width * -2;
                    if (!dragging) {
                        if (targetPosition > upperLimit) {
                            targetPosition = upperLimit;
                        } else if (targetPosition < lowerLimit) {
                            targetPosition = lowerLimit;
                        }

                        if (targetPosition > resetPosition) {
                            // The panel fades in across the 10% band. Example: width 1000, target
                            // -950, resting -1000 and limit -900 give 50 / 100 = 0.5, and past the
                            // limit the alpha stays 1.
                            float alpha = targetPosition <= cancelLimit
                                    ? Math.abs(targetPosition - resetPosition) / Math.abs(resetPosition - cancelLimit) : 1;
                            setCompleteAlpha(alpha);
                        } else if (targetPosition < resetPosition) {
                            float alpha = targetPosition >= deleteLimit
                                    ? Math.abs(resetPosition - targetPosition) / Math.abs(resetPosition - deleteLimit) : 1;
                            setDeleteAlpha(alpha);
                        }

                        v.setTranslationX(targetPosition);
                    }
                    // The reference point moves to this event, so the next delta counts only new
                    // motion.
                    touchStartX = hitRect.left + event.getX(pointerIndex);
                    return !touchOnAudio;
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                    // Only a gesture that actually moved horizontally past the slop is settled.
                    // Taps are left to onSingleTap.
                    if (!touchOnAudio && !firstMove) {
                        // offset is the translation read when this event began. A gesture that
                        // never got past the slop or was flagged is not settled here.
                        if (isSwiping()) {
                            return !touchOnAudio;
                        }
                        settleRow(v, offset, deleteLimit, resetPosition, cancelLimit);
                    }
                    return !touchOnAudio;
            }
            return true;
        }
    }

    /**
     * Runs on its own thread and every 50 ms copies the player's position onto the progress bar of
     * the row at playingPosition, until stop is called.
     */
    private class ProgressUpdater implements Runnable {

        private final AtomicBoolean stopped = new AtomicBoolean(false);

        /**
         * stop takes the same lock as the read in run, so once stop returns, no read of the player
         * is in progress.
         */
        public synchronized void stop() {
            stopped.set(true);
        }

        @Override
        public void run() {
            while (!stopped.get()) {
                TaskViewHolder playingHolder = (TaskViewHolder) activity.getRecyclerView().findViewHolderForAdapterPosition(playingPosition);
                // The player is read under the lock stop() takes, after checking the flag again, so
                // once stop() returns the released player is no longer read.
                synchronized (this) {
                    if (playingHolder != null && !stopped.get()) {
                        // Example: position 30000 ms of 120000 ms gives 0.25, so a bar with
                        // maximum 100 is set to 25.
                        float progress = (float) mediaPlayer.getCurrentPosition() / (float) mediaPlayer.getDuration();
                        playingHolder.progressBar.setProgress((int) Math.floor(playingHolder.progressBar.getMax() * progress));
                    }
                }

                try {
                    // A 50 ms sleep gives about 20 updates per second, and an interrupt is only
                    // logged before the loop checks the flag again.
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * One undo step. tasks holds the tasks removed together, moves holds the row moves made after
     * the removal, completed sends the tasks to the end on restore, and sorted makes
     * restoreUndoEntry resort the list instead of notifying each insert.
     */
    private class UndoEntry {
        public final List<Task> tasks = new ArrayList<>();
        final Stack<Move> moves = new Stack<>();
        private boolean completed;
        private boolean sorted;

        UndoEntry() {
        }

        UndoEntry(Task task) {
            tasks.add(task);
        }

        public void recordMove(int fromIndex, int toIndex) {
            // Moves are pushed in the order they happen, and restoreUndoEntry pops them newest
            // first.
            moves.push(new Move(fromIndex, toIndex));
        }

        public void setCompleted(boolean completed) {
            this.completed = completed;
        }

        public void setSorted(boolean sorted) {
            this.sorted = sorted;
        }

        public class Move {
            final int from;
            final int to;

            Move(int fromIndex, int toIndex) {
                from = fromIndex;
                to = toIndex;
            }
        }
    }
}
