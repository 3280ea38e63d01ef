/*
 * Drives the app's main screen: four colored tiles for the current task list, each showing a
 * progress ring, a remaining-task count and due or overdue status lines read from TaskDatabase,
 * plus a navigation drawer listing every list from ListRepository. onCreate calls initModels first
 * to set up repositories, preferences, the list id and billing, then wires views, theme colors,
 * stats, onboarding and a broadcast receiver; onResume refreshes stats and badges and puts the
 * tiles back in place. Tapping a tile, or dragging the add button onto one, opens
 * TaskListActivity; on Lollipop and later with animations on, this goes through
 * animateOpenQuadrant, which moves views between parents and sets quadrantOpened so that onRestart
 * rebuilds the screen. Changes to lists are sent as broadcasts, and Google sign-in data and the
 * pro purchase are kept in PreferenceStore.
 */
package com.lanvovik.ike;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ArgbEvaluator;
import android.animation.Keyframe;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.NavigationView;
import android.support.design.widget.Snackbar;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.text.Spannable;
import android.text.SpannableString;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.ResultCallback;
import com.lanvovik.ike.animation.timing.AnimationTiming;
import com.lanvovik.ike.animation.timing.CubicEaseInterpolator;
import com.lanvovik.ike.billing.AppDefaults;
import com.lanvovik.ike.billing.PreferenceStore;
import com.lanvovik.ike.category.RenameCategoriesActivity;
import com.lanvovik.ike.components.DateFormatter;
import com.lanvovik.ike.components.billing.BillingClient;
import com.lanvovik.ike.components.billing.BillingResult;
import com.lanvovik.ike.components.billing.Inventory;
import com.lanvovik.ike.components.signin.SignInHelper;
import com.lanvovik.ike.components.sync.DeviceUtils;
import com.lanvovik.ike.components.ui.CustomTypefaceSpan;
import com.lanvovik.ike.components.ui.OnboardOverlayView;
import com.lanvovik.ike.components.ui.RadialRoundProgressBar;
import com.lanvovik.ike.components.ui.RelativeLayoutMainAct;
import com.lanvovik.ike.cache.ListInfo;
import com.lanvovik.ike.cache.ListRepository;
import com.lanvovik.ike.data.stats.TaskDatabase;
import com.lanvovik.ike.settings.SettingsCategoryActivity;
import com.lanvovik.ike.tasklist.TaskListActivity;
import com.lanvovik.ike.theme.QuadrantColors;
import com.lanvovik.ike.theme.ThemeChangeListener;
import com.lanvovik.ike.theme.ThemeManager;
import com.lanvovik.ike.theme.ThemePickerPopup;
import com.lanvovik.ike.upgrade.UpgradeActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class MainActivity extends android.support.v7.app.AppCompatActivity implements
        SharedPreferences.OnSharedPreferenceChangeListener,
        View.OnClickListener,
        com.google.android.gms.common.api.GoogleApiClient.ConnectionCallbacks, com.google.android.gms.common.api.GoogleApiClient.OnConnectionFailedListener, SignInHelper.SignOutCallback {

    /**
     * Each quadrant's value is its index into quadrantViews and the task type passed to
     * TaskListActivity and TaskDatabase. NUM_QUADRANTS (4) sizes the array, and NONE (-1) means no
     * tile is selected during an add-button drag.
     */
    public enum Quadrant {
        NONE(-1),
        UL(0),
        UR(1),
        LL(2),
        LR(3),
        NUM_QUADRANTS(4);

        private int value;
        Quadrant(int value){
            this.value = value;
        }
    }

    /**
     * Holds the views of one tile so the four tiles can be handled by index. The root is the
     * clickable tile and the background view carries the theme color. The overlay icon is drawn in
     * the root's overlay, and its alpha is animated while the add button is dragged. The pivot
     * fractions set how far shiftAway pushes the tile.
     */
    private class QuadrantView {
        private View rootView;
        private View background;
        private ImageView icon;
        private int color;
        private View quadrantContent;
        private RadialRoundProgressBar progressBar;
        private TextView taskNumView;
        private TextView taskToGoView;
        private TextView statusView;
        private TextView labelView;

        /**
         * Fractions of the root's width and height. Their signs point away from the screen center,
         * and initQuadrants sets them to plus or minus 0.06 and 0.04.
         */
        private float pivotX;
        private float pivotY;

        public View getRoot() {
            return rootView;
        }

        public void setPivot(float pX, float pY){
            pivotX = pX;
            pivotY = pY;
        }

        // Set background color
        public void setColor(int color) {
            // The color is cached so that animateOpenQuadrant can paint its full-screen overlay
            // views with the same tile color.
            this.color = color;
            background.setBackgroundColor(color);
        }

        public void setRootView(View v) {
            rootView = v;
        }

        /**
         * The icon starts fully transparent and its drawable goes into the root view's overlay, so
         * it paints over the tile's children. rootView must already be set, which initQuadrants
         * does; without it the drawable is not added to any overlay.
         */
        public void setOverlayIcon(ImageView v) {
            icon = v;
            icon.setImageAlpha(0);
            if(rootView != null) {
                this.rootView.getOverlay().add(icon.getDrawable());
            }
        }

        public void setStatusView(TextView v) { statusView = v;}

        public void setProgressBar(RadialRoundProgressBar p) { progressBar = p;}

        public ImageView getOverlayIcon() {
            return icon;
        }

        // Fade in overlay icon
        public void showOverlay(int duration) {
            // The fade starts from the icon's current alpha, so a fade that interrupts an earlier
            // one carries on from where that one stopped. rootView is invalidated on each frame
            // because the drawable lives in the root's overlay and not in a laid-out view.
            ValueAnimator animIcon = ValueAnimator.ofInt(icon.getImageAlpha(), 255);
            animIcon.setInterpolator(new DecelerateInterpolator());
            animIcon.setDuration(duration);
            animIcon.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                    int alpha = (Integer) valueAnimator.getAnimatedValue();
                    icon.setImageAlpha(alpha);
                    rootView.invalidate();
                }
            });
            animIcon.start();
        }
        public void setBackgroundView(View v) {
            background = v;
        }

        public void setTaskNumView(TextView tv) {
            taskNumView = tv;
        }

        public RadialRoundProgressBar getProgressBar() {return progressBar;}

        // Fade out overlay icon
        public void hideOverlay(int duration) {
            // Same as showOverlay but heading to alpha 0. onResume calls it with duration 0, so
            // the icons are cleared without a visible fade.
            ValueAnimator animIcon = ValueAnimator.ofInt(icon.getImageAlpha(), 0);
            animIcon.setInterpolator(new DecelerateInterpolator());
            animIcon.setDuration(duration);
            animIcon.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                    int alpha = (Integer) valueAnimator.getAnimatedValue();
                    icon.setImageAlpha(alpha);
                    rootView.invalidate();
                }
            });
            animIcon.start();
        }

        public void setQuadrantContent(View v) { quadrantContent = v;}
        public void setTaskToGoView(TextView tv) {
            taskToGoView = tv;
        }

        public TextView getStatusView() {
            return statusView;
        }
        public void setLabelView(TextView tv) { labelView = tv;}

        public TextView getTaskNumView() { return taskNumView; }
        public TextView getTaskToGoView() { return taskToGoView; }

        public TextView getLabelView() { return labelView;}

        public View getQuadrantContent() { return quadrantContent;}

        public int getColor() {
            return color;
        }

        /**
         * Animates the tile back to zero translation in 150 ms, which undoes shiftAway.
         */
        public void resetPosition() { rootView.animate().translationY(0).translationX(0).setDuration(150);}
        /**
         * Translates the tile by its own size times the pivot fractions. For a 540 by 800 px
         * upper-left tile with pivot (-0.06, -0.04), that is -32.4 px in x and -32 px in y, so the
         * tiles spread apart while the add button is dragged.
         */
        public void shiftAway() {
            rootView.animate().translationX(rootView.getWidth()*pivotX).translationY(rootView.getHeight()*pivotY).setDuration(150);
        }
    };

    public static final String CLASS_NAME = MainActivity.class.getName();

    /**
     * Static, so billing setup runs at most once per process. Only the first MainActivity instance
     * creates billingClient; later instances keep the field null, and onDestroy skips disposal for
     * them.
     */
    private static boolean billingInitialized = false;
    private ListRepository listRepository;
    /**
     * navItems holds the drawer items added for non-default lists. navItemsById maps every list
     * id, the default list included, to its drawer item, so badges and icons can be updated by
     * list id without rebuilding the menu.
     */
    private List<MenuItem> navItems = new ArrayList<>();
    private HashMap<Long, MenuItem> navItemsById = new HashMap<>();
    private com.google.android.gms.common.api.GoogleApiClient apiClient;
    private BillingClient billingClient;
    private View appBarLayout;

    // Onboard
    private View onboardMainView;
    private View onboardMainText;
    private OnboardOverlayView mainOverlay;
    private View themeOnboardView;
    private View themeOnboardText;
    private OnboardOverlayView themeOnboardOverlay;

    // Add task button
    private FloatingActionButton addButton;
    /**
     * Non-null only while the add button springs back after a drag that selected no tile.
     * animateOpenQuadrant cancels it so the spring does not run during the transition.
     */
    private ValueAnimator returnAnimator;
    /**
     * Set when animateOpenQuadrant takes the layout apart. onRestart then builds the screen anew.
     */
    private boolean quadrantOpened;

    // Views
    private QuadrantView [] quadrantViews;
    /**
     * Index of the tile under the dragged add button, or Quadrant.NONE.value. It is read when the
     * finger lifts to choose between opening that tile for a new task and springing the button
     * back.
     */
    private int selectedQuadrant = Quadrant.NONE.value;
    private View contentLayout;
    private TextView importantLabel;
    private TextView urgentLabel;
    private TextView notUrgentLabel;
    private TextView notImportantLabel;

    /**
     * currentListId comes from the launching intent or the last opened list. currentList is the
     * matching ListInfo, or the first list when that id is not found in onCreate. Its theme index
     * and custom titles drive the tiles.
     */
    private ListInfo currentList;
    private long currentListId;
    private PreferenceStore prefs;

    private NavigationView navigationView;
    private MenuItem selectedNavItem;
    private android.support.v7.app.ActionBarDrawerToggle drawerToggle;
    private DrawerLayout drawerLayout;
    /**
     * Created in onCreate right after the layout is set. Every count on the tiles and the drawer
     * badges is read from it.
     */
    private TaskDatabase taskStore;
    private android.support.v7.app.AlertDialog signInDialog;

    private ThemeManager themeManager;

    /**
     * Set up a BroadcastReceiver listening for list updates
     * */
    private BroadcastReceiver taskListReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(action.equals("com.lanvovik.ike.broadcast.TASKLIST_UPDATE")) {
                String className = intent.getStringExtra("com.lanvovik.ike.broadcast.extra.CLASS");
                // Broadcasts sent by TaskListActivity are skipped; the refresh in onResume covers
                // a return from that screen.
                if(!TaskListActivity.class.getName().equals(className)) {
                    long listId = intent.getLongExtra("com.lanvovik.ike.broadcast.extra.LIST_ID", -1);
                    int quadrantType = intent.getIntExtra("com.lanvovik.ike.broadcast.extra.QUADRANT_TYPE", -1);
                    // Only the current list's tiles are on screen, so an update for another list
                    // id changes nothing here. For a matching id, the titles and all four
                    // quadrants are refreshed with animation, and the drawer badges, which cover
                    // every list, are recomputed.
                    if(listId == currentListId) {
                        updateQuadrantTitles();
                        updateQuadrantStats(Quadrant.UL.value, true);
                        updateQuadrantStats(Quadrant.UR.value, true);
                        updateQuadrantStats(Quadrant.LL.value, true);
                        updateQuadrantStats(Quadrant.LR.value, true);

                        refreshNavBadges();
                    }
                }
            }
        }
    };

    /**
     * React to preference changes
     * */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String s) {
        // nothing here
    }

    /**
     * Callback for ThemePickerPopup. onThemeSelected only previews a theme by recoloring the tile
     * backgrounds and rings. onThemeConfirmed stores the theme index on the current list, swaps
     * its drawer icon and broadcasts the change to other screens.
     */
    ThemeChangeListener themeListener = new ThemeChangeListener() {
        @Override
        public void onThemeSelected(int index) {
            QuadrantColors colors = themeManager.getThemes().get(index);
            setQuadrantColor(Quadrant.UL.value, colors.getUpperLeftColor());
            setQuadrantColor(Quadrant.UR.value, colors.getUpperRightColor());
            setQuadrantColor(Quadrant.LL.value, colors.getLowerLeftColor());
            setQuadrantColor(Quadrant.LR.value, colors.getLowerRightColor());

            setQuadrantRingColor(R.id.ul_progressBar, colors.getUpperLeftAccent());
            setQuadrantRingColor(R.id.ur_progressBar, colors.getUpperRightAccent());
            setQuadrantRingColor(R.id.ll_progressBar, colors.getLowerLeftAccent());
            setQuadrantRingColor(R.id.lr_progressBar, colors.getLowerRightAccent());
        }

        @Override
        public void onThemeConfirmed(int index) {
            QuadrantColors colors = themeManager.getThemes().get(index);
            currentList.setTheme(index);
            listRepository.updateAsync(currentList);

            // The drawer item is found by list id in navItemsById, which populateNavMenu fills, so
            // the new theme icon shows at once.
            MenuItem item = navItemsById.get(currentList.getId());
            item.setIcon(colors.getIcon());

            // broadcast notification
            Intent intent = new Intent("com.lanvovik.ike.broadcast.TASKLIST_THEME_CHANGED");
            intent.setAction("com.lanvovik.ike.broadcast.TASKLIST_THEME_CHANGED");
            intent.putExtra("com.lanvovik.ike.broadcast.extra.LIST_ID", currentList.getId());
            sendBroadcast(intent);
        }
    };

    /**
     * Show rename list dialog
     */
    private void showRenameListDialog() {
        // The list is looked up with findById. If it is missing, only a debug log line is written
        // and no dialog appears.
        final ListInfo listInfo = listRepository.findById(currentListId);
        if(listInfo != null) {
            android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(MainActivity.this);
            LayoutInflater inflater = getLayoutInflater();
            View dialogView = inflater.inflate(R.layout.dialog_rename_list, null);
            final EditText nameInput = (EditText) dialogView.findViewById(R.id.listname);
            nameInput.append(listInfo.getTitle());
            builder.setView(dialogView);
            builder.setPositiveButton(R.string.str_rename, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    String listName = nameInput.getText().toString();
                    // An empty name is ignored and the dialog just closes. Otherwise the toolbar
                    // title, the stored ListInfo, currentList and the checked drawer item all get
                    // the new name before the rename broadcast is sent.
                    if (listName.length() > 0) {
                        SpannableString s = new SpannableString(listName);
                        // The span uses the same typeface that onCreate applies to the toolbar
                        // title, so a renamed title looks the same.
                        s.setSpan(new CustomTypefaceSpan(getBaseContext(), "FuturaStd-Medium.otf"), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                        getSupportActionBar().setTitle(s);
                        listInfo.setTitle(listName);
                        currentList.setTitle(listName);
                        listRepository.update(listInfo);
                        if (selectedNavItem != null)
                            selectedNavItem.setTitle(listName);

                        // broadcast notification
                        Intent intent = new Intent("com.lanvovik.ike.broadcast.TASKLIST_LIST_RENAMED");
                        intent.setAction("com.lanvovik.ike.broadcast.TASKLIST_LIST_RENAMED");
                        intent.putExtra("com.lanvovik.ike.broadcast.extra.LIST_ID", listInfo.getId());
                        sendBroadcast(intent);
                    }
                }
            });
            builder.setNegativeButton(R.string.str_cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    //cancel rename
                }
            });
            builder.setTitle(getResources().getString(R.string.main_menu_rename_list));

            android.support.v7.app.AlertDialog dialog = builder.create();
            dialog.show();
        }else{
            Log.d("renameListDialog", String.format("Error loading list with id: %d", currentListId));
        }
    }

    /**
     * Show delete list dialog, warn user about losing tasks.
     */
    private void showDeleteListDialog() {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(MainActivity.this);
        // Uses the cached ListInfo of the current list. On confirm, the list's tasks are deleted
        // first, then the list is removed. A broadcast announces the deletion, the default list id
        // moves to the first remaining list if the deleted list was the default, and the activity
        // restarts on the default list.
        final ListInfo listInfo = listRepository.findCached(currentListId);
        builder.setPositiveButton(R.string.str_delete, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                long deletedListId = listInfo.getId();
                taskStore.deleteTasksInList(listInfo.getId());
                listRepository.remove(listInfo);
                prefs.getGoogleSignInId();

                // broadcast notification
                Intent intent = new Intent("com.lanvovik.ike.broadcast.TASKLIST_LIST_DELETED");
                intent.setAction("com.lanvovik.ike.broadcast.TASKLIST_LIST_DELETED");
                intent.putExtra("com.lanvovik.ike.broadcast.extra.LIST_ID", listInfo.getId());
                sendBroadcast(intent);

                // If default list has been deleted, make the new default list the one at index 0.
                if(deletedListId == prefs.getDefaultListId()) {
                    List<ListInfo> lists = listRepository.loadAll();
                    if (lists.size() > 0) {
                        prefs.setDefaultListId(lists.get(0).getId());
                    }
                }
                // A fresh MainActivity is started on the default list and this one is finished, so
                // the drawer and tiles are rebuilt without the deleted list.
                Intent main = new Intent(MainActivity.this, MainActivity.class);
                main.putExtra("com.lanvovik.ike.listid", prefs.getDefaultListId());
                startActivity(main);
                finish();
            }
        });
        builder.setNegativeButton(R.string.str_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                //cancel delete
            }
        });

        builder.setMessage(getResources().getString(R.string.dialog_delete_list_title));
        android.support.v7.app.AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Show rate dialog.
     */
    private void showRateDialog() {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setIcon(R.drawable.ic_star_24dp);
        builder.setTitle(R.string.dialog_rate_title);
        builder.setMessage(R.string.dialog_feedback_rate_message);
        builder.setPositiveButton(R.string.dialog_rate_now, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                openStoreListing();
            }
        });
        builder.setNegativeButton(R.string.dialog_rate_no_thanks, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        builder.show();
    }

    /**
     * Open app store listing.
     */
    private void openStoreListing() {
        // The market scheme is used when the Play Store package is installed. A
        // NameNotFoundException means it is not installed, and the web listing is used instead.
        String url = "market://details?id=";
        try{
            getPackageManager().getPackageInfo("com.android.vending", 0);
        }catch(PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            //App store not installed, default to browser
            url = "https://play.google.com/store/apps/details?id=";
        }

        // Either way the package name is appended to the base. If no activity can handle the view
        // intent, a toast reports it and the exception is not rethrown.
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url + getPackageName())));
        } catch (ActivityNotFoundException anfe) {
            Toast.makeText(MainActivity.this, getResources().getString(R.string.exception_activity_not_found), Toast.LENGTH_SHORT).show();
        }
    }

    private void openRenameCategories() {
        Intent intent = new Intent(this, RenameCategoriesActivity.class);
        intent.putExtra("com.lanvovik.ike.listid", currentList.getId());
        // Request code 3 is routed in onActivityResult, which reloads currentList on RESULT_OK;
        // the following onResume then shows the new category names in the tile titles.
        startActivityForResult(intent, 3);
    }

    /**
     * Invoked right before onboard is to be shown. Determine if onboard should be shown.
     * That is, if the current list is not the default list or the # of user app launches
     * exceeds predefined value.
     */
    private boolean shouldShowOnboard() {
        // The theme onboarding waits until the user is on a non-default list or launchCount is
        // above AppDefaults.themeOnboardAfterUses.
        return currentList.getId() != prefs.getDefaultListId() || prefs.getLastOpenedListUses() > AppDefaults.themeOnboardAfterUses;
    }

    /**
     * Set Quadrant ring color for progress view
     * */
    private void setQuadrantRingColor(int progressViewId, int color) {
        // Looks the progress bar up by view id instead of through quadrantViews. The id must
        // belong to a RadialRoundProgressBar, or the cast throws.
        RadialRoundProgressBar progBar = (RadialRoundProgressBar) findViewById(progressViewId);
        progBar.setRingColor(color);
    }

    /**
     * Set typeface for labels
     * */
    private void setLabelTypeface(int viewId, Typeface  font) {
        TextView tv = (TextView) findViewById(viewId);
        // A view that is not found is skipped without error.
        if(tv != null) tv.setTypeface(font);
    }

    /**
     * Update quadrant stats: total, num completed, num remaining
     * */
    private void updateQuadrantStats(int quadrant, boolean refresh){
        // Counts are per list and quadrant. Example: total 8 and completed 2 give remaining 6 and
        // percentCompleted 25. With total 0, the float division yields NaN, which the int cast
        // turns into 0, so an empty quadrant shows an empty ring and a count of 0.
        int total = taskStore.countTasks(currentListId, quadrant);
        int completed = taskStore.countCompleted(currentListId, quadrant);
        int remaining = total - completed;

        // Gather task stats
        // Due today
        int dueToday = taskStore.countIncompleteDueInRange(currentListId, quadrant,
                System.currentTimeMillis(),
                DateFormatter.endOfToday());
        // Due today counts incomplete tasks due between now and the end of today. Overdue is
        // computed against the current time only.
        int overdue = taskStore.countDueTasks(currentListId, quadrant, System.currentTimeMillis());

        // Determine percent completed
        int percentCompleted = (int) (((float) completed / total) * 100);

        // Build 2-line status string
        String status = "";
        // Each line that is present ends with a newline, so the status has zero, one or two lines.
        // With 3 tasks due today and 1 overdue, it shows both plural strings, one under the other.
        if(dueToday > 0) {
            status += getResources().getQuantityString(R.plurals.tasklist_stat_due_today, dueToday, dueToday) +"\n";
        }
        if(overdue > 0) {
            status += getResources().getQuantityString(R.plurals.tasklist_stat_overdue, overdue, overdue) + "\n";
        }

        QuadrantView view = quadrantViews[quadrant];

        // With refresh, the ring animates from its current progress to the new percentage over 300
        // ms through the progress property. Without it, as in onCreate's first display, the value
        // is set at once.
        if(refresh) {
            ObjectAnimator anim = ObjectAnimator.ofInt(view.getProgressBar(), "progress", percentCompleted);
            anim.setDuration(300);
            anim.setInterpolator(new DecelerateInterpolator());
            anim.start();
        }else{
            // directly set progress
            view.getProgressBar().setProgress(percentCompleted);
        }
        view.getStatusView().setText(status);
        view.getTaskNumView().setText(String.valueOf(remaining));
    }

    /**
     * Set view badge. Used in navigation view.
     * */
    private void setNavBadge(MenuItem item, int value) {
        // The badge text is the first child of the item's action view. That view must be a
        // FrameLayout whose child 0 is a TextView; a null item or any other layout leaves the item
        // unchanged.
        if(item != null) {
            View actionView = item.getActionView();
            if(actionView instanceof FrameLayout) {
                FrameLayout actionFrame = (FrameLayout) actionView;
                if(actionFrame.getChildCount() > 0 && actionFrame.getChildAt(0) instanceof TextView) {
                    ((TextView)actionFrame.getChildAt(0)).setText(String.valueOf(value));
                }
            }
        }
    }

    /**
     * Fade In animation for onboard elements
     * */
    private void fadeInView(View v) {
        // The fade starts after an AppDefaults.onboardFadeInDelay offset and runs for
        // AppDefaults.onboardFadeInDuration.
        Animation fadeInAnim = new AlphaAnimation(0, 1);
        fadeInAnim.setStartOffset(AppDefaults.onboardFadeInDelay);
        fadeInAnim.setDuration(AppDefaults.onboardFadeInDuration);
        v.startAnimation(fadeInAnim);
    }

    /**
     * Fade out and dismiss current step in onboard.
     * */
    private void dismissOnboardStep(final View view, final View textView, OnboardOverlayView overlayView, int duration) {
        // Dismissal runs only while the step is visible and its text has no animation attached, so
        // a repeated touch does not start a second fade-out. The overlay fades over the same
        // duration, and the step becomes invisible when the text's fade ends.
        if(view.getVisibility() == View.VISIBLE && textView.getAnimation() == null) {
            overlayView.startFadeOut(duration);
            Animation fadeOutAnim = new AlphaAnimation(1, 0);
            fadeOutAnim.setDuration(duration);
            fadeOutAnim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    view.setVisibility(View.INVISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            textView.startAnimation(fadeOutAnim);
        }
    }

    /**
     * Request to open new task activity for a quadrant.
     * */
    private void openTaskList(View quadrantView, Boolean isNew) {
        // The clicked view's id picks the quadrant, and any other id keeps the UR default. The
        // extras carry the list id, the quadrant value as the task type, and whether a new task
        // should be added.
        Intent intent = new Intent(this, TaskListActivity.class);
        Quadrant quadrantArea = Quadrant.UR;

        switch(quadrantView.getId()) {
            case R.id.quadrant_ul:
                quadrantArea = Quadrant.UL;
                break;
            case R.id.quadrant_ur:
                quadrantArea = Quadrant.UR;
                break;
            case R.id.quadrant_ll:
                quadrantArea = Quadrant.LL;
                break;
            case R.id.quadrant_lr:
                quadrantArea = Quadrant.LR;
                break;
            default:
                break;
        }

        intent.putExtra("com.lanvovik.ike.listid", currentListId);
        intent.putExtra("com.lanvovik.ike.tasktype", quadrantArea.value);
        intent.putExtra("com.lanvovik.ike.addnew", isNew);

        // The animated transition relies on Lollipop APIs such as elevation and status bar color.
        // It is also skipped when animations are turned off in preferences; in those cases
        // TaskListActivity starts directly.
        if(prefs.isAnimationsEnabled() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ) {
            animateOpenQuadrant(quadrantArea, intent, isNew);
        }else {
            startActivity(intent);
        }
    }

    private void handleSignInResult(com.google.android.gms.auth.api.signin.GoogleSignInResult result) {
        // On success, the account id, name, email and photo URI are stored in preferences, with an
        // absent photo stored as an empty string, and the drawer header is filled from them. On
        // failure, a snackbar offers a retry that restarts sign-in with request code 1, which
        // onActivityResult routes back here.
        if (result.isSuccess()) {
            // Sign in success
            GoogleSignInAccount acct = result.getSignInAccount();
            prefs.setGoogleSignInId(acct.getId());
            prefs.setGoogleSignInName(acct.getDisplayName());
            prefs.setGoogleSignInEmail(acct.getEmail());
            if(acct.getPhotoUrl() != null) {
                prefs.setGoogleSignInPhotoUri(acct.getPhotoUrl().toString());
            }else{
                prefs.setGoogleSignInPhotoUri("");
            }

            updateNavHeader();
        } else {
            // Sign in failed
            final MainActivity activity = this;
            Snackbar.make(drawerLayout, "Error signing in", Snackbar.LENGTH_LONG)
                    .setAction("RETRY", new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            SignInHelper.startSignIn(apiClient, activity, 1);
                        }
                    }).show();
        }
    }

    /**
     * Transition to tasklist by translating quadrant to center, scaling to super ellipse, and expanding it.
     * */
    private void animateOpenQuadrant(final Quadrant targetQuadrant, final Intent intent, Boolean isNew) {

        Context context = getBaseContext();
        // Set first so that onRestart recreates the activity, because the steps below detach views
        // and drop listeners that nothing puts back.
        quadrantOpened = true;

        // Removing the touch listener stops any further drag of the add button while it is being
        // animated away.
        addButton.setOnTouchListener(null);

        // Cancel return animation
        if(returnAnimator != null) returnAnimator.cancel();

        final RelativeLayout mainLayout = (RelativeLayout) findViewById(R.id.main_layout);

        final int statusBarHeight = DeviceUtils.getStatusBarHeight(this);
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        final int screenWidth = displayMetrics.widthPixels;
        // Screen size in pixels. targetScreenHeight is the area that the opened circle must cover
        // below the task list's header or toolbar and the status bar.
        final int srcScreenHeight = displayMetrics.heightPixels;

        // Target height should be shorter for 'new task' scenarios because the itemview doesn't span
        // the full height of tasklist.
        final int targetScreenHeight = isNew ?
                srcScreenHeight - getResources().getDimensionPixelSize(R.dimen.new_task_item_header_height) - statusBarHeight :
                srcScreenHeight - getResources().getDimensionPixelSize(R.dimen.tasklist_toolbar_height) - statusBarHeight;

        // build sequence
        final ArrayList<QuadrantView> quadrants = new ArrayList<QuadrantView>(Arrays.asList(quadrantViews));
        // Outline providers are dropped so the tiles cast no shadow while moving. Click listeners
        // are removed so a second tap cannot start another transition.
        for(QuadrantView quadView : quadrants) {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                quadView.getRoot().setOutlineProvider(null);
            }
            quadView.getRoot().setOnClickListener(null);
        }

        // quadrants is a copy of quadrantViews, so removing the target from it leaves
        // quadrantViews intact. The removal by index works because Quadrant values match array
        // positions.
        final QuadrantView targetQuad = quadrants.remove(targetQuadrant.value);

        // The four axis labels are hidden at once; they are not among the views that get animated.
        notImportantLabel.setVisibility(View.INVISIBLE);
        notUrgentLabel.setVisibility(View.INVISIBLE);
        urgentLabel.setVisibility(View.INVISIBLE);
        importantLabel.setVisibility(View.INVISIBLE);

        AnimatorSet set = new AnimatorSet();
        final RelativeLayoutMainAct targetQuadDrawable = (RelativeLayoutMainAct) targetQuad.getRoot();
        final RadialRoundProgressBar targetQuadBar = targetQuad.getProgressBar();

        final RelativeLayout quadContent = (RelativeLayout) targetQuad.getQuadrantContent();

        // Elevations are read only on Lollipop and later, where getZ and getElevation exist.
        // overlayZ, at 0.9 of the app bar's elevation, keeps the moved content and overlay below
        // the app bar.
        final float targetQuadZ = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? targetQuadDrawable.getZ() : 0;
        final float addBtnZ = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? addButton.getElevation() : 0;
        final float appBarZ = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? appBarLayout.getElevation() : 0;
        final float currQuadZ = appBarZ * 0.8f;
        final float overlayZ = appBarZ * 0.9f;

        int[] quadLoc = new int[2];
        // quadLoc becomes the content layout's on-screen origin plus one tile's width and height.
        // The overlay positions, the path end point and translateDist are all measured from this
        // point.
        contentLayout.getLocationOnScreen(quadLoc);
        quadLoc[0] += targetQuadDrawable.getWidth();
        quadLoc[1] += targetQuadDrawable.getHeight();

        // compute scale
        float ringWidth = targetQuadBar.getWidth()/2;
        final float circleRadius = targetQuadDrawable.getWidth()/2 + 0.5f;
        // ringRadius is the inner radius of the progress ring: half the bar's width minus its ring
        // thickness, for example 150 - 12 = 138 px. The white circle added later has this radius.
        final float ringRadius = ringWidth - targetQuadBar.getRingThickness();
        float targetScale = 1.6f;
        float finalRadius = targetScale * ringRadius;

        final float startX = circleRadius;
        final float startY = (ringWidth + quadContent.getTop()) + 0.5f;

        int[] targetQuadLoc = new int[2];
        quadContent.getLocationOnScreen(targetQuadLoc);
        float dy = quadLoc[1] + statusBarHeight;
        // translateDist is the straight-line distance from the screen's top-left corner to
        // quadLoc, counting the status bar. For quadLoc (540, 900) and a 60 px status bar, it is
        // sqrt(960² + 540²) ≈ 1101 px, which sets how far the circle must grow.
        float translateDist = (float) Math.sqrt((dy*dy + quadLoc[0]*quadLoc[0]));

        // anchor target root view
        final LinearLayout parentView = (LinearLayout) quadContent.getParent();
        // The content is lifted out of its LinearLayout, and an empty View with copied layout
        // params takes its index. The rest of the tile keeps its layout while the content moves
        // freely inside mainLayout.
        final int targetIndex = parentView.indexOfChild(quadContent);
        final View targetPlaceholder = new View(context);
        final LinearLayout.LayoutParams targetParams = new LinearLayout.LayoutParams((LinearLayout.LayoutParams) quadContent.getLayoutParams());

        if (parentView != null){
            parentView.removeView(quadContent);
            parentView.addView(targetPlaceholder, targetIndex, targetParams);
        }

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(quadContent.getWidth(), quadContent.getHeight());
        // Re-added to mainLayout at its measured width and height.
        mainLayout.addView(quadContent, params);

        // adjust anchoring
        quadContent.setBottom(quadContent.getBottom() - quadContent.getTop());
        // After reparenting, the bounds are shifted so that top is 0 while the height stays the
        // same. x and y then put it back where it was on screen: the tile's x and the content's
        // previous screen y.
        quadContent.setTop(0);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) quadContent.setElevation(overlayZ);
        quadContent.setX(targetQuadDrawable.getX());
        quadContent.setY(targetQuadLoc[1]);

        // prepare transform overlay target: bottom alignment
        RelativeLayout overlayTarget = new RelativeLayout(context);
        // overlayTarget is a container as wide as mainLayout and targetScreenHeight tall, aligned
        // to the bottom and inserted at index 0. The content is moved into it when the path
        // animation ends.
        final RelativeLayout.LayoutParams overlayTargetParams = new RelativeLayout.LayoutParams(mainLayout.getWidth(), targetScreenHeight);
        overlayTargetParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        mainLayout.addView(overlayTarget, 0, overlayTargetParams);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) overlayTarget.setElevation(overlayZ);

        // anchor add button
        final RelativeLayout.LayoutParams addBtnParams = new RelativeLayout.LayoutParams(addButton.getWidth(), addButton.getHeight());
        // addBtnY turns the button's y in its own parent into mainLayout coordinates by keeping
        // its distance from the bottom, so the button stays visually in place when it is moved.
        final float addBtnY = mainLayout.getHeight() - (((ViewGroup)addButton.getParent()).getHeight() - addButton.getY());
        final float addBtnX =  addButton.getX();

        // The add button is moved into mainLayout only once overlayTarget has been laid out. It is
        // placed at the saved coordinates and raised one unit above the content's elevation so it
        // draws on top during its fade.
        overlayTarget.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View view, int l, int t, int r, int b, int l1, int t1, int r1, int b1) {
                ((ViewGroup)addButton.getParent()).removeView(addButton);
                mainLayout.addView(addButton, addBtnParams);
                addButton.setX(addBtnX);
                addButton.setY(addBtnY);
                addButton.setElevation(quadContent.getElevation() + 1.0f);
            }
        });

        // prepare four quadrant overlays
        View overlayUL = new View(context);
        View overlayUR = new View(context);
        View overlayLL = new View(context);
        View overlayLR = new View(context);

        // Four plain views are painted with the four tile colors, and each carries its tile's
        // overlay icon drawable. Each is the size of the screen; they are placed around quadLoc
        // and then slid together with the tiles.
        overlayUL.setBackgroundColor(quadrantViews[Quadrant.UL.value].getColor());
        overlayUR.setBackgroundColor(quadrantViews[Quadrant.UR.value].getColor());
        overlayLL.setBackgroundColor(quadrantViews[Quadrant.LL.value].getColor());
        overlayLR.setBackgroundColor(quadrantViews[Quadrant.LR.value].getColor());

        overlayUL.getOverlay().add(quadrantViews[Quadrant.UL.value].getOverlayIcon().getDrawable());
        overlayUR.getOverlay().add(quadrantViews[Quadrant.UR.value].getOverlayIcon().getDrawable());
        overlayLL.getOverlay().add(quadrantViews[Quadrant.LL.value].getOverlayIcon().getDrawable());
        overlayLR.getOverlay().add(quadrantViews[Quadrant.LR.value].getOverlayIcon().getDrawable());

        // All four overlays share overlayParams, which cover the full screen in pixels.
        RelativeLayout.LayoutParams overlayParams = new RelativeLayout.LayoutParams(screenWidth, srcScreenHeight);
        int contentWidth = contentLayout.getWidth();
        int contentHeight = contentLayout.getHeight();
        // contentLayout and appBarLayout keep their current sizes and are aligned to the bottom
        // and top of mainLayout when they are re-added below.
        RelativeLayout.LayoutParams contentParams = new RelativeLayout.LayoutParams(contentWidth, contentHeight);
        contentParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        ViewGroup contentParent = (ViewGroup) contentLayout.getParent();

        int appBarWidth = appBarLayout.getWidth();
        int appBarHeight = appBarLayout.getHeight();
        RelativeLayout.LayoutParams appBarParams = new RelativeLayout.LayoutParams(appBarWidth, appBarHeight);
        appBarParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        ViewGroup appBarParent = (ViewGroup) appBarLayout.getParent();

        Log.d("quadloc", String.format("TargetQuad's translation X [%f], translation Y [%f]", targetQuadDrawable.getTranslationX(), targetQuadDrawable.getTranslationY()));

        // Each overlay is inserted at index 0, below everything already in mainLayout.
        mainLayout.addView(overlayUL, 0, overlayParams);
        mainLayout.addView(overlayUR, 0, overlayParams);
        mainLayout.addView(overlayLL, 0, overlayParams);
        mainLayout.addView(overlayLR, 0, overlayParams);

        // position the quadrant overlays around the target quadrant
        float transX = Math.abs(targetQuadDrawable.getTranslationX());
        // transX and transY are the target tile's current shift from shiftAway, made positive.
        // UL's x is -(quadLoc x + transX) and its y places its bottom edge at quadLoc y - transY.
        // UR starts at quadLoc x + transX and LL at quadLoc y + transY. LR takes UR's x and LL's
        // y.
        float transY = Math.abs(targetQuadDrawable.getTranslationY());
        overlayUL.setX(-quadLoc[0] - transX);
        overlayUL.setY(quadLoc[1]-transY-srcScreenHeight);
        overlayUR.setX(quadLoc[0] + transX);
        overlayUR.setY(overlayUL.getY());
        overlayLL.setX(overlayUL.getX());
        overlayLL.setY(quadLoc[1]+transY);
        overlayLR.setX(overlayUR.getX());
        overlayLR.setY(overlayLL.getY());

        // Both layouts are moved out of their parents into mainLayout, where they sit above the
        // overlays just added at index 0.
        contentParent.removeView(contentLayout);
        appBarParent.removeView(appBarLayout);

        mainLayout.addView(contentLayout, contentParams);
        mainLayout.addView(appBarLayout, appBarParams);

        // add circle view
        final View circleView = new View(context);
        // A white circle, ringRadius in radius, is centered at index 0 of the content, behind the
        // ring and texts. Its tint is later animated to the task list's background color.
        circleView.setBackgroundResource(R.drawable.circle_button);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) circleView.setBackgroundTintList(ColorStateList.valueOf(Color.WHITE));
        // For ringRadius 138 px the diameter is 276 px.
        int circleDiam = (int) (2*ringRadius);
        RelativeLayout.LayoutParams circleParams = new RelativeLayout.LayoutParams(circleDiam, circleDiam);
        circleParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        quadContent.addView(circleView, 0, circleParams);

        AccelerateDecelerateInterpolator interpolator = new AccelerateDecelerateInterpolator();

        // animate scale up
        float scaleX = quadContent.getScaleX();
        // Horizontal scale dips to 70 % at the midpoint and ends at 120 %. The update listener
        // copies it to scaleY, so the content keeps its aspect ratio.
        float scaleUp = 1.2f * scaleX;
        final ObjectAnimator scaleAnim = ObjectAnimator.ofPropertyValuesHolder(quadContent,
                PropertyValuesHolder.ofKeyframe("scaleX", Keyframe.ofFloat(0, scaleX),
                        Keyframe.ofFloat(0.5f, 0.7f*scaleX),
                        Keyframe.ofFloat(1.0f, scaleUp)));
        scaleAnim.setDuration(AnimationTiming.scaleDuration(250, 1));
        scaleAnim.setInterpolator(new CubicEaseInterpolator());
        scaleAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                float scale = (Float) valueAnimator.getAnimatedValue();
                quadContent.setScaleY(scale);
            }
        });

        // animate transform to super ellipse
        long transformDuration = AnimationTiming.scaleDuration(100, 1.2f);
        // The content grows from 1.2 to scaleX / ringRadius * translateDist. With scaleX 1,
        // ringRadius 138 and translateDist 1101, the end scale is about 7.98, so the circle's
        // radius reaches about 1101 px.
        ValueAnimator transformToSuperellipseAnim = ValueAnimator.ofFloat(scaleUp, quadContent.getScaleX() / ringRadius * translateDist);
        transformToSuperellipseAnim.setDuration(transformDuration);
        transformToSuperellipseAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                float scale = (Float) valueAnimator.getAnimatedValue();
                quadContent.setScaleX(scale);
                quadContent.setScaleY(scale);
            }
        });

        int colorFrom = getResources().getColor(R.color.circleBG);
        // The end color follows the addnew extra that openTaskList set. The add-button route gets
        // the new-task section color, and a plain tap gets the window background.
        int colorTo = intent.getBooleanExtra("com.lanvovik.ike.addnew", false) ?
                getResources().getColor(R.color.newTaskSectionsColor) :
                getResources().getColor(R.color.windowBackground);


        // animate circle background color to window
        ValueAnimator colorValAnim = ValueAnimator.ofObject(new ArgbEvaluator(), colorFrom, colorTo);
        // The tint runs for as long as the growth animation and uses the shared
        // accelerate-decelerate interpolator.
        colorValAnim.setDuration(transformToSuperellipseAnim.getDuration()).setInterpolator(interpolator);
        colorValAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) circleView.setBackgroundTintList(ColorStateList.valueOf((Integer) valueAnimator.getAnimatedValue()));
            }
        });

        // animate target quad path move
        float currentX = quadContent.getX();
        float currentY = quadContent.getY();
        // The end point puts the content's center on quadLoc.
        float endX = (quadLoc[0] - quadContent.getWidth()/2);
        float endY = (quadLoc[1] - quadContent.getHeight()/2);

        Path path = new Path();
        path.moveTo(currentX, currentY);
        // The first control point sits at the end x and start y, and the second at the end x and
        // 80 % of the way down. The content therefore moves mostly sideways first and then curves
        // into place. From (0, 400) to (300, 900), the controls are (300, 400) and (300, 800).
        path.cubicTo(currentX + (endX-currentX), currentY, endX, endY - (0.2f*(endY-currentY)), endX, endY);
        // An ObjectAnimator with a Path drives the x and y properties together along the curve.
        final ObjectAnimator pathAnim = ObjectAnimator.ofFloat(quadContent, "x", "y", path);
        pathAnim.setDuration(AnimationTiming.scaleDuration(250, 1)).setInterpolator(new AccelerateInterpolator());
        pathAnim.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {
                // translationY turns the content's y into overlayTarget coordinates by keeping its
                // distance from the bottom of mainLayout, since overlayTarget is bottom-aligned.
                // The content is then moved into overlayTarget with the same size.
                float translationY = overlayTarget.getHeight() - (((ViewGroup)quadContent.getParent()).getHeight() - quadContent.getY());

                // Move to overlay layer
                ((RelativeLayout)quadContent.getParent()).removeView(quadContent);
                overlayTarget.addView(quadContent, params);
                quadContent.setY(translationY);
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });

        // Scale, path, UI fade, app bar slide and status bar color all start together. The circle
        // growth and circle tint start when the path ends.
        set.play(scaleAnim);
        set.play(pathAnim);

        set.play(transformToSuperellipseAnim).after(pathAnim);

        set.play(colorValAnim).after(pathAnim);

        // During this fade, the target's ring and texts and the add button go from opaque to
        // clear. The button also spins up to one full turn backward and shrinks to 25 %, both
        // following the squared fraction so they speed up toward the end. At fraction 0.5,
        // rotScale is 0.25, which gives -90 degrees and a scale of 0.8125.
        final ValueAnimator fadeUI = ValueAnimator.ofFloat(1f, 0f).setDuration(AnimationTiming.scaleDuration(150, 1.2f));
        fadeUI.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                float alpha = (Float) valueAnimator.getAnimatedValue();
                targetQuad.getProgressBar().setAlpha(alpha);
                targetQuad.getLabelView().setAlpha(alpha);
                targetQuad.getTaskNumView().setAlpha(alpha);
                targetQuad.getTaskToGoView().setAlpha(alpha);
                targetQuad.getStatusView().setAlpha(alpha);

                addButton.setAlpha(alpha);

                float rotScale = valueAnimator.getAnimatedFraction();
                rotScale *= rotScale;
                addButton.setRotation(0 - rotScale * 360);
                addButton.setScaleX(1 - rotScale*0.75f);
                addButton.setScaleY(addButton.getScaleX());
            }
        });

        set.play(fadeUI);

        // Move away appbar
        final ObjectAnimator appBarAnim = ObjectAnimator.ofFloat(appBarLayout, "y", appBarLayout.getY(), appBarLayout.getY() - appBarLayout.getHeight()*1.2f);
        appBarAnim.setDuration(AnimationTiming.scaleDuration(300, 1.2f));
        set.play(appBarAnim);

        // overlay layout translation
        final float halfAppBarHeight = appBarHeight/2;
        // width and height are half the screen plus the tile's shift, with signs chosen per target
        // quadrant. For a 1080 by 1920 screen with no shift and a 168 px app bar, a UL target
        // moves everything by (540, 876) and an LR target by (-540, -1044).
        float width = screenWidth/2 + transX;
        float height = srcScreenHeight/2 + transY;
        long moveDuration = AnimationTiming.scaleDuration(183, 1f);
        switch (targetQuadrant) {
            case UL:
            break;
            case UR:
                width = -width;
            break;
            case LL:
                height = -height;
            break;
            case LR:
                width = -width;
                height = -height;
            break;
            default:
            break;
        }

        // dh subtracts half the app bar height from the vertical distance in every case. The four
        // overlays and all four tile roots get the same translation over moveDuration.
        float dh = height - halfAppBarHeight;
        overlayUL.animate().translationXBy(width).translationYBy(dh).setDuration(moveDuration);
        overlayUR.animate().translationXBy(width).translationYBy(dh).setDuration(moveDuration);
        overlayLL.animate().translationXBy(width).translationYBy(dh).setDuration(moveDuration);
        overlayLR.animate().translationXBy(width).translationYBy(dh).setDuration(moveDuration);

        // Animate quadrant views so target quadrant goes with the UI elements.
        for(QuadrantView quadView : quadrantViews) {
            quadView.getRoot().animate().translationXBy(width).translationYBy(dh).setDuration(moveDuration);
        }

        // getStatusBarColor is a Lollipop API, and openTaskList only calls this method on Lollipop
        // and later. The status bar fades to color value 0, which is fully transparent.
        int initColor = getWindow().getStatusBarColor();
        ValueAnimator statusbarColorAnim = ValueAnimator.ofObject(new ArgbEvaluator(), initColor, 0);
        statusbarColorAnim.setDuration(AnimationTiming.scaleDuration(100, 1.2f)).setInterpolator(interpolator);
        statusbarColorAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                getWindow().setStatusBarColor((Integer)valueAnimator.getAnimatedValue());
            }
        });
        set.play(statusbarColorAnim);

        set.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {
                // TaskListActivity is started only after the whole set ends. This screen stays in
                // its taken-apart state, and onRestart handles that through quadrantOpened.
                startActivity(intent);
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });

        set.start();
    }

    /**
     * Set quadrant background color
     * */
    private void setQuadrantColor(int quadrant, int color) {
        quadrantViews[quadrant].setColor(color);
    }

    /**
     * Show overlay on all quadrants except the newly selected one.
     * */
    private void highlightQuadrant(int selected, int previous) {
        // Nothing happens when the selection did not change, so repeated move events over the same
        // tile start no new animations. Otherwise, every other tile fades its overlay icon in over
        // 200 ms and the selected one fades it out.
        if (selected != previous) {
            for (int i = 0; i < quadrantViews.length; ++i) {
                if (i == selected) {
                    quadrantViews[i].hideOverlay(200);
                } else {
                    quadrantViews[i].showOverlay(200);
                }
            }
        }
    }

    /**
     * Color the axis labels that belong to the selected quadrant.
     * */
    private void updateLabelColors(int quadrant) {
        // All four axis labels are reset to the default color first. Then the two labels bordering
        // the selected quadrant take its theme color: UL colors important and urgent, UR important
        // and not urgent, LL urgent and not important, LR not urgent and not important. NONE
        // leaves all four at the default.
        importantLabel.setTextColor(getResources().getColor(R.color.quadrantLabelColor));
        notImportantLabel.setTextColor(getResources().getColor(R.color.quadrantLabelColor));
        urgentLabel.setTextColor(getResources().getColor(R.color.quadrantLabelColor));
        notUrgentLabel.setTextColor(getResources().getColor(R.color.quadrantLabelColor));

        QuadrantColors colors = themeManager.getTheme(currentList.getTheme());
        if (quadrant == Quadrant.UL.value) {
            importantLabel.setTextColor(colors.getUpperLeftColor());
            urgentLabel.setTextColor(colors.getUpperLeftColor());
        } else if (quadrant == Quadrant.UR.value) {
            importantLabel.setTextColor(colors.getUpperRightColor());
            notUrgentLabel.setTextColor(colors.getUpperRightColor());
        } else if (quadrant == Quadrant.LL.value) {
            urgentLabel.setTextColor(colors.getLowerLeftColor());
            notImportantLabel.setTextColor(colors.getLowerLeftColor());
        } else if (quadrant == Quadrant.LR.value) {
            notUrgentLabel.setTextColor(colors.getLowerRightColor());
            notImportantLabel.setTextColor(colors.getLowerRightColor());
        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        // A resolvable failure starts the resolution with request code 2, and onActivityResult
        // reconnects on RESULT_OK. A failure to send that intent is ignored. An unresolvable
        // failure shows the Play services error dialog.
        if (result.hasResolution()) {
            try {
                result.startResolutionForResult(this, 2);
            } catch (IntentSender.SendIntentException e) {
                // The resolution intent could not be sent.
            }
        } else {
            com.google.android.gms.common.GooglePlayServicesUtil.getErrorDialog(result.getErrorCode(), this, 0).show();
        }
    }

    @Override
    public void onConnected(Bundle bundle) {
        // Acts only when an earlier sign-in stored an account id. The silent sign-in result is
        // handled at once if it is ready, or through the callback otherwise.
        String userId = prefs.getGoogleSignInId();
        if(userId != null && userId.length() > 0) {
            // Started out as silent sign in, so make request again to populate
            // the signin account.
            com.google.android.gms.common.api.OptionalPendingResult<com.google.android.gms.auth.api.signin.GoogleSignInResult> opr = com.google.android.gms.auth.api.Auth.GoogleSignInApi.silentSignIn(apiClient);
            if (opr.isDone()) {
                handleSignInResult(opr.get());
            } else {
                // Setup async request to fetch data
                opr.setResultCallback(new ResultCallback<com.google.android.gms.auth.api.signin.GoogleSignInResult>() {
                    @Override
                    public void onResult(com.google.android.gms.auth.api.signin.GoogleSignInResult result) {
                        handleSignInResult(result);
                    }
                });
            }
        }
    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    public void showUpgradeComplete() {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setIcon(R.drawable.pro_icon_24dp);
        builder.setMessage(getResources().getString(R.string.str_upgrade_complete_message))
                .setTitle(getResources().getString(R.string.str_upgrade_complete_title));

        android.support.v7.app.AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Invoked when quadrant is clicked on.
     * @param v - quadrant that was clicked on
     * */
    public void loadTaskList(View v) {
        openTaskList(v, false);
    }

    /**
     * Feedback dialog
     *
     */
    public void showFeedbackDialog() {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setTitle(R.string.dialog_feedback_title).setItems(R.array.dialog_feedback_options, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // Positions 0 and 1 of the feedback options open an email with different subjects,
                // position 2 opens the rate dialog, and other positions do nothing.
                switch(which) {
                    case 0:
                        sendFeedbackEmail("Ike Issue/Bug Report");
                        break;
                    case 1:
                        sendFeedbackEmail("Ike Question");
                        break;
                    case 2:
                        showRateDialog();
                        break;
                    default:
                        break;
                }
            }
        });

        android.support.v7.app.AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Send email to the support account
     */
    private void sendFeedbackEmail(String subject) {
        String [] emails = {"support@app.example"};
        // The recipient list is fixed; sendEmail only launches when an email app can handle it.
        sendEmail(emails, subject);
    }

    /**
     * Send email w/ given email addresses
     * @param emails recipients
     */
    private void sendEmail(String [] emails, String subject) {
        // ACTION_SENDTO with a bare mailto URI limits the choice to email apps. resolveActivity
        // returns null when there is none, and then nothing happens.
        Intent intent = new Intent(Intent.ACTION_SENDTO);
        intent.setData(Uri.parse("mailto:"));
        intent.putExtra(Intent.EXTRA_EMAIL, emails);
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        if (intent.resolveActivity(getPackageManager()) != null) {
            startActivity(intent);
        }
    }

    /**
     * Open onboarding
     * */
    @Override
    public void onSignOutComplete() {
        // Starts OnboardActivity without finishing this activity.
        Intent intent = new Intent(this, OnboardActivity.class);
        startActivity(intent);
    }

    /**
     * Handle activity result.
     * */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request codes: 1 is the sign-in started through SignInHelper, 2 is the Play services
        // resolution from onConnectionFailed, and 3 is RenameCategoriesActivity from
        // openRenameCategories.
        switch(requestCode) {
            case 1:
                com.google.android.gms.auth.api.signin.GoogleSignInResult result = com.google.android.gms.auth.api.Auth.GoogleSignInApi.getSignInResultFromIntent(data);
                // A successful sign-in clears the signed-out flag before the account data is
                // stored.
                if(result.isSuccess())
                    prefs.setSignedOut(false);
                handleSignInResult(result);
                break;
            case 2:
                if(resultCode == RESULT_OK) {
                    apiClient.connect();
                    data.getStringExtra("authAccount");
                }
                break;
            case 3:
                if(resultCode == RESULT_OK) {
                    // update title
                    long listId = currentList.getId();
                    // currentList is reloaded from the repository, so the next
                    // updateQuadrantTitles, run by onResume, shows the changed category names.
                    currentList = listRepository.findById(listId);
                }
                break;
        }
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()) {
            case R.id.sign_in_button:
                // The sign-in dialog, if shown, is closed before the Google sign-in flow starts
                // with request code 1.
                if(signInDialog != null) {
                    signInDialog.dismiss();
                }
                SignInHelper.startSignIn(apiClient, this, 1);
                break;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Pass any configuration change to the drawer toggles
        drawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Instantiate models
        initModels();

        // The layout is set after initModels, so the list id and preferences are ready before any
        // view lookup. Every findViewById below depends on this layout.
        setContentView(R.layout.activity_main);

        appBarLayout = findViewById(R.id.appbar_layout);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

        // If the requested list is not found, the first list becomes current and is also stored as
        // the default list.
        currentList = listRepository.findCached(currentListId);
        if(currentList == null) {
            List<ListInfo> lists = listRepository.getLists();
            if(lists.size() > 0) {
                currentList = lists.get(0);
                currentListId = currentList.getId();
                prefs.setDefaultListId(currentList.getId());
            }
        }

        // ThemeManager starts from the current list's theme index, and getSelected below returns
        // the colors applied to the tiles.
        themeManager = new ThemeManager(this, currentList.getTheme(), prefs);

        SpannableString s = new SpannableString(currentList.getTitle());
        s.setSpan(new CustomTypefaceSpan(getBaseContext(), "FuturaStd-Medium.otf"), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        toolbar.setTitle(s);
        setSupportActionBar(toolbar);

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) DeviceUtils.setStatusBarColor(this, findViewById(R.id.appbar_layout), R.color.statusBarColor);

        // taskStore must exist before the stats calls below and before initNavigation counts
        // badges for the drawer.
        taskStore = new TaskDatabase(getBaseContext());

        // initQuadrants must run before setQuadrantColor and updateQuadrantStats, which index
        // quadrantViews.
        initFab();
        initQuadrants();

        contentLayout = findViewById(R.id.content_layout);

        importantLabel = (TextView) findViewById(R.id.label_important);
        notImportantLabel = (TextView) findViewById(R.id.label_not_important);
        urgentLabel = (TextView) findViewById(R.id.label_urgent);
        notUrgentLabel = (TextView) findViewById(R.id.label_not_urgent);

        // initNavigation reads themeManager and taskStore, which are both created above.
        initNavigation();

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        // drawerLayout must be assigned before setupDrawer builds the toggle on it.
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        setupDrawer();

        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .build();
        // The client is only built here; onStart connects it and onStop disconnects it.
        apiClient = new com.google.android.gms.common.api.GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(com.google.android.gms.auth.api.Auth.GOOGLE_SIGN_IN_API, gso)
                .build();

        // Set custom font
        Typeface font = Typeface.createFromAsset(getAssets(), "fonts/FuturaStd-Medium.otf");
        // The font file is loaded once and applied to the four tile titles and the four axis
        // labels.
        setLabelTypeface(R.id.focus_textview, font);
        setLabelTypeface(R.id.goals_textview, font);
        setLabelTypeface(R.id.busywork_textview, font);
        setLabelTypeface(R.id.backburner_textview, font);
        setLabelTypeface(R.id.label_not_important, font);
        setLabelTypeface(R.id.label_important, font);
        setLabelTypeface(R.id.label_urgent, font);
        setLabelTypeface(R.id.label_not_urgent, font);

        QuadrantColors quadColors = themeManager.getSelected();

        // init quadrant colors
        setQuadrantColor(Quadrant.UL.value, quadColors.getUpperLeftColor());
        setQuadrantColor(Quadrant.UR.value, quadColors.getUpperRightColor());
        setQuadrantColor(Quadrant.LL.value, quadColors.getLowerLeftColor());
        setQuadrantColor(Quadrant.LR.value, quadColors.getLowerRightColor());
        setQuadrantRingColor(R.id.ul_progressBar, quadColors.getUpperLeftAccent());
        setQuadrantRingColor(R.id.ur_progressBar, quadColors.getUpperRightAccent());
        setQuadrantRingColor(R.id.ll_progressBar, quadColors.getLowerLeftAccent());
        setQuadrantRingColor(R.id.lr_progressBar, quadColors.getLowerRightAccent());

        // init quadrant stats
        updateQuadrantStats(Quadrant.UL.value, false);
        updateQuadrantStats(Quadrant.UR.value, false);
        updateQuadrantStats(Quadrant.LL.value, false);
        updateQuadrantStats(Quadrant.LR.value, false);

        // Stats are set without animation for the first display; the onResume that follows repeats
        // them with animation.
        updateQuadrantTitles();

        // Show upgrade complete if necessary
        if (getIntent().getBooleanExtra("com.lanvovik.ike.proupgrade", false)) {
            showUpgradeComplete();
        }

        onboardMainView = findViewById(R.id.main_onboard);
        onboardMainText = findViewById(R.id.onboard_main_text);
        mainOverlay = (OnboardOverlayView) findViewById(R.id.circle_overlay);

        // second stage onboard: themes
        themeOnboardView = findViewById(R.id.theme_onboard);
        themeOnboardText = findViewById(R.id.onboard_text);
        themeOnboardOverlay = (OnboardOverlayView) findViewById(R.id.theme_onboard_circle_overlay);

        onboardMainView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // This center is the same point that onWindowFocusChanged uses for the main
                // reveal: the middle of the area below the app bar.
                float cenX = drawerLayout.getX() + drawerLayout.getWidth() /2;
                float cenY = drawerLayout.getY() + appBarLayout.getHeight() + (drawerLayout.getHeight() - appBarLayout.getHeight())/2;

                float radius = getResources().getDimensionPixelSize(R.dimen.onboard_radius);
                dismissOnboardStep(onboardMainView, onboardMainText, mainOverlay, AppDefaults.onboardFadeOutDuration);

                // Any touch starts the dismissal. The touch passes through to the views below only
                // inside a square of onboard_radius around the center; elsewhere it is consumed.
                // With radius 80 and center (540, 1000), a touch at (600, 1050) passes through.
                return !(Math.abs(event.getRawX() - cenX) <= radius && Math.abs(event.getRawY() - cenY) <= radius);
            }
        });

        final MainActivity activity = this;
        themeOnboardView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                int statusBarHeight = DeviceUtils.getStatusBarHeight(activity);
                // The center sits onboard_theme_offset_right in from the app bar's right edge,
                // halfway down the app bar below the status bar. This matches the theme reveal on
                // Lollipop and later, and touches inside the square of onboard_radius pass
                // through.
                float cenX = (float) (appBarLayout.getWidth() - getResources().getDimensionPixelSize(R.dimen.onboard_theme_offset_right));
                float cenY = (float)statusBarHeight +((appBarLayout.getHeight()-statusBarHeight)/2);

                float radius = getResources().getDimensionPixelSize(R.dimen.onboard_radius);
                dismissOnboardStep(themeOnboardView, themeOnboardText, themeOnboardOverlay, AppDefaults.onboardFadeOutDuration);

                return !(Math.abs(event.getRawX() - cenX) <= radius && Math.abs(event.getRawY() - cenY) <= radius);
            }
        });

        // register a broadcast listener
        IntentFilter filter = new IntentFilter();
        // Registered here and unregistered in onDestroy, so list updates reach this activity even
        // while it is stopped behind another screen.
        filter.addAction("com.lanvovik.ike.broadcast.TASKLIST_UPDATE");
        registerReceiver(taskListReceiver, filter);
    }

    /**
     * Build main activity menu
     * */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present

        getMenuInflater().inflate(R.menu.menu_main, menu);

        // Lock delete list if there is only one list
        List<ListInfo> lists = listRepository.getLists();
        // With a single list, the delete item is disabled, so the last list cannot be deleted from
        // this menu. The drawer toggle invalidates the menu on open and close, which runs this
        // check again.
        if(lists != null && lists.size() == 1) {
            MenuItem item = menu.findItem(R.id.main_menu_delete_list);
            item.setEnabled(false);
        }

        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Matches the registerReceiver call in onCreate.
        unregisterReceiver(taskListReceiver);

        // Only the activity that ran billing setup holds a client. A dispose error is printed, and
        // the field is cleared either way.
        if(billingClient != null) {
            try {
                billingClient.dispose();
            } catch (BillingClient.BillingException e) {
                e.printStackTrace();
            }
        }
        billingClient = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.main_menu_set_theme:
                // The picker opens on the currently selected theme and reports previews and
                // confirmation to themeListener.
                ThemePickerPopup popup = new ThemePickerPopup(this, themeManager.getSelectedIndex(), themeManager);
                popup.setListener(themeListener);
                popup.show(drawerLayout);
            break;
            case R.id.main_menu_rename_list:
                showRenameListDialog();
                break;
            case R.id.main_menu_delete_list:
                showDeleteListDialog();
                break;
            case R.id.main_menu_rename_categories:
                openRenameCategories();
                break;
            default:
                // Other items, including the home button, go to the drawer toggle first and reach
                // the superclass only when the toggle does not handle them.
                if(!drawerToggle.onOptionsItemSelected(item))
                    handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    /**
     * Remove preference listener
     */
    @Override
    protected void onPause() {
        super.onPause();

        // Unregistered here and registered again in onResume, so preference callbacks arrive only
        // while the activity is in the foreground.
        if(prefs.getPrefs() != null)
            prefs.getPrefs().unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Synced after the state is restored, so the drawer indicator matches whether the drawer
        // is open or closed.
        drawerToggle.syncState();
    }

    /**
     * The quadrant transition moves views out of their parents and drops their listeners, so a
     * return after it rebuilds the screen.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        // recreate builds a new instance with its layout made from scratch, which restores every
        // view the transition moved.
        if (quadrantOpened) {
            recreate();
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Exceptions from restoring state are printed and not rethrown, so a failed restore leaves
        // the views at their defaults.
        try {
            super.onRestoreInstanceState(savedInstanceState);
        }catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * When re-entering tasklist, ensure elements are set the right way.
     * */
    @Override
    protected void onResume() {
        super.onResume();

        // Titles and stats are refreshed because another screen may have changed this list's tasks
        // or category names while this one was hidden.
        updateQuadrantTitles();

        updateQuadrantStats(Quadrant.UL.value, true);
        updateQuadrantStats(Quadrant.UR.value, true);
        updateQuadrantStats(Quadrant.LL.value, true);
        updateQuadrantStats(Quadrant.LR.value, true);

        refreshNavBadges();

        for(QuadrantView quad : quadrantViews) {
            // Overlays are hidden at once with a duration of 0, any leftover animations are
            // cleared, and tiles spread apart by the add-button drag move back, when returning to
            // this screen.
            quad.hideOverlay(0);

            View view = quad.getRoot();
            view.clearAnimation();
            quad.resetPosition();
        }

        // A drag moves the add button by editing its margins, so zeroing them puts it back in its
        // layout position.
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) addButton.getLayoutParams();
        params.setMargins(0, 0, 0, 0);
        addButton.setLayoutParams(params);

        // NONE resets all four axis labels to the default color.
        updateLabelColors(Quadrant.NONE.value);

        if(prefs.getPrefs() != null)
            prefs.getPrefs().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState,
                                    PersistableBundle outPersistentState) {
        try {
            // Like the restore step, any exception here is printed and not rethrown.
            super.onSaveInstanceState(savedInstanceState, outPersistentState);
        }catch(Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Connecting leads to onConnected, which runs the silent sign-in when an account id is
        // stored.
        apiClient.connect();

        // check whether we have shown the 'what's new in this update' dialog
        showUpdateReminder();
    }

    @Override
    protected void onStop() {
        super.onStop();
        apiClient.disconnect();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // set up onboard experience
        if(!prefs.isOnboardMain()) {
            // main app onboard step
            float centerX = drawerLayout.getX() + drawerLayout.getWidth() /2;
            float centerY = drawerLayout.getY() + appBarLayout.getHeight() + (drawerLayout.getHeight() - appBarLayout.getHeight())/2;
            int startRadius = getResources().getDimensionPixelSize(R.dimen.onboard_radius);
            float endRadius = 1.2f* (drawerLayout.getWidth()/2);
            // The reveal grows from onboard_radius to 1.2 times half the drawer width, while its
            // center moves up and left along a 45 degree diagonal; 0.7071065 is about 1/√2. With
            // endRadius 648 and an offset dimension of 100, the offset is about 387 px.
            float offset = 0.7071065f * (endRadius - getResources().getDimensionPixelSize(R.dimen.onboard_main_offset_x));
            mainOverlay.startReveal(centerX, centerY,
                    centerX - offset, centerY - offset, startRadius, (int)endRadius, AppDefaults.onboardRevealDuration, AppDefaults.onboardRevealDelay);

            onboardMainView.setVisibility(View.VISIBLE);
            fadeInView(onboardMainText);
            // The flag is saved right away, so the main step shows once; the theme step waits for
            // a later focus change.
            prefs.setOnboardMain(true);
        }else if(!prefs.isOnboardThemeShown()) {
            // theme onboard step
            if(shouldShowOnboard()) {
                // The theme step shows only when shouldShowOnboard allows it, and it is marked as
                // shown only when it is actually displayed.
                int statusBarHeight = DeviceUtils.getStatusBarHeight(this);

                float centerX = (float) (appBarLayout.getWidth() - getResources().getDimensionPixelSize(R.dimen.onboard_theme_offset_right));
                // Before Lollipop, the status bar height is left out and the center is half the
                // app bar height.
                float centerY = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) ?
                        (float) (statusBarHeight + (appBarLayout.getHeight() - statusBarHeight) / 2) :
                        (float) (appBarLayout.getHeight() / 2);

                int startRadius = getResources().getDimensionPixelSize(R.dimen.onboard_radius);
                float drawerWidth = (float) drawerLayout.getWidth();
                // The theme reveal keeps the same center and grows to the drawer's width.
                themeOnboardOverlay.startReveal(centerX, centerY, centerX, centerY, startRadius, (int) drawerWidth, AppDefaults.onboardRevealDuration, AppDefaults.onboardRevealDelay);
                themeOnboardView.setVisibility(View.VISIBLE);
                fadeInView(themeOnboardText);
                prefs.setOnboardThemeShown(true);
            }
        }
    }

    /**
     * Runs before setContentView, so it must not touch views. The billing call and the list id
     * read both depend on the preferences created here.
     */
    private void initModels() {
        this.listRepository = new ListRepository(this);
        prefs = new PreferenceStore(this);
        // Incremented on every onCreate. shouldShowOnboard compares it with
        // AppDefaults.themeOnboardAfterUses.
        prefs.setLastOpenedListUses(prefs.getLastOpenedListUses() + 1);

        // Billing runs at most once per process; see billingInitialized.
        initBilling();

        // An extra of -1 means no list id was passed, so the last opened list is used. A passed id
        // is stored as the new last opened list.
        currentListId = getIntent().getLongExtra("com.lanvovik.ike.listid", -1);
        if(currentListId == -1) {
            // No list id passed, so load the last opened list
            currentListId = prefs.getLastOpenedListId();
        }else{
            prefs.setLastOpenedListId(currentListId);
        }

        // Lists are loaded here, before onCreate looks up the current list with findCached.
        listRepository.loadAll();
    }

    private void initFab() {
        addButton = (FloatingActionButton) findViewById(R.id.btn_add);
        // Drag handler for the add button. Finger-down spreads the tiles. Moves update the
        // button's margins and select the tile under the finger once it leaves a zone around the
        // button. Finger-up either opens the selected tile for a new task or springs the button
        // back.
        addButton.setOnTouchListener(new View.OnTouchListener() {
            // localRect is the button's hit rect in its parent and is refreshed on each event.
            // lastTouchX and lastTouchY hold the previous touch point in those parent coordinates.
            Rect localRect = new Rect();
            Rect touchZone = new Rect();
            int lastTouchX;
            int lastTouchY;
            public boolean onTouch(final View v, MotionEvent event) {
                boolean moving = false;
                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) v.getLayoutParams();
                v.getHitRect(localRect);
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        for(QuadrantView _quad : quadrantViews) {
                            _quad.shiftAway();
                        }

                        selectedQuadrant = Quadrant.NONE.value;
                        // Touch points are converted to parent coordinates by adding the event's
                        // view-relative position to the hit rect's corner.
                        lastTouchX = localRect.left + (int) event.getX();
                        lastTouchY = localRect.top + (int) event.getY();

                        // Calculate touch zone:Any event outside will set area to selected.
                        int halfWidth = (int)(1.5f*localRect.width())/2;
                        int halfHeight = (int)(1.5f*localRect.height())/2;
                        // The touch zone is 1.5 times the button's size, centered on it. For a 168
                        // px button, halfWidth is 126, so the zone is 252 px wide; inside it no
                        // tile is selected.
                        touchZone.set(localRect.centerX() - halfWidth, localRect.centerY() - halfHeight,
                                halfWidth + localRect.centerX(), localRect.centerY() + halfHeight);
                        v.setLayoutParams(params);
                        // Returning true for the down event is what makes Android deliver the
                        // following move and up events to this listener; later events return
                        // false.
                        moving = true;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // Margins grow by the movement since the last event, so the button follows
                        // the finger; moving 30 px right adds 30 to leftMargin.
                        params.topMargin += (localRect.top + (int) event.getY() - lastTouchY);
                        params.leftMargin += (localRect.left + (int) event.getX() - lastTouchX);
                        lastTouchX = localRect.left + (int) event.getX();
                        lastTouchY = localRect.top + (int) event.getY();
                        v.setLayoutParams(params);

                        // Detect quadrant selection
                        if(!touchZone.contains(localRect.left + (int) event.getX(), localRect.top + (int) event.getY())) {

                            // set active quadrant if touch event has entered quadrant
                            Rect[] quadHitAreas = new Rect[quadrantViews.length];
                            // Each tile root's hit rect is taken in its own parent's coordinates
                            // and tested against the touch point. The first tile that contains the
                            // point becomes selected, and its labels and overlays update.
                            for(int i=0; i < quadrantViews.length; ++i) {
                                quadHitAreas[i] = new Rect();
                                quadrantViews[i].getRoot().getHitRect(quadHitAreas[i]);
                            }

                            int rawX = localRect.left + (int) event.getX();
                            int rawY = localRect.top + (int) event.getY();

                            for(int i=0; i < quadrantViews.length; ++i) {
                                if(quadHitAreas[i].contains(rawX, rawY)) {
                                    int prevSelectedQuad = selectedQuadrant;
                                    selectedQuadrant = i;

                                    highlightQuadrant(selectedQuadrant, prevSelectedQuad);
                                    updateLabelColors(selectedQuadrant);
                                    break;
                                }
                            }
                        }else{
                            // Back inside the zone, the selection clears, every overlay fades out
                            // over 50 ms and the labels return to the default color.
                            selectedQuadrant = Quadrant.NONE.value;
                            for(QuadrantView _quad : quadrantViews) {
                                _quad.hideOverlay(50);
                            }
                            updateLabelColors(selectedQuadrant);
                        }
                        break;
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:
                        // A cancel is handled the same way as a finger-up.
                        if(selectedQuadrant != Quadrant.NONE.value) {
                            // return to position and then expand
                            params.topMargin += (localRect.top + (int) event.getY() - lastTouchY);

                            params.leftMargin += (localRect.left + (int) event.getX() - lastTouchX);
                            v.setLayoutParams(params);

                            // With a tile selected, the last movement is applied and that tile
                            // opens with the add-task flag set.
                            openTaskList(quadrantViews[selectedQuadrant].getRoot(), true);

                        }else{
                            // With no selection, the button springs back. topMargin animates to 0
                            // with overshoot, and leftMargin shrinks by the same animated fraction
                            // from its value at release, so at fraction 0.5 a 200 px margin
                            // becomes 100 px.
                            final int initMargin = params.leftMargin;
                            returnAnimator = ValueAnimator.ofInt(params.topMargin, 0);
                            returnAnimator.setInterpolator(new OvershootInterpolator());
                            returnAnimator.setDuration(200);
                            returnAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                                @Override
                                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                                    FrameLayout.LayoutParams _params = (FrameLayout.LayoutParams) v.getLayoutParams();
                                    int currMargin = (Integer)valueAnimator.getAnimatedValue();
                                    _params.topMargin = currMargin;
                                    _params.leftMargin = initMargin - (int)(initMargin * valueAnimator.getAnimatedFraction());
                                    v.setLayoutParams(_params);
                                }
                            });

                            returnAnimator.addListener(new Animator.AnimatorListener() {
                                @Override
                                public void onAnimationStart(Animator animator) {

                                }

                                @Override
                                public void onAnimationEnd(Animator animator) {
                                    // Cleared on finish, so animateOpenQuadrant only cancels a
                                    // spring that is still running.
                                    returnAnimator = null;
                                }

                                @Override
                                public void onAnimationCancel(Animator animator) {

                                }

                                @Override
                                public void onAnimationRepeat(Animator animator) {

                                }
                            });

                            returnAnimator.start();
                            selectedQuadrant = Quadrant.NONE.value;
                            for(QuadrantView _quad : quadrantViews) {
                                _quad.hideOverlay(200);
                            }
                            // The tiles return from shiftAway and the labels go back to the
                            // default color.
                            for(QuadrantView _quad : quadrantViews) {
                                _quad.resetPosition();
                            }
                            updateLabelColors(selectedQuadrant);
                        }
                    default:
                        break;
                }
                return moving;
            }
        });
    }

    /**
     * Update quadrant titles to be custom, if set by user.
     * */
    private void updateQuadrantTitles(){
        // Each tile uses the list's custom title when it is non-null and non-empty, and the
        // built-in string otherwise. The title is shown in upper case.
        String focusStr = (currentList.getQuadrantUlTitle() != null && currentList.getQuadrantUlTitle().length() != 0) ?
                currentList.getQuadrantUlTitle() : getResources().getString(R.string.quadrant_focus);
        String goalsStr = (currentList.getQuadrantUrTitle() != null && currentList.getQuadrantUrTitle().length() != 0) ?
                currentList.getQuadrantUrTitle() : getResources().getString(R.string.quadrant_goals);
        String busyStr = (currentList.getQuadrantLlTitle() != null && currentList.getQuadrantLlTitle().length() != 0) ?
                currentList.getQuadrantLlTitle() : getResources().getString(R.string.quadrant_busywork);
        String backStr = (currentList.getQuadrantLrTitle() != null && currentList.getQuadrantLrTitle().length() != 0) ?
                currentList.getQuadrantLrTitle() : getResources().getString(R.string.quadrant_backburner);

        TextView quadrantLabel = (TextView) findViewById(R.id.focus_textview);
        quadrantLabel.setText(String.valueOf(focusStr).toUpperCase());

        quadrantLabel = (TextView) findViewById(R.id.goals_textview);
        quadrantLabel.setText(String.valueOf(goalsStr).toUpperCase());

        quadrantLabel = (TextView) findViewById(R.id.busywork_textview);
        quadrantLabel.setText(String.valueOf(busyStr).toUpperCase());

        quadrantLabel = (TextView) findViewById(R.id.backburner_textview);
        quadrantLabel.setText(String.valueOf(backStr).toUpperCase());
    }

    /**
     * Build ui for quadrants. Members map to respective views.
     * */
    private void initQuadrants(){
        // The arrays are indexed by Quadrant values. setRootView must come before setOverlayIcon,
        // which adds the icon to the root's overlay.
        selectedQuadrant = Quadrant.NONE.value;
        quadrantViews = new QuadrantView[Quadrant.NUM_QUADRANTS.value];
        for(int i = 0; i < quadrantViews.length; ++i) {
            quadrantViews[i] = new QuadrantView();
        }

        quadrantViews[Quadrant.UL.value].setRootView(findViewById(R.id.quadrant_ul));
        quadrantViews[Quadrant.UR.value].setRootView(findViewById(R.id.quadrant_ur));
        quadrantViews[Quadrant.LL.value].setRootView(findViewById(R.id.quadrant_ll));
        quadrantViews[Quadrant.LR.value].setRootView(findViewById(R.id.quadrant_lr));

        quadrantViews[Quadrant.UL.value].setQuadrantContent(findViewById(R.id.ul_progressBar_container));
        quadrantViews[Quadrant.UR.value].setQuadrantContent(findViewById(R.id.ur_progressBar_container));
        quadrantViews[Quadrant.LL.value].setQuadrantContent(findViewById(R.id.ll_progressBar_container));
        quadrantViews[Quadrant.LR.value].setQuadrantContent(findViewById(R.id.lr_progressBar_container));

        quadrantViews[Quadrant.UL.value].setProgressBar((RadialRoundProgressBar) findViewById(R.id.ul_progressBar));
        quadrantViews[Quadrant.UR.value].setProgressBar((RadialRoundProgressBar) findViewById(R.id.ur_progressBar));
        quadrantViews[Quadrant.LL.value].setProgressBar((RadialRoundProgressBar) findViewById(R.id.ll_progressBar));
        quadrantViews[Quadrant.LR.value].setProgressBar((RadialRoundProgressBar) findViewById(R.id.lr_progressBar));

        quadrantViews[Quadrant.UL.value].setTaskNumView((TextView) findViewById(R.id.ul_task_num));
        quadrantViews[Quadrant.UR.value].setTaskNumView((TextView) findViewById(R.id.ur_task_num));
        quadrantViews[Quadrant.LL.value].setTaskNumView((TextView) findViewById(R.id.ll_task_num));
        quadrantViews[Quadrant.LR.value].setTaskNumView((TextView) findViewById(R.id.lr_task_num));

        quadrantViews[Quadrant.UL.value].setTaskToGoView((TextView) findViewById(R.id.ul_task_togo));
        quadrantViews[Quadrant.UR.value].setTaskToGoView((TextView) findViewById(R.id.ur_task_togo));
        quadrantViews[Quadrant.LL.value].setTaskToGoView((TextView) findViewById(R.id.ll_task_togo));
        quadrantViews[Quadrant.LR.value].setTaskToGoView((TextView) findViewById(R.id.lr_task_togo));

        quadrantViews[Quadrant.UL.value].setStatusView((TextView) findViewById(R.id.ul_status));
        quadrantViews[Quadrant.UR.value].setStatusView((TextView) findViewById(R.id.ur_status));
        quadrantViews[Quadrant.LL.value].setStatusView((TextView) findViewById(R.id.ll_status));
        quadrantViews[Quadrant.LR.value].setStatusView((TextView) findViewById(R.id.lr_status));

        quadrantViews[Quadrant.UL.value].setLabelView((TextView) findViewById(R.id.focus_textview));
        quadrantViews[Quadrant.UR.value].setLabelView((TextView) findViewById(R.id.goals_textview));
        quadrantViews[Quadrant.LL.value].setLabelView((TextView) findViewById(R.id.busywork_textview));
        quadrantViews[Quadrant.LR.value].setLabelView((TextView) findViewById(R.id.backburner_textview));

        quadrantViews[Quadrant.UL.value].setBackgroundView(findViewById(R.id.quadrant_ul_content));
        quadrantViews[Quadrant.UR.value].setBackgroundView(findViewById(R.id.quadrant_ur_content));
        quadrantViews[Quadrant.LL.value].setBackgroundView(findViewById(R.id.quadrant_ll_content));
        quadrantViews[Quadrant.LR.value].setBackgroundView(findViewById(R.id.quadrant_lr_content));

        quadrantViews[Quadrant.UL.value].setOverlayIcon((ImageView)findViewById(R.id.view_overlay_ul));
        quadrantViews[Quadrant.UR.value].setOverlayIcon((ImageView)findViewById(R.id.view_overlay_ur));
        quadrantViews[Quadrant.LL.value].setOverlayIcon((ImageView)findViewById(R.id.view_overlay_ll));
        quadrantViews[Quadrant.LR.value].setOverlayIcon((ImageView)findViewById(R.id.view_overlay_lr));

        // The pivot signs push each tile away from the center: left tiles move left and upper
        // tiles move up, by 6 % of their width and 4 % of their height.
        quadrantViews[Quadrant.UL.value].setPivot(-0.06f,-0.04f);
        quadrantViews[Quadrant.UR.value].setPivot(0.06f,-0.04f);
        quadrantViews[Quadrant.LL.value].setPivot(-0.06f,0.04f);
        quadrantViews[Quadrant.LR.value].setPivot(0.06f,0.04f);
    }

    /**
     * Create list pane:
     * List nav items: open the selected list \n
     * Add list: open add list dialog \n
     * Settings: navigate to settings screen \n
     * Send Feedback: open send feedback dialog \n
     * Rate and Review: link to store for given platform. If google play is not installed, open
     * URL with default browser.
     * */
    private void initNavigation() {
        navigationView = (NavigationView) findViewById(R.id.navigation_view);
        // Without a NavigationView in the layout, the drawer menu and selectedNavItem are left
        // unset.
        if(navigationView != null) {
            updateNavHeader();

            // If no customizations on icon color are needed,
            //explicitly tell the nav view to not tint icons
            navigationView.setItemIconTintList(null);

            populateNavMenu();

            // Pro users do not see the upgrade item; billingListener also hides it when the
            // purchase is found later.
            if (prefs.isProEnabled()) {
                MenuItem proItem = navigationView.getMenu().findItem(R.id.nav_pro);
                if (proItem != null)
                    proItem.setVisible(false);
            }

            navigationView.setNavigationItemSelectedListener(
                    new NavigationView.OnNavigationItemSelectedListener() {
                        @Override
                        public boolean onNavigationItemSelected(MenuItem item) {
                            boolean proceed = false;
                            // The item's checked state is toggled and the drawer is closed before
                            // the action runs. Items that open dialogs or other screens uncheck
                            // themselves again.
                            item.setChecked(!item.isChecked());
                            drawerLayout.closeDrawers();
                            switch (item.getItemId()) {
                                case R.id.nav_all:
                                    // open main activity
                                    ListInfo listInfo = listRepository.findCached(prefs.getDefaultListId());
                                    if (listInfo != null) {
                                        Intent main = new Intent(MainActivity.this, MainActivity.class);
                                        main.putExtra("com.lanvovik.ike.listid", listInfo.getId());
                                        startActivity(main);
                                        finish();
                                    }
                                    proceed = true;
                                    break;
                                case R.id.nav_add_list:
                                    showAddListDialog();
                                    item.setChecked(false);
                                    break;
                                case R.id.nav_send_feedback:
                                    showFeedbackDialog();
                                    item.setChecked(false);
                                    break;
                                case R.id.nav_rate_app:
                                    openStoreListing();
                                    item.setChecked(false);
                                    break;
                                case R.id.nav_pro:
                                    Intent upgrade = new Intent(MainActivity.this, UpgradeActivity.class);
                                    startActivity(upgrade);
                                    item.setChecked(false);
                                    break;
                                case R.id.nav_settings:
                                    Intent settings = new Intent(MainActivity.this, SettingsCategoryActivity.class);
                                    startActivity(settings);
                                    item.setChecked(false);
                                    break;
                                default:
                                    // List items use the list id as their menu id, set in
                                    // populateNavMenu, so the item id maps straight back to a
                                    // cached list.
                                    ListInfo listInfo1 = listRepository.findCached(item.getItemId());
                                    if (listInfo1 != null) {
                                        // selected new list, launch main activity for selected list
                                        Intent main = new Intent(MainActivity.this, MainActivity.class);
                                        main.putExtra("com.lanvovik.ike.listid", listInfo1.getId());
                                        startActivity(main);
                                        finish();
                                    }
                                    proceed = true;
                                    break;
                            }

                            // true shows the item as selected; the dialog and screen items return
                            // false.
                            return proceed;
                        }
                    }
            );
        }
    }

    /**
     * Set nav menu badges
     * */
    private void refreshNavBadges() {
        // Each list's badge shows its incomplete task count. A list with no drawer item gets a
        // null item, which setNavBadge ignores.
        List<ListInfo> lists = listRepository.loadAll();
        for(int i =0; i < lists.size(); ++i) {
            ListInfo info = lists.get(i);
            if(navItemsById != null) {
                MenuItem item = navItemsById.get(info.getId());
                setNavBadge(item, taskStore.countIncomplete(info.getId()));
            }
        }
    }

    /**
     * Fill in Menu based on user's lists.
     * Default list always first.
     */
    private void populateNavMenu() {
        themeManager.getSelected();

        java.util.List<ListInfo> lists = listRepository.loadAll();
        ListInfo currListInfo = listRepository.findCached(prefs.getDefaultListId());

        // If the default list is missing from the cache, the first loaded list becomes the
        // default.
        if(currListInfo == null) {
            currListInfo = lists.get(0);
            prefs.setDefaultListId(currListInfo.getId());
        }
        QuadrantColors quadColors = themeManager.getTheme(currListInfo.getTheme());

        // add main activity in index 0 - we'll bind to default list
        Menu menu = navigationView.getMenu();
        // Menu item 0 from the layout stands for the default list, so that list always comes
        // first. Its title, theme icon and badge are filled in here.
        MenuItem basePanel = menu.getItem(0);
        basePanel.setTitle(currListInfo.getTitle());
        basePanel.setIcon(quadColors.getIcon());
        setNavBadge(basePanel, taskStore.countIncomplete(currListInfo.getId()));
        if(currListInfo.getId() == currentListId){
            basePanel.setChecked(true);
            selectedNavItem = basePanel;
        }
        navItemsById.put(currListInfo.getId(), basePanel);

        // Other lists are added after item 0 in the same group, in repository order, with
        // increasing order values. Each gets the badge layout as its action view and its theme
        // icon, and the item for currentListId is checked and stored as selectedNavItem.
        int order = 0;
        for(int i=0; i < lists.size(); ++i) {
            ListInfo listInfo = lists.get(i);
            if(listInfo.getId() != prefs.getDefaultListId()){
                QuadrantColors theme = themeManager.getTheme(listInfo.getTheme());
                // The menu id is the list id cast to int; the item selection listener relies on
                // this to find the list again.
                MenuItem item = menu.add(basePanel.getGroupId(), (int) (listInfo.getId()), basePanel.getOrder() + 1 + order, listInfo.getTitle());
                item.setIcon(R.drawable.ic_nav_tasklist_classic);
                item.setActionView(R.layout.drawer_label);
                item.setCheckable(true);
                item.setIcon(theme.getIcon());
                navItemsById.put(listInfo.getId(), item);
                navItems.add(item);

                setNavBadge(item, taskStore.countIncomplete(listInfo.getId()));
                // select the current list
                if(listInfo.getId() == currentListId){
                    item.setChecked(true);
                    selectedNavItem = item;
                }

                ++order;
            }
        }
    }

    /**
     * Update nav header with the signed in account's name and email,
     * and show the pro badge for pro users.
     * */
    private void updateNavHeader() {
        // Name and email are filled in only when a Google account id is stored. The pro badge
        // appears when pro is enabled and the header contains it.
        if(navigationView != null) {
            View headerView = navigationView.getHeaderView(0);
            String accountId = prefs.getGoogleSignInId();
            if (accountId != null && accountId.length() > 0) {
                TextView name = (TextView) headerView.findViewById(R.id.user_name);
                TextView email = (TextView) headerView.findViewById(R.id.user_email);
                name.setText(prefs.getGoogleSignInName());
                email.setText(prefs.getGoogleSignInEmail());
            }

            ImageView proIcon;
            if (prefs.isProEnabled() && ((proIcon = (ImageView) headerView.findViewById(R.id.user_photo_pro)) != null)) {
                proIcon.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Build navigation drawer holder
     * */
    private void setupDrawer() {
        // Invalidating the options menu on open and close makes onCreateOptionsMenu run again,
        // which re-checks the delete lock.
        drawerToggle = new android.support.v7.app.ActionBarDrawerToggle(this, drawerLayout, R.string.drawer_open, R.string.drawer_close) {
            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                invalidateOptionsMenu();
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                invalidateOptionsMenu();
            }
        };

        drawerToggle.setDrawerIndicatorEnabled(true);
        drawerLayout.setDrawerListener(drawerToggle);
    }

    private void showAddListDialog() {
        // Reuses the rename dialog's layout with an empty field. A non-empty name inserts a new
        // list built from that name, and MainActivity restarts on the new list's id.
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(MainActivity.this);
        LayoutInflater inflater = getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dialog_rename_list, null);
        final EditText nameInput = (EditText) dialogView.findViewById(R.id.listname);
        builder.setView(dialogView);
        builder.setPositiveButton(R.string.str_add, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                String listName = nameInput.getText().toString();
                if(listName.length() > 0) {
                    // Before Lollipop, the keyboard is hidden by hand before the activity
                    // restarts.
                    if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                        // hide keyboard
                        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(nameInput.getWindowToken(), 0);
                    }
                    ListInfo.Builder lbuilder = new ListInfo.Builder(listName, 0);
                    ListInfo listInfo = listRepository.insert(lbuilder.build());

                    prefs.getGoogleSignInId();
                    Intent main = new Intent(MainActivity.this, MainActivity.class);
                    main.putExtra("com.lanvovik.ike.listid", listInfo.getId());
                    startActivity(main);
                    finish();
                }
            }
        });
        builder.setNegativeButton(R.string.str_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                //cancel add
            }
        });
        builder.setTitle(getResources().getString(R.string.drawer_list_new));

        android.support.v7.app.AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Initialize billing and inventory loading
     */
    private void initBilling() {
        // The flag is set before setup starts, so a failed setup is not retried within the same
        // process.
        if(!billingInitialized) {
            billingInitialized = true;
            StringBuilder builder = new StringBuilder();
            // The key is stored in pieces, which are joined here before being handed to
            // BillingClient.
            for (int i = 0; i < AppDefaults.keyChunks.length; ++i) {
                builder.append(AppDefaults.keyChunks[i]);
            }
            String base64EncodedPublicKey = builder.toString();

            billingClient = new BillingClient(this, base64EncodedPublicKey);
            billingClient.startSetup(new BillingClient.BillingInitListener() {
                @Override
                public void onSetupFinished(BillingResult result) {
                    // The inventory is queried only after setup succeeds, and its results go to
                    // billingListener.
                    if (result.isSuccess()) {
                        try {
                            billingClient.queryInventoryAsync(billingListener);
                        } catch (BillingClient.BillingException e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
        }
    }

    BillingClient.OnInventoryListener billingListener = new BillingClient.OnInventoryListener(){
        @Override
        public void onInventoryLoaded(BillingResult result, Inventory inventory) {
            // Any result that is not a failure sets the pro flag from whether the purchase is
            // present, so a missing purchase turns pro off. When the purchase exists, the drawer
            // hides the upgrade item and shows the header badge.
            if(!result.isFailure()) {
                boolean b_proPurchased = inventory.hasPurchase("ike_pro");
                prefs.setProEnabled(b_proPurchased);

                if(b_proPurchased && navigationView != null) {
                    // Hide pro menu item
                    MenuItem item = navigationView.getMenu().findItem(R.id.nav_pro);
                    if (item != null)
                        item.setVisible(false);

                    View headerView = navigationView.getHeaderView(0);
                    if (headerView != null) {
                        ImageView proIcon = (ImageView) headerView.findViewById(R.id.user_photo_pro);
                        if (proIcon != null)
                            proIcon.setVisibility(View.VISIBLE);
                    }
                }
            }
        }
    };

    /**
     * Application info dialog: last app updates. Only shown for version 52,
     * and only if the user has the app installed as an update.
     */
    private void showUpdateReminder() {
        // Checked on every onStart until the flag is set. The dialog needs version code 52 and a
        // lastUpdateTime that differs from firstInstallTime, meaning the app was updated rather
        // than newly installed. The flag is set in every case, so the check runs only once.
        if(!prefs.isDueAppUpdateRemindersShown()) {
            try {
                PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);

                if (packageInfo.versionCode == 52 && packageInfo.lastUpdateTime != packageInfo.firstInstallTime) {
                    LayoutInflater inflater = getLayoutInflater();
                    View titleDialogView = inflater.inflate(R.layout.dialog_update_reminders_title, null);
                    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                    builder.setCustomTitle(titleDialogView);
                    builder.setPositiveButton(R.string.str_got_it, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });
                    builder.setCancelable(true);
                    builder.setView(R.layout.dialog_update_reminders);
                    android.support.v7.app.AlertDialog dialog = builder.create();
                    dialog.show();

                }
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            // fail safe - we'll mark it as seen even if it was missed due to some error
            prefs.setDueAppUpdateRemindersShown(true);
        }
    }
}
