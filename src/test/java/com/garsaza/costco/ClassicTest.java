/*
 * Checks the classic Bluetooth path over RFCOMM. Tests launch MainActivity, link the classic bed
 * with connectClassic or the search screen, press keys and read the bed's counters and timer. Some
 * tests build a BluetoothConnection, BluetoothIO, FurniBusProtocol and OutputThread directly to
 * check framing, reading and reconnecting. The classic link runs on its own threads, so some waits
 * use Thread.sleep or waitFor polling instead of only a fixed settle. Frames the app writes and
 * messages the bed sends back are checked byte by byte, including their checksums.
 */
package com.garsaza.costco;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.garsaza.costco.activity.BluetoothSearchActivityBaseClass;
import com.garsaza.costco.classicbt.BluetoothConnection;
import com.garsaza.costco.classicbt.BluetoothIO;
import com.garsaza.costco.classicbt.FurniBusProtocol;
import com.garsaza.costco.classicbt.OutputThread;
import com.garsaza.costco.util.Constants;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;

import stubs.Bed;
import stubs.BedSocketShadow;

public class ClassicTest extends HostTest {

    @Test
    public void searchListsTheBondedBedAndATapLinksToIt() throws Exception {
        launch();
        activity.goClassicSearchActivity();
        Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The search screen is built from the intent MainActivity started, so receiveResult can
        // hand the result back to that request.
        BluetoothSearchActivityBaseClass search = Robolectric.buildActivity(BluetoothSearchActivityBaseClass.class, started).setup().get();
        ListView list = (ListView) search.findViewById(R.id.devicefound);
        shadowOf(list).populateItems();
        // The list holds exactly one row, a plain TextView showing the bed's name.
        assertEquals(1, list.getCount());
        assertEquals("SBI-Classic", ((TextView) list.getChildAt(0)).getText().toString());

        shadowOf(list).performItemClick(0);
        assertEquals(Constants.RESULT_CONNECT_DEVICE, shadowOf(search).getResultCode());
        shadowOf(activity).receiveResult(started, Constants.RESULT_CONNECT_DEVICE, null);
        Start.settle(200);

        // The classic path leaves the BLE flag and the IS_BLE preference false, the opposite of
        // the LE search.
        assertTrue(activity.getBtConnect());
        assertEquals("SBI-Classic", activity.getmBtName());
        assertFalse(app.isBle());
        assertFalse(prefs().getBoolean(Constants.IS_BLE, true));
    }

