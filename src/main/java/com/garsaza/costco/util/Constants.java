/*
 * Gathers fixed keys, codes, class names and device UUIDs, plus static helpers. The helpers check
 * which activity is on top, unpack a byte into bits, join bytes into an int, and convert between
 * an angle step and a pulse count. The head and foot conversions each use one ascending pulse
 * table indexed by angle. The forward methods read an entry directly, while the reverse methods
 * fold the raw value and then binary search for the nearest entry. No member holds state between
 * calls.
 */
package com.garsaza.costco.util;

import android.Manifest;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.util.Log;

import java.util.List;

public class Constants {

    public static final String CONFIG_FILE_NAME = "sbi_ana_config";
    public static final String LAST_CONNECTED_DEVICE = "last_connected_device";
    public static final String LAST_CONNECTED_ADDRESS = "last_connected_address";
    public static final String LAST_CONNECTED_NAME = "last_connected_name";
    public static final String LAST_CONNECTED_MAC = "last_connected_mac";
    public static final String SELECT_BED = "select_bed";
    public static final String CUR_CITY_ID = "cur_city_id";
    public static final String CUR_CITY_NAME = "cur_city_name";
    public static final String CUR_KEY = "cur_key";
    public static final String CUR_DURATION = "cur_duration";
    public static final String CUR_VOLUME = "cur_volume";
    public static final String CUR_ALARM_ID = "cur_alarm_id";
    public static final String LAYOUT_SELECTION = "layoutSelection";
    public static final String LAYOUT_SLEEP = "sleep";
    public static final String LAYOUT_WEATHER = "weather";
    public static final String LAYOUT_ANGLE = "angle";
    public static final String LAYOUT_SETTINGS = "settings";
    public static final String LAYOUT_ALARM = "alarm";
    public static final String LAYOUT_ALARM_SETTINGS = "alarmsettings";
    public static final String LAYOUT_REMOTE = "remote";
    public static final String LAYOUT_WEATHER_SETTINGS = "weathersettings";
    public static final String IS_FEED_BACK = "isFeedBack";
    public static final String IS_AUTO_CONNECT = "isAutoConnect";
    public static final String IS_BLE = "isBle";
    public static final String IS_FAHRENHEIT = "isFahrenheit";
    public static final String PREFERENCES = "AlarmClock";

    public static final String REMOTE_STYLE = "remoteStyle";
    public static final String REMOTE_H = "H";
    public static final String REMOTE_M = "M1";
    public static final String REMOTE_M2 = "M2";
    public static final String REMOTE_M3 = "M3";
    public static final String REMOTE_MX = "MX";

    public static final int RESULT_CONNECT_BLE = 11;
    public static final int RESULT_CONNECT_DEVICE = 12;

    public static final String EXTRAS_DEVICE_NAME = "DEVICE_NAME";
    public static final String EXTRAS_DEVICE_ADDRESS = "DEVICE_ADDRESS";

    public static final String SEARCH_ACTIVITY = "com.garsaza.costco.activity.BluetoothSearchActivity";

    public static final String MAIN_ACTIVITY = "com.garsaza.costco.activity.MainActivity";

    /**
     * Two UUID sets in standard 128-bit text form. The first set has only read and send
     * characteristics; the second also has a service UUID.
     */
    public static final String UUID_READ_CHARACTERISTIC = "0000ffe4-0000-1000-8000-00805f9b34fb";
    public static final String UUID_SEND_CHARACTERISTIC = "0000ffe9-0000-1000-8000-00805f9b34fb";

    public static final String UUID_SERVICE_CHARACTERISTIC2 = "6e400001-b5a3-f393-e0a9-e50e24dcca9e";
    public static final String UUID_READ_CHARACTERISTIC2 = "6e400003-b5a3-f393-e0a9-e50e24dcca9e";
    public static final String UUID_SEND_CHARACTERISTIC2 = "6e400002-b5a3-f393-e0a9-e50e24dcca9e";

    /** 位置权限 */
    public static final String[] PERMISSIONS_LOCATION = {Manifest.permission.ACCESS_COARSE_LOCATION,Manifest.permission.ACCESS_FINE_LOCATION};

