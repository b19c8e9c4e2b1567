package tech.velreto.tpdirect.callback;

/**
 * Callback Interface for GooglePay
 */
@Deprecated
public interface TPDPayWithGoogleListener {

    /**
     * Check if user can pay with GooglePay
     *
     * @param canUserPayWithGooglePay whether or not user can pay with GooglePay
     * @param msg                     message
     */
    @Deprecated
    void onReadyToPayChecked(boolean canUserPayWithGooglePay, String msg);
}
