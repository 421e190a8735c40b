/*
 * Shows a remote-control screen for an adjustable bed and turns button touches into commands sent
 * through the hosting MainActivity. onCreateView inflates the layout, looks up each button and the
 * timer icon, and hides the icon. onActivityCreated gives every button one shared ButtonListener
 * and caches the activity, so this must run before any touch is handled. The listener first checks
 * the connection state for the current mode (BLE or not) and then picks the button by view id.
 * Held buttons set a continuous key code on DOWN and call buttonUp on release, while one-shot
 * buttons send a single message on release; updateTimerStatus separately swaps the timer icon.
 */
package com.garsaza.costco.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.garsaza.costco.R;
import com.garsaza.costco.activity.MainActivity;
import com.garsaza.costco.util.App;

/**
 * 遥控界面
 */
public class RemoteHFragment extends Fragment {

    public static final String TAG = RemoteHFragment.class.getSimpleName();
    /**
     * Each of the 22 buttons declared here and on the next line is looked up in onCreateView and
     * placed in the listener array in onActivityCreated; a button missing from either step would
     * get no touch handling or would throw a NullPointerException when its listener is set.
     */
    private Button btnMasHeadAdd, btnMasFootAdd, btnMasLumbarAdd,btnLevel,btnHeadUp, btnHeadDown, btnFootUp, btnFootDown, btnZg, btnLight, btnTv, btnMasMode3;
    private Button btnRead, btnMusic, btnFlat, btnReset, btnTiltUp, btnTiltDown, btnLumbarUp, btnLumbarDown,btnMasMode1, btnMasMode2;
    /**
     * Timer icon, hidden when the view is created and shown or hidden only by updateTimerStatus.
     */
    private ImageView ivTimer;
    /**
     * Set in onActivityCreated and used by the listener for the connection state, vibration and
     * every command sent, so it must be non-null before the first touch.
     */
    private MainActivity mainActivity;
    /**
     * The application object cast to App; the listener reads its isBle, isFeedBack and
     * isAutoConnect flags afresh on every touch event, so changes to those flags take effect on
     * the next touch.
     */
    App globalVariables;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.remote_h, container, false);
        ivTimer = view.findViewById(R.id.ivTimer);
        btnMasHeadAdd = view.findViewById(R.id.btnMasHeadAdd);
        btnMasFootAdd = view.findViewById(R.id.btnMasFootAdd);
        btnMasLumbarAdd = view.findViewById(R.id.btnMasLumbarAdd);
        btnLevel = view.findViewById(R.id.btnLevel);
        btnMasMode1 = view.findViewById(R.id.btnMasMode1);
        btnMasMode2 = view.findViewById(R.id.btnMasMode2);
        btnMasMode3 = view.findViewById(R.id.btnMasMode3);
        btnHeadUp = view.findViewById(R.id.btnHeadUp);
        btnHeadDown = view.findViewById(R.id.btnHeadDown);
        btnFootUp = view.findViewById(R.id.btnFootUp);
        btnFootDown = view.findViewById(R.id.btnFootDown);
        btnZg = view.findViewById(R.id.btnZg);
        btnLight = view.findViewById(R.id.btnLight);
        btnTv = view.findViewById(R.id.btnTv);
        btnRead = view.findViewById(R.id.btnRead);
        btnMusic = view.findViewById(R.id.btnMusic);
        btnFlat = view.findViewById(R.id.btnFlat);
        btnReset = view.findViewById(R.id.btnReset);
        btnTiltUp = view.findViewById(R.id.btnTiltUp);
        btnTiltDown = view.findViewById(R.id.btnTiltDown);
        btnLumbarUp = view.findViewById(R.id.btnLumbarUp);
        btnLumbarDown = view.findViewById(R.id.btnLumbarDown);
        // The cast needs the application class to be App, or it throws ClassCastException;
        // getActivity() is non-null here because the fragment is attached while its view is
        // created.
        globalVariables = (App) getActivity().getApplication();
        // Starts hidden until a timer state arrives through updateTimerStatus.
        ivTimer.setVisibility(View.GONE);
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // A single listener instance serves all buttons and tells them apart by v.getId() in its
        // switch.
        ButtonListener buttonListener = new ButtonListener();
        Button[] btnArray = {btnMasHeadAdd, btnMasFootAdd, btnHeadUp, btnHeadDown, btnZg, btnLight,btnFlat, btnFootDown, btnFootUp, btnTv, btnReset, btnMusic, btnRead, btnMasLumbarAdd, btnMasMode1, btnMasMode2, btnTiltUp, btnTiltDown, btnLumbarUp, btnLumbarDown, btnMasMode3,btnLevel};
        for (Button btn : btnArray) {
            // A touch listener is used rather than a click listener so that both press and release
            // can be seen, which the held commands need.
            btn.setOnTouchListener(buttonListener);
        }

        // Assigned in the same main-thread call that registers the listeners, so no touch can
        // reach the listener before this field is set.
        mainActivity = (MainActivity) getActivity();
    }

    /**
     * 更新定时状态
     */
    public void updateTimerStatus(byte time) {
        // 0xff hides the icon; 1, 2 and 3 show the 10, 20 and 30 minute icons; any other value
        // leaves the icon as it was. The case needs the (byte) cast because byte is signed: 0xff
        // as a byte is -1, and the int literal 255 is not a valid byte case. ivTimer must already
        // be set by onCreateView.
        switch (time) {
            case (byte) 0xff:
                ivTimer.setVisibility(View.GONE);
                break;
            case 1:
                ivTimer.setVisibility(View.VISIBLE);
                ivTimer.setImageResource(R.drawable.ic_timer_10min);
                break;
            case 2:
                ivTimer.setVisibility(View.VISIBLE);
                ivTimer.setImageResource(R.drawable.ic_timer_20min);
                break;
            case 3:
                ivTimer.setVisibility(View.VISIBLE);
                ivTimer.setImageResource(R.drawable.ic_timer_30min);
                break;

        }
    }

    /**
     * Inner class, so it reads the fragment's globalVariables and mainActivity fields when each
     * event arrives rather than copying them.
     */
    class ButtonListener implements View.OnTouchListener {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Read once per event so that the vibration check for this touch uses one value.
            boolean feedBack = globalVariables.isFeedBack();
            // CANCEL counts as a release, so a gesture taken over by a parent still passes the
            // gates below that let releases through.
            boolean release = event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL;
            if (globalVariables.isBle()) {
                // While the BLE service is discovering, every touch but UP and CANCEL is
                // swallowed, so a release during discovery still ends a held key.
                if (mainActivity.getmBluetoothLeService() != null && mainActivity.getmBluetoothLeService().isDiscovering && !release) {
                    return true;
                }

                // The connect attempt is started on DOWN only, and the connection check below runs
                // right after it within the same event.
                if (event.getAction() == MotionEvent.ACTION_DOWN && globalVariables.isAutoConnect()) {
                    mainActivity.autoConnectedBluetooth();

                }

                // Only UP and CANCEL are let through when the link is not connected or not
                // initialised, so a release still reaches the switch and stops a held command.
                // DOWN and MOVE show the no-device message and stop here.
                if ((!mainActivity.ismConnected() || !mainActivity.isInit()) && !release) {
                    // Reached for DOWN and MOVE when not ready, so the message can be shown again
                    // for each MOVE event of a held finger.
                    mainActivity.showRemoteMessage(R.string.noDevice);
                    return true;
                }
            } else {
                // In this mode every action, UP included, is dropped while getBtConnect is false.
                // A release after the link drops still calls buttonUp, so a held key ends.
                if (event.getAction() == MotionEvent.ACTION_DOWN && globalVariables.isAutoConnect()) {
                    // As in BLE mode, only a DOWN starts an auto-connect attempt.
                    mainActivity.autoConnectedBluetooth();
                }
                boolean btConnect = mainActivity.getBtConnect();
                if (!btConnect) {
                    if (release) {
                        // A release while disconnected still ends any continuous key code before
                        // the no-device message is shown.
                        mainActivity.buttonUp();
                    }
                    mainActivity.showRemoteMessage(R.string.noDevice);
                    // Returning here skips the switch, so no command code is set or sent while
                    // disconnected.
                    return true;
                }
            }
            // Only DOWN, UP and CANCEL have branches; a MOVE that passes the gates above matches
            // no branch and only reaches the final return.
            switch (v.getId()) {
                case R.id.btnFlat:
                    // CANCEL is treated like UP, so a gesture taken over by a parent view still
                    // ends the command. In BLE mode this button sends one message on release,
                    // and none on cancel. Otherwise it is held like the others.
                    if (event.getAction() == MotionEvent.ACTION_UP || MotionEvent.ACTION_CANCEL == event.getAction()) {
                        if (globalVariables.isBle()) {
                            if (event.getAction() == MotionEvent.ACTION_UP) {
                                // Long.parseLong with radix 16 turns "08000000" into 134217728;
                                // the string is parsed again on every event.
                                mainActivity.sendSingleMessage(Long.parseLong("08000000", 16));
                            }
                        } else {
                            mainActivity.buttonUp();
                        }
                    } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        if (feedBack) {
                            mainActivity.vibrate();
                        }
                        if (!globalVariables.isBle()) {
                            // In non-BLE mode the code set here stays active until the buttonUp
                            // call on release.
                            mainActivity.setContinueKeyCode(Long.parseLong("08000000", 16));
                        }
                    }
                    break;
                // Held button in both modes: DOWN sets a continuous key code and UP or CANCEL
                // calls buttonUp. The same pattern is used by FootUp, HeadDown, HeadUp,
                // LumbarDown, LumbarUp, Music, Read, Reset, TiltDown, TiltUp and Tv, each with its
                // own code; here "00000008" parses to 8.
                case R.id.btnFootDown:
                    if (event.getAction() == MotionEvent.ACTION_UP|| MotionEvent.ACTION_CANCEL == event.getAction()) {
                        mainActivity.buttonUp();
                    } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        if (feedBack) {
                            mainActivity.vibrate();
                        }
                        mainActivity.setContinueKeyCode(Long.parseLong("00000008", 16));
                    }
                    break;
                case R.id.btnFootUp:
                    if (event.getAction() == MotionEvent.ACTION_UP|| MotionEvent.ACTION_CANCEL == event.getAction()) {
                        mainActivity.buttonUp();
                    } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        if (feedBack) {
                            mainActivity.vibrate();
                        }
                        // Foot up uses "00000004" (4) and foot down uses "00000008" (8), so each
                        // direction has a separate code.
                        mainActivity.setContinueKeyCode(Long.parseLong("00000004", 16));
                    }
                    break;
                case R.id.btnHeadDown:
                    if (event.getAction() == MotionEvent.ACTION_UP|| MotionEvent.ACTION_CANCEL == event.getAction()) {
                        mainActivity.buttonUp();
                    } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        if (feedBack) {
                            mainActivity.vibrate();
                        }
                        // Head down uses "00000002" (2) and head up uses "00000001" (1) on the
                        // next button.
                        mainActivity.setContinueKeyCode(Long.parseLong("00000002", 16));
                    }
                    break;
                case R.id.btnHeadUp:
                    if (event.getAction() == MotionEvent.ACTION_UP|| MotionEvent.ACTION_CANCEL == event.getAction()) {
                        mainActivity.buttonUp();
                    } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        if (feedBack) {
                            mainActivity.vibrate();
                        }
                        mainActivity.setContinueKeyCode(Long.parseLong("00000001", 16));
                    }
                    break;
                case R.id.btnLight:
                    if (event.getAction() == MotionEvent.ACTION_UP|| MotionEvent.ACTION_CANCEL == event.getAction()) {

                        // In BLE mode the light sends one message on release, and none on cancel.
                        // In the other mode it is held until release like the movement buttons.
                        if (globalVariables.isBle()) {
                            if (event.getAction() == MotionEvent.ACTION_UP) {
                                mainActivity.sendSingleMessage(Long.parseLong("00020000", 16));
                            }
                        } else {
                            mainActivity.buttonUp();
                        }
                    } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        if (feedBack) {
                            mainActivity.vibrate();
                        }
                        if (!globalVariables.isBle()) {
                            mainActivity.setContinueKeyCode(Long.parseLong("00020000", 16));
                        }
                    }
                    break;
                case R.id.btnLumbarDown:

                    // Held like the movement buttons in both modes, with code 0x80 (128) for down
                    // and 0x40 (64) for up.
                    if (event.getAction() == MotionEvent.ACTION_UP|| MotionEvent.ACTION_CANCEL == event.getAction()) {
                        mainActivity.buttonUp();
                    } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        if (feedBack) {
                            mainActivity.vibrate();
                        }
                        mainActivity.setContinueKeyCode(Long.parseLong("00000080", 16));
                    }
                    break;

                case R.id.btnLumbarUp:
                    if (event.getAction() == MotionEvent.ACTION_UP|| MotionEvent.ACTION_CANCEL == event.getAction()) {
                        mainActivity.buttonUp();
                    } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        if (feedBack) {
                            mainActivity.vibrate();
                        }
                        mainActivity.setContinueKeyCode(Long.parseLong("00000040", 16));
                    }
                    break;

                // Unlike btnFlat and btnLight, in BLE mode this sends its single message on CANCEL
                // as well as on UP. In the other mode it is held like the movement buttons, with
                // the same code 0x400.
                case R.id.btnMasFootAdd:
                    if (event.getAction() == MotionEvent.ACTION_UP|| MotionEvent.ACTION_CANCEL == event.getAction()) {
                        if (globalVariables.isBle()) {
                            mainActivity.sendSingleMessage(Long.parseLong("00000400", 16));
                        } else {
                            mainActivity.buttonUp();
                        }
                    } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        if (feedBack) {
                            mainActivity.vibrate();
                        }
                        if (!globalVariables.isBle()) {
                            mainActivity.setContinueKeyCode(Long.parseLong("00000400", 16));
                        }
                    }
                    break;
                case R.id.btnMasHeadAdd:

                    // Same pattern as btnMasFootAdd with code 0x800 (2048), so a cancelled touch
                    // in BLE mode still sends the message.
                    if (event.getAction() == MotionEvent.ACTION_UP|| MotionEvent.ACTION_CANCEL == event.getAction()) {
                        if (globalVariables.isBle()) {
                            mainActivity.sendSingleMessage(Long.parseLong("00000800", 16));
                        } else {
                            mainActivity.buttonUp();
                        }
                    } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        if (feedBack) {
                            mainActivity.vibrate();
                        }
                        if (!globalVariables.isBle()) {
                            mainActivity.setContinueKeyCode(Long.parseLong("00000800", 16));
                        }
                    }
                    break;
                case R.id.btnLevel://平躺
                    // One-shot in both modes: nothing is sent on DOWN apart from the optional
                    // vibration, and a single message goes out on UP or on CANCEL. LumbarAdd and
                    // the three massage mode buttons below work the same way.
                    if (event.getAction() == MotionEvent.ACTION_UP|| MotionEvent.ACTION_CANCEL == event.getAction()) {
                        mainActivity.sendSingleMessage(Long.parseLong("00000100", 16));
                    }else if(event.getAction() == MotionEvent.ACTION_DOWN){
                        if (feedBack) {
                            mainActivity.vibrate();
                        }
                    }
                    break;
                case R.id.btnMasLumbarAdd:
                    if (event.getAction() == MotionEvent.ACTION_UP|| MotionEvent.ACTION_CANCEL == event.getAction()) {
                        // Sends 0x400000 on release or cancel, whatever the connection mode.
                        mainActivity.sendSingleMessage(Long.parseLong("00400000", 16));
                    }else if(event.getAction() == MotionEvent.ACTION_DOWN){
                        if (feedBack) {
                            mainActivity.vibrate();
                        }
                    }
                    break;
                case R.id.btnMasMode1:
                    if (event.getAction() == MotionEvent.ACTION_UP|| MotionEvent.ACTION_CANCEL == event.getAction()) {

                        // The three mode buttons send 0x100000, 0x200000 and 0x080000
                        // respectively, each once per release or cancel.
                        mainActivity.sendSingleMessage(Long.parseLong("00100000", 16));

                    }else if(event.getAction() == MotionEvent.ACTION_DOWN){
                        if (feedBack) {
                            mainActivity.vibrate();
                        }
                    }
                    break;
                case R.id.btnMasMode2:
                    if (event.getAction() == MotionEvent.ACTION_UP|| MotionEvent.ACTION_CANCEL == event.getAction()) {
                        mainActivity.sendSingleMessage(Long.parseLong("00200000", 16));

                    }else if(event.getAction() == MotionEvent.ACTION_DOWN){
                        if (feedBack) {
                            mainActivity.vibrate();
                        }
                    }
                    break;
                case R.id.btnMasMode3:
                    if (event.getAction() == MotionEvent.ACTION_UP|| MotionEvent.ACTION_CANCEL == event.getAction()) {
                        mainActivity.sendSingleMessage(Long.parseLong("00080000", 16));

                    }else if(event.getAction() == MotionEvent.ACTION_DOWN){
                        if (feedBack) {
                            mainActivity.vibrate();
                        }
                    }
                    break;

                case R.id.btnMusic:
                    if (event.getAction() == MotionEvent.ACTION_UP|| MotionEvent.ACTION_CANCEL == event.getAction()) {
                        mainActivity.buttonUp();
                    } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        if (feedBack) {
                            mainActivity.vibrate();
                        }
                        // Held even in BLE mode, unlike btnLight, which becomes one-shot there.
                        mainActivity.setContinueKeyCode(Long.parseLong("00004000", 16));
                    }
                    break;
                case R.id.btnRead:
                    if (event.getAction() == MotionEvent.ACTION_UP|| MotionEvent.ACTION_CANCEL == event.getAction()) {
                        mainActivity.buttonUp();
                    } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        if (feedBack) {
                            mainActivity.vibrate();
                        }
                        mainActivity.setContinueKeyCode(Long.parseLong("00002000", 16));
                    }
                    break;
                case R.id.btnReset:

                    if (event.getAction() == MotionEvent.ACTION_UP|| MotionEvent.ACTION_CANCEL == event.getAction()) {
                        mainActivity.buttonUp();

                    } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        if (feedBack) {
                            mainActivity.vibrate();
                        }
                        // The code 0x08001000 is the bitwise OR of btnFlat's 0x08000000 and
                        // btnZg's 0x00001000, and it is held until release in both modes.
                        mainActivity.setContinueKeyCode(Long.parseLong("08001000", 16));
                    }
                    break;
                case R.id.btnTiltDown:
                    if (event.getAction() == MotionEvent.ACTION_UP|| MotionEvent.ACTION_CANCEL == event.getAction()) {
                        mainActivity.buttonUp();
                    } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        if (feedBack) {
                            mainActivity.vibrate();
                        }
                        // Tilt down uses 0x20 (32) and tilt up uses 0x10 (16).
                        mainActivity.setContinueKeyCode(Long.parseLong("00000020", 16));
                    }
                    break;
                case R.id.btnTiltUp:
                    if (event.getAction() == MotionEvent.ACTION_UP|| MotionEvent.ACTION_CANCEL == event.getAction()) {
                        mainActivity.buttonUp();
                    } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        if (feedBack) {
                            mainActivity.vibrate();
                        }
                        mainActivity.setContinueKeyCode(Long.parseLong("00000010", 16));
                    }
                    break;
                case R.id.btnTv:
                    if (event.getAction() == MotionEvent.ACTION_UP|| MotionEvent.ACTION_CANCEL == event.getAction()) {
                        mainActivity.buttonUp();
                    } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        if (feedBack) {
                            mainActivity.vibrate();
                        }
                        // Held in both modes with code 0x8000 (32768).
                        mainActivity.setContinueKeyCode(Long.parseLong("00008000", 16));
                    }
                    break;

                case R.id.btnZg:

                    // Same pattern as btnMasFootAdd: in BLE mode one message on UP or CANCEL,
                    // otherwise held from DOWN until buttonUp, both with code 0x1000 (4096).
                    if (event.getAction() == MotionEvent.ACTION_UP|| MotionEvent.ACTION_CANCEL == event.getAction()) {
                        if (globalVariables.isBle()) {
                            mainActivity.sendSingleMessage(Long.parseLong("00001000", 16));
                        } else {
                            mainActivity.buttonUp();
                        }
                    } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        if (feedBack) {
                            mainActivity.vibrate();
                        }
                        if (!globalVariables.isBle()) {
                            mainActivity.setContinueKeyCode(Long.parseLong("00001000", 16));
                        }
                    }
                    break;

            }
            // Every event is consumed, including events for unmatched ids and MOVE events, so the
            // button's own onTouchEvent never runs and it shows no built-in pressed state or click
            // handling.
            return true;
        }


    }

}
