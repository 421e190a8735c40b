package stubs;

import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.ArrayDeque;

/**
 * Part of the bed stand-in: Robolectric's Bluetooth socket, except for an RFCOMM socket to the
 * classic bed. Each frame the app writes to that one reaches the bed as it is written, and the
 * bed's answer goes to whichever thread reads the socket now; it is dropped while the thread that
 * read last has ended (Robolectric's pipe refuses it for good from then on).
 */
@Implements(BluetoothSocket.class)
public class BedSocketShadow extends ShadowBluetoothSocket {

    /** The bed this socket reaches, set by BedDeviceShadow. */
    Bed bed;
    private final ByteArrayOutputStream frame = new ByteArrayOutputStream();
    private final ArrayDeque<Byte> fromBed = new ArrayDeque<>();
    private Thread reader;

    private final OutputStream output = new OutputStream() {
        @Override
        public void write(int b) throws IOException {
            if (!isConnected()) {
                throw new IOException("socket closed");
            }
            frame.write(b);
            if (frame.size() == 8) {
                send(bed.answer(frame.toByteArray()));
                frame.reset();
            }
        }
    };

    private final InputStream input = new InputStream() {
        @Override
        public int available() {
            synchronized (fromBed) {
                reader = Thread.currentThread();
                return fromBed.size();
            }
        }

        @Override
        public int read() throws InterruptedIOException {
            synchronized (fromBed) {
                reader = Thread.currentThread();
                while (fromBed.isEmpty()) {
                    try {
                        fromBed.wait();
                    } catch (InterruptedException e) {
                        throw new InterruptedIOException();
                    }
                }
                return fromBed.poll() & 0xFF;
            }
        }
    };

    @Implementation
    @Override
    protected OutputStream getOutputStream() {
        return bed == null ? super.getOutputStream() : output;
    }

    @Implementation
    @Override
    protected InputStream getInputStream() {
        return bed == null ? super.getInputStream() : input;
    }

    /** Bytes for the app to read, unless the thread that read last has ended. */
    public void send(byte[] bytes) {
        synchronized (fromBed) {
            if (reader != null && !reader.isAlive()) {
                return;
            }
            for (byte b : bytes) {
                fromBed.add(b);
            }
            fromBed.notifyAll();
        }
    }
}
