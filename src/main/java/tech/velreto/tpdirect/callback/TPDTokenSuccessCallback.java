package tech.velreto.tpdirect.callback;

import tech.velreto.tpdirect.api.TPDCardInfo;

/**
 * Callback Interface for token request success
 */
public interface TPDTokenSuccessCallback {
    /**
     * Success callback for Token
     *
     * @param token    token
     * @param cardInfo card information
     */
    void onSuccess(String token, TPDCardInfo cardInfo);
}
