/*
 * Stores tasks and their time and location reminders in SQLite through TaskDatabaseHelper, and
 * keeps an in-memory, index-ordered copy of one type and list of tasks in the tasks field, plus a
 * static map from task id to a weak reference to the Task. Every method that touches the database
 * opens it from the helper, runs one query or write, and closes it in finally. A caught
 * SQLException is only logged, so callers get the default value: 0, -1, null, an empty list, or
 * the object they passed in. Order lives in the list_index column: reordering methods rearrange a
 * list and then renumber it, writing back only rows whose index changed. loadTasks fills the
 * cached list and must run before any method that reads or changes that list. Reminders are tied
 * to tasks through the link tables tasks_time_reminders and tasks_location_reminders.
 */
package com.lanvovik.ike.data.stats;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

/**
 * Two families of methods share the renumbering idea: those working on the cached tasks list end
 * in renumberCachedTasks, while those working on a freshly queried list end in renumberTasks,
 * which also calls the onListReordered hook.
 */
public class TaskDatabase {

    public static final String TAG = TaskDatabase.class.getName();

    /**
     * Static, so it is shared by every TaskDatabase instance, and loadTasks clears it for all of
     * them. Keys are String.valueOf(id); a lookup can yield a reference whose get() is null once
     * the Task has been collected.
     */
    public static final HashMap<String, WeakReference<Task>> taskCache = new HashMap<>();

    private Context context;
    private TaskDatabaseHelper helper;

    /**
     * Projection for queries on the tasks table. Reads look each column up by name with
     * getColumnIndex, so the order here does not matter, but a column left out of this array would
     * make getColumnIndex return -1 for it.
     */
    String[] taskColumns = new String[] {"_id", "title", "type", "list",
            "list_index", "date_created", "completed", "date_completed",
            "date_updated", "date_due", "date_due_original", "image_path",
            "audio_path", "audio_text", "notes", "date_due_all_day",
            "date_due_repeat_value", "date_due_repeat_unit",
            "date_due_repeat_custom", "time_reminder_count",
            "location_reminder_count"};

    String[] timeReminderColumns = new String[] {
            "_id", "time_value", "time_unit", "hour", "minute"};

    String[] locationReminderColumns = new String[] {
            "_id", "place_id", "place_name", "place_address", "place_phone",
            "place_lat", "place_lon", "place_updated", "place_reminder_type"};

    String[] taskLocationColumns = new String[] {
            "_id", "task_id", "location_reminder_id"};

    /**
     * Null until loadTasks runs; indexOfTask, insertTask, swapTasks, reorderTasks, moveTaskToTop,
     * renumberCachedTasks, deleteTask, removeTask, refreshCacheEntry and firstCompletedIndexExcept
     * all dereference it.
     */
    private List<Task> tasks;

    /**
     * Builds a Task for every tasks row matching the raw SQL whereClause (null selects all rows),
     * in whatever order SQLite returns them. A new list is returned on each call and the cache is
     * not touched, so these Task objects are separate from the cached ones.
     */
    private List<Task> queryTasks(String whereClause) {
        List<Task> tasks = new ArrayList<>();
        SQLiteDatabase db = null;
        Cursor cursor;
        try {
            db = helper.getReadableDatabase();
            cursor = db.query("tasks", taskColumns,
                    whereClause, null, null, null, null);
            while (cursor.moveToNext()) {
                int idCol = cursor.getColumnIndex("_id");
                int titleCol = cursor.getColumnIndex("title");
                int typeCol = cursor.getColumnIndex("type");
                int indexCol = cursor.getColumnIndex("list_index");
                int listCol = cursor.getColumnIndex("list");
                int createdCol = cursor.getColumnIndex("date_created");
                int completedCol = cursor.getColumnIndex("completed");
                int completedDateCol = cursor.getColumnIndex("date_completed");
                int updatedCol = cursor.getColumnIndex("date_updated");
                int dueCol = cursor.getColumnIndex("date_due");
                int dueOriginalCol = cursor.getColumnIndex("date_due_original");
                int imageCol = cursor.getColumnIndex("image_path");
                int audioCol = cursor.getColumnIndex("audio_path");
                int audioTextCol = cursor.getColumnIndex("audio_text");
                int notesCol = cursor.getColumnIndex("notes");
                int dueAllDayCol = cursor.getColumnIndex("date_due_all_day");
                int dueRepeatCol = cursor.getColumnIndex("date_due_repeat_value");
                int repeatUnitCol = cursor.getColumnIndex("date_due_repeat_unit");
                int repeatCustomCol = cursor.getColumnIndex("date_due_repeat_custom");
                int timeReminderCountCol = cursor.getColumnIndex("time_reminder_count");
                int locationReminderCountCol = cursor.getColumnIndex("location_reminder_count");

                // completed is stored as an integer, and only the value 1 reads back as true;
                // date_due_all_day follows the same rule below.
                Task.TaskBuilder builder = new Task.TaskBuilder(
                        cursor.getString(titleCol),
                        cursor.getInt(typeCol),
                        cursor.getInt(listCol),
                        cursor.getInt(indexCol),
                        cursor.getLong(createdCol),
                        cursor.getInt(completedCol) == 1
                );
                builder.withId(cursor.getLong(idCol))
                        .withDateCompleted(cursor.getLong(completedDateCol))
                        .withDateUpdated(cursor.getLong(updatedCol))
                        .withDateDue(cursor.getLong(dueCol))
                        .withDateDueOriginal(cursor.getLong(dueOriginalCol))
                        .withImagePath(cursor.getString(imageCol))
                        .withAudioPath(cursor.getString(audioCol))
                        .withAudioText(cursor.getString(audioTextCol))
                        .withNotes(cursor.getString(notesCol))
                        .withDueAllDay(cursor.getInt(dueAllDayCol) == 1)
                        .withDueRepeatValue(cursor.getInt(dueRepeatCol))
                        .withDueRepeatUnit(cursor.getInt(repeatUnitCol))
                        .withDueRepeatCustom(cursor.getInt(repeatCustomCol))
                        .withTimeReminderCount(cursor.getInt(timeReminderCountCol))
                        .withLocationReminderCount(cursor.getInt(locationReminderCountCol));

                tasks.add(builder.build());
            }
            cursor.close();
        } catch (SQLException ex) {
            Log.w("SQLException", ex.fillInStackTrace());
        } finally {
            if (db != null) {
                db.close();
            }
        }
        // On an SQLException the list holds only the rows built before the failure, and may be
        // empty.
        return tasks;
    }
    /**
     * Counts incomplete tasks of every type in the list by opening a cursor over the matching rows
     * and taking getCount.
     */
    public int countIncomplete(long list) {
        SQLiteDatabase db = null;
        int count = 0;
        Cursor cursor;
        try {
            db = helper.getReadableDatabase();
            cursor = db.query("tasks", null,
                    "list=" + String.valueOf(list) + " AND completed = 0",
                    null, null, null, null);
            // The count comes from the cursor's row count, so all columns of every matching row
            // are selected just to be counted.
            count = cursor.getCount();
            cursor.close();
        } catch (SQLException ex) {
            Log.w("SQLException", ex.fillInStackTrace());
        } finally {
            if (db != null) {
                db.close();
            }
        }
        return count;
    }

