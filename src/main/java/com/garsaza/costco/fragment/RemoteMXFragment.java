/*
 * Shows a bed remote whose buttons turn touch gestures into numeric codes passed to the hosting
 * MainActivity, and shows which of three timer images is lit. onCreateView inflates the layout and
 * caches the views and the App object. onActivityCreated then gives one shared ButtonListener to
 * twelve buttons and four image views and stores the activity, so both must run before a touch can
 * be handled. The listener first checks the connection state held by App and MainActivity, then
 * picks a behaviour by view id: hold keys set a continuous code on press and clear it through
 * buttonUp on release, while some keys send one message on release. updateTimerStatus takes a
 * status byte and only changes the three timer images.
 */
package com.garsaza.costco.fragment;

import android.os.Bundle;
import android.util.Log;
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

public class RemoteMXFragment extends Fragment {
    public final static String TAG = "RemoteMXFragment";

    /**
     * Set in onCreateView; the listener reads the feedback, BLE and auto-connect flags from it on
     * every touch event.
     */
    App globalVariables;
    /**
     * Set in onActivityCreated; every connection check, vibration and code the listener sends goes
     * through this reference.
     */
    private MainActivity mainActivity;

    /**
     * These three images get no touch listener; only updateTimerStatus changes them.
     */
    private ImageView ivTimer10,ivTimer20,ivTimer30;
    private ImageView btnLight,btnZg,btnFlat,btnM;
    private Button btnHeadUp,btnHeadDown,btnFootUp,btnFootDown;
    private Button btnMasHeadAdd,btnMasFootAdd,btnMasTimer,btnMasHeadSub,btnMasFootSub;
    private Button btnHeadTiltUp,btnHeadTiltDown;
    private Button btnAntiSnore;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.remote_sbi_new, container, false);
        ivTimer10 = view.findViewById(R.id.iv_massage_time_10);
        ivTimer20 = view.findViewById(R.id.iv_massage_time_20);
        ivTimer30 = view.findViewById(R.id.iv_massage_time_30);
        btnLight = view.findViewById(R.id.btn_light);
        btnHeadUp = view.findViewById(R.id.btn_head_up);
        btnHeadDown = view.findViewById(R.id.btn_head_down);
        btnFootUp = view.findViewById(R.id.btn_foot_up);
        btnFootDown = view.findViewById(R.id.btn_foot_down);
        btnZg = view.findViewById(R.id.btn_zerog);
        btnFlat = view.findViewById(R.id.btn_flat);
        btnMasHeadAdd = view.findViewById(R.id.btn_massage_head);
        btnMasTimer = view.findViewById(R.id.btn_massage_timer);
        btnMasFootAdd = view.findViewById(R.id.btn_massage_foot);
        btnMasHeadSub = view.findViewById(R.id.btn_massage_head_down);
        btnMasFootSub = view.findViewById(R.id.btn_massage_foot_down);
        btnAntiSnore = view.findViewById(R.id.btn_anti_snore);
        btnHeadTiltUp = view.findViewById(R.id.btn_head_tilt_up);
        btnHeadTiltDown = view.findViewById(R.id.btn_head_tilt_down);
        btnM = view.findViewById(R.id.btn_memory1);


        // The cast needs the application object to be an App, or it throws ClassCastException.
        globalVariables = (App)getActivity().getApplication();
        return view;
    }
    /**
     * Runs after onCreateView, so the view fields placed in the arrays below are already set; if
     * the layout lacks one of the ids, findViewById returns null and setOnTouchListener throws
     * here.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The listener keeps no fields of its own, so one instance serves every view and tells
        // them apart by view id.
        ButtonListener btnContinueListener = new ButtonListener();
        // Only views listed in these two arrays react to touch; a view found in onCreateView but
        // left out of both never reaches the listener.
        Button[] btnContinueArr = {btnHeadUp,btnHeadDown,btnFootDown,btnFootUp,btnMasHeadAdd,btnMasFootAdd,btnMasTimer,btnAntiSnore,btnHeadTiltUp,btnHeadTiltDown,btnMasHeadSub,btnMasFootSub
        };
        ImageView[] imgbtn= {btnZg,btnFlat,btnLight,btnM
        };
        // A touch listener is used instead of a click listener so that press, release and cancel
        // each reach the handler separately.
        for(Button btncontinue:btnContinueArr){
            btncontinue.setOnTouchListener(btnContinueListener);
        }

        for(ImageView iv:imgbtn){
            iv.setOnTouchListener(btnContinueListener);
        }

        //自定义功能函数对应的activity
        mainActivity = (MainActivity) getActivity();
    }




    class ButtonListener implements View.OnTouchListener {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            // Read once per event and used only to decide whether a press vibrates.
            boolean feedback = globalVariables.isFeedBack();
            // True for ACTION_UP and ACTION_CANCEL; ACTION_MOVE and every other action give false.
            boolean release = motionEvent.getAction() == MotionEvent.ACTION_UP || MotionEvent.ACTION_CANCEL == motionEvent.getAction();
            //如果连接设备为异常检查
                if (globalVariables.isBle()) {
                    // While BLE discovery runs, every event but a release is consumed and nothing
                    // is sent, so a key pressed before discovery started is still released.
                    if (mainActivity.getmBluetoothLeService()!=null && mainActivity.getmBluetoothLeService().isDiscovering && !release) {
                        return true;
                    } else {
                        // Only a press with auto-connect turned on starts a connection attempt;
                        // moves and releases never do.
                        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN && globalVariables.isAutoConnect()) {
                            mainActivity.autoConnectedBluetooth();
                        }
                        // ACTION_UP and cancel are let through even when disconnected, so the switch
                        // below can still call buttonUp and clear a held code. Every other action
                        // shows the message and stops here.
                        if ((!mainActivity.ismConnected() || !mainActivity.isInit()) && !release) {
                            mainActivity.showRemoteMessage(R.string.noDevice);
                            return true;
                        }
                    }
               } else {
                    // Same press-only auto-connect attempt as in the BLE path, made before the
                    // connection check below.
                    if(motionEvent.getAction() == MotionEvent.ACTION_DOWN && globalVariables.isAutoConnect()){
                        mainActivity.autoConnectedBluetooth();
                    }
                    // This path has no ACTION_UP exemption. While disconnected, every action,
                    // release included, stops here; a release only clears a held code.
                    if(!mainActivity.getBtConnect()){
                        // Even after buttonUp runs on a release, the no-device message below is
                        // still shown and the switch is skipped.
                        if(release){
                            mainActivity.buttonUp();
                        }
                        mainActivity.showRemoteMessage(R.string.noDevice);
                        return true;
                    }
                }

            // Picks the behaviour by view id; an id with no case does nothing, but the event is
            // still consumed by the return at the end.
            switch (view.getId()){
                case R.id.btn_head_up:{
                    // A release and a cancelled gesture both end the held command, so dropping
                    // either would leave the code running after the finger is gone. Pressing
                    // starts the code; it stays set until buttonUp.
                    if(motionEvent.getAction() == MotionEvent.ACTION_UP || MotionEvent.ACTION_CANCEL == motionEvent.getAction()) {
                        mainActivity.buttonUp();
                    }else if(motionEvent.getAction() == MotionEvent.ACTION_DOWN){
                        if(feedback){mainActivity.vibrate();}
                        // The string is parsed as hexadecimal, so "00000001" gives 1; the other
                        // hold keys give 2, 4, 8, 16 and 32, and every code in this switch is a
                        // distinct single bit.
                        mainActivity.setContinueKeyCode(Long.parseLong("00000001", 16));
                    }
                }break;
                case R.id.btn_head_down:{
                    if(motionEvent.getAction()==MotionEvent.ACTION_UP || MotionEvent.ACTION_CANCEL == motionEvent.getAction()){
                        mainActivity.buttonUp();
                    }else if(motionEvent.getAction() == MotionEvent.ACTION_DOWN){
                        if(feedback){mainActivity.vibrate();}
                        // ACTION_MOVE matches neither branch, so the held code stays unchanged
                        // while the finger slides on the button.
                        mainActivity.setContinueKeyCode(Long.parseLong("00000002", 16));
                    }
                }break;
                case R.id.btn_head_tilt_up:{
                    if(motionEvent.getAction()==MotionEvent.ACTION_UP || MotionEvent.ACTION_CANCEL == motionEvent.getAction()){
                        mainActivity.buttonUp();
                    }else if(motionEvent.getAction() == MotionEvent.ACTION_DOWN){
                        if(feedback){mainActivity.vibrate();}
                        // Hexadecimal "00000010" gives 16, not 10; head tilt down's "00000020"
                        // gives 32.
                        mainActivity.setContinueKeyCode(Long.parseLong("00000010", 16));
                    }
                }break;
                case R.id.btn_head_tilt_down:{
                    if(motionEvent.getAction()==MotionEvent.ACTION_UP || MotionEvent.ACTION_CANCEL == motionEvent.getAction()){
                        mainActivity.buttonUp();
                    }else if(motionEvent.getAction() == MotionEvent.ACTION_DOWN){
                        if(feedback){mainActivity.vibrate();}
                        mainActivity.setContinueKeyCode(Long.parseLong("00000020", 16));
                    }
                }break;
                case R.id.btn_foot_up:{
                    if(motionEvent.getAction()==MotionEvent.ACTION_UP || MotionEvent.ACTION_CANCEL == motionEvent.getAction()){
                        mainActivity.buttonUp();
                    }else if(motionEvent.getAction() == MotionEvent.ACTION_DOWN){
                        if(feedback){mainActivity.vibrate();}
                        mainActivity.setContinueKeyCode(Long.parseLong("00000004", 16));
                    }
                }break;
                case R.id.btn_foot_down:{
                    if(motionEvent.getAction()==MotionEvent.ACTION_UP || MotionEvent.ACTION_CANCEL == motionEvent.getAction()){
                        mainActivity.buttonUp();
                    }else if(motionEvent.getAction() == MotionEvent.ACTION_DOWN){
                        if(feedback){mainActivity.vibrate();}
                        // Foot up sends 4 and foot down 8, the two bits after the head keys' 1 and
                        // 2.
                        mainActivity.setContinueKeyCode(Long.parseLong("00000008", 16));
                    }
                }break;
                case R.id.btn_anti_snore:{
                    if(motionEvent.getAction() == MotionEvent.ACTION_UP || MotionEvent.ACTION_CANCEL == motionEvent.getAction()) {
                        mainActivity.buttonUp();
                    }else if(motionEvent.getAction() == MotionEvent.ACTION_DOWN){
                        if(feedback){mainActivity.vibrate();}
                        // Hexadecimal "00008000" gives 32768.
                        mainActivity.setContinueKeyCode(Long.parseLong("00008000", 16));
                    }
                }
                break;
                // In BLE mode, flat, zero-g, the timer and the massage keys send one message on
                // release and nothing on press or cancel. In the other mode they behave like the
                // hold keys above.
                case  R.id.btn_flat:{

                    // Logs a divider line at error level on every event for this button, moves
                    // included.
                    Log.e(TAG, " ----------------------------------- " );

                    if(motionEvent.getAction() == MotionEvent.ACTION_UP || MotionEvent.ACTION_CANCEL == motionEvent.getAction()){
                        // The outer test admits cancel, so cancel has to be excluded here by hand;
                        // in BLE mode a cancel then matches neither branch and sends nothing.
                        if(globalVariables.isBle() && MotionEvent.ACTION_CANCEL != motionEvent.getAction()){
                            // Hexadecimal "08000000" gives 134217728, the largest code in this
                            // switch.
                            mainActivity.sendSingleMessage(Long.parseLong("08000000", 16));
                        }else if(!globalVariables.isBle()){
                            mainActivity.buttonUp();
                        }
                    }else if(motionEvent.getAction() == MotionEvent.ACTION_DOWN){
                        if(feedback){
                            mainActivity.vibrate();
                        }
                        // In BLE mode the press only vibrates; the code goes out on release.
                        if(!globalVariables.isBle()){
                            mainActivity.setContinueKeyCode(Long.parseLong("08000000", 16));
                        }
                    }
                }break;
                case R.id.btn_zerog:{
                    if(motionEvent.getAction() == MotionEvent.ACTION_UP || MotionEvent.ACTION_CANCEL == motionEvent.getAction()){
                        if(globalVariables.isBle() && MotionEvent.ACTION_CANCEL != motionEvent.getAction()){
                            // Hexadecimal "00001000" gives 4096.
                            mainActivity.sendSingleMessage(Long.parseLong("00001000", 16));
                        }else if(!globalVariables.isBle()){
                            mainActivity.buttonUp();
                        }
                    }else if(motionEvent.getAction() == MotionEvent.ACTION_DOWN){
                        if(feedback){
                            mainActivity.vibrate();
                        }
                        if(!globalVariables.isBle()){
                            mainActivity.setContinueKeyCode(Long.parseLong("00001000", 16));
                        }
                    }
                }break;
                // Light sends its code on release in both modes, not on cancel. The press only
                // vibrates.
                case R.id.btn_light: {
                    // Only ACTION_UP is tested, so a cancelled press on light sends nothing in
                    // either mode; hexadecimal "00004000" gives 16384.
                    if(motionEvent.getAction() == MotionEvent.ACTION_UP){
                        mainActivity.sendSingleMessage(Long.parseLong("00004000", 16));
                    }else if(motionEvent.getAction() == MotionEvent.ACTION_DOWN){
                        if(feedback){mainActivity.vibrate();}
                    }

                }break;

                case R.id.btn_massage_timer:{
                    if(motionEvent.getAction() == MotionEvent.ACTION_UP || MotionEvent.ACTION_CANCEL == motionEvent.getAction()){
                        if(globalVariables.isBle() && MotionEvent.ACTION_CANCEL != motionEvent.getAction()){
                            // Hexadecimal "00000200" gives 512. The code is followed by a 0
                            // message after the calling thread sleeps 300 ms; onTouch runs on the
                            // main thread, so that thread is held for the whole pause.
                            mainActivity.sendSingleMessage(Long.parseLong("00000200", 16));
                            try {
                                Thread.currentThread().sleep(300);
                                mainActivity.sendSingleMessage(0L);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }else if(!globalVariables.isBle()){
                            mainActivity.buttonUp();
                        }
                    }else if(motionEvent.getAction() == MotionEvent.ACTION_DOWN){
                        if(feedback){
                            mainActivity.vibrate();
                        }
                        if(!globalVariables.isBle()){
                            mainActivity.setContinueKeyCode(Long.parseLong("00000200", 16));
                        }
                    }
                }break;
                case R.id.btn_massage_head:{
                    if(motionEvent.getAction()==MotionEvent.ACTION_UP || MotionEvent.ACTION_CANCEL == motionEvent.getAction()){

                        if(globalVariables.isBle() && MotionEvent.ACTION_CANCEL != motionEvent.getAction()){
                            // Same send, pause and 0 sequence as the timer key, with hexadecimal
                            // "00000800", which gives 2048.
                            mainActivity.sendSingleMessage(Long.parseLong("00000800", 16));
                            try {
                                Thread.currentThread().sleep(300);
                                mainActivity.sendSingleMessage(0L);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }else if(!globalVariables.isBle()){
                            mainActivity.buttonUp();
                        }
                    }else if(motionEvent.getAction() == MotionEvent.ACTION_DOWN){
                        if(feedback){mainActivity.vibrate();}
                        if(!globalVariables.isBle()){
                            mainActivity.setContinueKeyCode(Long.parseLong("00000800", 16));
                        }
                    }
                }break;

                case R.id.btn_massage_foot:{
                    if(motionEvent.getAction()==MotionEvent.ACTION_UP || MotionEvent.ACTION_CANCEL == motionEvent.getAction()){

                        if(globalVariables.isBle() && MotionEvent.ACTION_CANCEL != motionEvent.getAction()){
                            // Same sequence again, with hexadecimal "00000400", which gives 1024.
                            mainActivity.sendSingleMessage(Long.parseLong("00000400", 16));
                            try {
                                Thread.currentThread().sleep(300);
                                mainActivity.sendSingleMessage(0L);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }else if(!globalVariables.isBle()){
                            mainActivity.buttonUp();
                        }
                    }else if(motionEvent.getAction() == MotionEvent.ACTION_DOWN){
                        if(feedback){mainActivity.vibrate();}
                        if(!globalVariables.isBle()){
                            mainActivity.setContinueKeyCode(Long.parseLong("00000400", 16));
                        }
                    }
                }break;

                // Unlike flat and zero-g, memory acts as a hold key in both modes, with no BLE
                // single-message branch.
                case R.id.btn_memory1:{
                    if(motionEvent.getAction() == MotionEvent.ACTION_UP || MotionEvent.ACTION_CANCEL == motionEvent.getAction()){
                        mainActivity.buttonUp();
                    }else if(motionEvent.getAction() == MotionEvent.ACTION_DOWN){
                        if(feedback){mainActivity.vibrate();}
                        // Hexadecimal "00010000" gives 65536.
                        mainActivity.setContinueKeyCode(Long.parseLong("00010000", 16));
                    }
                }break;
            }

            // Consuming every event, including the ACTION_DOWN, keeps this view receiving the rest
            // of the gesture, so the release or cancel that clears a held code still arrives here.
            return true;
        }
    }


    /**
     * Needs onCreateView to have run first, because the three image fields are null before it.
     * Status 1, 2 or 3 lights only the matching image and dims the other two; for example 2 lights
     * the 20 image alone. Status -1 dims all three, and any other value leaves the images as they
     * were.
     */
    public void updateTimerStatus(byte timerStatus){
        // Logs each status byte at error level before it is applied.
        Log.e(TAG, timerStatus+" " );
        switch (timerStatus){
            case 1:{
                ivTimer10.setImageResource(R.drawable.image_on_10);
                ivTimer20.setImageResource(R.drawable.image_off_20);
                ivTimer30.setImageResource(R.drawable.image_off_30);
            }break;
            case 2:{
                ivTimer10.setImageResource(R.drawable.image_off_10);
                ivTimer20.setImageResource(R.drawable.image_on_20);
                ivTimer30.setImageResource(R.drawable.image_off_30);
            }break;
            case 3:{
                ivTimer10.setImageResource(R.drawable.image_off_10);
                ivTimer20.setImageResource(R.drawable.image_off_20);
                ivTimer30.setImageResource(R.drawable.image_on_30);
            }break;
            // The comparison works on the signed byte, so a byte of 0xFF reaches this case as -1.
            case -1:{
                ivTimer10.setImageResource(R.drawable.image_off_10);
                ivTimer20.setImageResource(R.drawable.image_off_20);
                ivTimer30.setImageResource(R.drawable.image_off_30);
            }
        }
    }


}
