/*
 * Applies a typeface loaded from the app's fonts asset folder to a run of text, for both drawing
 * and measuring, and turns on subpixel text rendering. Loaded typefaces sit in a twelve-entry
 * cache shared by all spans and keyed by font name, so repeated spans for one font read the asset
 * only once.
 */
package com.lanvovik.ike.components.ui;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;
import android.util.LruCache;

public class CustomTypefaceSpan extends MetricAffectingSpan {

    private Typeface typeface;

    private static LruCache<String, Typeface> fontCache = new LruCache<>(12);

    public CustomTypefaceSpan(Context context, String fontName) {
        typeface = fontCache.get(fontName);
        if (typeface == null) {
            typeface = Typeface.createFromAsset(context.getApplicationContext().getAssets(), String.format("fonts/%s", fontName));
            fontCache.put(fontName, typeface);
        }
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        ds.setTypeface(typeface);
        ds.setFlags(ds.getFlags() | Paint.SUBPIXEL_TEXT_FLAG);
    }

    /**
     * The measuring paint gets the same typeface and flag as the drawing paint, so layout widths
     * match the glyphs that are drawn.
     */
    @Override
    public void updateMeasureState(TextPaint paint) {
        paint.setTypeface(typeface);
        paint.setFlags(paint.getFlags() | Paint.SUBPIXEL_TEXT_FLAG);
    }
}