    /**蓝牙权限*/
    public static final String[] PERMISSIONS_BLUETOOTH = {
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.BLUETOOTH,
            Manifest.permission.BLUETOOTH_ADMIN,
            Manifest.permission.BLUETOOTH_SCAN,
            Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.BLUETOOTH_ADVERTISE
    };
    /**
     * Asks ActivityManager for at most one running task and checks whether its top activity's full
     * class name equals className, logging each name it sees. An empty task list returns false.
     */
    public static boolean isTopActivity(Context context, String className) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> runningTaskList = manager.getRunningTasks(1);
        for (ActivityManager.RunningTaskInfo taskInfo : runningTaskList) {
            ComponentName topActivity = taskInfo.topActivity;
            Log.d("Constants",topActivity.getClassName());
            if (topActivity.getClassName().equals(className)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Expands a byte into eight 0 or 1 entries, most significant bit first, filling the array from
     * the end while shifting right. Only the low bit is read at each step, so a negative byte
     * still gives its own bits: 0x05 gives 0,0,0,0,0,1,0,1 and 0x85 gives 1,0,0,0,0,1,0,1.
     */
    public static byte[] getBooleanArray(byte b) {
        byte[] array = new byte[8];
        for (int i = array.length - 1; i >= 0; i--) {
            array[i] = (byte)(b & 1);
            b = (byte)(b >> 1);
        }
        return array;
    }

    /**
     * Reads a 61-entry ascending table, so angle must be 0 to 60 or the array access throws. Angle
     * 10 returns 3402 and angle 60 returns 20413. Keep this table identical to the one in
     * headAngleAccordingToPulse so the two stay inverse.
     */
    public static int headPulseAccordingToAngle(int angle) {
        int[] headPulse = {0, 327,577,855,1148,1676,2083,2401,2711,3020,
                3402,3679,4019,4529,4864,5262,5633,6024,6453,6826,
                7239,7611,8015,8423,8862,9240,9632,10029,10404,10840,
                11245,11640,11976,12351,12752,13106,13511,13819,14169,14518,
                14901,15217,15556,15856,16177,16530,16788,17118,17389,17700,
                18000,18268,18481,18767,19035,19260,19487,19757,19970,20164,20413};
        return headPulse[angle];
    }

    /**
     * The same lookup over a 33-entry foot table, so angle runs from 0 to 32. Angle 5 returns
     * 1372. Keep it matched with footAngleAccordingToPulse.
     */
    public static int footPulseAccordingToAngle(int angle) {
        int[] footPulse = {0,570,784,968,1150,1372,1653,1837,2062,2283,2494,2755,3015,3290,3578,
                3819,4039,4261,4544,4895,5170,5461,5723,6020,6334,6631,6922,7243,7546,7810,8174,8546,8718};
        return footPulse[angle];
    }

    /**
     * Joins up to four bytes, masking each with 0xff so negative bytes add no sign bits. With asc
     * true, arr[0] is least significant; otherwise it is most significant. For example,
     * {0x01,0x02} gives 513 or 258. An empty array gives 0, and four bytes with the top bit set
     * give a negative int.
     */
    public static final int getInt(byte[] arr, boolean asc) {
        if (arr == null)
            throw new IllegalArgumentException("byte array is null!");
        if (arr.length > 4)
            throw new IllegalArgumentException("byte array size > 4 !");
        int re = 0;
        if (asc) {
            for (int i = arr.length - 1; i >= 0; i--) {
                re = (re << 8) | (arr[i] & 0xff);
            }
        } else {
            for (int i = 0; i < arr.length; i++) {
                re = (re << 8) | (arr[i] & 0xff);
            }
        }
        return re;
    }

    public static int headAngleAccordingToPulse(int pulse) {
        int[] headPulse = {0, 327,577,855,1148,1676,2083,2401,2711,3020,
                3402,3679,4019,4529,4864,5262,5633,6024,6453,6826,
                7239,7611,8015,8423,8862,9240,9632,10029,10404,10840,
                11245,11640,11976,12351,12752,13106,13511,13819,14169,14518,
                14901,15217,15556,15856,16177,16530,16788,17118,17389,17700,
                18000,18268,18481,18767,19035,19260,19487,19757,19970,20164,20413};
        // Values of 32768 or more are folded as 65535 minus the value, so 65000 becomes 535 and
        // 65535 becomes 0.
        if (pulse >= 32768) {
            pulse = 65535 - pulse;
        }

        // Anything above the last entry clamps to 60. This also guarantees that whenever
        // headPulse[index] is below pulse, index is under 60, so index + 1 stays in range.
        if (pulse > headPulse[60]) return 60;

        int index = 0;
        int beg = 0;
        int end = 60;
        // Binary search for the nearest entry: when pulse falls between two neighbours, the
        // integer midpoint decides, and a value at or below it goes to the lower index. For 535
        // the search tries 30, 14, 6, then 2, where 535 lies between 327 and 577 with midpoint
        // 452, so it returns 2.
        while(beg <= end) {
            index = (beg + end) / 2;
            if (headPulse[index] < pulse) {
                if (pulse >= headPulse[index + 1]) {
                    beg = index + 1;
                } else {
                    if (pulse > (headPulse[index] + headPulse[index + 1]) / 2) {
                        index++;
                    }
                    break;
                }
            } else if (headPulse[index] > pulse) {
                if (pulse <= headPulse[index - 1]) {
                    end = index - 1;
                } else {
                    if (pulse <= (headPulse[index] + headPulse[index - 1]) / 2) {
                        index--;
                    }
                    break;
                }
            } else {
                break;
            }
        }
        return index;

    }

    public static int footAngleAccordingToPulse(int pulse) {
        int[] footPulse = {0,570,784,968,1150,1372,1653,1837,2062,2283,2494,2755,3015,3290,3578,
                3819,4039,4261,4544,4895,5170,5461,5723,6020,6334,6631,6922,7243,7546,7810,8174,8546,8718};
        if (pulse >= 32768) {
            pulse = 65535 - pulse;
        }

        // Same fold, clamp to the last index 32 and nearest-entry search as the head version. For
        // pulse 600 the search settles between 570 and 784, whose midpoint is 677, and returns 1.
        if (pulse > footPulse[32]) return 32;

        int index = 0;
        int beg = 0;
        int end = 32;
        while(beg <= end) {
            index = (beg + end) / 2;
            if (footPulse[index] < pulse) {
                if (pulse >= footPulse[index + 1]) {
                    beg = index + 1;
                } else {
                    if (pulse > (footPulse[index] + footPulse[index + 1]) / 2) {
                        index++;
                    }
                    break;
                }
            } else if (footPulse[index] > pulse) {
                if (pulse <= footPulse[index - 1]) {
                    end = index - 1;
                } else {
                    if (pulse <= (footPulse[index] + footPulse[index - 1]) / 2) {
                        index--;
                    }
                    break;
                }
            } else {
                break;
            }
        }
        return index;

    }
}
