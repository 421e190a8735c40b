/*
 * Turns touches on a nine-button remote page into key codes for the host MainActivity, and shows
 * or hides a timer icon on request. onCreateView inflates the layout, keeps the views and the App
 * instance, and hides the icon. onActivityCreated then attaches one shared ButtonListener and
 * stores the host activity, which every touch relies on. Each touch first passes a connection gate
 * chosen by App.isBle(), then a switch on the view id. Six buttons are hold keys in both modes,
 * btnLevel is one-shot in both modes, and btnFlat and btnZg are one-shot with BLE but hold keys
 * without it.
 */
package com.garsaza.costco.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.garsaza.costco.R;
import com.garsaza.costco.activity.MainActivity;
import com.garsaza.costco.util.App;

public class RemoteM3Fragment extends Fragment {

    public static final String TAG = RemoteM3Fragment.class.getSimpleName();

    private Button btnHeadUp;
    private Button btnHeadDown;
    private Button btnFootUp;
    private Button btnFootDown;
    private Button btnZg;
    private Button btnFlat;
    private Button btnLevel;
    private Button btnRead;
    private Button btnReset;
    /**
     * Hidden in onCreateView and shown again only by updateTimerStatus with a status byte of 1 to
     * 3.
     */
    private ImageView ivTimer;

    /**
     * Null until onActivityCreated runs; onTouch dereferences it on every event, so touch handling
     * depends on that callback having run.
     */
    private MainActivity mainActivity;
    /**
     * Read again on every touch for the feedback, BLE and auto-connect flags, so a change to those
     * flags applies from the next touch event.
     */
    App globalVariables;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Passing false for attachToRoot uses the container only for layout parameters; the
        // fragment framework adds the returned view itself.
        View rootView = inflater.inflate(R.layout.remote_m3, container, false);
        ivTimer = rootView.findViewById(R.id.ivTimer);
        btnHeadUp = rootView.findViewById(R.id.btnHeadUp);
        btnHeadDown = rootView.findViewById(R.id.btnHeadDown);
        btnFootUp = rootView.findViewById(R.id.btnFootUp);
        btnFootDown = rootView.findViewById(R.id.btnFootDown);
        btnZg = rootView.findViewById(R.id.btnZg);
        btnFlat = rootView.findViewById(R.id.btnFlat);
        btnLevel = rootView.findViewById(R.id.btnLevel);
        btnRead = rootView.findViewById(R.id.btnRead);
        btnReset = rootView.findViewById(R.id.btnReset);

        // The cast needs the application object to be an App; any other application class throws
        // ClassCastException here.
        globalVariables = (App) getActivity().getApplication();

        // The icon starts hidden so no timer shows until the device reports one.
        ivTimer.setVisibility(View.GONE);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // One listener instance serves every button and tells them apart by v.getId().
        ButtonListener buttonListener = new ButtonListener();
        // Only the buttons in this array get the listener; a button left out sends no key code.
        Button[] buttons = {btnHeadUp, btnHeadDown, btnZg, btnFlat, btnFootDown, btnFootUp, btnReset, btnLevel, btnRead};
        for (Button button : buttons)
            button.setOnTouchListener(buttonListener);

