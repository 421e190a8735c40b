/*
 * Wraps the socket of a BluetoothConnection in read and write calls that lock on that connection
 * object, the same monitor its synchronized methods use. The constructor takes the streams of
 * whatever socket is current; read polls without blocking and adapts its own sleep delay; write
 * reconnects through reConnect when a stream is missing or a write fails. The streams are static
 * fields, so every instance shares the streams last set by any of them.
 */
package com.garsaza.costco.classicbt;

import android.bluetooth.BluetoothSocket;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class BluetoothIO {

	// #############################
	// # LOCAL VARIABLES           #
	// #############################
	private static InputStream BtInputStream = null;
	private static OutputStream BtOutputStream = null;
	/**
	 * Sleep in milliseconds after each poll, adapted by read within 5 to 200.
	 */
	protected int readDelay = 10;
	private BluetoothConnection lastBtConnection = null;

	private static final String TAG = "BLUETOOTH_IO";

	// #############################
	// # CONSTRUCTOR               #
	// #############################

	public BluetoothIO(BluetoothConnection lastBtConnection) {
		// store this BT-connection for on error usage
		this.lastBtConnection = lastBtConnection;

		// Holding this lock keeps reConnect and getClose, which synchronize on the same object,
		// from swapping the socket while the streams are taken.
		synchronized (lastBtConnection) {
			// get the current socket
			BluetoothSocket btSocket = lastBtConnection.getSocket();
			if (btSocket == null) {
				BtInputStream = null;
				BtOutputStream = null;
			} else {
				// Create new IO Streams
				try {
					BtInputStream = btSocket.getInputStream();
					BtOutputStream = btSocket.getOutputStream();
				} catch (IOException e) {
					// Socket might be dead, too
					Log.e(TAG, "I/O: No Input/Output Stream");
				}
			}
		}
	}

	public int read(byte[] buf) {
		int bytes = 0;
		synchronized (lastBtConnection) {
			try {
				if (BtInputStream != null) {
					// Reading only what available() reports keeps read from blocking while the
					// lock is held; with 300 bytes waiting and a 256-byte buffer, 256 are read.
					int available = BtInputStream.available();
					if (available > buf.length) {
						available = buf.length;
					}
					if (available > 0) {
						bytes = BtInputStream.read(buf, 0, available);
					}
				} else {
					try {
						Thread.sleep(200);
					} catch (InterruptedException e) {
					}
				}
			} catch (IOException e) {
				Log.e(TAG, "I/O: Cannot read Buffer - " + e.getMessage());

				try {
					Thread.sleep(50);
				} catch (InterruptedException e1) {
				}

			} catch (Exception e) {
				Log.e(TAG, "unknown Exception: Cannot read Buffer - "
						+ e.getMessage());
				try {
					Thread.sleep(50);
				} catch (InterruptedException e1) {
				}
			}
		}

		// delay and run again. don't poll too much
		if (bytes == 0) {
			// The sleep runs outside the lock so write is not held up; each empty poll adds 1 ms,
			// up to 200.
			if (++readDelay > 200)
				readDelay = 200;
			try {
				Thread.sleep(readDelay);
			} catch (InterruptedException e) {
			}
		} else {
			// Data lowers the delay by 5 ms, kept within 5 to 100, so a delay of 200 drops to 195
			// and is then capped to 100.
			if ((readDelay -= 5) < 5)
				readDelay = 5;
			if (readDelay > 100)
				readDelay = 100;
		}
		return bytes;
	}

	public void write(byte[] buffer) {
		synchronized (lastBtConnection) {
			try {
				if (BtOutputStream != null) {
					BtOutputStream.write(buffer);
				}
			} catch (IOException e) {
				// seems like the current connection ended->restart the
				// connection

				Log.e(TAG, "I/O: Cannot write Bytes - "
						+ "trying to reconnect... - " + e.getMessage());

				// Clearing both streams makes the check below reconnect.
				BtInputStream = null;
				BtOutputStream = null;
			}

			// no streams available -> try to reconnect
			if ((BtOutputStream == null) || (BtInputStream == null)) {
				// reconnect might fail if no device is around
				try {
					Thread.sleep(200);
				} catch (InterruptedException ef) {
				}
				// reConnect blocks in connect() while the lock is held, so read waits until it
				// returns; on null the streams stay null and the next write tries again.
				BluetoothSocket btSocket = lastBtConnection.reConnect();
				if (btSocket != null) { // could fail (no device)
					try {
						BtInputStream = btSocket.getInputStream();
						BtOutputStream = btSocket.getOutputStream();
					} catch (Exception ef) {
						BtInputStream = null;
						BtOutputStream = null;
					}
				}
			}
		}
	}

	public void closeConnection() {
		lastBtConnection.getClose();
	}
}
