package tech.velreto.tpdirect.callback;

import tech.velreto.tpdirect.callback.dto.TPDCardInfoDto;
import tech.velreto.tpdirect.callback.dto.TPDMerchantReferenceInfoDto;

/**
 * Callback Interface for Google Pay prime request success
 */
public interface TPDGooglePayGetPrimeSuccessCallback {
    /**
     * Success callback for Google Pay Prime
     *
     * @param prime                 prime
     * @param cardInfo              card information
     * @param merchantReferenceInfo merchant reference information, null when the server sends none
     */
    void onSuccess(String prime, TPDCardInfoDto cardInfo,
                   TPDMerchantReferenceInfoDto merchantReferenceInfo);
}
