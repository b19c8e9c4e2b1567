package tech.velreto.tpdirect.callback;

/**
 * Callback Interface for Android Pay
 */
public interface TPDAndroidPayListener {

    /**
     * Check if user can pay with Android Pay
     *
     * @param canUserPayWithAndroidPay whether or not user can pay with Android Pay
     * @param msg                      message
     */
    void onReadyToPayChecked(boolean canUserPayWithAndroidPay, String msg);
}
