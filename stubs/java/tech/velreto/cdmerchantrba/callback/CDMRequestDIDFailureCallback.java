/*
 * Stand-in for the device-id SDK's tech.velreto.cdmerchantrba.callback.CDMRequestDIDFailureCallback, which is not served to this
 * build. Only what TPDSetup calls is here. Instead of asking the SDK's server, it derives the
 * device id from the device itself (ANDROID_ID and Build fields) and answers asynchronously on the
 * main thread, as a network answer would arrive.
 */
package tech.velreto.cdmerchantrba.callback;

/**
 * Receives the status when no device id can be given.
 */
public interface CDMRequestDIDFailureCallback {
    void onFailure(int status);
}
