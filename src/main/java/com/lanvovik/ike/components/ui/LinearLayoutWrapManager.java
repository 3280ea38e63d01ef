package com.lanvovik.ike.components.ui;

import android.content.Context;
import android.graphics.Rect;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import java.lang.reflect.Field;

/**
 * LinearLayoutManager that lays out children just like a LinearLayout with wrap_content layout attributes.
 */
public class LinearLayoutWrapManager extends LinearLayoutManager {
    /**
     * Serves both as the output of measureChild and as the size estimate. Both entries at 0 means
     * no estimate has been made yet.
     */
    private final int[] childSizes = new int[2];  // Child width, child height
    private final RecyclerView recyclerView;
    private final Rect tempRect = new Rect();
    /**
     * When true, every item is counted at the last recorded size and never measured.
     */
    private boolean skipChildMeasure;

    /**
     * Size in pixels on the scrolling axis used for the first estimate, before any child is
     * measured.
     */
    private int defaultChildSize = 100;
    private int overScrollMode = View.OVER_SCROLL_ALWAYS;

    public LinearLayoutWrapManager(Context context) {
        super(context);
        recyclerView = null;
    }

    public LinearLayoutWrapManager(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
        recyclerView = null;
    }

    public LinearLayoutWrapManager(RecyclerView recyclerView) {
        super(recyclerView.getContext());

        this.recyclerView = recyclerView;
        this.overScrollMode = ViewCompat.getOverScrollMode(this.recyclerView);
    }

    public LinearLayoutWrapManager(RecyclerView recyclerView, int orientation, boolean reverseLayout) {
        super(recyclerView.getContext(), orientation, reverseLayout);

        this.recyclerView = recyclerView;
        this.overScrollMode = ViewCompat.getOverScrollMode(this.recyclerView);
    }

    private void skipChild(int position) {
        // Positions not yet known to the layout state are not measured
    }

    /**
     * childSizes is seeded only when both entries are 0. For example, vertical with 1080 available
     * gives 1080 x 100 until a real child is measured.
     */
    @SuppressWarnings("SameParameterValue")
    private void recordChildSize(int availWidth, int availHeight, boolean isVertical) {
        // Guess child width/height if we haven't yet
        if (childSizes[0] == 0 && childSizes[1] == 0) {
            if (isVertical) {
                // For guess, assume children are as wide as the available width, but only
                // defaultChildSize tall (arbitrary):
                childSizes[0] = availWidth;
                childSizes[1] = defaultChildSize;
            }
            else {
                childSizes[0] = defaultChildSize;
                childSizes[1] = availHeight;
            }
        }
    }

    /**
     * Writes the child's size plus margins into dimensions. If the position no longer exists,
     * dimensions keeps its previous values, so the caller counts the last size again.
     */
    private void measureChild(RecyclerView.Recycler recycler, int position, int parentWidth,
                            int parentHeight, int[] dimensions) {

        View child;
        try {
            child = recycler.getViewForPosition(position);
        }
        catch (IndexOutOfBoundsException e) {
            // Can happen if the dataset changes underneath us
            return;
        }
        RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams)child.getLayoutParams();

        int widthUsed = getPaddingLeft() + getPaddingRight();
        int heightUsed = getPaddingTop() + getPaddingBottom();

        // Vertical margins are counted as height, horizontal as width regardless of current orientation:
        widthUsed += layoutParams.leftMargin + layoutParams.rightMargin;
        heightUsed += layoutParams.topMargin + layoutParams.bottomMargin;

        // Mark the decor insets as dirty so they are recalculated before measuring:
        markInsetsDirty(layoutParams);

        // Decor adds to the used space so we don't make views smaller to compensate for these:
        calculateItemDecorationsForChild(child, tempRect);
        widthUsed += getRightDecorationWidth(child) + getLeftDecorationWidth(child);
        heightUsed += getTopDecorationHeight(child) + getBottomDecorationHeight(child);

        int widthSpec = getChildMeasureSpec(
                parentWidth,
                widthUsed,
                layoutParams.width,
                canScrollHorizontally()
        );

        int heightSpec = getChildMeasureSpec(
                parentHeight,
                heightUsed,
                layoutParams.height,
                canScrollVertically()
        );

        child.measure(widthSpec, heightSpec);

        // Gather the dimensions (and margins) to report back to the parent RecyclerView:
        dimensions[0] = getDecoratedMeasuredWidth(child) + layoutParams.leftMargin + layoutParams.rightMargin;
        dimensions[1] = getDecoratedMeasuredHeight(child) + layoutParams.bottomMargin + layoutParams.topMargin;

        // Mark the insets as dirty again for the next layout pass:
        markInsetsDirty(layoutParams);