    @Test
    public void bluetoothOffForgetsTheListedBeds() throws Exception {
        // This screen is built on its own without MainActivity, since only its list and the stored
        // MAC are checked.
        BluetoothSearchActivityBaseClass search = Robolectric.buildActivity(BluetoothSearchActivityBaseClass.class).setup().get();
        ListView list = (ListView) search.findViewById(R.id.devicefound);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(false);
        // The state-change broadcast, sent while the adapter is off, must empty the list.
        search.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED));
        Start.settle(100);
        assertEquals(0, list.getCount());

        // A bed found after that is the one a tap stores.
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice other = ShadowBluetoothDevice.newInstance("00:11:22:33:44:77");
        shadowOf(other).setName("SBI-Other");
        search.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, other));
        Start.settle(100);
        // With the old rows gone, the newly found device is row 0, so the tap stores its address
        // and not a stale one.
        shadowOf(list).performItemClick(0);
        assertEquals("00:11:22:33:44:77", prefs().getString(Constants.LAST_CONNECTED_MAC, null));
    }

    @Test
    public void heldKeyDrivesTheBedUntilReleaseOverRfcomm() throws Exception {
        prefs().edit().putString(Constants.REMOTE_STYLE, Constants.REMOTE_H).commit();
        launch();
        connectClassic();
        hold(view(R.id.btnHeadUp), 1500);
        // Thread.sleep waits in real time after the 1500 ms hold before the counter is read, which
        // must pass 8 × 340.
        Thread.sleep(300);
        int afterRelease = bed.headPulse();
        assertTrue("head moved for longer than 6 ticks: " + afterRelease, afterRelease > 8 * 340);
        Thread.sleep(500);
        // If the counter stays put for 500 ms more and the link is still up, the release stopped
        // the key without dropping the connection.
        assertEquals(afterRelease, bed.headPulse());
        assertTrue("the link stays up after release", activity.getBtConnect());
    }

    @Test
    public void bedsTimerStateReachesTheRemoteThroughTheReader() throws Exception {
        prefs().edit().putString(Constants.REMOTE_STYLE, Constants.REMOTE_MX).commit();
        launch();
        connectClassic();
        ImageView twenty = (ImageView) view(R.id.iv_massage_time_20);
        hold(view(R.id.btn_massage_timer), 500);
        // waitFor polls for three seconds at most, so the second press starts only after the bed
        // has taken the first.
        waitFor(() -> bed.timer() == 1);
        hold(view(R.id.btn_massage_timer), 500);
        // The 20-minute lamp is waited on, not read at once, because the check is that the bed's
        // reported state reaches the remote. By then the bed's timer reads 2.
        waitFor(() -> shadowOf(twenty.getDrawable()).getCreatedFromResId() == R.drawable.image_on_20);
        assertEquals(2, bed.timer());
        assertEquals(R.drawable.image_on_20, shadowOf(twenty.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void timerLampsFollowTheBedAgainAfterTheReaderStoppedOnTimerOff() throws Exception {
        prefs().edit().putString(Constants.REMOTE_STYLE, Constants.REMOTE_MX).commit();
        launch();
        connectClassic();
        ImageView ten = (ImageView) view(R.id.iv_massage_time_10);
        // A foot hold runs the link first without touching the timer, which stays at 0xFF.
        hold(view(R.id.btn_foot_up), 1100);
        assertEquals(0xFF, bed.timer());
        // The timer goes round once (1, 2, 3, 0xFF) and back to 1. The 10-minute lamp is checked
        // at the first 1 and again at the 1 after the off state.
        for (int timer : new int[]{1, 2, 3, 0xFF, 1}) {
            hold(view(R.id.btn_massage_timer), 500);
            waitFor(() -> bed.timer() == timer);
            if (timer == 1) {
                waitFor(() -> shadowOf(ten.getDrawable()).getCreatedFromResId() == R.drawable.image_on_10);
                assertEquals(R.drawable.image_on_10, shadowOf(ten.getDrawable()).getCreatedFromResId());
            }
        }
    }

    @Test
    public void framesCarryTheKeyAndAChecksumTheReaderChecks() throws Exception {
        FurniBusProtocol protocol = new FurniBusProtocol(null);
        // The key 0x08001000 is laid out high byte first: byte 3 holds 0x08 and byte 5 holds 0x10.
        byte[] frame = protocol.buildBluetoothPackage(0x08001000);
        // This frame is eight bytes and opens with 0xE5, 0xFE, 0x16.
        assertEquals(8, frame.length);
        assertEquals((byte) 0xE5, frame[0]);
        assertEquals((byte) 0xFE, frame[1]);
        assertEquals(0x16, frame[2]);
        assertEquals(0x08, frame[3]);
        assertEquals(0x10, frame[5]);
        int sum = 0;
        // The last byte must be the bitwise complement of the sum of the first seven bytes, taken
        // as signed bytes and cut to a byte.
        for (int i = 0; i < 7; i++) sum += frame[i];
        assertEquals((byte) ~sum, frame[7]);

        launch();
        connectClassic();
        // A second connection to the same bed gives the reader its own socket, whose incoming side
        // the test feeds.
        BluetoothConnection link = new BluetoothConnection(activity);
        link.setPeer(Bed.CLASSIC_ADDRESS);
        link.reConnect();
        FurniBusProtocol reader = new FurniBusProtocol(new BluetoothIO(link));
        BedSocketShadow fromBed = Shadow.extract(link.getSocket());
        // Messages from the bed here are nine bytes and open with 0xE6. A last byte of 0 does not
        // match the complement of the sum, so the read returns -3.
        fromBed.send(new byte[]{(byte) 0xE6, (byte) 0xFE, 0x16, 0, 0, 0, 1, 3, 0});
        assertEquals(-3, reader.getLednumberAndStatus());
        // This checksum follows the same rule: as signed bytes the sum is -26 - 2 + 22 + 0 + 0 + 0
        // + 1 + 3 = -2, and its complement is 1.
        fromBed.send(new byte[]{(byte) 0xE6, (byte) 0xFE, 0x16, 0, 0, 0, 1, 3, (byte) ~(0xE6 - 2 + 0x16 + 1 + 3 - 256 + 256)});
        // A valid message returns 0, with byte 7 (3) read as the status and byte 6 (1) as the LED
        // code.
        assertEquals(0, reader.getLednumberAndStatus());
        assertEquals(3, reader.getStatus());
        assertEquals(1, reader.getLedCode());

        // A message whose body arrives in two parts is read whole once the rest is there.
        fromBed.send(new byte[]{(byte) 0xE6, (byte) 0xFE, 0x16, 0, 0});
        // With only five bytes in, the read returns -2, and the later call still counts these
        // bytes.
        assertEquals(-2, reader.getLednumberAndStatus());
        // The last four bytes complete the message: status 2 at byte 7, and checksum 2 at byte 8,
        // the complement of the sum -3.
        fromBed.send(new byte[]{0, 1, 2, 2});
        assertEquals(0, reader.getLednumberAndStatus());
        assertEquals(2, reader.getStatus());
    }

    @Test
    public void keyBufferHoldsBitsAndAWriteToAClosedLinkReconnects() throws Exception {
        launch();
        connectClassic();
        BluetoothConnection link = new BluetoothConnection(activity);
        link.setPeer(Bed.CLASSIC_ADDRESS);
        link.reConnect();
        BluetoothIO io = new BluetoothIO(link);
        // The sender and its protocol share one BluetoothIO over the freshly reconnected link.
        OutputThread sender = new OutputThread(io, new FurniBusProtocol(io));
        sender.addKey(1);
        sender.addKey(4);
        // Adding 1 and 4 and then removing 1 leaves only 4. After one send, the foot counter reads
        // exactly 270 and the head counter 0.
        sender.removeKey(1);
        sender.runNormal();
        Thread.sleep(300);
        assertEquals(270, bed.footPulse());
        assertEquals(0, bed.headPulse());

        // The link dies: the write fails, and the next socket carries the frames.
        android.bluetooth.BluetoothSocket first = link.getSocket();
        first.close();
        io.write(new FurniBusProtocol(io).buildBluetoothPackage(4));
        // No reConnect call comes between the close and the checks, so the failed write itself
        // brings up the new, connected socket.
        assertNotSame(first, link.getSocket());
        assertTrue(link.getSocket().isConnected());
    }

    @Test
    public void remoteM3HeadKeyDrivesTheBed() throws Exception {
        prefs().edit().putString(Constants.REMOTE_STYLE, Constants.REMOTE_M3).commit();
        launch();
        connectClassic();
        hold(view(R.id.btnHeadUp), 800);
        Thread.sleep(200);
        // A 800 ms hold with the M3 style, plus a 200 ms real-time wait, must move the head by at
        // least 4 × 340.
        assertTrue(bed.headPulse() >= 4 * 340);
    }

    @Test
    public void aReleaseAfterTheLinkDroppedEndsTheHeldKey() throws Exception {
        launch();
        connectClassic();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        for (String style : new String[]{Constants.REMOTE_H, Constants.REMOTE_MX}) {
            showRemote(style);
            android.view.View key = view(style.equals(Constants.REMOTE_H) ? R.id.btnHeadUp : R.id.btn_head_up);
            touch(key, android.view.MotionEvent.ACTION_DOWN);
            Start.settle(500);
            // Turning the adapter off and closing the activity's connection, taken by reflection
            // from its btConnection field, drops the link while the key is still down.
            shadowOf(adapter).setEnabled(false);
            ((BluetoothConnection) org.robolectric.util.ReflectionHelpers.getField(activity, "btConnection")).getClose();
            assertFalse(activity.getBtConnect());
            touch(key, android.view.MotionEvent.ACTION_UP);
            // The release comes while unlinked, and the counter at that moment is the baseline.
            int dropped = bed.headPulse();
            shadowOf(adapter).setEnabled(true);
            // Once the adapter is back, the activity relinks by itself. The counter must not move
            // after that, so the held key was not resumed on the new link.
            waitFor(() -> activity.getBtConnect());
            Start.settle(500);
            assertTrue(activity.getBtConnect());
            assertEquals(style, dropped, bed.headPulse());
        }
    }

    @Test
    public void aReleasedKeyOfTheSbkdctRemoteShowsReleased() throws Exception {
        launch();
        connectClassic();
        // No style is saved here, so the remote is the default one that settings labels SBKDCT.
        ImageView flat = (ImageView) view(R.id.btnFlat);
        touch(flat, android.view.MotionEvent.ACTION_DOWN);
        // Down shows the btn_off drawable, and up must set the key back to the clear colour.
        assertEquals(R.drawable.btn_off, shadowOf(flat.getDrawable()).getCreatedFromResId());
        touch(flat, android.view.MotionEvent.ACTION_UP);
        assertEquals(R.color.clear, shadowOf(flat.getDrawable()).getCreatedFromResId());
    }
}
