/*
 * Drives the task list's RecyclerView item animations in two phases: the animate* callbacks record
 * each request in a pending list, pre-positioning views where needed, and runPendingAnimations()
 * drains those lists into batches. Removals and additions are reported started and finished at
 * once; moves animate each view's Y translation back to zero, and changes swap old and new views
 * through zero-length animations. Moves and changes wait out the remove duration when removals
 * were queued, and additions also wait for the longer of move or change. Every pending, batched
 * and running list feeds isRunning(), and endAnimation/endAnimations dispatch finish callbacks for
 * whatever they pull out.
 */
package com.lanvovik.ike.tasklist;

import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPropertyAnimatorCompat;
import android.support.v4.view.ViewPropertyAnimatorListener;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.view.View;
import android.view.animation.LinearInterpolator;

import java.util.ArrayList;
import java.util.List;

public class TaskListItemAnimator extends SimpleItemAnimator{

    private static final String TAG = TaskListItemAnimator.class.getName();

    /**
     * Requests queued since the last runPendingAnimations(); runPendingAnimations() drains them.
     */
    private final ArrayList<RecyclerView.ViewHolder> pendingRemovals = new ArrayList<>();
    private final ArrayList<RecyclerView.ViewHolder> pendingAdditions = new ArrayList<>();
    private final ArrayList<MoveInfo> pendingMoves = new ArrayList<>();
    private final ArrayList<ChangeInfo> pendingChanges = new ArrayList<>();

    /**
     * Batches that runPendingAnimations() has taken but not yet started, kept so endAnimation(holder) and endAnimations() can still find and
     * end them.
     */
    private final ArrayList<ArrayList<RecyclerView.ViewHolder>> additionsList = new ArrayList<>();
    private final ArrayList<ArrayList<MoveInfo>> movesList = new ArrayList<>();
    private final ArrayList<ArrayList<ChangeInfo>> changesList = new ArrayList<>();

    /**
     * Holders whose view animation is under way; isRunning() counts them and endAnimations()
     * cancels their animators.
     */
    private final ArrayList<RecyclerView.ViewHolder> addAnimations = new ArrayList<>();
    private final ArrayList<RecyclerView.ViewHolder> moveAnimations = new ArrayList<>();
    private final ArrayList<RecyclerView.ViewHolder> removeAnimations = new ArrayList<>();
    private final ArrayList<RecyclerView.ViewHolder> changeAnimations = new ArrayList<>();

    /**
     * When set, moves run with duration 0 instead of getMoveDuration(). It clears itself once the last running
     * move finishes.
     */
    private boolean skipDelay = false;

    /**
     * Durations are in milliseconds; the remove, move and change values also set the delays
     * runPendingAnimations() posts between phases, e.g. removals plus moves delay additions by 500
     * + 250 = 750 ms.
     */
    TaskListItemAnimator() {

        setAddDuration(500);
        setChangeDuration(500);
        setMoveDuration(250);
        setRemoveDuration(500);
    }

    @Override
    public boolean animateRemove(RecyclerView.ViewHolder holder) {

        // Ending any earlier animation first keeps the holder out of two queues at once; returning
        // true asks RecyclerView to call runPendingAnimations().
        endAnimation(holder);
        pendingRemovals.add(holder);
        return true;
    }

    @Override
    public boolean animateMove(RecyclerView.ViewHolder holder, int fromX, int fromY, int toX, int toY) {

        final View view = holder.itemView;

        // Adding the current translation makes the start point where the view is drawn, not where
        // it is laid out, and the compound assignment truncates the float to int; laid out at
        // fromY 100 with translationY -40 gives fromY 60. The read happens before endAnimation(),
        // which may reset translationY to zero.
        fromX += ViewCompat.getTranslationX(holder.itemView);
        fromY += ViewCompat.getTranslationY(holder.itemView);
        endAnimation(holder);

        int deltaX = toX - fromX;
        int deltaY = toY - fromY;

        if (deltaX == 0 && deltaY == 0) {

            dispatchMoveFinished(holder);
            return false;
        }

        // Only Y is pre-shifted: the view is pushed back to its old position, e.g. fromY 60 and
        // toY 200 give translationY -140, which animateMoveImpl() later animates to 0. An X-only
        // move is still queued but shows no motion.
        if (deltaY != 0) {

            ViewCompat.setTranslationY(view, -deltaY);
        }

        pendingMoves.add(new MoveInfo(holder, fromX, fromY, toX, toY));

        return true;
    }

