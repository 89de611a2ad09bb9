/*
 * Turns a SeekBar into a hand-drawn two-position switch. The host's surface19 value maps to
 * progress 0, 100, or a neutral 50, and moving the bar clearly to one side asks the host to send
 * the opposite state. The listener, apply, sync and onTouchEvent share the moving, cancelled and
 * pending flags. sync is the one place that reconciles the bar with host data. While a request is
 * pending, the bar is disabled and held at the requested end until the host reports that value or
 * five seconds pass.
 */
package ee.elnonor.console;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.SeekBar;

final class SurfaceSlider extends SeekBar {
	final Console host;
	final Paint ink = new Paint(Paint.ANTI_ALIAS_FLAG);
	final RectF rect = new RectF();
	long until;
	boolean moving;
	boolean cancelled;
	int pending = -1;
	SurfaceSlider(Console c) {
		super(c);
		host = c;
		setMax(100);
		// One arrow-key press moves a full end-to-end step, clamped to 0..100.
		setKeyProgressIncrement(100);
		setThumb(new ColorDrawable(Color.TRANSPARENT));
		setProgressDrawable(new ColorDrawable(Color.TRANSPARENT));
		setPadding(c.dp(22), 0, c.dp(22), 0);
		setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			public void onStartTrackingTouch(SeekBar s) {
				moving = true;
			}
			public void onStopTrackingTouch(SeekBar s) {
				moving = false;
				if (!cancelled) apply();
			}
			public void onProgressChanged(SeekBar s, int value, boolean user) {
				invalidate();
				// Non-drag user changes such as keys apply at once, while drags wait for release.
				if (user && !moving && !cancelled) apply();
			}
		});
		sync();
	}
	/**
	 * A missing or unrecognised state reads as the middle, 50.
	 */
	int actual() {
		String state = host.data.optString("surface19", "");
		if ("Флоат".equals(state)) return 0;
		if ("Окно".equals(state)) return 100;
		return 50;
	}
	void apply() {
		int value = getProgress();
		// The ±5 dead zone means a release at 53 sends nothing and sync snaps the bar back, while
		// 30 targets 0.
		if (isEnabled() && host.online && Math.abs(value - 50) > 5) {
			int target = value < 50 ? 0 : 100;
			if (actual() != target) {
				pending = target;
				until = SystemClock.elapsedRealtime() + 5000L;
				// Target 0 sends 1 and target 100 sends 0.
				host.send("surface", target == 0 ? 1 : 0);
			}
		}
		sync();
	}
	void sync() {
		boolean link = host.online && host.data.has("surface19");
		// Pending clears when the link drops, when the host reports the requested value, or once
		// the 5000 ms deadline passes.
		if (!link || actual() == pending || SystemClock.elapsedRealtime() >= until) pending = -1;
		if (!link) moving = false;
		setEnabled(link && pending < 0);
		// The bar is not repositioned during a drag, so host updates do not pull the thumb from
		// under the finger.
		if (!moving) {
			int value = !link ? 50 : pending >= 0 ? pending : actual();
			setProgress(value);
			setContentDescription("Экран A · " + (!link ? "нет связи" :
					pending >= 0 ? "переключение" :
					value == 0 ? "виджет" : value == 100 ? "окно" : "в фоне"));
			invalidate();
		}
	}
	@Override public boolean onTouchEvent(MotionEvent e) {
		// This is set before the superclass handles the event, so listener callbacks fired inside
		// it see the cancel and skip apply.
		cancelled = e.getAction() == MotionEvent.ACTION_CANCEL;
		boolean touched = super.onTouchEvent(e);
		if (cancelled) {
			moving = false;
			sync();
			cancelled = false;
		}
		return touched;
	}
	@Override protected synchronized void onDraw(Canvas canvas) {
		float w = getWidth(), h = getHeight(), radius = h / 2f * .56f;
		float cx1 = w * .35f, cx2 = w * .65f;
		ink.setColor(isEnabled() ? 0xff30485d : 0xff24303c);
		rect.set(cx1 - radius, h / 2f - radius, cx2 + radius, h / 2f + radius);
		canvas.drawRoundRect(rect, radius, radius, ink);
		ink.setColor(pending >= 0 ? 0xffffb95b : isEnabled() ? 0xff54d9ff : 0xff77818a);
		// The thumb centre slides between 35% and 65% of the width; at progress 50 on width 200 it
		// sits at 70 + 60 × 0.5 = 100.
		canvas.drawCircle(cx1 + (cx2 - cx1) * getProgress() / 100f, h / 2f, radius * .84f, ink);
		ink.setTextAlign(Paint.Align.CENTER);
		ink.setTextSize(Math.min(host.dp(16), w * .055f));
		float y = h / 2f - (ink.ascent() + ink.descent()) / 2f;
		ink.setColor(isEnabled() && getProgress() < 50 ? 0xff54d9ff : 0xffadbcca);
		canvas.drawText("Виджет", w * .16f, y, ink);
		ink.setColor(isEnabled() && getProgress() > 50 ? 0xff54d9ff : 0xffadbcca);
		canvas.drawText("Окно", w * .84f, y, ink);
	}
}
