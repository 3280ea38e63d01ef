package com.lanvovik.ike.tasklist;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;

import com.lanvovik.ike.LaunchActivity;
import com.lanvovik.ike.MainActivity;
import com.lanvovik.ike.R;
import com.lanvovik.ike.billing.PreferenceStore;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTextureView;

import java.time.Duration;

/**
 * Test support for the task rows and the task panel: the quadrant screen opened as MainActivity's
 * upper-left tile opens it, touches on its rows, and frames of the row effects drawn by the app's
 * TextureRenderer.
 */
public class TaskItemScreen {

    /**
     * Robolectric gives a TextureView no surface, so the tests draw each frame on a bitmap instead,
     * about one frame time apart, as the device's compositor would pace them.
     */
    @Implements(TextureView.class)
    public static class BitmapTextureView extends ShadowTextureView {
        @Implementation
        protected Canvas lockCanvas(Rect dirty) {
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            return new Canvas(Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888));
        }

        @Implementation
        protected void unlockCanvasAndPost(Canvas canvas) {
        }
    }

    static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The list LaunchActivity seeds on the first run. */
    static long defaultList() {
        Robolectric.buildActivity(LaunchActivity.class).setup();
        return new PreferenceStore(app()).getDefaultListId();
    }

    static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Taps the upper-left tile of MainActivity and opens the screen it starts. */
    static TaskListActivity openFromTile() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.quadrant_ul).performClick();
        idle(2000);
        return open(shadowOf(main).getNextStartedActivity());
    }

    /** Opens the screen for this intent, and reports its effect surface as the system would. */
    static TaskListActivity open(Intent intent) {
        TaskListActivity activity = Robolectric.buildActivity(TaskListActivity.class, intent).setup().get();
        idle(1000);
        TextureView textureView = activity.findViewById(R.id.texView);
        textureView.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0),
                textureView.getWidth(), textureView.getHeight());
        return activity;
    }

    static TaskListAdapter.TaskViewHolder row(TaskListActivity activity, int position) {
        return (TaskListAdapter.TaskViewHolder) activity.getRecyclerView().findViewHolderForAdapterPosition(position);
    }

    /** Moves a finger across a row, from its middle by each of the given x offsets, then lifts it. */
    static void drag(TaskListActivity activity, int position, int... offsets) {
        View list = activity.getRecyclerView();
        View child = row(activity, position).itemView;
        float x = list.getWidth() / 2f;
        float y = child.getTop() + child.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        long time = down;
        list.dispatchTouchEvent(MotionEvent.obtain(down, time, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int offset : offsets) {
            time += 16;
            list.dispatchTouchEvent(MotionEvent.obtain(down, time, MotionEvent.ACTION_MOVE, x + offset, y, 0));
        }
        int last = offsets.length > 0 ? offsets[offsets.length - 1] : 0;
        list.dispatchTouchEvent(MotionEvent.obtain(down, time + 16, MotionEvent.ACTION_UP, x + last, y, 0));
    }

    /** Taps a row, which opens the task panel. */
    static void tap(TaskListActivity activity, int position) {
        drag(activity, position);
        idle(500);
    }

    /** Taps the list at this point, in the list's coordinates. */
    static void tapAt(TaskListActivity activity, float x, float y) {
        View list = activity.getRecyclerView();
        long down = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(down, down + 16, MotionEvent.ACTION_UP, x, y, 0));
        idle(500);
    }

    /** Taps the list at the middle of this view of one of its rows. */
    static void tapOn(TaskListActivity activity, View view) {
        int[] at = new int[2];
        int[] list = new int[2];
        view.getLocationInWindow(at);
        activity.getRecyclerView().getLocationInWindow(list);
        tapAt(activity, at[0] - list[0] + view.getWidth() / 2f, at[1] - list[1] + view.getHeight() / 2f);
    }

    /** Lets the row effects run to their end, with the work they hand to the UI and background threads. */
    static void runEffects(TaskListActivity activity) throws InterruptedException {
        TaskListAdapter adapter = (TaskListAdapter) activity.getRecyclerView().getAdapter();
        for (int i = 0; i < 400 && adapter.getTextureRenderer().hasPending(); i++) {
            idle(16);
            Thread.sleep(2);
        }
        for (int i = 0; i < 20; i++) {
            idle(100);
            Thread.sleep(10);
        }
    }
}
