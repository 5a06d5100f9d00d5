package us.evveno.android.graph;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

/**
 * A wheel of whole values from min to max, vertical or horizontal (android:orientation). Dragging
 * turns it smoothly: the listener hears the value under the centre and the fraction of the way to
 * the next one, and lifting the finger settles on the nearest value. The vertical wheel grows
 * downwards, the horizontal one to the right.
 */
public class NumberPicker extends View {
    /**
     * Gives the text shown for a value.
     */
    public interface Formatter {
        String format(int value);
    }

    /**
     * Hears each move of the wheel: newValue is under the centre and fraction (0 to 1) is how far
     * the wheel has gone on towards newValue + 1.
     */
    public interface OnValueChangeListener {
        void onValueChange(NumberPicker picker, int oldValue, int newValue, float fraction);
    }

    private final boolean vertical;
    private final Paint selectorWheelPaint;
    private final float itemSize;
    private int minValue;
    private int maxValue;
    private float position;
    private boolean wrapSelectorWheel;
    private Formatter formatter;
    private OnValueChangeListener listener;
    private float lastTouch;

    public NumberPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        vertical = attrs == null || attrs.getAttributeIntValue("http://schemas.android.com/apk/res/android", "orientation", 1) == 1;
        selectorWheelPaint = new Paint();
        selectorWheelPaint.setAntiAlias(true);
        selectorWheelPaint.setTextAlign(Paint.Align.CENTER);
        selectorWheelPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14, getResources().getDisplayMetrics()));
        selectorWheelPaint.setColor(0xFFFFFFFF);
        itemSize = selectorWheelPaint.getTextSize() * 2;
    }

    public void setMinValue(int minValue) {
        this.minValue = minValue;
    }

    public void setMaxValue(int maxValue) {
        this.maxValue = maxValue;
    }

    /**
     * Sets the value without telling the listener.
     */
    public void setValue(int value) {
        position = Math.max(minValue, Math.min(maxValue, value));
        invalidate();
    }

    public void setWrapSelectorWheel(boolean wrapSelectorWheel) {
        this.wrapSelectorWheel = wrapSelectorWheel;
    }

    public void setFormatter(Formatter formatter) {
        this.formatter = formatter;
    }

    public void setOnValueChangedListener(OnValueChangeListener listener) {
        this.listener = listener;
    }

    public Paint getSelectorWheelPaint() {
        return selectorWheelPaint;
    }

    /**
     * Height of three values, below which the vertical wheel is of no use.
     */
    public int getMinHeight() {
        return Math.round(itemSize * 3);
    }

    /**
     * Height of the five values the vertical wheel shows.
     */
    public int getMaxHeight() {
        return Math.round(itemSize * 5);
    }

    private String format(int value) {
        return formatter != null ? formatter.format(value) : Integer.toString(value);
    }

    private int wrap(int value) {
        int count = maxValue - minValue + 1;
        return ((value - minValue) % count + count) % count + minValue;
    }

    /**
     * Turns the wheel to position (value plus fraction) and tells the listener.
     */
    private void moveTo(float newPosition) {
        int oldValue = (int) Math.floor(position);
        if (wrapSelectorWheel) {
            float count = maxValue - minValue + 1;
            newPosition = ((newPosition - minValue) % count + count) % count + minValue;
        } else {
            newPosition = Math.max(minValue, Math.min(maxValue, newPosition));
        }
        position = newPosition;
        int newValue = (int) Math.floor(position);
        if (listener != null) {
            listener.onValueChange(this, oldValue, newValue, position - newValue);
        }
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float textWidth = Math.max(selectorWheelPaint.measureText(format(minValue)), selectorWheelPaint.measureText(format(maxValue)));
        int itemWidth = Math.round(textWidth + itemSize / 2);
        if (vertical) {
            setMeasuredDimension(resolveSize(itemWidth, widthMeasureSpec), resolveSize(getMaxHeight(), heightMeasureSpec));
        } else {
            setMeasuredDimension(resolveSize(itemWidth * 5, widthMeasureSpec), resolveSize(Math.round(itemSize), heightMeasureSpec));
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int value = (int) Math.floor(position);
        float fraction = position - value;
        float step = vertical ? itemSize : getWidth() / 5f;
        float baseline = (selectorWheelPaint.descent() + selectorWheelPaint.ascent()) / 2;
        int alpha = selectorWheelPaint.getAlpha();
        for (int i = -3; i <= 3; i++) {
            int shown = value + i;
            if (wrapSelectorWheel) {
                shown = wrap(shown);
            } else if (shown < minValue || shown > maxValue) {
                continue;
            }
            // Values fade with their distance from the centre.
            float offset = (i - fraction) * step;
            selectorWheelPaint.setAlpha(Math.max(0, Math.round(alpha * (1 - Math.abs(i - fraction) / 3))));
            if (vertical) {
                canvas.drawText(format(shown), getWidth() / 2f, getHeight() / 2f + offset - baseline, selectorWheelPaint);
            } else {
                canvas.drawText(format(shown), getWidth() / 2f + offset, getHeight() / 2f - baseline, selectorWheelPaint);
            }
        }
        selectorWheelPaint.setAlpha(alpha);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float touch = vertical ? event.getY() : event.getX();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastTouch = touch;
                getParent().requestDisallowInterceptTouchEvent(true);
                return true;
            case MotionEvent.ACTION_MOVE:
                // Moving the finger up (or left) brings the larger values to the centre.
                moveTo(position + (lastTouch - touch) / (vertical ? itemSize : getWidth() / 5f));
                lastTouch = touch;
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                moveTo(Math.round(position));
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }
}