    @Override
    public boolean animateAdd(RecyclerView.ViewHolder holder) {

        // Every holder added must be a TaskListAdapter.TaskViewHolder; any other type throws
        // ClassCastException here.
        TaskListAdapter.TaskViewHolder vh = (TaskListAdapter.TaskViewHolder) holder;

        endAnimation(holder);
        // New items start shifted sideways by the holder's swipe width
        holder.itemView.setTranslationX(vh.getSwipeWidth());
        pendingAdditions.add(holder);
        return true;
    }

    @Override
    public boolean animateChange(RecyclerView.ViewHolder oldHolder, RecyclerView.ViewHolder newHolder, int fromX, int fromY, int toX, int toY) {

        // Read before endAnimation(), which can zero the translation, and restored right after so
        // the old view stays where it is drawn.
        final float prevTranslationY = ViewCompat.getTranslationY(oldHolder.itemView);
        endAnimation(oldHolder);

        // The new view's offset counts from the old view's drawn position: fromY 100, toY 300 and
        // translationY 20 give deltaY 180, so the new view starts at translationY -180, drawn at
        // 120.
        final int deltaY = (int) (toY - fromY - prevTranslationY);

        ViewCompat.setTranslationY(oldHolder.itemView, prevTranslationY);
        ViewCompat.setAlpha(oldHolder.itemView, 0f);

        if (newHolder != null && newHolder.itemView != null) {

            endAnimation(newHolder);
            ViewCompat.setTranslationY(newHolder.itemView, -deltaY);
            ViewCompat.setAlpha(newHolder.itemView, 1f);
            newHolder.itemView.setVisibility(View.VISIBLE);
        }

        pendingChanges.add(new ChangeInfo(oldHolder, newHolder, fromX, fromY, toX, toY));
        return true;
    }

    @Override
    public void runPendingAnimations() {

        // Emptiness is captured up front because each list is cleared as it is drained, while the
        // delay choices below still depend on what was queued.
        final boolean removalsPending = !pendingRemovals.isEmpty();
        final boolean movesPending = !pendingMoves.isEmpty();
        final boolean changesPending = !pendingChanges.isEmpty();
        final boolean additionsPending = !pendingAdditions.isEmpty();

        if (removalsPending || movesPending || additionsPending || changesPending) {

            for (RecyclerView.ViewHolder holder : pendingRemovals) {

                runRemoveAnimation(holder);
            }

            pendingRemovals.clear();

            if (movesPending) {

                // Copies the batch so new requests can queue meanwhile. It is registered in
                // movesList so it stays visible to isRunning() and to cancellation.
                final ArrayList<MoveInfo> moveList = new ArrayList<>();
                moveList.addAll(pendingMoves);
                movesList.add(moveList);
                pendingMoves.clear();

                // The runnable iterates the shared moveList, so a holder that endAnimation() drops
                // from it before a delayed run is skipped.
                Runnable mover = new Runnable() {

                    @Override
                    public void run() {

                        for (MoveInfo moveInfo : moveList) {

                            animateMoveImpl(moveInfo.holder, moveInfo.fromY, moveInfo.toY);
                        }

                        moveList.clear();
                        // The finished batch is dropped so isRunning() stops counting it.
                        movesList.remove(moveList);
                    }
                };

                // With removals in this pass the batch is posted on the first moved view to start
                // after getRemoveDuration() (500 ms as constructed); otherwise it starts
                // immediately. The list can't be empty here because movesPending was true.
                if (removalsPending) {

                    View view = moveList.get(0).holder.itemView;
                    ViewCompat.postOnAnimationDelayed(view, mover, getRemoveDuration());

                } else {

                    mover.run();
                }
            }

            // Changes follow the same copy, register and delay scheme as moves, posting on the
            // first entry's old view.
            if (changesPending) {

                final ArrayList<ChangeInfo> changeList = new ArrayList<>();
                changeList.addAll(pendingChanges);
                changesList.add(changeList);
                pendingChanges.clear();

                Runnable changer = new Runnable() {

                    @Override
                    public void run() {

                        for (ChangeInfo change : changeList) {

                            animateChangeImpl(change);
                        }

                        changeList.clear();
                        changesList.remove(changeList);
                    }
                };

                if (removalsPending) {

                    RecyclerView.ViewHolder holder = changeList.get(0).oldHolder;
                    ViewCompat.postOnAnimationDelayed(holder.itemView, changer, getRemoveDuration());

                } else {

                    changer.run();
                }
            }

            if (additionsPending) {

                final ArrayList<RecyclerView.ViewHolder> addList = new ArrayList<>();
                addList.addAll(pendingAdditions);
                additionsList.add(addList);
                pendingAdditions.clear();

                Runnable adder = new Runnable() {

                    @Override
                    public void run() {

                        for (RecyclerView.ViewHolder holder : addList) {

                            runAddAnimation(holder);
                        }

                        addList.clear();
                        additionsList.remove(addList);
                    }
                };

                // Additions wait for every other phase: removal time plus the longer of move and
                // change time. With removals, moves and changes all queued that is 500 + max(250,
                // 500) = 1000 ms; with moves alone it is 250 ms.
                if (removalsPending || movesPending || changesPending) {

                    long removeDuration = removalsPending ? getRemoveDuration() : 0;
                    long moveDuration = movesPending ? getMoveDuration() : 0;
                    long changeDuration = changesPending ? getChangeDuration() : 0;
                    long totalDelay = removeDuration + Math.max(moveDuration, changeDuration);
                    View view = addList.get(0).itemView;
                    ViewCompat.postOnAnimationDelayed(view, adder, totalDelay);

                } else {

                    adder.run();
                }
            }
        }
    }

