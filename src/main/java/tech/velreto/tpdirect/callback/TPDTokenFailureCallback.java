package tech.velreto.tpdirect.callback;

/**
 * Callback Interface for token request failure
 */
public interface TPDTokenFailureCallback {
    /**
     * Failure callback for Token
     *
     * @param status  status
     * @param message message
     */
    void onFailure(int status, String message);
}
