/*
 * Draws a button that shows either a text label or an animated pair of gear wheels over a layered,
 * state-aware background. offline() puts it in text mode and mode() puts it in gear mode, idle or
 * engaged. onDraw paints the gears on top of the normal text drawing. While the button is engaged
 * it keeps asking for another frame, which makes the gears turn. onMeasure shrinks the label
 * horizontally before normal measurement. The nested Skin drawable draws the bezel and key cap and
 * follows the pressed and enabled states on its own.
 */
package ee.elnonor.console;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.SystemClock;
import android.text.TextPaint;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;

final class Deck extends Button {
    /**
     * A single path is built once and shared by every instance; onDraw draws it twice per frame,
     * once for each wheel.
     */
    static final Path wheel = wheelPath();
    /**
     * gears selects the gear icon instead of the text label; engaged selects the orange, meshed
     * and rotating form of the icon.
     */
    boolean gears, engaged;
    final Skin skin = new Skin();

    /**
     * Builds a 10-tooth outline: each tooth has four vertices at angle (i + z[j]) * 36°, with
     * radius 16 at its flanks and 23.5 at its tip. For example, i=0 and j=1 gives about -5.4° and
     * the point (23.4, -2.2). The even-odd fill makes the radius-9 circle a hole.
     */
    static Path wheelPath() {
        Path p = new Path();
        float[] z = { -.32f, -.15f, .15f, .32f }, r = { 16, 23.5f, 23.5f, 16 };
        for (int i = 0; i < 10; i++)
            for (int j = 0; j < 4; j++) {
                double a = (i + z[j]) * Math.PI / 5;
                float x = (float) Math.cos(a) * r[j], y = (float) Math.sin(a) * r[j];
                // Only the very first of the 40 vertices starts the contour; all the others
                // continue it.
                if (i + j == 0) p.moveTo(x, y); else p.lineTo(x, y);
            }
        p.close();
        p.addCircle(0, 0, 9, Path.Direction.CCW);
        p.setFillType(Path.FillType.EVEN_ODD);
        return p;
    }

