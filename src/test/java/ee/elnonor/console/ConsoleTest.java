package ee.elnonor.console;

import static ee.elnonor.console.Launch.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.widget.Button;

import java.util.ArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ConsoleTest {
    ActivityController<Console> app;
    Console c;
    TabletA a;

    Console start() throws Exception { app = Launch.launch(); return c = app.get(); }
    Console online() throws Exception { a = Launch.phone(); start(); until(() -> c.online); return c; }
    static String text(android.widget.TextView view) { return view.getText().toString(); }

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
}