    /**
     * Counts all tasks, completed or not, with the given type in the given list; 0 is also the
     * result after a logged SQLException.
     */
    public int countTasks(long list, int type) {
        SQLiteDatabase db = null;
        int count = 0;
        Cursor cursor;
        try {
            db = helper.getReadableDatabase();
            cursor = db.query("tasks", null,
                    "type=" + String.valueOf(type) +
                            " AND list=" + String.valueOf(list),
                    null, null, null, null);
            count = cursor.getCount();
            cursor.close();
        } catch (SQLException ex) {
            Log.w("SQLException", ex.fillInStackTrace());
        } finally {
            if (db != null) {
                db.close();
            }
        }
        return count;
    }

    /**
     * Counts incomplete tasks of the type and list whose date_due lies strictly between 0 and due.
     * With due = 1000, rows with date_due 1 to 999 count, while 0 and 1000 do not.
     */
    public int countDueTasks(long list, int type, long due) {
        SQLiteDatabase db = null;
        int count = 0;
        Cursor cursor;
        try {
            db = helper.getReadableDatabase();
            cursor = db.query("tasks", null,
                    "type=" + String.valueOf(type)
                    + " AND list=" + String.valueOf(list)
                    + " AND completed = 0 AND date_due >  0"
                    + " AND date_due < " + String.valueOf(due),
                    null, null, null, null);
            count = cursor.getCount();
            cursor.close();
        } catch (SQLException ex) {
            Log.w("SQLException", ex.fillInStackTrace());
        } finally {
            if (db != null) {
                db.close();
            }
        }
        return count;
    }

    /**
     * The range is open below and closed above: with lowerBound 100 and upperBound 200, date_due
     * 150 and 200 are counted and 100 is not.
     */
    public int countIncompleteDueInRange(long list, int type, long lowerBound, long upperBound) {
        SQLiteDatabase db = null;
        int count = 0;
        Cursor cursor;
        try {
            db = helper.getReadableDatabase();
            cursor = db.query("tasks", null,
                    "type=" + String.valueOf(type)
                            + " AND completed = 0"
                            + " AND list=" + String.valueOf(list)
                            + " AND date_due > " + String.valueOf(lowerBound)
                            + " AND date_due <= " + String.valueOf(upperBound),
                    null, null, null, null);
            count = cursor.getCount();
            cursor.close();
        } catch (SQLException ex) {
            Log.w("SQLException", ex.fillInStackTrace());
        } finally {
            if (db != null) {
                db.close();
            }
        }
        return count;
    }

    /**
     * Position in the cached list as found by List.indexOf, so it relies on Task.equals; -1 when
     * absent.
     */
    public int indexOfTask(Task task) {
        return tasks.indexOf(task);
    }

    /**
     * Returns the position of the first completed task in list, not counting the task with the
     * given id, or list.size() when no other completed task exists. The list is expected to be in
     * list_index order, so the result is where an incomplete task belongs.
     */
    public int findInsertIndex(List<Task> list, long id) {
        int insertAt;
        for (insertAt = 0; insertAt < list.size(); insertAt++) {
            Task current = list.get(insertAt);
            // This reduces to skipping the entry whose id equals the argument; when id is -1
            // nothing is skipped.
            if (id != -1 && (id == -1 || current.getId() == id)) {
                continue;
            }
            if (current.isCompleted()) {
                return insertAt;
            }
        }
        return list.size();
    }

    /**
     * Adds a row to tasks_location_reminders linking a task to a location reminder; the result
     * stays -1 if the insert throws, and SQLiteDatabase.insert also returns -1 on error.
     */
    public long insertTaskLocationReminder(long taskId, long locationReminderId) {
        SQLiteDatabase db = null;
        long id = -1;
        try {
            db = helper.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("task_id", taskId);
            values.put("location_reminder_id", locationReminderId);
            id = db.insert("tasks_location_reminders", null, values);
        } catch (SQLException ex) {
            Log.w("SQLException", ex.fillInStackTrace());
        } finally {
            if (db != null) {
                db.close();
            }
        }
        return id;
    }

    /**
     * Inserts the reminder's fields as a new row and gives the same object back with the new row
     * id set.
     */
    public LocationReminder insertLocationReminder(LocationReminder r) {
        SQLiteDatabase db = null;
        try {
            db = helper.getReadableDatabase();
            ContentValues values = new ContentValues();
            values.put("place_id", r.getPlaceId());
            values.put("place_name", r.getName());
            values.put("place_address", r.getAddress());
            values.put("place_phone", r.getPhone());
            values.put("place_lat", r.getLat());
            values.put("place_lon", r.getLon());
            values.put("place_updated", r.getUpdated());
            values.put("place_reminder_type", r.getType());
            long id = db.insert("location_reminders", null, values);
            // insert returns -1 on failure, so the reminder then carries id -1; if insert throws
            // instead, the id is left as it was.
            r.setId(id);
        } catch (SQLException ex) {
            Log.w("SQLException", ex.fillInStackTrace());
        } finally {
            if (db != null) {
                db.close();
            }
        }
        return r;
    }

