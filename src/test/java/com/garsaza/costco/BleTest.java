/*
 * Checks the Bluetooth LE path end to end. Each test launches MainActivity through HostTest, links
 * the bed that Start.host returns (through the search screen or with connectBle), then drives
 * remote keys with touch and hold. It reads back the bed's head and foot counters, timer, name and
 * latest GATT write. Start.settle lets time pass between steps, and most checks on the bed come
 * after a settle long enough for queued sends to arrive. The tests cover repeating and one-shot
 * keys, the timer key and its lamps, pressing without a link, the angle screen, renaming, and
 * releases that come during discovery or as a cancel.
 */
package com.garsaza.costco;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.MotionEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.garsaza.costco.activity.BluetoothSearchActivity;
import com.garsaza.costco.classicbt.FurniBusProtocol;
import com.garsaza.costco.fragment.AngleFragment;
import com.garsaza.costco.util.Constants;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import stubs.Bed;

public class BleTest extends HostTest {

    @Test
    public void searchListsTheBedAndATapConnectsToIt() throws Exception {
        launch();
        activity.goBleSearchActivity();
        Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The search screen is built from the intent MainActivity started, so the receiveResult
        // call below can hand its result back to that request.
        BluetoothSearchActivity search = Robolectric.buildActivity(BluetoothSearchActivity.class, started).setup().get();
        // The list is read only after the bed advertises and 100 ms pass, so the row comes from
        // the scan.
        bed.advertise();
        Start.settle(100);
        ListView list = (ListView) search.findViewById(R.id.devicefound);
        // populateItems lays out the rows, so getChildAt(0) returns a real row view to read the
        // name and address from.
        shadowOf(list).populateItems();
        TextView name = list.getChildAt(0).findViewById(android.R.id.text1);
        TextView address = list.getChildAt(0).findViewById(android.R.id.text2);
        assertEquals("SBI-Bed", name.getText().toString());
        assertEquals(Bed.BLE_ADDRESS, address.getText().toString());

        // A tap only sets the search screen's result code. Passing that code to MainActivity by
        // hand is what starts the link, and the 300 ms settle gives the connection time to finish
        // before the checks.
        shadowOf(list).performItemClick(0);
        assertEquals(Constants.RESULT_CONNECT_BLE, shadowOf(search).getResultCode());
        shadowOf(activity).receiveResult(started, shadowOf(search).getResultCode(), null);
        Start.settle(300);

        // A finished link shows in the activity's connected and init flags, the app's BLE flag,
        // the IS_BLE preference that outlives a restart, and the stored address; the toast is what
        // the user sees.
        assertTrue(activity.ismConnected());
        assertTrue(activity.isInit());
        assertTrue(app.isBle());
        assertTrue(prefs().getBoolean(Constants.IS_BLE, false));
        assertEquals(Bed.BLE_ADDRESS, app.getConnectedAddress());
        assertEquals("Connected", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void heldKeyRepeatsUntilReleaseAndOneShotKeySendsOnce() throws Exception {
        launch();
        connectBle();
        // A 1000 ms hold must leave at least 8 × 340 on the head counter, so the key kept sending
        // while held instead of sending once.
        hold(view(R.id.btnHeadUp), 1000);
        int afterRelease = bed.headPulse();
        assertTrue("head moved while held: " + afterRelease, afterRelease >= 8 * 340);
        // If the counter does not move in the half second after release, the release stopped the
        // repeats.
        Start.settle(500);
        assertEquals(afterRelease, bed.headPulse());

        // Flat is a one-shot key over BLE: one frame on release, none while held.
        touch(view(R.id.btnFlat), MotionEvent.ACTION_DOWN);
        // Only the down edge has been sent and no release follows, so the head counter must stay
        // where the head key left it.
        Start.settle(300);
        assertEquals(afterRelease, bed.headPulse());
    }

    @Test
    public void timerKeyStepsTheBedAndTheRemoteShowsItsState() throws Exception {
        // The MX style is saved before launch so that the remote shown has the massage timer key
        // and its time lamps.
        prefs().edit().putString(Constants.REMOTE_STYLE, Constants.REMOTE_MX).commit();
        launch();
        connectBle();
        ImageView ten = (ImageView) view(R.id.iv_massage_time_10);
        hold(view(R.id.btn_massage_timer), 50);
        // Each press steps the bed's timer: four presses go 1, 2, 3 and then 0xFF. The 10-minute
        // lamp lights with the first press and goes out at 0xFF.
        assertEquals(1, bed.timer());
        assertEquals(R.drawable.image_on_10, shadowOf(ten.getDrawable()).getCreatedFromResId());
        hold(view(R.id.btn_massage_timer), 50);
        hold(view(R.id.btn_massage_timer), 50);
        hold(view(R.id.btn_massage_timer), 50);
        assertEquals(0xFF, bed.timer());
        assertEquals(R.drawable.image_off_10, shadowOf(ten.getDrawable()).getCreatedFromResId());

        // Three quick taps, less than 300 ms apart, are three presses.
        for (int tap = 0; tap < 3; tap++) {
            touch(view(R.id.btn_massage_timer), MotionEvent.ACTION_DOWN);
            touch(view(R.id.btn_massage_timer), MotionEvent.ACTION_UP);
            Start.settle(100);
        }
        // From 0xFF the three taps step to 1, 2 and 3; the extra 300 ms after the loop lets the
        // last tap reach the bed before the timer is read.
        Start.settle(300);
        assertEquals(3, bed.timer());
    }

    @Test
    public void pressWithoutLinkSaysNoDeviceAndAutoConnectLinksTheSavedBed() throws Exception {
        // The saved state marks the bed as BLE and gives a known address, but nothing is linked at
        // launch.
        prefs().edit().putBoolean(Constants.IS_BLE, true).putString(Constants.LAST_CONNECTED_ADDRESS, Bed.BLE_ADDRESS).commit();
        launch();
        touch(view(R.id.btnHeadUp), MotionEvent.ACTION_DOWN);
        Start.settle(100);
        // With auto-connect off, a press only warns and does not link.
        assertEquals("No bed connected", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.ismConnected());

        // Once auto-connect is on, the next down press links the saved address; the up before it
        // ends the first press so the second one counts as a new press.
        app.setAutoConnect(true);
        touch(view(R.id.btnHeadUp), MotionEvent.ACTION_UP);
        touch(view(R.id.btnHeadUp), MotionEvent.ACTION_DOWN);
        Start.settle(300);
        assertTrue(activity.ismConnected() && activity.isInit());
    }

    @Test
    public void angleScreenSendsTheHeldTargetAndShowsTheBedsAngles() throws Exception {
        launch();
        connectBle();
        // Position 8 is the angle screen.
        activity.goToFragment(8);
        Start.settle(200);
        assertTrue(shown(AngleFragment.class) instanceof AngleFragment);

        // 1 s held: 20 degrees at once plus one per 200 ms from 0 gives 5 or 6 degrees.
        hold(view(R.id.btnHeadAngleUp), 1000);
        Start.settle(3000);
        // The expected label is worked out from the bed's own head counter, so the screen must
        // show the angle the bed reached, not only the one requested.
        int head = Constants.headAngleAccordingToPulse(bed.headPulse());
        assertTrue("head angle " + head, head >= 5 && head <= 6);
        assertEquals(head + "°", ((TextView) view(R.id.textHeadAngle)).getText().toString());
        assertEquals("0°", ((TextView) view(R.id.textFootAngle)).getText().toString());
    }

    @Test
    public void renamingTheBedSendsTheNameOnlyWhenLinked() throws Exception {
        launch();
        // Position 4 is the settings screen, which holds the bed-name field.
        activity.goToFragment(4);
        Start.settle(100);
        EditText name = (EditText) view(R.id.ConnectedDevice);
        name.setText("Guest");
        name.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // With no link, a confirmed name is dropped and the field is cleared.
        assertEquals("", name.getText().toString());

        connectBle();
        // Linking fills the field with the bed's name.
        assertEquals("SBI-Bed", name.getText().toString());
        name.setText("  ");
        name.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // A name made only of blanks is refused, and the field goes back to the current name.
        assertEquals("SBI-Bed", name.getText().toString());
        name.setText("Guest Room");
        name.onEditorAction(EditorInfo.IME_ACTION_DONE);
        Start.settle(100);
        // A real name reaches both the bed's device and the activity's stored name.
        assertEquals("Guest Room", bed.bleDevice.getName());
        assertEquals("Guest Room", activity.getmDeviceName());
    }

    @Test
    public void remoteM1FootKeyDrivesTheBed() throws Exception {
        prefs().edit().putString(Constants.REMOTE_STYLE, Constants.REMOTE_M).commit();
        launch();
        connectBle();
        hold(view(R.id.btnFootUp), 500);
        // With REMOTE_M saved, a 500 ms hold on the foot key must move the foot counter by at
        // least 4 × 270.
        assertTrue(bed.footPulse() >= 4 * 270);
    }

    @Test
    public void aReleaseDuringDiscoveryStillEndsTheHeldKeyAndTheTarget() throws Exception {
        launch();
        connectBle();
        for (String style : new String[]{Constants.REMOTE_H, Constants.REMOTE_MX}) {
            showRemote(style);
            // The two layouts use different ids for the head-up key.
            android.view.View key = view(style.equals(Constants.REMOTE_H) ? R.id.btnHeadUp : R.id.btn_head_up);
            touch(key, MotionEvent.ACTION_DOWN);
            Start.settle(500);
            // Discovery is flagged on only around the release, so the up event comes while the
            // service reports discovering; the flag is reset before the counter is read.
            activity.getmBluetoothLeService().isDiscovering = true;
            touch(key, MotionEvent.ACTION_UP);
            Start.settle(300);
            activity.getmBluetoothLeService().isDiscovering = false;
            int stopped = bed.headPulse();
            Start.settle(500);
            // A counter that stays frozen over the next 500 ms shows the release still stopped the
            // key despite discovery.
            assertEquals(style, stopped, bed.headPulse());
        }

        activity.goToFragment(8);
        Start.settle(200);
        touch(view(R.id.btnHeadAngleUp), MotionEvent.ACTION_DOWN);
        Start.settle(500);
        activity.getmBluetoothLeService().isDiscovering = true;
        touch(view(R.id.btnHeadAngleUp), MotionEvent.ACTION_UP);
        // On the angle screen, a release during discovery must still hide the head progress bar.
        assertEquals(android.view.View.GONE, view(R.id.headProgressBar).getVisibility());
    }

    @Test
    public void aCancelledTouchOnAOneShotKeySendsNothing() throws Exception {
        launch();
        connectBle();
        hold(view(R.id.btnHeadUp), 300);
        // The first GATT opened on the bed's device is the link whose writes are checked.
        android.bluetooth.BluetoothGatt gatt = shadowOf(bed.bleDevice).getBluetoothGatts().get(0);
        // A frame needs no IO to build. The key-0 frame is the last write after a plain hold and
        // release, and it serves as the baseline below.
        byte[] released = new FurniBusProtocol(null).buildBluetoothPackage(0);
        assertArrayEquals(released, shadowOf(gatt).getLatestWrittenBytes());
        for (String style : new String[]{Constants.REMOTE_M3, Constants.REMOTE_M}) {
            showRemote(style);
            for (int key : new int[]{R.id.btnFlat, R.id.btnLevel}) {
                touch(view(key), MotionEvent.ACTION_DOWN);
                touch(view(key), MotionEvent.ACTION_CANCEL);
                Start.settle(100);
                // A down followed by a cancel on a one-shot key must write nothing, so the latest
                // write stays the key-0 frame for both layouts and both keys.
                assertArrayEquals(style, released, shadowOf(gatt).getLatestWrittenBytes());
            }
        }
        showRemote(Constants.REMOTE_MX);
        touch(view(R.id.btn_massage_timer), MotionEvent.ACTION_DOWN);
        touch(view(R.id.btn_massage_timer), MotionEvent.ACTION_CANCEL);
        Start.settle(400);
        // A cancelled touch on the timer key must not step the timer, which still reads 0xFF.
        assertEquals(0xFF, bed.timer());
    }
}
