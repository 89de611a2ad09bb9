package ee.elnonor.console;

import static ee.elnonor.console.Launch.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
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
    static String toast() { return ShadowToast.getTextOfLatestToast(); }

    @After public void stop() { if (app != null) app.pause().stop().destroy(); Link.tablets.clear(); }

    @Test public void startsWithoutTablet() throws Exception {
        start();
        assertEquals("B  ·  Нажмите Bluetooth · выберите A", text(c.status));
        ArrayList<String> keys = new ArrayList<>();
        for (Button key : c.markKeys) keys.add(text(key));
        assertEquals("[10, 30, 50, 70, 90, 110, Лежак, Переход, Светофор, Выбоина, Жилая зона, Конец зоны]", keys.toString());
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
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        handle.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 250, 0));
        assertEquals(before - 50, c.map.getHeight());
        c.build();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        assertEquals(before - 50, c.map.getHeight());
    }
}