    /**
     * Inserts the task row, then also places the task in the cached list at its list_index and in
     * taskCache. When assignId is true the task's own id is used for _id; otherwise SQLite assigns
     * one.
     */
    public Task insertTask(Task task, boolean assignId) {

        SQLiteDatabase db = null;

        try {
            db = helper.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.clear();

            if (assignId) {
                values.put("_id", task.getId());
            }

            values.put("title", task.getTitle());
            values.put("type", task.getType());
            values.put("list", task.getList());
            values.put("list_index", task.getListIndex());
            values.put("date_created", task.getDateCreated());
            values.put("completed", task.isCompleted() ? 1 : 0);
            values.put("date_completed", task.getDateCompleted());
            values.put("date_updated", task.getDateUpdated());
            values.put("date_due", task.getDateDue());
            values.put("date_due_original", task.getDateDueOriginal());
            values.put("image_path", task.getImagePath());
            values.put("audio_path", task.getAudioPath());
            values.put("audio_text", task.getAudioText());
            values.put("notes", task.getNotes());
            values.put("date_due_all_day", task.isDueAllDay() ? 1 : 0);
            values.put("date_due_repeat_value", task.getDueRepeatValue());
            values.put("date_due_repeat_unit", task.getDueRepeatUnit());
            values.put("date_due_repeat_custom", task.getDueRepeatCustom());
            values.put("time_reminder_count", task.getTimeReminderCount());
            values.put("location_reminder_count", task.getLocationReminderCount());

            // With CONFLICT_IGNORE a row whose _id already exists is skipped instead of failing,
            // and insertWithOnConflict then returns -1, which becomes the task's id and its cache
            // key.
            long rowId = db.insertWithOnConflict("tasks", null,
                    values, SQLiteDatabase.CONFLICT_IGNORE);
            task.setId(rowId);

            String taskKey = String.valueOf(task.getId());
            WeakReference<Task> taskRef = new WeakReference<>(task);
            // The cached list must be loaded and list_index must be between 0 and the list size. A
            // larger index throws IndexOutOfBoundsException, which is not caught here, after the
            // row has already been written.
            tasks.add(task.getListIndex(), task);
            taskCache.put(taskKey, taskRef);

            // Closes the gap the insert opened. Cached [A0, B1, C2] with the new task at index 1
            // becomes [A, N, B, C]; B is renumbered to 2 and C to 3 and both rows are rewritten,
            // while N keeps 1 and is not rewritten.
            renumberCachedTasks();

        } catch (SQLException ex) {
            Log.w("SQLException", ex.fillInStackTrace());
        } finally {
            if (db != null) {
                db.close();
            }
        }
        return task;
    }

    /**
     * Inserts the reminder's time value, unit, hour and minute and sets the new row id on the same
     * object, which is returned.
     */
    public TimeReminder insertTimeReminder(TimeReminder r) {
        SQLiteDatabase db = null;
        try {
            db = helper.getReadableDatabase();
            ContentValues values = new ContentValues();
            values.put("time_value", r.getTimeValue());
            values.put("time_unit", r.getTimeUnit());
            values.put("hour", r.getHour());
            values.put("minute", r.getMinute());
            long id = db.insert("time_reminders", null, values);
            r.setId(id);
        } catch (SQLException ex) {
            Log.w("SQLException", ex.fillInStackTrace());
        } finally {
            if (db != null) {
                db.close();
            }
        }
        return r;
    }

    /**
     * Incomplete tasks due after the current time that have at least one time reminder, compared
     * as milliseconds from System.currentTimeMillis.
     */
    public List<Task> getUpcomingTimedTasks() {
        return queryTasks("date_due > " + String.valueOf(System.currentTimeMillis()) + " AND completed = 0 AND time_reminder_count > 0");
    }

    /**
     * Swaps two positions in the cached list and exchanges their list_index values, then writes
     * just those two rows; positions between them are not touched.
     */
    public void swapTasks(int start, int end) {
        if (start == end) return;
        Task task1 = tasks.get(start);
        Task task2 = tasks.get(end);
        task1.setListIndex(end);
        task2.setListIndex(start);
        Collections.swap(tasks, start, end);
        updateTaskRow(task1);
        updateTaskRow(task2);
    }

    /**
     * Rebuilds the order of one type and list from the database, independent of the cached list,
     * so that incomplete tasks come first and completed tasks last.
     */
    public void sortTasks(int type, long list) {
        List<Task> tasks = queryTasks("type=" + String.valueOf(type) + " AND list=" + String.valueOf(list));
        // Sorted twice: first by list_index, then by completed. Collections.sort is stable, so the
        // second sort keeps index order inside each group. [A0 done, B1, C2 done, D3] becomes [B,
        // D, A, C], and renumbering then rewrites all four rows as B0, D1, A2, C3.
        Collections.sort(tasks, new Comparator<Task>() {
            public int compare(final Task object1, final Task object2) {
                return object1.getListIndex() - object2.getListIndex();
            }
        });
        Collections.sort(tasks, new Comparator<Task>() {
            public int compare(final Task object1, final Task object2) {
                return Boolean.compare(object1.isCompleted(), object2.isCompleted());
            }
        });
        renumberTasks(tasks);
    }

    /**
     * Runs the reorder later through an AsyncTask, on the UI thread, which alone changes the
     * shared tasks list.
     */
    public void moveTaskAsync(Task task, int pos) {
        new MoveTaskTask(task, pos).execute();
    }

    /**
     * Does the same as sortTasks for the given type and list: a two-pass stable sort, then
     * renumberTasks; the task argument is not read.
     */
    public void moveTaskInList(Task task, int type, long list) {
        List<Task> tasks = queryTasks("type=" + String.valueOf(type) + " AND list=" + String.valueOf(list));
        Collections.sort(tasks, new Comparator<Task>() {
            public int compare(final Task object1, final Task object2) {
                return object1.getListIndex() - object2.getListIndex();
            }
        });
        Collections.sort(tasks, new Comparator<Task>() {
            public int compare(final Task object1, final Task object2) {
                return Boolean.compare(object1.isCompleted(), object2.isCompleted());
            }
        });
        renumberTasks(tasks);
    }

    /**
     * Gives each task in the given list its position as list_index, writing a row only when its
     * stored index differs, then calls onListReordered with the same list.
     */
    public void renumberTasks(List<Task> tasks) {
        for (int i = 0; i < tasks.size(); i++) {
            // Skipping unchanged rows keeps a move limited in cost: moving one task between
            // positions 2 and 5 rewrites only the rows at positions 2 to 5.
            if (i != tasks.get(i).getListIndex()) {
                tasks.get(i).setListIndex(i);
                updateTaskRow(tasks.get(i));
            }
        }
        onListReordered(tasks);
    }

    /**
     * Empty hook called at the end of renumberTasks with the renumbered list; as a public method
     * of a non-final class it can be overridden.
     */
    public void onListReordered(List<Task> tasks) {

    }