    Deck(Context c) {
        super(c);
        // Skin reports itself stateful, so the button's pressed and enabled states reach its
        // onStateChange.
        setBackgroundDrawable(skin);
        setGravity(Gravity.CENTER);
        setTextColor(0xfff4f7fa);
        setTypeface(Typeface.create("sans-serif-condensed", Typeface.BOLD));
        setPadding(0, 0, 0, 0);
        setMinimumWidth(0); setMinimumHeight(0);
        setMinWidth(0); setMinHeight(0);
        setIncludeFontPadding(false);
        setMaxLines(1);
        setHorizontallyScrolling(false);
        setEllipsize(null);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) setAllCaps(false);
    }

    void mode(boolean drive) {
        // Skips redundant work when the button is already in gear mode with the same state. A call
        // made while offline always goes through, because gears is false then.
        if (gears && engaged == drive) return;
        gears = true; engaged = drive;
        // The label is cleared so that super.onDraw paints no text under the gears.
        setText("");
        setContentDescription(drive ? "В работе · завершить поездку" : "Наблюдение · начать поездку");
        invalidate();
    }

    void offline() {
        // Already offline with this label, so nothing would change.
        if (!gears && "НЕТ СВЯЗИ".contentEquals(getText())) return;
        gears = false; engaged = false;
        setText("НЕТ СВЯЗИ");
        setContentDescription("Нет связи с A");
        invalidate();
    }

    @Override protected void onDraw(Canvas c) {
        super.onDraw(c);
        if (!gears) return;
        // Fits a 142×74 design box into the view. For a 284×100 view, s = min(2, 1.35) = 1.35.
        float s = Math.min(getWidth() / 142f, getHeight() / 74f);
        c.save();
        c.translate(getWidth() * .5f, getHeight() * .5f + (isPressed() ? 2 * s : 0));
        c.scale(s, s);
        // Gives 0 to 360 degrees over each 12-second cycle of uptime, which is one turn every 12
        // seconds. The idle icon stays at 0.
        float a = engaged ? SystemClock.uptimeMillis() % 12000 * .03f : 0;
        Paint p = skin.paint; p.setStyle(Paint.Style.FILL);
        p.setColor(engaged ? 0xffff9228 : 0xff9caab9);
        for (int i = -1; i <= 1; i += 2) {
            c.save();
            // The centres are 42 units apart when engaged, which is less than twice the 23.5 tip
            // radius, so the teeth overlap. When idle they are 64 apart, so the wheels stand
            // separately.
            c.translate((engaged ? 21 : 32) * i, 0);
            // The wheels turn in opposite directions. The 18° offset is half of the 36° tooth
            // pitch, so the teeth of one wheel fall between the teeth of the other.
            c.rotate(i < 0 ? a : 18 - a);
            c.drawPath(wheel, p);
            c.drawCircle(0, 0, 4, p);
            c.restore();
        }
        c.restore();
        // Schedules the next frame about 50 ms later only while the button is engaged and visible.
        // Once it is hidden the loop stops by itself until something invalidates the view again.
        if (engaged && isShown() && getWindowVisibility() == VISIBLE)
            postInvalidateDelayed(50);
    }

    @Override protected void onMeasure(int ws, int hs) {
        int w = View.MeasureSpec.getSize(ws);
        float sx = 1, max = Math.max(1, w * .82f);
        String s = getText().toString();
        // Measures on a copy reset to scale 1, so the width is the natural one and not one already
        // shrunk by an earlier pass.
        TextPaint tp = new TextPaint(getPaint());
        tp.setTextScaleX(1);
        // For example, with w=200 the limit is 164; a label width of 328 gives sx=0.5. When w is 0
        // the scale stays at 1.
        float tw = tp.measureText(s);
        // squeeze the label horizontally so it fits into 82% of the width
        if (w != 0 && !(tw <= max)) sx = Math.max(.35f, max / tw);
        // Changes the scale only on a real difference, so repeated measure passes do not keep
        // resetting it.
        if (Math.abs(getTextScaleX() - sx) > .001f) setTextScaleX(sx);
        super.onMeasure(ws, hs);
    }

    static final class Skin extends Drawable {
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        Shader metal, cap;
        final RectF rect = new RectF();
        boolean pressed, off, sign;
        int accent;

        @Override public boolean isStateful() { return true; }
        @Override protected boolean onStateChange(int[] s) {
            // Each pass starts with off=true and pressed=false, so a state set without
            // state_enabled draws as disabled.
            off = true; pressed = false;
            for (int v : s) {
                if (v == android.R.attr.state_pressed) pressed = true;
                if (v == android.R.attr.state_enabled) off = false;
            }
            invalidateSelf(); return true;
        }
        @Override protected void onBoundsChange(Rect r) {
            // The height is clamped to at least 1 so the gradients never span zero length.
            float h = Math.max(1, r.height());
            metal = new LinearGradient(0, 0, 0, h, new int[] { 0xffa4afba, 0xff444d58, 0xff222832, 0xff505760 }, new float[] { 0, .12f, .85f, 1 }, Shader.TileMode.CLAMP);
            cap = new LinearGradient(0, 0, 0, h, new int[] { 0xff434b55, 0xff212833, 0xff11151b, 0xff090c11 }, null, Shader.TileMode.CLAMP);
        }
        /**
         * Draws a rounded rect inset on every side. The shader is cleared afterwards so later
         * plain-colour boxes are not tinted.
         */
        void box(Canvas c, float inset, float radius, int color, Shader s) {
            rect.set(getBounds());
            rect.inset(inset, inset);
            paint.setColor(color);
            paint.setShader(s);
            c.drawRoundRect(rect, radius, radius, paint);
            paint.setShader(null);
        }
        @Override public void draw(Canvas c) {
            // u is 1% of the shorter side, and every inset and radius below is scaled by it.
            float u = Math.min(getBounds().height(), getBounds().width()) / 100f;
            if (u <= 0) return;
            paint.setStyle(Paint.Style.FILL);

            // Draws, from outside in: the metal bezel, a dark ring, then a near-black well behind
            // the cap.
            box(c, 0, 10 * u, Color.WHITE, metal);
            box(c, 2 * u, 9 * u, 0xff222731, null);
            box(c, 5 * u, 7 * u, 0xff040508, null);

            c.save();
            // The pressed cap sinks 2u; save and restore keep this shift to the cap layers only.
            if (pressed) c.translate(0, 2 * u);
            box(c, 7 * u, 6 * u, Color.WHITE, cap);
            if (accent != 0) {
                box(c, 7 * u, 7 * u, 0xff0a0c10, null);
                // Keeps the accent's RGB and replaces its alpha. The 24 fills step inward, and the
                // first 4 use alpha 10 while the rest use 1, so they stack into a soft glow.
                for (int i = 0; i < 24; i++)
                    box(c, (7f + i * .82f) * u, 6 * u, accent & 0xffffff | ((i < 4 ? 10 : 1) << 24), null);

                paint.setStyle(Paint.Style.STROKE);
                // Strokes go from the widest and faintest (alpha 12) to the narrowest at alpha
                // 140, which builds a halo around the final crisp outline.
                for (int i = 14; i >= 1; i--) {
                    paint.setStrokeWidth(1.25f * i * u);
                    box(c, (8 + i * .56f) * u, 6 * u, accent & 0xffffff | ((i == 1 ? 140 : 12) << 24), null);
                }

                paint.setStrokeWidth(1.3f * u);
                box(c, 8 * u, 6 * u, accent, null);
            } else if (sign) {
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(2.4f * u);
                box(c, 8 * u, 6 * u, off ? 0xff55464b : 0xffde4452, null);
            }

            paint.setStyle(Paint.Style.FILL);
            // Dims the cap with a half-black veil when disabled and a lighter one when pressed.
            if (off || pressed) box(c, 6 * u, 6 * u, off ? 0x80000000 : 0x55000000, null);
            c.restore();
        }
        @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
        @Override public void setAlpha(int a) {}
        @Override public void setColorFilter(ColorFilter f) {}
    }
}
