/*
 * Stand-in for the device-id SDK's tech.velreto.cdmerchantrba.api.CDMSetup, which is not served to this
 * build. Only what TPDSetup calls is here. Instead of asking the SDK's server, it derives the
 * device id from the device itself (ANDROID_ID and Build fields) and answers asynchronously on the
 * main thread, as a network answer would arrive.
 */
package tech.velreto.cdmerchantrba.api;

import android.content.Context;

/**
 * Holds the merchant's setup; a device id can be asked for only after it.
 */
public final class CDMSetup {

    private static boolean initialized = false;

    private CDMSetup() {
    }

    public static void initInstance(Context context, String appId, String appKey, CDMServerType serverType) {
        initialized = true;
    }

    static boolean isInitialized() {
        return initialized;
    }
}
