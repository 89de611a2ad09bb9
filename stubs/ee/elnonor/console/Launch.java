/*
 * Stand-in for the phone that hosts Console under Robolectric (not Android's launcher): stand-in
 * tablet A is paired on an enabled adapter and chosen earlier, BLUETOOTH_CONNECT is granted as a
 * user would, and Console starts from the manifest's launcher intent. start() then waits until
 * Console shows A online, prints the status and readings lines and saves target/console.png.
 * Run it with: mvn -q test -Dtest=Launch
 */
package ee.elnonor.console;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.HashSet;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {
    static final String address = "00:1A:7D:DA:71:13";

    /** Pairs a stand-in tablet under this name and address, in range from now on. */
    static TabletA pair(String address, String name) throws Exception {
        BluetoothAdapter bt = BluetoothAdapter.getDefaultAdapter();
        shadowOf(bt).setEnabled(true);
        BluetoothDevice device = bt.getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        Set<BluetoothDevice> bonded = new HashSet<>(bt.getBondedDevices());
        bonded.add(device);
        shadowOf(bt).setBondedDevices(bonded);
        TabletA a = new TabletA();
        Link.tablets.put(address, a);
        return a;
    }

    /** The phone as a user left it: A paired and chosen, Bluetooth allowed. */
    static TabletA phone() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        RuntimeEnvironment.getApplication().getSharedPreferences("console", Activity.MODE_PRIVATE).edit().putString("A", address).commit();
        return pair(address, "Tablet A");
    }

    /** Starts the launcher activity as Android does: onCreate, onStart, onResume. */
    static ActivityController<Console> launch() throws Exception {
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("ee.elnonor.console");
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        @SuppressWarnings("unchecked") ActivityController<Console> app = (ActivityController<Console>) Robolectric.buildActivity(type, intent);
        return app.setup();
    }

    /** Runs the main looper and its clock along with real time until done holds; fails after 10 s. */
    static void until(BooleanSupplier done) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean(); Thread.sleep(10)) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
    }

    @Test public void start() throws Exception {
        phone();
        Console console = launch().get();
        until(() -> console.online);
        System.out.println(console.status.getText() + "\n" + console.readings.getText());
        View window = console.getWindow().getDecorView();
        Bitmap shot = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(shot));
        try (FileOutputStream out = new FileOutputStream("target/console.png")) { shot.compress(Bitmap.CompressFormat.PNG, 100, out); }
        System.out.println("target/console.png");
    }
}