    /**
     * Moves one element inside the given list and renumbers it. The target is read as a position
     * in the list before removal, so the item ends up in front of the element that was at to.
     */
    public void moveListItem(List<Task> tasks, int from, int to) {
        if (from == to)
            return;
        Task item = tasks.get(from);
        tasks.remove(from);
        // Removing the item first shifts later elements left by one, hence to - 1 when moving
        // down. In [A, B, C, D, E], from 1 to 4 removes B, inserts at 3 and gives [A, C, D, B, E],
        // with B in front of E; to equal to the size puts the item last.
        int shift = from < to ? to - 1 : to;
        tasks.add(shift, item);
        renumberTasks(tasks);
    }

    /**
     * Marks the task completed and moves it down in front of the first completed task that follows
     * it. Returns false only when the task is already completed; if the id is not in the list,
     * nothing is written and true is returned.
     */
    public boolean completeTask(int type, long list, long taskId) {
        int taskIndex = -1, firstComplete = -1;
        List<Task> tasks = queryTasks("type=" + String.valueOf(type) + " AND list=" + String.valueOf(list));
        Collections.sort(tasks, new Comparator<Task>() {
            public int compare(final Task object1, final Task object2) {
                return object1.getListIndex() - object2.getListIndex();
            }
        });
        // Default when no completed task follows: moveListItem with to equal to the size places
        // the task last.
        firstComplete = tasks.size();
        for (int i = 0; i < tasks.size(); i++) {
            Task task = tasks.get(i);
            if (task.getId() == taskId) {
                if (task.isCompleted()) {
                    return false;
                } else {
                    taskIndex = i;
                }
            } else if (task.isCompleted() && taskIndex != -1 && i != taskIndex) {
                firstComplete = i;
                break;
            }
        }
        if (taskIndex != -1) {
            Task task = tasks.get(taskIndex);
            task.setDateCompleted(System.currentTimeMillis());
            task.setCompleted(true);
            if (firstComplete != -1) {
                // Example: [A0, B1, C2 done, D3 done] completing A gives firstComplete 2; A is
                // removed and inserted at 1, giving [B, A, C, D]. Completed is set before the
                // move, so the renumbered row for A already carries it.
                moveListItem(tasks, taskIndex, firstComplete);
            }
            // Written again after the move, because renumbering only writes the row when the
            // task's index changed, and the completion must be stored either way.
            updateTaskRow(task);
        }
        return true;
    }

    /**
     * Counts completed tasks of the given type in the given list; rows with completed set to 1
     * only.
     */
    public int countCompleted(long list, int type) {
        SQLiteDatabase db = null;
        int count = 0;
        Cursor cursor;
        try {
            db = helper.getReadableDatabase();
            cursor = db.query("tasks", null,
                    "type=" + String.valueOf(type)
                    + " AND list=" + String.valueOf(list)
                    + " AND completed = 1",
                    null, null, null, null);
            count = cursor.getCount();
            cursor.close();
        } catch (SQLException ex) {
            Log.w("SQLException", ex.fillInStackTrace());
        } finally {
            if (db != null) {
                db.close();
            }
        }
        return count;
    }

    /**
     * Linear search by id; returns the first match, or -1 when the id is absent.
     */
    public int indexOfTaskId(List<Task> tasks, long taskId) {
        int index;
        for (index = 0; index < tasks.size(); index++) {
            if (tasks.get(index).getId() == taskId) {
                return index;
            }
        }
        return -1;
    }

    /**
     * Same pattern as insertTaskTimeReminder's location counterpart: a link row in
     * tasks_time_reminders; -1 if the insert throws or fails.
     */
    public long insertTaskTimeReminder(long taskId, long timeReminderId) {
        SQLiteDatabase db = null;
        long id = -1;
        try {
            db = helper.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("task_id", taskId);
            values.put("time_reminder_id", timeReminderId);
            id = db.insert("tasks_time_reminders", null, values);
        } catch (SQLException ex) {
            Log.w("SQLException", ex.fillInStackTrace());
        } finally {
            if (db != null) {
                db.close();
            }
        }
        return id;
    }

    /**
     * Returns a new Task read from the database, not the cached instance; null when no row, or
     * more than one row, matches, and also after a logged SQLException, since queryTasks then
     * yields an empty list.
     */
    public Task getTaskById(long taskId) {
        List<Task> tasks = queryTasks("_id=" + String.valueOf(taskId));
        if (tasks.size() == 1) {
            return tasks.get(0);
        }
        return null;
    }

    /**
     * All incomplete tasks, across all types and lists, that have at least one location reminder.
     */
    public List<Task> getTasksWithLocationReminders() {
        return queryTasks("completed = 0 AND location_reminder_count > 0");
    }

    /**
     * Reads the same rows loadTasks does, but without sorting and without touching the cached list
     * or taskCache.
     */
    public List<Task> getTasksByTypeAndList(int type, long list) {
        return queryTasks("type=" + String.valueOf(type) + " AND list=" + String.valueOf(list));
    }

    /**
     * Cached-list counterpart of moveListItem: same removal and to - 1 adjustment, then
     * renumberCachedTasks writes the changed rows; onListReordered is not called.
     */
    public void reorderTasks(int from, int to) {
        if (from == to) return;
        Task item = tasks.get(from);
        tasks.remove(from);
        int shift = from < to ? to - 1 : to;
        tasks.add(shift, item);
        renumberCachedTasks();
    }

    /**
     * Writes every field of the reminder to the row with its id, passed as a bound argument; a
     * missing row means no update.
     */
    public void updateLocationReminder(LocationReminder r) {
        SQLiteDatabase db = null;
        try {
            db = helper.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("place_id", r.getPlaceId());
            values.put("place_name", r.getName());
            values.put("place_address", r.getAddress());
            values.put("place_phone", r.getPhone());
            values.put("place_lat", r.getLat());
            values.put("place_lon", r.getLon());
            values.put("place_updated", r.getUpdated());
            values.put("place_reminder_type", r.getType());
            db.update("location_reminders", values, "_id = ?",
                    new String[]{String.valueOf(r.getId())});
        } catch (SQLException ex) {
            Log.w("SQLException", ex.fillInStackTrace());
        } finally {
            if (db != null) {
                db.close();
            }
        }
    }

