package com.snail.market.gesture.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.snail.market.R;
import com.snail.market.gesture.widget.callback.GestureCallback;

import java.util.ArrayList;
import java.util.List;

/**
 * A 3 x 3 grid of points joined by the finger. On release the points' order ("1".."9", row by
 * row) is checked against the gesture, or handed over as it is when there is no gesture.
 */
public class GestureDrawPanel extends View {

    /** The fewest points a gesture may join. */
    public static final int MIN_POINTS = 4;

    private final boolean showLock;
    private final String gesture;
    private final GestureCallback callback;

    /** Centres of the nine points, row by row. */
    private final float[] centerX = new float[9];
    private final float[] centerY = new float[9];
    private float pointRadius;

    /** Indexes (0..8) of the joined points, in the order they were joined. */
    private final List<Integer> selected = new ArrayList<>();
    private float fingerX;
    private float fingerY;
    private boolean fingerDown;
    /** The last drawing was refused, so it is shown in the "wrong" colour. */
    private boolean wrong;

    private final Paint pointPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable clearTask = new Runnable() {
        @Override
        public void run() {
            reset();
            invalidate();
        }
    };

    /**
     * @param showLock whether the lines between the joined points are drawn
     * @param gesture  the gesture to check against, or null to report every drawing as it is
     */
    public GestureDrawPanel(Context context, boolean showLock, String gesture, GestureCallback callback) {
        super(context);
        this.showLock = showLock;
        this.gesture = gesture;
        this.callback = callback;
        pointPaint.setStyle(Paint.Style.FILL);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeCap(Paint.Cap.ROUND);
        linePaint.setStrokeJoin(Paint.Join.ROUND);
    }

    /** Puts this panel into the container, in place of whatever it held. */
    public void setParentView(ViewGroup parent) {
        parent.removeAllViews();
        parent.addView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /** Wipes the drawing after the delay in milliseconds. */
    public void startTimer(long delay) {
        handler.removeCallbacks(clearTask);
        handler.postDelayed(clearTask, delay);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        float cell = Math.min(w, h) / 3f;
        float left = (w - cell * 3) / 2f;
        float top = (h - cell * 3) / 2f;
        for (int i = 0; i < 9; i++) {
            centerX[i] = left + cell * (i % 3) + cell / 2f;
            centerY[i] = top + cell * (i / 3) + cell / 2f;
        }
        pointRadius = cell / 6f;
        linePaint.setStrokeWidth(cell / 20f);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int activeColor = ContextCompat.getColor(getContext(), wrong ? R.color.gesture_wrong : R.color.orange);
        if (showLock && !selected.isEmpty()) {
            linePaint.setColor(activeColor);
            for (int i = 1; i < selected.size(); i++) {
                int from = selected.get(i - 1);
                int to = selected.get(i);
                canvas.drawLine(centerX[from], centerY[from], centerX[to], centerY[to], linePaint);
            }
            if (fingerDown) {
                int last = selected.get(selected.size() - 1);
                canvas.drawLine(centerX[last], centerY[last], fingerX, fingerY, linePaint);
            }
        }
        for (int i = 0; i < 9; i++) {
            boolean joined = selected.contains(i);
            pointPaint.setColor(joined ? activeColor : ContextCompat.getColor(getContext(), R.color.gesture_point));
            canvas.drawCircle(centerX[i], centerY[i], joined ? pointRadius * 1.2f : pointRadius, pointPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        fingerX = event.getX();
        fingerY = event.getY();
        switch (event.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
            // A new drawing starts fresh, and a pending wipe is no longer needed.
            handler.removeCallbacks(clearTask);
            reset();
            fingerDown = true;
            joinPointUnderFinger();
            invalidate();
            return true;
        case MotionEvent.ACTION_MOVE:
            if (fingerDown) {
                joinPointUnderFinger();
                invalidate();
            }
            return true;
        case MotionEvent.ACTION_UP:
            if (fingerDown) {
                fingerDown = false;
                invalidate();
                if (!selected.isEmpty()) {
                    report();
                }
            }
            return true;
        case MotionEvent.ACTION_CANCEL:
            reset();
            invalidate();
            return true;
        default:
            return super.onTouchEvent(event);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        handler.removeCallbacks(clearTask);
    }

    private void report() {
        StringBuilder code = new StringBuilder();
        for (int index : selected) {
            code.append((char) ('1' + index));
        }
        String inputCode = code.toString();
        if (gesture == null || selected.size() < MIN_POINTS) {
            wrong = selected.size() < MIN_POINTS;
            callback.onGestureCodeInput(inputCode);
        } else if (gesture.equals(inputCode)) {
            callback.checkedSuccess();
        } else {
            wrong = true;
            callback.checkedFail();
        }
    }

    /** Joins the point under the finger, if there is one not joined yet. */
    private void joinPointUnderFinger() {
        float hitRadius = pointRadius * 2f;
        for (int i = 0; i < 9; i++) {
            if (selected.contains(i)) {
                continue;
            }
            float dx = fingerX - centerX[i];
            float dy = fingerY - centerY[i];
            if (dx * dx + dy * dy <= hitRadius * hitRadius) {
                selected.add(i);
                return;
            }
        }
    }

    private void reset() {
        selected.clear();
        fingerDown = false;
        wrong = false;
    }
}
