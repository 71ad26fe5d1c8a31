/*
 * Draws a score as a ring with the number centred inside it. setScore clamps the value and
 * requests a redraw. onDraw works out the stroke, text size and ring box from the view's shorter
 * side on every pass. The three paints get their style and colour once in the constructor; only
 * their sizes change on each draw.
 */
package com.renvenia.customize;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Shows a score from 0 to 100 as a ring filled that far round, with the number in its middle.
 */
public class CircularScoreView extends View {
    private final Paint track = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint ring = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    private int score;

    public CircularScoreView(Context context, AttributeSet attrs) {
        super(context, attrs);
        track.setStyle(Paint.Style.STROKE);
        track.setColor(Color.parseColor("#D9D9D9"));
        ring.setStyle(Paint.Style.STROKE);
        ring.setColor(Color.parseColor("#2C5D6B"));
        ring.setStrokeCap(Paint.Cap.ROUND);
        text.setColor(Color.parseColor("#2C5D6B"));
        text.setTextAlign(Paint.Align.CENTER);
    }

    public void setScore(int score) {
        // Clamps to 0-100, so 130 becomes 100 and -5 becomes 0, and the arc never sweeps past a
        // full turn.
        this.score = Math.max(0, Math.min(100, score));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float size = Math.min(getWidth(), getHeight());
        float stroke = size / 10;
        track.setStrokeWidth(stroke);
        ring.setStrokeWidth(stroke);
        text.setTextSize(size / 4);
        // Insets the square by a whole stroke width. For a 200x300 view: size 200 and stroke 20
        // give a box from 20 to 180, and the offset below moves it down 50 to (20,70)-(180,230),
        // centred on y 150.
        bounds.set(stroke, stroke, size - stroke, size - stroke);
        bounds.offset((getWidth() - size) / 2, (getHeight() - size) / 2);
        canvas.drawOval(bounds, track);
        // Starts at -90 degrees, the top of the circle, and sweeps clockwise by score/100 of 360
        // degrees; a score of 75 sweeps 270 degrees.
        canvas.drawArc(bounds, -90, score * 360f / 100, false, ring);
        // Moving the baseline by half of descent plus ascent centres the digits vertically in the
        // ring.
        canvas.drawText(String.valueOf(score), bounds.centerX(),
                bounds.centerY() - (text.descent() + text.ascent()) / 2, text);
    }
}
