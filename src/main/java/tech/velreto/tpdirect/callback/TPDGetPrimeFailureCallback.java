package tech.velreto.tpdirect.callback;

/**
 * Callback Interface for prime request failure
 */
public interface TPDGetPrimeFailureCallback {
    /**
     * Failure callback for Prime
     *
     * @param status    status
     * @param reportMsg message
     */
    void onFailure(int status, String reportMsg);
}
