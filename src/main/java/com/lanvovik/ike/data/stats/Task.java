/*
 * Plain data record for one task: its title, type code, owning list and position in it, its
 * creation, completion, update and due timestamps, media paths and text, notes, repeat settings
 * and the counts of attached time and location reminders. TaskBuilder takes the six core values in
 * its constructor and the rest through chained with-methods, and build hands the builder to the
 * private constructor, which copies each field across. After construction, all fields have getters
 * and all but the creation date have setters. The class does no validation or derivation of its
 * own.
 */
package com.lanvovik.ike.data.stats;

import com.lanvovik.ike.billing.AppDefaults;

public class Task {

    /**
     * Fields not given to the constructor or a with-method keep Java defaults: zero for numbers
     * and id, false for flags and null for strings. The one exception is dueRepeatUnit.
     */
    public static class TaskBuilder {

        private String title;
        private int type;
        private long list;
        private int listIndex;
        private long dateCreated;
        private boolean completed;
        private long dateCompleted;
        private long dateUpdated;
        private long dateDue;
        private long dateDueOriginal;
        private String imagePath;
        private String audioPath;
        private String audioText;
        private String notes;
        private boolean dueAllDay;
        private int dueRepeatValue;
        private int dueRepeatUnit;
        private int dueRepeatCustom;
        private int timeReminderCount;
        private int locationReminderCount;
        /**
         * Defaults to 0 here, while the LocationReminder and TimeReminder builders start their ids
         * at -1.
         */
        private long id;

        /**
         * Presets dueRepeatUnit to the code for REPEAT_NONE, so a task built without
         * withDueRepeatUnit does not repeat. The version 6 database upgrade writes the same code
         * into existing rows.
         */
        public TaskBuilder(String title, int type, long list, int listIndex, long dateCreated, boolean completed) {
            this.title = title;
            this.type = type;
            this.list = list;
            this.listIndex = listIndex;
            this.dateCreated = dateCreated;
            this.completed = completed;
            this.dueRepeatUnit = AppDefaults.RepeatMode.toCode(AppDefaults.RepeatMode.REPEAT_NONE);
        }

        public TaskBuilder withDueRepeatValue(int dueRepeatValue) {
            this.dueRepeatValue = dueRepeatValue;
            return this;
        }

        public TaskBuilder withId(long id) {
            this.id = id;
            return this;
        }

        public TaskBuilder withImagePath(String imagePath) {
            this.imagePath = imagePath;
            return this;
        }

        public TaskBuilder withDueAllDay(boolean dueAllDay) {
            this.dueAllDay = dueAllDay;
            return this;
        }

        /**
         * Call this after all with-calls; the constructor copies the values, so later builder
         * changes do not reach a Task that has already been built.
         */
        public Task build() {
            return new Task(this);
        }

        public TaskBuilder withDueRepeatUnit(int dueRepeatUnit) {
            this.dueRepeatUnit = dueRepeatUnit;
            return this;
        }

        public TaskBuilder withDateCompleted(long dateCompleted) {
            this.dateCompleted = dateCompleted;
            return this;
        }

        public TaskBuilder withAudioPath(String audioPath) {
            this.audioPath = audioPath;
            return this;
        }

        public TaskBuilder withDueRepeatCustom(int dueRepeatCustom) {
            this.dueRepeatCustom = dueRepeatCustom;
            return this;
        }

        public TaskBuilder withDateUpdated(long dateUpdated) {
            this.dateUpdated = dateUpdated;
            return this;
        }

        public TaskBuilder withAudioText(String audioText) {
            this.audioText = audioText;
            return this;
        }

        public TaskBuilder withNotes(String notes) {
            this.notes = notes;
            return this;
        }

        public TaskBuilder withTimeReminderCount(int timeReminderCount) {
            this.timeReminderCount = timeReminderCount;
            return this;
        }

        public TaskBuilder withDateDue(long dateDue) {
            this.dateDue = dateDue;
            return this;
        }

        public TaskBuilder withLocationReminderCount(int locationReminderCount) {
            this.locationReminderCount = locationReminderCount;
            return this;
        }

        public TaskBuilder withDateDueOriginal(long dateDueOriginal) {
            this.dateDueOriginal = dateDueOriginal;
            return this;
        }
    }

