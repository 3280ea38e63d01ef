package com.lanvovik.ike.widgets;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.lanvovik.ike.R;

import java.util.ArrayList;

/**
 * List rows with a radio button. Only the row whose ListItem.position equals selectedPosition is
 * checked.
 */
public class RadioListAdapter extends ArrayAdapter<ListItem> {

    /**
     * -1 checks no row until setSelectedPosition is called.
     */
    int selectedPosition = -1;

    public RadioListAdapter(Context context, ArrayList<ListItem> items) {
        super(context, 0, items);
    }

    /**
     * This does not notify the adapter, so visible rows update only after notifyDataSetChanged or
     * a redraw.
     */
    public void setSelectedPosition(int position) {
        selectedPosition = position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Get the data item for this position
        ListItem listItem = getItem(position);
        // Check if an existing view is being reused, otherwise inflate the view
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.widget_dialog_list_row, parent, false);
        }
        // Lookup view for data population
        ImageView listItemIcon = (ImageView) convertView.findViewById(R.id.list_item_icon);
        TextView listTitle = (TextView) convertView.findViewById(R.id.list_title);
        RadioButton listRadioButton = (RadioButton) convertView.findViewById(R.id.list_radio_btn);

        // Populate the data into the template view using the data object
        listItemIcon.setImageDrawable(listItem.icon);
        listTitle.setText(listItem.title);
        // setChecked runs for every row, so a recycled view never keeps a stale check. It compares
        // the item's stored index, not the adapter position.
        listRadioButton.setChecked(listItem.position == selectedPosition);

        // Return the completed view to render on screen
        return convertView;
    }
}
