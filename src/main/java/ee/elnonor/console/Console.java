/*
 * Runs a phone-side remote control screen that talks to a paired device, called A in its strings,
 * over a Bluetooth RFCOMM socket and shows A's JSON state. build() creates the whole UI in code
 * and runs again after each layout setting change, configuration change and profile switch.
 * Per-profile settings live in shared preferences under keys that key() prefixes. onStart calls
 * connect(), which starts a loop thread; the thread trades one JSON command for one JSON reply at
 * a time, taking commands that send() queued on the UI thread, and posts each reply to receive(),
 * which replaces data and calls refresh(). A generation counter, bumped by disconnect(), ties each
 * thread, queue, socket and posted callback to one session, so stale ones stop or are ignored.
 */
package ee.elnonor.console;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public class Console extends Activity {
    /**
     * RFCOMM service UUID used by createRfcommSocketToServiceRecord in loop(); A must listen under
     * the same UUID, or connect() fails and the loop retries.
     */
    static final UUID ID = UUID.fromString("ad937943-a5d4-4021-9960-bdf5c0da3a16");
    /**
     * Sign labels indexed 0–17: 0–11 are speed values and 12–17 are road objects. The index is
     * what mark() sends, what order() permutes and what the per-sign "b"+index flags refer to.
     */
    static final String[] names = {"10","20","30","40","50","60","70","80","90","100","110","120","Лежак","Переход","Светофор","Выбоина","Жилая зона","Конец зоны"};
    static final String[] modes = {"Кнопки","Приборы + кнопки","Карта + кнопки","Полный LIMIT"};
    /**
     * Packed ARGB colors, passed straight to setTextColor and setBackgroundColor.
     */
    static final int gray = 0xff223144, white = 0xfff0f6ff, blue = 0xff52caff, ink = 0xff101720;
    /**
     * Shared by both threads: send() stamps each mark command with gate.ticket(), and loop() drops
     * it when gate.allow rejects that ticket at transmit time.
     */
    final MarkGate gate = new MarkGate();
    final ArrayList<Button> markKeys = new ArrayList<>();
    Handler ui = new Handler();
    /**
     * Volatile because the UI thread and the loop thread both read or write these flags.
     */
    volatile boolean online, foreground, mapOn, obdOpen;
    /**
     * elapsedRealtime of the last socket setup or reply; the watchdog in loop() compares it with
     * the clock.
     */
    volatile long pulse;
    /**
     * Session counter: disconnect() increments it, and every thread or posted callback that
     * captured an older value returns without touching state.
     */
    volatile int generation;
    /**
     * Capacity 8. disconnect() swaps in a fresh queue, so the thread of an ended session only ever
     * sees its own.
     */
    volatile BlockingQueue<JSONObject> commands = new ArrayBlockingQueue<>(8);
    volatile BluetoothSocket socket;
    SharedPreferences p;
    LinearLayout root;
    TextView status, eventLine, readings, calLine, feedback, drop, lockText;
    Button count, rec, drive, undoButton, abKey;
    RoadMap map;
    SurfaceSlider display;
    Hold countHold, recHold;
    /**
     * Last reply from A, replaced whole by receive(); it is an empty object while offline, so
     * every optX read falls back to its default.
     */
    JSONObject data = new JSONObject();
    String connection = "Нет связи", report = "";
    /**
     * resultSequence -1 means no baseline yet, so the next reply only records seq19. rev is the
     * settings revision of the last reply, -1 after connect. page is the first index of the marks
     * page shown.
     */
    int resultSequence = -1, rev = -1, page, mode, profile, flashGeneration;
    JSONArray original, fields; AlertDialog menu; ArrayAdapter<String> adapter, obdList;
    long lastTap;
    /**
     * Double-tap state for mark(): the sign and time of a pending first tap; previous -1 means
     * none is pending.
     */
    int previous = -1;
    String lastQuestion = "";
    AlertDialog question, obdDialog; TextView obdTitle;
    /**
     * Self-rescheduling step of the calibration animation; keeping one instance lets
     * removeCallbacks cancel every pending copy.
     */
    final Runnable travel = this::updateCalibration;
    ArrayList<String> obdIds = new ArrayList<>();
    /**
     * obdSignature is the JSON text of the OBD list last drawn, so refreshObd() rebuilds only on
     * change. category is the settings group open in the menu; empty means the group list.
     */
    String obdSignature = "", category = "";
    ArrayList<String> groups = new ArrayList<>();

    @Override protected void onActivityResult(int request, int result, Intent data) {
        // Forwards every activity result, unfiltered, to Diagnostics.result.
        super.onActivityResult(request, result, data); Diagnostics.result(this, request, result, data);
    }
    /**
     * Clears any pending double tap so a tap made before locking cannot complete a mark later. The
     * lock is stored outside the profile prefix, so it applies to every profile.
     */
    void lockMarks(boolean locked) { gate.set(locked); previous = -1; lastTap = 0; p.edit().putBoolean("markLock28", locked).apply();
        if (drop != null) { drop.setText("↓ Отпустите здесь"); drop.setBackgroundColor(gray); } syncKeys(); }
    /**
     * Applies the gate to all mark keys and the A→B key. The drop zone shows only when marks are
     * open and the profile's gesture is 2 (drag).
     */
    void syncKeys() { abRefresh(); boolean open = !gate.locked(); for (Button key : markKeys) key.setEnabled(open);
        if (lockText != null) { lockText.setText(open ? "Метки  ·  разрешены" : "Метки  ·  блокировка");
            lockText.setTextColor(open ? 0xff61eab0 : 0xffffb576); }
        if (drop != null) drop.setVisibility(open && number("gesture",0) == 2 ? View.VISIBLE : View.GONE); }
    /**
     * Prefixes a setting with the active profile, so profile 1 and "size" give "P1.size". The
     * selected tablet, saved names, lock and profile number use unprefixed keys.
     */
    String key(String name) { return "P" + profile + "." + name; }
    boolean flag(String name, boolean value) { return p.getBoolean(key(name), value); }
    int number(String name, int value) { return p.getInt(key(name), value); }
    /**
     * Rounds dp to the nearest pixel: at density 2.75, 48 dp is 132 + .5 and becomes 132.
     */
    int dp(int value) { return (int) (value * getResources().getDisplayMetrics().density + .5f); }
    void say(String text) { Toast.makeText(this, text, Toast.LENGTH_SHORT).show(); }

    @Override public void onCreate(Bundle state) { super.onCreate(state);
        // migrate() runs before build() and connect() so a selected address stored without a name
        // gets its name entry first.
        p = getSharedPreferences("console", MODE_PRIVATE); migrate(); profile = p.getInt("profile", 0); gate.set(p.getBoolean("markLock28", false)); build(); }
    /**
     * Rebuilds the view tree from preferences; build() reads the display metrics again, for
     * example for the map height.
     */
    @Override public void onConfigurationChanged(Configuration config) { super.onConfigurationChanged(config); build(); }
    @Override protected void onStart() { super.onStart(); foreground = true; connect(); }
    /**
     * Stops the calibration animation and ends the session whenever the activity leaves the
     * screen; onStart reconnects.
     */
    @Override protected void onStop() { if (calLine != null) calLine.removeCallbacks(travel); foreground = false; disconnect(); super.onStop(); }

    void disconnect() {
        // Under the lock it invalidates the session, drops queued commands and takes the socket.
        // Closing the socket outside the lock makes any read the loop thread is blocked in fail,
        // so the thread exits.
        BluetoothSocket close; synchronized (this) { generation++; online = false; commands.clear(); commands = new ArrayBlockingQueue<>(8); close = socket; socket = null; }
        if (close != null) try { close.close(); } catch (Exception ignored) {}
        // Puts the UI in the offline state; refresh() then closes the road question and cancels
        // both holds because online is false.
        connection = "Нет связи"; data = new JSONObject(); if (map != null) map.clear(); refresh();
    }
    /**
     * BLUETOOTH_CONNECT is a runtime permission only from API 31; older versions always count as
     * permitted.
     */
    boolean permitted() { return Build.VERSION.SDK_INT < Build.VERSION_CODES.S || checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED; }
    @Override public void onRequestPermissionsResult(int code, String[] permissions, int[] values) {
        // 16 is the request code pair() uses; on grant, pair() runs again and now passes its
        // permission check.
        if (code == 16 && values.length > 0 && values[0] == PackageManager.PERMISSION_GRANTED) pair();
        else say("Для подключения нужен Bluetooth");
    }
    String selected() { return p.getString("A", ""); }
    String titleOf(String id) { return Tablets.name(p.getString(Tablets.prefix + id, ""), id); }
    /**
     * Names longer than 14 chars are cut to 13 plus "…". The address suffix is appended unless the
     * name already ends with it.
     */
    String badge(String id) { String title = titleOf(id); if (title.length() > 14) title = title.substring(0, 13) + "…";
        return title + (title.endsWith(Tablets.suffix(id)) ? "" : " · " + Tablets.suffix(id)); }
    /**
     * Acts only when the selected value is a valid address without a saved name. Reading the
     * device name may throw; name then stays null. commit() is synchronous, so the entry exists
     * before build() runs.
     */
    void migrate() { String old = selected(); if (!BluetoothAdapter.checkBluetoothAddress(old) || p.contains(Tablets.prefix + old)) return;
        String name = null; try { if (permitted()) name = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(old).getName(); } catch (RuntimeException ignored) {}
        p.edit().putString(Tablets.prefix + old, Tablets.name(name, old)).commit(); }
    /**
     * Reselecting the connected tablet does nothing. Otherwise the choice is stored synchronously,
     * aborting with a toast if that fails, and the session restarts. An empty id makes connect()
     * show the pick prompt.
     */
    void switchTo(String id) { if (id.equals(selected()) && online) return;
        if (!p.edit().putString("A", id).commit()) { say("Не удалось сохранить выбор"); return; }
        // resultSequence -1 keeps the first reply from the new tablet from being shown as a fresh
        // result.
        previous = -1; lastTap = 0; page = 0; report = ""; obdSignature = ""; resultSequence = -1; if (feedback != null) feedback.setText("");
        if (menu != null) menu.dismiss(); connect(); }
    void bluetoothSettings() { try { startActivity(new Intent(Settings.ACTION_BLUETOOTH_SETTINGS)); }
        catch (RuntimeException e) { say("Откройте настройки Bluetooth в Android"); } }

    /**
     * Without permission it asks for it and returns; onRequestPermissionsResult re-enters pair()
     * on grant.
     */
    void pair() { if (!permitted()) { requestPermissions(new String[]{Manifest.permission.BLUETOOTH_CONNECT}, 16); return; }
        BluetoothAdapter bt = BluetoothAdapter.getDefaultAdapter(); if (bt == null) { say("Bluetooth недоступен"); return; }
        ArrayList<String> ids = Tablets.saved(p.getAll(), selected()); ArrayList<String> items = new ArrayList<>();
        // The selected tablet is marked with ● when online and ✓ when not.
        for (String id : ids) items.add((id.equals(selected()) ? (online ? "● " : "✓ ") : "") + titleOf(id) + "\n" + id);
        items.add("＋ Добавить планшет"); items.add("Сопряжение · настройки Android");
        // Saved tablets come first, then add and Android settings. The rename/remove entry is
        // added only when tablets are saved, and the disconnect entry only when one is selected.
        if (!ids.isEmpty()) items.add("Переименовать или убрать…"); if (!selected().isEmpty()) items.add("Отключиться без удаления");
        choose("Мои планшеты", items.toArray(new String[0]), i -> {
            if (i < ids.size()) { switchTo(ids.get(i)); return; }
            // After subtracting the tablet count, 0 is add, 1 is settings, 2 is manage and any
            // later index is disconnect. The manage picker reuses the first ids.size() labels, so
            // its position c maps back to ids.get(c).
            i -= ids.size(); if (i == 0) addTablet(bt, ids); else if (i == 1) bluetoothSettings(); else if (i == 2)
                choose("Управление", items.subList(0, ids.size()).toArray(new String[0]), c -> manage(ids.get(c))); else switchTo("");
        }); }
    void addTablet(BluetoothAdapter bt, ArrayList<String> saved) {
        ArrayList<String> bonded = new ArrayList<>(), items = new ArrayList<>(), names = new ArrayList<>();
        // Lists only bonded devices not already saved. With Bluetooth off the loop is skipped, and
        // the settings entry sits at index bonded.size(), which is 0.
        try { if (bt.isEnabled()) for (BluetoothDevice device : bt.getBondedDevices()) { String id = device.getAddress();
                if (saved.contains(id)) continue; String name = Tablets.name(device.getName(), id);
                bonded.add(id); names.add(name); items.add(name + "\n" + id); }
        } catch (SecurityException e) { say("Разрешите доступ к Bluetooth"); return; }
        items.add("Сопряжение · настройки Android");
        choose("Сопряжённые устройства", items.toArray(new String[0]), i -> {
            if (i == bonded.size()) bluetoothSettings(); else editName(bonded.get(i), names.get(i), true); });
    }
    void editName(String id, String initial, boolean connect) {
        EditText field = new EditText(this); field.setSingleLine(); field.setText(initial); field.selectAll();
        new AlertDialog.Builder(this).setTitle("Название · " + Tablets.suffix(id)).setView(field)
            .setPositiveButton(connect ? "Сохранить и подключить" : "Сохранить", (dialog, value) -> {
                // Commits synchronously. Adding a tablet connects to it; renaming refreshes the
                // status badge and reopens the tablet list.
                String name = Tablets.name(field.getText().toString(), id);
                if (!p.edit().putString(Tablets.prefix + id, name).commit()) { say("Ошибка сохранения"); return; }
                if (connect) switchTo(id); else { refresh(); pair(); } })
            .setNegativeButton("Отмена", null).show();
    }
    void manage(String id) {
        choose(titleOf(id), new String[]{"Переименовать","Убрать из Console"}, i -> {
            if (i == 0) { editName(id, titleOf(id), false); return; }
            confirm("Убрать " + titleOf(id) + " (" + Tablets.suffix(id) + ") из Console? Сопряжение Android сохранится.", () -> {
                // Disconnects first when the removed tablet is selected, then deletes only the
                // stored name; Android's pairing is kept.
                if (id.equals(selected())) switchTo(""); p.edit().remove(Tablets.prefix + id).commit(); pair(); });
        });
    }
    /**
     * Always ends the previous session first, so only the newest loop thread has a matching
     * generation. Background, permission and address checks stop here with a prompt in the status
     * line.
     */
    void connect() { disconnect(); String address = p.getString("A", "");
        if (!foreground || !permitted() || !BluetoothAdapter.checkBluetoothAddress(address)) { connection = "Нажмите Bluetooth · выберите A"; refresh(); return; }
        // rev -1 makes the first reply's settings revision count as new. session and queue are
        // captured now, so the thread keeps working with this session's values after disconnect()
        // replaces them.
        rev = -1; int session = generation; connection = "Подключение…"; refresh(); BlockingQueue<JSONObject> queue = commands;
        new Thread(() -> loop(session, address, queue), "LIMIT B").start();
    }
    /**
     * Retries until the session changes. Each pass opens a socket, does the handshake, then trades
     * commands until an error; passes are 2.7 s apart.
     */
    void loop(int session, String address, BlockingQueue<JSONObject> queue) {
        while (session == generation) { BluetoothSocket current = null;
            try { BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
                // A disabled adapter or an unbonded device is treated as an I/O error and goes
                // through the same retry path.
                if (adapter == null || !adapter.isEnabled()) throw new IOException();
                BluetoothDevice device = adapter.getRemoteDevice(address);
                if (device.getBondState() != BluetoothDevice.BOND_BONDED) throw new IOException();
                BluetoothSocket next = device.createRfcommSocketToServiceRecord(ID); current = next;
                // The socket is published under the lock so disconnect() can close it. If
                // disconnect() already ran, the thread returns and finally closes the unused
                // socket.
                synchronized (this) { if (session != generation) return; socket = next; pulse = SystemClock.elapsedRealtime(); }
                // watchdog: closes the socket when A stays silent for too long
                ui.postDelayed(new Runnable() { public void run() { if (session != generation || socket != next) return;
                    // Every 2 s, until the session or socket changes, it checks for replies. Over
                    // 14 s without one closes the socket, so the blocked connect or read throws
                    // and the attempt restarts.
                    if (SystemClock.elapsedRealtime() - pulse > 14000) { try { next.close(); } catch (Exception ignored) {} }
                    else ui.postDelayed(this, 2000); } }, 2000);
                next.connect();
                DataInputStream in = new DataInputStream(next.getInputStream()); DataOutputStream out = new DataOutputStream(next.getOutputStream());
                // Both sides trade a version string with writeUTF/readUTF; any other reply aborts
                // the attempt as an I/O error.
                out.writeUTF("LIMIT-B-16"); out.flush();
                if (!"LIMIT-A-16".equals(in.readUTF())) throw new IOException();
                // Resets the result baseline on the UI thread so the first reply after a reconnect
                // is not shown as a new result.
                if (session != generation) return; ui.post(() -> { if (session == generation) resultSequence = -1; });
                long lastMap = 0, lastLatency = 0; boolean poll = true;
                while (session == generation) { JSONObject command = poll ? null : queue.poll(650, TimeUnit.MILLISECONDS);
                    if (session != generation) return; if (command == null) command = new JSONObject();
                    long now = SystemClock.elapsedRealtime();
                    // A command older than 2.3 s, for example one queued behind a slow reply, is
                    // dropped with a toast rather than sent late.
                    if (command.has("op") && now - command.optLong("created") > 2300) { poll = false;
                        ui.post(() -> say("Команда устарела")); continue; }
                    // Map data is requested only on empty polls, and at most once per second.
                    if (mapOn && !command.has("op") && now - lastMap > 1000) { command.put("map", true); lastMap = now; }
                    if ("mark".equals(command.optString("op")))
                        command.put("lag23", now - command.optLong("created", now) + Math.min(800, lastLatency / 2));
                    // Asks A for the OBD device list while the OBD dialog is open.
                    if (obdOpen) command.put("list26", true);
                    // A mark whose ticket the gate no longer allows is dropped without a message.
                    if ("mark".equals(command.optString("op")) && !gate.allow(command.optInt("ticket28", -1))) { poll = false; continue; }
                    // One request, one reply: the read blocks until A answers or the watchdog
                    // closes the socket.
                    out.writeUTF(command.toString()); out.flush(); JSONObject reply = new JSONObject(in.readUTF());
                    // Flags confirmed rec, zero, distance or bias replies so receive() calls
                    // Pulse.done; the regex must match the whole op.
                    if (command.optString("op", "").matches("rec|zero|distance|bias") && reply.optString("msg", "").startsWith("✓")) reply.put("pulse24", true);
                    // Each completed round trip feeds the watchdog and the lag estimate of the
                    // next mark.
                    pulse = SystemClock.elapsedRealtime(); lastLatency = pulse - now; poll = false;
                    // online is set on the UI thread, and only for replies from the current
                    // session and socket, so replies from a replaced socket are ignored.
                    ui.post(() -> { if (session != generation || socket != next) return; online = true; connection = "●  " + reply.optInt("battery") + "%"; receive(reply); }); }
            } catch (Exception e) { if (session != generation) return;
                // A stale session exits without touching shared state. The current one drops its
                // queued commands, which were meant for the broken link.
                synchronized (this) { if (session != generation) return; online = false; queue.clear(); }
                ui.post(() -> { if (session == generation) { online = false; rev = -1; connection = "Повтор…"; data = new JSONObject(); if (map != null) map.clear(); refresh(); } }); }
            finally { try { if (current != null) current.close(); } catch (Exception ignored) {} }
            // finally closes the socket on every exit path; the pause keeps a failing link from
            // reconnecting in a tight loop.
            if (session == generation) SystemClock.sleep(2700); }
    }
    /**
     * Runs on the UI thread. Offline it shows a toast; a locked gate drops marks without one.
     * created lets loop() discard stale commands, and old carries the value a change replaces.
     */
    void send(String op, int value, String key, int old) { if (!online) { say("Нет связи с A"); return; } if ("mark".equals(op) && gate.locked()) return; try { JSONObject command = new JSONObject().put("op", op).put("v", value).put("old", old).put("created", SystemClock.elapsedRealtime());
        if ("mark".equals(op)) command.put("ticket28", gate.ticket()); if (key != null) command.put("key", key);
        // offer never blocks; with 8 commands pending, the new one is refused with a toast.
        if (!commands.offer(command)) say("Подождите ответа A"); } catch (Exception e) { say("Ошибка команды"); } }
    void send(String op, int value) { send(op, value, null, 0); }
    void send(String op) { send(op, 0); }
    /**
     * Sends the option index plus 10, not the km/h shown: picking "30" (index 3) sends 13. The
     * gate is checked again because it can lock while the dialog is open.
     */
    void abSpeed() { String key = data.optString("abKey"); choose("Черновик A → B · км/ч", new String[]{"5","10","20","30","40","50","60","70","80","90","100","110","120"}, i -> { if (!gate.locked()) send("ab33", i + 10, key, 0); }); }
    /**
     * abState 2 opens the speed picker; any other non-negative state is sent back to A as it is,
     * with the current abKey.
     */
    void abTap() { if (!online || gate.locked()) return; int state = data.optInt("abState", -1);
        if (state == 2) abSpeed(); else if (state >= 0) send("ab33", state, data.optString("abKey"), 0); }
    /**
     * Shown only online, when A reports abState and either drive is on or the state is nonzero;
     * the label comes from abTitle.
     */
    void abRefresh() { if (abKey == null) return; boolean shown = online && data.has("abState") && (data.optBoolean("drive") || data.optInt("abState") != 0);
        abKey.setVisibility(shown ? View.VISIBLE : View.GONE); abKey.setEnabled(shown && !gate.locked()); abKey.setText(data.optString("abTitle", "A → B")); }
    /**
     * Order matters: the rec comparison must see the previous data, while refreshObd, askRoad and
     * refresh run after data is replaced because they read it.
     */
    void receive(JSONObject reply) {
        if (reply.optBoolean("pulse24") && foreground) Pulse.done(this);
        if (recHold != null && data.optBoolean("rec") != reply.optBoolean("rec")) recHold.cancel();
        data = reply; if (reply.optBoolean("abChoose") && foreground) abSpeed();
        refreshObd(); askRoad(reply); refresh();
        // edge25 takes precedence over flash18 for the border color.
        if (reply.has("edge25")) pulseBorder(reply.optInt("edge25")); else if (reply.optBoolean("flash18")) pulseBorder(reply.optInt("color18"));
        // Replies with detail also carry map lines, which are meant for the detail dialog, so they
        // are kept off the main map; lost clears it.
        if (map != null && reply.has("lines") && !reply.has("detail")) map.show(reply); else if (map != null && reply.optBoolean("lost")) map.clear();
        String message = reply.optString("msg", "");
        // Messages starting with ✓ go to the feedback line and flash the status bar for 450 ms;
        // all others become toasts.
        if (message.length() > 0) { if (message.startsWith("✓")) { feedback.setText(message); feedback.setTextColor(0xff47efb1); status.setBackgroundColor(0xff146247);
                ui.postDelayed(() -> status.setBackgroundColor(ink), 450); } else say(message); }
        int sequence = reply.optInt("seq19", -1);
        // result19 is shown only when seq19 changes from a known value. seq 4 then 5 shows the
        // result once, a repeated 5 does not, and the first reply after a reset only sets the
        // baseline.
        if (resultSequence != -1 && sequence != resultSequence) { String result = reply.optString("result19", "");
            if (result.length() > 0) { feedback.setText(result); feedback.setTextColor(result.startsWith("✓") ? 0xff47efb1 : 0xffffbf63);
                if (!result.startsWith("✓")) say(result); } }
        resultSequence = sequence;
        // The osm note is shown only when it differs from the last one, so a note repeated in
        // every reply appears once.
        String note = reply.optString("osm", ""); if (!note.equals(report)) { report = note; if (note.length() > 0) { feedback.setText(note); say(note); } }
        // A settings list in the reply redraws the menu. Otherwise an open menu asks again when
        // the revision has changed, so it stays current.
        if (reply.has("settings")) settings(reply.optJSONArray("settings"));
        else if (menu != null && menu.isShowing() && rev != reply.optInt("rev")) send("settings");
        rev = reply.optInt("rev");
        // Each reply that carries one of these keys opens a new dialog for it.
        if (reply.has("detail")) detail(reply); if (reply.has("marks")) marks(reply); if (reply.has("tracks")) tracks(reply.optJSONArray("tracks"));
        if (reply.has("ticket") || reply.has("path")) preview(reply);
    }

    /**
     * The "grid" tag makes btn() size the row's buttons by the profile's size setting instead of
     * the fixed 49 dp.
     */
    LinearLayout grid(LinearLayout parent) { LinearLayout row = row(parent); row.setTag("grid"); return row; }
    LinearLayout row(LinearLayout parent) { LinearLayout row = new LinearLayout(this); parent.addView(row, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT); return row; }
    TextView label(LinearLayout parent, String text, int size, int color) {
        TextView item = new TextView(this); item.setText(text); item.setTextColor(color); item.setTextSize(size);
        item.setGravity(Gravity.CENTER); item.setPadding(0,dp(5),0,dp(5)); parent.addView(item, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT); return item; }
    Button btn(LinearLayout row, String text, Runnable action) {
        Button b = new Deck(this); b.setText(text); b.setTextSize(14); b.setTextColor(white); b.setPadding(dp(2),0,dp(2),0); b.setGravity(Gravity.CENTER);
        b.setOnClickListener(v -> action.run());
        // Width 0 with weight 1 splits the row evenly among its buttons.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0,dp("grid".equals(row.getTag()) ? number("size",68) : 49),1);
        params.setMargins(dp(2),dp(2),dp(2),dp(2)); row.addView(b, params); return b;
    }
    /**
     * Bumping flashGeneration stops any earlier flash; capturing root stops this one once build()
     * replaces the window.
     */
    void pulseBorder(int rgb) { int generation = ++flashGeneration; long start = SystemClock.uptimeMillis(); LinearLayout window = root;
        new Runnable() { public void run() { if (generation != flashGeneration || window != root) return; long age = SystemClock.uptimeMillis() - start;
            if (age >= 500) { window.setBackgroundColor(ink); return; }
            GradientDrawable border = new GradientDrawable(); border.setColor(ink);
            // Alpha fades linearly from 255 to 0 over 500 ms and is redrawn every 30 ms; at age
            // 250 ms it is 127.
            int alpha = (int) ((500 - age) * 255 / 500); border.setStroke(dp(3), (rgb & 0xffffff) | (alpha << 24)); window.setBackgroundDrawable(border);
            window.setPadding(dp(6),dp(4),dp(6),dp(4)); ui.postDelayed(this, 30); } }.run();
    }
    /**
     * Each question id is asked once; a new or empty id dismisses the previous dialog. refresh()
     * passes an empty object while offline to close it.
     */
    void askRoad(JSONObject reply) { String id = reply.optString("sense21", ""); if (id.equals(lastQuestion)) return; if (question != null) question.dismiss(); lastQuestion = id;
        if (id.isEmpty() || !foreground || isFinishing()) return; AlertDialog dialog = question = new AlertDialog.Builder(this).setTitle(reply.optString("type21") + "?").setMessage("RoadSense · без ответа метка исчезнет")
            .setPositiveButton("Да", (d, value) -> send("sense21", 1, id, 0)).setNegativeButton("Нет", (d, value) -> send("sense21", 0, id, 0)).show();
        // Closes the dialog after ttl21 ms unless a newer question has replaced it.
        ui.postDelayed(() -> { if (dialog == question) dialog.dismiss(); }, reply.optLong("ttl21", 0)); }

    void refresh() {
        // Runs after every reply and state change. While offline it also closes the OBD dialog and
        // the road question and cancels both holds. Views can be null before build() creates them.
        if (display != null) display.sync(); abRefresh(); if (!online && obdOpen && obdDialog != null) obdDialog.dismiss(); if (!online) askRoad(new JSONObject()); if (!online && countHold != null) countHold.cancel(); if (!online && recHold != null) recHold.cancel(); if (status == null) return;
        status.setText((Diagnostics.running ? Diagnostics.status() :
            ((online && (mode == 0 || mode == 2)) ? (data.optInt("speed",-1) < 0 ? "—" : data.optInt("speed",0) + " км/ч " + data.optString("source27","")) + "  ·  " : "") +
            (selected().isEmpty() ? "B" : badge(selected())) + "  ·  " + connection + (online ? (data.optBoolean("auto") ? "  ·  Авто" : "  ·  Вручную") : "")));
        status.setTextColor(online ? blue : 0xffffb95b);
        // When online, tyre31 text replaces the last-event text.
        if (eventLine != null) { String text = data.optString("event18", ""); if (online && !data.optString("tyre31", "").isEmpty()) text = data.optString("tyre31");
            eventLine.setText(text.length() > 0 ? text : "Последняя метка · —"); eventLine.setTextColor(data.optInt("color18", blue)); }
        if (undoButton != null) { undoButton.setText(data.optBoolean("restore18") ? "↷ Вернуть" : "↶ Отмена"); undoButton.setEnabled(online && data.optBoolean("canUndo18")); }
        // Offline, speed is -1 and is shown as —.
        StringBuilder text = new StringBuilder(); int speed = online ? data.optInt("speed",-1) : -1, limit = data.optInt("limit"), screen = data.optInt("screen");
        if (flag("limit",true) && limit > 0) text.append(data.optString("origin23", "") + " ");
        if (flag("limit",true)) text.append("(" + (limit > 0 ? limit : "?") + ")  "); if (flag("speed",true)) text.append((data.optBoolean("estimated") ? "≈" : "") + (speed < 0 ? "—" : speed) + " км/ч " + (online ? data.optString("source27","") : "")); if (flag("km",true)) text.append(String.format(Locale.getDefault(), "   %.1f км", data.optDouble("km", 0.0)));
        updateCalibration(); if (screen > 0 && screen != limit) text.append("\nЭкран  " + screen);
        if (data.optString("notice", "").length() > 0) text.append("\n" + data.optString("notice"));
        // Four colors: no known limit, above limit plus gap, below limit, or in between. With
        // limit 60 and gap 5, speed 66 is above, 60–65 is in between and 59 is below.
        readings.setText(text); readings.setTextColor(limit <= 0 ? white : speed > limit + data.optInt("gap") ? 0xffff5361 : speed < limit ? blue : 0xff59e6ab);
        // A zero count shows an empty label, leaving room for the figure the count button draws
        // then.
        if (count != null) { int value = data.optInt("count"); count.setText(online ? (value == 0 ? "" : "" + value) : "—");
            count.setContentDescription("Счётчик " + value + " · нажатие +1 · удерживать 3 секунды для сброса"); }
        if (rec != null) { rec.setText(data.optBoolean("rec") ? "● REC" : "○ REC"); rec.setTextColor(data.optBoolean("rec") ? 0xffff4359 : white); }
        // drive is created by btn(), so the cast to Deck holds.
        if (drive != null) { drive.setEnabled(online); if (online) ((Deck) drive).mode(data.optBoolean("drive")); else ((Deck) drive).offline(); }
    }
    /**
     * With gesture 1 the first tap only arms the sign, and the same sign again within 440 ms sends
     * it. Taps at 0 and 300 ms send; a second tap at 500 ms only arms again.
     */
    void mark(int sign) { if (gate.locked()) return;
        long now = SystemClock.elapsedRealtime(); if (number("gesture", 0) == 1 && (previous != sign || now - lastTap > 440)) { lastTap = now; previous = sign; return; }
        previous = -1; send("mark", sign); }
    /**
     * Keeps valid unique indices 0–17 from the saved order and appends the missing ones in order,
     * so the result is always a full permutation. "3,x,3,1" gives 3, 1, 0, 2, 4…17.
     */
    ArrayList<Integer> order() { ArrayList<Integer> result = new ArrayList<>(); for (String part : p.getString(key("order"),"").split(",")) try { int value = Integer.parseInt(part);
        if (value >= 0 && value < 18 && !result.contains(value)) result.add(value); } catch (Exception ignored) {}
        for (int i = 0; i < 18; i++) if (!result.contains(i)) result.add(i); return result; }

    /**
     * Recreates every view from preferences. Per-view state is lost, so holds, the calibration
     * callback and double-tap state are reset along the way.
     */
    void build() { mode = number("mode",1); mapOn = flag("map"+mode, mode>=2);
        getWindow().setFlags(flag("awake",true) ? WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON : 0, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Night mode forces brightness .12. Brightness 0 gives -1, the system setting; otherwise
        // the percent is divided by 100.
        WindowManager.LayoutParams params=getWindow().getAttributes(); params.screenBrightness=flag("night",false)?.12f:number("brightness",0)==0?WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE:number("brightness",0)/100f; getWindow().setAttributes(params);
        root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setBackgroundColor(ink); root.setPadding(dp(6),dp(4),dp(6),dp(4)); setContentView(root);
        status = label(root,"",14,blue); status.setOnClickListener(v -> pair()); ScrollView scroll=new ScrollView(this); root.addView(scroll,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,0,1)); LinearLayout c=new LinearLayout(this); c.setOrientation(LinearLayout.VERTICAL); scroll.addView(c); scroll.setVerticalScrollBarEnabled(false);
        LinearLayout launchers=grid(c); btn(launchers,"Bluetooth",this::pair); btn(launchers,"Вид",this::layoutMenu); btn(launchers,"Меню A",this::actions);
        display = new SurfaceSlider(this); c.addView(display,ViewGroup.LayoutParams.MATCH_PARENT,dp(48)); readings = label(c,"",19,white); readings.setVisibility(mode==0||mode==2?View.GONE:View.VISIBLE);
        if (calLine != null) calLine.removeCallbacks(travel); calLine = label(c,"",14,blue); calLine.setOnClickListener(v -> obdMenu());
        // Map height in dp is the saved height, capped at 38% of screen height but not below 68; a
        // 700 dp screen caps it at 266. The handle below clamps drags to 72 dp … 60% of the
        // window, ignores them while the layout is locked and stores the height in dp on release.
        map=null; if(mapOn){map=new RoadMap(this);int h=Math.min(number("height",180),Math.max(68,(int)(getResources().getDisplayMetrics().heightPixels/getResources().getDisplayMetrics().density*.38f)));c.addView(map,ViewGroup.LayoutParams.MATCH_PARENT,dp(h)); map.setOnClickListener(v->map.zoom());
            // drag handle that resizes the map and remembers its height
            label(c,"━━━",10,blue).setOnTouchListener(new View.OnTouchListener(){float y;int h;public boolean onTouch(View v,MotionEvent e){if(e.getAction()==MotionEvent.ACTION_DOWN){y=e.getRawY();h=map.getHeight();v.getParent().requestDisallowInterceptTouchEvent(true);}if(e.getAction()==MotionEvent.ACTION_MOVE&&!flag("lock",false)){ViewGroup.LayoutParams params=map.getLayoutParams();params.height=Math.max(dp(72),Math.min((int)(root.getHeight()*.6),h+(int)(e.getRawY()-y)));map.requestLayout();}if(e.getAction()==MotionEvent.ACTION_UP)p.edit().putInt(key("height"),(int)(map.getHeight()/getResources().getDisplayMetrics().density)).commit();return true;}});}
        // The lock row pairs the lock label, weight 2, with a MarkSlider, weight 1, both 46 dp
        // high.
        markKeys.clear(); previous = -1; lastTap = 0; LinearLayout row=grid(c); lockText = new TextView(this); lockText.setTextSize(15); lockText.setGravity(Gravity.CENTER); row.addView(lockText,new LinearLayout.LayoutParams(0,dp(46),2)); row.addView(new MarkSlider(this),new LinearLayout.LayoutParams(0,dp(46),1));
        // A long press cancels the current section with value -1 after confirmation.
        abKey = new Deck(this); abKey.setTextSize(15); abKey.setOnClickListener(v -> abTap()); abKey.setOnLongClickListener(v -> { String key = data.optString("abKey"); if (key.length() > 0) confirm("Отменить участок? Трек останется.", () -> send("ab33", -1, key, 0)); return true; }); c.addView(abKey, ViewGroup.LayoutParams.MATCH_PARENT, dp(48));
        // Walks signs in the saved order. A sign is skipped when its own flag is off or its group
        // flag (signs or objects) is off. By default objects and even speed indices (10, 30 … 110)
        // are shown. Every third visible key starts a new row.
        for (int i=0,n=0;i<18;i++){int sign=order().get(i); if(!flag("b"+sign,sign>=12||sign%2==0) || !flag(sign<12?"signs":"objects",true))continue; if(n++%3==0)row=grid(c); Button key=btn(row,names[sign],()->mark(sign)); key.getLayoutParams().height=dp(number("size",68)); key.setTextSize(sign<12?25:13); markKeys.add(key); ((Deck)key).skin.sign=sign<12; if(number("gesture",0)==2)key.setOnTouchListener((v,event)->drag(event,sign));}
        // Pads the last row with blank weighted views so a partial row keeps the same key widths.
        for(int n=markKeys.size();n%3!=0;n++)row.addView(new View(this),new LinearLayout.LayoutParams(0,1,1){{setMargins(dp(2),dp(2),dp(2),dp(2));}});
        drop=label(root,"↓ Отпустите здесь",18,blue); drop.setHeight(dp(60)); drop.setVisibility(number("gesture",0)==2?View.VISIBLE:View.GONE); syncKeys();
        // The count button draws the Morning figure when the count is zero and an outline when
        // pressed or at 20 or more.
        if(countHold!=null)countHold.cancel(); count=null; rec=null; drive=null; if(flag("count",true)){row=grid(c); btn(row,"− 1",()->send("count",-1)); count=new Button(this){final Morning sun=new Morning();final Paint edge=new Paint(Paint.ANTI_ALIAS_FLAG);final RectF bounds=new RectF();protected void onDraw(Canvas canvas){super.onDraw(canvas);if(online&&data.optInt("count")==0)sun.draw(canvas,getWidth()/2f,getHeight()/2f,getHeight()*.41f);if(isPressed()||(online&&data.optInt("count")>=20)){edge.setStyle(Paint.Style.STROKE);edge.setColor(isPressed()?blue:0xffdc83ff);edge.setStrokeWidth(dp(2));bounds.set(dp(1),dp(1),getWidth()-dp(1),getHeight()-dp(1));canvas.drawRoundRect(bounds,dp(4),dp(4),edge);}}}; count.setTextColor(white); count.setTextSize(25); count.setGravity(Gravity.CENTER); count.setPadding(0,0,0,0); count.setBackgroundDrawable(new Deck.Skin());
        // A tap adds 1. The Hold sends zero as its main action and sends count -1 or +1 from the
        // boolean its second callback gets.
        count.setOnClickListener(v->send("count",1)); LinearLayout.LayoutParams big=new LinearLayout.LayoutParams(dp(2)*2,dp(number("size",68)),2); big.setMargins(dp(2),dp(2),dp(2),dp(2)); row.addView(count,big); countHold=new Hold(count,()->send("zero"),up->send("count",up?-1:1),true); }
        // Leaving drive needs confirmation. REC's click does nothing, so only the Hold toggles it,
        // and only online and in front. Invisible placeholders keep three columns when undo or REC
        // is off.
        row=grid(c); drive=btn(row,"Старт",()->{if(data.optBoolean("drive"))confirm("Вернуться в наблюдение на A?",()->send("drive",0));else send("drive",1);}); undoButton = null; if(flag("undo",true))undoButton=btn(row,"↶ Отмена",()->send("undo",0,data.optString("undo18",""),0)); if(undoButton==null)btn(row,"",()->{}).setVisibility(View.INVISIBLE); if(recHold!=null)recHold.cancel(); if(flag("rec",true)){rec=btn(row,"○ REC",()->{}); rec.setContentDescription("REC · удерживать 3 секунды"); recHold=new Hold(rec,()->{if(online&&foreground)send("rec",data.optBoolean("rec")?0:1);});} if(rec==null)btn(row,"",()->{}).setVisibility(View.INVISIBLE);
        // The tools row is visible by default only in mode 3.
        if(flag("tools",mode==3)){row=grid(c); btn(row,"Метки",()->send("marks")); btn(row,"Треки",()->send("tracks")); btn(row,"В OSM",()->send("preview"));}
        eventLine=label(root,"Последняя метка · —",16,blue); feedback=label(root,"",13,blue); refresh();
    }

    /**
     * Consumes every touch, so drag keys never click; while marks are locked nothing happens.
     */
    boolean drag(MotionEvent event,int sign){ if(gate.locked())return true;
        if(event.getAction()==MotionEvent.ACTION_DOWN){drop.getParent().requestDisallowInterceptTouchEvent(true); drop.setText(names[sign]+"  ↓");}
        int[] at=new int[2]; drop.getLocationOnScreen(at);
        // Tests the raw screen position against the drop zone's on-screen rectangle.
        boolean inside=event.getRawX()>=at[0]&&event.getRawX()<at[0]+drop.getWidth()&&event.getRawY()>=at[1]&&event.getRawY()<at[1]+drop.getHeight();
        drop.setBackgroundColor(inside?0xff167856:gray);
        if(event.getAction()==MotionEvent.ACTION_UP||event.getAction()==MotionEvent.ACTION_CANCEL){
            // Only a release inside the zone sends the mark; a cancel or a release outside just
            // resets the zone.
            if(inside&&event.getAction()==MotionEvent.ACTION_UP)send("mark",sign); drop.setText("↓ Отпустите здесь"); drop.setBackgroundColor(gray);}
        return true;
    }
    interface Choice{void pick(int value);}
    void choose(String title,String[] items,Choice choice){new AlertDialog.Builder(this).setTitle(title).setItems(items,(d,which)->choice.pick(which)).setNegativeButton("Назад",null).show();}
    /**
     * The action runs only if the dialog is still showing and the activity is in front; dismissing
     * cancels the Hold so it cannot fire later.
     */
    void resetPrompt(String title,String op){ Button hold=new Button(this); hold.setText("Удерживайте 3 секунды"); AlertDialog dialog=new AlertDialog.Builder(this).setTitle(title).setView(hold).setNegativeButton("Отмена",null).create(); Hold timer=new Hold(hold,()->{if(dialog.isShowing()&&foreground)send(op); dialog.dismiss();}); dialog.setOnDismissListener(d->timer.cancel()); dialog.show(); }
    void confirm(String message,Runnable action){new AlertDialog.Builder(this).setMessage(message).setNegativeButton("Отмена",null).setPositiveButton("Да",(d,w)->action.run()).show();}

    /**
     * Both setters commit synchronously and rebuild, so the new setting applies at once.
     */
    void save(String name,int value){p.edit().putInt(key(name),value).commit(); build();}
    void toggle(String name,boolean fallback){p.edit().putBoolean(key(name),!flag(name,fallback)).commit(); build();}
    String yes(boolean value){return value?"вкл":"выкл";}
    void layoutMenu(){
        // While the layout is locked, the menu offers only unlocking.
        if(flag("lock",false)){confirm("Разблокировать оформление B?",()->toggle("lock",false));return;}
        String[] items={"Режим · "+modes[mode],(mapOn?"Скрыть карту":"Показать карту"),"Элементы экрана","Выбрать кнопки","Переставить кнопку","Флоат / Окно на A","Высота кнопок","Жест для меток","Яркость","Ночной режим · "+yes(flag("night",false)),"Не гасить экран · "+yes(flag("awake",true)),"Сменить профиль","Зафиксировать оформление","Диагностика"};
        // Sizes 0–3 map to 48, 68, 88 and 108 dp. Brightness goes 0–100 in steps of 20, with 0
        // meaning the system setting. A profile switch rebuilds under a different key prefix.
        choose("Вид B  /  профиль "+(profile+1),items,i->{ if(i==0)choose("Режим",modes,v->save("mode",v)); else if(i==1)toggle("map"+mode,mode>=2);
            else if(i==2)options(new String[]{"limit","speed","km","count","rec","undo","signs","objects","tools"},new String[]{"Ограничение","Скорость","Пробег","Счётчик","REC","Отмена метки","Скоростные знаки","Дорожные объекты","Проверка и OSM"});
            else if(i==3)options(null,names); else if(i==4)choose("Что переместить?",names,from->choose("Поставить перед…",names,to->{
                // Removes the moved sign, then inserts it before the target: moving 3 before 1 in
                // 0,1,2,3 gives 0,3,1,2.
                if(from==to)return; ArrayList<Integer> values=order(); values.remove(Integer.valueOf(from)); values.add(values.indexOf(to),from);
                // The trailing comma does no harm, because split drops trailing empty parts.
                StringBuilder text=new StringBuilder(); for(int sign:values)text.append(sign).append(","); p.edit().putString(key("order"),text.toString()).commit(); build(); })); else if(i==5)surface();
            else if(i==6)choose("Размер",new String[]{"Компактные","Средние","Крупные","Очень крупные"},v->save("size",48+20*v));
            else if(i==7)choose("Установка метки",new String[]{"Нажатие","Двойное касание","Перетащить в поле"},v->save("gesture",v));
            else if(i==8)choose("Яркость B",new String[]{"Системная","20%","40%","60%","80%","100%"},v->save("brightness",20*v));
            else if(i==9)toggle("night",false); else if(i==10)toggle("awake",true); else if(i==11)choose("Профиль B",new String[]{"1","2","3"},v->{profile=v;p.edit().putInt("profile",v).commit();build();});
            else if(i==12)toggle("lock",false); else if(i==13)Diagnostics.open(this); });
    }
    /**
     * With names null it edits the per-sign "b" flags using build()'s defaults. Otherwise named
     * flags default to on, except index 8 (tools), which defaults to mode 3, as in build().
     * Changes stay in the local array until Save.
     */
    void options(String[] names,String[] labels){ boolean[] values=new boolean[labels.length]; for(int i=0;i<values.length;i++)values[i]=flag(names==null?"b"+i:names[i],names==null?i>=12||i%2==0:!(i==8&&mode!=3));
        new AlertDialog.Builder(this).setTitle("Показывать на B").setMultiChoiceItems(labels,values,(d,i,v)->values[i]=v).setPositiveButton("Сохранить",(d,w)->{ SharedPreferences.Editor edit=p.edit(); for(int i=0;i<values.length;i++)edit.putBoolean(key(names==null?"b"+i:names[i]),values[i]); edit.commit(); build(); }).setNegativeButton("Отмена",null).show(); }
    void frame(){ScrollView host=new ScrollView(this); LinearLayout body=new LinearLayout(this); body.setOrientation(LinearLayout.VERTICAL); host.addView(body); label(body,"Рамка на A · "+data.optString("frame"),15,white);
        String[] labels={"Настроить","Закрепить","Центр","←","→","↑","↓","Уже","Шире","Ниже","Выше","Скрыть","Читать · согласие на A"}; LinearLayout row=null;
        // New rows start at the listed indices, giving rows 0–1, 2, 3–4, 5–6, 7–8, 9–10, 11 and
        // 12. Each button sends its own index.
        for(int i=0;i<labels.length;i++){if(i==0||i==2||i==3||i==5||i==7||i==9||i==11||i==12)row=row(body);final int value=i;btn(row,labels[i],()->send("frame",value));}
        new AlertDialog.Builder(this).setTitle("Окно наблюдения").setView(host).setNegativeButton("Готово",null).show(); }
    /**
     * Offline it opens the tablet list. Without surface19 it sends open 2 to A instead of showing
     * the choice.
     */
    void surface(){ if(!online){pair();return;} if(!data.has("surface19")){send("open",2);return;}
        choose("Экран A · "+data.optString("surface19"),new String[]{"Показать флоат","Показать окно LIMIT","Вернуть флоат в центр"},i->{ if(i==2)send("open",103); else send("surface",i==0?1:0); }); }
    /**
     * Hidden in phase 0 and while offline. Removing pending callbacks first keeps at most one
     * animation step scheduled.
     */
    void updateCalibration() { if (calLine == null) return; calLine.removeCallbacks(travel); int phase = online ? data.optInt("phase281") : 0; calLine.setVisibility(phase == 0 ? View.GONE : View.VISIBLE); if (phase == 0) return;
        // In phase 1 an arrow moves one place every 200 ms, and the line redraws every 160 ms
        // while the activity is in front.
        String text = data.optString("cal281", ""); if (phase == 1) { int frame = (int) (SystemClock.elapsedRealtime() / 200 % 3);
            text = "GPS  " + new String[]{"→  ·  ·","·  →  ·","·  ·  →"}[frame] + "  " + data.optString("stream31", "OBD") + "   " + text;
            if (foreground) calLine.postDelayed(travel, 160); } calLine.setTextColor(phase == 2 ? 0xff61eab0 : blue); calLine.setText(text); }
    /**
     * Runs only while the OBD dialog is open. The title updates on every reply; the list updates
     * only when the JSON text of devices26 changes.
     */
    void refreshObd() { if (!obdOpen || obdDialog == null) return; obdTitle.setText(data.optString("obdStatus26", "OBD · обновите LIMIT на A")); JSONArray found = data.optJSONArray("devices26"); if (found == null || obdSignature.equals(found.toString())) return;
        // Four fixed actions come first. obdIds runs parallel to the entries from position 4, and
        // each device is [id, label].
        obdSignature = found.toString(); obdList.setNotifyOnChange(false); obdList.clear(); obdIds.clear(); obdList.add("Искать на A · Classic и BLE"); obdList.add("Подключить снова"); obdList.add("Приостановить"); obdList.add("Забыть адаптер"); for (int i = 0; i < found.length(); i++) { JSONArray device = found.optJSONArray(i); obdIds.add(device.optString(0)); obdList.add(device.optString(1)); } obdList.notifyDataSetChanged(); }
    /**
     * A reply without obdStatus26 means A cannot serve this dialog.
     */
    void obdMenu() { if (!data.has("obdStatus26")) { say("Обновите Full на A до Beta 26"); return; } ListView list = new ListView(this); list.setAdapter(obdList = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1));
        // Positions 0–2 send 1, 4 and 3. Forgetting (5) and connecting a device (2, with its id)
        // ask for confirmation first.
        list.setOnItemClickListener((parent, view, position, id) -> { if (position >= 4) { String address = obdIds.get(position - 4); confirm("Подключить на A?\n" + obdList.getItem(position), () -> send("obd26", 2, address, 0)); }
            else if (position == 3) confirm("Забыть OBD на A?", () -> send("obd26", 5)); else send("obd26", new int[]{1, 4, 3}[position]); });
        obdSignature = ""; obdOpen = true; obdTitle = new TextView(this); obdTitle.setPadding(16, 12, 16, 12); obdTitle.setTextSize(15); obdTitle.setTextColor(blue);
        obdDialog = new AlertDialog.Builder(this).setCustomTitle(obdTitle).setPositiveButton("Замер", (d, w) -> send("cal281")).setNeutralButton("Модель", null).setView(list).setNegativeButton("Закрыть", null).show();
        // The listener is set after show() so pressing Model opens the picker without closing the
        // OBD dialog.
        obdDialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(v -> { JSONArray models = data.optJSONArray("models27"); if (models == null) { say("Дождитесь списка от A · Beta 27"); return; }
            String[] names = new String[models.length()]; for (int i = 0; i < models.length(); i++) names[i] = models.optString(i);
            new AlertDialog.Builder(this).setTitle("Модель на A").setItems(names, (d, which) -> send("model27", which)).show(); });
        // obdOpen is true only while the dialog is open, so loop() asks for list26. The
        // signature was reset so the first list fills the dialog, and op 0 requests it.
        obdDialog.setOnDismissListener(d -> obdOpen = false); refreshObd(); send("obd26", 0); }
    void sourceMenu() { if (!data.has("report31")) { say("Обновите Full до Beta 31"); return; }
        choose(data.optString("report31"), new String[]{"Источник и резерв", "Марка и модель", "TyreSense и IMU", "Обновить показания"}, i -> {
            // Option 3 reopens the menu with the current data. Others send group*10 + option;
            // model group 1, option 2 gives 12.
            if (i == 3) { sourceMenu(); return; } choose(i == 0 ? "CAN и ABS · проверка по GPS" : i == 1 ? "Выбор вернёт OBD → GPS" : "Обучать только после проверки давления",
                i == 0 ? Sources.modes : i == 1 ? Sources.cars : Sources.tools, v -> send("source31", i * 10 + v)); }); }
    void actions(){
        if(!online){pair();return;}
        String[] items={"Метки скорости · "+(data.optBoolean("auto")?"Авто":"Вручную"),"Проверка и OpenStreetMap","Карта и базы","Виджет и рамка","Поездка и GPS","Настройки LIMIT","О программе","OBD на A · подключение и калибровка","Источник скорости и TyreSense"};
        // For top-level groups 1 to 6, actions[group] lists indexes into labels. Groups 0, 7 and 8
        // are handled before this table is read.
        int[][] actions={{4},{0,1,2,14,19},{13,15,16,17},{9,10,11,12},{5,6,7,8,18},{3,21},{20}};
        String[] labels={"Проверить метки","Публикация · очередь OSM","GPS-треки и загрузка GPX","Настройки LIMIT","Автометки · "+yes(data.optBoolean("auto")),"Сброс счётчика","Сброс пробега","Калибровка на стоянке","Сброс калибровки","Флоат / Окно · "+(data.optBoolean("float")?"флоат":"окно"),"Фиксация виджета","Вернуть виджет","Рамка · "+data.optString("frame"),"Карта на A","Треки и метки на A","Экспорт файла на A","Импорт файла на A","Обновить базу на A","Доступ к GPS на A","Клиент OSM на A","О программе","Открыть настройки на A"};
        // The auto picker sends only a real change, with the current value as old.
        choose("LIMIT  /  A",items,group->{ if(group==8){sourceMenu();return;} else if(group==7){obdMenu();return;} else if(group==0){choose("Метки скорости",new String[]{"Вручную · начало знака","Авто · расхождения при REC"},v->{int auto=data.optBoolean("auto")?1:0; if(v!=auto)send("set",v,"auto15",auto);});return;}
            choose(items[group],Arrays.stream(actions[group]).mapToObj(i->labels[i]).toArray(String[]::new),v->{int action=actions[group][v];
                // Action 4 flips auto with XOR. The three resets go through resetPrompt's hold
                // dialog.
                if(action==0)send("marks"); else if(action==1)send("preview"); else if(action==2)send("tracks"); else if(action==3)send("settings"); else if(action==4){int auto=data.optBoolean("auto")?1:0;send("set",auto^1,"auto15",auto);} else if(action==5)resetPrompt("Обнулить счётчик?","zero"); else if(action==6)resetPrompt("Сбросить пробег?","distance"); else if(action==7)send("open",10); else if(action==8)resetPrompt("Сбросить калибровку A?","bias"); else if(action==9)surface(); else if(action==10)send("lock"); else if(action==11)send("open",103); else if(action==12)frame(); else if(action==13)send("open",20); else if(action==14)send("open",21); else if(action==15)send("open",100); else if(action==16)send("open",101); else if(action==17)confirm("Скачать обновление базы на A?",()->send("open",6)); else if(action==18)send("open",11); else if(action==19)send("open",99); else if(action==20)send("open",9); else if(action==21)send("open",3);});});
    }

    /**
     * Formats setting values: roadMode picks one of three labels, delay15* is in half-seconds and
     * wazeTenths in tenths. A delay value of 3 gives "1.5 с".
     */
    String value(String name,int value){if(name.equals("roadMode"))return new String[]{"Выкл","Спросить","Авто"}[value]; if(name.startsWith("delay15"))return value/2.0+" с"; if(name.equals("wazeTenths"))return value/10.0+" с"; return ""+value;}
    void settings(JSONArray data){
        // Each item is [key, label, value, low, high, group], and group defaults to "Общие".
        // Category goes back to the group list when the menu is closed. fields keeps only the open
        // group's items, in order.
        original=data; if(menu==null||!menu.isShowing())category=""; groups.clear(); fields=new JSONArray();
        for(int i=0;i<data.length();i++){JSONArray item=data.optJSONArray(i); String group=item.optString(5,"Общие"); if(!groups.contains(group))groups.add(group); if(category.equals(group))fields.put(item);}
        // If the menu is open, the existing adapter is refilled in place and no new dialog is
        // built.
        boolean update=menu!=null&&menu.isShowing(); if(!update)adapter=new ArrayAdapter<String>(this,android.R.layout.simple_list_item_1); adapter.setNotifyOnChange(false); adapter.clear();
        if(category.isEmpty())for(String group:groups)adapter.add(group+"   ›"); else adapter.add("‹   Все настройки");
        // high 1 marks an on/off setting, shown as on or off.
        for(int i=0;i<fields.length();i++){JSONArray item=fields.optJSONArray(i); adapter.add(item.optString(1)+"   ·   "+(item.optInt(4)==1?yes(item.optInt(2)>0):value(item.optString(0),item.optInt(2))));}
        // In a group, position 0 is the back entry, so the clicked field is at i-1. Toggles send
        // the flipped value. Ranges open a slider offset by low: low 2, high 10, value 5 gives max
        // 8 and progress 3, and Apply sends 2 plus progress. old carries the current value.
        // Clicking a group opens it; the back entry returns to the group list, and
        // settings(original) refills the open menu.
        adapter.notifyDataSetChanged(); if(update)return; ListView list=new ListView(this); list.setAdapter(adapter); list.setOnItemClickListener((p,v,i,id)->{if(!category.isEmpty()&&i!=0){JSONArray item=fields.optJSONArray(i-1);String key=item.optString(0);int current=item.optInt(2),low=item.optInt(3),high=item.optInt(4);if(high==1)send("set",1-current,key,current); else{LinearLayout form=new LinearLayout(this); form.setOrientation(LinearLayout.VERTICAL); TextView shown=label(form,value(key,current),20,blue); SeekBar slider=new SeekBar(this); slider.setMax(high-low); slider.setProgress(current-low); form.addView(slider,ViewGroup.LayoutParams.MATCH_PARENT,dp(56)); slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){public void onProgressChanged(SeekBar s,int value,boolean user){shown.setText(value(key,value+low));}public void onStartTrackingTouch(SeekBar s){}public void onStopTrackingTouch(SeekBar s){}}); new AlertDialog.Builder(this).setTitle(item.optString(1)).setView(form).setNegativeButton("Назад",null).setPositiveButton("Применить",(a,b)->send("set",low+slider.getProgress(),key,current)).show();}}
            else{category=category.isEmpty()?groups.get(i):"";settings(original);list.setSelection(0);}});
        // Stored so receive() can tell whether the menu is open.
        menu=new AlertDialog.Builder(this).setTitle("Настройки A").setView(list).setNegativeButton("Готово",null).show();
    }
    /**
     * The mark's state, 0–4, picks its prefix; each mark is [key, title, text, …, state].
     */
    void marks(JSONObject reply){JSONArray value=reply.optJSONArray("marks"); page=reply.optInt("page"); ArrayList<String> items=new ArrayList<>(); String[] prefix={"○ ","✓ ","↑ ","OSM · ","? "}; for(int i=0;i<value.length();i++){JSONArray item=value.optJSONArray(i); items.add(prefix[item.optInt(4)]+item.optString(1)+"\n"+item.optString(2));}
        // Pages hold 25 marks: back appears when page > 0, next when more remain after this page.
        items.add("↑ Предпросмотр очереди OSM"); if(page>0)items.add("← Назад 25"); if(page+value.length()<reply.optInt("total"))items.add("Далее 25 →");
        // Index value.length() is the preview entry. Later entries page back or forward, told
        // apart by the ← prefix; earlier ones open that mark's detail.
        choose("Метки A  /  "+reply.optInt("total"),items.toArray(new String[0]),i->{if(i==value.length())send("preview"); else if(i>value.length())send("marks",page+(items.get(i).startsWith("←")?-25:25)); else send("detail",0,value.optJSONArray(i).optString(0),0);});
    }
    /**
     * detail is [key, title, line, line, state, flag]. The actions offered depend on state, and
     * each one closes the dialog and reloads the same marks page.
     */
    void detail(JSONObject reply){JSONArray value=reply.optJSONArray("detail"); String key=value.optString(0); int state=value.optInt(4);
        LinearLayout content=new LinearLayout(this);content.setOrientation(LinearLayout.VERTICAL);ScrollView scroll=new ScrollView(this);scroll.addView(content); RoadMap small=new RoadMap(this);small.show(reply);small.setOnClickListener(v->small.zoom());content.addView(small,ViewGroup.LayoutParams.MATCH_PARENT,dp(145));label(content,value.optString(2)+"\n"+value.optString(3),16,white);AlertDialog dialog=new AlertDialog.Builder(this).setTitle(value.optString(1)).setView(scroll).setNegativeButton("К списку",(d,w)->send("marks",page)).create();
        if(state==0)btn(row(content),"Видел лично · подтвердить",()->{dialog.dismiss();send("approve",0,key,0);send("marks",page);});
        // Queueing is offered for state 1 unless flag 5 is set or the title is "Выбоина"; state 2
        // offers removal from the queue.
        if((state==1&&!value.optBoolean(5)&&!value.optString(1).equals("Выбоина"))||state==2)btn(row(content),state==1?"В очередь OSM":"Убрать из очереди",()->{dialog.dismiss();send("queue",0,key,0);send("marks",page);});
        // When the reply has a section, corrections are limited to the 12 speed signs.
        if(state<=2){btn(row(content),"Исправить",()->choose("Верный знак",reply.has("section")?Arrays.copyOf(names,12):names,v->{dialog.dismiss();send("edit",v,key,0);send("marks",page);}));btn(row(content),"Удалить с A",()->confirm("Удалить локальную метку?",()->{dialog.dismiss();send("remove",0,key,0);send("marks",page);}));}
        dialog.show();
    }
    /**
     * Each track is [id, title]; picking one asks A for its route.
     */
    void tracks(JSONArray value){if(value.length()==0){say("Нет записанных треков");return;}String[] items=new String[value.length()];for(int i=0;i<items.length;i++)items[i]=value.optJSONArray(i).optString(1);choose("Треки A",items,i->send("route",0,value.optJSONArray(i).optString(0),0));}
    /**
     * A path adds a map. A ticket adds the action button, labelled as GPX upload when there is a
     * path and as publish otherwise; pressing it sends the ticket back.
     */
    void preview(JSONObject reply){LinearLayout content=new LinearLayout(this);content.setOrientation(LinearLayout.VERTICAL);ScrollView scroll=new ScrollView(this);scroll.addView(content);if(reply.has("path")){RoadMap small=new RoadMap(this);small.show(reply);content.addView(small,ViewGroup.LayoutParams.MATCH_PARENT,dp(210));}label(content,reply.optString("preview",reply.optString("description","")),16,white);
        AlertDialog.Builder dialog=new AlertDialog.Builder(this).setTitle("OpenStreetMap").setView(scroll).setNegativeButton("Закрыть",null);if(reply.has("ticket"))dialog.setPositiveButton(reply.has("path")?"Загрузить GPX":"Опубликовать",(d,w)->send("send",0,reply.optString("ticket"),0));dialog.show();
    }
}
