package com.lanvovik.ike.animation.path;

import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;

import com.lanvovik.ike.render.ObservableState;
import com.lanvovik.ike.animation.timing.PathOffsetTracker;
import com.lanvovik.ike.billing.AppDefaults;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Draws fading streaks spawned behind a head that moves along a path. Particle X values are
 * distances along the path used as dash intervals, not screen coordinates.
 */
public class Comet extends ObservableState {


    private static final String TAG3 = Comet.class.getName();
    ArrayList<float[]> dashes = new ArrayList<>();
    private Path path;
    private Path transformedPath;
    private Paint paint;
    private PathMeasure pathMeasure;
    private float length;
    private float lastOffset = 0;
    private float lastPosition;
    private Emitter emitter;
    private boolean stopped = false;
    private PathOffsetTracker pathHelper;


    public Comet(long duration, float particleLength, float skiplength, long decay, Paint paint) {

        this.paint = new Paint(paint);
        this.paint.setStyle(Paint.Style.STROKE);
        this.paint.setAntiAlias(AppDefaults.antiAlias);


        pathHelper = new PathOffsetTracker();
        emitter = new Emitter(particleLength, skiplength,  decay );


    }


    public void draw(Canvas canvas, float offset, float speed, float centerX, float centerY) {

        if (isRunning()) {

            // Stop the comet prematurely if told to do so
            if (stopped && !emitter.hasParticles()) {
                finish();
            } else {





                // Float.MAX_VALUE asks for the head at the path end.
                if (offset == Float.MAX_VALUE) {
                    offset = length;
                }


                // A translated copy is made each frame, so the stored path stays relative to the
                // origin.
                this.transformedPath = new Path(path);


                // shift the path to the given center
                Matrix matrix = new Matrix();
                matrix.preTranslate(centerX, centerY);
                this.transformedPath.transform(matrix);

                float[] dashPattern = {0, 0, 0, Float.MAX_VALUE};


                ArrayList<Particle> particles = this.emitter.emit(offset, speed);

                // One draw per particle, so each gets its own alpha. The pattern hides the path up
                // to currentX and shows it from currentX to baseX.
                if (AppDefaults.supportsNewApi) {

                    for (Particle particle : particles) {
                        dashPattern[1] = particle.currentX;
                        dashPattern[2] = particle.baseX - particle.currentX;

                        this.paint.setAlpha((int) particle.getAlpha());

                        this.paint.setPathEffect(new DashPathEffect(dashPattern, 0));


                        Path showPath = this.transformedPath;
                        canvas.drawPath(showPath, this.paint);

                    }
                } else {
                    // One combined pattern and one draw. No alpha is set here, so all particles
                    // share the paint's current alpha.
                    Particle[] particleArray = Arrays.copyOf(particles.toArray(), particles.size(), Particle[].class);

                    if (particleArray.length > 0) {

                        // The pattern has 2n + 2 entries: a leading 0 on, then off and on per
                        // particle, then MAX off. E.g. particles spanning 5 to 15 and 35 to 45
                        // give {0, 5, 10, 20, 10, MAX}.
                        float[] intervals = new float[particleArray.length * 2 + 2];

                        for (int i = particleArray.length - 2; i >= 0; i--) {

                            intervals[(i + 1) * 2] = particleArray[i].baseX - particleArray[i].currentX;
                            intervals[(i + 1) * 2 + 1] = particleArray[i + 1].currentX - particleArray[i].baseX;

                        }
                        intervals[1] = particleArray[0].currentX;
                        intervals[particleArray.length * 2] = particleArray[particleArray.length - 1].baseX
                                - particleArray[particleArray.length - 1].currentX;
                        intervals[intervals.length - 1] = Float.MAX_VALUE;


                        this.paint.setPathEffect(new DashPathEffect(intervals, 0));



                        Path showPath = this.transformedPath;

                        canvas.drawPath(showPath, this.paint);

                    }


                }


                lastOffset = offset;
            }
        }
    }


