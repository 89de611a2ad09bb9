/*
 * Runs a timed sampling test from a dialog and keeps all of its state in static fields. A task
 * comes either from a JSON file chosen in a picker or from the built-in example, and parse()
 * checks it. Starting the test truncates the log with a header line. After that, tick takes a
 * sample on the main thread every intervalSec and appends it as one JSON line, until durationSec
 * runs out or stop() adds an end record. save() packs the log into a zip. result() handles the
 * picker and export requests that open() issues with codes 291 and 292.
 */
package ee.elnonor.console;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

final class Diagnostics {
    static Context ctx;
    static WeakReference<Activity> owner;
    static JSONObject task;
    static boolean running;
    static long start;
    static volatile String poll = "";
    static final String example = "{\"version\":1,\"id\":\"OBDLink-LX-01\",\"durationSec\":1200,\"intervalSec\":1,\"modules\":[\"gps\",\"obd\",\"bluetooth\",\"system\",\"ui\"]}";
    /**
     * The log file is the same each time, inside the app's internal files directory.
     */
    static java.io.File log() { return new java.io.File(ctx.getFilesDir(), "test29.jsonl"); }

    /**
     * Accepts only an object with exactly five keys. version must be the integer 1, id must be
     * 1–48 characters from [A-Za-z0-9_-], durationSec must be 1–3600, intervalSec must be 1–60,
     * and modules must hold 1–5 names from the fixed set. A missing key makes get() throw, so it
     * fails like any other rejection.
     */
    static JSONObject parse(String s) throws Exception {
        JSONObject o = new JSONObject(s);
        if (o.length() != 5 || !(o.get("version") instanceof Integer) || o.getInt("version") != 1
                || !(o.get("id") instanceof String) || !o.getString("id").matches("[A-Za-z0-9_-]{1,48}"))
            throw new IOException();
        // The instanceof checks reject values such as 1.5 or "1", so only plain integers pass.
        for (String k : new String[] { "durationSec", "intervalSec" })
            if (!(o.get(k) instanceof Integer) || o.getInt(k) < 1 || o.getInt(k) >
                    (k.equals("durationSec") ? 3600 : 60)) throw new IOException();
        JSONArray a = o.getJSONArray("modules");
        if (a.length() < 1 || a.length() > 5) throw new IOException();
        for (int i = 0; i < a.length(); i++)
            if (!a.getString(i).matches("gps|obd|bluetooth|system|ui")) throw new IOException();
        return o;
    }

    /**
     * While running, the elapsed seconds are capped at the duration so the display never shows
     * more than d.
     */
    static String status() {
        if (task == null) return "Выберите JSON или пример";
        int d = task.optInt("durationSec");
        return (running ? "TEST · " + Math.min(d, (SystemClock.elapsedRealtime() - start) / 1000) + " / " + d + " с"
                : task.optString("id") + " · " + d + " с · шаг " + task.optInt("intervalSec") + " с\n" + task.optJSONArray("modules"));
    }

    /**
     * Opens the file for each call and closes it in finally. append=false truncates the log.
     */
    static void write(String s, boolean append) throws Exception {
        FileOutputStream o = new FileOutputStream(log(), append);
        try { o.write((s + "\n").getBytes("UTF-8")); } finally { o.close(); }
    }
    /**
     * Returns at once when nothing is running, so a second stop writes no second end record.
     * Removing the pending tick keeps sampling from going on after the end line.
     */
    static void stop(String why) {
        if (!running) return;
        running = false; h.removeCallbacks(tick);
        try { write("{\"end\":\"" + why + "\",\"time\":" + System.currentTimeMillis() + "}", true); }
        catch (Exception ignore) { msg("Ошибка записи"); }
    }
    static void msg(String s) { Toast.makeText(ctx, s, Toast.LENGTH_LONG).show(); }

    /**
     * A handler on the main looper runs tick on the same thread as the dialog's click handlers,
     * which read and write the same static fields.
     */
    static Handler h = new Handler(Looper.getMainLooper());
    static Runnable tick = new Runnable() { public void run() {
        if (!running) return;
        // left is the time that remains until durationSec, measured from start on the
        // elapsed-realtime clock.
        long now = SystemClock.elapsedRealtime(), left = task.optInt("durationSec") * 1000L - (now - start);
        if (left <= 0) { stop("timeout"); return; }
        try {
            JSONObject s = new JSONObject().put("time", System.currentTimeMillis()).put("elapsed", now - start);
            JSONArray a = task.getJSONArray("modules");
            for (int i = 0; i < a.length(); i++) {
                String m = a.getString(i);
                JSONObject o = new JSONObject();
                // Each module gets its own nested object. If a name appears twice, the later
                // object replaces the earlier one.
                s.put(m, o);
                if (m.equals("system")) {
                    // Registering with a null receiver only returns the last sticky battery
                    // broadcast; nothing stays registered.
                    Intent b = ctx.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
                    o.put("battery", b != null ? b.getIntExtra("level", -1) : -1)
                            .put("heap", Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory())
                            .put("cpuMs", android.os.Process.getElapsedCpuTime());
                } else Probe.read(m, o);
            }
            write(s.toString(), true);
            // Waiting min(left, interval) makes the last tick land on the deadline. For example,
            // with 500 ms left and a 1 s step, the next run finds left ≤ 0 and stops with
            // "timeout".
            h.postDelayed(this, Math.min(left, task.optInt("intervalSec") * 1000L));
        } catch (Exception e) { stop("error"); msg("Тест остановлен из-за ошибки"); }
    }};

