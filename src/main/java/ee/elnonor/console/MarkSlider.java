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
                // User changes made during a drag are held until onStopTrackingTouch. Key steps
                // arrive outside tracking and apply immediately.
                if(byUser && !moving) apply();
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
        float cy = h / 2f;
        // With h = 48 and w = 200, cy is 24 and radius is min(15.36, 38) = 15.36.
        float radius = Math.min(cy * 0.64f, w * 0.19f);
        /* dark frame, then the track colored by the lock state */
        ink.setColor(0xff020508);
        rect.set(cy - radius, cy - radius, w - cy + radius, cy + radius);
        canvas.drawRoundRect(rect, radius, radius, ink);
        ink.setColor(host.gate.locked() ? 0xff79452a : 0xff246648);
        rect.inset(2f, 2f);
        canvas.drawRoundRect(rect, radius, radius, ink);
        // The thumb center runs from cy to w − cy, so it is 24 at progress 0 and 176 at progress
        // 100 in that example.
        float cx = cy + (w - 2f * cy) * getProgress() / 100f;
        ink.setColor(0xff0a0d11);
        canvas.drawCircle(cx, cy, radius, ink);
        ink.setColor(0xffc7d0d7);
        canvas.drawCircle(cx, cy, radius * 0.84f, ink);
        ink.setColor(0xff525c65);
        // Three grip lines are spaced 0.24·radius apart around the thumb center.
        for(int notch = -1; notch <= 1; notch++) {
            float x = cx + notch * radius * 0.24f;
            float half = radius * 0.38f;
            canvas.drawRect(x - 1f, cy - half, x + 1f, cy + half, ink);
        }
    }

}
