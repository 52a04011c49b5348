// Stand-in for the material range bar library (no registry serves it); see README, "Stand-ins".
package com.appyvet.materialrangebar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Stand-in for the material range bar library, which no package registry serves: a horizontal
 * bar with one pin over the ticks tickStart..tickEnd, holding only the members the app calls. The
 * pin's index counts from 0 at tickStart. Moving the pin by touch reports it to the listener as the
 * right pin, the way a single-pin bar does.
 */
public class RangeBar extends View {
    private float mTickStart = 1;
    private float mTickEnd = 10;
    private int mPinIndex = 0;
    private OnRangeBarChangeListener mListener;
    private final Paint mBarPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mPinPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public RangeBar(Context context) {
        this(context, null);
    }

    public RangeBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RangeBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mBarPaint.setColor(Color.LTGRAY);
        mPinPaint.setColor(Color.rgb(0x19, 0x76, 0xD2));
    }

    private int lastIndex() {
        return Math.max(0, (int) (mTickEnd - mTickStart));
    }

    public void setTickStart(float tickStart) {
        mTickStart = tickStart;
        setSeekPinByIndex(mPinIndex);
    }

    public void setTickEnd(float tickEnd) {
        mTickEnd = tickEnd;
        setSeekPinByIndex(mPinIndex);
    }

    public void setSeekPinByIndex(int pinIndex) {
        mPinIndex = Math.max(0, Math.min(lastIndex(), pinIndex));
        invalidate();
    }

    public void setOnRangeBarChangeListener(OnRangeBarChangeListener listener) {
        mListener = listener;
    }

    private float pinRadius() {
        return getHeight() / 4f;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float radius = pinRadius();
        float left = getPaddingLeft() + radius;
        float right = getWidth() - getPaddingRight() - radius;
        float y = getHeight() / 2f;
        canvas.drawRect(left, y - radius / 4, right, y + radius / 4, mBarPaint);
        float x = lastIndex() == 0 ? left : left + (right - left) * mPinIndex / lastIndex();
        canvas.drawCircle(x, y, radius, mPinPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        float radius = pinRadius();
        float left = getPaddingLeft() + radius;
        float right = getWidth() - getPaddingRight() - radius;
        float fraction = right > left ? (event.getX() - left) / (right - left) : 0;
        int index = Math.max(0, Math.min(lastIndex(), Math.round(fraction * lastIndex())));
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        if (index != mPinIndex) {
            mPinIndex = index;
            invalidate();
            if (mListener != null) {
                String value = String.valueOf((int) mTickStart + index);
                mListener.onRangeChangeListener(this, 0, index, String.valueOf((int) mTickStart), value);
            }
        }
        return true;
    }

    public interface OnRangeBarChangeListener {
        void onRangeChangeListener(RangeBar rangeBar, int leftPinIndex, int rightPinIndex,
                                   String leftPinValue, String rightPinValue);
    }
}
