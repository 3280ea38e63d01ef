/*
 * Loads and saves ListInfo rows in the lists table and keeps two in-memory views: a list of the
 * rows and a map from id to a weak reference. loadAll rebuilds both views from every row, insert
 * writes a row and adds it to both, and remove drops it from both and deletes the row; store,
 * update and findById touch only the database. updateAsync hands update to an AsyncTask. Every
 * database method opens the helper's database, works, and closes it in finally. An SQLException is
 * only logged, so callers get the object back as it stood instead of an error.
 */
package com.lanvovik.ike.cache;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.util.Log;

import com.lanvovik.ike.billing.AppDefaults;
import com.lanvovik.ike.billing.PreferenceStore;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Helper for loading and saving lists to the lists table.
 */
public class ListRepository {
    public static final String TAG = ListRepository.class.getName();
    private ListDatabaseHelper dbHelper;
    /**
     * Reads don't depend on this order, since each cursor column is looked up by name; the array
     * must only name columns that exist, or the query fails.
     */
    String[] COLUMNS = { "_id", "title", "theme",
            "quadrant_ul_title", "quadrant_ur_title", "quadrant_ll_title", "quadrant_lr_title" };
    private Context context;
    /**
     * Strong references to every list loaded by loadAll or added by insert. They keep the objects
     * in cache reachable, so findCached finds an id for as long as its object stays here.
     */
    private List<ListInfo> lists = new ArrayList<>();
    /**
     * Key is the id as a decimal string, e.g. id 7 is stored under "7"; the weak entries don't
     * keep their objects alive.
     */
    private HashMap<String,WeakReference<ListInfo>> cache = new HashMap<>();

    public ListRepository(Context context) {
        this.context = context;
        dbHelper = new ListDatabaseHelper(this.context);
    }

    /**
     * Load a list by ID.
     */
    public ListInfo findById(final long listId) {
        // The id is a long, so the clause holds only digits and perhaps a minus sign. _id is the
        // primary key, so at most one row matches; no row and a logged query error both yield
        // null. The cache is not consulted.
        List<ListInfo> listInfos = queryLists("_id=" + String.valueOf(listId));
        if (listInfos.size() == 1) {
            return listInfos.get(0);
        } else {
            return null;
        }
    }

    public synchronized ListInfo insert(final ListInfo list) {
        SQLiteDatabase database = null;
        try {
            database = dbHelper.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.clear();
            values.put("title", list.getTitle());
            values.put("theme", list.getTheme());
            values.put("quadrant_ul_title", list.getQuadrantUlTitle());
            values.put("quadrant_ur_title", list.getQuadrantUrTitle());
            values.put("quadrant_ll_title", list.getQuadrantLlTitle());
            values.put("quadrant_lr_title", list.getQuadrantLrTitle());
            // _id is left out, so SQLite assigns the next autoincrement value and returns it, or
            // -1 when the row was ignored. Other failures throw SQLException, which skips the
            // steps below and leaves the id and both views unchanged.
            long listId = database.insertWithOnConflict("lists", null, values, SQLiteDatabase.CONFLICT_IGNORE);
            list.setId(listId);
            String id = String.valueOf(listId);
            WeakReference<ListInfo> ref = new WeakReference<>(list);
            // The caller's own object is added, not a copy, so later changes to it show up through
            // getLists and findCached.
            lists.add(list);
            cache.put(id, ref);
        } catch (SQLException e) {
            Log.w("SQLException", e.fillInStackTrace());
        } finally {
            if (database != null) {
                database.close();
            }
        }
        return list;
    }

