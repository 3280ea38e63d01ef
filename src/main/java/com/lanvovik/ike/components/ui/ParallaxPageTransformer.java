/*
 * Moves chosen child views of each ViewPager page sideways at their own rates, giving a parallax
 * effect while swiping. Layers are registered through the chainable addLayer. For every page
 * within one page width of center, transformPage applies each layer through applyLayer. Pages
 * further off only have their alpha reset to 1.
 */
package com.lanvovik.ike.components.ui;

import android.support.v4.view.ViewPager;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class ParallaxPageTransformer implements ViewPager.PageTransformer {

    private List<ParallaxLayer> layers = new ArrayList<>();


    /**
     * Pages with position above 0 use leftFactor, and the others use rightFactor. The shift is
     * -position × pageWidth / factor; with width 1080, factor 2 and position 0.5, the view moves
     * -270 px.
     */
    private void applyLayer(View page, float position, int pageWidth, ParallaxLayer layer, boolean forward) {
        // Layers with a zero factor, an id of -1, or no matching view on this page are left
        // untouched.
        if (!layer.isValid() || page.findViewById(layer.viewId) == null)
            return;
        if (forward && !layer.isLeftFixed()) {
            page.findViewById(layer.viewId).setTranslationX(-position * (pageWidth / layer.leftFactor));
        }
        else if (!forward && !layer.isRightFixed()) {
            page.findViewById(layer.viewId).setTranslationX(-position * (pageWidth / layer.rightFactor));
        }
    }


    public ParallaxPageTransformer addLayer(ParallaxLayer layer) {
        if (layers != null)
            layers.add(layer);
        return this;
    }


    @Override
    public void transformPage(View page, float position) {
        int pageWidth = page.getWidth();
        // Only pages between -1 and 1, the ones partly on screen, get layer translations.
        if (position < -1) {
            page.setAlpha(1f);
        }
        else if (position <= 1 && layers != null) {
            for (ParallaxLayer layer : layers)
                applyLayer(page, position, pageWidth, layer, position > 0);
        }
        else
            page.setAlpha(1f);
    }


    public static class ParallaxLayer {

        int viewId = -1;

        float leftFactor = 1.f;

        float rightFactor = 1.f;


        public ParallaxLayer(int viewId, float leftFactor, float rightFactor) {
            this.viewId = viewId;
            this.leftFactor = leftFactor;
            this.rightFactor = rightFactor;
        }


        public boolean isValid() {
            return leftFactor != 0 && rightFactor != 0 && viewId != -1;
        }


        // -101.1986f is a marker factor: the layer is not moved on that side
        public boolean isLeftFixed() {
            return leftFactor == -101.1986f;
        }


        public boolean isRightFixed() {
            return rightFactor == -101.1986f;
        }
    }
}
