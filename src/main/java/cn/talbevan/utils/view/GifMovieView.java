/*
 * Plays a GIF with Movie, or draws a still drawable when the resource is not a GIF. The resource
 * comes from android:src in XML or setMovieResource; either way the size is measured from the
 * content plus padding. onDraw picks the frame from elapsed uptime and keeps redrawing while
 * visible and not paused. Pausing freezes the last frame time, and resuming shifts the start time
 * so play goes on from that frame.
 */
package cn.talbevan.utils.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import java.io.InputStream;

/**
 * Plays an animated GIF in a loop while visible. The GIF is given in XML as android:src or with
 * setMovieResource. A resource that is not a GIF (for example a placeholder drawable) is drawn
 * as a still drawable instead.
 */
public class GifMovieView extends View {

    /**
     * android:src is read from the framework namespace because View itself does not handle src.
     */
    private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";

    private Movie movie;
    private Drawable still;
    private long movieStart;
    private boolean paused;

    public GifMovieView(Context context) {
        this(context, null);
    }

    public GifMovieView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public GifMovieView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setLayerType(LAYER_TYPE_SOFTWARE, null); // Movie draws only on a software canvas
        if (attrs != null) {
            // A plain View does not read src, so the id is taken from the raw attributes; 0 means
            // none was given.
            int res = attrs.getAttributeResourceValue(ANDROID_NS, "src", 0);
            if (res != 0) {
                setMovieResource(res);
            }
        }
    }

    public void setMovieResource(int resId) {
        // The old movie, still and start time are cleared so a failed decode cannot leave the
        // previous image showing.
        movie = null;
        still = null;
        movieStart = 0;
        movie = decodeMovie(resId);
        if (movie == null) {
            try {
                still = getResources().getDrawable(resId);
            } catch (Exception e) {
                still = null;
            }
        }
        // The measured size depends on the new content, so layout is asked again as well as a
        // redraw.
        requestLayout();
        invalidate();
    }

    private Movie decodeMovie(int resId) {
        InputStream in = null;
        try {
            in = new java.io.BufferedInputStream(getResources().openRawResource(resId));
            // Reading the signature first keeps Movie.decodeStream away from streams that are not
            // GIFs.
            if (!isGif(in)) return null;
            Movie m = Movie.decodeStream(in);
            if (m != null && m.width() > 0 && m.height() > 0) {
                return m;
            }
        } catch (Throwable e) {
            // not a GIF
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) {
                }
            }
        }
        return null;
    }

    /**
     * True when the stream starts with a GIF signature ("GIF8"); the stream is left where it was
     * (it must support mark, e.g. a BufferedInputStream).
     */
    static boolean isGif(InputStream in) throws java.io.IOException {
        // The mark limit of 8 covers the 4 bytes read before reset.
        in.mark(8);
        byte[] head = new byte[4];
        int n = 0;
        while (n < 4) {
            int r = in.read(head, n, 4 - n);
            // A stream shorter than 4 bytes ends the loop with n < 4, which reports false.
            if (r < 0) break;
            n += r;
        }
        in.reset();
        return n == 4 && head[0] == 'G' && head[1] == 'I' && head[2] == 'F' && head[3] == '8';
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
        if (!paused) {
            // On resume the start is set back by the frozen frame time: pausedTime 300 and now
            // 10000 give movieStart 9700, so the next frame is 300.
            movieStart = SystemClock.uptimeMillis() - currentMovieTime();
        }
        invalidate();
    }

    public boolean isPaused() {
        return paused;
    }

    /**
     * The frame time last drawn while playing; it stays fixed while paused.
     */
    private int pausedTime;

    private int currentMovieTime() {
        return pausedTime;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // With neither movie nor still drawable the content size is 0, leaving only the padding.
        int w = 0;
        int h = 0;
        if (movie != null) {
            w = movie.width();
            h = movie.height();
        } else if (still != null) {
            // A negative intrinsic size (no fixed size) counts as 0.
            w = Math.max(0, still.getIntrinsicWidth());
            h = Math.max(0, still.getIntrinsicHeight());
        }
        setMeasuredDimension(resolveSize(w + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
                resolveSize(h + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int w = getWidth() - getPaddingLeft() - getPaddingRight();
        int h = getHeight() - getPaddingTop() - getPaddingBottom();
        if (movie != null) {
            long now = SystemClock.uptimeMillis();
            // 0 means not started, so the first draw starts the clock.
            if (movieStart == 0) {
                movieStart = now;
            }
            int duration = movie.duration() > 0 ? movie.duration() : 1000;
            // While paused the frame time is not updated, so the same frame is drawn each time.
            if (!paused) {
                pausedTime = (int) ((now - movieStart) % duration);
            }
            movie.setTime(pausedTime);
            float scale = Math.min(w * 1f / movie.width(), h * 1f / movie.height());
            int save = canvas.save();
            canvas.translate(getPaddingLeft() + (w - movie.width() * scale) / 2f,
                    getPaddingTop() + (h - movie.height() * scale) / 2f);
            canvas.scale(scale, scale);
            movie.draw(canvas, 0, 0);
            canvas.restoreToCount(save);
            // The frame loop runs only while playing and visible; setPaused(false) and becoming
            // visible restart it with an invalidate.
            if (!paused && getVisibility() == VISIBLE) {
                postInvalidateOnAnimation();
            }
        } else if (still != null) {
            // The still drawable is stretched to the padded area; unlike the movie it is not
            // fitted by aspect ratio.
            still.setBounds(getPaddingLeft(), getPaddingTop(), getPaddingLeft() + w, getPaddingTop() + h);
            still.draw(canvas);
        }
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // Becoming visible again restarts the frame loop, which onDraw stopped while hidden.
        if (visibility == VISIBLE) {
            invalidate();
        }
    }
}
