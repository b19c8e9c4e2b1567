package tech.velreto.tpdirect.callback;

import tech.velreto.tpdirect.callback.dto.TPDCardInfoDto;
import tech.velreto.tpdirect.callback.dto.TPDMerchantReferenceInfoDto;

/**
 * Callback Interface for card prime request success
 */
public interface TPDCardGetPrimeSuccessCallback {
    /**
     * Success callback for card Prime
     *
     * @param prime                 prime
     * @param cardInfo              card information
     * @param cardIdentifier        card identifier
     * @param merchantReferenceInfo merchant reference information, null when the server sends none
     */
    void onSuccess(String prime, TPDCardInfoDto cardInfo, String cardIdentifier,
                   TPDMerchantReferenceInfoDto merchantReferenceInfo);
}