    @Override
    public void endAnimation(RecyclerView.ViewHolder holder) {

        final View view = holder.itemView;
        // Cancelling the view's animator first stops any move or change running on it before the
        // queued and batched entries are cleared below.
        ViewCompat.animate(view).cancel();

        // Loops run from the end so removing an entry doesn't shift the ones still to visit. A
        // pending move already holds a pre-shifted translation, so it is reset to 0 before
        // finishing.
        for (int i = pendingMoves.size() - 1; i >= 0; i--) {

            MoveInfo moveInfo = pendingMoves.get(i);
            if (moveInfo.holder == holder) {

                ViewCompat.setTranslationY(view, 0f);
                dispatchMoveFinished(holder);
                pendingMoves.remove(moveInfo);
            }
        }
        removeChangeInfosFor(pendingChanges, holder);

        // Each entry pulled out of a queue gets its finish callback here, since nothing will run
        // it later.
        if (pendingRemovals.remove(holder)) {

            ViewCompat.setAlpha(view, 1f);
            dispatchRemoveFinished(holder);
        }

        if (pendingAdditions.remove(holder)) {

            ViewCompat.setAlpha(view, 1f);
            dispatchAddFinished(holder);
        }

        // Started batches are searched too; removing from the batch list itself also removes the
        // holder from the runnable still waiting to run it.
        for (int i = changesList.size() - 1; i >= 0; i--) {

            ArrayList<ChangeInfo> changes = changesList.get(i);
            removeChangeInfosFor(changes, holder);

            // Empty batches are dropped so isRunning() can become false.
            if (changes.isEmpty()) {

                changesList.remove(changes);
            }
        }

        for (int i = movesList.size() - 1; i >= 0; i--) {

            ArrayList<MoveInfo> moves = movesList.get(i);

            // Only the first matching entry in each batch is ended, after which the search moves
            // to the next batch.
            for (int j = moves.size() - 1; j >= 0; j--) {

                MoveInfo moveInfo = moves.get(j);

                if (moveInfo.holder == holder) {

                    ViewCompat.setTranslationY(view, 0f);
                    dispatchMoveFinished(holder);

                    moves.remove(j);
                    if (moves.isEmpty()) {

                        movesList.remove(moves);
                    }

                    break;
                }
            }
        }

        for (int i = additionsList.size() - 1; i >= 0; i--) {

            ArrayList<RecyclerView.ViewHolder> additions = additionsList.get(i);

            if (additions.remove(holder)) {

                ViewCompat.setAlpha(view, 1f);
                dispatchAddFinished(holder);

                if (additions.isEmpty()) {

                    additionsList.remove(additions);
                }
            }
        }

        // Drops the holder from the running lists so isRunning() no longer counts it, letting
        // dispatchIfDone() report the animator idle.
        if (removeAnimations.remove(holder)) { }

        if (addAnimations.remove(holder)) { }

        if (changeAnimations.remove(holder)) { }

        if (moveAnimations.remove(holder)) { }

        dispatchIfDone();
    }

