/*
 * Draws the JSON model given to show(), cleared with clear(). onDraw takes one of three branches:
 * a waiting text when there is no model, a fitted polyline for "path" or "section", or a course-up
 * view of "lines" and "dots" with a center marker. The zoom factor from zoom() affects only the
 * course-up branch.
 */
package ee.elnonor.console;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

import org.json.JSONArray;
import org.json.JSONObject;

/** Map view drawn from a JSON model: either a recorded track or section ("path" /
 * "section"), or course-up road lines and labelled dots around the current position. */
class RoadMap extends View {
    /**
     * One Paint serves every shape. Color, width and style persist between draws, so each branch
     * sets what it needs.
     */
    Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
    JSONObject model;
    float density;
    int scale = 1;

    RoadMap(Context context) {
        super(context);
        density = getResources().getDisplayMetrics().density;
        setBackgroundColor(0xff162432);
    }

    void clear() {
        model = null;
        invalidate();
    }

    void show(JSONObject m) {
        model = m;
        invalidate();
    }

    /** Cycles the zoom factor through 1, 2 and 4. */
    void zoom() {
        // Cycles 1 → 2 → 4 → 1.
        scale = scale == 4 ? 1 : scale << 1;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int mapWidth = getWidth();
        int mapHeight = getHeight();
        // Reset on every draw because the section branch enlarges the text to 15 dp.
        p.setTextSize(11f * density);
        p.setColor(0xffc7ddea);
        if(model == null) {
            canvas.drawText("Карта A · ожидание GPS", 10f, mapHeight / 2, p);
            return;
        }
        /* a section, when present, is drawn instead of the plain path */
        JSONArray chart = model.optJSONArray("path");
        if(model.has("section")) chart = model.optJSONArray("section");
        if(chart != null) {
            /* flat x/y pairs; x is compressed by 0.52 before fitting the bounds into the view */
            float minX = 100000000f;
            float maxX = -100000000f;
            float maxY = -100000000f;
            float minY = 100000000f;
            for(int j = 0; j < chart.length(); j += 2) {
                float x = chart.optInt(j) * 0.52f;
                float y = chart.optInt(j + 1);
                minX = Math.min(minX, x); maxX = Math.max(maxX, x);
                minY = Math.min(minY, y); maxY = Math.max(maxY, y);
            }
            // The +1 keeps a single point or a flat track from dividing by zero. With width 300
            // and an x range of 99, height 200 and a y range of 49, the scale is min(3, 4)·0.88 =
            // 2.64.
            float fit = Math.min(mapWidth / (maxX - minX + 1), mapHeight / (maxY - minY + 1)) * 0.88f;
            p.setColor(0xff48c8ff);
            p.setStrokeWidth(2f * density);
            float bx = 0; float by = 0;
            for(int q = 0; q < chart.length(); q += 2) {
                float sx = mapWidth / 2 + (chart.optInt(q) * 0.52f - (minX + maxX) / 2f) * fit;
                // Y is subtracted because screen y grows downward; both axes are centered on the
                // middle of the bounding box.
                float sy = mapHeight / 2 - (chart.optInt(q + 1) - (minY + maxY) / 2f) * fit;
                // The first point gets a dot, and each later point a line from the previous one
                // held in bx, by.
                if(q > 0) canvas.drawLine(bx, by, sx, sy, p);
                else canvas.drawCircle(sx, sy, 5f * density, p);
                bx = sx; by = sy;
            }
            // The last point is marked orange.
            p.setColor(0xffffb635);
            canvas.drawCircle(bx, by, 5f * density, p);
            if(model.has("section")) {
                // Recomputes the first point's screen position to place the A label.
                float ax = mapWidth / 2 + (chart.optInt(0) * 0.52f - (minX + maxX) / 2f) * fit;
                float ay = mapHeight / 2 - (chart.optInt(1) - (minY + maxY) / 2f) * fit;
                p.setColor(Color.WHITE);
                p.setTextSize(15f * density);
                canvas.drawText("A", ax + 6f * density, ay, p);
                canvas.drawText("B", bx + 6f * density, by, p);
                int way = model.optInt("way");
                // Only 3 and 1 are named; any other value, including a missing "way" read as 0,
                // shows B → A.
                String label = way == 3 ? "A ↔ B" : way == 1 ? "A → B" : "B → A";
                canvas.drawText(label, 8, mapHeight - 8, p);
            }
            return;
        }
        JSONArray ways = model.optJSONArray("lines");
        JSONArray pins = model.optJSONArray("dots");
        float course = (float) model.optDouble("course", 0);
        // With a shortest side of 330 px and a scale of 2, one model unit is 2 px.
        float span = Math.min(mapWidth, mapHeight) * scale / 330f;
        /* the map is rotated course-up; dot labels are turned back upright */
        canvas.save();
        canvas.translate(mapWidth / 2, mapHeight / 2);
        canvas.rotate(-course);
        p.setStrokeWidth(3f * density);
        // Each line takes five ints: x1, y1, x2, y2 and a flag; a positive flag draws teal,
        // otherwise red.
        for(int i = 0; ways != null && i < ways.length(); i += 5) {
            p.setColor(ways.optInt(i + 4) > 0 ? 0xff468993 : 0xffae5964);
            canvas.drawLine(ways.optInt(i) * span, -ways.optInt(i + 1) * span,
                ways.optInt(i + 2) * span, -ways.optInt(i + 3) * span, p);
        }
        for(int i = 0; pins != null && i < pins.length(); i++) {
            JSONArray pin = pins.optJSONArray(i);
            canvas.save();
            canvas.translate(pin.optInt(0) * span, -pin.optInt(1) * span);
            // Cancels the outer rotate(−course) so the dot and its label stay upright.
            canvas.rotate(course);
            p.setColor(0xffffc45e);
            canvas.drawCircle(0, 0, 4f * density, p);
            canvas.drawText(pin.optString(2), 6f * density, 0, p);
            canvas.restore();
        }
        canvas.restore();
        /* position marker in the center, in dp units */
        canvas.save();
        canvas.translate(mapWidth / 2, mapHeight / 2);
        // Marker coordinates below are in dp.
        canvas.scale(density, density);
        if(model.has("detail")) {
            p.setColor(0xffff5d52);
            canvas.drawCircle(0, 0, 9, p);
            p.setColor(Color.WHITE);
            canvas.drawCircle(0, 0, 4, p);
            // Restored before the text so the attribution is not scaled. This branch shows no zoom
            // factor.
            canvas.restore();
            canvas.drawText("© OpenStreetMap contributors", 8, mapHeight - 7, p);
            return;
        }
        /* heading arrow */
        Path arrow = new Path();
        arrow.moveTo(0, -14); arrow.lineTo(9, 10); arrow.lineTo(0, 6); arrow.lineTo(-9, 10); arrow.close();
        // Stroking white before filling leaves a white outline around the blue arrow.
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(3f);
        p.setColor(Color.WHITE);
        canvas.drawPath(arrow, p);
        // Left as FILL so the next draw's text and circles are filled.
        p.setStyle(Paint.Style.FILL);
        p.setColor(0xff00baf7);
        canvas.drawPath(arrow, p);
        canvas.restore();
        p.setColor(Color.WHITE);
        canvas.drawText("© OpenStreetMap contributors" + "  ·  ×" + scale, 8, mapHeight - 7, p);
    }
}
