/*
 * Presents the host Console's mark gate as a 0..100 seek bar. apply() passes the position to
 * host.lockMarks, and sync() snaps the position back to 0 or 100 from host.gate. Drags apply when
 * tracking stops, while key presses apply at once. An ACTION_CANCEL raises cancelled so the stop
 * callback skips apply, then resyncs. onDraw paints the track and thumb from the current progress
 * and gate.
 */
package ee.elnonor.console;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.view.MotionEvent;
import android.widget.SeekBar;

/** Two-position switch that locks (left) or allows (right) marks; drawn in onDraw. */
final class MarkSlider extends SeekBar {
    final Paint ink = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    final RectF rect = new RectF();
    final Console host;
    boolean cancelled;

    MarkSlider(Console c) {
        super(c);
        host = c;
        setMax(100);
        /* hide the default thumb and track, the switch is painted by hand */
        setThumb(new ColorDrawable(0));
        setProgressDrawable(new ColorDrawable(0));
        setPadding(c.dp(12), 0, c.dp(12), 0);
        // Runs before the listener is attached, so setting the initial position cannot reach
        // apply().
        sync();
        setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
            private boolean moving;

            public void onStartTrackingTouch(SeekBar s) {
                moving = true;
            }
            public void onStopTrackingTouch(SeekBar s) {
                moving = false;
                if(!cancelled) apply();
            }
            public void onProgressChanged(SeekBar s, int p, boolean byUser) {
                invalidate();
                boolean programmatic = !moving;
                // User changes made during a drag are held until onStopTrackingTouch. Key steps
                // arrive outside tracking and apply immediately.
                if(byUser && programmatic) apply();
            }
        });
        // One key step crosses the whole range, from 0 straight to 100.
        setKeyProgressIncrement(100);
    }

    void apply() {
        /* left half locks, right half allows */
        host.lockMarks(getProgress() < 50);
        // Re-reading the gate afterwards leaves the thumb at whichever end the gate now reports,
        // not where the finger let go.
        sync();
    }

    void sync() {
        /* snap to the end that matches the gate */
        setProgress(host.gate.locked() ? 0 : 100);
        setContentDescription(host.gate.locked() ? "Метки заблокированы" : "Метки разрешены");
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        /* a cancelled drag must not apply the position it was cancelled at */
        if(event.getAction() == MotionEvent.ACTION_CANCEL) {
            // The flag is raised only for the duration of the super call, during which the seek
            // bar's stop-tracking callback can run.
            cancelled = true;
            super.onTouchEvent(event);
            cancelled = false;
            sync();
            return true;
        }
        return super.onTouchEvent(event);
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        float w = getWidth();
        float h = getHeight();
        float cyf = h / 2f;
        // With h = 48 and w = 200, cyf is 24 and rf is min(15.36, 38) = 15.36.
        float rf = Math.min(cyf * 0.64f, w * 0.19f);
        /* dark frame, then the track colored by the lock state */
        ink.setColor(0xff020508);
        rect.set(cyf - rf, cyf - rf, w - cyf + rf, cyf + rf);
        canvas.drawRoundRect(rect, rf, rf, ink);
        ink.setColor(host.gate.locked() ? 0xff79452a : 0xff246648);
        rect.inset(2f, 2f);
        canvas.drawRoundRect(rect, rf, rf, ink);
        // The thumb center runs from cyf to w − cyf, so it is 24 at progress 0 and 176 at progress
        // 100 in that example.
        float cxf = cyf + (w - 2f * cyf) * getProgress() / 100f;
        ink.setColor(0xff0a0d11);
        canvas.drawCircle(cxf, cyf, rf, ink);
        ink.setColor(0xffc7d0d7);
        canvas.drawCircle(cxf, cyf, rf * 0.84f, ink);
        ink.setColor(0xff525c65);
        // Three grip lines are spaced 0.24·rf apart around the thumb center.
        for(int notch = -1; notch <= 1; notch++) {
            float mx = cxf + notch * rf * 0.24f;
            float marh = rf * 0.38f;
            canvas.drawRect(mx - 1f, cyf - marh, mx + 1f, cyf + marh, ink);
        }
    }

}
