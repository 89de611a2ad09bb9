/*
 * Stand-in for tablet "A", the device Console controls (not A's own software). It starts from
 * a.json, keeps its own state, and answers each JSON command from Console with its whole state
 * plus what that command asked for, changing the state by the command's values. Link connects
 * Console's RFCOMM sockets to it.
 */
package ee.elnonor.console;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TabletA {
    static final int[] speeds = {5, 10, 20, 30, 40, 50, 60, 70, 80, 90, 100, 110, 120};
    final JSONObject a, s;
    final JSONArray settings, tracks = new JSONArray(), found = new JSONArray();
    final ArrayList<JSONObject> marks = new ArrayList<>();
    final JSONObject paths = new JSONObject();
    final List<Closeable> sessions = new CopyOnWriteArrayList<>();
    JSONObject removed;
    JSONArray track, section;
    String ticket = "";
    int next, x, y, calibration;
    long asked;
    /** Out of range: connections fail until it comes back. */
    volatile boolean away;

    TabletA() throws IOException, JSONException {
        try (InputStream in = TabletA.class.getResourceAsStream("a.json")) {
            a = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        s = a.getJSONObject("state");
        settings = a.getJSONArray("settings");
        x = a.getJSONArray("position").getInt(0);
        y = a.getJSONArray("position").getInt(1);
        derive();
    }

    boolean listens(UUID service) {
        return !away && service.toString().equals(a.optString("service"));
    }

    /** One RFCOMM session: the version handshake, then one reply for each command. */
    void accept(InputStream sink, OutputStream feeder) {
        sessions.add(feeder);
        new Thread(() -> {
            try (DataInputStream in = new DataInputStream(sink); DataOutputStream out = new DataOutputStream(feeder)) {
                if (!"LIMIT-B-16".equals(in.readUTF())) return;
                out.writeUTF("LIMIT-A-16");
                out.flush();
                while (true) {
                    out.writeUTF(answer(new JSONObject(in.readUTF())).toString());
                    out.flush();
                }
            } catch (IOException | JSONException ended) {
            } finally {
                sessions.remove(feeder);
            }
        }, "A").start();
    }

    /** A ends every open session from its side. */
    void drop() {
        for (Closeable session : sessions) try { session.close(); } catch (IOException ignored) {}
    }

    synchronized JSONObject answer(JSONObject c) throws JSONException {
        String op = c.optString("op"), key = c.optString("key");
        int v = c.optInt("v");
        JSONObject r = new JSONObject();
        drive();
        switch (op) {
            case "mark": mark(Console.names[v], v < 12 ? -2210734 : -15202); r.put("flash18", true); break;
            case "count": s.put("count", Math.max(0, s.optInt("count") + v)); break;
            case "zero": s.put("count", 0); r.put("msg", "✓ Счётчик обнулён").put("edge25", -11351297); break;
            case "rec": rec(v == 1); r.put("msg", v == 1 ? "✓ REC · запись трека" : "✓ REC · трек сохранён"); break;
            case "drive": s.put("drive", v == 1); break;
            case "undo": undo(key, r); break;
            case "distance": s.put("km", 0.0); r.put("msg", "✓ Пробег сброшен"); break;
            case "bias": s.put("phase281", 0).put("cal281", ""); r.put("msg", "✓ Калибровка сброшена"); break;
            case "set": set(key, v, c.optInt("old"), r); break;
            case "settings": r.put("settings", settings); break;
            case "marks":
                JSONArray page = new JSONArray();
                for (int i = v; i < Math.min(v + 25, marks.size()); i++) page.put(row(marks.get(i)));
                r.put("marks", page).put("page", v).put("total", marks.size());
                break;
            case "detail": case "approve": case "queue": case "edit": case "remove": review(op, key, v, r); break;
            case "tracks": r.put("tracks", tracks); break;
            case "route":
                r.put("path", paths.getJSONArray(key)).put("ticket", "gpx-" + key).put("description", title(key));
                break;
            case "preview": preview(r); break;
            case "send": publish(key); break;
            case "open": r.put("msg", "A · открыт раздел " + v); break;
            case "surface": s.put("surface19", v == 1 ? "Флоат" : "Окно").put("float", v == 1); break;
            case "frame": frame(v); break;
            case "lock": a.put("locked", !a.optBoolean("locked")); r.put("msg", a.optBoolean("locked") ? "Виджет закреплён" : "Виджет откреплён"); break;
            case "ab33": ab(v, key, r); break;
            case "sense21":
                if (key.equals(s.optString("sense21"))) {
                    if (v == 1) mark(s.optString("type21"), -15202).put("flag", true);
                    s.put("sense21", "");
                }
                break;
            case "obd26": obd(v, key); break;
            case "cal281": s.put("phase281", 1); calibration = 0; break;
            case "model27": a.put("model", s.getJSONArray("models27").getString(v)); break;
            case "source31":
                if (v / 10 == 0) a.put("mode", v % 10);
                else if (v / 10 == 1) a.put("car", Sources.cars[v % 10]).put("mode", 0);
                else tool(v % 10);
                break;
        }
        derive();
        JSONObject reply = new JSONObject(s.toString());
        for (Iterator<String> names = r.keys(); names.hasNext(); ) { String name = names.next(); reply.put(name, r.get(name)); }
        if (c.optBoolean("map")) around(reply, x, y);
        if (c.optBoolean("list26")) reply.put("devices26", found);
        return reply;
    }

    /** While driving A moves along its course and counts kilometres; REC records the way. */
    void drive() throws JSONException {
        if (!s.optBoolean("drive")) return;
        int speed = Math.max(0, s.optInt("speed"));
        double course = Math.toRadians(a.optInt("course"));
        x += (int) Math.round(speed * Math.sin(course) / 20);
        y += (int) Math.round(speed * Math.cos(course) / 20);
        s.put("km", s.optDouble("km") + speed / 3600.0);
        if (s.optBoolean("rec")) track.put(x).put(y);
    }

    /** The state that follows from the rest: speed source, reports, question, OSM note. */
    void derive() throws JSONException {
        JSONObject in = a.getJSONObject("readings");
        int mode = a.optInt("mode"), pick = Sources.pick(mode, in.optInt("obd"), in.optInt("gps"), in.optInt("can"));
        s.put("source27", new String[]{"—", "GPS", "OBD", "CAN"}[pick]).put("estimated", pick == 1)
            .put("speed", pick == 0 ? -1 : in.optInt(new String[]{"", "gps", "obd", "can"}[pick]))
            .put("stream31", pick == 3 ? "CAN" : "OBD");
        s.put("report31", "Источник · " + Sources.modes[mode] + " · сейчас " + s.optString("source27")
            + "\nАвтомобиль · " + a.optString("car") + "\nШины · " + a.optString("tyres") + " · IMU " + (a.optBoolean("imu") ? "вкл" : "выкл"));
        String adapter = a.optString("adapter");
        s.put("obdStatus26", "OBD · " + (adapter.isEmpty() ? "адаптер не выбран" : adapter + " · " + a.optString("link")) + " · " + a.optString("model"));
        if (s.optInt("phase281") == 1 && ++calibration >= 10) {
            s.put("phase281", 2).put("cal281", String.format(Locale.ROOT, "✓ k = %.3f", in.optDouble("gps") / in.optDouble("obd")));
        } else if (s.optInt("phase281") == 1) s.put("cal281", "замер " + calibration * 10 + "%");
        JSONArray detections = a.getJSONArray("detections");
        long now = System.currentTimeMillis();
        if (!s.optString("sense21").isEmpty() && now - asked > s.optLong("ttl21")) s.put("sense21", "");
        if (s.optString("sense21").isEmpty() && s.optBoolean("drive") && detections.length() > 0) {
            s.put("sense21", "rs" + ++next).put("type21", detections.remove(0)).put("ttl21", a.optInt("ttl"));
            asked = now;
        }
        int queued = 0;
        for (JSONObject m : marks) if (m.optInt("state") == 2) queued++;
        s.put("osm", queued > 0 ? "OSM · в очереди: " + queued : "");
        s.put("canUndo18", removed != null || find(s.optString("undo18")) != null);
        int[] f = frameBox();
        s.put("frame", !a.optBoolean("hidden") ? f[0] + "," + f[1] + " · " + f[2] + "×" + f[3] + (a.optBoolean("editing") ? " · настройка" : "") : "скрыта");
    }

    JSONObject mark(String title, int color) throws JSONException {
        JSONObject m = new JSONObject().put("key", "m" + ++next).put("title", title).put("state", 0).put("x", x).put("y", y)
            .put("line1", String.format(Locale.ROOT, "км %.1f · %d км/ч", s.optDouble("km"), s.optInt("speed")))
            .put("line2", "Ограничение " + s.optInt("limit") + " · " + s.optString("source27"));
        marks.add(m);
        removed = null;
        s.put("undo18", m.getString("key")).put("restore18", false).put("event18", "Метка · " + title).put("color18", color);
        return m;
    }

    JSONObject find(String key) {
        for (JSONObject m : marks) if (m.optString("key").equals(key)) return m;
        return null;
    }

    JSONArray row(JSONObject m) {
        return new JSONArray().put(m.optString("key")).put(m.optString("title")).put(m.optString("line1"))
            .put(m.optString("line2")).put(m.optInt("state")).put(m.optBoolean("flag"));
    }

    void undo(String key, JSONObject r) throws JSONException {
        JSONObject m = find(key);
        if (removed != null && removed.optString("key").equals(key)) {
            marks.add(removed);
            s.put("restore18", false).put("event18", "Возвращено · " + removed.optString("title"));
            removed = null;
        } else if (m != null && key.equals(s.optString("undo18"))) {
            marks.remove(m);
            removed = m;
            s.put("restore18", true).put("event18", "Отменено · " + m.optString("title"));
        } else r.put("msg", "Нечего отменять");
    }

    void rec(boolean on) throws JSONException {
        if (on && !s.optBoolean("rec")) track = new JSONArray().put(x).put(y);
        if (!on && s.optBoolean("rec")) {
            String id = "t" + ++next;
            paths.put(id, track);
            tracks.put(new JSONArray().put(id).put("Трек " + (tracks.length() + 1) + " · точек " + track.length() / 2));
        }
        s.put("rec", on);
    }

    String title(String track) {
        for (int i = 0; i < tracks.length(); i++)
            if (tracks.optJSONArray(i).optString(0).equals(track)) return tracks.optJSONArray(i).optString(1);
        return "";
    }

    /** A setting changes only from the value Console saw; each change bumps rev. */
    void set(String key, int v, int old, JSONObject r) throws JSONException {
        JSONArray item = null;
        for (int i = 0; i < settings.length(); i++) if (settings.getJSONArray(i).getString(0).equals(key)) item = settings.getJSONArray(i);
        int current = key.equals("auto15") ? (s.optBoolean("auto") ? 1 : 0) : item == null ? old : item.getInt(2);
        if (current != old) { r.put("msg", "Значение уже изменено на A"); return; }
        if (item != null) item.put(2, v);
        if (key.equals("auto15")) s.put("auto", v == 1);
        s.put("rev", s.optInt("rev") + 1);
    }

    void review(String op, String key, int v, JSONObject r) throws JSONException {
        JSONObject m = find(key);
        if (m == null) { r.put("msg", "Метка не найдена на A"); return; }
        int state = m.optInt("state");
        if (op.equals("detail")) {
            r.put("detail", row(m));
            around(r, m.optInt("x"), m.optInt("y"));
            if (m.has("section")) r.put("section", m.get("section")).put("way", 1);
        } else if (op.equals("approve") && state == 0) m.put("state", 1);
        else if (op.equals("queue") && (state == 1 || state == 2)) m.put("state", 3 - state);
        else if (op.equals("edit")) m.put("title", Console.names[v]);
        else if (op.equals("remove")) marks.remove(m);
    }

    void preview(JSONObject r) throws JSONException {
        StringBuilder text = new StringBuilder();
        for (JSONObject m : marks)
            if (m.optInt("state") == 2) text.append("• ").append(m.optString("title")).append(" · ").append(m.optString("line1")).append("\n");
        ticket = text.length() == 0 ? "" : "osm-" + ++next;
        if (ticket.isEmpty()) r.put("msg", "Очередь OSM пуста");
        else r.put("preview", "Будет отправлено в OpenStreetMap:\n" + text).put("ticket", ticket);
    }

    void publish(String key) throws JSONException {
        String result = "Билет устарел · откройте предпросмотр снова";
        if (!ticket.isEmpty() && key.equals(ticket)) {
            int sent = 0;
            for (JSONObject m : marks) if (m.optInt("state") == 2) { m.put("state", 3); sent++; }
            ticket = "";
            result = "✓ OSM · отправлено меток: " + sent;
        } else if (key.startsWith("gpx-") && paths.has(key.substring(4))) result = "✓ GPX · загружен " + title(key.substring(4));
        s.put("seq19", s.optInt("seq19") + 1).put("result19", result);
    }

    int[] frameBox() throws JSONException {
        JSONArray f = a.getJSONArray("frame");
        return new int[]{f.getInt(0), f.getInt(1), f.getInt(2), f.getInt(3)};
    }

    /** The observation frame on A's screen, in percent of the screen. */
    void frame(int v) throws JSONException {
        int[] f = frameBox();
        if (v == 0 || v == 1) a.put("editing", v == 0).put("hidden", false);
        else if (v == 2) { f[0] = (100 - f[2]) / 2; f[1] = (100 - f[3]) / 2; }
        else if (v >= 3 && v <= 6) f[v < 5 ? 0 : 1] += v % 2 == 1 ? -5 : 5;
        else if (v >= 7 && v <= 10) f[v < 9 ? 2 : 3] += v % 2 == 1 ? -5 : 5;
        else if (v == 11) a.put("hidden", true);
        else if (v == 12) a.put("reading", true);
        a.put("frame", new JSONArray(f));
    }

    /** The A → B section: A's point, B's point, then its speed; -1 cancels it. */
    void ab(int v, String key, JSONObject r) throws JSONException {
        int state = s.optInt("abState");
        if (!key.equals(s.optString("abKey"))) r.put("msg", "Участок устарел");
        else if (v == -1) { s.put("abState", 0).put("abKey", "").put("abTitle", "A → B"); r.put("msg", "Участок отменён"); }
        else if (v == 0 && state == 0) {
            section = new JSONArray().put(x).put(y);
            s.put("abState", 1).put("abKey", "ab" + ++next).put("abTitle", "B · конец участка");
        } else if (v == 1 && state == 1) {
            section.put(x).put(y);
            s.put("abState", 2).put("abTitle", "A → B · км/ч");
            r.put("abChoose", true);
        } else if (v >= 10 && state == 2) {
            mark("" + speeds[v - 10], -2210734).put("section", section);
            s.put("abState", 0).put("abKey", "").put("abTitle", "A → B");
        }
    }

    void obd(int v, String key) throws JSONException {
        if (v == 1) {
            JSONArray devices = a.getJSONArray("devices");
            for (int i = found.length(); i < devices.length(); i++) found.put(devices.get(i));
            a.put("link", "найдено: " + found.length());
        } else if (v == 2) {
            for (int i = 0; i < found.length(); i++)
                if (found.getJSONArray(i).getString(0).equals(key)) a.put("adapter", found.getJSONArray(i).getString(1)).put("link", "подключён");
        } else if (v == 3) a.put("link", "приостановлен");
        else if (v == 4) a.put("link", a.optString("adapter").isEmpty() ? "нет адаптера" : "подключён");
        else if (v == 5) a.put("adapter", "");
    }

    /** TyreSense and IMU actions of the speed source menu. */
    void tool(int v) throws JSONException {
        if (v <= 1) a.put("tyres", v == 0 ? "летние" : "зимние");
        else if (v <= 3) s.put("tyre31", v == 2 ? "TyreSense · обучение после проверки давления" : "");
        else if (v <= 5) a.put("imu", v == 4);
        else { s.put("phase281", 1); calibration = 0; }
    }

    /** The map around a point: A's roads and places, moved so the point is the centre. */
    void around(JSONObject r, int cx, int cy) throws JSONException {
        JSONArray roads = a.getJSONArray("roads"), places = a.getJSONArray("places"), lines = new JSONArray(), dots = new JSONArray();
        for (int i = 0; i < roads.length(); i++) lines.put(roads.getInt(i) - (i % 5 == 4 ? 0 : i % 5 % 2 == 0 ? cx : cy));
        for (int i = 0; i < places.length(); i++) {
            JSONArray place = places.getJSONArray(i);
            dots.put(new JSONArray().put(place.getInt(0) - cx).put(place.getInt(1) - cy).put(place.getString(2)));
        }
        r.put("lines", lines).put("dots", dots).put("course", a.optInt("course"));
    }
}