    static void open(final Activity a) {
        // The application context is kept because it outlives this activity, and msg, log and tick
        // use it later.
        ctx = a.getApplicationContext(); owner = new WeakReference<>(a);
        LinearLayout box = new LinearLayout(a);
        box.setOrientation(LinearLayout.VERTICAL);
        android.widget.ScrollView sc = new android.widget.ScrollView(a);
        sc.addView(box);
        final TextView info = new TextView(a);
        info.setPadding(20, 16, 20, 16); box.addView(info);
        final AlertDialog d = new AlertDialog.Builder(a).setTitle("Диагностика").setView(sc)
                .setNegativeButton("Закрыть", null).create();
        final Button[] b = new Button[4];
        String[] t = { "Загрузить JSON", "Пример · OBDLink LX", "Начать тест", "Сохранить ZIP" };
        for (int i = 0; i < 4; i++) { b[i] = new Button(a); b[i].setText(t[i]); box.addView(b[i]); }
        // The request code 291 tells result() to load the chosen file as a task.
        b[0].setOnClickListener(v -> { try { a.startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT)
                        .setType("*/*").addCategory(Intent.CATEGORY_OPENABLE), 291); }
                catch (Exception e) { msg("Нет приложения для выбора файла"); } });
        b[1].setOnClickListener(v -> { try { task = parse(example); } catch (Exception e) { msg("Ошибка примера"); } });
        // The same button ends a test that is running, or asks for confirmation before starting a
        // new one.
        b[2].setOnClickListener(v -> { if (running) { stop("manual"); return; }
            if (task != null) new AlertDialog.Builder(a)
                    .setMessage(status() + "\nНачать тест? Предыдущий отчёт будет заменён. "
                            + "Возможна запись скорости и времени без координат.")
                    .setPositiveButton("Начать", (dialog, which) -> { if (running) return;
                        // append=false replaces the previous report with a fresh header line.
                        try { write(new JSONObject().put("task", task).put("app", ctx.getPackageName())
                                    .put("build", "37").toString(), false);
                                start = SystemClock.elapsedRealtime();
                                // The first sample is taken right away, at elapsed 0, and tick
                                // schedules the rest.
                                running = true; tick.run();
                        } catch (Exception e) { msg("Не удалось записать отчёт"); } })
                    .setNegativeButton("Отмена", null).show(); });
        // On API 19 and above the user picks the target file (request 292). Older versions write
        // test.zip straight into the app's external files directory.
        b[3].setOnClickListener(v -> { try { if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) a.startActivityForResult(
                    new Intent(Intent.ACTION_CREATE_DOCUMENT).setType("application/zip")
                            .addCategory(Intent.CATEGORY_OPENABLE).putExtra(Intent.EXTRA_TITLE, ctx.getPackageName() + "-test.zip"), 292);
                    else {
                        java.io.File f = new java.io.File(ctx.getExternalFilesDir(null), "test.zip");
                        save(new FileOutputStream(f)); msg(f.toString());
                    }
            } catch (Exception e) { msg("Ошибка экспорта"); } });
        d.show();
        // Refreshes the label and the button states every 350 ms, and stops rescheduling once the
        // dialog is no longer showing.
        new Runnable() { public void run() { if (!d.isShowing()) return;
            info.setText(status() + (running ? "" : "\n" + (log().exists() ? "Есть последний отчёт" : "Нет отчёта")));
            b[0].setEnabled(!running); b[1].setEnabled(!running); b[2].setEnabled(task != null);
            b[2].setText(running ? "Завершить тест" : "Начать тест");
            b[3].setEnabled(!running && log().exists());
            h.postDelayed(this, 350); } }.run();
    }
    /**
     * Copies the log into a single zip entry. Closing the zip stream also closes os.
     */
    static void save(java.io.OutputStream os) throws Exception {
        ZipOutputStream z = new ZipOutputStream(os);
        try {
            z.putNextEntry(new ZipEntry("samples.jsonl"));
            // If there is no log, this throws after the entry is opened; the outer finally still
            // closes the zip.
            FileInputStream i = new FileInputStream(log());
            try { for (byte[] buf = new byte[8192]; ; ) {
                int n = i.read(buf); if (n == -1) break; z.write(buf, 0, n); } }
            finally { i.close(); }
        } finally { z.close(); }
    }

    /**
     * Ignores other request codes, cancelled picks and missing data, and does nothing while a test
     * is running.
     */
    static void result(Activity a, int req, int code, Intent d) {
        if ((req != 291 && req != 292) || code != Activity.RESULT_OK || d == null || running) return;
        ctx = a.getApplicationContext();
        // Only content URIs are accepted. A null URI throws here and ends in the same error
        // message.
        try { if (!"content".equals(d.getData().getScheme())) throw new IOException();
            if (req == 292) { save(a.getContentResolver().openOutputStream(d.getData(), "wt")); msg("ZIP сохранён"); return; }
            // The task is cleared first, so a failed load leaves no task selected rather than the
            // previous one.
            task = null;
            InputStream i = a.getContentResolver().openInputStream(d.getData());
            try { ByteArrayOutputStream o = new ByteArrayOutputStream();
                for (byte[] buf = new byte[1024]; ; ) {
                    int n = i.read(buf); if (n == -1) break;
                    // Files larger than 16384 bytes are rejected before more data is buffered.
                    if (o.size() + n > 16384) throw new IOException();
                    o.write(buf, 0, n);
                }
                task = parse(o.toString("UTF-8"));
            } finally { i.close(); }
        } catch (Exception e) { msg(req == 291 ? "Проверьте файл задания JSON" : "Ошибка экспорта ZIP"); }
    }
}
