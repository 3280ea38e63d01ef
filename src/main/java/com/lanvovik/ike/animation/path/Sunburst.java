/*
 * Fans five Rays out from one center point at roughly 100, 60, 0, -60 and -100 degrees, each angle
 * shifted by RandomRange.nextInRange(-15, 15), and starts and draws them together.
 */
package com.lanvovik.ike.animation.path;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.lanvovik.ike.render.ObservableState;
import com.lanvovik.ike.render.StateListener;
import com.lanvovik.ike.components.math.RandomRange;

public class Sunburst extends ObservableState {


    Ray[] rays = new Ray[5];


    public Sunburst(float length, float radius, Paint paint, long duration, long delay) {

        RandomRange random = new RandomRange();

        // With Ray's flipped y, positive angles point up, so the fan opens to the right and is
        // symmetric about the horizontal.
        rays[0] = new Ray(radius, length, 100.0f + random.nextInRange(-15.0f, 15.0f), duration, paint, delay);
        rays[1] = new Ray(radius, length, 60.0f + random.nextInRange(-15.0f, 15.0f), duration, paint, delay);
        rays[2] = new Ray(radius, length, 0.0f + random.nextInRange(-15.0f, 15.0f), duration, paint, delay);
        rays[3] = new Ray(radius, length, -60.0f + random.nextInRange(-15.0f, 15.0f), duration, paint, delay);
        rays[4] = new Ray(radius, length, -100.0f + random.nextInRange(-15.0f, 15.0f), duration, paint, delay);

        StateListener listener = new StateListener() {
            @Override
            public void onStart() {
            }

            @Override
            public void onStateChanged(int i) {
            }

            @Override
            public void onFinish() {
                Sunburst.this.finish();
            }

            @Override
            public void onCancel() {
            }

            @Override
            public void onRelease() {
            }
        };

        // Only the first ray is watched; all rays share duration and delay, so the burst finishes
        // when that ray does.
        rays[0].addListener(listener);
    }

    public void draw(Canvas canvas, float x, float y) {

        if (this.isRunning()) {

            // Each ray also checks its own running state before drawing.
            for (Ray ray : rays) {
                ray.draw(canvas, x, y);
            }
        }


    }

    @Override
    public void start() {

        for (Ray ray : rays) {

            ray.start();

        }

        super.start();
    }

    @Override
    public void finish() {

        super.finish();

    }

    @Override
    public void cancel() {

        super.cancel();

    }
}