    @Override
    public boolean isRunning() {

        // True while any request is queued, any batch is waiting or running, or any view animation
        // has not ended.
        return !pendingAdditions.isEmpty() ||
                !pendingChanges.isEmpty() ||
                !pendingMoves.isEmpty() ||
                !pendingRemovals.isEmpty() ||
                !removeAnimations.isEmpty() ||
                !addAnimations.isEmpty() ||
                !moveAnimations.isEmpty() ||
                !changeAnimations.isEmpty() ||
                !movesList.isEmpty() ||
                !additionsList.isEmpty() ||
                !changesList.isEmpty();
    }

    @Override
    public void endAnimations() {

        // Queued requests are ended first: moves reset to translationY 0, additions to full alpha,
        // and each gets its finish callback.
        for (int i = pendingMoves.size() - 1; i >= 0; i--) {

            MoveInfo moveInfo = pendingMoves.get(i);
            final View view = moveInfo.holder.itemView;
            ViewCompat.setTranslationY(view, 0f);
            dispatchMoveFinished(moveInfo.holder);
            pendingMoves.remove(i);
        }

        for (int i = pendingRemovals.size() - 1; i >= 0; i--) {

            dispatchRemoveFinished(pendingRemovals.get(i));
            pendingRemovals.remove(i);
        }

        for (int i = pendingAdditions.size() - 1; i >= 0; i--) {

            RecyclerView.ViewHolder item = pendingAdditions.get(i);
            final View view = item.itemView;
            ViewCompat.setAlpha(view, 1f);
            dispatchAddFinished(item);
            pendingAdditions.remove(i);
        }

        // endChangeAnimationIfNecessary() only clears the holder slots inside each entry, so the
        // list is emptied separately afterwards.
        for (int i = pendingChanges.size() - 1; i >= 0; i--) {

            ChangeInfo change = pendingChanges.get(i);
            endChangeAnimationIfNecessary(change);
        }

        pendingChanges.clear();

        // If nothing is left after the queues, the method returns here without a further finish
        // dispatch.
        if (!isRunning()) return;

        // Emptying each batch list also empties the list a posted runnable will iterate, so a
        // delayed batch that fires later starts nothing.
        for (int i = movesList.size() - 1; i >= 0; i--) {

            final ArrayList<MoveInfo> moves = movesList.get(i);

            for (int j = moves.size() - 1; j >= 0; j--) {

                MoveInfo moveInfo = moves.get(j);
                final View view = moveInfo.holder.itemView;
                ViewCompat.setTranslationY(view, 0f);
                dispatchMoveFinished(moveInfo.holder);
                moves.remove(j);
                if (moves.isEmpty()) {

                    movesList.remove(moves);
                }
            }
        }

        for (int i = additionsList.size() - 1; i >= 0; i--) {

            final ArrayList<RecyclerView.ViewHolder> additions = additionsList.get(i);

            for (int j = additions.size() - 1; j >= 0; j--) {

                RecyclerView.ViewHolder item = additions.get(j);
                final View view = item.itemView;
                ViewCompat.setAlpha(view, 1f);
                dispatchAddFinished(item);
                additions.remove(j);
                if (additions.isEmpty()) {

                    additionsList.remove(additions);
                }
            }
        }

        // Each change entry is ended through endChangeAnimationIfNecessary(), which nulls the
        // holder slots it ends; animateChangeImpl() skips a null old or new holder.
        for (int i = changesList.size() - 1; i >= 0; i--) {

            final ArrayList<ChangeInfo> changes = changesList.get(i);

            for (int j = changes.size() - 1; j >= 0; j--) {

                ChangeInfo change = changes.get(j);
                endChangeAnimationIfNecessary(change);
                if (changes.isEmpty()) {

                    changesList.remove(changes);
                }
            }
        }

        // Views already animating are cancelled last; the single dispatchAnimationsFinished() that
        // follows reports the whole animator done.
        cancelAnimations(removeAnimations);
        cancelAnimations(moveAnimations);
        cancelAnimations(addAnimations);
        cancelAnimations(changeAnimations);
        dispatchAnimationsFinished();
    }

    /**
     * Reports completion only once isRunning() is false.
     */
    private void dispatchIfDone() {

        if (!isRunning()) {

            dispatchAnimationsFinished();
        }
    }

    // Removals are dispatched as finished right away, without animating
    private void runRemoveAnimation(RecyclerView.ViewHolder holder) {

        dispatchRemoveStarting(holder);
        dispatchRemoveFinished(holder);

        removeAnimations.add(holder);
        dispatchIfDone();
        removeAnimations.remove(holder);
    }