    /**
     * Moves the cached instance for the task's id to position 0 and renumbers, so every task
     * before it shifts down by one and has its row rewritten. Nothing happens when the id is not
     * in taskCache, its Task was collected, or that Task is not in the list.
     */
    public void moveTaskToTop(Task task) {
        String taskKey = String.valueOf(task.getId());
        WeakReference<Task> wrTask = taskCache.get(taskKey);
        if (wrTask != null && wrTask.get() != null) {
            Task localTask = wrTask.get();
            int indexOf = tasks.indexOf(localTask);
            if (indexOf != -1) {
                tasks.remove(localTask);
                // The instance from taskCache is moved, not the argument, so a separately loaded
                // copy of the task is not changed.
                tasks.add(0, localTask);
                renumberCachedTasks();
            }
        }
    }

    /**
     * Writes the reminder's time value, unit, hour and minute to the row with its id.
     */
    public void updateTimeReminder(TimeReminder r) {
        SQLiteDatabase db = null;
        try {
            db = helper.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("time_value", r.getTimeValue());
            values.put("time_unit", r.getTimeUnit());
            values.put("hour", r.getHour());
            values.put("minute", r.getMinute());
            db.update("time_reminders", values, "_id = ?",
                    new String[]{String.valueOf(r.getId())});
        } catch (SQLException ex) {
            Log.w("SQLException", ex.fillInStackTrace());
        } finally {
            if (db != null) {
                db.close();
            }
        }
    }

    /**
     * Marks the task incomplete and moves it in front of the first other completed task, using a
     * freshly queried list sorted by list_index. Always returns true.
     */
    public boolean uncompleteTask(int type, long list, long taskId) {
        List<Task> tasks = queryTasks("type=" + String.valueOf(type) + " AND list=" + String.valueOf(list));
        Collections.sort(tasks, new Comparator<Task>() {
            public int compare(final Task object1, final Task object2) {
                return object1.getListIndex() - object2.getListIndex();
            }
        });

        // The task must be in the type and list given: otherwise this is -1 and tasks.get below
        // throws.
        int taskFromIndex = indexOfTaskId(tasks, taskId);
        // findInsertIndex returns an index from 0 to the list size and never -1, so the block
        // below always runs. Example: [A, B done, C done] with C as the target gives from 2 and to
        // 1, and moveListItem turns it into [A, C, B].
        int taskToIndex = findInsertIndex(tasks, taskId);
        if (taskToIndex != -1) {
            Task task = tasks.get(taskFromIndex);
            task.setCompleted(false);
            if (taskToIndex != -1)
                moveListItem(tasks, taskFromIndex, taskToIndex);
            updateTaskRow(task);
        }
        return true;
    }

    /**
     * Looks the id up in taskCache only, without a database read; null when it was never cached or
     * its Task has been collected.
     */
    public Task getCachedTask(long taskId) {
        String taskKey = String.valueOf(taskId);
        WeakReference<Task> wrTask = taskCache.get(taskKey);
        if (wrTask != null) {
            return wrTask.get();
        } else {
            return null;
        }
    }

    /**
     * Inserts the task as a new row with an id chosen by SQLite, ignoring task.getId(), and sets
     * the returned row id on the task. Unlike insertTask it leaves the cached list and taskCache
     * alone.
     */
    public Task insertTaskRow(Task task) {

        SQLiteDatabase db = null;

        try {
            db = helper.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.clear();

            values.put("title", task.getTitle());
            values.put("type", task.getType());
            values.put("list", task.getList());
            values.put("list_index", task.getListIndex());
            values.put("date_created", task.getDateCreated());
            values.put("completed", task.isCompleted() ? 1 : 0);
            values.put("date_completed", task.getDateCompleted());
            values.put("date_updated", task.getDateUpdated());
            values.put("date_due", task.getDateDue());
            values.put("date_due_original", task.getDateDueOriginal());
            values.put("image_path", task.getImagePath());
            values.put("audio_path", task.getAudioPath());
            values.put("audio_text", task.getAudioText());
            values.put("notes", task.getNotes());
            values.put("date_due_all_day", Boolean.valueOf(task.isDueAllDay()));
            values.put("date_due_repeat_value", task.getDueRepeatValue());
            values.put("date_due_repeat_unit", task.getDueRepeatUnit());
            values.put("date_due_repeat_custom", task.getDueRepeatCustom());
            values.put("time_reminder_count", task.getTimeReminderCount());
            values.put("location_reminder_count", task.getLocationReminderCount());

            long rowId = db.insertWithOnConflict("tasks", null,
                    values, SQLiteDatabase.CONFLICT_IGNORE);
            task.setId(rowId);

        } catch (SQLException ex) {
            Log.w("SQLException", ex.fillInStackTrace());
        } finally {
            if (db != null) {
                db.close();
            }
        }
        return task;
    }

    /**
     * Every task, completed or not, whose repeat value is above 0.
     */
    public List<Task> getRepeatingTasks() {
        return queryTasks("date_due_repeat_value > 0");
    }

