package ee.elnonor.console;

import static ee.elnonor.console.Launch.until;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ConsoleTest {
    ActivityController<Console> app;
    Console c;
    TabletA a;

    Console start() throws Exception { app = Launch.launch(); return c = app.get(); }
    Console online() throws Exception { a = Launch.phone(); start(); until(() -> c.online); return c; }
    static String text(android.widget.TextView view) { return view.getText().toString(); }
    static AlertDialog dialog() { return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog(); }
    static String items() { return Arrays.toString(shadowOf(dialog()).getItems()); }
    /** Picks the first entry of the open list dialog that contains text. */
    static void pick(String text) {
        CharSequence[] items = shadowOf(dialog()).getItems();
        for (int i = 0; i < items.length; i++) if (items[i].toString().contains(text)) { shadowOf(dialog()).clickOnItem(i); idle(); return; }
        throw new AssertionError(text + " not in " + Arrays.toString(items));
    }
    static void press(int button) { dialog().getButton(button).performClick(); idle(); }
    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }
    /** Runs the main looper while its clock moves on by ms. */
    static void pass(long ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); }
    static String toast() { return ShadowToast.getTextOfLatestToast(); }

    static void touch(View view, int action, long at, float x, float y) { view.dispatchTouchEvent(MotionEvent.obtain(at, at, action, x, y, 0)); }
    /** Presses a view for ms as a finger would; 3000 ms or more stays down while the hold fires. */
    static void hold(View view, long ms) {
        long at = SystemClock.uptimeMillis();
        touch(view, MotionEvent.ACTION_DOWN, at, 1, 1);
        pass(ms);
        if (ms < 3000) touch(view, MotionEvent.ACTION_UP, at + ms, 1, 1);
    }
    String keys() { ArrayList<String> keys = new ArrayList<>(); for (Button key : c.markKeys) keys.add(text(key)); return keys.toString(); }
    Button key(String name) { for (Button key : c.markKeys) if (text(key).equals(name)) return key; throw new AssertionError(name); }
    String marks() { synchronized (a) { ArrayList<String> titles = new ArrayList<>(); for (JSONObject m : a.marks) titles.add(m.optString("title")); return titles.toString(); } }
    /** Moves the lock switch by a key step, left to lock and right to allow. */
    void lock(boolean on) {
        int code = on ? KeyEvent.KEYCODE_DPAD_LEFT : KeyEvent.KEYCODE_DPAD_RIGHT;
        ((ViewGroup) c.lockText.getParent()).getChildAt(1).onKeyDown(code, new KeyEvent(KeyEvent.ACTION_DOWN, code));
    }
    Button button(String label) { return button(c.root, label); }
    static Button button(View view, String label) {
        if (view instanceof Button && text((Button) view).equals(label)) return (Button) view;
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) { Button found = button(((ViewGroup) view).getChildAt(i), label); if (found != null) return found; }
        return null;
    }
    void view(String entry) { button("Вид").performClick(); pick(entry); }
    void menuA(String group, String entry) { button("Меню A").performClick(); pick(group); if (entry != null) pick(entry); }
    static void click(ListView list, int position) { shadowOf(list).performItemClick(position); idle(); }
    void title(String title) throws Exception { until(() -> dialog() != null && dialog().isShowing() && shadowOf(dialog()).getTitle().toString().equals(title)); }
    /** Answers the file request Console made with a content document holding these bytes or taking them. */
    void document(Object content) {
        ShadowActivity.IntentForResult request = shadowOf(c).getNextStartedActivityForResult();
        Uri uri = Uri.parse("content://documents/" + request.requestCode);
        if (content instanceof String) shadowOf(c.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(((String) content).getBytes()));
        else shadowOf(c.getContentResolver()).registerOutputStream(uri, (OutputStream) content);
        shadowOf(c).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(uri));
    }

    @After public void stop() { if (app != null) app.pause().stop().destroy(); Link.tablets.clear(); }

    @Test public void startsWithoutTablet() throws Exception {
        start();
        assertEquals("B  ·  Нажмите Bluetooth · выберите A", text(c.status));
        assertEquals("[10, 30, 50, 70, 90, 110, Лежак, Переход, Светофор, Выбоина, Жилая зона, Конец зоны]", keys());
    }

    @Test public void goesOnlineWithAAndAgainAfterStop() throws Exception {
        online();
        assertEquals("Tablet A · 71:13  ·  ●  83%  ·  Вручную", text(c.status));
        assertEquals("OSM (50)  47 км/ч OBD   12.4 км", text(c.readings));
        app.stop();
        assertFalse(c.online);
        app.start();
        until(() -> c.online);
        assertEquals("Tablet A · 71:13  ·  ●  83%  ·  Вручную", text(c.status));
    }

    @Test public void asksForBluetoothFirst() throws Exception {
        start();
        c.status.performClick();
        assertEquals(16, shadowOf(c).getLastRequestedPermission().requestCode);
        c.onRequestPermissionsResult(16, new String[]{Manifest.permission.BLUETOOTH_CONNECT}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("Для подключения нужен Bluetooth", toast());
        Launch.phone();
        c.onRequestPermissionsResult(16, new String[]{Manifest.permission.BLUETOOTH_CONNECT}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals("Мои планшеты", shadowOf(dialog()).getTitle().toString());
    }

    @Test public void addsSwitchesRenamesAndRemovesTablets() throws Exception {
        online();
        Launch.pair("00:1A:7D:DA:72:24", "Tab\u0007B");
        c.status.performClick();
        assertEquals("[● Tablet A\n00:1A:7D:DA:71:13, ＋ Добавить планшет, Сопряжение · настройки Android, Переименовать или убрать…, Отключиться без удаления]", items());
        pick("＋");
        assertEquals("[Tab B\n00:1A:7D:DA:72:24, Сопряжение · настройки Android]", items());
        pick("Tab B");
        press(AlertDialog.BUTTON_POSITIVE);
        until(() -> c.online && text(c.status).startsWith("Tab B · 72:24"));
        c.status.performClick();
        pick("Tablet A");
        until(() -> c.online && text(c.status).startsWith("Tablet A"));
        c.status.performClick();
        pick("Переименовать или убрать");
        pick("Tablet A");
        pick("Переименовать");
        ((EditText) shadowOf(dialog()).getView()).setText(" \n ");
        press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(items().startsWith("[● Планшет 71:13\n00:1A:7D:DA:71:13, Tab B\n"));
        pick("Переименовать или убрать");
        pick("Планшет 71:13");
        pick("Убрать из Console");
        press(AlertDialog.BUTTON_POSITIVE);
        assertFalse(c.online);
        assertEquals("B  ·  Нажмите Bluetooth · выберите A", text(c.status));
        assertEquals("[Tab B\n00:1A:7D:DA:72:24, ＋ Добавить планшет, Сопряжение · настройки Android, Переименовать или убрать…]", items());
        pick("＋");
        assertEquals("[Tablet A\n00:1A:7D:DA:71:13, Сопряжение · настройки Android]", items());
        pick("Сопряжение");
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, shadowOf(c).getNextStartedActivity().getAction());
        c.status.performClick();
        pick("Tab B");
        until(() -> c.online);
        c.status.performClick();
        pick("Отключиться");
        assertEquals("B  ·  Нажмите Bluetooth · выберите A", text(c.status));
    }

    @Test public void namesATabletChosenBeforeNamesWereSaved() throws Exception {
        Launch.phone();
        start();
        assertEquals("Tablet A", c.p.getString("tablet321." + Launch.address, null));
    }

    /** Changes A's own state the way the road would; A answers with it from the next poll. */
    void road(String readings, Object... state) throws Exception {
        synchronized (a) {
            for (String pair : readings.split(",")) a.a.getJSONObject("readings").put(pair.split("=")[0], Integer.parseInt(pair.split("=")[1]));
            for (int i = 0; i < state.length; i += 2) a.s.put((String) state[i], state[i + 1]);
        }
    }

    @Test public void showsTheLiveStateOfA() throws Exception {
        online();
        assertEquals(Console.blue, c.readings.getCurrentTextColor());
        assertEquals(View.GONE, c.calLine.getVisibility());
        road("obd=53", "screen", 60, "notice", "Ремонт дороги", "tyre31", "TyreSense · шины", "event18", "Метка · 50");
        until(() -> text(c.readings).contains("53"));
        assertEquals("OSM (50)  53 км/ч OBD   12.4 км\nЭкран  60\nРемонт дороги", text(c.readings));
        assertEquals(-10885461, c.readings.getCurrentTextColor());
        assertEquals("TyreSense · шины", text(c.eventLine));
        road("obd=-1,gps=56");
        until(() -> text(c.readings).contains("56"));
        assertEquals("OSM (50)  ≈56 км/ч GPS   12.4 км\nЭкран  60\nРемонт дороги", text(c.readings));
        assertEquals(-44191, c.readings.getCurrentTextColor());
        road("gps=40", "limit", 0, "auto", true);
        until(() -> text(c.readings).contains("40"));
        assertEquals("(?)  ≈40 км/ч GPS   12.4 км\nЭкран  60\nРемонт дороги", text(c.readings));
        assertEquals(Console.white, c.readings.getCurrentTextColor());
        assertEquals("Tablet A · 71:13  ·  ●  83%  ·  Авто", text(c.status));
    }

    @Test public void retriesWhenADropsTheLink() throws Exception {
        online();
        a.away = true;
        a.drop();
        until(() -> text(c.status).endsWith("Повтор…"));
        assertEquals("(?)  — км/ч    0.0 км", text(c.readings));
        assertEquals("НЕТ СВЯЗИ", text(c.drive));
        a.away = false;
        until(() -> c.online);
        assertEquals("OSM (50)  47 км/ч OBD   12.4 км", text(c.readings));
    }

    @Test public void drawsTheMapOfAInMapMode() throws Exception {
        RuntimeEnvironment.getApplication().getSharedPreferences("console", 0).edit().putInt("P0.mode", 2).commit();
        online();
        until(() -> c.map.model != null);
        assertEquals(30, c.map.model.getInt("course"));
        assertEquals(3, c.map.model.getJSONArray("dots").length());
        c.map.performClick();
        c.map.performClick();
        assertEquals(4, c.map.scale);
        c.map.performClick();
        assertEquals(1, c.map.scale);
        ViewGroup screen = (ViewGroup) c.map.getParent();
        View handle = screen.getChildAt(screen.indexOfChild(c.map) + 1);
        int before = c.map.getHeight();
        handle.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 300, 0));
        handle.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 10, 250, 0));
        pass(50);
        handle.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 250, 0));
        assertEquals(before - 50, c.map.getHeight());
        c.build();
        pass(50);
        assertEquals(before - 50, c.map.getHeight());
        c.receive(new JSONObject().put("lines", new JSONArray("[0, 0, 40, 40, 1]")));
        c.map.draw(new Canvas(Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888)));
        c.receive(new JSONObject().put("detail", new JSONArray("[\"m1\", \"50\", \"\", \"\", 3]")));
        View small = ((ViewGroup) ((ViewGroup) shadowOf(dialog()).getView()).getChildAt(0)).getChildAt(0);
        small.draw(new Canvas(Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888)));
    }

    @Test public void sendsMarksByTapDoubleTapAndDragUnlessLocked() throws Exception {
        online();
        key("10").performClick();
        until(() -> marks().equals("[10]"));
        view("Жест для меток");
        pick("Двойное касание");
        key("30").performClick();
        key("50").performClick();
        key("50").performClick();
        key("70").performClick();
        pass(500);
        key("70").performClick();
        key("70").performClick();
        until(() -> marks().equals("[10, 50, 70]"));
        view("Жест для меток");
        pick("Перетащить в поле");
        int[] at = new int[2];
        c.drop.getLocationOnScreen(at);
        long now = SystemClock.uptimeMillis();
        touch(key("30"), MotionEvent.ACTION_DOWN, now, 5, 5);
        assertEquals("30  ↓", text(c.drop));
        touch(key("30"), MotionEvent.ACTION_UP, now, at[0] + 5, at[1] - 5);
        touch(key("90"), MotionEvent.ACTION_DOWN, now, 5, 5);
        touch(key("90"), MotionEvent.ACTION_UP, now, at[0] + 5, at[1] + 5);
        assertEquals("↓ Отпустите здесь", text(c.drop));
        until(() -> marks().equals("[10, 50, 70, 90]"));
        synchronized (a) {
            Thread.sleep(800);
            touch(key("110"), MotionEvent.ACTION_DOWN, now, 5, 5);
            touch(key("110"), MotionEvent.ACTION_UP, now, at[0] + 5, at[1] + 5);
            lock(true);
        }
        assertEquals("Метки  ·  блокировка", text(c.lockText));
        assertFalse(key("10").isEnabled());
        assertEquals(View.GONE, c.drop.getVisibility());
        view("Сменить профиль");
        pick("2");
        assertFalse(key("10").isEnabled());
        lock(false);
        assertTrue(key("10").isEnabled());
        key("Лежак").performClick();
        until(() -> marks().endsWith("Лежак]"));
        assertEquals("[10, 50, 70, 90, Лежак]", marks());
    }

    @Test public void countsUpDownAndZeroesByHolding() throws Exception {
        online();
        assertEquals("", text(c.count));
        hold(c.count, 200);
        c.count.performClick();
        until(() -> text(c.count).equals("2"));
        button("− 1").performClick();
        until(() -> text(c.count).equals("1"));
        c.count.performClick();
        until(() -> text(c.count).equals("2"));
        hold(c.count, 1500);
        until(() -> text(c.count).equals("1"));
        hold(c.count, 3000);
        until(() -> text(c.count).isEmpty());
        assertEquals("Счётчик 0 · нажатие +1 · удерживать 3 секунды для сброса", c.count.getContentDescription());
    }

    @Test public void drivesUndoesAndRecordsOnlyByHolding() throws Exception {
        online();
        synchronized (a) { a.a.put("detections", new JSONArray()); }
        c.drive.performClick();
        until(() -> a.s.optBoolean("drive"));
        key("50").performClick();
        until(() -> c.undoButton.isEnabled());
        c.undoButton.performClick();
        until(() -> text(c.undoButton).equals("↷ Вернуть"));
        assertEquals("[]", marks());
        c.undoButton.performClick();
        until(() -> text(c.undoButton).equals("↶ Отмена"));
        assertEquals("[50]", marks());
        c.rec.performClick();
        hold(c.rec, 2000);
        hold(c.rec, 3000);
        until(() -> text(c.rec).equals("● REC"));
        c.drive.performClick();
        assertEquals("Вернуться в наблюдение на A?", shadowOf(dialog()).getMessage().toString());
        press(AlertDialog.BUTTON_POSITIVE);
        until(() -> !a.s.optBoolean("drive"));
        hold(c.rec, 3000);
        until(() -> text(c.rec).equals("○ REC"));
        assertEquals(1, a.tracks.length());
    }

    @Test public void marksASectionFromAToB() throws Exception {
        online();
        assertEquals(View.GONE, c.abKey.getVisibility());
        synchronized (a) { a.a.put("detections", new JSONArray()); }
        c.drive.performClick();
        until(() -> c.abKey.getVisibility() == View.VISIBLE);
        c.abKey.performClick();
        until(() -> text(c.abKey).equals("B · конец участка"));
        lock(true);
        assertFalse(c.abKey.isEnabled());
        lock(false);
        c.abKey.performClick();
        title("Черновик A → B · км/ч");
        dialog().dismiss();
        c.abKey.performClick();
        assertEquals("Черновик A → B · км/ч", shadowOf(dialog()).getTitle().toString());
        pick("30");
        until(() -> marks().equals("[30]") && text(c.abKey).equals("A → B"));
        assertTrue(a.marks.get(0).has("section"));
        c.abKey.performClick();
        until(() -> text(c.abKey).equals("B · конец участка"));
        c.abKey.performLongClick();
        press(AlertDialog.BUTTON_POSITIVE);
        until(() -> "Участок отменён".equals(toast()));
        assertEquals("A → B", text(c.abKey));
    }

    @Test public void showsRepliesOnceFlashesAndVibrates() throws Exception {
        online();
        hold(c.count, 3000);
        until(() -> text(c.feedback).equals("✓ Счётчик обнулён"));
        assertEquals(-15441337, ((ColorDrawable) c.status.getBackground()).getColor());
        assertTrue(c.root.getBackground() instanceof GradientDrawable);
        assertArrayEquals(new long[]{0, 65, 85, 65}, shadowOf((Vibrator) c.getSystemService(Context.VIBRATOR_SERVICE)).getPattern());
        pass(600);
        assertEquals(Console.ink, ((ColorDrawable) c.status.getBackground()).getColor());
        assertEquals(Console.ink, ((ColorDrawable) c.root.getBackground()).getColor());
        key("10").performClick();
        until(() -> c.root.getBackground() instanceof GradientDrawable);
        int toasts = ShadowToast.shownToastCount();
        road("gps=46", "seq19", 1, "result19", "OSM · нет сети");
        until(() -> text(c.feedback).equals("OSM · нет сети"));
        synchronized (a) { a.marks.get(0).put("state", 2); }
        until(() -> text(c.feedback).equals("OSM · в очереди: 1"));
        long end = System.currentTimeMillis() + 1500;
        until(() -> System.currentTimeMillis() > end);
        assertEquals(toasts + 2, ShadowToast.shownToastCount());
        assertEquals("OSM · в очереди: 1", toast());
    }

    @Test public void asksAboutTheRoadUntilItsTimeRunsOut() throws Exception {
        online();
        c.drive.performClick();
        title("Лежак?");
        press(AlertDialog.BUTTON_POSITIVE);
        until(() -> marks().equals("[Лежак]"));
        assertTrue(a.marks.get(0).optBoolean("flag"));
        title("Выбоина?");
        pass(8000);
        assertFalse(dialog().isShowing());
    }

    @Test public void switchesTheScreenOfAWithTheSlider() throws Exception {
        start();
        assertEquals(50, c.display.getProgress());
        assertFalse(c.display.isEnabled());
        app.stop();
        a = Launch.phone();
        app.start();
        until(() -> c.online);
        assertEquals(0, c.display.getProgress());
        c.display.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        assertEquals(100, c.display.getProgress());
        assertFalse(c.display.isEnabled());
        until(() -> c.display.isEnabled());
        assertEquals("Окно", a.s.optString("surface19"));
        assertEquals(100, c.display.getProgress());
    }

    @Test public void arrangesTheScreenFromTheLayoutMenu() throws Exception {
        online();
        view("Режим");
        pick("Кнопки");
        assertEquals(View.GONE, c.readings.getVisibility());
        assertTrue(text(c.status).startsWith("47 км/ч OBD  ·  Tablet A"));
        assertEquals(null, c.map);
        view("Показать карту");
        assertTrue(c.map != null);
        view("Элементы экрана");
        pick("Счётчик");
        pick("Проверка и OSM");
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(null, c.count);
        assertTrue(button("В OSM") != null);
        view("Выбрать кнопки");
        pick("20");
        pick("10");
        press(AlertDialog.BUTTON_POSITIVE);
        view("Переставить кнопку");
        pick("Светофор");
        pick("10");
        assertEquals("[Светофор, 20, 30, 50, 70, 90, 110, Лежак, Переход, Выбоина, Жилая зона, Конец зоны]", keys());
        view("Высота кнопок");
        pick("Крупные");
        assertEquals(c.dp(88), key("20").getLayoutParams().height);
        view("Жест для меток");
        pick("Перетащить");
        assertEquals(View.VISIBLE, c.drop.getVisibility());
        app.recreate();
        c = app.get();
        until(() -> c.online);
        assertEquals("[Светофор, 20, 30, 50, 70, 90, 110, Лежак, Переход, Выбоина, Жилая зона, Конец зоны]", keys());
        assertEquals(View.VISIBLE, c.drop.getVisibility());
        assertTrue(c.map != null);
    }

    @Test public void setsTheWindowProfilesAndLockFromTheLayoutMenu() throws Exception {
        online();
        view("Яркость");
        pick("40%");
        assertEquals(.4f, c.getWindow().getAttributes().screenBrightness, 0);
        view("Ночной режим · выкл");
        assertEquals(.12f, c.getWindow().getAttributes().screenBrightness, 0);
        assertTrue((c.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        view("Не гасить экран · вкл");
        assertEquals(0, c.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        view("Флоат / Окно на A");
        pick("Показать окно");
        until(() -> "Окно".equals(c.data.optString("surface19")));
        view("Сменить профиль");
        pick("3");
        assertEquals(-1f, c.getWindow().getAttributes().screenBrightness, 0);
        assertTrue((c.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        view("Зафиксировать оформление");
        button("Вид").performClick();
        assertEquals("Разблокировать оформление B?", shadowOf(dialog()).getMessage().toString());
        press(AlertDialog.BUTTON_POSITIVE);
        button("Вид").performClick();
        assertEquals("Вид B  /  профиль 3", shadowOf(dialog()).getTitle().toString());
        pick("Сменить профиль");
        pick("1");
        assertEquals(.12f, c.getWindow().getAttributes().screenBrightness, 0);
    }

    @Test public void asksAForMarksTracksAndOsmFromTheToolsRow() throws Exception {
        online();
        view("Режим");
        pick("Полный LIMIT");
        button("Метки").performClick();
        title("Метки A  /  0");
        button("Треки").performClick();
        until(() -> "Нет записанных треков".equals(toast()));
        button("В OSM").performClick();
        until(() -> "Очередь OSM пуста".equals(toast()));
    }

    @Test public void runsADiagnosticsTestAndSavesItsZip() throws Exception {
        online();
        view("Диагностика");
        View box = shadowOf(dialog()).getView();
        TextView info = (TextView) ((ViewGroup) ((ViewGroup) box).getChildAt(0)).getChildAt(0);
        button(box, "Пример · OBDLink LX").performClick();
        pass(400);
        assertTrue(text(info).startsWith("OBDLink-LX-01 · 1200 с · шаг 1 с"));
        button(box, "Начать тест").performClick();
        press(AlertDialog.BUTTON_POSITIVE);
        pass(1500);
        until(() -> text(c.status).matches("TEST · [1-9] / 1200 с"));
        button(box, "Завершить тест").performClick();
        List<String> lines = Files.readAllLines(new File(c.getFilesDir(), "test29.jsonl").toPath());
        assertEquals("manual", new JSONObject(lines.get(lines.size() - 1)).getString("end"));
        button(box, "Загрузить JSON").performClick();
        document("{\"version\":1,\"id\":\"Road 2\",\"durationSec\":2,\"intervalSec\":1,\"modules\":[\"ui\"]}");
        assertEquals("Проверьте файл задания JSON", toast());
        button(box, "Загрузить JSON").performClick();
        document("{\"version\":1,\"id\":\"Road-2\",\"durationSec\":2,\"intervalSec\":1,\"modules\":[\"system\",\"gps\",\"ui\"]}");
        pass(400);
        button(box, "Начать тест").performClick();
        press(AlertDialog.BUTTON_POSITIVE);
        pass(2500);
        lines = Files.readAllLines(new File(c.getFilesDir(), "test29.jsonl").toPath());
        assertEquals("Road-2", new JSONObject(lines.get(0)).getJSONObject("task").getString("id"));
        JSONObject sample = new JSONObject(lines.get(2));
        assertEquals(1000, sample.getLong("elapsed"));
        assertTrue(sample.getJSONObject("system").has("battery"));
        assertEquals(47, sample.getJSONObject("gps").getInt("speed"));
        assertEquals(50, sample.getJSONObject("ui").getInt("limit"));
        assertEquals("timeout", new JSONObject(lines.get(3)).getString("end"));
        button(box, "Сохранить ZIP").performClick();
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        document(zip);
        assertEquals("ZIP сохранён", toast());
        ZipInputStream entries = new ZipInputStream(new ByteArrayInputStream(zip.toByteArray()));
        assertEquals("samples.jsonl", entries.getNextEntry().getName());
        assertEquals(String.join("\n", lines) + "\n", new String(entries.readAllBytes(), "UTF-8"));
    }

    @Test public void sendsTheActionsOfMenuA() throws Exception {
        online();
        menuA("Метки скорости", "Вручную");
        menuA("Метки скорости", "Авто");
        until(() -> text(c.status).endsWith("Авто"));
        assertEquals(2, a.s.optInt("rev"));
        menuA("Виджет и рамка", "Рамка");
        button(shadowOf(dialog()).getView(), "Центр").performClick();
        until(() -> c.data.optString("frame").startsWith("30,35"));
        menuA("Виджет и рамка", "Фиксация виджета");
        until(() -> "Виджет закреплён".equals(toast()));
        c.count.performClick();
        menuA("Поездка и GPS", "Сброс счётчика");
        dialog().dismiss();
        menuA("Поездка и GPS", "Сброс пробега");
        hold(shadowOf(dialog()).getView(), 3000);
        until(() -> text(c.feedback).equals("✓ Пробег сброшен"));
        assertEquals(1, a.s.optInt("count"));
        menuA("О программе", "О программе");
        until(() -> "A · открыт раздел 9".equals(toast()));
        c.status.performClick();
        pick("Отключиться");
        button("Меню A").performClick();
        assertEquals("Мои планшеты", shadowOf(dialog()).getTitle().toString());
    }

    @Test public void changesTheSettingsOfA() throws Exception {
        online();
        menuA("Настройки LIMIT", "Настройки LIMIT");
        until(() -> c.menu != null && c.menu.isShowing());
        ListView list = (ListView) shadowOf(c.menu).getView();
        assertEquals("Дороги   ›", c.adapter.getItem(0));
        click(list, 0);
        assertEquals("Дорожные объекты   ·   Спросить", c.adapter.getItem(1));
        click(list, 0);
        click(list, 1);
        assertEquals("Задержка автометки   ·   1.5 с", c.adapter.getItem(1));
        click(list, 2);
        until(() -> "Автометки при REC   ·   вкл".equals(c.adapter.getItem(2)));
        click(list, 1);
        SeekBar slider = (SeekBar) ((ViewGroup) shadowOf(dialog()).getView()).getChildAt(1);
        slider.setProgress(5);
        press(AlertDialog.BUTTON_POSITIVE);
        until(() -> "Задержка автометки   ·   3.0 с".equals(c.adapter.getItem(1)));
        click(list, 0);
        click(list, 2);
        assertEquals("Задержка Waze   ·   1.5 с", c.adapter.getItem(1));
        synchronized (a) { a.settings.getJSONArray(3).put(2, 20); a.s.put("rev", 9); }
        until(() -> "Задержка Waze   ·   2.0 с".equals(c.adapter.getItem(1)));
    }

    @Test public void reviewsPublishesMarksAndShowsTracks() throws Exception {
        online();
        key("50").performClick();
        key("Лежак").performClick();
        until(() -> marks().equals("[50, Лежак]"));
        menuA("Проверка и OpenStreetMap", "Проверить метки");
        title("Метки A  /  2");
        pick("○ 50");
        title("50");
        button(shadowOf(dialog()).getView(), "Видел лично · подтвердить").performClick();
        title("Метки A  /  2");
        pick("✓ 50");
        title("50");
        button(shadowOf(dialog()).getView(), "В очередь OSM").performClick();
        title("Метки A  /  2");
        pick("Лежак");
        title("Лежак");
        button(shadowOf(dialog()).getView(), "Исправить").performClick();
        pick("Выбоина");
        title("Метки A  /  2");
        pick("Выбоина");
        title("Выбоина");
        button(shadowOf(dialog()).getView(), "Удалить с A").performClick();
        press(AlertDialog.BUTTON_POSITIVE);
        title("Метки A  /  1");
        pick("↑ Предпросмотр");
        title("OpenStreetMap");
        press(AlertDialog.BUTTON_POSITIVE);
        until(() -> text(c.feedback).equals("✓ OSM · отправлено меток: 1"));
        hold(c.rec, 3000);
        until(() -> text(c.rec).equals("● REC"));
        hold(c.rec, 3000);
        until(() -> text(c.rec).equals("○ REC"));
        menuA("Проверка и OpenStreetMap", "GPS-треки");
        title("Треки A");
        pick("Трек 1");
        title("OpenStreetMap");
        press(AlertDialog.BUTTON_POSITIVE);
        until(() -> text(c.feedback).equals("✓ GPX · загружен Трек 1 · точек 1"));
    }

    @Test public void managesTheObdOfAAndCalibrates() throws Exception {
        online();
        menuA("OBD на A", null);
        until(() -> text(c.obdTitle).equals("OBD · OBDLink LX · подключён · Toyota · Auris Hybrid 1.8") && c.obdList.getCount() == 4);
        ListView list = (ListView) shadowOf(c.obdDialog).getView();
        click(list, 0);
        until(() -> c.obdList.getCount() == 6);
        click(list, 5);
        press(AlertDialog.BUTTON_POSITIVE);
        until(() -> text(c.obdTitle).startsWith("OBD · ELM327 v1.5 · подключён"));
        c.obdDialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        pick("Prius");
        until(() -> text(c.obdTitle).endsWith("Toyota · Prius IV"));
        c.obdDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        until(() -> text(c.calLine).startsWith("GPS  "));
        assertEquals(View.VISIBLE, c.calLine.getVisibility());
        until(() -> text(c.calLine).equals("✓ k = 0.979"));
        c.calLine.performClick();
        assertTrue(c.obdDialog.isShowing());
    }

    @Test public void setsTheSpeedSourceOfA() throws Exception {
        online();
        menuA("Источник скорости", "Марка и модель");
        pick("Prius");
        menuA("Источник скорости", "Источник и резерв");
        pick("Только GPS");
        menuA("Источник скорости", "TyreSense и IMU");
        pick("Резерв IMU · включить");
        until(() -> text(c.readings).contains("GPS"));
        button("Меню A").performClick();
        pick("Источник скорости");
        pick("Обновить показания");
        assertEquals("Источник · Только GPS · сейчас GPS\nАвтомобиль · Toyota · Prius IV\nШины · летние · IMU вкл", shadowOf(dialog()).getTitle().toString());
    }

    @Test public void pagesMarksByTwentyFive() throws Exception {
        online();
        synchronized (a) { for (int i = 0; i < 26; i++) a.mark("Лежак", 0); }
        menuA("Проверка и OpenStreetMap", "Проверить метки");
        title("Метки A  /  26");
        pick("Далее 25");
        until(() -> items().endsWith("↑ Предпросмотр очереди OSM, ← Назад 25]"));
        assertEquals(3, shadowOf(dialog()).getItems().length);
        pick("← Назад 25");
        until(() -> items().endsWith("↑ Предпросмотр очереди OSM, Далее 25 →]"));
    }
}
