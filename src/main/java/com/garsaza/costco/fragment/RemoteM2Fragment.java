/*
 * Turns a remote-control screen of seventeen image buttons into key codes sent through
 * MainActivity, and shows a timer icon. onCreateView inflates the layout, finds every view and
 * hides the timer. onActivityCreated then gives all buttons one shared ButtonListener and routes
 * touches on the container layout to a GestureDetector. On each touch, ButtonListener checks the
 * link for the active mode, BLE or classic, and then either sets a continue key code on press and
 * calls buttonUp on release, or sends one message on release. A horizontal fling on the container
 * calls doResult with RIGHT or LEFT, and updateTimerStatus picks the timer icon from a state byte.
 */
package com.garsaza.costco.fragment;

import android.os.Bundle;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import com.garsaza.costco.R;
import com.garsaza.costco.activity.MainActivity;
import com.garsaza.costco.util.App;

/**
 * Views are found in onCreateView, but listeners and mainActivity are set in onActivityCreated, so
 * no listener code runs before the activity field has been assigned.
 */
public class RemoteM2Fragment extends Fragment {
    public static final String TAG = RemoteM2Fragment.class.getSimpleName();

    /**
     * These two values are the only directions onFling passes to doResult; any other int reaches
     * neither case there and is ignored.
     */
    public static final int RIGHT = 0;
    public static final int LEFT = 1;

    /**
     * Stays null until onActivityCreated runs; ButtonListener dereferences it on every event, and
     * the listeners are attached in the same method.
     */
    private MainActivity mainActivity;
    private ImageButton btnHeadUp;
    private ImageButton btnHeadDown;
    private ImageButton btnFootUp;
    private ImageButton btnFootDown;
    private ImageButton btnZg;
    private ImageButton btnFlat;
    private ImageButton btnLevel;
    private ImageButton btnMasHeadAdd;
    private ImageButton btnMasHeadAdd2;
    private ImageButton btnMasFootAdd;
    private ImageButton btnMasFootAdd2;
    private ImageButton btnAntiSnore;
    private ImageButton btnTv;
    private ImageButton btnRead;
    private ImageButton btnTiltDown;
    private ImageButton btnTiltUp;
    private ImageButton btnReset;
    /**
     * The layout with id remote. Its touch listener feeds raw events to the gesture detector, so
     * swipes are read only on the area around the buttons.
     */
    private LinearLayout linearLayout;

    /**
     * Hidden when the view is created; only updateTimerStatus makes it visible again.
     */
    private ImageView ivTimer;
    private GestureDetector gestureDetector;

    /**
     * The App instance holds the flags read on each touch: BLE or classic mode, haptic feedback
     * and auto-connect.
     */
    App globalVariables;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        final View view = inflater.inflate(R.layout.remote_m2, container, false);
        ivTimer = view.findViewById(R.id.ivTimer);
        btnHeadUp = view.findViewById(R.id.btnHeadUp);
        btnHeadDown = view.findViewById(R.id.btnHeadDown);
        btnFootUp =view.findViewById( R.id.btnFootUp);
        btnFootDown = view.findViewById(R.id.btnFootDown);
        btnZg = view.findViewById( R.id.btnZg);
        btnFlat = view.findViewById( R.id.btnFlat);
        btnLevel = view.findViewById( R.id.btnLevel);
        btnMasHeadAdd = view.findViewById(R.id.btnMasHeadAdd);
        btnMasHeadAdd2 = view.findViewById(R.id.btnMasHeadAdd2);
        btnMasFootAdd =  view.findViewById( R.id.btnMasFootAdd);
        btnMasFootAdd2 =  view.findViewById( R.id.btnMasFootAdd2);
        btnAntiSnore = view.findViewById( R.id.btnAntiSnore);
        btnTv = view.findViewById(R.id.btnTv);
        btnRead = view.findViewById(R.id.btnRead);
        btnTiltDown = view.findViewById(R.id.btnTiltDown);
        btnTiltUp = view.findViewById(R.id.btnTiltUp);
        btnReset = view.findViewById(R.id.btnReset);
        linearLayout = view.findViewById(R.id.remote);

