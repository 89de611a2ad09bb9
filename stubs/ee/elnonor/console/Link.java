/*
 * Stand-in for the Bluetooth link to tablet A under Robolectric (not Android's code). Robolectric's
 * own shadow hands out one shared socket that never connects again once closed; here each
 * createRfcommSocketToServiceRecord gives a new socket, whose connect() reaches the stand-in A
 * registered for the device's address and whose close() ends the streams on both sides.
 */
package ee.elnonor.console;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;

@Implements(BluetoothDevice.class)
public class Link extends ShadowBluetoothDevice {
    /** The stand-in tablets in range, by Bluetooth address. */
    static final Map<String, TabletA> tablets = new ConcurrentHashMap<>();
    @RealObject BluetoothDevice device;

    @Implementation
    protected BluetoothSocket createRfcommSocketToServiceRecord(UUID service) throws IOException {
        BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
        Socket link = Shadow.extract(socket);
        link.tablet = tablets.get(device.getAddress());
        link.service = service;
        return socket;
    }

    @Implements(BluetoothSocket.class)
    public static class Socket extends ShadowBluetoothSocket {
        TabletA tablet;
        UUID service;

        @Implementation
        protected void connect() throws IOException {
            super.connect();
            if (tablet == null || !tablet.listens(service)) {
                // a real connect to a device out of range takes a while to fail
                try { Thread.sleep(200); } catch (InterruptedException ignored) {}
                throw new IOException("A does not answer");
            }
            tablet.accept(getOutputStreamSink(), getInputStreamFeeder());
        }

        @Implementation
        protected void close() throws IOException {
            super.close();
            getOutputStream().close();
            getInputStreamFeeder().close();
        }
    }
}