    // Reloads the cached task list and the id cache for the given type and list.
    public List<Task> loadTasks(int type, long list) {
        // A new list object is created, so a list returned by an earlier call is no longer the one
        // later cache methods change.
        tasks = new ArrayList<>();
        // Clearing the static map drops the ids any other TaskDatabase instance had cached as
        // well.
        taskCache.clear();
        SQLiteDatabase db = null;
        Cursor cursor;
        try {
            db = helper.getReadableDatabase();
            String selection = "type=" + String.valueOf(type) + " AND list=" + String.valueOf(list);
            cursor = db.query("tasks", taskColumns,
                    selection, null, null, null, null);
            while (cursor.moveToNext()) {
                int idCol = cursor.getColumnIndex("_id");
                int titleCol = cursor.getColumnIndex("title");
                int typeCol = cursor.getColumnIndex("type");
                int indexCol = cursor.getColumnIndex("list_index");
                int listCol = cursor.getColumnIndex("list");
                int createdCol = cursor.getColumnIndex("date_created");
                int completedCol = cursor.getColumnIndex("completed");
                int completedDateCol = cursor.getColumnIndex("date_completed");
                int updatedCol = cursor.getColumnIndex("date_updated");
                int dueCol = cursor.getColumnIndex("date_due");
                int dueOriginalCol = cursor.getColumnIndex("date_due_original");
                int imageCol = cursor.getColumnIndex("image_path");
                int audioCol = cursor.getColumnIndex("audio_path");
                int audioTextCol = cursor.getColumnIndex("audio_text");
                int notesCol = cursor.getColumnIndex("notes");
                int dueAllDayCol = cursor.getColumnIndex("date_due_all_day");
                int dueRepeatCol = cursor.getColumnIndex("date_due_repeat_value");
                int repeatUnitCol = cursor.getColumnIndex("date_due_repeat_unit");
                int repeatCustomCol = cursor.getColumnIndex("date_due_repeat_custom");
                int timeReminderCountCol = cursor.getColumnIndex("time_reminder_count");
                int locationReminderCountCol = cursor.getColumnIndex("location_reminder_count");

                Task.TaskBuilder builder = new Task.TaskBuilder(
                        cursor.getString(titleCol),
                        cursor.getInt(typeCol),
                        cursor.getInt(listCol),
                        cursor.getInt(indexCol),
                        cursor.getLong(createdCol),
                        cursor.getInt(completedCol) == 1
                );
                builder.withId(cursor.getLong(idCol))
                        .withDateCompleted(cursor.getLong(completedDateCol))
                        .withDateUpdated(cursor.getLong(updatedCol))
                        .withDateDue(cursor.getLong(dueCol))
                        .withDateDueOriginal(cursor.getLong(dueOriginalCol))
                        .withImagePath(cursor.getString(imageCol))
                        .withAudioPath(cursor.getString(audioCol))
                        .withAudioText(cursor.getString(audioTextCol))
                        .withNotes(cursor.getString(notesCol))
                        .withDueAllDay(cursor.getInt(dueAllDayCol) == 1)
                        .withDueRepeatValue(cursor.getInt(dueRepeatCol))
                        .withDueRepeatUnit(cursor.getInt(repeatUnitCol))
                        .withDueRepeatCustom(cursor.getInt(repeatCustomCol))
                        .withTimeReminderCount(cursor.getInt(timeReminderCountCol))
                        .withLocationReminderCount(cursor.getInt(locationReminderCountCol));

                Task task = builder.build();
                tasks.add(task);
                String taskKey = String.valueOf(task.getId());
                WeakReference<Task> taskRef = new WeakReference<>(task);
                taskCache.put(taskKey, taskRef);
            }
            // Rows come back in database order, so the sort by list_index is what gives the cached
            // list its positions; renumberCachedTasks later relies on that order.
            Collections.sort(tasks, new Comparator<Task>() {
                public int compare(final Task object1, final Task object2) {
                    return object1.getListIndex() - object2.getListIndex();
                }
            });
            cursor.close();
        } catch (SQLException ex) {
            Log.w("SQLException", ex.fillInStackTrace());
        } finally {
            if (db != null) {
                db.close();
            }
        }
        return tasks;
    }

    /**
     * Deletes only the reminder row; its link rows in tasks_location_reminders are removed
     * separately by deleteTaskLinksForLocation.
     */
    public void deleteLocationReminder(LocationReminder r) {
        SQLiteDatabase db = null;
        try {
            db = helper.getWritableDatabase();
            db.delete("location_reminders",
                    "_id=?",
                    new String[]{String.valueOf(r.getId())});
        } catch (SQLException ex) {
            Log.w("SQLException", ex.fillInStackTrace());
        } finally {
            if (db != null) {
                db.close();
            }
        }
    }

    /**
     * Deletes only the time reminder row; link rows are removed by deleteTaskLinksForTimeReminder.
     */
    public void deleteTimeReminder(TimeReminder r) {
        SQLiteDatabase db = null;
        try {
            db = helper.getWritableDatabase();
            db.delete("time_reminders",
                    "_id=?",
                    new String[]{String.valueOf(r.getId())});
        } catch (SQLException ex) {
            Log.w("SQLException", ex.fillInStackTrace());
        } finally {
            if (db != null) {
                db.close();
            }
        }
    }

    /**
     * Same rule as renumberTasks, applied to the cached list: each task whose list_index differs
     * from its position gets that position and its row rewritten. It does not call
     * onListReordered.
     */
    public void renumberCachedTasks() {
        for (int i = 0; i < tasks.size(); i++) {
            if (i != tasks.get(i).getListIndex()) {
                tasks.get(i).setListIndex(i);
                updateTaskRow(tasks.get(i));
            }
        }
    }

    /**
     * Replaces the cached copy of one task with a fresh read from the database, placing it at its
     * stored list_index. The row must exist: getTaskById then returns null and task.getListIndex
     * throws.
     */
    public void refreshCacheEntry(long taskId) {
        String taskKey = String.valueOf(taskId);
        WeakReference<Task> wrTask = taskCache.get(taskKey);

        if (wrTask != null) {
            Task localTask = wrTask.get();
            // If the weak reference was already cleared, localTask is null and indexOf looks for a
            // null element instead, so a stale instance can stay in the list.
            int indexOf = tasks.indexOf(localTask);
            if (indexOf != -1) {
                tasks.remove(indexOf);
            }
            taskCache.remove(taskKey);
        }

        Task task = getTaskById(taskId);
        WeakReference<Task> ref = new WeakReference<>(task);

        // An index past the end is clamped: with 3 cached tasks and a stored index of 7, the task
        // is appended and its list_index set to 3 in memory only; the row is not written here.
        if (task.getListIndex() >= tasks.size()) {
            task.setListIndex(tasks.size());
            tasks.add(task);
        } else {
            tasks.add(task.getListIndex(), task);
        }

        taskCache.put(taskKey, ref);
    }

    /**
     * Overwrites every column of the row with the task's id from the in-memory object; the cached
     * list and taskCache are not changed.
     */
    public void updateTaskRow(Task task) {
        SQLiteDatabase db = null;
        try {
            db = helper.getWritableDatabase();

            ContentValues values = new ContentValues();
            values.put("title", task.getTitle());
            values.put("type", task.getType());
            values.put("list", task.getList());
            values.put("list_index", task.getListIndex());
            values.put("date_created", task.getDateCreated());
            values.put("completed", task.isCompleted() ? 1 : 0);
            values.put("date_completed", task.getDateCompleted());
            values.put("date_updated", task.getDateUpdated());
            values.put("date_due", task.getDateDue());
            values.put("date_due_original", task.getDateDueOriginal());
            values.put("image_path", task.getImagePath());
            values.put("audio_path", task.getAudioPath());
            values.put("audio_text", task.getAudioText());
            values.put("notes", task.getNotes());
            values.put("date_due_all_day", task.isDueAllDay() ? 1 : 0);
            values.put("date_due_repeat_value", task.getDueRepeatValue());
            values.put("date_due_repeat_unit", task.getDueRepeatUnit());
            values.put("date_due_repeat_custom", task.getDueRepeatCustom());
            values.put("time_reminder_count", task.getTimeReminderCount());
            values.put("location_reminder_count", task.getLocationReminderCount());

            db.update("tasks", values, "_id = ?",
                    new String[]{String.valueOf(task.getId())});
        } catch (SQLException ex) {
            Log.w("SQLException", ex.fillInStackTrace());
        } finally {
            if (db != null) {
                db.close();
            }
        }
    }

