/*
 * Renders CategoryItem rows for a spinner, and uses the same row for the closed spinner and its
 * drop-down list. Each row shows the item's icon tinted with its color, its title and description
 * in white, and a section background filled with that same color.
 */
package com.lanvovik.ike.widgets;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvovik.ike.R;

import java.util.ArrayList;

public class CategoryRowAdapter extends ArrayAdapter<CategoryItem> {

    public CategoryRowAdapter(Context context, ArrayList<CategoryItem> items) {
        super(context, 0, items);
    }

    /**
     * Drop-down entries go through getView too, so the open list shows the same colored rows as
     * the selected entry.
     */
    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return getView(position, convertView, parent);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Get the data item for this position
        CategoryItem categoryItem = getItem(position);

        // Check if an existing view is being reused, otherwise inflate the view
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.widget_category_row, parent, false);
        }

        // Lookup view for data population
        ImageView categoryImg = (ImageView) convertView.findViewById(R.id.category_img);
        TextView categoryTitle = (TextView) convertView.findViewById(R.id.category_title);
        TextView categoryDescription = (TextView) convertView.findViewById(R.id.category_description);

        // Populate the data into the template view using the data object
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            categoryImg.setImageDrawable(getContext().getResources().getDrawable(categoryItem.iconRes, null));
        } else {
            categoryImg.setImageDrawable(android.support.v4.content.ContextCompat.getDrawable(getContext(), categoryItem.iconRes));
        }
        categoryTitle.setText(categoryItem.title);
        categoryDescription.setText(categoryItem.description);

        // setImageTintList needs API 21; before that a color filter on the ImageView paints the
        // icon in the same single color.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            categoryImg.setImageTintList(ColorStateList.valueOf(categoryItem.color));
        } else {
            categoryImg.setColorFilter(categoryItem.color);
        }

        // Background and text colors are set on every bind, because a recycled convertView still
        // carries whatever the previous row set.
        convertView.findViewById(R.id.section_category).setBackgroundColor(categoryItem.color);
        categoryTitle.setTextColor(Color.WHITE);
        categoryDescription.setTextColor(Color.WHITE);

        // Return the completed view to render on screen
        return convertView;
    }
}
