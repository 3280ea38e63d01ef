/*
 * Static helpers for the widgets' images and labels, with no shared state; each call builds its
 * own Paint and Bitmap. cellCountFor sizes a grid, blendColors mixes colors, and quadrantName
 * resolves quadrant titles with string-resource fallbacks. The drawing helpers render a bitmap
 * straight into a RemoteViews image view. The outline and progress arc share one geometry: the
 * stroke is one eighth of the bitmap side, and the circle is inset by half the stroke so the line
 * stays inside the bitmap.
 */
package com.lanvovik.ike.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.widget.RemoteViews;

import com.lanvovik.ike.R;
import com.lanvovik.ike.cache.ListInfo;

public class WidgetIconRenderer {
    // Number of cells fitting in a width or height: each cell takes 70, with 30 spared once
    static int cellCountFor(int width) {
        // Starts at two cells and grows until the space needed reaches the width, then steps back
        // one. For width 180, col 2 needs 110 and col 3 needs 180, so the result is 2. For width
        // 110 or less, the result is 1.
        int col = 2;
        while (true) {
            int spaceNeeded = col * 70 - 30;
            if (spaceNeeded >= width) {
                col--;
                break;
            }
            col++;
        }
        return col;
    }

    // Mixes c2 into c1 at a fixed ratio, result fully opaque
    public static int blendColors(int c1, int c2)
    {
        // The two weights sum to about 1, so each channel stays within 0–255. For example, red 0
        // mixed with red 255 gives 255 × 0.78431374, truncated to 200. Alpha of both inputs is
        // dropped.
        float ratio = 0.78431374f;
        float inverseRatio = 0.21568628f;

        int red =   (int) (Color.red(c1)   * inverseRatio + Color.red(c2)   * ratio);
        int green = (int) (Color.green(c1) * inverseRatio + Color.green(c2) * ratio);
        int blue =  (int) (Color.blue(c1)  * inverseRatio + Color.blue(c2)  * ratio);

        return Color.rgb(red, green, blue);
    }

    static String quadrantName(Context context, ListInfo list, int quadrant) {
        String name = null;

        // Returns null for a null list or a quadrant outside 0–3. A non-empty custom title wins
        // over the default string.
        if (list != null) {
            switch (quadrant) {
                case 0:
                    name = list.getQuadrantUlTitle();
                    if (name == null || name.length() == 0) name = context.getResources().getString(R.string.quadrant_focus);
                    break;

                case 1:
                    name = list.getQuadrantUrTitle();
                    if (name == null || name.length() == 0) name = context.getResources().getString(R.string.quadrant_goals);
                    break;

                case 2:
                    name = list.getQuadrantLlTitle();
                    if (name == null || name.length() == 0) name = context.getResources().getString(R.string.quadrant_busywork);
                    break;

                case 3:
                    name = list.getQuadrantLrTitle();
                    if (name == null || name.length() == 0) name = context.getResources().getString(R.string.quadrant_backburner);
                    break;
            }
        }

        return name;
    }

    public static void fillColorImage(RemoteViews rv, int id, int color) {
        Paint paint = new Paint();
        paint.setAntiAlias(true);

        paint.setColor(color);
        paint.setStyle(Paint.Style.FILL);
        // A single-pixel bitmap holding the color.
        Bitmap outputBitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        Canvas myCanvas = new Canvas(outputBitmap);
        myCanvas.drawRect(0, 0, 1, 1, paint);

        rv.setImageViewBitmap(id, outputBitmap);
    }


    public static void drawCircleOutline(RemoteViews rv, int id, int color, int width) {
        Paint paint = new Paint();
        paint.setAntiAlias(true);

        RectF circle = new RectF(0.0f, 0.0f, width, width);
        // For width 64 the stroke is 8 and the inset is 4, giving a circle from 4 to 60. The
        // stroke, centred on that path, spans 0 to 64.
        float strokeWidth = Math.abs(circle.right - circle.left) / 8.0f;
        float adjustment = strokeWidth * 0.5f;
        circle.set(circle.left + adjustment, circle.top + adjustment, circle.right - adjustment, circle.bottom - adjustment);

        paint.setColor(color);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(strokeWidth);
        Bitmap outputBitmap = Bitmap.createBitmap(width, width, Bitmap.Config.ARGB_8888);
        Canvas myCanvas = new Canvas(outputBitmap);
        myCanvas.drawArc(circle, 0.0f, 360f, false, paint);

        rv.setImageViewBitmap(id, outputBitmap);
    }

    public static void drawProgressArc(RemoteViews rv, int id, int color, int width, int perc) {
        Paint paint = new Paint();
        paint.setAntiAlias(true);

        RectF circle = new RectF(0.0f, 0.0f, width, width);
        float strokeWidth = Math.abs(circle.right - circle.left) / 8.0f;
        float adjustment = strokeWidth * 0.5f;
        circle.set(circle.left + adjustment, circle.top + adjustment, circle.right - adjustment, circle.bottom - adjustment);

        // The given color is mixed mostly toward white and forced fully opaque.
        paint.setColor(blendColors(color, Color.WHITE));
        paint.setAlpha(255);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        // One pixel wider than the outline's stroke (9 for width 64), with rounded ends.
        paint.setStrokeWidth(strokeWidth + 1);
        Bitmap outputBitmap = Bitmap.createBitmap(width, width, Bitmap.Config.ARGB_8888);
        Canvas myCanvas = new Canvas(outputBitmap);
        // A start angle of 270 is the top of the circle, and the sweep runs clockwise. For
        // example, perc 25 sweeps 90 degrees to the right-hand side, and perc 0 draws nothing.
        myCanvas.drawArc(circle, 270f, ((float)perc / 100f) * 360f, false, paint);

        rv.setImageViewBitmap(id, outputBitmap);
    }


}