    public void setPath(Path path) {

        // Copied, so later changes to the caller's path do not move the comet. The measured length
        // covers the first contour only.
        this.path = new Path(path);

        pathMeasure = new PathMeasure(this.path, false);

        pathMeasure.setPath(this.path, false);
        length = pathMeasure.getLength();


    }


    @Override
    public void start() {
        super.start();
        // Records lastTime, so the first emit measures from here. The emitter starts only once, so
        // a restart keeps the old lastTime.
        emitter.start();

    }

    @Override
    public void finish() {
        super.finish();
        emitter.stop();
    }


    public void stop() {
        // Spawning stops now; draw finishes once the remaining particles expire.
        stopped = true;
    }


    private class Particle {
        public float offset = 0;
        float currentY;
        float currentX;
        float baseY;
        float baseX;
        long elapsed;
        int index;
        float size;
        float drift;
        float travelLength;


        float startX;

        float startY;
        private long lifetime = 400L * AppDefaults.animationTimeScale;

        AccelerateDecelerateInterpolator accelerator = new AccelerateDecelerateInterpolator();
        DecelerateInterpolator decelerator = new DecelerateInterpolator();

        public Particle reset() {
            baseY = 0;
            currentY = 0;

            baseX = 0;
            currentX = 0;

            elapsed = 0;

            return this;
        }

        public void setBase(float baseX, float baseY) {
            this.baseY = baseY;
            this.baseX = baseX;
        }

        /**
         * baseX is the streak's head and travelLength is its length. The field startX holds baseX,
         * and startY holds startX.
         */
        public void init(float baseX, float size, float startX, float drift, long timeSlice) {
            float travelLength = baseX - startX;
            this.travelLength = travelLength;
            setBase(baseX, size);
            setCurrent(startX, drift);

            this.startX = baseX;
            this.startY = startX;

            this.size = size;
            this.drift = drift;
            this.lifetime = AppDefaults.animationTimeScale * timeSlice;
        }


        public void update(long elapsedTime) {
            this.elapsed += elapsedTime;

            float y = size * 0.5f;
            float span = lifetime * 1.0f;

            float dist = 2.05f * (travelLength + 25) / span + y;

            float origin;
            origin = 0;

            // both checks below have no effect
            if (y - elapsed * y / span < origin) {


            }


            if (dist - elapsed * dist / span < origin) {

            }


            float percent = 1.0f - this.elapsed / ((float) this.lifetime);

            float atX = (this.accelerator.getInterpolation(percent) * travelLength);

            // The streak shrinks from full travelLength to zero toward baseX, e.g. travelLength 20
            // at half lifetime leaves 10.
            this.currentX = this.baseX - atX;
        }

        public boolean advance(long elapsed, float offset, float speed) {
            boolean moveVisible = false;


            // A particle is updated only if alive before this call, so one that expires during it
            // is still returned this frame, with alpha 0.
            if (this.isAlive()) {
                update(elapsed);
                moveVisible = true;
            }

            return moveVisible;
        }


        public void setCurrent(float currentX, float currentY) {
            this.currentY = currentY;
            this.currentX = currentX;
        }


        public boolean isAlive() {

            return this.elapsed < this.lifetime;

        }


        public float getAlpha() {
            float alpha = 0;

            if (isAlive()) {
                float factor;
                factor = this.elapsed / (float) this.lifetime;


                // Linear fade, e.g. half lifetime gives 127 after the int cast.
                alpha = 255 * (1.0f - factor);
            }

            return alpha;
        }


    }

    private class Emitter {
        ArrayList<Particle> active;
        ArrayList<Particle> dead;
        ArrayList<Particle> pending;
        ArrayList<Particle> pool;
        Particle lastParticle;
        private long lifetime;
        long lastTime;
        float lastPosition;
        int count;
        float gap = 0;
        float size = 0;
        boolean started;
        boolean stopped;

