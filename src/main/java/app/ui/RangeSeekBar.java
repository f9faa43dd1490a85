/*
 * Lets the user drag two thumbs along a horizontal bar to pick a sub-range of fixed bounds. Both
 * selections are kept as fractions of the bound span. normalizedToScreen and screenToNormalized
 * map them to and from pixels for drawing and touch, and normalizedToValue turns them back into
 * the bounds' own number type for the listener. Touch handling picks a thumb on ACTION_DOWN, then
 * moves only that thumb until ACTION_UP or ACTION_CANCEL, keeping min at or below max. The setters
 * clamp the same way but only redraw.
 */
package app.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;

import java.math.BigDecimal;

/**
 * A horizontal bar with two thumbs that select a range between an absolute minimum and maximum.
 * Positions are kept normalized (0..1) and turned back into the type of the bounds (Integer, Long,
 * Float, Double, Short, Byte or BigDecimal; integral types are rounded to the nearest step).
 * The listener hears every change the user makes by dragging; the setters do not notify it.
 */
public class RangeSeekBar<T extends Number> extends View {

    public interface OnRangeSeekBarChangeListener<T> {
        void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar, T minValue, T maxValue);
    }

    private static final int NONE = 0;
    private static final int MIN_THUMB = 1;
    private static final int MAX_THUMB = 2;

    private final T absoluteMinValue;
    private final T absoluteMaxValue;
    /**
     * The bounds as doubles, so every conversion works in floating point whatever T is.
     */
    private final double absoluteMin;
    private final double absoluteMax;

    private double normalizedMinValue = 0d;
    private double normalizedMaxValue = 1d;
    /**
     * One of NONE, MIN_THUMB or MAX_THUMB. It is set on ACTION_DOWN and reset to NONE on up or
     * cancel, so the moves in between drag that thumb only.
     */
    private int pressedThumb = NONE;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF lineRect = new RectF();
    private final float thumbRadius;
    private final float lineHeight;
    private final float padding;

    private OnRangeSeekBarChangeListener<T> listener;

    public RangeSeekBar(T absoluteMinValue, T absoluteMaxValue, Context context) {
        super(context);
        this.absoluteMinValue = absoluteMinValue;
        this.absoluteMaxValue = absoluteMaxValue;
        this.absoluteMin = absoluteMinValue.doubleValue();
        this.absoluteMax = absoluteMaxValue.doubleValue();
        float density = context.getResources().getDisplayMetrics().density;
        // Sizes are in density-independent units. At density 2.0 the thumb radius is 24 px, the
        // line is 8 px high and the side padding is 32 px, which leaves room for a thumb drawn at
        // either end.
        thumbRadius = 12 * density;
        lineHeight = 4 * density;
        padding = thumbRadius + 4 * density;
        setFocusable(true);
        setFocusableInTouchMode(true);
    }

    public void setOnRangeSeekBarChangeListener(OnRangeSeekBarChangeListener<T> listener) {
        this.listener = listener;
    }

    public void setSelectedMinValue(T value) {
        // With equal bounds there is no span to divide by, so the min thumb is pinned to the left
        // end.
        if (absoluteMax - absoluteMin == 0) {
            normalizedMinValue = 0d;
        } else {
            // Clamped to [0, normalizedMaxValue], so a value above the current max stops at the
            // max thumb instead of crossing it, and one below the lower bound becomes 0.
            normalizedMinValue = Math.max(0d, Math.min(valueToNormalized(value), normalizedMaxValue));
        }
        invalidate();
    }

    public void setSelectedMaxValue(T value) {
        if (absoluteMax - absoluteMin == 0) {
            normalizedMaxValue = 1d;
        } else {
            // Clamped to [normalizedMinValue, 1]. With bounds 0..200 and min at 0.5, setting 40
            // gives 0.2, which is raised to 0.5.
            normalizedMaxValue = Math.min(1d, Math.max(valueToNormalized(value), normalizedMinValue));
        }
        invalidate();
    }

    private double valueToNormalized(T value) {
        if (absoluteMax - absoluteMin == 0) return 0d;
        // With bounds 0..200, a value of 50 gives (50 - 0) / 200 = 0.25.
        return (value.doubleValue() - absoluteMin) / (absoluteMax - absoluteMin);
    }

    /**
     * The concrete type comes from the runtime class of absoluteMinValue, not from T. Double is
     * the fallback for any other Number.
     */
    @SuppressWarnings("unchecked")
    private T normalizedToValue(double normalized) {
        double v = absoluteMin + normalized * (absoluteMax - absoluteMin);
        Number n;
        // Integral types round to the nearest whole value: bounds 0..10 and 0.123 give 1.23,
        // returned as 1.
        if (absoluteMinValue instanceof Integer) n = Integer.valueOf((int) Math.round(v));
        else if (absoluteMinValue instanceof Long) n = Long.valueOf(Math.round(v));
        else if (absoluteMinValue instanceof Short) n = Short.valueOf((short) Math.round(v));
        else if (absoluteMinValue instanceof Byte) n = Byte.valueOf((byte) Math.round(v));
        else if (absoluteMinValue instanceof Float) n = Float.valueOf((float) v);
        else if (absoluteMinValue instanceof BigDecimal) n = BigDecimal.valueOf(v);
        else n = Double.valueOf(v);
        return (T) n;
    }

    private float normalizedToScreen(double normalized) {
        // The usable track is the width minus padding on both sides. Width 264 and padding 32
        // leave 200 px, so 0.5 lands at 32 + 100 = 132.
        return (float) (padding + normalized * (getWidth() - 2 * padding));
    }

    private double screenToNormalized(float x) {
        float width = getWidth();
        // A view no wider than both paddings has no track, which would make the divisor zero or
        // negative, so every touch maps to 0.
        if (width <= 2 * padding) return 0d;
        double result = (x - padding) / (width - 2 * padding);
        // Touches beyond either end are clamped, so dragging past the track keeps the thumb at 0
        // or 1.
        return Math.min(1d, Math.max(0d, result));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = 200;
        if (MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED) {
            width = MeasureSpec.getSize(widthMeasureSpec);
        }
        // The height asks for one thumb diameter plus vertical padding, which resolveSize fits to
        // the parent's spec.
        int height = resolveSize((int) (thumbRadius * 2 + getPaddingTop() + getPaddingBottom()), heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float centerY = getHeight() * 0.5f;

        // whole line
        lineRect.set(padding, centerY - lineHeight / 2, getWidth() - padding, centerY + lineHeight / 2);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.GRAY);
        canvas.drawRect(lineRect, paint);

        // selected part between the two thumbs
        float minX = normalizedToScreen(normalizedMinValue);
        // lineRect keeps the top and bottom set for the full line, so only its left and right
        // change to cover the selected span.
        float maxX = normalizedToScreen(normalizedMaxValue);
        lineRect.left = minX;
        lineRect.right = maxX;
        paint.setColor(Color.rgb(51, 181, 229));
        canvas.drawRect(lineRect, paint);

        // Thumbs are drawn after the lines so they sit on top; the one being dragged is filled
        // with the highlight colour.
        drawThumb(canvas, minX, centerY, pressedThumb == MIN_THUMB);
        drawThumb(canvas, maxX, centerY, pressedThumb == MAX_THUMB);
    }

    private void drawThumb(Canvas canvas, float x, float centerY, boolean pressed) {
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(pressed ? Color.rgb(51, 181, 229) : Color.WHITE);
        canvas.drawCircle(x, centerY, thumbRadius, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(lineHeight / 2);
        paint.setColor(Color.rgb(51, 181, 229));
        // The ring is inset by a quarter of lineHeight. Its stroke is lineHeight/2 wide and
        // centred on the path, so it ends at thumbRadius and matches the filled circle.
        canvas.drawCircle(x, centerY, thumbRadius - lineHeight / 4, paint);
    }

    /**
     * Picks the thumb under x. When both are in reach (thumbs overlap), the one that can still
     * move is chosen: the max thumb unless it already sits at the right end.
     */
    private int evalPressedThumb(float x) {
        // A thumb counts as hit within 1.5 radii of its centre, a bit wider than the drawn circle.
        boolean minInRange = Math.abs(x - normalizedToScreen(normalizedMinValue)) <= thumbRadius * 1.5f;
        boolean maxInRange = Math.abs(x - normalizedToScreen(normalizedMaxValue)) <= thumbRadius * 1.5f;
        if (minInRange && maxInRange) {
            // Both thumbs at 1 give MIN_THUMB, since the max cannot move right. Both at 0 give
            // MAX_THUMB, since the min is not above 0. Elsewhere a touch left of the min thumb
            // takes the min and any other touch takes the max.
            return normalizedMaxValue >= 1d
                    || (normalizedMinValue > 0d && x < normalizedToScreen(normalizedMinValue)) ? MIN_THUMB : MAX_THUMB;
        }
        if (minInRange) return MIN_THUMB;
        if (maxInRange) return MAX_THUMB;
        return NONE;
    }

    private void trackTouch(float x) {
        double normalized = screenToNormalized(x);
        if (pressedThumb == MIN_THUMB) {
            // Each thumb is stopped at the other, so dragging the min past the max leaves both at
            // the same place.
            normalizedMinValue = Math.min(normalized, normalizedMaxValue);
        } else if (pressedThumb == MAX_THUMB) {
            normalizedMaxValue = Math.max(normalized, normalizedMinValue);
        }
    }

    private void notifyListener() {
        if (listener != null) {
            listener.onRangeSeekBarValuesChanged(this,
                    normalizedToValue(normalizedMinValue), normalizedToValue(normalizedMaxValue));
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) return false;
        // ACTION_MASK strips the pointer index bits so multi-touch variants match these cases.
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                pressedThumb = evalPressedThumb(event.getX());
                // A press away from both thumbs is passed on, and no drag starts.
                if (pressedThumb == NONE) return super.onTouchEvent(event);
                setPressed(true);
                ViewParent parent = getParent();
                // Stops a scrolling parent from taking over the gesture while a thumb is dragged.
                if (parent != null) parent.requestDisallowInterceptTouchEvent(true);
                trackTouch(event.getX());
                invalidate();
                // The listener hears the jump at the press itself, before any move.
                notifyListener();
                return true;
            case MotionEvent.ACTION_MOVE:
                if (pressedThumb != NONE) {
                    trackTouch(event.getX());
                    invalidate();
                    notifyListener();
                }
                // Moves are consumed even when no thumb is pressed.
                return true;
            case MotionEvent.ACTION_UP:
                if (pressedThumb != NONE) {
                    trackTouch(event.getX());
                    // There is no invalidate here; the cancel branch below redraws after clearing
                    // the pressed state.
                    notifyListener();
                }
                // fall through
            case MotionEvent.ACTION_CANCEL:
                // Up falls through to here, so both up and cancel end the drag and redraw the
                // thumbs unpressed.
                pressedThumb = NONE;
                setPressed(false);
                invalidate();
                return true;
        }
        return super.onTouchEvent(event);
    }
}
