/*
 * Shows either a normal still image or a looping GIF drawn with Movie. setMovieResource decodes
 * the resource and falls back to setImageResource when it is not a usable GIF. onDraw picks the
 * frame from elapsed uptime, fits it centred inside the padding, and schedules the next frame
 * while visible. The setters for a still image clear the movie, so the last call decides what is
 * shown.
 */
package cn.talbevan.utils.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.io.InputStream;

/**
 * An ImageView that can also loop an animated GIF (setMovieResource), e.g. the "downloading"
 * icon of a play-list row. setImageResource / setImageDrawable go back to a still image. A
 * resource that is not a GIF is shown as a still image.
 */
public class GifImageView extends ImageView {

    private Movie movie;
    private long movieStart;

    public GifImageView(Context context) {
        super(context);
    }

    public GifImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GifImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setMovieResource(int resId) {
        Movie m = null;
        InputStream in = null;
        try {
            in = new java.io.BufferedInputStream(getResources().openRawResource(resId));
            m = GifMovieView.isGif(in) ? Movie.decodeStream(in) : null;
            // A movie with no width or height cannot be scaled, so it is treated as not a GIF.
            if (m != null && (m.width() <= 0 || m.height() <= 0)) {
                m = null;
            }
        } catch (Throwable e) {
            // Throwable also catches decoding errors such as running out of memory, which then
            // fall back to the still image.
            m = null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) {
                }
            }
        }
        if (m == null) {
            // The fallback goes through the override, which also clears any earlier movie.
            setImageResource(resId);
            return;
        }
        // The still drawable is removed so only the movie is drawn.
        super.setImageDrawable(null);
        // Movie draws only on a software canvas.
        setLayerType(LAYER_TYPE_SOFTWARE, null);
        movie = m;
        // 0 tells onDraw to take the first frame's time as the start.
        movieStart = 0;
        invalidate();
    }

    @Override
    public void setImageResource(int resId) {
        movie = null;
        super.setImageResource(resId);
    }

    @Override
    public void setImageDrawable(android.graphics.drawable.Drawable drawable) {
        movie = null;
        super.setImageDrawable(drawable);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (movie == null) {
            super.onDraw(canvas);
            return;
        }
        long now = SystemClock.uptimeMillis();
        if (movieStart == 0) {
            movieStart = now;
        }
        // A duration of 0 would divide by zero below, so such a movie loops over 1000 ms. Started
        // at 1000 ms with now at 3500 and duration 1000, the frame time is 2500 % 1000 = 500.
        int duration = movie.duration() > 0 ? movie.duration() : 1000;
        movie.setTime((int) ((now - movieStart) % duration));
        int w = getWidth() - getPaddingLeft() - getPaddingRight();
        int h = getHeight() - getPaddingTop() - getPaddingBottom();
        // Fit-centre: the smaller ratio keeps the whole frame inside the padded area, and the
        // translate centres the leftover space.
        float scale = Math.min(w * 1f / movie.width(), h * 1f / movie.height());
        int save = canvas.save();
        canvas.translate(getPaddingLeft() + (w - movie.width() * scale) / 2f,
                getPaddingTop() + (h - movie.height() * scale) / 2f);
        canvas.scale(scale, scale);
        movie.draw(canvas, 0, 0);
        canvas.restoreToCount(save);
        // The frame loop keeps redrawing only while the view is visible.
        if (getVisibility() == VISIBLE) {
            postInvalidateOnAnimation();
        }
    }
}