        public Emitter(float size, float gap, long lifetime) {
            this.lastParticle = null;
            this.started = false;
            this.stopped = false;
            this.count = 0;

            this.size = size;
            this.gap = gap;
            this.lifetime = lifetime;

            this.pool = new ArrayList<>();
            this.pending = new ArrayList<>();
            this.active = new ArrayList<>();
            this.dead = new ArrayList<>();

            this.fillPool();
        }


        private float randomBetween(float min, float max) {
            return (float) Math.random() * (max - min) + min;
        }


        private void fillPool() {

            for (int i = 0; i < 10; i++) {
                pool.add(new Particle());
            }


        }

        private Particle obtain() {
            if (this.pool.size() < 1) {
                fillPool();

            }


            // Recycled particles keep their lifetime and travelLength, so init must run before
            // use, as spawn does.
            return this.pool.remove(0).reset();
        }


        public Particle spawn(float startX, float baseX, float size, long timeSlice) {


            Particle particle = this.obtain();


            // The head is at startX and the streak length is the baseX argument.
            particle.init(startX, size, startX - baseX, size, this.lifetime);

            particle.update(timeSlice);

            return particle;
        }


        public ArrayList<Particle> emit(float offset, float speed) {


            long now = AnimationUtils.currentAnimationTimeMillis();
            long elapsed = now - this.lastTime;

            // elapsed is the amount of time since the last emit
            for (Particle particle : active) {
                // Dead particles are collected here and removed after the loop; removing inside
                // the for-each would throw ConcurrentModificationException.
                if (!particle.advance(elapsed, offset, speed)) {
                    // the particle has expired, so it can be recycled
                    dead.add(particle);
                }
            }

            if (!Comet.this.stopped) {

                Particle particle = this.peekLast();


                float next;
                float forStart = this.size + this.gap;

                // Spawns are spaced size + gap from the last spawn, e.g. size 20 and gap 10 with
                // nothing spawned yet give 30, 60, 90, plus jitter of up to 0.2 * size.
                if (null != particle) {

                    // Start new path item just after the last
                    next = particle.startX + forStart;
                    Comet.this.lastPosition = particle.startX;
                } else {
                    // no active particle: continue after the last recorded start
                    next = Comet.this.lastPosition + forStart;
                }


                while (next < offset) {
                    // Spawns only between the previous frame's offset and this one.
                    if (next < this.lastPosition) {
                        break;
                    }

                    // Rounded ms since the head passed next, e.g. next 100 with the head at 130 at
                    // 0.5 px/ms gives 60.
                    long timeSlice = (long) (((offset - next) / speed) + 0.5f);

                    particle = this.spawn(next + this.randomBetween(0, this.size * 0.2f), this.size, speed, timeSlice);
                    particle.index = this.count++;
                    this.pending.add(particle);
                    next += forStart;
                }


                if (this.pending.size() > 0) {
                    // New particles are appended in increasing position, keeping active ordered
                    // along the path, which the combined dash pattern relies on.
                    this.active.addAll(pending);
                    this.pending.clear();
                }
            }


            this.lastTime = now;
            this.lastPosition = offset;


            for (int i = 0; i < dead.size(); i++) {
                active.remove(dead.get(i));
            }


            pool.addAll(dead);
            dead.clear();


            // Returns the internal list, not a copy; the next emit changes it.
            return this.active;
        }

        public void start() {

            if (!this.started && !this.stopped) {
                this.started = true;


                this.lastTime = AnimationUtils.currentAnimationTimeMillis();
            }
        }

        public void stop() {

            if (this.started && !this.stopped) {
                this.stopped = true;
            }


        }

        public boolean hasParticles() {
            return this.active.size() > 0;
        }

        public Particle peekLast() {
            Particle particle
                    = active.size() > 0 ? active.get(active.size() - 1) : null;
            return particle;
        }


    }


}
