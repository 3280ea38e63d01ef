/*
 * Provides a RelativeLayout that, when clipPath is set, restricts the drawing of its children to
 * that path.
 */
package com.lanvovik.ike.components.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.Region;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class RelativeLayoutMainAct extends RelativeLayout {

    private Path clipPath;
    private boolean clipEnabled = true;

    public RelativeLayoutMainAct(Context context) {
        super(context);
        initClip();
    }

    public RelativeLayoutMainAct(Context context, AttributeSet attrs) {
        super(context, attrs);
        initClip();
    }

    public RelativeLayoutMainAct(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initClip();
    }

    public RelativeLayoutMainAct(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initClip();
    }

    private void initClip(){
    }

    @Override
    protected void dispatchDraw(Canvas canvas){
        if(clipPath != null){
            // REPLACE discards the clip the canvas already had, so the path alone bounds what
            // children draw, not the clip set by the parent.
            canvas.clipPath(clipPath, Region.Op.REPLACE);
        }
        super.dispatchDraw(canvas);
    }
}
