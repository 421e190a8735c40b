/*
 * Lets the user move a bed's head and foot angles by holding buttons, and shows the angles
 * reported back. A press sets a target from the last reported angle. A handler-driven runnable
 * then steps that target by one degree every 200 ms, within 0–60 for the head and 0–32 for the
 * foot. Releasing stops the runnable and sends one pulse through MainActivity, computed from the
 * target. updateAngleStatus receives measured angles, stores them as the next starting point and
 * redraws the text and images. angleStatus is the shared state that tells the runnable which
 * target to move.
 */
package com.garsaza.costco.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.garsaza.costco.R;
import com.garsaza.costco.activity.MainActivity;
import com.garsaza.costco.util.App;
import com.garsaza.costco.util.Constants;
import com.garsaza.costco.util.RoundProgressBar;

/**
 * 角度的页面
 */
public class AngleFragment extends Fragment {
    public static final String TAG = AngleFragment.class.getSimpleName();
    /**
     * Action codes passed from the fling handler to doResult, chosen by the sign of the horizontal
     * fling distance.
     */
    public static final int RIGHT = 0;
    public static final int LEFT = 1;

    private TextView textFootAngle;
    private TextView textHeadAngle;
    private Button btnHeadAngleUp;
    private Button btnHeadAngleDown;
    private Button btnFootAngleUp;
    private Button btnFootAngleDown;

    /**
     * Targets stepped by the runnable while a button is held; each press restarts from the
     * matching real angle, and the release sends the value reached.
     */
    private int targetHeadAngle;
    private int targetFootAngle;
    /**
     * Last angles passed to updateAngleStatus; the next button press copies them into the target
     * it starts stepping from.
     */
    private int realHeadAngle;
    private int realFootAngle;

    /**
     * Compared with the reported angles while isMemorySend is true; once both match, the progress
     * display is hidden.
     */
    private int memoryHeadAngle;
    private int memoryFootAngle;

    // 0: 空闲, 1: 头部升, 2: 头部降, 3: 脚部升, 4: 脚部降
    private int angleStatus;
    private LinearLayout linearLayout;
    private MainActivity mainActivity;
    private RoundProgressBar headProgressBar;
    private RoundProgressBar footProgressBar;
    private ImageView ivBedHead;
    private ImageView ivBedFoot;
    private ImageView wHead;
    private ImageView wFoot;
    private GestureDetector gestureDetector;
    App globalVariables;