        // Cast from getApplication(), so the manifest must declare App as the application class or
        // this line throws ClassCastException.
        globalVariables = (App) getActivity().getApplication();

        // Hiding the timer here means a new view never shows an old timer state until
        // updateTimerStatus is called again.
        ivTimer.setVisibility(View.GONE);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // All seventeen buttons are listed, and each has a case in ButtonListener's switch, so the
        // order of this array does not matter.
        ImageButton[] imageButtons = { btnHeadUp, btnHeadDown, btnZg, btnFlat,
                btnFootDown, btnFootUp, btnTv, btnTiltDown, btnRead, btnReset, btnMasHeadAdd, btnMasFootAdd,
                btnAntiSnore, btnTiltUp, btnLevel, btnMasHeadAdd2, btnMasFootAdd2};
        // A single listener instance serves every button, because it picks the action from
        // view.getId() and keeps no state of its own.
        ButtonListener buttonListener = new ButtonListener();
        for(ImageButton imageButton : imageButtons)
            imageButton.setOnTouchListener(buttonListener);

        // Cast without a check; this fragment only works when hosted by MainActivity.
        mainActivity = (MainActivity) getActivity();

        // Uses the listener field defined below. It is initialised at construction, long before
        // this lifecycle callback runs, so it is never null here.
        gestureDetector = new GestureDetector(onGestureListener);
        linearLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Log.d(RemoteM2Fragment.TAG, "gestureDetector onTouch");
                gestureDetector.onTouchEvent(event);
                // Returning true on ACTION_DOWN makes the layout receive the rest of the gesture;
                // without it the detector would never see the later events it needs to detect a
                // fling.
                return true;
            }

        });

    }

    /**
     * Only onFling is overridden. Taps, scrolls and long presses fall back to
     * SimpleOnGestureListener's defaults and do nothing.
     */
    private GestureDetector.OnGestureListener onGestureListener = new GestureDetector.SimpleOnGestureListener(){

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                               float velocityY) {

            // Only the horizontal travel counts; velocities and vertical movement are ignored. For
            // example, a fling from x=300 to x=120 gives -180 and doResult(LEFT).
            float x = e2.getX() - e1.getX();

            // A fling that ends at the same x it started from gives 0 and calls neither branch.
            if (x > 0){
                doResult(RIGHT);
            }else if (x < 0){
                doResult(LEFT);
            }

            return true;
        }
    };

    /**
     * 手势结束后的处理
     * @param direction
     */
    public void doResult(int direction) {

        // Each case only writes a log line tagged with this class name; no action or state change
        // is made for either direction.
        switch (direction){
            case RIGHT:  //手指向右滑动
                Log.d(TAG, "RIGHT");
                break;
            case LEFT:  //手指向左滑动
                Log.d(TAG, "LEFT");
                break;
        }

    }

    /**
     * Returns true for every event it sees, so the button's own click handling never runs and the
     * button keeps receiving the later events of the same press, including its UP or CANCEL.
     */
    class ButtonListener implements View.OnTouchListener{
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            // Read once, before the link checks, so one event uses one consistent feedback setting
            // even if it changes during the call.
            boolean isFeedBack = globalVariables.isFeedBack();
            // Treats ACTION_CANCEL like ACTION_UP, so a press that is interrupted, for example
            // when the parent takes over the touch, still releases any held key.
            boolean release = event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL;
            if(globalVariables.isBle())
            {
                // While the BLE service is discovering, every touch but a release is consumed
                // here, so a held key still ends.
                if(mainActivity.getmBluetoothLeService() != null && mainActivity.getmBluetoothLeService().isDiscovering && !release) {
                    return true;
                }

                // Auto-connect runs only on the first touch of a press and before the connection
                // check below. A press on a disconnected remote therefore starts a connection
                // attempt and then still shows the no-device message.
                if(event.getAction() == MotionEvent.ACTION_DOWN && globalVariables.isAutoConnect())
                    mainActivity.autoConnectedBluetooth();

                // Every action except ACTION_UP and ACTION_CANCEL is blocked when the BLE link is
                // not both connected and initialised, so the release still reaches the switch
                // below and can call buttonUp or send its single message. DOWN and MOVE each show
                // the no-device message.
                if(!(mainActivity.ismConnected() && mainActivity.isInit()) && !release) {
                    mainActivity.showRemoteMessage(R.string.noDevice);
                    return true;
                }
            } else {
                // Same auto-connect step as in BLE mode, but there is no discovery check in this
                // branch, so it also runs while a scan is going on.
                if(event.getAction() == MotionEvent.ACTION_DOWN && globalVariables.isAutoConnect())
                    mainActivity.autoConnectedBluetooth();

                // In classic mode every action, ACTION_UP included, is blocked while
                // getBtConnect() is false; a release only clears a held code.
                if(!mainActivity.getBtConnect()) {
                    if(release)
                        mainActivity.buttonUp();
                    mainActivity.showRemoteMessage(R.string.noDevice);
                    return true;
                }
            }

            // Hold buttons set a continue key code on ACTION_DOWN and call buttonUp on ACTION_UP
            // or ACTION_CANCEL. Single-shot buttons send one message on ACTION_UP only, so a
            // cancelled press sends nothing. Both end the press and reset the image.
            switch (view.getId())
            {
                // Hold pattern, used by the head, foot, tilt, TV, read and reset buttons: DOWN
                // shows btn_off and sets the code, while UP or CANCEL calls buttonUp and clears
                // the image. ACTION_MOVE matches neither branch and changes nothing.
                case R.id.btnHeadUp:
                    if(event.getAction() == MotionEvent.ACTION_UP || MotionEvent.ACTION_CANCEL == event.getAction())
                    {
                        mainActivity.buttonUp();
                        btnHeadUp.setImageResource(R.color.clear);
                    }
                    else if(event.getAction() == MotionEvent.ACTION_DOWN)
                    {
                        if(isFeedBack)
                            mainActivity.vibrate();
                        // Long.parseLong with radix 16 reads "00000001" as 1. The other hold codes
                        // below parse the same way, each to a distinct single bit: 2, 4, 8, 0x10,
                        // 0x20, 0x2000 and 0x4000.
                        mainActivity.setContinueKeyCode(Long.parseLong("00000001", 16));
                        btnHeadUp.setImageResource(R.drawable.btn_off);
                    }
                    break;
                // Same as btnHeadUp, but with code 2.
                case R.id.btnHeadDown:
                    if(event.getAction() == MotionEvent.ACTION_UP || MotionEvent.ACTION_CANCEL == event.getAction())
                    {
                        mainActivity.buttonUp();
                        btnHeadDown.setImageResource(R.color.clear);
                    }
                    else if(event.getAction() == MotionEvent.ACTION_DOWN)
                    {
                        if(isFeedBack)
                            mainActivity.vibrate();
                        mainActivity.setContinueKeyCode(Long.parseLong("00000002", 16));
                        btnHeadDown.setImageResource(R.drawable.btn_off);
                    }
                    break;
                case R.id.btnFootUp:
                    if(event.getAction() == MotionEvent.ACTION_UP|| MotionEvent.ACTION_CANCEL == event.getAction())
                    {
                        mainActivity.buttonUp();
                        btnFootUp.setImageResource(R.color.clear);
                    }
                    else if(event.getAction() == MotionEvent.ACTION_DOWN)
                    {
                        if(isFeedBack)
                            mainActivity.vibrate();
                        mainActivity.setContinueKeyCode(Long.parseLong("00000004", 16));
                        btnFootUp.setImageResource(R.drawable.btn_off);
                    }
                    break;
                case R.id.btnFootDown:
                    if(event.getAction() == MotionEvent.ACTION_UP|| MotionEvent.ACTION_CANCEL == event.getAction())
                    {
                        mainActivity.buttonUp();
                        btnFootDown.setImageResource(R.color.clear);
                    }
                    else if(event.getAction() == MotionEvent.ACTION_DOWN)
                    {
                        if(isFeedBack)
                            mainActivity.vibrate();
                        mainActivity.setContinueKeyCode(Long.parseLong("00000008", 16));
                        btnFootDown.setImageResource(R.drawable.btn_off);
                    }
                    break;
                // Flat works differently by mode. In BLE mode it is single-shot: DOWN only
                // vibrates and shows the pressed image, and a real UP sends 0x08000000 once. In
                // classic mode it is a hold key that uses the same code.
                case R.id.btnFlat:
                    if((event.getAction() == MotionEvent.ACTION_UP|| MotionEvent.ACTION_CANCEL == event.getAction()))
                    {
                        // In BLE mode CANCEL sends nothing, and buttonUp is not called because no
                        // continue code was set on DOWN.
                        if(globalVariables.isBle()) {
                            if(event.getAction() == MotionEvent.ACTION_UP)
                                mainActivity.sendSingleMessage(Long.parseLong("08000000", 16));
                        }else {
                            mainActivity.buttonUp();
                        }
                        btnFlat.setImageResource(R.color.clear);
                    }
                    else if(event.getAction() == MotionEvent.ACTION_DOWN)
                    {
                        if(isFeedBack)
                            mainActivity.vibrate();
                        // The continue code is set only in classic mode, which matches the
                        // buttonUp call that is likewise only made in classic mode on release.
                        if(!globalVariables.isBle())
                            mainActivity.setContinueKeyCode(Long.parseLong("08000000", 16));

                        btnFlat.setImageResource(R.drawable.btn_off);
                    }
                    break;
                // Same two-mode pattern as btnFlat, with code 0x1000, which is 4096.
                case R.id.btnZg:
                    if(event.getAction() == MotionEvent.ACTION_UP|| MotionEvent.ACTION_CANCEL == event.getAction())
                    {
                        if(globalVariables.isBle()) {
                            if(event.getAction() == MotionEvent.ACTION_UP)
                                mainActivity.sendSingleMessage(Long.parseLong("00001000", 16));
                        }else {
                            mainActivity.buttonUp();
                        }
                        btnZg.setImageResource(R.color.clear);
                    }
                    else if(event.getAction() == MotionEvent.ACTION_DOWN)
                    {
                        if(isFeedBack)
                            mainActivity.vibrate();
                        if(!globalVariables.isBle())
                            mainActivity.setContinueKeyCode(Long.parseLong("00001000", 16));
                        btnZg.setImageResource(R.drawable.btn_off);
                    }
                    break;
                // Same two-mode pattern as btnFlat, with code 0x800 (2048). btnMasHeadAdd2 below
                // sends the same code, so the two buttons act the same.
                case R.id.btnMasHeadAdd:
                    if(event.getAction() == MotionEvent.ACTION_UP || MotionEvent.ACTION_CANCEL == event.getAction())
                    {
                        if(globalVariables.isBle()) {
                            if(event.getAction() == MotionEvent.ACTION_UP)
                                mainActivity.sendSingleMessage(Long.parseLong("00000800", 16));
                        }else {
                            mainActivity.buttonUp();
                        }
                        btnMasHeadAdd.setImageResource(R.color.clear);
                    }
                    else if(event.getAction() == MotionEvent.ACTION_DOWN)
                    {
                        if(isFeedBack)
                            mainActivity.vibrate();
                        if(!globalVariables.isBle())
                            mainActivity.setContinueKeyCode(Long.parseLong("00000800", 16));

                        btnMasHeadAdd.setImageResource(R.drawable.btn_off);
                    }
                    break;
                // Duplicate of btnMasHeadAdd: same code in both modes. Only the image it changes
                // differs.
                case R.id.btnMasHeadAdd2:
                    if(event.getAction() == MotionEvent.ACTION_UP || MotionEvent.ACTION_CANCEL == event.getAction())
                    {
                        if(globalVariables.isBle()) {
                            if(event.getAction() == MotionEvent.ACTION_UP)
                                mainActivity.sendSingleMessage(Long.parseLong("00000800", 16));
                        }else {
                            mainActivity.buttonUp();
                        }
                        btnMasHeadAdd2.setImageResource(R.color.clear);
                    }
                    else if(event.getAction() == MotionEvent.ACTION_DOWN)
                    {
                        if(isFeedBack)
                            mainActivity.vibrate();
                        if(!globalVariables.isBle())
                            mainActivity.setContinueKeyCode(Long.parseLong("00000800", 16));

                        btnMasHeadAdd2.setImageResource(R.drawable.btn_off);
                    }
                    break;
                // Same two-mode pattern, with code 0x400 (1024), shared with btnMasFootAdd2.
                case R.id.btnMasFootAdd:
                    if(event.getAction() == MotionEvent.ACTION_UP || MotionEvent.ACTION_CANCEL == event.getAction())
                    {
                        if(globalVariables.isBle()) {
                            if(event.getAction() == MotionEvent.ACTION_UP)
                                mainActivity.sendSingleMessage(Long.parseLong("00000400", 16));
                        }else {
                            mainActivity.buttonUp();
                        }
                        btnMasFootAdd.setImageResource(R.color.clear);
                    }
                    else if(event.getAction() == MotionEvent.ACTION_DOWN)
                    {
                        if(isFeedBack)
                            mainActivity.vibrate();
                        if(!globalVariables.isBle())
                            mainActivity.setContinueKeyCode(Long.parseLong("00000400", 16));
                        btnMasFootAdd.setImageResource(R.drawable.btn_off);
                    }
                    break;
                // Duplicate of btnMasFootAdd with code 0x400. Only its own image is changed.
                case R.id.btnMasFootAdd2:
                    if(event.getAction() == MotionEvent.ACTION_UP || MotionEvent.ACTION_CANCEL == event.getAction())
                    {
                        if(globalVariables.isBle()) {
                            if(event.getAction() == MotionEvent.ACTION_UP)
                                mainActivity.sendSingleMessage(Long.parseLong("00000400", 16));
                        }else {
                            mainActivity.buttonUp();
                        }
                        btnMasFootAdd2.setImageResource(R.color.clear);
                    }
                    else if(event.getAction() == MotionEvent.ACTION_DOWN)
                    {
                        if(isFeedBack)
                            mainActivity.vibrate();
                        if(!globalVariables.isBle())
                            mainActivity.setContinueKeyCode(Long.parseLong("00000400", 16));
                        btnMasFootAdd2.setImageResource(R.drawable.btn_off);
                    }
                    break;
                // Single-shot in both modes. No continue code is ever set, so buttonUp is not
                // needed, and a real UP sends 0x8000 (32768) once.
                case R.id.btnAntiSnore:
                    if(event.getAction() == MotionEvent.ACTION_UP || MotionEvent.ACTION_CANCEL == event.getAction())
                    {
                        if(event.getAction() == MotionEvent.ACTION_UP)
                            mainActivity.sendSingleMessage(Long.parseLong("00008000", 16));
                        btnAntiSnore.setImageResource(R.color.clear);
                    }
                    else if(event.getAction() == MotionEvent.ACTION_DOWN)
                    {
                        if(isFeedBack)
                            mainActivity.vibrate();
                        btnAntiSnore.setImageResource(R.drawable.btn_off);
                    }
                    break;
                // Hold key in both modes, with code 0x4000 (16384). Unlike Flat, it sets a
                // continue code even when BLE is active.
                case R.id.btnTv:
                    if(event.getAction() == MotionEvent.ACTION_UP || MotionEvent.ACTION_CANCEL == event.getAction())
                    {
                        mainActivity.buttonUp();
                        btnTv.setImageResource(R.color.clear);
                    }
                    else if(event.getAction() == MotionEvent.ACTION_DOWN)
                    {
                        if(isFeedBack)
                            mainActivity.vibrate();
                        mainActivity.setContinueKeyCode(Long.parseLong("00004000", 16));
                        btnTv.setImageResource(R.drawable.btn_off);
                    }
                    break;
                case R.id.btnRead:
                    if(event.getAction() == MotionEvent.ACTION_UP || MotionEvent.ACTION_CANCEL == event.getAction())
                    {
                        mainActivity.buttonUp();
                        btnRead.setImageResource(R.color.clear);
                    }
                    else if(event.getAction() == MotionEvent.ACTION_DOWN)
                    {
                        if(isFeedBack)
                            mainActivity.vibrate();
                        mainActivity.setContinueKeyCode(Long.parseLong("00002000", 16));
                        btnRead.setImageResource(R.drawable.btn_off);
                    }
                    break;
                // Hold key with code 0x20 (32). btnTiltUp below uses 0x10, which is 16.
                case R.id.btnTiltDown:
                    if(event.getAction() == MotionEvent.ACTION_UP || MotionEvent.ACTION_CANCEL == event.getAction())
                    {
                        mainActivity.buttonUp();
                        btnTiltDown.setImageResource(R.color.clear);
                    }
                    else if(event.getAction() == MotionEvent.ACTION_DOWN)
                    {
                        if(isFeedBack)
                            mainActivity.vibrate();
                        mainActivity.setContinueKeyCode(Long.parseLong("00000020", 16));
                        btnTiltDown.setImageResource(R.drawable.btn_off);
                    }
                    break;
                case R.id.btnTiltUp:
                    if(event.getAction() == MotionEvent.ACTION_UP || MotionEvent.ACTION_CANCEL == event.getAction())
                    {
                        mainActivity.buttonUp();
                        btnTiltUp.setImageResource(R.color.clear);
                    }
                    else if(event.getAction() == MotionEvent.ACTION_DOWN)
                    {
                        if(isFeedBack)
                            mainActivity.vibrate();
                        mainActivity.setContinueKeyCode(Long.parseLong("00000010", 16));
                        btnTiltUp.setImageResource(R.drawable.btn_off);
                    }
                    break;
                // Single-shot in both modes, like btnAntiSnore: a real UP sends 0x100 (256) once,
                // and CANCEL only clears the image.
                case R.id.btnLevel:
                    if(event.getAction() == MotionEvent.ACTION_UP || MotionEvent.ACTION_CANCEL == event.getAction())
                    {
                        if(event.getAction() == MotionEvent.ACTION_UP)
                            mainActivity.sendSingleMessage(Long.parseLong("00000100", 16));
                        btnLevel.setImageResource(R.color.clear);
                    }
                    else if(event.getAction() == MotionEvent.ACTION_DOWN)
                    {
                        if(isFeedBack)
                            mainActivity.vibrate();
                        btnLevel.setImageResource(R.drawable.btn_off);
                    }
                    break;
                // Hold key in both modes, with no single-shot variant in BLE mode.
                case R.id.btnReset:
                    if(event.getAction() == MotionEvent.ACTION_UP || MotionEvent.ACTION_CANCEL == event.getAction())
                    {
                        mainActivity.buttonUp();
                        btnReset.setImageResource(R.color.clear);
                    }
                    else if(event.getAction() == MotionEvent.ACTION_DOWN)
                    {
                        if(isFeedBack)
                            mainActivity.vibrate();
                        // 0x08001000 is the bitwise OR of the Flat code 0x08000000 and the Zg code
                        // 0x00001000, so holding Reset sets both bits at once.
                        mainActivity.setContinueKeyCode(Long.parseLong("08001000", 16));
                        btnReset.setImageResource(R.drawable.btn_off);
                    }
                    break;
            }
            // Also returned for actions that no branch handled, such as MOVE, so the press stays
            // with this button until it is released.
            return true;
        }
    }

    /**
     * The state is a byte. 1, 2 and 3 show the matching timer icon, -1 hides it, and any other
     * value leaves the icon and its visibility as they were.
     */
    public void updateTimerStatus(byte state) {
        switch(state){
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
            // The byte literal -1 matches a state byte of 0xFF, so a raw byte of that value read
            // from a packet hides the timer.
            case -1:
                ivTimer.setVisibility(View.GONE);
                break;
        }
    }
}
