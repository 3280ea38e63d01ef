/*
 * Shows a popup with a horizontal list of theme thumbnails and cancel and confirm buttons. A tap
 * on a thumbnail moves the highlight by hand and reports the index through onThemeSelected as a
 * preview. Confirm asks ThemeManager.selectTheme, then either reports onThemeConfirmed or shows
 * the upgrade dialog. Every dismissal reports the manager's selected index through
 * onThemeSelected, so an unconfirmed preview is reverted. currentIndex carries the tapped position
 * from thumbnail to confirm, and show must run first because the listeners use popup and list.
 */
package com.lanvovik.ike.theme;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.lanvovik.ike.R;
import com.lanvovik.ike.components.ui.LinearLayoutWrapManager;
import com.lanvovik.ike.components.ui.UpgradeDialog;

public class ThemePickerPopup {
    /**
     * Not reset on dismiss, so a later show highlights the last tapped theme rather than the
     * manager's selection.
     */
    int currentIndex;
    Activity activity;
    PopupWindow popup;
    RecyclerView list;
    ThemeManager themeManager;
    ThemeChangeListener listener;

    public ThemePickerPopup(Activity a, int index, ThemeManager m) {
        currentIndex = index;
        activity = a;
        themeManager = m;
    }

    public void setListener(ThemeChangeListener listener) {
        this.listener = listener;
    }

    public void select(int selectIndex) {
        notifySelected(selectIndex);
    }

    public void show(View anchor) {

        // inflate layout
        LayoutInflater layoutInflater = activity.getLayoutInflater();
        View popupView = layoutInflater.inflate(R.layout.change_theme, null);
        // The popup takes the anchor's measured width, so the anchor must have been measured
        // already.
        popup = new PopupWindow(popupView, anchor.getMeasuredWidth(), LayoutParams.WRAP_CONTENT);
        popup.setOnDismissListener(dismissListener);
        popup.setFocusable(true);
        // Focusable with a background set, so outside touches and the back key dismiss it, which
        // runs dismissListener.
        popup.setBackgroundDrawable(new ColorDrawable());

        // theme chooser layout
        list = (RecyclerView)popupView.findViewById(R.id.rvThemes);

        // setup recycler view
        list.setHasFixedSize(true);

        // setup layout manager
        LinearLayoutWrapManager layoutManager = new LinearLayoutWrapManager(activity, LinearLayoutManager.HORIZONTAL, false);
        list.setLayoutManager(layoutManager);

        // setup adapter
        ThemeAdapter adapter = new ThemeAdapter(activity, currentIndex, themeManager);
        adapter.setListener(thumbClickListener);
        list.setAdapter(adapter);

        popupView.findViewById(R.id.cancel).setOnClickListener(cancelListener);
        popupView.findViewById(R.id.confirm).setOnClickListener(confirmListener);

        // Placed relative to the window centre, shifted down by the anchor's measured height plus
        // 2 px.
        popup.showAtLocation(anchor, Gravity.CENTER, 0, anchor.getMeasuredHeightAndState() + 2);
    }

    ThemeAdapter.ThumbClickListener thumbClickListener = new ThemeAdapter.ThumbClickListener() {
        @Override
        public void onThumbClick(View v, int position) {
            if (currentIndex != position) {
                // Only rows on screen have holders; rows off screen get the right colour on bind
                // through setSelectedIndex.
                RecyclerView.ViewHolder oldHolder = list.findViewHolderForAdapterPosition(currentIndex);
                RecyclerView.ViewHolder newHolder = list.findViewHolderForAdapterPosition(position);
                View oldView = null;
                if (oldHolder != null) {
                    oldView = oldHolder.itemView;
                }
                View newView = null;
                if (newHolder != null) {
                    newView = newHolder.itemView;
                }
                currentIndex = position;


                if (oldView != null) {
                    TextView oldThemeName = (TextView) oldView.findViewById(R.id.themeThumbName);
                    oldThemeName.setTextColor(activity.getResources().getColor(R.color.themePickerThumbTitle));
                }

                if (newView != null) {
                    TextView newThemeName = (TextView) newView.findViewById(R.id.themeThumbName);
                    newThemeName.setTextColor(activity.getResources().getColor(R.color.themePickerThumbTitlePicked));
                }

                // update the adapter so that when a new view is created by the recycler view it
                // won't incorrectly show a theme as the selected theme
                ((ThemeAdapter)list.getAdapter()).setSelectedIndex(currentIndex);
            }
            // Reported even when the same thumbnail is tapped again.
            select(position);
        }
    };

    View.OnClickListener cancelListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            popup.dismiss();
        }
    };

    View.OnClickListener confirmListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // False only for a pro theme while pro is off; the popup then closes once the upgrade
            // dialog is dismissed.
            if (!themeManager.selectTheme(currentIndex)) {
                UpgradeDialog.showForReason(activity, UpgradeDialog.UpgradeReason.THEMES, new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        popup.dismiss();
                    }
                });
            } else {
                if (listener != null) {
                    listener.onThemeConfirmed(currentIndex);
                }
                popup.dismiss();
            }
        }
    };

    // callback when the popup is dismissed: report the theme the manager holds as selected
    PopupWindow.OnDismissListener dismissListener = new PopupWindow.OnDismissListener() {
        @Override
        public void onDismiss() {
            // After cancel or a refused confirm this reverts listeners to the manager's theme;
            // after a confirm it repeats the confirmed index.
            notifySelected(themeManager.getSelectedIndex());
            // The list is dropped here, and the next show builds a new one.
            list = null;
        }
    };

    public void notifySelected(int selectedIndex) {
        if (listener != null) {
            listener.onThemeSelected(selectedIndex);
        }
    }

}
