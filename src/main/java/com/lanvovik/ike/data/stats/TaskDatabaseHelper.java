/*
 * Owns the SQLite schema for tasks and their reminders and brings older databases up to the
 * current layout. A fresh install gets all five tables from onCreate: tasks, time_reminders,
 * location_reminders, and two link tables that each pair a task id with a reminder id. onUpgrade
 * runs every step whose threshold is above the stored version, in ascending order. The step to
 * version 6 first adds the new task columns and fills them, then creates the reminder tables and
 * calls the two migrate methods, which copy data across and reschedule alarms and geofences
 * through the stored Context.
 */
package com.lanvovik.ike.data.stats;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.lanvovik.ike.components.alarm.AlarmScheduler;
import com.lanvovik.ike.components.geofence.GeofenceRegistrar;
import com.lanvovik.ike.components.geofence.GeofenceRemover;
import com.lanvovik.ike.billing.AppDefaults;
import com.lanvovik.ike.billing.PreferenceStore;

public class TaskDatabaseHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "com.example.lanvovik.ike.db.tasks";
    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade with the stored version, so each schema
     * change needs a matching oldVersion check there.
     */
    private static final int DATABASE_VERSION = 6;

    /**
     * Kept for the migrations, which need it to schedule alarms, build the geofence helpers and
     * read preferences.
     */
    Context context;

    public TaskDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
    }

    private void createTasksTable(SQLiteDatabase db) {
        // The column types in the format string must line up with the names that follow, since
        // each %s takes one name in order. _id is the autoincrement key that the link tables refer
        // to.
        String sql = String.format("CREATE TABLE %s ( _id INTEGER PRIMARY KEY AUTOINCREMENT, %s TEXT, %s INTEGER, %s LONG, %s INTEGER, %s INTEGER, %s INTEGER, %s INTEGER, %s INTEGER, %s INTEGER, %s INTEGER, %s TEXT, %s TEXT, %s TEXT, %s TEXT, %s INTEGER, %s INTEGER, %s INTEGER, %s INTEGER, %s INTEGER, %s INTEGER ) ",
                "tasks",
                "title",
                "type",
                "list",
                "list_index",
                "date_created",
                "completed",
                "date_completed",
                "date_updated",
                "date_due",
                "date_due_original",
                "image_path",
                "audio_path",
                "audio_text",
                "notes",
                "date_due_all_day",
                "date_due_repeat_value",
                "date_due_repeat_unit",
                "date_due_repeat_custom",
                "time_reminder_count",
                "location_reminder_count");
        db.execSQL(sql);
    }

    private void createTimeRemindersTable(SQLiteDatabase db) {
        String sql = String.format("CREATE TABLE %s ( _id INTEGER PRIMARY KEY AUTOINCREMENT, %s INTEGER, %s INTEGER, %s INTEGER, %s INTEGER ) ",
                "time_reminders",
                "time_value",
                "time_unit",
                "hour",
                "minute");
        db.execSQL(sql);
    }

    private void createTasksTimeRemindersTable(SQLiteDatabase db) {
        // Link table with one row per task and time reminder pair. Nothing in the schema checks
        // that task_id or time_reminder_id point to existing rows.
        String sql = String.format("CREATE TABLE %s ( _id INTEGER PRIMARY KEY AUTOINCREMENT, %s INTEGER, %s INTEGER ) ",
                "tasks_time_reminders",
                "task_id",
                "time_reminder_id");
        db.execSQL(sql);
    }

    // Turns each task's due date into a "when due" time reminder and reschedules its alarm.
    private void migrateTimeReminders(SQLiteDatabase db) {
        // Only tasks with a positive due date get a reminder, the same filter onUpgrade uses when
        // it sets time_reminder_count to 1.
        Cursor taskCursor = db.query("tasks",
                new String[]{
                    "_id",
                    "title",
                    "date_due",
                    "completed"},
                "date_due > 0",
                null,
                null,
                null,
                null);
        while (taskCursor.moveToNext()) {
            long id = taskCursor.getLong(taskCursor.getColumnIndex("_id"));
            long dueDate = taskCursor.getLong(taskCursor.getColumnIndex("date_due"));
            boolean isCompleted = taskCursor.getInt(taskCursor.getColumnIndex("completed")) == 1;

            ContentValues timeReminderValues = new ContentValues();
            // Value 0, unit code 0 and hour and minute at NO_TIME form the shape that
            // TimeReminder.formatDescription reports as the when-due text. computeAlarmTime turns
            // it into the due time itself, with seconds and milliseconds cleared.
            timeReminderValues.put("time_value", 0);
            timeReminderValues.put("time_unit", 0);
            timeReminderValues.put("hour", TimeReminder.NO_TIME);
            timeReminderValues.put("minute", TimeReminder.NO_TIME);
            // The generated _id that insert returns becomes the time_reminder_id of the link row.
            long timeReminderId = db.insert("time_reminders", null, timeReminderValues);
            ContentValues tasksTimeRemindersValues = new ContentValues();
            tasksTimeRemindersValues.put("task_id", id);
            tasksTimeRemindersValues.put("time_reminder_id", timeReminderId);
            db.insert("tasks_time_reminders", null, tasksTimeRemindersValues);

            // Completed tasks keep their rows but get no alarm.
            if (!isCompleted) {
                // Clears the alarm keyed by the task id before the reminder-based alarm for the
                // same task is scheduled.
                AlarmScheduler.cancelAlarm(context, id);

                // Built with the same 0 and 0 and the default NO_TIME hour and minute as the row
                // just inserted, so the alarm matches the stored reminder. Its id stays NO_ID
                // because the new row id is not attached.
                TimeReminder timeReminder = new TimeReminder.TimeReminderBuilder(0, 0).build();
                AlarmScheduler.scheduleReminder(context, id, dueDate, timeReminder);
            }
        }
        taskCursor.close();
    }

    private void createLocationRemindersTable(SQLiteDatabase db) {
        // place_reminder_type holds ReminderType codes: 0 for arriving, 1 for leaving.
        String sql = String.format("CREATE TABLE %s ( _id INTEGER PRIMARY KEY AUTOINCREMENT, %s TEXT, %s TEXT, %s TEXT, %s TEXT, %s DOUBLE, %s DOUBLE, %s INTEGER, %s INTEGER ) ",
                "location_reminders",
                "place_id",
                "place_name",
                "place_address",
                "place_phone",
                "place_lat",
                "place_lon",
                "place_updated",
                "place_reminder_type");
        db.execSQL(sql);
    }

    private void createTasksLocationRemindersTable(SQLiteDatabase db) {
        String sql = String.format("CREATE TABLE %s ( _id INTEGER PRIMARY KEY AUTOINCREMENT, %s INTEGER, %s INTEGER ) ",
                "tasks_location_reminders",
                "task_id",
                "location_reminder_id");
        db.execSQL(sql);
    }

    // Moves the place stored on each task into an "arriving" location reminder and re-registers its geofence.
    private void migrateLocationReminders(SQLiteDatabase db) {
        String[] columns = {"_id", "title", "completed", "place_id", "place_name", "place_address", "place_phone",
                "place_lat", "place_lon", "place_updated"};
        // The geofence distance and time are read from preferences for each registration inside
        // the loop.
        PreferenceStore settings = new PreferenceStore(context);
        // Selects tasks with a stored place, the same rows onUpgrade gave a
        // location_reminder_count of 1.
        Cursor taskCursor = db.query("tasks", columns, "place_id IS NOT NULL", null, null, null, null);
        GeofenceRemover geofenceRemover = new GeofenceRemover(context);
        GeofenceRegistrar geofenceRegistrar = new GeofenceRegistrar(context);
        while (taskCursor.moveToNext()) {
            long id = taskCursor.getLong(taskCursor.getColumnIndex("_id"));
            boolean isCompleted = taskCursor.getInt(taskCursor.getColumnIndex("completed")) == 1;
            int placeIdIndex = taskCursor.getColumnIndex("place_id");
            int placeNameIndex = taskCursor.getColumnIndex("place_name");
            int placeAddressIndex = taskCursor.getColumnIndex("place_address");
            int placePhoneIndex = taskCursor.getColumnIndex("place_phone");
            int placeLatIndex = taskCursor.getColumnIndex("place_lat");
            int placeLonIndex = taskCursor.getColumnIndex("place_lon");
            int placeUpdatedIndex = taskCursor.getColumnIndex("place_updated");

            ContentValues locationReminderValues = new ContentValues();
            locationReminderValues.put("place_id", taskCursor.getString(placeIdIndex));
            locationReminderValues.put("place_name", taskCursor.getString(placeNameIndex));
            locationReminderValues.put("place_address", taskCursor.getString(placeAddressIndex));
            locationReminderValues.put("place_phone", taskCursor.getString(placePhoneIndex));
            locationReminderValues.put("place_lat", taskCursor.getDouble(placeLatIndex));
            locationReminderValues.put("place_lon", taskCursor.getDouble(placeLonIndex));
            locationReminderValues.put("place_updated", taskCursor.getLong(placeUpdatedIndex));
            // Every migrated place becomes an arriving reminder, with code 0.
            locationReminderValues.put("place_reminder_type",
                    LocationReminder.ReminderType.toValue(LocationReminder.ReminderType.PLACE_REMINDER_TYPE_ARRIVING));
            long locationReminderId = db.insert("location_reminders", null, locationReminderValues);
            ContentValues tasksLocationRemindersValues = new ContentValues();
            tasksLocationRemindersValues.put("task_id", id);
            tasksLocationRemindersValues.put("location_reminder_id", locationReminderId);
            db.insert("tasks_location_reminders", null, tasksLocationRemindersValues);

            if (!isCompleted) {
                // Removal is queued under the task id, while the new geofence is added under the
                // location reminder's row id turned into a string.
                geofenceRemover.queueRemoval(id);
                geofenceRegistrar.addGeofence(String.valueOf(locationReminderId),
                        taskCursor.getDouble(placeLatIndex),
                        taskCursor.getDouble(placeLonIndex),
                        LocationReminder.ReminderType.PLACE_REMINDER_TYPE_ARRIVING,
                        settings.getGeofenceDistance(),
                        settings.getGeofenceTime());
            }
        }
        taskCursor.close();
        // The loop only queues removals and adds geofences. commit and register each run once
        // here, after the cursor is closed, in that order.
        geofenceRemover.commit();
        geofenceRegistrar.register();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // A new database needs no migration, since there are no rows to copy.
        this.createTasksTable(db);
        this.createTimeRemindersTable(db);
        this.createTasksTimeRemindersTable(db);
        this.createLocationRemindersTable(db);
        this.createTasksLocationRemindersTable(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // These checks are separate ifs, not else-ifs, so an old database passes through every
        // later step. From version 4, for example, both the version 5 and the version 6 blocks
        // run.
        if (oldVersion < 3) {
            db.execSQL("ALTER TABLE tasks ADD COLUMN date_completed INTEGER");
        }
        if (oldVersion < 4) {
            db.execSQL("ALTER TABLE tasks ADD COLUMN date_updated INTEGER");
        }
        if (oldVersion < 5) {
            db.execSQL("ALTER TABLE tasks ADD COLUMN notes TEXT");
        }
        if (oldVersion < 6) {
            db.execSQL("ALTER TABLE tasks ADD COLUMN time_reminder_count INTEGER");
            db.execSQL("ALTER TABLE tasks ADD COLUMN location_reminder_count INTEGER");
            db.execSQL("ALTER TABLE tasks ADD COLUMN date_due_all_day INTEGER");
            db.execSQL("ALTER TABLE tasks ADD COLUMN date_due_repeat_value INTEGER");
            db.execSQL("ALTER TABLE tasks ADD COLUMN date_due_repeat_unit INTEGER");
            db.execSQL("ALTER TABLE tasks ADD COLUMN date_due_repeat_custom INTEGER");
            db.execSQL("ALTER TABLE tasks ADD COLUMN date_due_original INTEGER");

            // Copies the current due date as the original due date, then sets every row's repeat
            // unit to the no-repeat code, matching the TaskBuilder default.
            db.execSQL("UPDATE tasks SET date_due_original = date_due");
            db.execSQL("UPDATE tasks SET date_due_repeat_unit = " + AppDefaults.RepeatMode.toCode(AppDefaults.RepeatMode.REPEAT_NONE));
            // Uses the same filters as the migrate methods, so each count equals the single link
            // row added for that task.
            db.execSQL("UPDATE tasks SET time_reminder_count =  1 WHERE date_due > 0");
            db.execSQL("UPDATE tasks SET location_reminder_count =  1 WHERE place_id IS NOT NULL");

            // The tables must exist before migrateTimeReminders inserts into them, so they are
            // created first.
            this.createTimeRemindersTable(db);
            this.createTasksTimeRemindersTable(db);
            this.migrateTimeReminders(db);

            // Same order for location reminders. The place columns that the migration reads remain
            // on the tasks table afterward.
            this.createLocationRemindersTable(db);
            this.createTasksLocationRemindersTable(db);
            this.migrateLocationReminders(db);
        }
    }
}