    /**
     * Deletes the row, then drops the task from taskCache and the cached list on the same thread
     * and renumbers the tasks that came after it.
     */
    public void deleteTask(Task task) {
        SQLiteDatabase db = null;

        try {
            db = helper.getWritableDatabase();
            db.delete("tasks", "_id=?",
                    new String[]{String.valueOf(task.getId())});

            String taskKey = String.valueOf(task.getId());
            taskCache.remove(taskKey);
            // List.remove(Object) uses Task.equals; if nothing matches, the list is unchanged and
            // renumbering writes nothing.
            tasks.remove(task);
            renumberCachedTasks();

        } catch (SQLException ex) {
            Log.w("SQLException", ex.fillInStackTrace());
        } finally {
            if (db != null) {
                db.close();
            }
        }
    }

    /**
     * Deletes every task row in the list, of any type; the cached list, taskCache and the reminder
     * link tables are left as they are.
     */
    public void deleteTasksInList(long listId) {
        SQLiteDatabase db = null;

        try {
            db = helper.getWritableDatabase();
            db.delete("tasks", "list = " + String.valueOf(listId),
                    null);
        } catch (SQLException ex) {
            Log.w("SQLException", ex.fillInStackTrace());
        } finally {
            if (db != null) {
                db.close();
            }
        }
    }

    /**
     * The cache is updated on the calling thread, while the row delete and renumbering run later
     * through an AsyncTask, on the UI thread.
     */
    public void removeTask(Task task) {
        // Keyed the same way as in insertTask and loadTasks, with String.valueOf of the id.
        String taskKey = String.valueOf(task.getId());
        taskCache.remove(taskKey);
        tasks.remove(task);
        new DeleteTaskTask(task).execute();
    }

    /**
     * Returns the first reminder row with this id, or null when none exists or the query fails.
     */
    public LocationReminder getLocationReminder(long locationReminderId) {
        String selection = "_id=" + String.valueOf(locationReminderId);
        SQLiteDatabase db = null;
        Cursor cursor;
        LocationReminder reminder = null;
        try {
            db = helper.getReadableDatabase();
            cursor = db.query("location_reminders", locationReminderColumns,
                    selection, null, null, null, null);
            if (cursor.moveToNext()) {
                int id = cursor.getColumnIndex("_id");
                int locPlaceId = cursor.getColumnIndex("place_id");
                int locPlaceName = cursor.getColumnIndex("place_name");
                int locPlaceAddress = cursor.getColumnIndex("place_address");
                int locPhone = cursor.getColumnIndex("place_phone");
                int locLat = cursor.getColumnIndex("place_lat");
                int locLon = cursor.getColumnIndex("place_lon");
                int locUpdate = cursor.getColumnIndex("place_updated");
                int locType = cursor.getColumnIndex("place_reminder_type");

                LocationReminder.LocationReminderBuilder builder = new LocationReminder.LocationReminderBuilder(
                        cursor.getString(locPlaceId),
                        cursor.getString(locPlaceName),
                        cursor.getString(locPlaceAddress),
                        cursor.getString(locPhone),
                        cursor.getDouble(locLat),
                        cursor.getDouble(locLon),
                        cursor.getLong(locUpdate),
                        cursor.getInt(locType)
                );
                builder.withId(cursor.getLong(id));
                reminder = builder.build();
            }
            cursor.close();
        } catch (SQLException ex) {
            Log.w("SQLException", ex.fillInStackTrace());
        } finally {
            if (db != null) {
                db.close();
            }
        }
        return reminder;
    }

    /**
     * Position in the cached list of the first completed task other than the given one, compared
     * by reference; tasks.size() when there is none. A null task means no entry is skipped.
     */
    public int firstCompletedIndexExcept(Task task) {
        int index;
        for (index = 0; index < tasks.size(); index++) {
            Task cur = tasks.get(index);
            // This reduces to skipping the entry that is the same object as task; when task is
            // null nothing is skipped.
            if (task != null && (task == null || cur == task)) {
                continue;
            }
            if (cur.isCompleted()) {
                return index;
            }
        }
        return tasks.size();
    }

    /**
     * Looks up the task linked to a location reminder in tasks_location_reminders; if several link
     * rows exist only the first returned is used, and -1 means no link.
     */
    public long getTaskIdForLocationReminder(long locationId) {
        SQLiteDatabase db = null;
        Cursor cursor;
        long id = -1;
        String selection = "location_reminder_id=" + String.valueOf(locationId);
        try {
            db = helper.getReadableDatabase();
            cursor = db.query("tasks_location_reminders", taskLocationColumns,
                    selection, null, null, null, null);
            if (cursor.moveToNext()) {
                int taskIdCol = cursor.getColumnIndex("task_id");
                id = cursor.getLong(taskIdCol);
                // The cursor is closed before the early return; the finally block still closes the
                // database.
                cursor.close();
                return id;
            }
            cursor.close();
        } catch (SQLException ex) {
            Log.w("SQLException", ex.fillInStackTrace());
        } finally {
            if (db != null) {
                db.close();
            }
        }
        return id;
    }

