/*
 * Shows each theme of a ThemeManager in a RecyclerView as a thumbnail of four quadrant colours
 * with a name. bindHolder colours each thumbnail, shows the pro icon only for pro themes while pro
 * is not enabled, and highlights the name when the position equals selectedIndex. A tap on a
 * thumbnail goes through its ThumbHolder to the one ThumbClickListener, along with the holder's
 * position. setSelectedIndex triggers no rebind, so the caller recolours rows already on screen.
 */
package com.lanvovik.ike.theme;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvovik.ike.R;
import com.lanvovik.ike.billing.PreferenceStore;

import java.util.List;

public class ThemeAdapter extends RecyclerView.Adapter {
    /**
     * The manager's own list object, since getThemes returns its field, so entries and size follow
     * the manager.
     */
    private List<QuadrantColors> themes;
    private Context context;
    private int selectedIndex;
    private PreferenceStore proStatus;

    ThemeAdapter(Context context, int selectedIndex, ThemeManager themeManager) {
        this.themes = themeManager.getThemes();
        this.context = context;
        this.selectedIndex = selectedIndex;
        // The pro status is read from this store on every bind, so a change shows on the next
        // rebind.
        proStatus = new PreferenceStore(context);
    }

    @Override
    public int getItemCount() {
        return themes.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because createHolder is the only source of holders.
        bindHolder((ThumbHolder)holder, position);
    }

    public interface ThumbClickListener {
        void onThumbClick(View v, int position);
    }
    private ThumbClickListener listener;
    public void setListener(ThumbClickListener listener) {
        this.listener = listener;
    }

    public class ThumbHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        View ulView;
        View urView;
        View llView;
        View lrView;
        TextView nameView;
        ImageView proIconView;
        View thumbView;
        ThumbHolder(View v) {
            super(v);
            ulView = v.findViewById(R.id.themeThumbUL);
            urView = v.findViewById(R.id.themeThumbUR);
            llView = v.findViewById(R.id.themeThumbLL);
            lrView = v.findViewById(R.id.themeThumbLR);
            nameView = (TextView) v.findViewById(R.id.themeThumbName);
            proIconView = (ImageView) v.findViewById(R.id.themeProIcon);
            thumbView = v.findViewById(R.id.themeThumb);

            // The listener sits on the inner thumb view, so only taps on the thumbnail count, not
            // on the rest of the row.
            thumbView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (listener != null) {
                // Reports the whole row view rather than the tapped thumb, with the holder's
                // position.
                listener.onThumbClick(itemView, getPosition());
            }
        }
    }

    public ThumbHolder createHolder(ViewGroup parent, int viewType) {
        View rowView = LayoutInflater.from(parent.getContext()).inflate(R.layout.theme_thumbnail, parent, false);
        return new ThumbHolder(rowView);
    }

    /**
     * Affects only later binds; rows already on screen keep their colour until rebound.
     */
    public void setSelectedIndex(int selectedIndex) {
        this.selectedIndex = selectedIndex;
    }
    public void bindHolder(ThumbHolder holder, int position) {
        holder.ulView.setBackgroundColor(themes.get(position).getUpperLeftColor());
        holder.urView.setBackgroundColor(themes.get(position).getUpperRightColor());
        holder.llView.setBackgroundColor(themes.get(position).getLowerLeftColor());
        holder.lrView.setBackgroundColor(themes.get(position).getLowerRightColor());
        holder.nameView.setText(themes.get(position).getName());

        // The pro icon shows only when the theme needs pro and pro is not enabled, for example pro
        // theme with pro off gives VISIBLE, anything else gives GONE.
        if (!proStatus.isProEnabled() && themes.get(position).isPro()) {
            holder.proIconView.setVisibility(View.VISIBLE);
        } else {
            holder.proIconView.setVisibility(View.GONE);
        }

        // Rows are compared by position, so the highlight follows selectedIndex and not a theme
        // object.
        if (position == selectedIndex) {
            holder.nameView.setTextColor(context.getResources().getColor(R.color.themePickerThumbTitlePicked));
        } else {
            holder.nameView.setTextColor(context.getResources().getColor(R.color.themePickerThumbTitle));
        }
    }
}