    /**
     * Start and finish are dispatched back to back, so additions don't animate here; once the
     * holder leaves addAnimations, dispatchIfDone() can report the animator idle.
     */
    private void runAddAnimation(RecyclerView.ViewHolder holder) {

        dispatchAddStarting(holder);
        addAnimations.add(holder);
        dispatchAddFinished(holder);

        addAnimations.remove(holder);
        dispatchIfDone();
    }

    private void animateMoveImpl(final RecyclerView.ViewHolder holder, int fromY, int toY) {

        final View view = holder.itemView;
        // deltaY comes from the recorded positions; animateMove() left the view at translationY
        // -deltaY, so a zero delta means no offset to undo.
        final int deltaY = toY - fromY;

        if (deltaY != 0) {

            // Queues translationY 0 on the view's animator, which the setup below times and
            // starts.
            ViewCompat.animate(view).translationY(0f);
        }

        moveAnimations.add(holder);
        final ViewPropertyAnimatorCompat animator = ViewCompat.animate(view);

        // skipDelay is read when the batch actually starts, which for a delayed batch is after the
        // remove duration; the linear interpolator gives a constant-speed slide.
        animator.setDuration(skipDelay ? 0 : getMoveDuration()).setInterpolator(new LinearInterpolator()).setListener(new NoOpAnimatorListener() {

            @Override
            public void onAnimationStart(View view) {

                dispatchMoveStarting(holder);
            }

            // A cancelled slide snaps the view to its laid-out place rather than leaving it part
            // way.
            @Override
            public void onAnimationCancel(View view) {

                if (deltaY != 0) {

                    ViewCompat.setTranslationY(view, 0f);
                }
            }

            @Override
            public void onAnimationEnd(View view) {

                // The listener is detached because the view's animator is reused for later
                // animations. skipDelay resets only once no move is still running, so moves
                // started together all run without delay.
                animator.setListener(null);
                dispatchMoveFinished(holder);
                moveAnimations.remove(holder);
                dispatchIfDone();

                if (moveAnimations.size() == 0) {

                    skipDelay = false;
                }
            }
        }).start();
    }

    private void animateChangeImpl(final ChangeInfo changeInfo) {

        // Either holder may be null here, including one nulled by endChangeAnimation() after the
        // batch was registered.
        final RecyclerView.ViewHolder holder = changeInfo.oldHolder;
        final View view = holder == null ? null : holder.itemView;
        final RecyclerView.ViewHolder newHolder = changeInfo.newHolder;
        final View newView = newHolder != null ? newHolder.itemView : null;

        if (view != null) {

            // The old view is hidden and given a zero-length animation to its target translation
            // and alpha 0; the run delivers start and end callbacks, and its end restores alpha,
            // translation and visibility for reuse.
            view.setVisibility(View.INVISIBLE);
            changeAnimations.add(changeInfo.oldHolder);
            final ViewPropertyAnimatorCompat animator = ViewCompat.animate(view).setDuration(0);
            animator.translationY(changeInfo.toY - changeInfo.fromY);
            animator.alpha(0f).setListener(new NoOpAnimatorListener() {

                @Override
                public void onAnimationStart(View view) {

                    TaskListItemAnimator.this.dispatchChangeStarting(changeInfo.oldHolder, true);
                }

                @Override
                public void onAnimationEnd(View view) {

                    animator.setListener(null);
                    ViewCompat.setAlpha(view, 1f);
                    ViewCompat.setTranslationY(view, 0f);
                    view.setVisibility(View.VISIBLE);
                    TaskListItemAnimator.this.dispatchChangeFinished(changeInfo.oldHolder, true);
                    changeAnimations.remove(changeInfo.oldHolder);
                    dispatchIfDone();
                }
            }).start();
        }

        if (newView != null) {

            newView.setVisibility(View.VISIBLE);
            changeAnimations.add(changeInfo.newHolder);
            // No property is set on the new view's animator; the zero-length run only triggers the
            // callbacks, and its end snaps the view from its pre-set offset to translationY 0 at
            // full alpha.
            final ViewPropertyAnimatorCompat animator = ViewCompat.animate(newView);
            animator.setDuration(0).setListener(new NoOpAnimatorListener() {

                @Override
                public void onAnimationStart(View view) {

                    TaskListItemAnimator.this.dispatchChangeStarting(changeInfo.newHolder, false);
                }

                @Override
                public void onAnimationEnd(View view) {

                    animator.setListener(null);
                    ViewCompat.setAlpha(newView, 1f);
                    ViewCompat.setTranslationY(newView, 0f);
                    TaskListItemAnimator.this.dispatchChangeFinished(changeInfo.newHolder, false);

                    changeAnimations.remove(changeInfo.newHolder);
                    dispatchIfDone();
                    newView.setVisibility(View.VISIBLE);
                }
            }).start();
        }
    }

