package com.lanvovik.ike.components.sync;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

/**
 * Sizes and colours of the system bars. The sizes are read from the system's own dimensions, and
 * are 0 where the system has none.
 */
public class DeviceUtils {

    public static int getStatusBarHeight(Context context) {
        return getSystemDimension(context, "status_bar_height");
    }

    public static int getNavigationBarHeight(Context context) {
        return getSystemDimension(context, "navigation_bar_height");
    }

    private static int getSystemDimension(Context context, String name) {
        Resources resources = context.getResources();
        int resourceId = resources.getIdentifier(name, "dimen", "android");
        return resourceId > 0 ? resources.getDimensionPixelSize(resourceId) : 0;
    }

    /**
     * Lets the window draw under the status bar and colours the bar with the colour resource
     * colorResId. A given app bar gets the status bar height as extra top padding, so that its
     * background fills the space under the bar while its toolbar stays below it. Needs Lollipop.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static void setStatusBarColor(Activity activity, View appBar, int colorResId) {
        Window window = activity.getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        window.setStatusBarColor(ContextCompat.getColor(activity, colorResId));
        if (appBar != null) {
            appBar.setPadding(appBar.getPaddingLeft(),
                    appBar.getPaddingTop() + getStatusBarHeight(activity),
                    appBar.getPaddingRight(), appBar.getPaddingBottom());
        }
    }
}