        recycler.recycleView(child);
    }

    /**
     * After one failed lookup or write, reflection stays off for the rest of the process, and
     * insets are no longer marked dirty.
     */
    private static boolean reflectionEnabled = true;

    private static Field insetsDirtyField = null;

    private static void disableReflection() {
        reflectionEnabled = false;
    }

    private static void markInsetsDirty(RecyclerView.LayoutParams layoutParams) {
        if (reflectionEnabled) {
            try {
                // The field is looked up once and cached for every later call.
                if (insetsDirtyField == null) {
                    insetsDirtyField = RecyclerView.LayoutParams.class.getDeclaredField("mInsetsDirty");
                    insetsDirtyField.setAccessible(true);
                }
                insetsDirtyField.set(layoutParams, true);
            }
            catch (NoSuchFieldException e) {
                disableReflection();
            }
            catch (IllegalAccessException e) {
                disableReflection();
            }
        }
    }

    public static int unspecifiedMeasureSpec() {
        return View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
    }

    /**
     * Sums child sizes along the orientation axis and takes the cross size from the first child.
     * When both specs are EXACTLY, the superclass does the measuring.
     */
    @Override
    public void onMeasure(RecyclerView.Recycler recycler, RecyclerView.State state, int widthSpec,
                          int heightSpec) {
        final int widthMode  = View.MeasureSpec.getMode(widthSpec);
        final int heightMode = View.MeasureSpec.getMode(heightSpec);
        final int parentWidth  = View.MeasureSpec.getSize(widthSpec);
        final int parentHeight = View.MeasureSpec.getSize(heightSpec);

        // Any mode other than UNSPECIFIED sets a bound, so both AT_MOST and EXACTLY count here.
        final boolean parentWidthWrapContent = (widthMode != View.MeasureSpec.UNSPECIFIED);
        final boolean parentHeightWrapContent = (heightMode != View.MeasureSpec.UNSPECIFIED);

        final boolean parentWidthFixed = (widthMode == View.MeasureSpec.EXACTLY);
        final boolean parentHeightFixed = (heightMode == View.MeasureSpec.EXACTLY);

        final int unspecifiedSpec = unspecifiedMeasureSpec();

        // When both dimensions are fixed the stock measurement is used:
        if (parentWidthFixed && parentHeightFixed) {
            super.onMeasure(recycler, state, widthSpec, heightSpec);
            return;
        }

        boolean isVertical = (getOrientation() == VERTICAL);

        // The estimate is seeded before the loop, so skipped or failed positions still add a
        // nonzero size.
        recordChildSize(parentWidth, parentHeight, isVertical);

        int childWidth = 0;
        int childHeight = 0;

        // Reset the recycler before measuring the children:
        recycler.clear();

        final int stateItemCount = state.getItemCount();
        final int itemCount = getItemCount();
        // Example: vertical, parent height 500, children 120 tall. After 5 items the sum is 600 >=
        // 500, the loop stops, and the height is capped to 500 below.
        for (int i = 0; i < itemCount; i++) {
            if (isVertical) {
                if (!skipChildMeasure) {
                    if (i < stateItemCount) {
                        measureChild(recycler, i, parentWidth, unspecifiedSpec, childSizes);
                    }
                    else {
                        skipChild(i);
                    }
                }
                childHeight += childSizes[1];
                // Width is taken from the first child:
                if (i == 0) {
                    childWidth = childSizes[0];
                }
                // Stop once the children fill the available height:
                if (parentHeightWrapContent && childHeight >= parentHeight) {
                    break;
                }
            }
            else {
                if (!skipChildMeasure) {
                    if (i < stateItemCount) {
                        measureChild(recycler, i, unspecifiedSpec, parentHeight, childSizes);
                    }
                    else {
                        skipChild(i);
                    }
                }
                childWidth += childSizes[0];
                // Height is taken from the first child:
                if (i == 0) {
                    childHeight = childSizes[1];
                }
                // Stop once the children fill the available width:
                if (parentWidthWrapContent && childWidth >= parentWidth) {
                    break;
                }
            }
        }

        // A fixed side keeps the parent size. Otherwise the summed children are used.
        int measuredWidth
                = parentWidthFixed ? parentWidth
                : getPaddingLeft() + getPaddingRight() + childWidth;

        int measuredHeight
                = parentHeightFixed ? parentHeight
                : getPaddingTop() + getPaddingBottom() + childHeight;

        // Don't allow the "wrapped" dimension to exceed the parent value, if set:
        if (parentHeightWrapContent) {
            measuredHeight = Math.min(measuredHeight, parentHeight);
        }
        if (parentWidthWrapContent) {
            measuredWidth = Math.min(measuredWidth, parentWidth);
        }

        setMeasuredDimension(measuredWidth, measuredHeight);

        // Disable the over-scroll for empty or content that fits all the way on screen:
        if (recyclerView != null && overScrollMode == View.OVER_SCROLL_IF_CONTENT_SCROLLS) {
            // True when the scrolling axis has no bound or the result came out smaller than the
            // parent.
            boolean overScroll = (isVertical && (!parentHeightWrapContent || measuredHeight < parentHeight))
                              || (!isVertical && (!parentWidthWrapContent || measuredWidth < parentWidth));


            ViewCompat.setOverScrollMode(recyclerView, overScroll ? View.OVER_SCROLL_NEVER : View.OVER_SCROLL_ALWAYS);
        }
    }

    /**
     * childSizes is still null if this runs during the superclass constructor, before field
     * initializers; the null check covers that case.
     */
    @Override
    public void setOrientation(int orientation) {
        // If the orientation is changing, reset the estimated sizes to 0 up front so that
        // they are guessed again for the new axis:
        if (childSizes != null && getOrientation() != orientation) {
            childSizes[0] = childSizes[1] = 0;
        }
        super.setOrientation(orientation);
    }
}
