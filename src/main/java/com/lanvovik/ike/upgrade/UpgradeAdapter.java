/*
 * Feeds the upgrade screen's list: position 0 is a header inflated from upgrade_header, and every
 * later position is a feature row bound from an UpgradeItem. The constructor inserts a null at the
 * front of the caller's list to reserve the header slot, so list positions equal adapter positions
 * and getItemCount includes the header. getItemViewType gives type 0 for the header and 1 for
 * rows, and onCreateViewHolder inflates the matching layout.
 */
package com.lanvovik.ike.upgrade;

import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvovik.ike.R;

import java.util.List;

public class UpgradeAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    List<UpgradeItem> items;

    UpgradeAdapter(List<UpgradeItem> items) {
        this.items = items;
        // Changes the passed list itself: with three loaded items it becomes four long, with the
        // header null at index 0.
        items.add(0, null);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, final int position) {

        // Only row holders are bound, so the null header entry at position 0 is never read.
        if (viewHolder instanceof RowViewHolder) {

            RowViewHolder vh = (RowViewHolder) viewHolder;

            vh.titleView.setText(items.get(position).title);
            vh.detailView.setText(items.get(position).subtitle);
            vh.iconView.setImageDrawable(items.get(position).icon);

            String color = items.get(position).color;
            // A colour string tints the icon through Color.parseColor. Without one, the tint is
            // cleared, since a recycled row may still carry an earlier row's tint.
            if (color != null) {
                vh.iconView.setColorFilter(Color.parseColor(color));
            } else {
                vh.iconView.clearColorFilter();
            }

            // The separator is hidden only on the last row; with four entries, position 3 has none
            // while positions 1 and 2 show it.
            if (position == items.size() - 1) {
                vh.separatorView.setVisibility(View.GONE);
            } else {
                vh.separatorView.setVisibility(View.VISIBLE);
            }
        }
        // Header rows have nothing to bind.
    }

    @Override
    public int getItemViewType(int position) {

        if (position == 0) {
            return 0;
        }
        return 1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {

        RecyclerView.ViewHolder viewHolder = null;

        if (viewType == 1) {
            final View itemView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.upgrade_row, viewGroup, false);
            viewHolder = new RowViewHolder(itemView);
        } else if (viewType == 0) {
            final View headerView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.upgrade_header, viewGroup, false);
            viewHolder = new HeaderViewHolder(headerView);
        } else {
            // getItemViewType returns only 0 or 1, so the adapter's own types never reach this
            // branch.
            throw new RuntimeException("Did not detect type correctly");
        }

        return viewHolder;
    }

    /**
     * Looks up the row's title, detail, icon and separator views once, so binding reuses them.
     */
    public static class RowViewHolder extends RecyclerView.ViewHolder {

        View rowView;
        TextView titleView;
        TextView detailView;
        ImageView iconView;
        View separatorView;

        RowViewHolder(View itemView) {
            super(itemView);

            this.rowView = itemView;
            this.titleView = (TextView) this.rowView.findViewById(R.id.titleView);
            this.detailView = (TextView) this.rowView.findViewById(R.id.detailView);
            this.iconView = (ImageView) this.rowView.findViewById(R.id.imageView);
            this.separatorView = this.rowView.findViewById(R.id.separator);
        }

    }

    public static class HeaderViewHolder extends RecyclerView.ViewHolder {

        View headerView;

        HeaderViewHolder(View itemView) {
            super(itemView);
            this.headerView = itemView;
        }
    }
}