    private void endChangeAnimationIfNecessary(ChangeInfo changeInfo) {

        if (changeInfo.oldHolder != null) {

            endChangeAnimation(changeInfo, changeInfo.oldHolder);
        }

        if (changeInfo.newHolder != null) {

            endChangeAnimation(changeInfo, changeInfo.newHolder);
        }
    }

    /**
     * Iterating from the end keeps the loop valid if a cancel callback removes the current entry
     * from the list.
     */
    private void cancelAnimations(List<RecyclerView.ViewHolder> list) {

        for (int i = list.size() - 1; i >= 0; i--) {

            ViewCompat.animate(list.get(i).itemView).cancel();
        }
    }

    /**
     * Matches item against the new holder first, then the old one, returning false if neither
     * holds it. The matched slot is set to null so that side can't finish twice, and the view is
     * restored before its finish callback, with oldItem naming the side.
     */
    private boolean endChangeAnimation(ChangeInfo changeInfo, RecyclerView.ViewHolder item) {

        boolean oldItem = false;

        if (changeInfo.newHolder == item) {

            changeInfo.newHolder = null;

        } else {

            if (changeInfo.oldHolder != item) return false;
            changeInfo.oldHolder = null;
            oldItem = true;
        }

        ViewCompat.setAlpha(item.itemView, 1f);
        ViewCompat.setTranslationY(item.itemView, 0f);
        dispatchChangeFinished(item, oldItem);
        return true;
    }

    /**
     * Ends item's side in every entry of the list and drops entries whose old and new holders are
     * both null.
     */
    private void removeChangeInfosFor(List<ChangeInfo> changeInfos, RecyclerView.ViewHolder item) {

        for (int i = changeInfos.size() - 1; i >= 0; i--) {

            ChangeInfo changeInfo = changeInfos.get(i);

            if (endChangeAnimation(changeInfo, item)) {

                if (changeInfo.oldHolder == null && changeInfo.newHolder == null) {

                    changeInfos.remove(changeInfo);
                }
            }
        }
    }

    /**
     * Affects moves whose animation starts after this call; animateMoveImpl() turns it off again
     * when the last running move ends.
     */
    public void setSkipDelay(boolean skipDelay) {

        this.skipDelay = skipDelay;
    }

    /**
     * One queued move; fromY already includes the view's translation at request time, and only the
     * Y values are used when animating.
     */
    private static class MoveInfo {

        public final int fromX, fromY;

        public final int toX, toY;
        public final RecyclerView.ViewHolder holder;

        private MoveInfo(RecyclerView.ViewHolder holder, int fromX, int fromY, int toX, int toY) {

            this.holder = holder;
            this.fromX = fromX;
            this.fromY = fromY;
            this.toX = toX;
            this.toY = toY;
        }
    }

    /**
     * Holder slots are mutable so each side can be set to null as it is ended; an entry with both
     * null is finished.
     */
    private static class ChangeInfo {

        public int fromX, fromY;
        public int toX, toY;
        public RecyclerView.ViewHolder oldHolder;
        public RecyclerView.ViewHolder newHolder;

        private ChangeInfo(RecyclerView.ViewHolder oldHolder, RecyclerView.ViewHolder newHolder) {

            this.oldHolder = oldHolder;
            this.newHolder = newHolder;
        }

        private ChangeInfo(RecyclerView.ViewHolder oldHolder, RecyclerView.ViewHolder newHolder, int fromX, int fromY, int toX, int toY) {

            this(oldHolder, newHolder);
            this.fromX = fromX;
            this.fromY = fromY;
            this.toX = toX;
            this.toY = toY;
        }

        @Override
        public String toString() {

            return "ChangeInfo{" +
                    "oldHolder=" + oldHolder +
                    ", newHolder=" + newHolder +
                    ", fromX=" + fromX +
                    ", fromY=" + fromY +
                    ", toX=" + toX +
                    ", toY=" + toY +
                    '}';
        }
    }

    /**
     * Lets the anonymous listeners above override only the callbacks they need.
     */
    private static class NoOpAnimatorListener implements ViewPropertyAnimatorListener {

        @Override
        public void onAnimationStart(View view) { }

        @Override
        public void onAnimationEnd(View view) { }

        @Override
        public void onAnimationCancel(View view) { }
    }
}
