/*
 * Draws a fixed vector picture laid out in a 20-unit coordinate space. The constructor prepares
 * the mouth path and round stroke caps. draw() saves the canvas, moves, scales and tilts it, draws
 * the fills and then the strokes with the single shared Paint, and restores. The shapes rely on
 * their order, because each one sets only the paint properties it changes.
 */
package ee.elnonor.console;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;

/** A small sun-face picture drawn at a given center and radius. */
final class Morning {

    /**
     * The gradient is given in artwork units, so it scales and rotates with the canvas transform.
     */
    private final Shader gold =
        new RadialGradient(-5, -8, 27, 0xffffe578, 0xffdb8025, Shader.TileMode.CLAMP);
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private final Path mouth = new Path();

    Morning() {
        paint.setStrokeCap(Paint.Cap.ROUND);
        // mouth curve
        mouth.moveTo(-8, 8);
        mouth.cubicTo(-1, 2, 1, 13, 9, 6);
    }


    /** Draws the picture centered at `cx, cy` with the given radius. */
    void draw(Canvas canvas, float cx, float cy, float radius) {
        canvas.save();
        canvas.translate(cx, cy);
        /* the artwork is laid out for a radius of 20 */
        canvas.scale(radius / 20f, radius / 20f);
        canvas.rotate(-9f);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xff402532); canvas.drawCircle(0, 0, 20, paint);
        paint.setShader(gold);       canvas.drawCircle(0, 0, 19, paint);
        // Without clearing the shader, every later shape would paint the gradient instead of its
        // own color.
        paint.setShader(null);
        paint.setColor(0xff864460); oval.set(-15, -9, -1, 4); canvas.drawOval(oval, paint);
        paint.setColor(0xff512d58); canvas.drawCircle(-8, -3, 5, paint);
        // drawLine strokes with this width even though the style is still FILL.
        paint.setColor(0xff27192a); paint.setStrokeWidth(2.4f);
        canvas.drawLine(-12, -4, -4, -2, paint);
        paint.setColor(0xffefb7c8); paint.setStrokeWidth(1.2f);
        canvas.drawLine(-11, -1, -6, 0, paint);
        paint.setColor(0xfffff1cb); oval.set(3, -7, 14, 1); canvas.drawOval(oval, paint);
        paint.setColor(0xff361c21); canvas.drawCircle(8, -2, 2.4f, paint);
        paint.setStrokeWidth(2.5f);
        canvas.drawLine(3, -6, 14, -4, paint);
        canvas.drawLine(5, -11, 11, -10, paint);
        paint.setColor(0xffdb5729); canvas.drawCircle(0, 3, 2.7f, paint);
        // Only the mouth path and the lines after it use this stroke style.
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(0xff4a221c); paint.setStrokeWidth(2.5f);
        canvas.drawPath(mouth, paint);
        paint.setStrokeWidth(1.3f);
        // Draws five short ticks along the chin, at x from −8 to 8 and y from 10 to 12.
        for(int tick = -2; tick <= 2; tick++) {
            int sx = tick * 4; int sy = 12 - Math.abs(tick);
            canvas.drawLine(sx, sy, sx - 1, sy + 2, paint);
        }
        paint.setStrokeWidth(2.5f);
        canvas.drawLine(-6, -17, -10, -20, paint);
        canvas.drawLine(-5, -17, -4, -21, paint);
        canvas.drawLine(-2, -17, 1, -20, paint);
        // Undoes the translate, scale and rotate so the caller's canvas is unchanged.
        canvas.restore();
    }
}
