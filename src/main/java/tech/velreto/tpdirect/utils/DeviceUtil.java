/*
 * Reads device identifiers (the Android ID, the telephony device ID and the hardware serial),
 * picking the platform call by SDK level. Each public getter returns "" when the value cannot be
 * read: thrown exceptions are caught, and on newer levels a missing READ_PHONE_STATE permission
 * leaves the empty default.
 */
package tech.velreto.tpdirect.utils;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import androidx.core.content.ContextCompat;

public class DeviceUtil {

    public static final String TAG = "DeviceUtil";

    /**
     * Returns the telephony device ID only when READ_PHONE_STATE is granted and the service
     * exists; otherwise defaultDeviceID unchanged.
     */
    private static String getDeviceIdIfPermitted(Context context, String defaultDeviceID) {
        String deviceId = defaultDeviceID;
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE)
                        == PackageManager.PERMISSION_GRANTED) {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (telephonyManager != null) {
                deviceId = telephonyManager.getDeviceId();
            }
        }
        return deviceId;
    }

    /**
     * Build.getSerial is called only with READ_PHONE_STATE granted; otherwise defaultSerial is
     * returned.
     */
    private static String getSerialIfPermitted(Context context, String defaultSerial) {
        String serial = defaultSerial;
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE)
                == PackageManager.PERMISSION_GRANTED) {
            serial = Build.getSerial();
            SDKLog.d(TAG, "serial =" + serial);
        }
        return serial;
    }

    public static String getAndroidId(Context context) {
        try {
            return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (Exception e) {
            return "";
        }
    }

    public static String getIMEI(Context context) {
        String result = "";
        try {
            // From Marshmallow the permission is checked at run time before reading; below it the
            // call is made directly, and any exception ends in the catch, leaving "".
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                //Get IMEI Number
                SDKLog.d(TAG, "API >= 26 (Android Marshmallow)");
                result = DeviceUtil.getDeviceIdIfPermitted(context, "");
            } else {
                SDKLog.d(TAG, "API < 26 (Android Marshmallow)");
                TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                if (telephonyManager != null) {
                    //Get IMEI Number of Phone  //////////////// for this we need to specify the permission in manifest file
                    result = telephonyManager.getDeviceId();
                }
            }
        } catch (Exception e) {
        }
        return result;
    }

    public static String getSerial(Context context) {
        String result = "";
        try {
            // From Oreo the serial comes from Build.getSerial behind the permission check; below,
            // the static Build.SERIAL field is read without one.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                //Get serial number
                SDKLog.d(TAG, "API >= 28 (Android Pie)");
                result = DeviceUtil.getSerialIfPermitted(context, "");
            } else {
                SDKLog.d(TAG, "API < 28 (Android Pie)");
                result = Build.SERIAL;
            }
        } catch (Exception e) {
        }
        return result;
    }

}
