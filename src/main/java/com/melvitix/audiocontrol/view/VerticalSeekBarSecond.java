/*
 * A custom view that draws a vertical track with a round thumb and turns touches into a progress
 * step from 0 to MAX. onDraw and onTouchEvent map between step and height over the same span: from
 * the top padding plus the thumb radius down to the bottom padding minus it. A thumb drawn at a
 * step therefore sits where a touch yields that step. Every touch goes through setProgress, which
 * clamps and redraws, before the listener hears the clamped value.
 */
package com.melvitix.audiocontrol.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Vertical slider with progress 0..10, 0 at the bottom and 10 at the top. A touch reports the
 * progress under the finger: onStart on down, onProgress on each move and onStop on release.
 */
public class VerticalSeekBarSecond extends View {
    private static final int MAX = 10;

    /**
     * Starts at the middle step, 5 of 10.
     */
    private int mProgress = MAX / 2;
    private SlideChangeListener mListener;
    private final Paint mTrackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mThumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public VerticalSeekBarSecond(Context context) {
        this(context, null);
    }

    public VerticalSeekBarSecond(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VerticalSeekBarSecond(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mTrackPaint.setColor(Color.LTGRAY);
        mThumbPaint.setColor(Color.rgb(0x19, 0x76, 0xD2));
    }

    public void setProgress(int progress) {
        // Clamps to 0..MAX, so a touch above or below the track gives 10 or 0 rather than an
        // out-of-range step. The redraw is requested even when the value is unchanged.
        mProgress = Math.max(0, Math.min(MAX, progress));
        invalidate();
    }

    public void setOnSlideChangeListener(SlideChangeListener listener) {
        mListener = listener;
    }

    private float thumbRadius() {
        // A quarter of the shorter side, e.g. 20 for an 80-pixel-wide, 400-pixel-tall view. The
        // track's half width is in turn a quarter of this radius.
        return Math.min(getWidth(), getHeight()) / 4f;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float radius = thumbRadius();
        float x = getWidth() / 2f;
        float top = getPaddingTop() + radius;
        float bottom = getHeight() - getPaddingBottom() - radius;
        canvas.drawRect(x - radius / 4, top, x + radius / 4, bottom, mTrackPaint);
        // Step 0 puts the centre on bottom and MAX on top; e.g. top 20, bottom 380, progress 5
        // gives y = 380 - 360*5/10 = 200.
        canvas.drawCircle(x, bottom - (bottom - top) * mProgress / MAX, radius, mThumbPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A disabled slider neither moves nor reports, and returning false leaves the gesture to
        // other views.
        if (!isEnabled()) {
            return false;
        }
        float radius = thumbRadius();
        float top = getPaddingTop() + radius;
        float bottom = getHeight() - getPaddingBottom() - radius;
        // The finger's height above bottom as a share of the span; with top 20, bottom 380 and y
        // 110, (380-110)/360 = 0.75, which rounds to step 8 because 7.5 rounds up. A view too
        // short to have a span reads every touch as 0 instead of dividing by zero or a negative
        // span.
        float fraction = bottom > top ? (bottom - event.getY()) / (bottom - top) : 0;
        setProgress(Math.round(fraction * MAX));
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Keeps a scrolling parent from taking the gesture once the finger is down, so
                // moves keep reaching this view.
                getParent().requestDisallowInterceptTouchEvent(true);
                if (mListener != null) mListener.onStart(this, mProgress);
                break;
            case MotionEvent.ACTION_MOVE:
                if (mListener != null) mListener.onProgress(this, mProgress);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mListener != null) mListener.onStop(this, mProgress);
                break;
        }
        // Consuming the down event is what makes the view receive the moves and the release that
        // follow.
        return true;
    }

    public interface SlideChangeListener {
        void onStart(VerticalSeekBarSecond seekBar, int progress);

        void onProgress(VerticalSeekBarSecond seekBar, int progress);

        void onStop(VerticalSeekBarSecond seekBar, int progress);
    }
}
