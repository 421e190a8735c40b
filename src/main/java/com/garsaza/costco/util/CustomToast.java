/*
 * Shows messages through one shared Toast that is reused, so a new call replaces the text instead
 * of stacking toasts. A Handler created on the thread that loaded the class cancels the toast
 * after duration milliseconds.
 */
package com.garsaza.costco.util;

import android.content.Context;
import android.os.Handler;
import android.widget.Toast;

public class CustomToast {
    private static Toast mToast;
    private static Handler mHandler = new Handler();
    private static Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            mToast.cancel();
        }
    };
    public static void showToast(Context context, String tip,int duration){
        // Drops any earlier pending hide, so only the latest call's timer can cancel the toast.
        mHandler.removeCallbacks(hideRunnable);
        if(mToast != null){
            mToast.setText(tip);
        }else {
            mToast = Toast.makeText(context, tip, Toast.LENGTH_SHORT);
        }
        mHandler.postDelayed(hideRunnable,duration);
        // The toast itself would hide after its own length, so a longer duration takes the long one.
        mToast.setDuration(duration > 2000 ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
        mToast.show();
    }
    public static void showToast(Context context, int id,int duration){
        showToast(context,context.getResources().getString(id),duration);
    }
}
