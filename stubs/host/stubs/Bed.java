package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.util.ReflectionHelpers;

import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

/**
 * Stand-in for the bed (a device): an adjustable bed with head and foot motors and a massage
 * timer, reached through Robolectric's Bluetooth shadows. Over Bluetooth LE it has the ffe9 write
 * and ffe4 notify characteristics; over classic Bluetooth it is a bonded device, reached through the
 * RFCOMM sockets that BedDeviceShadow and BedSocketShadow give it. It reads the app's frames and
 * answers each with a status frame.
 */
public class Bed {

    public static final String BLE_ADDRESS = "00:11:22:33:44:55";
    public static final String CLASSIC_ADDRESS = "00:11:22:33:44:66";

    private static final UUID SERVICE = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
    private static final UUID WRITE = UUID.fromString("0000ffe9-0000-1000-8000-00805f9b34fb");
    private static final UUID NOTIFY = UUID.fromString("0000ffe4-0000-1000-8000-00805f9b34fb");
    private static final int HEAD_MAX = 20413, FOOT_MAX = 8718, HEAD_STEP = 340, FOOT_STEP = 270;
    private static final int TIMER_OFF = 0xFF;

    private static Bed installed;

    public final BluetoothDevice bleDevice;
    public final BluetoothDevice classicDevice;
    private final Handler main = new Handler(Looper.getMainLooper());

    private int headPulse, footPulse, targetHead = -1, targetFoot = -1;
    private int timer = TIMER_OFF;
    private int lastKey;
    /** Alarm packets (types 2 and 3) as the bed last got them. */
    public final byte[][] alarms = new byte[4][];

    private BluetoothGatt gatt;
    private BluetoothGattCallback appCallback;
    private BluetoothGattCharacteristic notify;