    /**
     * Load all the lists from the DB and cache them.
     */
    public synchronized List<ListInfo> loadAll() {
        SQLiteDatabase database = null;
        // Both views are emptied before the query, so after a logged failure they hold only the
        // rows read before it, or none.
        lists.clear();
        cache.clear();
        try {
            database = dbHelper.getReadableDatabase();
            // An empty selection adds no WHERE clause, so every row is read.
            Cursor cursor = database.query("lists", COLUMNS, "", null, null, null, null);
            while (cursor.moveToNext()) {
                int idIndex = cursor.getColumnIndex("_id");
                int titleIndex = cursor.getColumnIndex("title");
                int themeIndex = cursor.getColumnIndex("theme");
                int qulIndex = cursor.getColumnIndex("quadrant_ul_title");
                int qurIndex = cursor.getColumnIndex("quadrant_ur_title");
                int qllIndex = cursor.getColumnIndex("quadrant_ll_title");
                int qlrIndex = cursor.getColumnIndex("quadrant_lr_title");
                ListInfo.Builder builder = new ListInfo.Builder(
                        cursor.getString(titleIndex), cursor.getInt(themeIndex));
                builder.setId(cursor.getLong(idIndex))
                        .setQuadrantUlTitle(cursor.getString(qulIndex))
                        .setQuadrantUrTitle(cursor.getString(qurIndex))
                        .setQuadrantLlTitle(cursor.getString(qllIndex))
                        .setQuadrantLrTitle(cursor.getString(qlrIndex));
                ListInfo list = builder.build();
                lists.add(list);
                String id = String.valueOf(list.getId());
                WeakReference<ListInfo> ref = new WeakReference<>(list);
                cache.put(id, ref);
            }
            cursor.close();
        } catch (SQLException e) {
            Log.w("SQLException", e.fillInStackTrace());
        } finally {
            if (database != null) {
                database.close();
            }
        }
        // Returns the field itself, which later insert, remove and loadAll calls change in place.
        return lists;
    }

    /**
     * Load the lists matching the given where clause, without caching them.
     */
    private synchronized List<ListInfo> queryLists(final String whereClause) {
        SQLiteDatabase database = null;
        // A new list on each call; it stays empty when nothing matches or the query fails, and
        // neither lists nor cache changes.
        List<ListInfo> listInfos = new ArrayList<>();
        try {
            database = dbHelper.getReadableDatabase();
            Cursor cursor = database.query("lists", COLUMNS, whereClause, null, null, null, null);
            while (cursor.moveToNext()) {
                int idIndex = cursor.getColumnIndex("_id");
                int titleIndex = cursor.getColumnIndex("title");
                int themeIndex = cursor.getColumnIndex("theme");
                int qulIndex = cursor.getColumnIndex("quadrant_ul_title");
                int qurIndex = cursor.getColumnIndex("quadrant_ur_title");
                int qllIndex = cursor.getColumnIndex("quadrant_ll_title");
                int qlrIndex = cursor.getColumnIndex("quadrant_lr_title");
                ListInfo.Builder builder = new ListInfo.Builder(
                        cursor.getString(titleIndex), cursor.getInt(themeIndex));
                builder.setId(cursor.getLong(idIndex))
                        .setQuadrantUlTitle(cursor.getString(qulIndex))
                        .setQuadrantUrTitle(cursor.getString(qurIndex))
                        .setQuadrantLlTitle(cursor.getString(qllIndex))
                        .setQuadrantLrTitle(cursor.getString(qlrIndex));
                ListInfo list = builder.build();
                listInfos.add(list);
            }
            cursor.close();
        } catch (SQLException e) {
            Log.w("SQLException", e.fillInStackTrace());
        } finally {
            if (database != null) {
                database.close();
            }
        }
        return listInfos;
    }

    /**
     * Create a set of default ListInfo.
     */
    public void populateDefaults(final Context context, final PreferenceStore prefs) {
        // Create the default list
        ListInfo defaultList = new ListInfo.Builder(
                context.getResources().getString(AppDefaults.DEFAULT_LIST_NAME), 0).build();
        // store, not insert, so these lists show up in getLists and findCached only after loadAll.
        // If the insert throws, the id is still the builder default of 0 when it is saved below.
        store(defaultList);
        prefs.setDefaultListId(defaultList.getId());
        prefs.setLastOpenedListId(defaultList.getId());

        // Create the remaining predefined lists
        for(int i = 0; i < AppDefaults.LIST_NAMES.length; i++) {
            ListInfo list = new ListInfo.Builder(
                    context.getResources().getString(AppDefaults.LIST_NAMES[i]), 0).build();
            store(list);
        }
    }

