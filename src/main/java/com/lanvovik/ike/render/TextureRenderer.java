/*
 * Draws TaskViewEffect animations onto a TextureView from a background RenderThread. addAnimation
 * starts an effect and queues it in incoming. Each frame the thread drops the effects listed in
 * finished, clears the canvas, draws the active ones and only then moves incoming into active, so
 * a new effect first draws on the frame after it was queued. The lists and the surface handoff
 * share one lock: the thread waits on it until onSurfaceTextureAvailable supplies a surface, and
 * requestStop wakes it. The thread exits once all lists are empty, and the next addAnimation
 * starts a fresh one.
 */
package com.lanvovik.ike.render;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.SurfaceTexture;
import android.view.TextureView;

import com.lanvovik.ike.animation.holder.TaskViewEffect;

import java.util.ArrayList;

public class TextureRenderer implements TextureView.SurfaceTextureListener {
    private static final String TAG = TextureRenderer.class.getName();

    ArrayList<TaskViewEffect> active;
    ArrayList<TaskViewEffect> incoming = new ArrayList<TaskViewEffect>();
    ArrayList<TaskViewEffect> finished = new ArrayList<TaskViewEffect>();
    private final Object lock = new Object();
    private TextureView textureView;
    private RenderThread renderThread;
    private SurfaceTexture surface;
    private int width;
    private int height;

    /**
     * The thread is created but not started; ensureRenderThread starts it on the first
     * addAnimation.
     */
    public TextureRenderer(TextureView textureView) {
        active = new ArrayList<TaskViewEffect>();
        this.textureView = textureView;
        renderThread = new RenderThread();
    }

    /**
     * Called only from RenderThread.run while lock is held.
     */
    private void drawFrame(Canvas canvas) {
        for (TaskViewEffect effect : finished) {
            this.active.remove(effect);
        }
        finished.clear();

        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

        for (TaskViewEffect effect : active) {
            effect.draw(canvas);
        }

        for (TaskViewEffect effect : incoming) {
            this.active.add(effect);
        }

        incoming.clear();
    }

    /**
     * A Thread can run only once, so a terminated or exiting one is replaced; a running one is
     * left alone.
     */
    private void ensureRenderThread() {
        // States such as RUNNABLE or WAITING match no case and leave the current thread to pick up
        // the new work.
        switch (renderThread.exited ? Thread.State.TERMINATED : renderThread.getState()) {
            case TERMINATED :
                renderThread = new RenderThread();
                renderThread.start();
                break;
            case NEW :
                renderThread.start();
                break;
        }
    }

    public void addAnimation(final TaskViewEffect effect) {
        // Finish and cancel both queue the effect in finished, so drawFrame removes it on the next
        // frame whichever way it ends.
        effect.addListener(new StateListener() {
            @Override public void onStart() {}
            @Override public void onStateChanged(int newState) {}
            @Override public void onFinish() { synchronized (lock) { finished.add(effect); } }
            @Override public void onCancel() { synchronized (lock) { finished.add(effect); } }
            @Override public void onRelease() {}
        });

        // The listener is added before start so it can receive onStart, and the effect is queued
        // only once started.
        effect.start();
        synchronized (lock) {
            incoming.add(effect);
        }
        // Runs after the effect is queued, so the hasWork check of a new or still running thread
        // sees it.
        ensureRenderThread();
    }

    /**
     * Reads the lists without taking the lock; hasWork calls it while holding the lock.
     */
    public boolean hasPending() {
        return active.size() > 0 || incoming.size() > 0 || finished.size() > 0;
    }

    /**
     * Clears the stop flag but starts no thread; a thread that has returned stays terminated until
     * ensureRenderThread replaces it.
     */
    public void resume() {
        if (renderThread != null) {
            renderThread.setStopped(false);
        }
    }

    public void pause() {
        // Retries the stop and join after an interrupt, so it returns only once the render thread
        // has ended; join returns at once for a thread never started.
        boolean retry = true;
        while (retry) {
            try {
                renderThread.requestStop();
                renderThread.join();
                retry = false;
            } catch (InterruptedException e) {}
        }
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {

        // Clears whatever the new surface holds before the thread draws on it.
        Canvas c = textureView.lockCanvas(null);
        try {
            c.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        } finally {
            try {
                textureView.unlockCanvasAndPost(c);
            } catch (IllegalArgumentException iae) {
            }
        }


        this.width = width;
        this.height = height;

        // surface is published under the lock, and notify wakes a thread waiting in run for it.
        synchronized(lock) {
            surface = surfaceTexture;
            lock.notify();
        }
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        synchronized(lock) {
            // Dropped before pause, so a thread woken by requestStop finds no surface; returning
            // true lets the TextureView release the SurfaceTexture.
            surface = null;
        }
        pause();
        return true;
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
        this.width = width;
        this.height = height;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {

    }

    public class RenderThread extends Thread {
        /**
         * Written by requestStop under the lock, and by setStopped without it.
         */
        private boolean stopped = false;
        /**
         * volatile because ensureRenderThread reads it on the calling thread while this thread
         * writes it.
         */
        private volatile boolean exited = false;

        public RenderThread() {

        }

        /**
         * Cancelling an effect whose cancel reports onCancel puts it in finished through
         * addAnimation's listener; notify wakes a thread waiting for a surface.
         */
        public void requestStop() {
            synchronized (lock) {
                stopped = true;
                for (TaskViewEffect effect : active) {
                    effect.cancel();
                }
                lock.notify();
            }
        }

        public void setStopped(boolean stopped) {
            this.stopped = stopped;
        }

        /**
         * Decided under the lock, so an effect added meanwhile either keeps this thread drawing or
         * finds it exited and starts another.
         */
        private boolean hasWork() {
            synchronized (lock) {
                exited = !hasPending();
                return !exited;
            }
        }

        @Override
        public void run() {
            while(hasWork()) {
                synchronized(lock) {
                    if (stopped) return;
                }

                // Checked first without the lock; the wait loop below checks it again while
                // holding the lock.
                if (surface == null) {
                    synchronized(lock) {
                        while (!stopped && surface == null) {
                            try {
                                lock.wait();
                            } catch (InterruptedException e) {
                                // An interrupt while waiting ends the thread with a
                                // RuntimeException.
                                throw new RuntimeException(e);
                            }
                        }

                        if (stopped) return;
                    }
                }

                Canvas c = textureView.lockCanvas(null);
                try {
                    // The lists are changed only under the lock, as addAnimation and requestStop
                    // change them from the UI thread.
                    synchronized (lock) {
                        drawFrame(c);
                    }
                } finally {
                    try {
                        textureView.unlockCanvasAndPost(c);
                    } catch (IllegalArgumentException iae) {
                        // The break leaves exited false, but once run returns getState reports
                        // TERMINATED, so the next addAnimation still replaces the thread.
                        break;
                    }
                }
            }
        }
    }
}
