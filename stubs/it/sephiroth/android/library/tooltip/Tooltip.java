// Stand-in for the tooltip library it.sephiroth.android.library.tooltip (target-tooltip-library),
// which no registry here serves: Tooltip.make shows the builder's text in a plain popup beside the
// anchor view and closes it by its ClosePolicy.
package it.sephiroth.android.library.tooltip;

import android.content.Context;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

public final class Tooltip {

    private Tooltip() {
    }

    /**
     * Where the tooltip stands beside its anchor.
     */
    public enum Gravity {
        LEFT, RIGHT, TOP, BOTTOM, CENTER
    }

    /**
     * Which touches close the tooltip: inside it or outside it, and whether such a touch is
     * consumed or goes on to the views below.
     */
    public static final class ClosePolicy {

        private boolean insideClose;
        private boolean insideConsume;
        private boolean outsideClose;
        private boolean outsideConsume;

        public ClosePolicy insidePolicy(boolean close, boolean consume) {
            insideClose = close;
            insideConsume = consume;
            return this;
        }

        public ClosePolicy outsidePolicy(boolean close, boolean consume) {
            outsideClose = close;
            outsideConsume = consume;
            return this;
        }
    }

    public static final class Builder {

        private View anchorView;
        private Gravity gravity = Gravity.TOP;
        private ClosePolicy closePolicy = new ClosePolicy();
        private long closeDelay;
        private long activateDelay;
        private long showDelay;
        private long fadeDuration = 200;
        private boolean fitToScreen;
        private CharSequence text;
        private int maxWidth;
        private boolean arrow = true;
        private boolean overlay = true;
        private int styleId;

        /**
         * id tells tooltips apart in the library's remove(context, id), which the code does not call.
         */
        public Builder(int id) {
        }

        public Builder anchor(View view, Gravity gravity) {
            this.anchorView = view;
            this.gravity = gravity;
            return this;
        }

        /**
         * The touches that close the tooltip, and the time after which it closes by itself (0:
         * never).
         */
        public Builder closePolicy(ClosePolicy policy, long milliseconds) {
            this.closePolicy = policy;
            this.closeDelay = milliseconds;
            return this;
        }

        /**
         * Touches close the tooltip only this long after it shows.
         */
        public Builder activateDelay(long ms) {
            this.activateDelay = ms;
            return this;
        }

        public Builder showDelay(long ms) {
            this.showDelay = ms;
            return this;
        }

        public Builder fadeDuration(long ms) {
            this.fadeDuration = ms;
            return this;
        }

        public Builder fitToScreen(boolean value) {
            this.fitToScreen = value;
            return this;
        }

        public Builder text(CharSequence text) {
            this.text = text;
            return this;
        }

        public Builder maxWidth(int maxWidth) {
            this.maxWidth = maxWidth;
            return this;
        }

        public Builder withArrow(boolean show) {
            this.arrow = show;
            return this;
        }

        /**
         * Marks the anchor with a translucent circle while the tooltip shows.
         */
        public Builder withOverlay(boolean value) {
            this.overlay = value;
            return this;
        }

        /**
         * The style of the tooltip's text view (plain TextView attributes: background, text
         * colour, padding ...).
         */
        public Builder withStyleId(int styleId) {
            this.styleId = styleId;
            return this;
        }

        public Builder build() {
            return this;
        }
    }

    /**
     * A tooltip made by make(), shown with show().
     */
    public interface TooltipView {
        void show();

        void hide();

        boolean isShown();
    }

    public static TooltipView make(Context context, Builder builder) {
        return new PopupTooltip(context, builder);
    }

    private static final class PopupTooltip implements TooltipView {

        private final Builder builder;
        private final TextView textView;
        private final PopupWindow popup;
        private final PopupWindow overlayPopup;
        private final Handler handler = new Handler(Looper.getMainLooper());
        private long shownAt;

        private final Runnable showRunnable = new Runnable() {
            @Override
            public void run() {
                showNow();
            }
        };

        private final Runnable hideRunnable = new Runnable() {
            @Override
            public void run() {
                hide();
            }
        };

