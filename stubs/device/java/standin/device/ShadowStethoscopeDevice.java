// Stand-in for the phone's RFCOMM connect to a stethoscope: Robolectric's ShadowBluetoothDevice does not shadow createInsecureRfcommSocketToServiceRecord, which BluetoothHelper calls; this shadow hands the socket to the StandInStethoscope in range.
package standin.device;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.IOException;
import java.util.UUID;

/**
 * Named in src/test/resources/robolectric.properties, so every test has it. A socket to a MAC
 * with no stethoscope in range fails on connect().
 */
@Implements(BluetoothDevice.class)
public class ShadowStethoscopeDevice extends ShadowBluetoothDevice {
    @RealObject
    private BluetoothDevice device;

    @Implementation
    protected BluetoothSocket createInsecureRfcommSocketToServiceRecord(UUID uuid) throws IOException {
        BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
        StandInStethoscope.reach(device.getAddress(), uuid, socket);
        return socket;
    }
}