    /**
     * While true, updateAngleStatus shows the real angles moving toward the memory angles; it is
     * cleared when they match or when setState and isloopSetting are both 0.
     */
    boolean isMemorySend = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.angle, container, false);
        btnHeadAngleUp = view.findViewById(R.id.btnHeadAngleUp);
        btnHeadAngleDown = view.findViewById(R.id.btnHeadAngleDown);
        btnFootAngleUp = view.findViewById(R.id.btnFootAngleUp);
        btnFootAngleDown = view.findViewById(R.id.btnFootAngleDown);
        textHeadAngle = view.findViewById(R.id.textHeadAngle);
        textFootAngle = view.findViewById(R.id.textFootAngle);
        linearLayout = view.findViewById(R.id.angle);
        ivBedHead = view.findViewById(R.id.ivBedHead);
        ivBedFoot = view.findViewById(R.id.ivBedFoot);
        wHead = view.findViewById(R.id.wHead);
        wFoot = view.findViewById(R.id.wFoot);
        headProgressBar = view.findViewById(R.id.headProgressBar);
        footProgressBar = view.findViewById(R.id.footProgressBar);
        // These maximums equal the runnable's clamps, so a full bar means the stepping limit: 60
        // for the head, 32 for the foot.
        headProgressBar.setMax(60);
        footProgressBar.setMax(32);
        // Progress bars and their companion images stay hidden until a button press or a memory
        // move shows them.
        headProgressBar.setVisibility(View.GONE);
        footProgressBar.setVisibility(View.GONE);
        wHead.setVisibility(View.GONE);
        wFoot.setVisibility(View.GONE);
        //全局变量
        globalVariables = (App) getActivity().getApplication();
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // 给所有Button设置监听器ButtonListener
        ButtonListener listener = new ButtonListener();
        // The four buttons share one listener, which tells them apart by view id.
        Button[] buttons = {btnHeadAngleUp, btnHeadAngleDown, btnFootAngleUp, btnFootAngleDown};
        for (int i = 0; i < buttons.length; i++) {
            buttons[i].setOnTouchListener(listener);
        }
        // mainActivity is assigned here, not in onCreateView; the button listener and doResult
        // both call it, so they depend on this step having run.
        mainActivity = (MainActivity) getActivity();
        gestureDetector = new GestureDetector(onGestureListener);
        // Returning true consumes every event on the layout, ACTION_DOWN included, so the gesture
        // detector gets the full sequence it needs to recognise a fling.
        linearLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                Log.d(TAG, "gestureDetector onTouch");
                gestureDetector.onTouchEvent(event);
                return true;
            }
        });
    }

    /**
     * Turns press and release on each angle button into starting and stopping the stepping
     * runnable. UP and CANCEL both count as release, so a finger that slides off the button still
     * stops the stepping.
     */
    class ButtonListener implements View.OnTouchListener {

        @Override
        public boolean onTouch(View v, MotionEvent event) {

            // A view with id btnMenu navigates to fragment 1 on release, and all of its events are
            // consumed without reaching the angle logic.
            if (v.getId() == R.id.btnMenu) {
                if (event.getAction() == MotionEvent.ACTION_UP || MotionEvent.ACTION_CANCEL == event.getAction()) {
                    mainActivity.goToFragment(1);
                }
                return true;
            }
            boolean isFeedBack = globalVariables.isFeedBack();
            boolean release = event.getAction() == MotionEvent.ACTION_UP || MotionEvent.ACTION_CANCEL == event.getAction();
            // The connection checks below apply only in BLE mode; otherwise every event goes
            // straight to the switch.
            if (globalVariables.isBle()) {
                // While the BLE service is discovering, every event but the release is swallowed,
                // so a release still stops the stepping.
                if (mainActivity.getmBluetoothLeService() != null && mainActivity.getmBluetoothLeService().isDiscovering && !release) {
                    return true;
                }
                // Auto-connect is attempted on ACTION_DOWN only, once per press, and handling then
                // continues to the connection check.
                if (event.getAction() == MotionEvent.ACTION_DOWN && globalVariables.isAutoConnect()) {
                    mainActivity.autoConnectedBluetooth();
                }
                // When not connected and initialised, only events other than UP and CANCEL are
                // blocked with a message. A release falls through so the release branch still
                // stops the repeating runnable.
                if (!(mainActivity.ismConnected() && mainActivity.isInit()) && !release) {
                    mainActivity.showRemoteMessage(R.string.noDevice);
                    return true;
                }
            }

            switch (v.getId()) {
                case R.id.btnHeadAngleUp:
                    if (event.getAction() == MotionEvent.ACTION_UP || MotionEvent.ACTION_CANCEL == event.getAction()) {
                        // On release, the pulse for the target reached is sent together with the
                        // hex string 8000 parsed to 32768 as the second argument. Removing the
                        // callbacks stops the runnable from stepping further.
                        mainActivity.sendPulse(Constants.headPulseAccordingToAngle(targetHeadAngle),Long.parseLong("8000", 16));
                        handler.removeCallbacks(runnable);
                        angleStatus = 0;
                        headProgressBar.setVisibility(View.GONE);
                        wHead.setVisibility(View.GONE);
                    } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        if (isFeedBack) {
                            mainActivity.vibrate();
                        }
                        // Starting from the last reported angle keeps the target from jumping. For
                        // example, realHeadAngle 20 becomes 21 on the immediate first run and
                        // about 26 after one second of holding.
                        targetHeadAngle = realHeadAngle;
                        headProgressBar.setVisibility(View.VISIBLE);
                        wHead.setVisibility(View.VISIBLE);
                        // A delay of 0 makes the first step happen right away, and the runnable
                        // then reposts itself. angleStatus can be set after posting because the
                        // posted run only happens on a later pass of the looper.
                        handler.postDelayed(runnable, 0);
                        angleStatus = 1;
                    }
                    break;
                case R.id.btnHeadAngleDown:
                    if (event.getAction() == MotionEvent.ACTION_UP || MotionEvent.ACTION_CANCEL == event.getAction()) {
                        // Release handling is the same as for head-up; which head button was
                        // released does not change the pulse, only the target value does.
                        mainActivity.sendPulse(Constants.headPulseAccordingToAngle(targetHeadAngle),Long.parseLong("8000", 16));
                        handler.removeCallbacks(runnable);
                        angleStatus = 0;
                        headProgressBar.setVisibility(View.GONE);
                        wHead.setVisibility(View.GONE);
                    } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        if (isFeedBack) {
                            mainActivity.vibrate();
                        }
                        targetHeadAngle = realHeadAngle;
                        headProgressBar.setVisibility(View.VISIBLE);
                        wHead.setVisibility(View.VISIBLE);
                        handler.postDelayed(runnable, 0);
                        // Status 2 makes the runnable decrement, stopping at 0.
                        angleStatus = 2;
                    }
                    break;
                case R.id.btnFootAngleUp:
                    if (event.getAction() == MotionEvent.ACTION_UP || MotionEvent.ACTION_CANCEL == event.getAction()) {
                        // Foot releases swap the argument order: 32768 goes first and the foot
                        // pulse computed from targetFootAngle goes second.
                        mainActivity.sendPulse(Long.parseLong("8000", 16),Constants.footPulseAccordingToAngle(targetFootAngle));
                        handler.removeCallbacks(runnable);
                        angleStatus = 0;
                        footProgressBar.setVisibility(View.GONE);
                        wFoot.setVisibility(View.GONE);
                    } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        if (isFeedBack) {
                            mainActivity.vibrate();
                        }
                        targetFootAngle = realFootAngle;
                        footProgressBar.setVisibility(View.VISIBLE);
                        wFoot.setVisibility(View.VISIBLE);
                        handler.postDelayed(runnable, 0);
                        // Status 3 makes the runnable increment the foot target, up to 32.
                        angleStatus = 3;
                    }
                    break;
                case R.id.btnFootAngleDown:
                    if (event.getAction() == MotionEvent.ACTION_UP || MotionEvent.ACTION_CANCEL == event.getAction()) {
                        mainActivity.sendPulse(Long.parseLong("8000", 16),Constants.footPulseAccordingToAngle(targetFootAngle));
                        handler.removeCallbacks(runnable);
                        angleStatus = 0;
                        footProgressBar.setVisibility(View.GONE);
                        wFoot.setVisibility(View.GONE);
                    } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        if (isFeedBack) {
                            mainActivity.vibrate();
                        }
                        targetFootAngle = realFootAngle;
                        footProgressBar.setVisibility(View.VISIBLE);
                        wFoot.setVisibility(View.VISIBLE);
                        handler.postDelayed(runnable, 0);
                        // Status 4 makes the runnable decrement the foot target, down to 0.
                        angleStatus = 4;
                    }
                    break;
            }

            return true;
        }
    }

    /**
     * Both fling directions lead to fragment 0; the action code only changes the log message.
     */
    public void doResult(int action) {
        switch (action) {
            case RIGHT:
                Log.d(TAG, "RIGHT");
                mainActivity.goToFragment(0);
                break;
            case LEFT:
                Log.d(TAG, "LEFT");
                mainActivity.goToFragment(0);
                break;
            default:
                break;
        }
    }

    /**
     * Only the horizontal distance between the down and up events is used; velocity and vertical
     * motion are ignored, and a distance of exactly 0 does nothing.
     */
    private GestureDetector.OnGestureListener onGestureListener = new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onFling(MotionEvent downEvent, MotionEvent upEvent,
                               float velocityX, float velocityY) {
            float distance = upEvent.getX() - downEvent.getX();
            if (distance > 0) {
                doResult(RIGHT);
            } else if (distance < 0) {
                doResult(LEFT);
            }
            return true;
        }
    };

    /**
     * Bound to the looper of the thread that constructs the fragment; the stepping runnable runs
     * on that thread.
     */
    private final Handler handler = new Handler();
    // 按住按钮时每200ms调整一次目标角度
    private Runnable runnable = new Runnable() {
        public void run() {

            // Each run moves the active target by one degree and redraws its bar and label. At a
            // limit the value stays put, but the runnable keeps rescheduling itself; status 0
            // changes nothing but still reposts.
            switch (angleStatus) {
                case 1:
                    if (60 > targetHeadAngle) {
                        targetHeadAngle++;
                        headProgressBar.setProgress(targetHeadAngle);
                        headProgressBar.setText(targetHeadAngle);
                    }
                    break;
                case 2:
                    if (targetHeadAngle > 0) {
                        targetHeadAngle--;
                        headProgressBar.setProgress(targetHeadAngle);
                        headProgressBar.setText(targetHeadAngle);
                    }
                    break;
                case 3:
                    if (32 > targetFootAngle) {
                        targetFootAngle++;
                        footProgressBar.setProgress(targetFootAngle);
                        footProgressBar.setText(targetFootAngle);
                    }
                    break;
                case 4:
                    if (targetFootAngle > 0) {
                        targetFootAngle--;
                        footProgressBar.setProgress(targetFootAngle);
                        footProgressBar.setText(targetFootAngle);
                    }
                    break;
            }
            // Reposting unconditionally is what makes a held button repeat; removeCallbacks on
            // release is the only place that stops it.
            handler.postDelayed(this, 200);
        }
    };


    // 获取角度状态修改后的页面数据
    public void updateAngleStatus(int realHeadAngle, int realFootAngle, int setState, int isloopSetting) {

        this.realHeadAngle = realHeadAngle;
        this.realFootAngle = realFootAngle;
        // 当前头部和脚部角度
        textHeadAngle.setText(realHeadAngle + "°");
        textFootAngle.setText(realFootAngle + "°");
        //头部真实角度
        if (0 <= this.realHeadAngle && 5 > this.realHeadAngle) {
            ivBedHead.setImageResource(R.drawable.iv_bed_head0);
        } else if (5 <= this.realHeadAngle && 10 > this.realHeadAngle) {
            ivBedHead.setImageResource(R.drawable.iv_bed_head1);
        } else if (10 <= this.realHeadAngle && 15 > this.realHeadAngle) {
            ivBedHead.setImageResource(R.drawable.iv_bed_head2);
        } else if (15 <= this.realHeadAngle && 20 > this.realHeadAngle) {
            ivBedHead.setImageResource(R.drawable.iv_bed_head3);
        } else if (20 <= this.realHeadAngle && 25 > this.realHeadAngle) {
            ivBedHead.setImageResource(R.drawable.iv_bed_head4);
        } else if (25 <= this.realHeadAngle && 30 > this.realHeadAngle) {
            ivBedHead.setImageResource(R.drawable.iv_bed_head5);
        } else if (30 <= this.realHeadAngle && 35 > this.realHeadAngle) {
            ivBedHead.setImageResource(R.drawable.iv_bed_head6);
        } else if (35 <= this.realHeadAngle && 40 > this.realHeadAngle) {
            ivBedHead.setImageResource(R.drawable.iv_bed_head7);
        } else if (40 <= this.realHeadAngle && 45 > this.realHeadAngle) {
            ivBedHead.setImageResource(R.drawable.iv_bed_head8);
        } else if (45 <= this.realHeadAngle && 50 > this.realHeadAngle) {
            ivBedHead.setImageResource(R.drawable.iv_bed_head9);
        } else if (50 <= this.realHeadAngle && 55 > this.realHeadAngle) {
            ivBedHead.setImageResource(R.drawable.iv_bed_head10);
        } else if (55 <= this.realHeadAngle && 60 > this.realHeadAngle) {
            ivBedHead.setImageResource(R.drawable.iv_bed_head11);
        } else if (60 == this.realHeadAngle) {
            ivBedHead.setImageResource(R.drawable.iv_bed_head12);
        }
        //脚部真实角度
        if (0 <= this.realFootAngle && 5 > this.realFootAngle) {
            ivBedFoot.setImageResource(R.drawable.iv_bed_foot0);
        } else if (5 <= this.realFootAngle && 10 > this.realFootAngle) {
            ivBedFoot.setImageResource(R.drawable.iv_bed_foot1);
        } else if (10 <= this.realFootAngle && 15 > this.realFootAngle) {
            ivBedFoot.setImageResource(R.drawable.iv_bed_foot2);
        } else if (15 <= this.realFootAngle && 20 > this.realFootAngle) {
            ivBedFoot.setImageResource(R.drawable.iv_bed_foot3);
        } else if (20 <= this.realFootAngle && 25 > this.realFootAngle) {
            ivBedFoot.setImageResource(R.drawable.iv_bed_foot4);
        } else if (25 <= this.realFootAngle && 30 > this.realFootAngle) {
            ivBedFoot.setImageResource(R.drawable.iv_bed_foot5);
        } else if (30 <= this.realFootAngle && 35 > this.realFootAngle) {
            ivBedFoot.setImageResource(R.drawable.iv_bed_foot6);
        } else if (35 <= this.realFootAngle && 40 > this.realFootAngle) {
            ivBedFoot.setImageResource(R.drawable.iv_bed_foot7);
        } else if (40 <= this.realFootAngle && 45 > this.realFootAngle) {
            ivBedFoot.setImageResource(R.drawable.iv_bed_foot8);
        } else if (45 == this.realFootAngle) {
            ivBedFoot.setImageResource(R.drawable.iv_bed_foot9);
        }

        // 是否显示进度条
        if (memoryHeadAngle == this.realHeadAngle && memoryFootAngle == this.realFootAngle && isMemorySend) {
            isMemorySend = false;
            headProgressBar.setVisibility(View.GONE);
            footProgressBar.setVisibility(View.GONE);
            wHead.setVisibility(View.GONE);
            wFoot.setVisibility(View.GONE);
        }

        if (isMemorySend) {
            // Each bar's progress follows the real angle while its label shows the memory target,
            // so both the destination and how far along the move is are visible.
            headProgressBar.setProgress(this.realHeadAngle);
            headProgressBar.setText(memoryHeadAngle);
            footProgressBar.setProgress(this.realFootAngle);
            footProgressBar.setText(memoryFootAngle);
            // Both flags at 0 also end the display, even when the memory angles were not reached.
            if (0 == setState && 0 == isloopSetting) {
                isMemorySend = false;
                headProgressBar.setVisibility(View.GONE);
                footProgressBar.setVisibility(View.GONE);
                wHead.setVisibility(View.GONE);
                wFoot.setVisibility(View.GONE);
            } else {
                headProgressBar.setVisibility(View.VISIBLE);
                footProgressBar.setVisibility(View.VISIBLE);
                wHead.setVisibility(View.VISIBLE);
                wFoot.setVisibility(View.VISIBLE);
            }
        }

    }

}