        PopupTooltip(Context context, Builder builder) {
            this.builder = builder;
            textView = new TextView(context, null, 0, builder.styleId);
            textView.setText(builder.arrow ? withArrow(builder.text, builder.gravity) : builder.text);
            if (builder.maxWidth > 0) {
                textView.setMaxWidth(builder.maxWidth);
            }
            textView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN && isActive()
                            && PopupTooltip.this.builder.closePolicy.insideClose) {
                        hide();
                    }
                    return PopupTooltip.this.builder.closePolicy.insideConsume;
                }
            });

            popup = new PopupWindow(textView, ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            popup.setClippingEnabled(builder.fitToScreen);
            // A popup that takes focus receives the touches outside it, so they go no further.
            popup.setFocusable(builder.closePolicy.outsideConsume);
            popup.setOutsideTouchable(true);
            popup.setTouchInterceptor(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    boolean outside = event.getAction() == MotionEvent.ACTION_OUTSIDE
                            || (event.getAction() == MotionEvent.ACTION_DOWN
                            && (event.getX() < 0 || event.getY() < 0
                            || event.getX() >= v.getWidth() || event.getY() >= v.getHeight()));
                    if (outside) {
                        if (PopupTooltip.this.builder.closePolicy.outsideClose && isActive()) {
                            hide();
                        }
                        return true;
                    }
                    return false;
                }
            });

            if (builder.overlay) {
                ShapeDrawable circle = new ShapeDrawable(new OvalShape());
                circle.getPaint().setColor(0x4DFFFFFF);
                View overlayView = new View(context);
                overlayView.setBackground(circle);
                overlayPopup = new PopupWindow(overlayView, ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                overlayPopup.setTouchable(false);
            } else {
                overlayPopup = null;
            }
        }

        /**
         * The arrow here is a triangle character added to the text on the side that faces the
         * anchor, so a TOP tooltip gets it on a new line under its text. The library instead draws
         * the arrow as part of the tooltip's background shape.
         */
        private static CharSequence withArrow(CharSequence text, Gravity gravity) {
            switch (gravity) {
                case TOP:
                    return text + "\n\u25BC";
                case BOTTOM:
                    return "\u25B2\n" + text;
                case LEFT:
                    return text + " \u25B6";
                case RIGHT:
                    return "\u25C0 " + text;
                default:
                    return text;
            }
        }

        private boolean isActive() {
            return SystemClock.uptimeMillis() - shownAt >= builder.activateDelay;
        }

        @Override
        public void show() {
            handler.removeCallbacks(showRunnable);
            handler.postDelayed(showRunnable, builder.showDelay);
        }

        /**
         * Shows the popup beside the anchor, by its gravity; an anchor not attached to a window
         * has nowhere to show it.
         */
        private void showNow() {
            View anchor = builder.anchorView;
            if (anchor == null || anchor.getWindowToken() == null || popup.isShowing()) {
                return;
            }
            int[] location = new int[2];
            anchor.getLocationOnScreen(location);
            textView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            int width = textView.getMeasuredWidth();
            int height = textView.getMeasuredHeight();
            int x = location[0] + (anchor.getWidth() - width) / 2;
            int y = location[1] + (anchor.getHeight() - height) / 2;
            switch (builder.gravity) {
                case TOP:
                    y = location[1] - height;
                    break;
                case BOTTOM:
                    y = location[1] + anchor.getHeight();
                    break;
                case LEFT:
                    x = location[0] - width;
                    break;
                case RIGHT:
                    x = location[0] + anchor.getWidth();
                    break;
                default:
                    break;
            }

            if (overlayPopup != null) {
                int size = Math.min(anchor.getWidth(), anchor.getHeight());
                overlayPopup.setWidth(size);
                overlayPopup.setHeight(size);
                overlayPopup.showAtLocation(anchor, android.view.Gravity.NO_GRAVITY,
                        location[0] + (anchor.getWidth() - size) / 2,
                        location[1] + (anchor.getHeight() - size) / 2);
            }
            textView.setAlpha(0f);
            popup.showAtLocation(anchor, android.view.Gravity.NO_GRAVITY, x, y);
            textView.animate().alpha(1f).setDuration(builder.fadeDuration);
            shownAt = SystemClock.uptimeMillis();
            if (builder.closeDelay > 0) {
                handler.postDelayed(hideRunnable, builder.closeDelay);
            }
        }

        @Override
        public void hide() {
            handler.removeCallbacks(showRunnable);
            handler.removeCallbacks(hideRunnable);
            if (overlayPopup != null) {
                overlayPopup.dismiss();
            }
            popup.dismiss();
        }

        @Override
        public boolean isShown() {
            return popup.isShowing();
        }
    }
}