        // The host must be a MainActivity, or this cast throws ClassCastException.
        mainActivity = (MainActivity) getActivity();
    }

    /**
     * Precondition: onCreateView has run, because ivTimer is assigned there. Example: t = 0x02
     * shows the 20-minute drawable, and t = -1 (the byte 0xFF) hides the icon. Any other value,
     * such as 0x00 or 0x04, leaves the icon as it was.
     */
    public void updateTimerStatus(byte t) {
        switch (t) {
            case 0x01://10m
                ivTimer.setVisibility(View.VISIBLE);
                ivTimer.setImageResource(R.drawable.ic_timer_10min);
                break;
            case 0x02://20m
                ivTimer.setVisibility(View.VISIBLE);
                ivTimer.setImageResource(R.drawable.ic_timer_20min);
                break;
            case 0x03://30m
                ivTimer.setVisibility(View.VISIBLE);
                ivTimer.setImageResource(R.drawable.ic_timer_30min);
                break;
            case -1:
                ivTimer.setVisibility(View.GONE);
                break;
            default:
                break;
        }
    }

    class ButtonListener implements View.OnTouchListener {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Read once per event, so the haptic choice follows the current setting at each press.
            boolean isFeedBack = globalVariables.isFeedBack();
            // CANCEL counts as a release, so a gesture taken over by a parent view still ends a
            // held key.
            boolean release = event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL;
            if (globalVariables.isBle()) {
                // While the BLE service is discovering, every event but the release is consumed
                // here.
                if (mainActivity.getmBluetoothLeService() != null)
                    if (mainActivity.getmBluetoothLeService().isDiscovering && !release) return true;

                // Auto-connect runs only on ACTION_DOWN, so one press makes one attempt and moves
                // make none. It runs before the ready check, so a press on an unready device still
                // starts a connection.
                if (event.getAction() == MotionEvent.ACTION_DOWN && globalVariables.isAutoConnect())
                    mainActivity.autoConnectedBluetooth();

                // When the device is not ready, ACTION_UP and ACTION_CANCEL still pass so a release
                // reaches buttonUp or sendSingleMessage. Press and move show the message and stop
                // here.
                if (!mainActivity.ismConnected() || !mainActivity.isInit()) {
                    if (!release) {
                        mainActivity.showRemoteMessage(R.string.noDevice);
                        return true;
                    }
                }
            } else {
                if (event.getAction() == MotionEvent.ACTION_DOWN && globalVariables.isAutoConnect())
                    mainActivity.autoConnectedBluetooth();

                // Without BLE, every event is blocked while disconnected; a release still clears a
                // held code.
                if (!mainActivity.getBtConnect()) {
                    if (release) mainActivity.buttonUp();
                    mainActivity.showRemoteMessage(R.string.noDevice);
                    return true;
                }
            }

            // Reached only after the gate lets the event through. ACTION_MOVE matches no branch
            // below, so nothing is sent while the finger stays down, and a continuous code set on
            // press stays in place until buttonUp.
            switch (v.getId()) {
                case R.id.btnHeadUp://头部向上
                    // Hold key: press vibrates when feedback is on and sets continuous code
                    // 0x00000001 (1); release or cancel calls buttonUp. The next three keys use 2,
                    // 4 and 8, each a separate bit.
                    if (event.getAction() == MotionEvent.ACTION_UP || (MotionEvent.ACTION_CANCEL == event.getAction())) {
                        mainActivity.buttonUp();
                    } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        if (isFeedBack) mainActivity.vibrate();
                        mainActivity.setContinueKeyCode(Long.parseLong("00000001", 16));
                    }
                    break;
                case R.id.btnHeadDown://头部向下
                    if (event.getAction() == MotionEvent.ACTION_UP || (MotionEvent.ACTION_CANCEL == event.getAction())) {
                        mainActivity.buttonUp();
                    } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        if (isFeedBack) mainActivity.vibrate();
                        mainActivity.setContinueKeyCode(Long.parseLong("00000002", 16));
                    }
                    break;
                case R.id.btnFootUp://脚部向上
                    if (event.getAction() == MotionEvent.ACTION_UP || (MotionEvent.ACTION_CANCEL == event.getAction())) {
                        mainActivity.buttonUp();
                    } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        if (isFeedBack) mainActivity.vibrate();
                        mainActivity.setContinueKeyCode(Long.parseLong("00000004", 16));
                    }
                    break;
                case R.id.btnFootDown://脚部向下
                    if (event.getAction() == MotionEvent.ACTION_UP || (MotionEvent.ACTION_CANCEL == event.getAction())) {
                        mainActivity.buttonUp();
                    } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        if (isFeedBack) mainActivity.vibrate();
                        mainActivity.setContinueKeyCode(Long.parseLong("00000008", 16));
                    }
                    break;
                case R.id.btnRead://阅读
                    if (event.getAction() == MotionEvent.ACTION_UP || (MotionEvent.ACTION_CANCEL == event.getAction())) {
                        mainActivity.buttonUp();
                    } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        if (isFeedBack) mainActivity.vibrate();
                        // Parses to 0x2000, which is 8192.
                        mainActivity.setContinueKeyCode(Long.parseLong("00002000", 16));
                    }
                    break;
                case R.id.btnReset://复位
                    if (event.getAction() == MotionEvent.ACTION_UP || (MotionEvent.ACTION_CANCEL == event.getAction())) {
                        mainActivity.buttonUp();
                    } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        if (isFeedBack) mainActivity.vibrate();
                        // 0x08001000 is 134221824, the bitwise OR of the btnFlat code 0x08000000
                        // and the btnZg code 0x00001000.
                        mainActivity.setContinueKeyCode(Long.parseLong("08001000", 16));
                    }
                    break;
                case R.id.btnFlat://平躺
                    if (event.getAction() == MotionEvent.ACTION_UP || (MotionEvent.ACTION_CANCEL == event.getAction())) {
                        // With BLE this key is one-shot on ACTION_UP only; a CANCEL sends nothing,
                        // so a press dragged off the key is dropped. Without BLE it behaves like a
                        // hold key.
                        if (globalVariables.isBle()) {//支持蓝牙
                            if (event.getAction() == MotionEvent.ACTION_UP) mainActivity.sendSingleMessage(Long.parseLong("08000000", 16));
                        } else {//不支持蓝牙
                            mainActivity.buttonUp();
                        }
                    } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        if (isFeedBack) mainActivity.vibrate();
                        // With BLE a press only vibrates, because the code is sent on release
                        // instead.
                        if (!globalVariables.isBle())//不支持蓝牙
                            mainActivity.setContinueKeyCode(Long.parseLong("08000000", 16));
                    }
                    break;
                case R.id.btnZg://零重力
                    if (event.getAction() == MotionEvent.ACTION_UP || (MotionEvent.ACTION_CANCEL == event.getAction())) {
                        // Same pattern as btnFlat, with code 0x1000 (4096).
                        if (globalVariables.isBle()) {//支持蓝牙
                            if (event.getAction() == MotionEvent.ACTION_UP) mainActivity.sendSingleMessage(Long.parseLong("00001000", 16));
                        } else {//不支持蓝牙
                            mainActivity.buttonUp();
                        }
                    } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        if (isFeedBack) mainActivity.vibrate();
                        if (!globalVariables.isBle())//不支持蓝牙
                            mainActivity.setContinueKeyCode(Long.parseLong("00001000", 16));
                    }
                    break;
                case R.id.btnLevel://归零
                    if (event.getAction() == MotionEvent.ACTION_UP || (MotionEvent.ACTION_CANCEL == event.getAction())) {
                        // One-shot in both modes: 0x100 (256) is sent on ACTION_UP, a CANCEL sends
                        // nothing, and a press only vibrates.
                        if (event.getAction() == MotionEvent.ACTION_UP) mainActivity.sendSingleMessage(Long.parseLong("00000100", 16));
                    } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        if (isFeedBack) mainActivity.vibrate();
                    }
                    break;
                default:
                    break;
            }
            // Returning true consumes every event, so the rest of the gesture, including the
            // release, keeps reaching this listener. The Button's own onTouchEvent never runs.
            return true;
        }
    }
}
