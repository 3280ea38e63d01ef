/*
 * Creates and migrates the single lists table that holds each list's title, integer theme and four
 * quadrant titles, in a database file kept at schema version 3.
 */
package com.lanvovik.ike.cache;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class ListDatabaseHelper extends SQLiteOpenHelper {
    public ListDatabaseHelper(Context context) {
        // SQLiteOpenHelper compares the 3 passed here with the version stored in the file: a new
        // file gets onCreate and an older one gets onUpgrade.
        super(context, "com.lanvovik.ike.db.lists", null, 3);
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        // The seven %s slots are filled in order: table name, title, theme, then the four quadrant
        // columns; _id autoincrements, so inserts never supply it.
        database.execSQL(String.format("CREATE TABLE %s ( "
                        + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                        + "%s TEXT, "
                        + "%s INTEGER, "
                        + "%s TEXT, %s TEXT, %s TEXT, %s TEXT "
                        + ") ",
                "lists", "title", "theme",
                "quadrant_ul_title", "quadrant_ur_title", "quadrant_ll_title", "quadrant_lr_title"));
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        // Any file older than version 3 gets the four quadrant columns added in place; existing
        // rows keep their data and read NULL in the new columns.
        if (oldVersion < 3) {
            sqLiteDatabase.execSQL("ALTER TABLE lists ADD COLUMN quadrant_ul_title TEXT");
            sqLiteDatabase.execSQL("ALTER TABLE lists ADD COLUMN quadrant_ur_title TEXT");
            sqLiteDatabase.execSQL("ALTER TABLE lists ADD COLUMN quadrant_ll_title TEXT");
            sqLiteDatabase.execSQL("ALTER TABLE lists ADD COLUMN quadrant_lr_title TEXT");
        }
    }
}
