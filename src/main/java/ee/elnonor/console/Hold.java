/*
 * Tracks one press on a view and turns it into either a long hold or a short release. ACTION_DOWN
 * records the time and position in the shared fields, marks the view pressed and posts this object
 * as a 3000 ms timer. Later events of the same gesture cancel the press on movement past the touch
 * slop or on any event other than move or up. run() is both the timer callback and the long-press
 * path taken from a late ACTION_UP, and it rechecks the press before acting. cancel() clears the
 * pressed state and the pending timer.
 */
package ee.elnonor.console;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/** Long-press recognizer: holding for 3 s runs the action; an earlier release is
 * reported to the optional {@link Release} callback, flagged when it lasted at least 1 s.
 * Moving beyond the touch slop or any other gesture aborts the press. */
final class Hold implements View.OnTouchListener, Runnable {

    final View view;
    final Runnable action;
    final Release release;
    long start;
    float x;
    float y;
    boolean pressed;

    interface Release {
        void shortPress(boolean heavy);
    }

    Hold(View view, Runnable action) {
        this(view, action, null, true);
    }

    Hold(View view, Runnable action, Release release, boolean attach) {
        this.view = view;
        this.action = action;
        this.release = release;
        /* callers that forward touches themselves leave the listener unset */
        if(attach) view.setOnTouchListener(this);
    }

    void cancel() {
        pressed = false;
        /* drop the pending hold timer */
        view.removeCallbacks(this);
        view.setPressed(false);
        view.invalidate();
    }

    @Override
    public boolean onTouch(View v, MotionEvent e) {
        int action = e.getActionMasked();
        if(action == MotionEvent.ACTION_DOWN) {
            cancel();
            start = e.getEventTime();
            x = e.getX();
            y = e.getY();
            pressed = true;
            v.setPressed(true);
            v.postDelayed(this, 3000);
            return true;
        }
        // After a cancel, the rest of the gesture is consumed but ignored until the next
        // ACTION_DOWN.
        if(!pressed) return true;
        // Distance is measured from the DOWN point; with a slop of 24 px, a move of (18, 18) gives
        // about 25.5 and cancels.
        if(Math.hypot(e.getX() - x, e.getY() - y) > ViewConfiguration.get(v.getContext())
               .getScaledTouchSlop()) {
            cancel();
        } else if(action == MotionEvent.ACTION_UP) {
            // Event times share the uptimeMillis base that run() compares against start. Here 1500
            // ms reports shortPress(true) and 800 ms reports shortPress(false).
            long dt = e.getEventTime() - start;
            if(dt >= 3000) {
                run();
            } else {
                cancel();
                if(release != null) release.shortPress(dt >= 1000);
            }
        } else if(action != MotionEvent.ACTION_MOVE) {
            cancel();
        }
        return true;
    }

    @Override
    public void run() {
        /* the timer may fire after the press was lost, so the hold is re-checked here */
        boolean hold = pressed && view.isShown() && view.isPressed() &&
                       SystemClock.uptimeMillis() - start >= 3000;
        /* reset before running, the action may dismiss the view */
        cancel();
        if(hold) action.run();
    }
}
