package stubs;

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
 * Part of the bed stand-in: Robolectric's Bluetooth device, except that each RFCOMM socket opened
 * to the classic bed is a new one (Robolectric hands out one socket for good), handed to the bed,
 * which answers what is written to it (BedSocketShadow).
 */
@Implements(BluetoothDevice.class)
public class BedDeviceShadow extends ShadowBluetoothDevice {

    @RealObject
    private BluetoothDevice device;

    @Implementation
    @Override
    protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) throws IOException {
        Bed bed = Bed.installed();
        if (bed == null || !Bed.CLASSIC_ADDRESS.equals(device.getAddress())) {
            return super.createRfcommSocketToServiceRecord(uuid);
        }
        BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
        Shadow.<BedSocketShadow>extract(socket).bed = bed;
        return socket;
    }
}