    /** Switches the phone's Bluetooth on and puts both beds in its reach, the classic one bonded. */
    public static Bed install() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        installed = new Bed(adapter);
        return installed;
    }

    static Bed installed() {
        return installed;
    }

    private Bed(BluetoothAdapter adapter) {
        bleDevice = adapter.getRemoteDevice(BLE_ADDRESS);
        shadowOf(bleDevice).setName("SBI-Bed");
        shadowOf(bleDevice).setGattConnectionInterceptor(this::accept);

        classicDevice = adapter.getRemoteDevice(CLASSIC_ADDRESS);
        shadowOf(classicDevice).setName("SBI-Classic");
        shadowOf(classicDevice).setBondState(BluetoothDevice.BOND_BONDED);
        shadowOf(classicDevice).setBluetoothClass(ReflectionHelpers.callConstructor(BluetoothClass.class,
                ReflectionHelpers.ClassParameter.from(int.class, BluetoothClass.Device.Major.MISC)));
        Set<BluetoothDevice> bonded = new HashSet<BluetoothDevice>();
        bonded.add(classicDevice);
        shadowOf(adapter).setBondedDevices(bonded);
    }

    /** Answers a Bluetooth LE scan, as the bed's advertising would. */
    public void advertise() {
        for (BluetoothAdapter.LeScanCallback callback : shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks()) {
            callback.onLeScan(bleDevice, -50, new byte[0]);
        }
    }

    public synchronized int headPulse() {
        return headPulse;
    }

    public synchronized int footPulse() {
        return footPulse;
    }

    public synchronized int timer() {
        return timer;
    }

    // ------------------------------------------------------------ Bluetooth LE

    private void accept(BluetoothGatt newGatt) {
        gatt = newGatt;
        ShadowBluetoothGatt shadow = shadowOf(newGatt);
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic write = new BluetoothGattCharacteristic(WRITE,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        notify = new BluetoothGattCharacteristic(NOTIFY,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        service.addCharacteristic(write);
        service.addCharacteristic(notify);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(notify);
        appCallback = shadow.getGattCallback();
        shadow.setGattCallback(new Radio());
        main.post(() -> shadow.notifyConnection(BLE_ADDRESS));
    }

    /** Passes GATT events on to the app and hears what it writes. */
    private class Radio extends BluetoothGattCallback {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            appCallback.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            appCallback.onServicesDiscovered(g, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic ch, int status) {
            byte[] frame = ch.getValue().clone();
            appCallback.onCharacteristicWrite(g, ch, status);
            main.post(() -> {
                receive(frame);
                notifyStatus();
            });
        }
    }

    private void notifyStatus() {
        byte[] status = new byte[16];
        synchronized (this) {
            status[0] = (byte) 0xED;
            status[1] = (byte) 0x80;
            status[2] = 1;
            status[3] = (byte) headPulse;
            status[4] = (byte) (headPulse >> 8);
            status[5] = (byte) footPulse;
            status[6] = (byte) (footPulse >> 8);
            status[7] = (byte) timer;
            status[8] = (byte) (targetHead >= 0 || targetFoot >= 0 ? 1 : 0);
        }
        status[15] = checksum(status, 15);
        notify.setValue(status);
        appCallback.onCharacteristicChanged(gatt, notify);
    }

    /** One step of the motors toward the targets of a pulse packet, every 100 ms until there. */
    private final Runnable moveToTarget = new Runnable() {
        @Override
        public void run() {
            boolean moving;
            synchronized (Bed.this) {
                if (targetHead >= 0) {
                    headPulse = step(headPulse, targetHead, HEAD_STEP);
                    targetHead = headPulse == targetHead ? -1 : targetHead;
                }
                if (targetFoot >= 0) {
                    footPulse = step(footPulse, targetFoot, FOOT_STEP);
                    targetFoot = footPulse == targetFoot ? -1 : targetFoot;
                }
                moving = targetHead >= 0 || targetFoot >= 0;
            }
            notifyStatus();
            if (moving) {
                main.postDelayed(this, 100);
            }
        }
    };

    private static int step(int from, int to, int step) {
        return from < to ? Math.min(from + step, to) : Math.max(from - step, to);
    }

    // ------------------------------------------------------------ frames

    /** Acts on one frame of the app: a key frame (8 bytes) or a packet (16 bytes). */
    synchronized void receive(byte[] f) {
        if (f.length == 8 && f[1] == (byte) 0xFE && f[2] == 0x16) {
            int key = (f[3] & 0xff) << 24 | (f[4] & 0xff) << 16 | (f[5] & 0xff) << 8 | (f[6] & 0xff);
            if ((key & 1) != 0) headPulse = Math.min(headPulse + HEAD_STEP, HEAD_MAX);
            if ((key & 2) != 0) headPulse = Math.max(headPulse - HEAD_STEP, 0);
            if ((key & 4) != 0) footPulse = Math.min(footPulse + FOOT_STEP, FOOT_MAX);
            if ((key & 8) != 0) footPulse = Math.max(footPulse - FOOT_STEP, 0);
            if ((key & 0x200) != 0 && (lastKey & 0x200) == 0) {
                timer = timer == 3 ? TIMER_OFF : timer == TIMER_OFF ? 1 : timer + 1;
            }
            lastKey = key;
        } else if (f.length == 16 && f[0] == (byte) 0xED && f[1] == (byte) 0x80) {
            if (f[2] == 4) {
                int head = (f[3] & 0xff) << 8 | (f[4] & 0xff);
                int foot = (f[5] & 0xff) << 8 | (f[6] & 0xff);
                targetHead = head == 0x8000 ? -1 : Math.min(head, HEAD_MAX);
                targetFoot = foot == 0x8000 ? -1 : Math.min(foot, FOOT_MAX);
                main.removeCallbacks(moveToTarget);
                main.postDelayed(moveToTarget, 100);
            } else if (f[2] == 5) {
                int n = 0;
                while (n < 12 && f[3 + n] != 0) n++;
                shadowOf(bleDevice).setName(new String(f, 3, n, StandardCharsets.US_ASCII));
            } else if (f[2] == 2 || f[2] == 3) {
                alarms[f[2]] = f.clone();
            }
        }
    }

    private static byte checksum(byte[] frame, int length) {
        int sum = 0;
        for (int i = 0; i < length; i++) {
            sum += frame[i];
        }
        return (byte) ~sum;
    }

    // ------------------------------------------------------------ classic Bluetooth

    /** One frame the app wrote over RFCOMM: a key frame is acted on and answered with the status. */
    byte[] answer(byte[] frame) {
        if ((frame[0] & 0x0F) != 5) {
            return new byte[0];
        }
        receive(frame);
        return classicStatus();
    }

    /** FurniBus status: header with length 6, command, subcommand, 4 LED bytes, timer state, checksum. */
    private synchronized byte[] classicStatus() {
        byte[] status = {(byte) 0xE6, (byte) 0xFE, 0x16, 0, 0, 0, 0, (byte) timer, 0};
        status[8] = checksum(status, 8);
        return status;
    }
}
