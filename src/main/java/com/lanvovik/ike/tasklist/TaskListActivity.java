/*
 * Shows the tasks of one quadrant of one list, picked by the list id and quadrant type in the
 * launching intent, and forwards row, menu and panel actions to TaskListAdapter. onCreate builds
 * the toolbar, colours, RecyclerView, bottom TaskPanel and texture renderer, then may open the add
 * screen, a task's details or an entry animation. onActivityResult either changes this list
 * through the adapter or reports a task placed elsewhere with a snackbar. A receiver alive from
 * onCreate to onDestroy records outside changes, which onStart and onResume apply. onStop
 * broadcasts queued updates for other lists.
 */
package com.lanvovik.ike.tasklist;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.TimeInterpolator;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.lanvovik.ike.MainActivity;
import com.lanvovik.ike.R;
import com.lanvovik.ike.render.TextureRenderer;
import com.lanvovik.ike.animation.timing.AnimationTiming;
import com.lanvovik.ike.billing.AppDefaults;
import com.lanvovik.ike.billing.PreferenceStore;
import com.lanvovik.ike.components.geofence.GeofenceCallback;
import com.lanvovik.ike.components.geofence.GeofenceManager;
import com.lanvovik.ike.components.signin.SignInHelper;
import com.lanvovik.ike.components.sync.DeviceUtils;
import com.lanvovik.ike.components.sync.TaskReminders;
import com.lanvovik.ike.components.ui.CustomTypefaceSpan;
import com.lanvovik.ike.components.ui.OnboardOverlayView;
import com.lanvovik.ike.components.ui.RadialRoundProgressBar;
import com.lanvovik.ike.components.ui.UndoFloatingActionButton;
import com.lanvovik.ike.cache.ListInfo;
import com.lanvovik.ike.cache.ListRepository;
import com.lanvovik.ike.data.stats.TaskDatabase;
import com.lanvovik.ike.newtask.NewTaskActivity;
import com.lanvovik.ike.tasklist.touch.TaskTouchCallback;
import com.lanvovik.ike.theme.QuadrantColors;
import com.lanvovik.ike.theme.ThemeManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class TaskListActivity extends AppCompatActivity
        implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, GeofenceCallback, UndoFloatingActionButton.HideListener,
                   TaskListRecyclerView.Listener, TaskListListener, TaskPanel.TaskPanelListener {

    /**
     * Tag used for log output from this activity.
     */
    private static final String CLASS_NAME = TaskListActivity.class.getName();

    /**
     * Shared length of the entry animation's fades, slides and row stagger; each row's start delay
     * is a tenth of it times the row's position.
     */
    private static final long ANIMATION_DURATION = AnimationTiming.scaleDuration(400L, 1.0f);
    private TaskListAdapter taskAdapter;
    private ListInfo currentList;
    private GeofenceManager geofenceManager;
    private ListRepository listRepository;
    private CollapsingToolbarLayout collapsingToolbar;
    private RadialRoundProgressBar progressBar;
    private TaskListRecyclerView recyclerView;
    private Toolbar toolbar;
    private AppBarLayout appBar;
    private TextView completedCountView;
    private TextView dueTodayCountView;
    private TextView overdueCountView;
    /**
     * Lists and quadrants changed from this screen, keyed by list id with each quadrant at most
     * once; onStop turns every pair into a TASKLIST_UPDATE broadcast and empties the map.
     */
    private HashMap<Long, List<Integer>> pendingUpdates = new HashMap<>();
    /**
     * Set when an add or edit result changes tasks and cleared when a Google sign-in succeeds.
     */
    private boolean taskChanged;
    private long listId;
    private int primaryColor, ringColor;
    private TaskPanel bottomSheet;
    private GestureDetector gestureDetector;
    private UndoFloatingActionButton undoButton;
    private TextureView textureView;
    private View onboardView;
    private OnboardOverlayView overlayView;
    private View onboardText;
    private float onboardX, onboardY, onboardRadius;
    private GoogleApiClient apiClient;
    private PreferenceStore preferences;
    private ThemeManager themeProvider;
    /**
     * Values 0 to 3 select the title and colours in onCreate and quadrantTitle; read from the
     * intent, -1 when the extra is absent.
     */
    private int quadrantType;
    /**
     * Set from outside through setPendingFinish; onStop then dismisses an expanded panel and
     * resets the flag.
     */
    private boolean pendingFinish;
    private TaskListItemAnimator itemAnimator;
    /**
     * Set by the receiver when another screen changed this list and quadrant; onResume reloads the
     * adapter once and clears it.
     */
    private boolean listUpdated = false;
    /**
     * Task ids reported completed by broadcast; onStart drains them with one full reload, onResume
     * with one completion per id.
     */
    private final List<Long> completedTaskIds = new ArrayList<>();

    /**
     * The receiver only records state; the adapter and panel work waits for onStart and onResume.
     * Because it stays registered until onDestroy, it also catches changes made while this screen
     * is stopped.
     */
    private final BroadcastReceiver updateReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.lanvovik.ike.broadcast.TASKLIST_UPDATE")) {
                String bundleClass =
                        intent.getStringExtra("com.lanvovik.ike.broadcast.extra.CLASS");
                // Updates this class sends from onStop carry its own name and are skipped here, so
                // a screen never reloads because of its own changes.
                if (!TaskListActivity.class.getName().equals(bundleClass)) {
                    // The local listId shadows the field, which is why the comparison below
                    // qualifies it as TaskListActivity.this.listId. A missing extra reads as -1.
                    long listId = intent.getLongExtra(
                            "com.lanvovik.ike.broadcast.extra.LIST_ID", -1);
                    int type = intent.getIntExtra(
                            "com.lanvovik.ike.broadcast.extra.QUADRANT_TYPE", -1);
                    if (listId == TaskListActivity.this.listId && type == quadrantType) {
                        listUpdated = true;
                    }
                }
            } else if (intent.getAction().equals("com.lanvovik.ike.broadcast.TASK_COMPLETED")) {
                long listId = intent.getLongExtra(
                        "com.lanvovik.ike.broadcast.extra.LIST_ID", -1);
                int type =
                        intent.getIntExtra("com.lanvovik.ike.broadcast.extra.QUADRANT_TYPE",
                                           -1);
                long taskId =
                        intent.getLongExtra("com.lanvovik.ike.broadcast.extra.TASK_ID",
                                            -1);
                if (listId == TaskListActivity.this.listId && type == quadrantType) {
                    completedTaskIds.add(taskId);
                }
            }
        }

    };

    /**
     * Splits touches on rows between taps and swipes: a tap goes to the holder under it through
     * onSingleTap, and a swipe goes to the holder found at ACTION_DOWN for the rest of the
     * gesture.
     */
    public class RecyclerTouchListener implements RecyclerView.OnItemTouchListener {

        /**
         * Row that received the last ACTION_DOWN, or null when the finger landed between rows;
         * later MOVE, UP and CANCEL events go to this holder even if the finger leaves its row.
         */
        private TaskListAdapter.TaskViewHolder currentViewHolder;

        public RecyclerTouchListener() {
        }

        @Override
        public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {

        }

        /**
         * Returning true while the panel is expanded hands every touch to onTouchEvent, which
         * ignores it, so rows neither tap nor swipe behind the panel. Otherwise it always returns
         * false after forwarding, so the RecyclerView still gets the events for its own scrolling.
         */
        @Override
        public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
            // Touches are intercepted while the bottom sheet is expanded
            boolean intercept = true;
            if (bottomSheet == null || !bottomSheet.isExpanded()) {
                // The detector reports true only on the up event that ends a single tap, because
                // TapGestureListener returns true from onSingleTapUp alone.
                if (gestureDetector.onTouchEvent(e)) {
                    View child = rv.findChildViewUnder(e.getX(), e.getY());
                    if (child != null) {
                        TaskListAdapter.TaskViewHolder holder =
                                (TaskListAdapter.TaskViewHolder) rv.getChildViewHolder(child);
                        holder.onSingleTap(child, e);
                    }
                } else {
                    // While items animate no swipe is started or continued; the event passes to
                    // the RecyclerView untouched.
                    if (recyclerView.isAnimating()) {
                        return false;
                    }
                    View child = rv.findChildViewUnder(e.getX(), e.getY());
                    switch (e.getActionMasked()) {
                        case MotionEvent.ACTION_DOWN:
                            if (child != null) {
                                currentViewHolder =
                                        (TaskListAdapter.TaskViewHolder) rv.getChildViewHolder(child);
                                // Holders track swipes in their content view's frame, so a copy of
                                // the event is shifted by the content view's hit rect; for example
                                // x=120 with hitRect.left=40 arrives as x=80. The copy from obtain
                                // is recycled and the original event is left to the framework.
                                Rect hitRect = new Rect();
                                currentViewHolder.contentView.getHitRect(hitRect);
                                MotionEvent newEvent = MotionEvent.obtain(e);
                                newEvent.setLocation(e.getX() - hitRect.left, e.getY() - hitRect.top);
                                currentViewHolder.onSwipeTouch(currentViewHolder.itemView, newEvent);
                                newEvent.recycle();
                            } else {
                                // A down between rows clears the holder, so a move that follows
                                // swipes nothing.
                                currentViewHolder = null;
                            }
                            break;
                        case MotionEvent.ACTION_MOVE:
                            if (currentViewHolder != null) {
                                Rect hitRect = new Rect();
                                currentViewHolder.contentView.getHitRect(hitRect);
                                MotionEvent newEvent = MotionEvent.obtain(e);
                                newEvent.setLocation(e.getX() - hitRect.left, e.getY() - hitRect.top);
                                // While the holder claims the move as a swipe, list scrolling is
                                // turned off so one drag does not scroll and swipe at once; it
                                // turns back on as soon as a move is not claimed.
                                if (currentViewHolder.onSwipeTouch(currentViewHolder.itemView, newEvent)) {
                                    ((TaskListRecyclerView) rv).setScrollEnabled(false);
                                } else {
                                    ((TaskListRecyclerView) rv).setScrollEnabled(true);
                                }
                                newEvent.recycle();
                            }
                            break;
                        case MotionEvent.ACTION_CANCEL:
                        case MotionEvent.ACTION_UP:
                            ((TaskListRecyclerView) rv).setScrollEnabled(true);
                            if (currentViewHolder != null) {
                                Rect hitRect = new Rect();
                                currentViewHolder.contentView.getHitRect(hitRect);
                                MotionEvent newEvent = MotionEvent.obtain(e);
                                newEvent.setLocation(e.getX() - hitRect.left, e.getY() - hitRect.top);
                                currentViewHolder.onSwipeTouch(currentViewHolder.itemView, newEvent);
                                newEvent.recycle();
                            }
                            break;
                    }
                }
                intercept = false;
            }
            return intercept;
        }

        @Override
        public void onTouchEvent(RecyclerView rv, MotionEvent e) {
        }
    }

    /**
     * Draws the theme's list divider after each row and reserves room for it through item offsets;
     * the orientation decides whether dividers go below rows or to their right.
     */
    public class DividerItemDecoration extends RecyclerView.ItemDecoration {

        /**
         * Theme attribute read once in the constructor to obtain the divider drawable.
         */
        private final int[] ATTRS = new int[]{android.R.attr.listDivider};

        private final Drawable divider;

        private int orientation;

        public DividerItemDecoration(Context ctx, int orientation) {
            // The styled attributes are recycled right after the drawable is taken out.
            TypedArray attributes = ctx.obtainStyledAttributes(ATTRS);
            divider = attributes.getDrawable(0);
            attributes.recycle();
            setOrientation(orientation);
        }

        /**
         * Only LinearLayoutManager's HORIZONTAL and VERTICAL are accepted; any other value throws
         * before the field changes.
         */
        public void setOrientation(int orientation) {
            if (orientation != LinearLayoutManager.HORIZONTAL && orientation != LinearLayoutManager.VERTICAL) {
                throw new IllegalArgumentException("invalid orientation");
            }
            this.orientation = orientation;
        }

        @Override
        public void onDraw(Canvas c, RecyclerView parent) {
            if (orientation == LinearLayoutManager.VERTICAL) {
                drawVertical(c, parent);
            } else {
                drawHorizontal(c, parent);
            }
        }

        @Override
        public void getItemOffsets(Rect outRect, int position, RecyclerView parent) {
            if (orientation == LinearLayoutManager.VERTICAL) {
                outRect.set(0, 0, 0, divider.getIntrinsicHeight());
            } else {
                outRect.set(0, 0, divider.getIntrinsicWidth(), 0);
            }
        }

        /**
         * Dividers span the parent's width inside its horizontal padding and start just under each
         * visible child's bottom margin; a child ending at 300 with bottomMargin 8 and a 2 px
         * divider is painted from 308 to 310. Children that are not VISIBLE get no divider.
         */
        public void drawVertical(Canvas c, RecyclerView parent) {
            final int left = parent.getPaddingLeft();
            final int right = parent.getWidth() - parent.getPaddingRight();

            final int childCount = parent.getChildCount();
            for (int i = 0; i < childCount; i++) {
                final View child = parent.getChildAt(i);
                if (child.getVisibility() == View.VISIBLE) {
                    final RecyclerView.LayoutParams params =
                            (RecyclerView.LayoutParams) child.getLayoutParams();
                    final int top = child.getBottom() + params.bottomMargin;
                    final int bottom = top + divider.getIntrinsicHeight();
                    divider.setBounds(left, top, right, bottom);
                    divider.draw(c);
                }
            }
        }

        /**
         * Counterpart of drawVertical along x: each divider starts after the child's right margin
         * and covers the parent's height inside its vertical padding.
         */
        public void drawHorizontal(Canvas c, RecyclerView parent) {
            final int top = parent.getPaddingTop();
            final int bottom = parent.getHeight() - parent.getPaddingBottom();

            final int childCount = parent.getChildCount();
            for (int i = 0; i < childCount; i++) {
                final View child = parent.getChildAt(i);
                final RecyclerView.LayoutParams params =
                        (RecyclerView.LayoutParams) child.getLayoutParams();
                final int left = child.getRight() + params.rightMargin;
                final int right = left + divider.getIntrinsicWidth();
                divider.setBounds(left, top, right, bottom);
                divider.draw(c);
            }
        }
    }

    /**
     * With this listener GestureDetector.onTouchEvent returns true at the end of a single tap,
     * which RecyclerTouchListener uses to tell taps from swipes; the other callbacks keep their
     * default false.
     */
    private class TapGestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            return true;
        }

    }

    /**
     * Confirms clearing completed tasks. The checkbox writes the remove-completed-recurring
     * preference as soon as it toggles, so the choice stays even if the dialog is cancelled; only
     * Remove calls deleteCompletedTasks.
     */
    private void showRemoveCompletedDialog() {
        View view = View.inflate(TaskListActivity.this, R.layout.dialog_remove_recurring, null);
        CheckBox revertRecurring = (CheckBox) view.findViewById(R.id.checkbox);
        revertRecurring.setChecked(preferences.isRemoveCompletedRecurring());
        revertRecurring.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                preferences.setRemoveCompletedRecurring(isChecked);
            }

        });
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(TaskListActivity.this);
        builder.setMessage(getResources().getString(R.string.tasklist_dialog_remove_completed));
        builder.setView(view);
        builder.setPositiveButton(R.string.str_remove, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                taskAdapter.deleteCompletedTasks();
            }

        });
        builder.setNegativeButton(R.string.str_cancel, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }

        });
        android.support.v7.app.AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Same layout and flow as showRemoveCompletedDialog, except that the checkbox holds the
     * remove-all-recurring preference and Remove deletes every task through deleteTasksWithUndo.
     */
    private void showClearAllDialog() {
        View view = View.inflate(TaskListActivity.this, R.layout.dialog_remove_recurring, null);
        CheckBox revertRecurring = (CheckBox) view.findViewById(R.id.checkbox);
        revertRecurring.setChecked(preferences.isRemoveAllRecurring());
        revertRecurring.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                preferences.setRemoveAllRecurring(isChecked);
            }

        });
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(TaskListActivity.this);
        builder.setMessage(getResources().getString(R.string.tasklist_dialog_remove_all));
        builder.setView(view);
        builder.setPositiveButton(R.string.str_remove, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                taskAdapter.deleteTasksWithUndo();
            }

        });
        builder.setNegativeButton(R.string.str_cancel, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }

        });
        android.support.v7.app.AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Walks from v up through its ancestors and turns off child clipping on each ViewGroup, so
     * what the TextureView draws can extend past its parents' bounds. A view without a parent is
     * returned unchanged, and the walk also ends when the parent is not a View.
     */
    private void disableClipping(View v) {
        if (v.getParent() == null) {
            return;
        }

        if (v instanceof ViewGroup) {
            ((ViewGroup) v).setClipChildren(false);
        }

        if (v.getParent() instanceof View) {
            disableClipping((View) v.getParent());
        }
    }

    /**
     * Runs only while the onboarding is visible and its text is not already animating, so the
     * overlay's touch handler, which calls this on every event, starts a single fade. The overlay
     * and the text fade over the same duration, and the whole onboarding view is hidden when the
     * text animation ends.
     */
    private void fadeOutOnboard(final View onboardView, final View onboardText,
                                final OnboardOverlayView overlay, int duration) {
        if (onboardView.getVisibility() == View.VISIBLE && onboardText.getAnimation() == null) {
            overlay.startFadeOut(duration);
            Animation textAnimFadeOut = new AlphaAnimation(1.0f, 0.0f);
            textAnimFadeOut.setDuration(duration);
            textAnimFadeOut.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    onboardView.setVisibility(View.INVISIBLE);
                }
            });
            onboardText.startAnimation(textAnimFadeOut);
        }
    }

    /**
     * On success taskChanged is cleared. On failure a RETRY action restarts sign-in with request
     * code 2; that result comes back through onActivityResult into this method again.
     */
    private void handleSignInResult(com.google.android.gms.auth.api.signin.GoogleSignInResult result) {

        if (result.isSuccess()) {
            if (taskChanged) {
                taskChanged = false;
            }
        } else {
            final Activity activity = TaskListActivity.this;
            Snackbar.make(collapsingToolbar, "Error signing in", Snackbar.LENGTH_LONG)
                    .setAction("RETRY", new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    SignInHelper.startSignIn(apiClient, activity, 2);
                }
            }).show();
        }
    }

    /**
     * Fades the view from transparent to opaque after the onboarding delay, with the timing values
     * taken from AppDefaults.
     */
    private void fadeInView(View view) {
        Animation fadeInAnimation = new AlphaAnimation(0.0f, 1.0f);
        fadeInAnimation.setStartOffset(AppDefaults.onboardFadeInDelay);
        fadeInAnimation.setDuration(AppDefaults.onboardFadeInDuration);
        view.startAnimation(fadeInAnimation);
    }

    /**
     * For quadrant 0 to 3 it returns the list's own title when that title is non-null and
     * non-empty, else the matching default string; any other type gives an empty string. onCreate
     * repeats the same mapping for the toolbar title.
     */
    private String quadrantTitle(int quadrantType) {
        String title = "";
        switch (quadrantType) {
            case 0:
                title = currentList.getQuadrantUlTitle() != null && currentList.getQuadrantUlTitle()
                        .length() > 0 ? currentList.getQuadrantUlTitle() : getResources()
                                .getString(R.string.quadrant_focus);
                break;
            case 1:
                title = currentList.getQuadrantUrTitle() != null && currentList.getQuadrantUrTitle()
                        .length() > 0 ? currentList.getQuadrantUrTitle() : getResources()
                                .getString(R.string.quadrant_goals);
                break;
            case 2:
                title = currentList.getQuadrantLlTitle() != null && currentList.getQuadrantLlTitle()
                        .length() > 0 ? currentList.getQuadrantLlTitle() : getResources()
                                .getString(R.string.quadrant_busywork);
                break;
            case 3:
                title = currentList.getQuadrantLrTitle() != null && currentList.getQuadrantLrTitle()
                        .length() > 0 ? currentList.getQuadrantLrTitle() : getResources()
                                .getString(R.string.quadrant_backburner);
                break;
        }
        return title;
    }

    @Override
    public void onConnectionSuspended(int cause) {

    }

    /**
     * An ObjectAnimator given one value animates the progress property from the bar's current
     * value to percent over 300 ms, decelerating. Property animators need API 11, so older devices
     * and non-animated calls set the value directly.
     */
    @Override
    public void showCompletionPercent(int percent, boolean animate) {
        if (animate && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            ObjectAnimator animation = ObjectAnimator
                    .ofInt(progressBar, "progress", percent);
            animation.setDuration(300);
            animation.setInterpolator(new DecelerateInterpolator());
            animation.start();
        } else {
            progressBar.setProgress(percent);
        }
    }

    /**
     * Queues a list and quadrant for the onStop broadcast, adding a quadrant only once per list:
     * calls with (5,0), (5,2), (5,0) leave {5: [0, 2]}. The map is recreated if it has been set to
     * null.
     */
    public void addPendingUpdate(long listId, int quadrant) {
        Long key = Long.valueOf(listId);
        Integer value = Integer.valueOf(quadrant);
        if (pendingUpdates == null) {
            pendingUpdates = new HashMap<>();
        }
        if (pendingUpdates.get(key) == null) {
            pendingUpdates.put(key, new ArrayList<Integer>());
            pendingUpdates.get(key).add(value);
        } else {
            List<Integer> quadrants = pendingUpdates.get(key);
            int qId = quadrants.indexOf(value);
            if (qId == -1) {
                quadrants.add(value);
            }
        }
    }

    /**
     * Runs after the client built in onStart connects, and tries a silent sign-in only when an
     * account id is stored. A result that is already done, such as a cached sign-in, is handled at
     * once; otherwise the callback handles it when it arrives.
     */
    @Override
    public void onConnected(Bundle bundle) {
        String signInId = preferences.getGoogleSignInId();
        if (signInId != null && signInId.length() > 0) {
            com.google.android.gms.common.api.OptionalPendingResult<com.google.android.gms.auth.api.signin.GoogleSignInResult> result = com.google.android.gms.auth.api.Auth.GoogleSignInApi.silentSignIn(apiClient);
            if (result.isDone()) {
                Log.d(CLASS_NAME, "Got cached sign-in");
                com.google.android.gms.auth.api.signin.GoogleSignInResult res = result.get();
                handleSignInResult(res);
            } else {
                result.setResultCallback(new ResultCallback<com.google.android.gms.auth.api.signin.GoogleSignInResult>() {
                    @Override
                    public void onResult(com.google.android.gms.auth.api.signin.GoogleSignInResult googleSignInResult) {
                        handleSignInResult(googleSignInResult);
                    }
                });
            }
        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {

    }

    /**
     * Geofence errors show a snackbar whose RETRY action reconnects the geofence manager.
     */
    @Override
    public void onError(String error) {
        Snackbar.make(findViewById(android.R.id.content), "error",
                   Snackbar.LENGTH_LONG).setAction("RETRY", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                geofenceManager.connect();
            }
        }).show();
    }

    @Override
    public void setAppBarExpanded(boolean expanded) {
        appBar.setExpanded(expanded, true);
    }

    public void setPendingFinish(boolean pendingFinish) {
        this.pendingFinish = pendingFinish;
    }

    @Override
    public void showOpenCount(int headerCount) {
        TextView replaceView = (TextView) findViewById(R.id.progress_bar_task_num);
        replaceView.setText(String.valueOf(headerCount));
    }

    /**
     * A finger going down outside the expanded panel only dismisses it, and returning true
     * consumes that event so the row or button under the finger does not react. Every other event
     * is dispatched normally. bottomSheet is used without a null check, so onCreate must create it
     * before touches arrive.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN && bottomSheet.isExpanded() &&
                !bottomSheet.isTouchInPanel(ev)) {
            bottomSheet.dismiss();
            return true;
        } else {
            return super.dispatchTouchEvent(ev);
        }
    }

    @Override
    public void showCompletedCount(int headerCount) {
        // The bold white spans cover as many characters as the count has digits, counted from the
        // start of the text; 12 styles the first two characters. This highlights the number only
        // when the plural text begins with it.
        String replaceText = String.valueOf(headerCount);
        SpannableString spanText = new SpannableString(getResources()
                                                               .getQuantityString(R.plurals.tasklist_stat_completed,
                                                                                  headerCount,
                                                                                  headerCount));
        spanText.setSpan(new StyleSpan(Typeface.BOLD), 0, replaceText.length(), 0);
        spanText.setSpan(new ForegroundColorSpan(Color.WHITE), 0, replaceText.length(), 0);
        completedCountView.setText(spanText);
    }

    /**
     * Called when the undo button hides; from then on queued deletions can no longer be undone, so
     * the adapter's undo stack is cleared.
     */
    @Override
    public void onHidden() {
        taskAdapter.clearUndoStack();
    }

    /**
     * Same styling as showCompletedCount, applied to the due-today count.
     */
    @Override
    public void showDueTodayCount(int headerCount) {
        String replaceText = String.valueOf(headerCount);
        SpannableString spanText = new SpannableString(getResources()
                                                               .getQuantityString(R.plurals.tasklist_stat_due_today,
                                                                                  headerCount,
                                                                                  headerCount));
        spanText.setSpan(new StyleSpan(Typeface.BOLD), 0, replaceText.length(), 0);
        spanText.setSpan(new ForegroundColorSpan(Color.WHITE), 0, replaceText.length(), 0);
        dueTodayCountView.setText(spanText);
    }

    /**
     * Same styling as showCompletedCount, applied to the overdue count.
     */
    @Override
    public void showOverdueCount(int headerCount) {
        String replaceText = String.valueOf(headerCount);
        SpannableString spanText = new SpannableString(getResources()
                                                               .getQuantityString(R.plurals.tasklist_stat_overdue,
                                                                                  headerCount,
                                                                                  headerCount));
        spanText.setSpan(new StyleSpan(Typeface.BOLD), 0, replaceText.length(), 0);
        spanText.setSpan(new ForegroundColorSpan(Color.WHITE), 0, replaceText.length(), 0);
        overdueCountView.setText(spanText);
    }

    public int getPrimaryColor() {
        return primaryColor;
    }

    public int getRingColor() {
        return ringColor;
    }

    public TaskListRecyclerView getRecyclerView() {
        return recyclerView;
    }

    public GeofenceManager getGeofenceManager() {
        return geofenceManager;
    }

    public PreferenceStore getPreferences() {
        return preferences;
    }

    public TaskListItemAnimator getItemAnimator() {
        return itemAnimator;
    }

    public ThemeManager getThemeProvider() {
        return themeProvider;
    }

    /**
     * The bar counts as collapsed when its bottom edge, y plus height cut to int, sits exactly at
     * the toolbar's height; a 600 px bar scrolled to y = -432 with a 168 px toolbar gives 168 and
     * is collapsed.
     */
    @Override
    public boolean isAppBarCollapsed() {
        return (int) (appBar.getY() + appBar.getHeight()) == toolbar
                .getHeight();
    }

    /**
     * TaskPanel's edit, complete, delete and snooze actions are forwarded to the adapter, which
     * acts on its selected task; each one does nothing when the adapter is null.
     */
    @Override
    public void onEdit() {
        if (taskAdapter != null) {
            taskAdapter.editSelectedTask();
        }
    }

    @Override
    public void onComplete() {
        if (taskAdapter != null) {
            taskAdapter.completeSelectedTask();
        }
    }

    @Override
    public void onDelete() {
        if (taskAdapter != null) {
            taskAdapter.swipeSelectedOut();
        }
    }

    @Override
    public void onSnooze() {
        if (taskAdapter != null) {
            taskAdapter.scheduleReminder();
        }
    }

    public TaskPanel getBottomSheet() {
        return bottomSheet;
    }

    public AppBarLayout getAppBar() {
        return appBar;
    }

    public UndoFloatingActionButton getUndoButton() {
        return undoButton;
    }

    /**
     * Request code 0 comes from the add screen, whether opened by the add button or by the addnew
     * extra; 1 is an edit and 2 the Google sign-in flow. For 0 and 1 the result extras tell
     * whether the task now belongs to another list or quadrant.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        switch (requestCode) {
            case 0:
                // Add
                if (resultCode == Activity.RESULT_OK) {
                    boolean hasAddedTask = data.getBooleanExtra("task_moved", false);
                    final long newListId = data.getLongExtra("task_moved_list", -1);
                    final int newListType = data.getIntExtra("task_moved_quadrant", -1);
                    final long addedTaskId = data.getLongExtra("task_moved_id", -1);
                    // A task goes to the snackbar branch when it is flagged as moved and either a
                    // quadrant came back or the list id differs; for example moved with quadrant
                    // -1 into list 7 while list 3 is shown. In every other case the adapter adds
                    // it here.
                    if (hasAddedTask && (newListType != -1 || newListId != currentList.getId())) {
                        // The task was added to another list or quadrant
                        taskChanged = true;
                        // Other screens showing the target list learn of the new task through this
                        // broadcast, since it is not added to this adapter.
                        taskAdapter
                                .broadcastTaskChange(addedTaskId, newListId, newListType,
                                                     "com.lanvovik.ike.broadcast.TASK_ADDED");
                        if (newListId != currentList.getId()) {
                            final ListInfo newList = listRepository.findById(newListId);
                            // If the target list is not found no snackbar is shown, but the
                            // broadcast has already gone out.
                            if (newList != null) {
                                final Activity activity = TaskListActivity.this;
                                Snackbar.make(((FloatingActionButton) findViewById(R.id.task_add_button)),
                                           String.format(getResources()
                                                                 .getString(R.string.tasklist_task_added),
                                                         newList.getTitle()),
                                           Snackbar.LENGTH_LONG).setAction(getResources()
                                                                           .getString(R.string.str_view),
                                                                   new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                // View opens another task-list screen for the target
                                                // list and quadrant, with the task id as viewid so
                                                // that screen's onCreate opens the task's details.
                                                Intent intent = new Intent(activity,
                                                                           TaskListActivity.class);
                                                intent.putExtra("com.lanvovik.ike.listid",
                                                                newListId);
                                                intent.putExtra("com.lanvovik.ike.tasktype",
                                                                newListType);
                                                intent.putExtra("com.lanvovik.ike.viewid",
                                                                addedTaskId);
                                                intent.setFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
                                                startActivity(intent);
                                            }
                                        }).show();
                            }
                        } else if (newListType != -1) {
                            // Same list, different quadrant: the snackbar names that quadrant, and
                            // its View action reuses this screen's list id.
                            String movedListTitle = quadrantTitle(newListType);
                            final Activity activity = TaskListActivity.this;
                            Snackbar.make(((FloatingActionButton) findViewById(R.id.task_add_button)),
                                       String.format(getResources()
                                                             .getString(R.string.tasklist_task_added),
                                                     movedListTitle),
                                       Snackbar.LENGTH_LONG).setAction(getResources()
                                                                       .getString(R.string.str_view),
                                                               new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            Intent intent = new Intent(activity,
                                                                       TaskListActivity.class);
                                            intent.putExtra("com.lanvovik.ike.listid",
                                                            listId);
                                            intent.putExtra("com.lanvovik.ike.tasktype",
                                                            newListType);
                                            intent.putExtra("com.lanvovik.ike.viewid",
                                                            addedTaskId);
                                            intent.setFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
                                            startActivity(intent);
                                        }
                                    }).show();
                        }
                    } else {
                        // When the selected row is not the last one, the item animator skips its
                        // delay for this change.
                        if (!taskAdapter.isLastSelected()) {
                            itemAnimator.setSkipDelay(true);
                        }
                        taskAdapter.addTask();
                        taskChanged = true;
                        // After adding, the list scrolls to its first position and the app bar
                        // expands without animation, so the top of the list is in view.
                        LinearLayoutManager layoutManager =
                                ((LinearLayoutManager) recyclerView.getLayoutManager());
                        layoutManager.scrollToPositionWithOffset(0, 0);
                        appBar.setExpanded(true, false);
                    }
                }
                break;
            case 1:
                if (resultCode == Activity.RESULT_OK) {
                    // Edit
                    boolean hasEditedTask = data.getBooleanExtra("task_moved", false);
                    final long newListId = data.getLongExtra("task_moved_list", -1);
                    final int newListType = data.getIntExtra("task_moved_quadrant", -1);
                    final long editedTaskId = data.getLongExtra("task_moved_id", -1);
                    if (hasEditedTask && (newListType != -1 || newListId != currentList.getId())) {
                        // The edited task was shown in this adapter, so moveTask takes it out
                        // here; an added task is only broadcast.
                        taskAdapter.moveTask(newListId, newListType);
                        taskChanged = true;
                        if (newListId != currentList.getId()) {
                            final ListInfo newList = listRepository.findById(newListId);
                            if (newList != null) {
                                final Activity activity = TaskListActivity.this;
                                Snackbar.make(((FloatingActionButton) findViewById(R.id.task_add_button)),
                                           String.format(getResources()
                                                                 .getString(R.string.tasklist_task_moved),
                                                         newList.getTitle()),
                                           Snackbar.LENGTH_LONG).setAction(getResources()
                                                                           .getString(R.string.str_view),
                                                                   new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                Intent intent = new Intent(activity,
                                                                           TaskListActivity.class);
                                                intent.putExtra("com.lanvovik.ike.listid",
                                                                newListId);
                                                intent.putExtra("com.lanvovik.ike.tasktype",
                                                                newListType);
                                                intent.putExtra("com.lanvovik.ike.viewid",
                                                                editedTaskId);
                                                intent.setFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
                                                startActivity(intent);
                                            }
                                        }).show();
                            }
                        } else {
                            String movedListTitle = quadrantTitle(newListType);
                            final Activity activity = TaskListActivity.this;
                            Snackbar.make(((FloatingActionButton) findViewById(R.id.task_add_button)),
                                       String.format(getResources()
                                                             .getString(R.string.tasklist_task_moved),
                                                     movedListTitle),
                                       Snackbar.LENGTH_LONG).setAction(getResources()
                                                                       .getString(R.string.str_view),
                                                               new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            Intent intent = new Intent(activity,
                                                                       TaskListActivity.class);
                                            intent.putExtra("com.lanvovik.ike.listid",
                                                            listId);
                                            intent.putExtra("com.lanvovik.ike.tasktype",
                                                            newListType);
                                            intent.putExtra("com.lanvovik.ike.viewid",
                                                            editedTaskId);
                                            intent.setFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
                                            startActivity(intent);
                                        }
                                    }).show();
                        }
                    } else {
                        // An edit that stays in this quadrant reloads the tasks, passing the
                        // NOTIFICATION_UPDATED extra on to reloadTasks.
                        if (!taskAdapter.isLastSelected()) {
                            itemAnimator.setSkipDelay(true);
                        }
                        boolean updateNotification =
                                data.getBooleanExtra("NOTIFICATION_UPDATED", false);
                        taskAdapter.reloadTasks(updateNotification);
                        taskChanged = true;
                    }
                } else {
                    // A cancelled or failed edit still reloads the tasks, with the notification
                    // flag false.
                    taskAdapter.reloadTasks(false);
                }
                break;
            case 2:
                // Google sign-in result
                com.google.android.gms.auth.api.signin.GoogleSignInResult result =
                        com.google.android.gms.auth.api.Auth.GoogleSignInApi.getSignInResultFromIntent(data);
                handleSignInResult(result);
                break;
            default:
        }
    }

    /**
     * Back first hides the onboarding. With the panel expanded it only closes the panel, so a
     * second press is needed to leave. Leaving starts MainActivity with CLEAR_TOP, which finishes
     * activities above an existing MainActivity in the task, and finishes this screen.
     */
    @Override
    public void onBackPressed() {
        onboardView.setVisibility(View.INVISIBLE);
        if (bottomSheet.isExpanded()) {
            bottomSheet.dismiss();
        } else {
            Intent intent = new Intent(this, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        listRepository = new ListRepository(this);

        // The receiver is registered before the list is loaded; both actions feed fields that
        // onStart and onResume drain, and onDestroy unregisters it.
        IntentFilter receiverFilter = new IntentFilter();
        receiverFilter.addAction("com.lanvovik.ike.broadcast.TASKLIST_UPDATE");
        receiverFilter.addAction("com.lanvovik.ike.broadcast.TASK_COMPLETED");
        registerReceiver(updateReceiver, receiverFilter);

        preferences = new PreferenceStore(this);
        geofenceManager = new GeofenceManager();
        geofenceManager.initialize(this, this);

        gestureDetector = new GestureDetector(this, new TapGestureListener());

        Intent intent = getIntent();
        // The intent must name an existing list: the id is stored as the last opened list, and
        // currentList is dereferenced without a null check.
        listId = intent.getLongExtra("com.lanvovik.ike.listid", -1);
        preferences.setLastOpenedListId(listId);

        currentList = listRepository.findById(listId);

        themeProvider = new ThemeManager(this, currentList.getTheme(), preferences);

        // Only quadrant types 0 to 3 set a title and colours; any other value leaves the title
        // empty and both colours at 0.
        quadrantType = intent.getIntExtra("com.lanvovik.ike.tasktype", -1);
        Boolean addNew = intent.getBooleanExtra("com.lanvovik.ike.addnew", false);

        String currentTitle = "";
        final QuadrantColors quadrantColors = themeProvider.getSelected();
        switch (quadrantType) {
            case 0:
                currentTitle = currentList.getQuadrantUlTitle() != null && currentList
                        .getQuadrantUlTitle().length() > 0 ? currentList.getQuadrantUlTitle() : getResources()
                                                                   .getString(R.string.quadrant_focus);
                primaryColor = quadrantColors.getUpperLeftColor();
                ringColor = quadrantColors.getUpperLeftAccent();
                break;
            case 1:
                currentTitle = currentList.getQuadrantUrTitle() != null && currentList
                        .getQuadrantUrTitle().length() > 0 ? currentList.getQuadrantUrTitle() : getResources()
                                                                   .getString(R.string.quadrant_goals);
                primaryColor = quadrantColors.getUpperRightColor();
                ringColor = quadrantColors.getUpperRightAccent();
                break;
            case 2:
                currentTitle = currentList.getQuadrantLlTitle() != null && currentList
                        .getQuadrantLlTitle().length() > 0 ? currentList.getQuadrantLlTitle() : getResources()
                                                                   .getString(R.string.quadrant_busywork);
                primaryColor = quadrantColors.getLowerLeftColor();
                ringColor = quadrantColors.getLowerLeftAccent();
                break;
            case 3:
                currentTitle = currentList.getQuadrantLrTitle() != null && currentList
                        .getQuadrantLrTitle().length() > 0 ? currentList.getQuadrantLrTitle() : getResources()
                                                                   .getString(R.string.quadrant_backburner);
                primaryColor = quadrantColors.getLowerRightColor();
                ringColor = quadrantColors.getLowerRightAccent();
                break;
        }

        // Final copies of the colours for use inside the anonymous classes below.
        final int color = primaryColor;
        final int darkerColor = ringColor;
        setContentView(R.layout.activity_task_list);

        TaskDatabase taskDatabase = new TaskDatabase(getBaseContext());
        // The title is uppercased and gets one font span across its whole length; the same span
        // text goes to both the toolbar and the collapsing toolbar.
        SpannableString spanTitle = new SpannableString(currentTitle.toUpperCase());
        CustomTypefaceSpan fontSpan =
                new CustomTypefaceSpan(getBaseContext(), "FuturaStd-Medium.otf");
        spanTitle.setSpan(fontSpan, 0, spanTitle.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        final View actionPanel = findViewById(R.id.task_action_panel);

        // Set up the toolbar.
        appBar = (AppBarLayout) findViewById(R.id.app_bar_layout);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(spanTitle);
        collapsingToolbar = (CollapsingToolbarLayout) findViewById(R.id.toolbar_layout);
        collapsingToolbar.setTitle(spanTitle);
        // The content scrim is the colour shown once the bar collapses; because it matches the
        // background and toolbar colour, the bar looks the same colour in every state.
        collapsingToolbar.setStatusBarScrimColor(Color.TRANSPARENT);
        collapsingToolbar.setContentScrimColor(color);
        collapsingToolbar.setBackgroundColor(color);
        toolbar.setBackgroundColor(color);
        // Use the toolbar as the action bar
        setSupportActionBar(toolbar);

        android.support.v7.app.ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        onboardView = findViewById(R.id.tasklist_onboard);
        overlayView = (OnboardOverlayView) findViewById(R.id.circle_overlay);
        onboardText = findViewById(R.id.text_onboard);
        completedCountView = (TextView) findViewById(R.id.header_completed);
        dueTodayCountView = (TextView) findViewById(R.id.header_due_today);
        overdueCountView = (TextView) findViewById(R.id.header_overdue);

        progressBar = (RadialRoundProgressBar) findViewById(R.id.toolbar_progress_bar);
        progressBar.setRingColor(darkerColor);

        // Create FAB listener
        FloatingActionButton addButton = (FloatingActionButton) findViewById(R.id.task_add_button);
        // The add button takes the quadrant colour and starts an add with request code 0. The
        // quadrant type and edit flag are sent as strings, together with the adapter's toolbar
        // height and the list id, and the onboarding is hidden first.
        addButton.setBackgroundTintList(ColorStateList.valueOf(color));
        addButton.setOnClickListener(new View.OnClickListener() { // fab click listener

            @Override
            public void onClick(View view) {
                onboardView.setVisibility(View.INVISIBLE);
                Intent intent = new Intent(TaskListActivity.this, NewTaskActivity.class);
                String isEdit = String.valueOf(false);
                intent.putExtra("com.lanvovik.ike.tasktype",
                                String.valueOf(quadrantType));
                intent.putExtra("com.lanvovik.ike.edit", isEdit);
                intent.putExtra("com.lanvovik.ike.tasklocation",
                                taskAdapter.getToolbarHeight());
                intent.putExtra("com.lanvovik.ike.listid", currentList.getId());
                startActivityForResult(intent, 0);
            }

        });

        // Setup undo button
        undoButton = (UndoFloatingActionButton) findViewById(R.id.task_undo_button);
        // The undo button is tinted from the theme and starts hidden; as its HideListener this
        // activity clears the adapter's undo stack in onHidden.
        undoButton.setBackgroundTintList(ColorStateList.valueOf(quadrantColors.getUndoButtonColor()));
        undoButton.setVisibility(View.INVISIBLE);
        undoButton.setListener(this);

        // Set up the RecyclerView
        View emptyView = findViewById(android.R.id.empty);
        recyclerView = (TaskListRecyclerView) findViewById(R.id.task_list_view);
        // The touch listener adds row taps and swipes; its setScrollEnabled casts require this
        // view to be a TaskListRecyclerView.
        recyclerView.addOnItemTouchListener(new RecyclerTouchListener());
        recyclerView.setEmptyView(emptyView);
        recyclerView.addItemDecoration(new DividerItemDecoration(getApplicationContext(),
                                                              LinearLayoutManager.VERTICAL));

        ScrollToggleLayoutManager layoutManager = new ScrollToggleLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // This activity is passed to the adapter, and it implements TaskListListener, whose
        // callbacks include the header counts and completion percent above.
        taskAdapter = new TaskListAdapter(taskDatabase, quadrantType, listId, this);
        recyclerView.setAdapter(taskAdapter);

        itemAnimator = new TaskListItemAnimator();
        recyclerView.setItemAnimator(itemAnimator);

        // Drag handling comes from an ItemTouchHelper driven by TaskTouchCallback over the same
        // adapter.
        TaskTouchCallback dragCallback = new TaskTouchCallback(taskAdapter);
        android.support.v7.widget.helper.ItemTouchHelper dragHelper = new android.support.v7.widget.helper.ItemTouchHelper(dragCallback);
        dragHelper.attachToRecyclerView(recyclerView);

        // Set up the texture view
        textureView = (TextureView) findViewById(R.id.texView);
        // The TextureView is not opaque, so rows beneath show through what the renderer draws. The
        // renderer is handed to the adapter, and onPause and onResume reach it through
        // getTextureRenderer.
        textureView.setOpaque(false);
        TextureRenderer renderer = new TextureRenderer(textureView);
        textureView.setSurfaceTextureListener(renderer);
        taskAdapter.setTextureRenderer(renderer);

        disableClipping(textureView);

        RelativeLayout toolbarLayout = (RelativeLayout) findViewById(R.id.toolbarLayout);

        // Make room for the translucent status bar
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            DeviceUtils.setStatusBarColor(TaskListActivity.this, null, android.R.color.transparent);
            CollapsingToolbarLayout.LayoutParams params =
                    (CollapsingToolbarLayout.LayoutParams) toolbarLayout.getLayoutParams();
            params.bottomMargin = DeviceUtils.getStatusBarHeight(this);
            toolbarLayout.setLayoutParams(params);
        }

        // Set up bottom sheet
        bottomSheet = new TaskPanel(this, this, findViewById(R.id.bottom_sheet),
                                  findViewById(R.id.background_overlay), actionPanel, primaryColor,
                                  ringColor);
        // The addnew extra opens the add screen at once, with the same extras and request code as
        // the add button.
        if (addNew) {
            // Open new task
            Intent newTaskIntent = new Intent(TaskListActivity.this, NewTaskActivity.class);
            String newTaskEdit = String.valueOf(false);
            newTaskIntent.putExtra("com.lanvovik.ike.tasktype",
                                   String.valueOf(quadrantType));
            newTaskIntent.putExtra("com.lanvovik.ike.edit", newTaskEdit);
            newTaskIntent.putExtra("com.lanvovik.ike.tasklocation",
                                   taskAdapter.getToolbarHeight());
            newTaskIntent.putExtra("com.lanvovik.ike.listid", currentList.getId());
            startActivityForResult(newTaskIntent, 0);
        }

        // Set up overlay
        overlayView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                fadeOutOnboard(onboardView, onboardText, overlayView, AppDefaults.onboardFadeOutDuration);
                return !((Math.abs(event.getRawX() - onboardX) <= onboardRadius) && Math
                        .abs(event.getRawY() - onboardY) <= onboardRadius);
            }
        });

        // Open task details
        long viewId = intent.getLongExtra("com.lanvovik.ike.viewid", -1);
        boolean fromNotification =
                intent.getBooleanExtra("com.lanvovik.ike.viewid.fromnotification", false);
        // A viewid opens that task's details, along with the notification flag and alarm id. Both
        // extras are reset on the intent so a later read of getIntent() does not open the task
        // again.
        if (viewId != -1) {
            intent.putExtra("com.lanvovik.ike.viewid.fromnotification", false);
            intent.putExtra("com.lanvovik.ike.viewid", -1);
            int alarmId = intent.getIntExtra("com.lanvovik.ike.viewid.alarmid", -1);
            taskAdapter.openTaskDetail(viewId, fromNotification, alarmId);
        }

        // Start animation
        if (preferences.isAnimationsEnabled()) {
            boolean isFromActivitySwipe =
                    intent.getBooleanExtra("com.lanvovik.ike.tasklist.disableanimation", false);
            if (!addNew && (viewId == -1) && !isFromActivitySwipe) {
                overridePendingTransition(0, 0);

                final TimeInterpolator decelerator = new AccelerateDecelerateInterpolator();
                toolbarLayout.setAlpha(0.0f);
                toolbarLayout.animate().alpha(1.0f).setDuration(ANIMATION_DURATION).setInterpolator(decelerator);

                toolbar.setAlpha(0.0f);
                toolbar.animate().alpha(1.0f).setDuration(ANIMATION_DURATION).setInterpolator(decelerator);

                addButton.setAlpha(0.0f);
                addButton.animate().alpha(1.0f).setDuration(ANIMATION_DURATION).setInterpolator(decelerator);

                emptyView.setAlpha(0.0f);
                emptyView.animate().alpha(1.0f).setDuration(ANIMATION_DURATION).setInterpolator(decelerator);

                // Row holders exist only after layout, so the row animation runs from a layout
                // listener that removes itself after the first call.
                if (taskAdapter.getItemCount() > 0) {
                    recyclerView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                        @Override
                        public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                                          int oldLeft, int oldTop, int oldRight, int oldBottom) {
                            LinearLayoutManager layoutManager =
                                    (LinearLayoutManager) recyclerView.getLayoutManager();
                            int firstPos = layoutManager.findFirstVisibleItemPosition();
                            int lastPos = layoutManager.findLastVisibleItemPosition();

                            // Each visible row at position i starts behind a window-coloured cover
                            // that fades out while the row slides up from half a row height. Both
                            // start after 0.1 × duration × i, so with duration D the row at i = 3
                            // begins at 0.3 D.
                            for (int i = firstPos; i <= lastPos; i++) {
                                final TaskListAdapter.TaskViewHolder holder =
                                        (TaskListAdapter.TaskViewHolder) recyclerView.findViewHolderForLayoutPosition(i);
                                holder.coverView.setBackgroundColor(android.support.v4.content.ContextCompat
                                                                    .getColor(getBaseContext(),
                                                                       R.color.windowBackground));
                                holder.coverView.setAlpha(1.0f);
                                holder.coverView.setVisibility(View.VISIBLE);

                                holder.coverView.animate().alpha(0.0f)
                                        .setDuration(ANIMATION_DURATION)
                                        .setInterpolator(decelerator)
                                        .setStartDelay((long) (ANIMATION_DURATION * 0.1f * (i)));

                                // Set starting y position
                                holder.itemView.setTranslationY(getResources().getDimensionPixelSize(
                                        R.dimen.tasklist_row_height) * 0.5f);
                                holder.itemView.animate()
                                        .translationY(0)
                                        .setDuration(ANIMATION_DURATION)
                                        .setInterpolator(decelerator)
                                        .setStartDelay((long) (ANIMATION_DURATION * 0.1f * (i)))
                                        .setListener(new Animator.AnimatorListener() {

                                            // View property animators keep their start delay for
                                            // later animate() calls, so once a run ends or is
                                            // cancelled the delays are set to zero and the
                                            // listener is removed, keeping later row animations
                                            // from inheriting the stagger.
                                            private void clearStartDelays(Animator animation) {
                                                animation.setStartDelay(0);
                                                holder.itemView.animate().setStartDelay(0);
                                                holder.coverView.animate().setStartDelay(0);
                                                animation.removeListener(this);
                                            }

                                            @Override
                                            public void onAnimationStart(Animator animation) {
                                            }

                                            @Override
                                            public void onAnimationEnd(Animator animation) {
                                                clearStartDelays(animation);
                                            }

                                            @Override
                                            public void onAnimationCancel(Animator animation) {
                                                clearStartDelays(animation);
                                            }

                                            @Override
                                            public void onAnimationRepeat(Animator animation) {

                                            }
                                        });
                            }
                            recyclerView.removeOnLayoutChangeListener(this);
                        }
                    });
                }
            }
        }
    }

    /**
     * Inflates the menu and hides the debug and mock-location items when the menu contains them.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_task_list, menu);
        MenuItem debugItem = menu.findItem(R.id.task_list_menu_debug);
        if (debugItem != null) {
            debugItem.setVisible(false);
        }
        MenuItem mockLocationItem = menu.findItem(R.id.task_list_menu_mock_location);
        if (mockLocationItem != null) {
            mockLocationItem.setVisible(false);
        }
        MenuItem mockLhLocationItem = menu.findItem(R.id.task_list_menu_mock_location_lh);
        if (mockLhLocationItem != null) {
            mockLhLocationItem.setVisible(false);
        }
        return true;
    }

    /**
     * Releases what onCreate set up: resets the geofence manager, hides the panel, unregisters the
     * receiver and clears the pending undo state.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        geofenceManager.reset();

        if (bottomSheet != null) {
            bottomSheet.hide();
        }

        unregisterReceiver(updateReceiver);
        taskAdapter.clearUndoStack();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.sort_alpha:
                taskAdapter.sortTasks(0);
                break;
            case R.id.sort_date_due:
                taskAdapter.sortTasks(1);
                break;
            case R.id.sort_date_created:
                taskAdapter.sortTasks(2);
                break;
            case R.id.task_list_menu_reset_completed:
                taskAdapter.uncompleteAll();
                break;
            case R.id.task_list_menu_clear_completed:
                showRemoveCompletedDialog();
                break;
            case R.id.task_list_menu_clear_all:
                showClearAllDialog();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The renderer is paused here and resumed in onResume, so it runs only while the activity is
     * in the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        taskAdapter.getTextureRenderer().pause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        taskAdapter.getTextureRenderer().resume();
        // These are completions that arrived while paused but not stopped, because onStart has
        // already reloaded for and cleared any that came while stopped. Each is applied on its
        // own, and an expanded panel is then closed.
        for (int i = 0; i < completedTaskIds.size(); i++) {
            taskAdapter.completeTaskById(completedTaskIds.get(i));
        }
        if (completedTaskIds.size() > 0 && bottomSheet.isExpanded()) {
            bottomSheet.dismiss();
        }
        completedTaskIds.clear();

        // A change made to this list and quadrant by another screen causes one full reload here.
        if (listUpdated) {
            taskAdapter.reload();
            listUpdated = false;
        }
    }

    /**
     * Completions broadcast while the activity was stopped lead to one full reload instead of
     * per-task updates, and an expanded panel is closed first.
     */
    @Override
    protected void onStart() {
        super.onStart();

        if (completedTaskIds.size() > 0) {
            if (bottomSheet.isExpanded()) {
                bottomSheet.dismiss();
            }
            taskAdapter.reload();
        }
        completedTaskIds.clear();

        String signInId = preferences.getGoogleSignInId();

        // Sign-in is refreshed only when an account id is stored. The client asks for email, is
        // built once with this activity as its callbacks, reconnects on every start and
        // disconnects in onStop; onConnected receives the result.
        if (signInId != null && signInId.length() > 0) {
            if (apiClient == null) {
                GoogleSignInOptions gso = new GoogleSignInOptions
                        .Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                        .requestEmail()
                        .build();
                apiClient = new GoogleApiClient.Builder(this)
                        .addConnectionCallbacks(this)
                        .addOnConnectionFailedListener(this)
                        .addApi(com.google.android.gms.auth.api.Auth.GOOGLE_SIGN_IN_API, gso)
                        .build();
            }
            apiClient.connect(2);
        }
    }

    @Override
    protected void onStop() {
        // Undoes onStart's connections. A pending finish closes an expanded panel once, and then
        // the queued list updates are broadcast.
        super.onStop();
        geofenceManager.disconnect();
        if (apiClient != null) {
            apiClient.disconnect();
        }

        if (pendingFinish) {
            if (bottomSheet.isExpanded()) {
                bottomSheet.dismiss();
            }
            pendingFinish = false;
        }
        // Each queued list and quadrant becomes a TASKLIST_UPDATE broadcast with task id -1 and
        // this class's name, which this class's receiver skips. Removing through the iterator
        // empties the map during the walk without a ConcurrentModificationException.
        if (pendingUpdates != null) {
            Iterator<Map.Entry<Long, List<Integer>>> itr =
                    pendingUpdates.entrySet().iterator();
            while (itr.hasNext()) {
                Map.Entry<Long, List<Integer>> entry = itr.next();
                Long key = entry.getKey();
                List<Integer> list = entry.getValue();
                if (list != null) {
                    for (int i = 0; i < list.size(); i++) {
                        Integer thisNum = list.get(i);
                        TaskReminders.sendTaskListUpdate(this,
                                                         TaskListActivity.class.getName(), -1L,
                                                         key.longValue(), thisNum.intValue(),
                                                         "com.lanvovik.ike.broadcast.TASKLIST_UPDATE");
                    }
                }
                itr.remove();
            }
        }
    }

    /**
     * The onboarding spotlight shows once: the first time the window gains focus with exactly one
     * task and the onboard flag unset. The flag is saved even when the first row's holder is not
     * found, so it is not tried again.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // Show onboard message.
        if (hasFocus) {
            boolean isOnboardTasklist = preferences.isOnboardTasklist();
            if (isOnboardTasklist || taskAdapter.getTaskCount() != 1) {
                return;
            }
            final TaskListAdapter.TaskViewHolder vh =
                    (TaskListAdapter.TaskViewHolder) recyclerView.findViewHolderForAdapterPosition(0);
            if (vh != null) {
                // The spotlight is centred vertically on the first row, just below the app bar, at
                // a fixed x offset from the dimension resources.
                int height = vh.itemView.getHeight();
                onboardX = getResources().getDimensionPixelSize(R.dimen.onboard_tasklist_swipe_offset_x);
                onboardY = appBar.getHeight() + (height / 2);
                onboardRadius = getResources().getDimensionPixelSize(R.dimen.onboard_radius);
                float revealRadius = recyclerView.getWidth() * 0.6f;
                int mainOffset = getResources().getDimensionPixelSize(R.dimen.onboard_main_offset_x);
                // Offset along the 45 degree diagonal
                float innerOffset = 0.7071065f * (revealRadius - mainOffset);
                // With a 1000 px wide list the reveal radius is 600; with a main offset of 100 the
                // inner point sits about 353.6 px right of and below the spotlight centre.
                float innerX = onboardX + innerOffset;
                float innerY = onboardY + innerOffset;
                overlayView.startReveal(onboardX, onboardY, innerX, innerY, (int) onboardRadius,
                                        (int) revealRadius, AppDefaults.onboardRevealDuration,
                                        AppDefaults.onboardRevealDelay);

                onboardView.setVisibility(View.VISIBLE);

                fadeInView(onboardText);

                RelativeLayout.LayoutParams params =
                        (RelativeLayout.LayoutParams) onboardText.getLayoutParams();
                // The text goes under the spotlight: its left edge at onboardX and its top at
                // onboardY plus the radius plus the text padding.
                int topMargin = (int) onboardY + (int) onboardRadius +
                                getResources().getDimensionPixelSize(R.dimen.onboard_text_padding);
                params.setMargins((int) onboardX, topMargin, params.rightMargin,
                                  params.bottomMargin);
                onboardText.setLayoutParams(params);
            }
            preferences.setOnboardTasklist(true);
        }
    }

}