    /**
     * Reads memory only. Returns null when the id was never cached, was removed, was cleared by
     * loadAll, or its object has been garbage collected.
     */
    public ListInfo findCached(final long listId) {
        ListInfo list = null;
        String id = String.valueOf(listId);
        WeakReference<ListInfo> ref = cache.get(id);
        if (ref != null) {
            list = ref.get();
        }
        return list;
    }

    /**
     * Writes a new row the same way as insert and sets the generated id on the given object, but
     * adds it to neither lists nor cache.
     */
    public synchronized ListInfo store(ListInfo list) {
        SQLiteDatabase database = null;
        try {
            database = dbHelper.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.clear();
            values.put("title", list.getTitle());
            values.put("theme", list.getTheme());
            values.put("quadrant_ul_title", list.getQuadrantUlTitle());
            values.put("quadrant_ur_title", list.getQuadrantUrTitle());
            values.put("quadrant_ll_title", list.getQuadrantLlTitle());
            values.put("quadrant_lr_title", list.getQuadrantLrTitle());
            long listId = database.insertWithOnConflict("lists", null, values, SQLiteDatabase.CONFLICT_IGNORE);
            list.setId(listId);
        } catch (SQLException e) {
            Log.w("SQLException", e.fillInStackTrace());
        } finally {
            if (database != null) {
                database.close();
            }
        }
        return list;
    }

    public List<ListInfo> getLists() {
        return lists;
    }

    public synchronized void remove(ListInfo list) {
        // Update cache
        String id = String.valueOf(list.getId());
        // The in-memory entries go before the delete, so they are gone even if the delete fails.
        // lists.remove matches by equals, which ListInfo does not override, so only this exact
        // object leaves lists, not another with the same id.
        cache.remove(id);
        lists.remove(list);

        SQLiteDatabase database = null;
        try {
            database = dbHelper.getWritableDatabase();
            database.delete("lists", "_id=?", new String[] { String.valueOf(list.getId()) });
        } catch (SQLException e) {
            Log.w("SQLException", e.fillInStackTrace());
        } finally {
            if (database != null) {
                database.close();
            }
        }
    }

    public synchronized void update(ListInfo list) {
        SQLiteDatabase database = null;
        try {
            database = dbHelper.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("title", list.getTitle());
            values.put("theme", list.getTheme());
            values.put("quadrant_ul_title", list.getQuadrantUlTitle());
            values.put("quadrant_ur_title", list.getQuadrantUrTitle());
            values.put("quadrant_ll_title", list.getQuadrantLlTitle());
            values.put("quadrant_lr_title", list.getQuadrantLrTitle());
            // Rewrites all six data columns of the row whose _id equals the list's id; if none
            // matches, e.g. id 0 from a list never stored, nothing changes and nothing is
            // reported.
            database.update("lists", values, "_id = ?", new String[] { String.valueOf(list.getId())});
        } catch (SQLException e) {
            Log.w("SQLException", e.fillInStackTrace());
        } finally {
            if (database != null) {
                database.close();
            }
        }
    }

    /**
     * The task holds this object, so changes made to it after this call but before the task runs
     * are written too.
     */
    public void updateAsync(ListInfo list) {
        // update runs on a background thread, and the caller gets no result or error back. The
        // methods that open and close the shared database are synchronized, so none closes it
        // while another still uses it.
        new UpdateTask(list).execute();
    }

    /**
     * Takes no execute parameters; the list comes through the constructor, and as an inner class
     * the task calls the enclosing repository's update.
     */
    class UpdateTask extends AsyncTask<Object, Object, Object> {
        ListInfo info;

        public UpdateTask(ListInfo info) {
            super();
            this.info = info;
        }


        @Override
        protected Object doInBackground(Object... params) {
            // A null list is skipped, so updateAsync(null) does nothing instead of failing on the
            // background thread.
            if (info != null) {
                update(info);
            }
            return null;
        }
    }
}
