/*
 * Stand-in for the device-id SDK's tech.velreto.cdmerchantrba.callback.CDMRequestDIDSuccessCallback, which is not served to this
 * build. Only what TPDSetup calls is here. Instead of asking the SDK's server, it derives the
 * device id from the device itself (ANDROID_ID and Build fields) and answers asynchronously on the
 * main thread, as a network answer would arrive.
 */
package tech.velreto.cdmerchantrba.callback;

/**
 * Receives the device id.
 */
public interface CDMRequestDIDSuccessCallback {
    void onSuccess(String deviceId);
}
