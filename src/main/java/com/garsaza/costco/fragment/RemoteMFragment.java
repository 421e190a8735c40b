/*
 * Lifecycle order matters: onCreateView inflates the layout, keeps all sixteen views and the App
 * instance, and hides the timer icon. onActivityCreated then attaches one shared ButtonListener to
 * the fifteen buttons and stores the host activity. Every touch passes a connection gate chosen by
 * App.isBle() before a switch on the view id. Eight buttons are hold keys in both modes, btnLevel
 * and btnMasLumbarAdd are one-shot in both, and btnFlat, btnZg, btnMasHeadAdd, btnMasFootAdd and
 * btnLight switch to hold keys without BLE. updateTimerStatus shows or hides a timer icon from a
 * status byte.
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

/**
 * Fifteen-key remote page. Each touch becomes a key code for the host MainActivity. Hold keys set
 * a continuous code on press and call buttonUp on release or cancel. One-shot keys call
 * sendSingleMessage once on release, and not on cancel.
 */
public class RemoteMFragment extends Fragment {

    public static final String TAG = RemoteMFragment.class.getSimpleName();

    private Button btnHeadUp;
    private Button btnHeadDown;
    private Button btnFootUp;
    private Button btnFootDown;
    private Button btnZg;
    private Button btnFlat;
    private Button btnLevel;
    private Button btnMasHeadAdd;
    private Button btnMasFootAdd;
    private Button btnMasLumbarAdd;
    private Button btnMusic;
    private Button btnLight;
    private Button btnTv;
    private Button btnRead;
    private Button btnReset;
    /**
     * Hidden until updateTimerStatus receives 1, 2 or 3.
     */
    private ImageView ivTimer;

    /**
     * Assigned in onActivityCreated and dereferenced by every touch without a check, so touches
     * depend on that callback having run first.
     */
    private MainActivity mainActivity;

    /**
     * The BLE, auto-connect and feedback flags are read from this object on each event, so a
     * changed setting takes effect on the next touch.
     */
    App globalVariables;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The container only supplies layout parameters; with attachToRoot false, the fragment
        // framework attaches the view.
        View rootView = inflater.inflate(R.layout.remote_m, container, false);
        ivTimer = rootView.findViewById(R.id.ivTimer);
        btnHeadUp = rootView.findViewById(R.id.btnHeadUp);
        btnHeadDown = rootView.findViewById(R.id.btnHeadDown);
        btnFootUp = rootView.findViewById(R.id.btnFootUp);
        btnFootDown = rootView.findViewById(R.id.btnFootDown);
        btnZg = rootView.findViewById(R.id.btnZg);
        btnFlat = rootView.findViewById(R.id.btnFlat);
        btnLevel = rootView.findViewById(R.id.btnLevel);
        btnMasHeadAdd = rootView.findViewById(R.id.btnMasHeadAdd);
        btnMasFootAdd = rootView.findViewById(R.id.btnMasFootAdd);
        btnMasLumbarAdd = rootView.findViewById(R.id.btnMasLumbarAdd);
        btnTv = rootView.findViewById(R.id.btnTv);
        btnRead = rootView.findViewById(R.id.btnRead);
        btnMusic = rootView.findViewById(R.id.btnMusic);
        btnLight = rootView.findViewById(R.id.btnLight);
        btnReset = rootView.findViewById(R.id.btnReset);

        // Throws ClassCastException unless the application class is App.
        globalVariables = (App) getActivity().getApplication();

        ivTimer.setVisibility(View.GONE);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // One listener instance serves every button and dispatches on v.getId().
        ButtonListener buttonListener = new ButtonListener();
        // Only the fifteen buttons in this array get the listener; ivTimer is not a key and is
        // left out.
        Button[] buttons = {btnHeadUp, btnHeadDown, btnZg, btnFlat, btnFootDown, btnFootUp, btnMusic, btnTv, btnRead,
                btnReset, btnMasHeadAdd, btnMasFootAdd, btnMasLumbarAdd, btnLight, btnLevel};
        for (Button button : buttons)
            button.setOnTouchListener(buttonListener);