    private String title;
    private int type;
    /**
     * Id of the owning list, kept as a long to match the list column.
     */
    private long list;
    private int listIndex;
    private long dateCreated;
    /**
     * Stored as an INTEGER column; the migration reads the value 1 as completed.
     */
    private boolean completed;
    private long dateCompleted;
    private long dateUpdated;
    /**
     * A value of 0 means no due date as far as the database migration is concerned, since it only
     * picks rows with date_due > 0.
     */
    private long dateDue;
    /**
     * For existing rows, the upgrade to version 6 fills this from date_due, so both start out
     * equal.
     */
    private long dateDueOriginal;
    private String imagePath;
    private String audioPath;
    private String audioText;
    private String notes;
    private boolean dueAllDay;
    private int dueRepeatValue;
    /**
     * Holds a code from AppDefaults.RepeatMode.toCode, not the enum value.
     */
    private int dueRepeatUnit;
    private int dueRepeatCustom;
    /**
     * Mirrors how many time reminders are linked to the task. The upgrade sets it to 1 for tasks
     * with a due date, matching the single link row the migration adds.
     */
    private int timeReminderCount;
    /**
     * Set to 1 by the upgrade for tasks that had a place, matching the one location reminder link
     * the migration inserts.
     */
    private int locationReminderCount;
    private long id;

    /**
     * Copies each builder field one to one, including id.
     */
    private Task(TaskBuilder builder) {
        this.id = builder.id;
        this.title = builder.title;
        this.type = builder.type;
        this.list = builder.list;
        this.listIndex = builder.listIndex;
        this.dateCreated = builder.dateCreated;
        this.completed = builder.completed;
        this.dateCompleted = builder.dateCompleted;
        this.dateUpdated = builder.dateUpdated;
        this.dateDue = builder.dateDue;
        this.dateDueOriginal = builder.dateDueOriginal;
        this.imagePath = builder.imagePath;
        this.audioPath = builder.audioPath;
        this.audioText = builder.audioText;
        this.notes = builder.notes;
        this.dueAllDay = builder.dueAllDay;
        this.dueRepeatValue = builder.dueRepeatValue;
        this.dueRepeatUnit = builder.dueRepeatUnit;
        this.dueRepeatCustom = builder.dueRepeatCustom;
        this.timeReminderCount = builder.timeReminderCount;
        this.locationReminderCount = builder.locationReminderCount;
    }

    public long getId() {
        return id;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Does not touch dateCompleted; the flag and the timestamp are set independently.
     */
    public void setCompleted(boolean completed) {
        this.completed = completed;
    }

    public String getTitle() {
        return title;
    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }

    public void setDueAllDay(boolean dueAllDay) {
        this.dueAllDay = dueAllDay;
    }

    public void setListIndex(int listIndex) {
        this.listIndex = listIndex;
    }

    public void setList(long list) {
        this.list = list;
    }

    public int getType() {
        return type;
    }

    public void setAudioPath(String audioPath) {
        this.audioPath = audioPath;
    }

    public void setDueRepeatCustom(int dueRepeatCustom) {
        this.dueRepeatCustom = dueRepeatCustom;
    }

    public void setDateCompleted(long dateCompleted) {
        this.dateCompleted = dateCompleted;
    }

    public long getList() {
        return list;
    }

    public void setAudioText(String audioText) {
        this.audioText = audioText;
    }

    public void setDueRepeatUnit(int dueRepeatUnit) {
        this.dueRepeatUnit = dueRepeatUnit;
    }

    public void setDateUpdated(long dateUpdated) {
        this.dateUpdated = dateUpdated;
    }

    public long getDateCreated() {
        return dateCreated;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public void setDueRepeatValue(int dueRepeatValue) {
        this.dueRepeatValue = dueRepeatValue;
    }

    /**
     * Leaves dateDueOriginal unchanged, so the two values can differ after this call.
     */
    public void setDateDue(long dateDue) {
        this.dateDue = dateDue;
    }

    public long getDateCompleted() {
        return dateCompleted;
    }

    public void setTimeReminderCount(int timeReminderCount) {
        this.timeReminderCount = timeReminderCount;
    }

    public void setDateDueOriginal(long dateDueOriginal) {
        this.dateDueOriginal = dateDueOriginal;
    }

    public long getDateUpdated() {
        return dateUpdated;
    }

    /**
     * Changes only the in-memory count; the reminder link tables are not updated by this call.
     */
    public void setLocationReminderCount(int locationReminderCount) {
        this.locationReminderCount = locationReminderCount;
    }

    public long getDateDue() {
        return dateDue;
    }

    public long getDateDueOriginal() {
        return dateDueOriginal;
    }

    public boolean isCompleted() {
        return completed;
    }

    public int getListIndex() {
        return listIndex;
    }

    public String getImagePath() {
        return imagePath;
    }

    public String getAudioPath() {
        return audioPath;
    }

    public String getAudioText() {
        return audioText;
    }

    public String getNotes() {
        return notes;
    }

    public boolean isDueAllDay() {
        return dueAllDay;
    }

    public int getDueRepeatCustom() {
        return dueRepeatCustom;
    }

    public int getDueRepeatUnit() {
        return dueRepeatUnit;
    }

    public int getDueRepeatValue() {
        return dueRepeatValue;
    }

    public int getTimeReminderCount() {
        return timeReminderCount;
    }

    public int getLocationReminderCount() {
        return locationReminderCount;
    }
}
