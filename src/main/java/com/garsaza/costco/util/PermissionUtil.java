package com.garsaza.costco.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;

public class PermissionUtil {
    /**
     * 检查某个权限是否被授予
     * @param permission 需要检查的权限（如：Manifest.permission.ACCESS_COARSE_LOCATION）true 表示已经授予了该权限，false 表示权限尚未获取
     */
    public boolean checkSelfPermission(Context context,String permission) {
        // Below API 23, permissions are granted at install, so the result here is always true.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return true;
        return context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * 检查应用权限
     * @param permissions 需要检查的权限
     * @return List<String> 返回的表示尚未获取的权限
     */
    public List<String> checkSelfPermissions(Context context,String[] permissions) {
        // Returns only the missing permissions. The list is empty when all are granted, so callers
        // can skip the request.
        List<String> list = new ArrayList<>();
        for (String permission : permissions) {
            if (!checkSelfPermission(context,permission)) {
                list.add(permission);
            }
        }
        return list;
    }

    /**
     * 动态申请权限
     * @param requestCode 请求码（自定义）
     */
    public void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        // Activity.requestPermissions exists only from API 23.
        activity.requestPermissions(permissions, requestCode);
    }

    /**
     * 回调处理：重新申请被拒绝的权限
     */
    public void onRequestPermissionsResult(Activity activity,String[] permissions,int[] grantResults,int requestCode) {
        // permissions and grantResults are parallel arrays. If grantResults is empty because the
        // request was interrupted, nothing is requested again. A permission that the system may
        // no longer ask for (never ask again) is not requested again either.
        List<String> list = new ArrayList<>();
        for (int i = 0; i < grantResults.length; i++) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED && activity.shouldShowRequestPermissionRationale(permissions[i])) {
                list.add(permissions[i]);
            }
        }
        if (list.size() > 0) {
            // Uses the same requestCode again, so the answer comes back to the same handler.
            requestPermissions(activity,list.toArray(new String[list.size()]), requestCode);
        }
    }
}
