package com.garsaza.costco.classicbt;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Build;
import android.os.ParcelUuid;
import android.util.Log;

import com.garsaza.costco.R;
import com.garsaza.costco.activity.MainActivity;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.UUID;

/**
 * Holds at most one RFCOMM socket, to the peer stored by setPeer. Connect, close and getSocket
 * lock this object, and BluetoothIO locks the same object around its stream use.
 */
public class BluetoothConnection {

    private static final UUID MY_UUID = UUID
            .fromString("00001101-0000-1000-8000-00805F9B34FB"); // serial port profile UUID

    private static final String TAG = "BluetoothConnection";

    // #############################
    // # LOCAL PARAMETERS          #
    // #############################

    private MainActivity uiActivity = null;
    private BluetoothAdapter myBluetoothAdapter = null;
    private BluetoothSocket btSocket = null;

    private String lastMacAddress = null;

    // #############################
    // # CONSTRUCTOR               #
    // #############################

    public BluetoothConnection(MainActivity uiActivity) {
        this.uiActivity = uiActivity;
        this.myBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    }

    // #############################
    // # GET PARAMETERS            #
    // #############################

    public synchronized BluetoothSocket getSocket() {
        return btSocket;
    }

    // #############################
    // # MAIN CODE                 #
    // #############################

    /**
     * Creates a bluetooth connection to the last saved device and returns the
     * BluetoothSocket. Use getSocket() if you already have a valid connection.
     * 
     * @return new socket or NULL on error
     */
    @SuppressLint("NewApi") public synchronized BluetoothSocket reConnect() {
        if (myBluetoothAdapter == null) {
            // Device does not support Bluetooth
            uiActivity.showRemoteMessage(R.string.error_bluetooth_not_supported);
            return null;
        }
        if (!myBluetoothAdapter.isEnabled()) {
            // Bluetooth must be enabled by the user!
            uiActivity.showRemoteMessage(R.string.please_activate_bt);
            return null;
        }

        // This message is shown before any existing socket is closed. With no peer stored, the old
        // connection is still closed below and null is returned.
        if ((lastMacAddress == null) || (lastMacAddress.length() == 0))
        	uiActivity.showRemoteMessage(R.string.noDevice);
        else
        	uiActivity.showRemoteMessage(R.string.connecting);

        // close any running connection
        getClose();

        myBluetoothAdapter.cancelDiscovery(); // stop discovering as it slows down the connection

        if ((lastMacAddress == null) || (lastMacAddress.length() == 0)) { btSocket = null; return null; } // early termination-no pair
       
		// connect with device
		BluetoothDevice remoteDevice = myBluetoothAdapter.getRemoteDevice(lastMacAddress);
		// create pairing if possible
           
		if (remoteDevice.getBondState() == BluetoothDevice.BOND_NONE)
		{
			// createBond is called by reflection and any failure is ignored. The bond state is
			// read again right after, so a bond that starts here is caught by the next check.
			try {
				Method method = remoteDevice.getClass().getDeclaredMethod(
						"createBond", (Class[]) null);
				method.setAccessible(true);
				method.invoke(remoteDevice, (Object[]) null);

			} catch (Exception e) {
				// Catch here
			}
		}

		// While pairing is in progress no socket is attempted and null is returned. The 200 ms
		// wait slows down callers that retry in a loop.
		if (remoteDevice.getBondState() == BluetoothDevice.BOND_BONDING)
		{
			try { Thread.sleep(200); } catch (InterruptedException e) { }
			btSocket = null;
			return null;
		}
		
		// devices offering the networking service get an insecure RFCOMM socket first
		if (remoteDevice.getBluetoothClass().hasService(BluetoothClass.Service.NETWORKING))
		{
			try {
				// API 10 is the first level with createInsecureRfcommSocketToServiceRecord. Below
				// it, a hidden constructor is used, and its arguments must match mTypes in count,
				// order and type.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1) {
		            btSocket = remoteDevice.createInsecureRfcommSocketToServiceRecord(MY_UUID);
		        } 
				else {
		        	Class<?>[] mTypes = new Class[] {int.class, int.class, boolean.class, boolean.class, BluetoothDevice.class, int.class, ParcelUuid.class};
		            @SuppressWarnings("unchecked")
					Constructor<BluetoothSocket> c = BluetoothSocket.class.getDeclaredConstructor(mTypes);

		            if (c != null)
		            {
		            	c.setAccessible(true);
		            	// TYPE_RFCOMM is a static field, so it is read with a null receiver.
		            	Field f = BluetoothSocket.class.getDeclaredField("TYPE_RFCOMM");
		            	f.setAccessible(true);
		            	Object[] args = new Object[] {f.get(null), -1, false, true, remoteDevice, -1, new ParcelUuid(MY_UUID)};

		            	btSocket = c.newInstance(args);
		            }
		        }
			} catch (Exception e) {
				// Any failure leaves btSocket null, so the secure socket below is tried next.
				Log.e(TAG, "getConnect(): Socket creation failed 2");
				uiActivity.showRemoteMessage(R.string.noDevice);
				btSocket = null;
			}
			
		}
		else
		{
			// Devices without the networking service go straight to the secure socket.
			btSocket = null;
		}

		// fall back to the default RFCOMM socket
		if (btSocket == null)
		{
			try {
				btSocket = remoteDevice
						.createRfcommSocketToServiceRecord(BluetoothConnection.MY_UUID);
			} catch (IOException e) {
				Log.e(TAG, "getConnect(): Socket creation failed 1");
				uiActivity.showRemoteMessage(R.string.noDevice);
				btSocket = null;
			}
		}		


		// connect() blocks while this object's lock is held. getSocket, getClose and BluetoothIO
		// read/write all wait until it returns.
		if (btSocket != null)
		{
			// make a connection to the BluetoothSocket
			try {
				// Blocking call will only return on a
				// successful connection or an exception
				btSocket.connect();
				Log.i(TAG, "GET CONNECT: Bluetooth connection established");
				uiActivity.showRemoteMessage(R.string.connected);
				uiActivity.updateDeviceNameStatus(uiActivity.getmBtName());
			} catch (IOException e) {
				Log.d(TAG, "GET CONNECT: connect() failed", e);
				uiActivity.showRemoteMessage(R.string.noDevice);

				// cleanup on failure
				try {
					btSocket.close();
				} catch (IOException e1) {
					Log.e(TAG,
							"GET CONNECT: Unable to close socket during connection failure",
							e1);
				}
				// A socket that failed to connect is never kept, so callers only ever get a
				// connected socket or null.
				btSocket = null;
			}
		}
		return btSocket;
	}
	
	/**
	 * Stores the MAC address of the peer device. This address will be used on connect/reConnect
	 * 
	 * @param macAddress the MAC address of the peer device
	 */
	public void setPeer(String macAddress){
		// Not synchronized, and the current socket stays open. The new address takes effect on the
		// next reConnect.
		this.lastMacAddress = macAddress;
	}
	
	/**
	 * closes an existing connection
	 */
	public synchronized void getClose() {
		if (btSocket != null) {
			try {
				btSocket.close();
				Log.i(TAG, "GET CLOSE: Bluetooth conncetion closed");
				uiActivity.showRemoteMessage(R.string.disconnect);
				uiActivity.updateDeviceNameStatus("");
			} catch (IOException e) {
				Log.d(TAG, "GET CLOSE: Unable to close socket", e);
			}
		}

		// Cleared even when close() throws, so a failed close still counts as disconnected.
		btSocket = null;
	}

}