        // Throws ClassCastException unless the host is a MainActivity.
        mainActivity = (MainActivity) getActivity();
    }

    /**
     * Needs ivTimer, so it must run after onCreateView. Example: 0x03 shows the 30-minute drawable
     * and -1 (byte 0xFF) hides the icon. Values such as 0x00 or 0x05 fall to default and leave the
     * icon unchanged.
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
            // Sampled on each event, so feedback follows the setting at the moment of the press.
            boolean isFeedBack = globalVariables.isFeedBack();
            // CANCEL is grouped with UP so an interrupted gesture, for example one taken over by a
            // scrolling parent, still ends a held key.
            boolean release = event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL;
            if (globalVariables.isBle()) {
                // During discovery only a release gets through, so a held key still ends.
                if (mainActivity.getmBluetoothLeService() != null)
                    if (mainActivity.getmBluetoothLeService().isDiscovering && !release) return true;

                // Only ACTION_DOWN starts auto-connect, giving one attempt per press. It runs
                // before the not-ready check, so a press on an unready device still triggers it.
                if (event.getAction() == MotionEvent.ACTION_DOWN && globalVariables.isAutoConnect())
                    mainActivity.autoConnectedBluetooth();

                // When the BLE link is not connected or not initialised, ACTION_UP and
                // ACTION_CANCEL still pass so one-shot keys and buttonUp run on release. Press and
                // move show the no-device message and stop here.
                if (!mainActivity.ismConnected() || !mainActivity.isInit()) {
                    if (!release) {
                        mainActivity.showRemoteMessage(R.string.noDevice);
                        return true;
                    }
                }
            } else {
                if (event.getAction() == MotionEvent.ACTION_DOWN && globalVariables.isAutoConnect())
                    mainActivity.autoConnectedBluetooth();

                // Without BLE, every event is blocked while disconnected, including the release,
                // so no code is set; a release still clears a held one.
                if (!mainActivity.getBtConnect()) {
                    if (release) mainActivity.buttonUp();
                    mainActivity.showRemoteMessage(R.string.noDevice);
                    return true;
                }
            }

            // ACTION_MOVE matches none of the branches below, so moves send nothing. A continuous
            // code set on ACTION_DOWN stays active until buttonUp.
            switch (v.getId()) {
                case R.id.btnHeadUp://头部向上
                    // Hold key: press vibrates if feedback is on, then sets continuous code
                    // 0x00000001 (1); release or cancel calls buttonUp. btnHeadDown, btnFootUp and
                    // btnFootDown follow with 2, 4 and 8, each a distinct bit.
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
                        // 0x2000 parses to 8192.
                        mainActivity.setContinueKeyCode(Long.parseLong("00002000", 16));
                    }
                    break;
                case R.id.btnTv://电视
                    if (event.getAction() == MotionEvent.ACTION_UP || (MotionEvent.ACTION_CANCEL == event.getAction())) {
                        mainActivity.buttonUp();
                    } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        if (isFeedBack) mainActivity.vibrate();
                        // 0x8000 parses to 32768; the hold behaviour is the same as btnHeadUp.
                        mainActivity.setContinueKeyCode(Long.parseLong("00008000", 16));
                    }
                    break;
                case R.id.btnMusic://音乐
                    if (event.getAction() == MotionEvent.ACTION_UP || (MotionEvent.ACTION_CANCEL == event.getAction())) {
                        mainActivity.buttonUp();
                    } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        if (isFeedBack) mainActivity.vibrate();
                        // 0x4000 parses to 16384.
                        mainActivity.setContinueKeyCode(Long.parseLong("00004000", 16));
                    }
                    break;
                case R.id.btnReset://复位
                    if (event.getAction() == MotionEvent.ACTION_UP || (MotionEvent.ACTION_CANCEL == event.getAction())) {
                        mainActivity.buttonUp();
                    } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        if (isFeedBack) mainActivity.vibrate();
                        // 0x08001000 is 134221824, which equals the btnFlat code 0x08000000 OR the
                        // btnZg code 0x00001000.
                        mainActivity.setContinueKeyCode(Long.parseLong("08001000", 16));
                    }
                    break;
                case R.id.btnFlat://平躺
                    if (event.getAction() == MotionEvent.ACTION_UP || (MotionEvent.ACTION_CANCEL == event.getAction())) {
                        // With BLE this is a one-shot key sent only on ACTION_UP; a CANCEL sends
                        // nothing, so sliding off the key drops the press. Without BLE the key
                        // behaves as a hold key.
                        if (globalVariables.isBle()) {//支持蓝牙
                            if (event.getAction() == MotionEvent.ACTION_UP) mainActivity.sendSingleMessage(Long.parseLong("08000000", 16));
                        } else {//不支持蓝牙
                            mainActivity.buttonUp();
                        }
                    } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        if (isFeedBack) mainActivity.vibrate();
                        // With BLE no continuous code is set, so the press only vibrates.
                        if (!globalVariables.isBle())//不支持蓝牙
                            mainActivity.setContinueKeyCode(Long.parseLong("08000000", 16));
                    }
                    break;
                case R.id.btnZg://零重力
                    if (event.getAction() == MotionEvent.ACTION_UP || (MotionEvent.ACTION_CANCEL == event.getAction())) {
                        // Same split as btnFlat, with code 0x1000 (4096).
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
                case R.id.btnLevel://置平(水平)
                    if (event.getAction() == MotionEvent.ACTION_UP || (MotionEvent.ACTION_CANCEL == event.getAction())) {
                        // One-shot in both modes: 0x100 (256) is sent on ACTION_UP only, and a
                        // press only vibrates.
                        if (event.getAction() == MotionEvent.ACTION_UP) mainActivity.sendSingleMessage(Long.parseLong("00000100", 16));
                    } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        if (isFeedBack) mainActivity.vibrate();
                    }
                    break;
                case R.id.btnMasHeadAdd://按摩（头部）
                    if (event.getAction() == MotionEvent.ACTION_UP || (MotionEvent.ACTION_CANCEL == event.getAction())) {
                        // Same BLE split as btnFlat, with code 0x800 (2048).
                        if (globalVariables.isBle()) {//支持蓝牙
                            if (event.getAction() == MotionEvent.ACTION_UP) mainActivity.sendSingleMessage(Long.parseLong("00000800", 16));
                        } else {//不支持蓝牙
                            mainActivity.buttonUp();
                        }
                    } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        if (isFeedBack) mainActivity.vibrate();
                        if (!globalVariables.isBle())//不支持蓝牙
                            mainActivity.setContinueKeyCode(Long.parseLong("00000800", 16));
                    }
                    break;
                case R.id.btnMasFootAdd://按摩（脚部）
                    if (event.getAction() == MotionEvent.ACTION_UP || (MotionEvent.ACTION_CANCEL == event.getAction())) {
                        if (globalVariables.isBle()) {//支持蓝牙
                            // Same BLE split, with code 0x400 (1024).
                            if (event.getAction() == MotionEvent.ACTION_UP) mainActivity.sendSingleMessage(Long.parseLong("00000400", 16));
                        } else {//不支持蓝牙
                            mainActivity.buttonUp();
                        }
                    } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        if (isFeedBack) mainActivity.vibrate();
                        if (!globalVariables.isBle())//不支持蓝牙
                            mainActivity.setContinueKeyCode(Long.parseLong("00000400", 16));
                    }
                    break;
                case R.id.btnMasLumbarAdd://按摩（腰部）
                    if (event.getAction() == MotionEvent.ACTION_UP || (MotionEvent.ACTION_CANCEL == event.getAction())) {
                        // One-shot in both modes, like btnLevel: 0x400000 (4194304) is sent on
                        // ACTION_UP, and a CANCEL sends nothing.
                        if (event.getAction() == MotionEvent.ACTION_UP) mainActivity.sendSingleMessage(Long.parseLong("00400000", 16));
                    } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        if (isFeedBack) mainActivity.vibrate();
                    }
                    break;
                case R.id.btnLight://灯光
                    if (event.getAction() == MotionEvent.ACTION_UP || (MotionEvent.ACTION_CANCEL == event.getAction())) {
                        if (globalVariables.isBle()) {//支持蓝牙
                            // Same BLE split as btnFlat, with code 0x20000 (131072).
                            if (event.getAction() == MotionEvent.ACTION_UP) mainActivity.sendSingleMessage(Long.parseLong("00020000", 16));
                        } else {//不支持蓝牙
                            mainActivity.buttonUp();
                        }
                    } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        if (isFeedBack) mainActivity.vibrate();
                        if (!globalVariables.isBle())//不支持蓝牙
                            mainActivity.setContinueKeyCode(Long.parseLong("00020000", 16));
                    }
                    break;
                default:
                    break;
            }
            // Consuming every event keeps the rest of the gesture, including the release, coming
            // to this listener. The Button's own touch handling is skipped.
            return true;
        }
    }
}
