package tech.velreto.tpdirect.callback;

/**
 * Callback Interface for token request failure
 */
public interface TPDTokenFailureCallback {
    /**
     * Failure callback for Token
     *
     * @param i       status
     * @param message message
     */
    void onFailure(int i, String message);
}
