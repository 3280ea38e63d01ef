/*
 * Shows every stored list in a dialog so the user can pick one. onCreate loads all lists from
 * ListRepository and builds one ListItem per list, with that list's theme icon and title. The list
 * whose id equals the current list's id is flagged as selected. A tap looks up the ListInfo at the
 * tapped position, hands it to the ItemSelectedListener and dismisses the dialog.
 */
package com.lanvovik.ike.components.ui;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvovik.ike.R;
import com.lanvovik.ike.cache.ListInfo;
import com.lanvovik.ike.cache.ListRepository;
import com.lanvovik.ike.theme.QuadrantColors;
import com.lanvovik.ike.theme.ThemeManager;

import java.util.ArrayList;
import java.util.List;

public class ListDialog extends AlertDialog {

    private ListView listView;

    /**
     * Filled in onCreate; row positions index straight into it, so rows and items must keep the
     * same order.
     */
    private List<ListInfo> items;

    /**
     * The current list, compared by id against each loaded list. It is dereferenced once per
     * loaded list, so it must be non-null whenever the repository returns any list.
     */
    private ListInfo category;

    private ItemSelectedListener listener;


    public ListDialog(Context context, ItemSelectedListener listener, int theme, ListInfo category) {
        super(context, theme);
        this.listener = listener;
        this.category = category;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.dialog_list);
        setTitle(getContext().getResources().getString(R.string.dialog_list_title));

        listView = (ListView)findViewById(R.id.dialog_list_view);

        final Dialog dialog = this;

        // Lists are reloaded each time the dialog is created, so the rows reflect what is stored
        // at that moment.
        ListRepository listRepository = new ListRepository(getContext());
        items = listRepository.loadAll();
        ArrayList<ListItem> rows = new ArrayList<>();

        // Rows are built in the same loop and order as items, which keeps a row's position valid
        // as an index into items.
        for (int i = 0; i < items.size(); i++) {
            ListInfo item = items.get(i);
            QuadrantColors colors = ThemeManager.loadTheme(getContext(), item.getTheme());
            boolean selected = item.getId() == category.getId();
            rows.add(new ListItem(colors.getIcon(), item.getTitle(), i, selected));
        }

        ListAdapter adapter = new ListAdapter(getContext(), rows);
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Returns the ListInfo itself rather than the position; a null listener means a
                // tap only closes the dialog.
                if (listener != null)
                    listener.onListSelected(items.get(position));

                dialog.dismiss();
            }
        });
    }


    /**
     * Inflates dialog_list_row when no recycled view is given, and fills in only the icon and the
     * title.
     */
    public class ListAdapter extends ArrayAdapter<ListItem> {

        public ListAdapter(Context context, ArrayList<ListItem> items) {
            super(context, 0, items);
        }


        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ListItem item = getItem(position);
            if (convertView == null)
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.dialog_list_row, parent, false);

            ImageView icon = (ImageView)convertView.findViewById(R.id.list_item_icon);
            TextView title = (TextView)convertView.findViewById(R.id.list_title);

            icon.setImageDrawable(item.icon);
            title.setText(item.label);

            return convertView;
        }
    }


    /**
     * Row data built from one ListInfo: its theme icon, its title, its position in items, and
     * whether it is the current list.
     */
    public class ListItem {

        public Drawable icon;

        public String label;

        public int index;

        boolean selected;


        public ListItem(Drawable icon, String label, int index, boolean selected) {
            this.icon = icon;
            this.label = label;
            this.index = index;
            this.selected = selected;
        }
    }

    // COMMUNICATION

    public interface ItemSelectedListener {

        void onListSelected(ListInfo item);
    }
}
