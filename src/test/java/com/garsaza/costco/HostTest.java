package com.garsaza.costco;

import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.view.MotionEvent;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.garsaza.costco.activity.MainActivity;
import com.garsaza.costco.util.App;
import com.garsaza.costco.util.Constants;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubs.Bed;

/** The app as the start runs it: the host's part done, MainActivity launched. */
@RunWith(RobolectricTestRunner.class)
public abstract class HostTest {

    protected Bed bed;
    protected App app;
    protected MainActivity activity;
    private ActivityController<MainActivity> controller;

    @Before
    public void setUpHost() throws Exception {
        bed = Start.host();
        app = (App) RuntimeEnvironment.getApplication();
    }

    protected SharedPreferences prefs() {
        return app.getSharedPreferences(Constants.CONFIG_FILE_NAME, 0);
    }

    protected MainActivity launch() throws Exception {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        Start.settle(200);
        return activity;
    }

    /** Ends the activity, and with it the classic link's threads, which share static streams. */
    @After
    public void tearDownHost() {
        if (controller != null && !activity.isDestroyed()) {
            controller.pause().stop().destroy();
        }
    }

    @SuppressWarnings("unchecked")
    protected <T extends Fragment> T shown(Class<T> type) {
        return (T) activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    protected View view(int id) {
        return activity.findViewById(id);
    }

    protected static void touch(View v, int action) {
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0, 0, 0));
    }

    /** Holds the key down for millis, then lets go. */
    protected static void hold(View v, int millis) throws InterruptedException {
        touch(v, MotionEvent.ACTION_DOWN);
        Start.settle(millis);
        touch(v, MotionEvent.ACTION_UP);
        Start.settle(300);
    }

    /** Lets time pass until the condition holds, three seconds at the most. */
    protected static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        for (int waited = 0; waited < 3000 && !condition.getAsBoolean(); waited += 50) {
            Start.settle(50);
        }
    }

    /** Shows the remote of that style, as the menu's Remote row does. */
    protected void showRemote(String style) throws InterruptedException {
        app.setRemoteStyle(style);
        activity.goToFragment(0);
        Start.settle(100);
    }

    /** The bed picked in the Bluetooth LE search, as its result reaches MainActivity. */
    protected void connectBle() throws InterruptedException {
        prefs().edit().putString(Constants.LAST_CONNECTED_ADDRESS, Bed.BLE_ADDRESS)
                .putString(Constants.LAST_CONNECTED_DEVICE, "SBI-Bed").commit();
        activity.goBleSearchActivity();
        searchReturns(Constants.RESULT_CONNECT_BLE);
    }

    /** The bed picked in the classic search, as its result reaches MainActivity. */
    protected void connectClassic() throws InterruptedException {
        prefs().edit().putString(Constants.LAST_CONNECTED_MAC, Bed.CLASSIC_ADDRESS)
                .putString(Constants.LAST_CONNECTED_NAME, "SBI-Classic").commit();
        activity.goClassicSearchActivity();
        searchReturns(Constants.RESULT_CONNECT_DEVICE);
    }

    private void searchReturns(int result) throws InterruptedException {
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, result, null);
        Start.settle(300);
    }
}
