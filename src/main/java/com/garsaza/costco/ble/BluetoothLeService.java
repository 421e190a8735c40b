/*
 * The activity binds, takes the instance from LocalBinder, calls initialize and then connect with
 * a device address. On connection the GATT callback starts service discovery. It takes the first
 * service that holds both characteristics of one UUID pair, enables notifications on the read one
 * and keeps the write one for writeData. Each notification is rebroadcast as ACTION_DATA_AVAILABLE
 * with its bytes, and every broadcast is limited to this app's package. Unbinding closes the GATT
 * client.
 */
package com.garsaza.costco.ble;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.garsaza.costco.util.Constants;

import java.util.UUID;

/**
 * The GATT link to one bed. It finds the bed's write and notify characteristics (the ffe9/ffe4
 * pair or the 6e4000xx pair), turns notifications on, writes frames, and tells MainActivity what
 * happens through local broadcasts.
 */
public class BluetoothLeService extends Service {
    private static final String TAG = BluetoothLeService.class.getSimpleName();

    public static final String ACTION_GATT_CONNECTED = "com.garsaza.costco.ble.ACTION_GATT_CONNECTED";
    public static final String ACTION_GATT_DISCONNECTED = "com.garsaza.costco.ble.ACTION_GATT_DISCONNECTED";
    public static final String ACTION_GATT_SERVICES_DISCOVERED = "com.garsaza.costco.ble.ACTION_GATT_SERVICES_DISCOVERED";
    public static final String ACTION_DATA_AVAILABLE = "com.garsaza.costco.ble.ACTION_DATA_AVAILABLE";
    public static final String EXTRA_DATA = "com.garsaza.costco.ble.EXTRA_DATA";

    /**
     * Client Characteristic Configuration descriptor. Writing ENABLE_NOTIFICATION_VALUE to it
     * makes the peripheral send notifications; setCharacteristicNotification alone only enables
     * delivery on the phone side.
     */
    private static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /**
     * Each row is {write UUID, read UUID}, and rows are tried in this order inside each service.
     */
    private static final String[][] UUID_PAIRS = {
            {Constants.UUID_SEND_CHARACTERISTIC, Constants.UUID_READ_CHARACTERISTIC},
            {Constants.UUID_SEND_CHARACTERISTIC2, Constants.UUID_READ_CHARACTERISTIC2}};

    /** True from the connection until the bed's services are known. */
    public boolean isDiscovering;

    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothGatt mBluetoothGatt;
    private BluetoothGattCharacteristic mWriteCharacteristic;
    private final IBinder mBinder = new LocalBinder();

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // The status argument is not checked; only the new state decides.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                // Listeners learn of the connection before the characteristics are known, so
                // isInit is still false at this point.
                broadcastUpdate(ACTION_GATT_CONNECTED);
                isDiscovering = true;
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                isDiscovering = false;
                // After a drop, isInit turns false and writeData refuses. The GATT object stays
                // open until close or the next connect.
                mWriteCharacteristic = null;
                broadcastUpdate(ACTION_GATT_DISCONNECTED);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            isDiscovering = false;
            // On failure no discovered broadcast is sent, so listeners see a connection that never
            // becomes ready.
            if (status != BluetoothGatt.GATT_SUCCESS) {
                Log.w(TAG, "onServicesDiscovered: " + status);
                return;
            }
            // The first service with a complete pair wins, and the return stops the search. If no
            // service matches, nothing is broadcast and the write characteristic stays null.
            for (BluetoothGattService service : gatt.getServices()) {
                for (String[] pair : UUID_PAIRS) {
                    BluetoothGattCharacteristic write = service.getCharacteristic(UUID.fromString(pair[0]));
                    BluetoothGattCharacteristic read = service.getCharacteristic(UUID.fromString(pair[1]));
                    if (write != null && read != null) {
                        gatt.setCharacteristicNotification(read, true);
                        BluetoothGattDescriptor descriptor = read.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
                        // Without the descriptor, notifications are only enabled locally, but the
                        // write side is still set up.
                        if (descriptor != null) {
                            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                            gatt.writeDescriptor(descriptor);
                        }
                        // Set before the broadcast so a receiver that calls isInit or writeData on
                        // ACTION_GATT_SERVICES_DISCOVERED finds the service ready.
                        mWriteCharacteristic = write;
                        broadcastUpdate(ACTION_GATT_SERVICES_DISCOVERED);
                        return;
                    }
                }
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // The explicit package keeps the data broadcast inside this app.
            Intent intent = new Intent(ACTION_DATA_AVAILABLE).setPackage(getPackageName());
            intent.putExtra(EXTRA_DATA, characteristic.getValue());
            sendBroadcast(intent);
        }
    };

    private void broadcastUpdate(String action) {
        sendBroadcast(new Intent(action).setPackage(getPackageName()));
    }

    public class LocalBinder extends Binder {
        public BluetoothLeService getService() {
            return BluetoothLeService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // The last client leaving releases the GATT client. Service's default return of false
        // means onRebind is not called later.
        close();
        return super.onUnbind(intent);
    }

    /**
     * Must succeed before connect; false when the device has no Bluetooth manager or adapter.
     */
    public boolean initialize() {
        BluetoothManager manager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = manager == null ? null : manager.getAdapter();
        return mBluetoothAdapter != null;
    }

    /**
     * Starts a GATT connection; the answer comes as ACTION_GATT_CONNECTED, then
     * ACTION_GATT_SERVICES_DISCOVERED once the characteristics are found.
     */
    public boolean connect(String address) {
        // Nothing is attempted when the service is not initialized, the address is null or
        // Bluetooth is off.
        if (mBluetoothAdapter == null || address == null || !mBluetoothAdapter.isEnabled()) {
            return false;
        }
        // Closes any earlier client so only one connection is held. autoConnect false makes a
        // direct connection attempt.
        close();
        // getRemoteDevice throws IllegalArgumentException for a malformed address.
        mBluetoothGatt = mBluetoothAdapter.getRemoteDevice(address).connectGatt(this, false, mGattCallback);
        return true;
    }

    public void disconnect() {
        if (mBluetoothGatt != null) {
            // Only disconnects; the state callback later clears the write characteristic, and
            // close releases the client.
            mBluetoothGatt.disconnect();
        }
    }

    public void close() {
        if (mBluetoothGatt != null) {
            // A closed client delivers no further callbacks, so no ACTION_GATT_DISCONNECTED
            // follows for it.
            mBluetoothGatt.close();
            mBluetoothGatt = null;
        }
        mWriteCharacteristic = null;
    }

    /** The write characteristic is known. */
    public boolean isInit() {
        return mWriteCharacteristic != null;
    }

    public boolean writeData(byte[] data) {
        // Refuses with false until discovery has found a write characteristic.
        if (mBluetoothGatt == null || mWriteCharacteristic == null) {
            return false;
        }
        mWriteCharacteristic.setValue(data);
        // True only means the write was queued; the outcome would arrive in onCharacteristicWrite,
        // which is not handled here.
        return mBluetoothGatt.writeCharacteristic(mWriteCharacteristic);
    }
}