    /**
     * The task id is put into the SQL as a quoted literal. Only the reminder's columns are
     * selected, so _id is the reminder's and not the link row's.
     */
    public List<LocationReminder> getLocationRemindersForTask(long taskId) {

        List<LocationReminder> locationRemindersList = new ArrayList<>();
        String query = "SELECT  lr.* FROM location_reminders lr"
                + ", tasks_location_reminders trl WHERE trl.task_id = '" + String.valueOf(taskId) + "' AND trl.location_reminder_id = lr._id";
        SQLiteDatabase db = null;
        try {
            db = helper.getWritableDatabase();
            Cursor cursor = db.rawQuery(query, null);
            // moveToFirst is false for an empty result, so a task with no linked reminders gives
            // an empty list.
            if (cursor.moveToFirst()) {
                do {
                    int id = cursor.getColumnIndex("_id");
                    int locPlaceId = cursor.getColumnIndex("place_id");
                    int locPlaceName = cursor.getColumnIndex("place_name");
                    int locPlaceAddress = cursor.getColumnIndex("place_address");
                    int locPhone = cursor.getColumnIndex("place_phone");
                    int locLat = cursor.getColumnIndex("place_lat");
                    int locLon = cursor.getColumnIndex("place_lon");
                    int locUpdate = cursor.getColumnIndex("place_updated");
                    int locType = cursor.getColumnIndex("place_reminder_type");

                    LocationReminder.LocationReminderBuilder builder = new LocationReminder.LocationReminderBuilder(
                            cursor.getString(locPlaceId),
                            cursor.getString(locPlaceName),
                            cursor.getString(locPlaceAddress),
                            cursor.getString(locPhone),
                            cursor.getDouble(locLat),
                            cursor.getDouble(locLon),
                            cursor.getLong(locUpdate),
                            cursor.getInt(locType)
                    );
                    builder.withId(cursor.getLong(id));
                    locationRemindersList.add(builder.build());
                } while (cursor.moveToNext());
            }
            cursor.close();
        } catch (SQLException ex) {
            Log.w("SQLException", ex.fillInStackTrace());
        } finally {
            if (db != null) {
                db.close();
            }
        }
        return locationRemindersList;
    }

    /**
     * Removes every link between tasks and this location reminder, leaving the reminder row and
     * the task rows in place.
     */
    public void deleteTaskLinksForLocation(long locationReminderId) {
        SQLiteDatabase db = null;
        try {
            db = helper.getWritableDatabase();
            db.delete("tasks_location_reminders",
                    "location_reminder_id=?",
                    new String[]{String.valueOf(locationReminderId)});
        } catch (SQLException ex) {
            Log.w("SQLException", ex.fillInStackTrace());
        } finally {
            if (db != null) {
                db.close();
            }
        }
    }

    /**
     * Joins tasks_time_reminders to time_reminders for one task; as in the location version, the
     * task id is a quoted literal and only the reminder's columns are selected, so _id is the
     * reminder's.
     */
    public List<TimeReminder> getTimeRemindersForTask(long taskId) {
        SQLiteDatabase db = null;
        List<TimeReminder> remindersList = new ArrayList<TimeReminder>();
        String query = "SELECT  lr.* FROM time_reminders lr"
                + ", tasks_time_reminders trl WHERE trl.task_id = '" + String.valueOf(taskId) + "' AND trl.time_reminder_id = lr._id";
        try {
            db = helper.getWritableDatabase();
            Cursor cursor = db.rawQuery(query, null);
            if (cursor.moveToFirst()) {
                do {
                    int id = cursor.getColumnIndex("_id");
                    int timeValue = cursor.getColumnIndex("time_value");
                    int timeUnit = cursor.getColumnIndex("time_unit");
                    int hour = cursor.getColumnIndex("hour");
                    int minute = cursor.getColumnIndex("minute");

                    TimeReminder.TimeReminderBuilder builder = new TimeReminder.TimeReminderBuilder(
                            cursor.getInt(timeValue),
                            cursor.getInt(timeUnit)
                    );
                    builder.withId(cursor.getLong(id))
                            .withHour(cursor.getInt(hour))
                            .withMinute(cursor.getInt(minute));
                    remindersList.add(builder.build());
                } while (cursor.moveToNext());
            }
            cursor.close();
        } catch (SQLException ex) {
            Log.w("SQLException", ex.fillInStackTrace());
        } finally {
            if (db != null) {
                db.close();
            }
        }
        return remindersList;
    }

    /**
     * Removes every link to this time reminder, leaving the reminder row itself for
     * deleteTimeReminder.
     */
    public void deleteTaskLinksForTimeReminder(long timeReminderId) {
        SQLiteDatabase db = null;
        try {
            db = helper.getWritableDatabase();
            db.delete("tasks_time_reminders",
                    "time_reminder_id=?",
                    new String[]{String.valueOf(timeReminderId)});
        } catch (SQLException ex) {
            Log.w("SQLException", ex.fillInStackTrace());
        } finally {
            if (db != null) {
                db.close();
            }
        }
    }

    /**
     * The helper is created once and kept; each method asks it for a database and closes that
     * database itself.
     */
    public TaskDatabase(Context context) {
        this.context = context;
        this.helper = new TaskDatabaseHelper(this.context);
    }

    /**
     * Holds the task and target position for moveTaskAsync. pos is read the way reorderTasks reads
     * it: a position before the task is removed.
     */
    class MoveTaskTask extends AsyncTask<Object, Object, Object> {
        Task task;
        int pos;

        public MoveTaskTask(Task task, int pos) {
            this.task = task;
            this.pos = pos;
        }

        @Override
        protected Object doInBackground(Object... params) {
            // No work is done off the UI thread; the task only defers onPostExecute.
            return null;
        }

        /**
         * Runs on the UI thread. tasks.indexOf depends on Task.equals. reorderTasks rewrites the
         * shifted rows, and this task's row is then written again.
         */
        @Override
        protected void onPostExecute(Object result) {

            if (task != null) {
                // from is -1 when the task is no longer in the cached list, and reorderTasks would
                // then fail on tasks.get(-1).
                int from = tasks.indexOf(task);
                reorderTasks(from, pos);
                updateTaskRow(task);
            }
        }
    }

    /**
     * Carries the task removeTask took out of the cache. Its doInBackground is empty, so the row
     * delete itself happens in onPostExecute.
     */
    class DeleteTaskTask extends AsyncTask<Object, Object, Object> {
        Task task;

        public DeleteTaskTask(Task task) {
            this.task = task;
        }

        @Override
        protected Object doInBackground(Object... params) {
            return null;
        }

        /**
         * By the time this runs, removeTask has already taken the task out of the cached list. The
         * renumber here closes the gap and writes the changed rows from the UI thread.
         */
        @Override
        protected void onPostExecute(Object result) {

            SQLiteDatabase db = null;
            try {
                db = helper.getWritableDatabase();
                db.delete("tasks", "_id=?",
                        new String[]{String.valueOf(task.getId())});

                renumberCachedTasks();

            } catch (SQLException ex) {
                Log.w("SQLException", ex.fillInStackTrace());
            } finally {
                if (db != null) {
                    db.close();
                }
            }
        }
    }
}
