/*
 * Checks MainActivity as a whole without a bed link. It covers what launch reads from saved
 * preferences and the defaults when nothing is saved, the permission requests, the sliding menu
 * and goToFragment positions, and the write-settings gate on alarms. It also covers the
 * sleep-sound player and its timer, and settings that must come back after a restart. Preferences
 * are written before launch so that launch is what loads them. App fields are cleared before
 * relaunching, so the checks after that can pass only through the saved values.
 */
package com.garsaza.costco;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Process;
import android.provider.Settings;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.garsaza.costco.activity.BluetoothSearchActivityBaseClass;
import com.garsaza.costco.fragment.AlarmFragment;
import com.garsaza.costco.fragment.AngleFragment;
import com.garsaza.costco.fragment.RemoteHFragment;
import com.garsaza.costco.fragment.RemoteM2Fragment;
import com.garsaza.costco.fragment.RemoteMXFragment;
import com.garsaza.costco.fragment.SettingsFragment;
import com.garsaza.costco.fragment.SleepFragment;
import com.garsaza.costco.fragment.WeatherFragment;
import com.garsaza.costco.util.Constants;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

public class MainActivityTest extends HostTest {

    @Test
    public void startLoadsTheSavedSettingsAndShowsTheSavedRemote() throws Exception {
        // Locations are saved as a count under locs_size, then an id, a name and a country code
        // for each index.
        prefs().edit().putString(Constants.REMOTE_STYLE, Constants.REMOTE_H).putBoolean(Constants.IS_FEED_BACK, true)
                .putString(Constants.SELECT_BED, "A").putInt(Constants.CUR_DURATION, 90).putInt("locs_size", 1)
                .putInt("locs_id_0", 2643743).putString("locs_name_0", "London").putString("locs_sys_0", "GB")
                .putInt(Constants.CUR_KEY, 1).commit();
        launch();
        assertTrue(shown(RemoteHFragment.class) instanceof RemoteHFragment);
        assertTrue(app.isFeedBack());
        assertEquals("A", app.getSelectBed());
        assertEquals(90, app.getDuration());
        assertEquals(1, app.getCurKey());
        assertEquals("London", app.getSelectedLocation().get(0).getLocationName());
        assertEquals("GB", app.getSelectedLocation().get(0).getSys().getCountry());
        assertEquals(activity, app.getMainActivity());
        // Launch asks first for coarse location among the permissions it requests.
        assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        // Denied for good: not asked again. Denied once: asked again for that one.
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        // Every permission asked for is answered as denied.
        int[] denied = new int[asked.requestedPermissions.length];
        java.util.Arrays.fill(denied, PackageManager.PERMISSION_DENIED);
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, denied);
        // While no rationale is due, the activity makes no new request, so the last request is
        // still the same object.
        assertSame(asked, shadowOf(activity).getLastRequestedPermission());
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(asked.requestedPermissions[0], true);
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, denied);
        assertArrayEquals(new String[]{asked.requestedPermissions[0]}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void withNothingSavedEveryScreenHasADefault() throws Exception {
        launch();
        assertTrue(shown(RemoteM2Fragment.class) instanceof RemoteM2Fragment);
        assertEquals("Both", app.getSelectBed());
        assertEquals(Constants.LAYOUT_REMOTE, app.getViewSelection());
        assertEquals(30, app.getDuration());
        assertTrue(app.getSelectedLocation().isEmpty());
        assertEquals(activity.getPackageManager().hasSystemFeature("android.hardware.bluetooth_le"), app.isBle());
    }

    @Test
    public void menuRowsAndTheirPositionsReachTheScreens() throws Exception {
        launch();
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertTrue(activity.getSlidingMenu().isMenuShowing());

        ListView rows = (ListView) view(android.R.id.list);
        // Rows 1, 2 and 3 open the weather, sleep and alarm screens, and a pick closes the menu.
        shadowOf(rows).performItemClick(1);
        Start.settle(100);
        assertTrue(shown(WeatherFragment.class) instanceof WeatherFragment);
        assertFalse(activity.getSlidingMenu().isMenuShowing());
        shadowOf(rows).performItemClick(2);
        Start.settle(100);
        assertTrue(shown(SleepFragment.class) instanceof SleepFragment);
        shadowOf(rows).performItemClick(3);
        Start.settle(100);
        assertTrue(shown(AlarmFragment.class) instanceof AlarmFragment);
        // The angle and settings screens are reached through goToFragment positions 8 and 4
        // instead of menu rows.
        activity.goToFragment(8);
        Start.settle(100);
        assertTrue(shown(AngleFragment.class) instanceof AngleFragment);
        activity.goToFragment(4);
        Start.settle(100);
        assertTrue(shown(SettingsFragment.class) instanceof SettingsFragment);

        // Home toggles the menu: the first click opens it again and the second closes it.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertFalse(activity.getSlidingMenu().isMenuShowing());
    }

    @Test
    public void alarmsNeedTheWriteSettingsGrant() throws Exception {
        // The write-settings app op is set to errored before launch, so the alarm screen finds no
        // grant.
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE))
                .setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        launch();
        activity.goToFragment(3);
        Start.settle(100);
        // Asking for the alarm screen opens the system write-settings page and leaves the remote
        // shown.
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
        assertTrue(shown(RemoteM2Fragment.class) instanceof RemoteM2Fragment);
    }

    @Test
    public void sleepSoundsPlaySwitchStopAndEndWithTheTimer() throws Exception {
        launch();
        activity.goToFragment(2);
        Start.settle(100);
        java.util.List<ShadowMediaPlayer> players = new java.util.ArrayList<ShadowMediaPlayer>();
        // The listener records each player the screen creates, in order, so the last entry is the
        // current sound.
        ShadowMediaPlayer.setCreateListener((created, shadow) -> players.add(shadow));
        Button play = (Button) view(R.id.btnPlay);
        play.performClick();
        assertEquals("Rolling Thunder", play.getText().toString());
        ShadowMediaPlayer player = players.get(0);
        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
        // The first sound plays at half volume.
        assertEquals(0.5f, player.getLeftVolume(), 0.001);

        view(R.id.btnPre).performClick();
        assertEquals("White Noise", play.getText().toString());
        play.performClick();
        // Pressing play while a sound plays stops it, so the newest player has ended.
        assertEquals(ShadowMediaPlayer.State.END, players.get(players.size() - 1).getState());

        SeekBar volume = (SeekBar) view(R.id.volumeBar);
        // Progress 8 is saved as 0.8 once the drag ends, one tenth per step.
        volume.setProgress(8);
        shadowOf(volume).getOnSeekBarChangeListener().onStopTrackingTouch(volume);
        assertEquals(0.8f, prefs().getFloat(Constants.CUR_VOLUME, 0), 0.001);

        play.performClick();
        Start.settle(100);
        // The minutes go by at once; the shadow player would post an event for every step of them.
        // Played again after 20 of the 30 minutes, the sound gets its whole 30 minutes again.
        org.robolectric.shadows.ShadowSystemClock.advanceBy(java.time.Duration.ofMinutes(20));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // The two clicks stop the sound and start it again, which restarts its timer.
        play.performClick();
        play.performClick();
        org.robolectric.shadows.ShadowSystemClock.advanceBy(java.time.Duration.ofMinutes(20));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // Twenty minutes after the restart the sound still plays; ten minutes more make thirty,
        // and then it has ended.
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(players.size() - 1).getState());
        org.robolectric.shadows.ShadowSystemClock.advanceBy(java.time.Duration.ofMinutes(10));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(ShadowMediaPlayer.State.END, players.get(players.size() - 1).getState());
    }

    @Test
    public void settingsAreSavedAndReadBackAfterARestart() throws Exception {
        launch();
        activity.goToFragment(4);
        Start.settle(100);
        // Settings shows the version and the current style's label, which is SBKDCT when nothing
        // is saved.
        assertEquals("V1.0", ((TextView) view(R.id.versionInfo)).getText().toString());
        assertEquals("SBKDCT", ((TextView) view(R.id.remoteStyle)).getText().toString());
        ((CheckBox) view(R.id.checkFeedBackOn)).setChecked(true);
        ((CheckBox) view(R.id.checkAutoConnectOn)).setChecked(true);
        ((RadioButton) view(R.id.queen)).setChecked(true);

        view(R.id.remoteStyle).performClick();
        AlertDialog styles = (AlertDialog) ShadowDialog.getLatestDialog();
        // Row 1 of the style list is picked, and the change waits for Yes in a second dialog.
        shadowOf(styles.getListView()).performItemClick(1);
        assertEquals("No", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_cancel)).getText().toString());
        assertEquals("Yes", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_ok)).getText().toString());
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_ok).performClick();
        assertEquals("SBKDCT2", ((TextView) view(R.id.remoteStyle)).getText().toString());

        app.setBle(false);
        touch(view(R.id.btnSelectDevice), android.view.MotionEvent.ACTION_UP);
        // With BLE off, releasing Select Device opens the classic search screen.
        assertEquals(BluetoothSearchActivityBaseClass.class.getName(),
                shadowOf(activity).getNextStartedActivityForResult().intent.getComponent().getClassName());

        // The app's fields are cleared after finish, so the values seen after the new launch can
        // only come from the saved preferences.
        activity.finish();
        app.setFeedBack(false);
        app.setAutoConnect(false);
        app.setSelectBed(null);
        app.setRemoteStyle(null);
        activity = Robolectric.buildActivity(com.garsaza.costco.activity.MainActivity.class).setup().get();
        Start.settle(200);
        assertTrue(app.isFeedBack());
        assertTrue(app.isAutoConnect());
        // The queen choice comes back as B, and the SBKDCT2 row as REMOTE_MX, which shows the MX
        // remote.
        assertEquals("B", app.getSelectBed());
        assertEquals(Constants.REMOTE_MX, app.getRemoteStyle());
        assertTrue(shown(RemoteMXFragment.class) instanceof RemoteMXFragment);
    }
}
