/*
 * Each explode call snapshots the view into a bitmap and samples a 15 by 15 grid of its colours
 * into particles. It then starts a one-second animator whose every update invalidates the overlay.
 * onDraw draws all running explosions from their animated fraction, and an ended explosion is
 * removed from the shared list. Without an Activity context the overlay is never added to a
 * window.
 */
package cn.talbevan.utils.explosion;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * A transparent overlay over the activity's content that blows a view apart into coloured
 * particles. It attaches itself to the activity window on the first explosion.
 */
public class ExplosionField extends View {
    /**
     * Length of one explosion in milliseconds.
     */
    private static final long DURATION = 1000;
    /**
     * 15 per side gives 225 particles per explosion.
     */
    private static final int PARTICLE_GRID = 15;

    /**
     * Explosions now playing. Entries are added in explode and removed when their animator ends.
     */
    private final List<Explosion> explosions = new ArrayList<Explosion>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Random random = new Random();

    public ExplosionField(Context context) {
        super(context);
    }

    /** Hides the view and plays its explosion over the window. */
    public void explode(final View view) {
        Rect bounds = new Rect();
        view.getGlobalVisibleRect(bounds);
        // A view that is not laid out or lies wholly off screen has an empty visible rect, so it
        // stays visible and nothing plays.
        if (bounds.isEmpty())
            return;
        attachToWindow();
        int[] location = new int[2];
        getLocationOnScreen(location);
        bounds.offset(-location[0], -location[1]);
        // Sizes are kept at least 1 because a bitmap cannot be zero-sized. The whole view is
        // drawn, while particles spread only over its visible rect.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        final Explosion explosion = new Explosion(bitmap, bounds);
        explosions.add(explosion);
        explosion.animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Removing the entry and redrawing clears the last frame from the overlay.
                explosions.remove(explosion);
                invalidate();
            }
        });
        // The view is hidden so only its particles are seen, and nothing here makes it visible
        // again.
        view.setVisibility(View.INVISIBLE);
        explosion.animator.start();
    }

    private void attachToWindow() {
        // An overlay that is already attached, or has no Activity to attach to, is left as it is.
        if (getParent() != null || !(getContext() instanceof Activity))
            return;
        ViewGroup root = (ViewGroup) ((Activity) getContext()).findViewById(Window.ID_ANDROID_CONTENT);
        if (root != null)
            root.addView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (Explosion explosion : explosions)
            explosion.draw(canvas, paint);
    }

    /**
     * Particle data in parallel arrays indexed row*15+col. Positions and radii are in overlay
     * pixels, and velocities are pixels per whole animation.
     */
    private class Explosion {
        final float[] startX, startY, velocityX, velocityY, radius;
        final int[] colors;
        final ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);

        Explosion(Bitmap bitmap, Rect bounds) {
            int count = PARTICLE_GRID * PARTICLE_GRID;
            startX = new float[count];
            startY = new float[count];
            velocityX = new float[count];
            velocityY = new float[count];
            radius = new float[count];
            colors = new int[count];
            // Cells divide the visible rect, which may differ in size from the bitmap.
            float cellW = bounds.width() / (float) PARTICLE_GRID;
            float cellH = bounds.height() / (float) PARTICLE_GRID;
            for (int row = 0; row < PARTICLE_GRID; row++) {
                for (int col = 0; col < PARTICLE_GRID; col++) {
                    int i = row * PARTICLE_GRID + col;
                    // Samples the centre of each cell in the bitmap, clamped to its edge: at width
                    // 100, column 0 reads x=3 and column 14 reads x=96.
                    int px = Math.min(bitmap.getWidth() - 1, (int) ((col + 0.5f) * bitmap.getWidth() / PARTICLE_GRID));
                    int py = Math.min(bitmap.getHeight() - 1, (int) ((row + 0.5f) * bitmap.getHeight() / PARTICLE_GRID));
                    colors[i] = bitmap.getPixel(px, py);
                    startX[i] = bounds.left + (col + 0.5f) * cellW;
                    startY[i] = bounds.top + (row + 0.5f) * cellH;
                    float angle = (float) (random.nextFloat() * 2 * Math.PI);
                    // Speed is 0.5 to 1.5 times the larger side, so with 200 px bounds a particle
                    // travels 100 to 300 px over the animation.
                    float speed = (0.5f + random.nextFloat()) * Math.max(bounds.width(), bounds.height());
                    velocityX[i] = (float) Math.cos(angle) * speed;
                    velocityY[i] = (float) Math.sin(angle) * speed;
                    // Half the smaller cell, at least 2 px: 150 by 90 bounds give cells of 10 by 6
                    // and a radius of 3.
                    radius[i] = Math.max(2f, Math.min(cellW, cellH) / 2f);
                }
            }
            // The colours are already copied out, so the snapshot is no longer needed.
            bitmap.recycle();
            animator.setDuration(DURATION);
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    invalidate();
                }
            });
        }

        void draw(Canvas canvas, Paint paint) {
            float t = (Float) animator.getAnimatedValue();
            // Fades out linearly: at t=0.5 the alpha is 127.
            int alpha = (int) (255 * (1f - t));
            for (int i = 0; i < colors.length; i++) {
                // Fully transparent pixels produce no particle.
                if ((colors[i] >>> 24) == 0)
                    continue;
                paint.setColor(colors[i]);
                // The colour is set first because it carries its own alpha; the fade then scales
                // that alpha, so at alpha 127 a pixel of alpha 128 draws at 63.
                paint.setAlpha(alpha * (colors[i] >>> 24) / 255);
                // particles fly out and fall a little under gravity
                float x = startX[i] + velocityX[i] * t;
                // By the end the gravity term adds half the overlay height to each particle's
                // drop.
                float y = startY[i] + velocityY[i] * t + 0.5f * getHeight() * t * t;
                // Particles shrink to half their radius by the end.
                canvas.drawCircle(x, y, radius[i] * (1f - 0.5f * t), paint);
            }
        }
    }
}
