package tech.velreto.tpdirect.callback;

/**
 * Callback Interface for Google Pay
 */
public interface TPDGooglePayListener {

    /**
     * Check if user can pay with Google Pay
     *
     * @param isGooglePayAvailable whether or not user can pay with Google Pay
     * @param msg                  message, empty when the check itself completed
     */
    void onReadyToPayChecked(boolean isGooglePayAvailable, String msg);
}
