/*
 * Stand-in for the device-id SDK's tech.velreto.cdmerchantrba.api.CDMDevice, which is not served to this
 * build. Only what TPDSetup calls is here. Instead of asking the SDK's server, it derives the
 * device id from the device itself (ANDROID_ID and Build fields) and answers asynchronously on the
 * main thread, as a network answer would arrive.
 */
package tech.velreto.cdmerchantrba.api;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import java.security.MessageDigest;

import tech.velreto.cdmerchantrba.callback.CDMRequestDIDFailureCallback;
import tech.velreto.cdmerchantrba.callback.CDMRequestDIDSuccessCallback;

/**
 * Asks for this device's id. The answer comes later, on the main thread, to whichever callback
 * is set.
 */
public class CDMDevice {

    /**
     * Status given when CDMSetup.initInstance has not run.
     */
    private static final int STATUS_NOT_SET_UP = -1;

    /**
     * Status given when the id cannot be derived.
     */
    private static final int STATUS_DEVICE_ID_UNAVAILABLE = -2;

    private CDMRequestDIDSuccessCallback successCallback;
    private CDMRequestDIDFailureCallback failureCallback;

    public CDMDevice onSuccessCallback(CDMRequestDIDSuccessCallback successCallback) {
        this.successCallback = successCallback;
        return this;
    }

    public CDMDevice onFailureCallback(CDMRequestDIDFailureCallback failureCallback) {
        this.failureCallback = failureCallback;
        return this;
    }

    public void requestDiD(Context context) {
        final String deviceId = CDMSetup.isInitialized() ? deriveDeviceId(context) : null;
        final int status = CDMSetup.isInitialized() ? STATUS_DEVICE_ID_UNAVAILABLE : STATUS_NOT_SET_UP;

        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (deviceId != null) {
                    if (successCallback != null) {
                        successCallback.onSuccess(deviceId);
                    }
                } else if (failureCallback != null) {
                    failureCallback.onFailure(status);
                }
            }
        });
    }

    /**
     * Hex SHA-256 of ANDROID_ID and the device's Build fields, so the same device always gets the
     * same id. Null when hashing fails.
     */
    private static String deriveDeviceId(Context context) {
        try {
            String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            String seed = androidId + "|" + Build.BRAND + "|" + Build.MANUFACTURER + "|" + Build.MODEL
                    + "|" + Build.DEVICE + "|" + Build.PRODUCT + "|" + Build.FINGERPRINT;
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(seed.getBytes("utf-8"));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            return null;
        }
    }
}
