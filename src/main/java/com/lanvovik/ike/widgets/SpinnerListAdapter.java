package com.lanvovik.ike.widgets;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvovik.ike.R;

import java.util.ArrayList;

/**
 * Spinner rows for task lists, each showing the list's theme icon and its title.
 */
public class SpinnerListAdapter extends ArrayAdapter<ListItem> {

    int selectedPosition = -1;

    public SpinnerListAdapter(Context context, ArrayList<ListItem> items) {
        // The resource id is 0 because getView inflates its own row layout.
        super(context, 0, items);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        // The drop-down uses the same row as the closed spinner.
        return getView(position, convertView, parent);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Get the data item for this position
        ListItem listItem = getItem(position);
        // Check if an existing view is being reused, otherwise inflate the view
        if (convertView == null) {
            // Recycled views are rebound on every call, because both the icon and the title are
            // set below.
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.widget_dropdown_list_row, parent, false);
        }
        // Lookup view for data population
        ImageView listItemIcon = (ImageView) convertView.findViewById(R.id.list_item_icon);
        TextView listTitle = (TextView) convertView.findViewById(R.id.list_title);

        // Populate the data into the template view using the data object
        listItemIcon.setImageDrawable(listItem.icon);
        listTitle.setText(listItem.title);

        // Return the completed view to render on screen
        return convertView;
    }
}
