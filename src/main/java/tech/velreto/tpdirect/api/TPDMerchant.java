package tech.velreto.tpdirect.api;

import tech.velreto.tpdirect.utils.CardTypeMapper;

/**
 * Merchant's parameters for this transaction.
 */
public class TPDMerchant {
    private String publicKey;
    private String androidMerchantId;
    private String merchantName;
    private String samsungMerchantId;
    private String countryCode;
    private String currencyCode;
    /**
     * Stays null until a setter runs. Google Pay request building reads it and needs it set.
     */
    private TPDCard.CardType[] supportedNetworks;
    /**
     * The default allows both PanOnly and Cryptogram3DS, so Google Pay works without setting auth
     * methods. Setting null or an empty array makes Google Pay requests throw.
     */
    private TPDCard.AuthMethod[] supportedAuthMethods = new TPDCard.AuthMethod[]{TPDCard.AuthMethod.PanOnly, TPDCard.AuthMethod.Cryptogram3DS};


    /**
     * Transaction currency code.
     * @return currency code.
     */
    public String getCurrencyCode() {
        return currencyCode;
    }

    /**
     * Transaction country code.
     * @return country code.
     */
    public String getCountryCode() {
        return countryCode;
    }

    /**
     * Android Pay merchant ID.
     * @return the Android pay merchantId.
     */
    public String getAndroidMerchantId() {
        return androidMerchantId;
    }

    /**
     * Merchant public key.
     * @return merchant public key.
     */
    public String getPublicKey() {
        return publicKey;
    }

    /**
     * Samsung Pay merchant ID.
     * @return samsung pay merchant ID.
     */
    public String getSamsungMerchantId() {
        return samsungMerchantId;
    }

    /**
     * Merchant name, sent as merchantInfo in the Google Pay request.
     * @return merchant name.
     */
    public String getMerchantName() {
        return merchantName;
    }


    /**
     * Transaction currency code.
     * @param currencyCode currency code.
     */
    public void setCurrencyCode(String currencyCode) {
        this.currencyCode = currencyCode;
    }

    /**
     * Transaction country code.
     * @param countryCode country code.
     */
    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    /**
     * Android Pay merchant ID.
     * @param androidMerchantId the Android pay merchantId.
     */
    public void setAndroidMerchantId(String androidMerchantId) {
        this.androidMerchantId = androidMerchantId;
    }
    /**
     * Merchant public key.
     * @param publicKey merchant public key.
     */
    public void setPublicKey(String publicKey) {
        this.publicKey = publicKey;
    }

    /**
     * Samsung Pay merchant ID.
     * @param samsungMerchantId samsung pay merchant ID.
     */
    public void setSamsungMerchantId(String samsungMerchantId) {
        this.samsungMerchantId = samsungMerchantId;
    }

    /**
     * Merchant name, sent as merchantInfo in the Google Pay request.
     * @param merchantName merchant name.
     */
    public void setMerchantName(String merchantName) {
        this.merchantName = merchantName;
    }

    /**
     * Set the supported card networks by Google Pay card network constants.
     * Each value is mapped to a TPDCard.CardType.
     * @param supportedNetworks Google Pay card network int[].
     * @see com.google.android.gms.wallet.WalletConstants
     */
    @Deprecated
    public void setSupportedNetworks(int[] supportedNetworks) {
        // The deprecated overload converts each WalletConstants card network through
        // CardTypeMapper. Length and order are kept: an input of three constants yields three card
        // types in the same positions.
        TPDCard.CardType[] result = new TPDCard.CardType[supportedNetworks.length];
        for(int i=0;i<result.length;i++){
            result[i] = CardTypeMapper.getCardTypeEnumByGooglePayCardType(
                    supportedNetworks[i]);
        }
        this.supportedNetworks = result;
    }

    /**
     * Set the card networks allowed in Google Pay.
     * @param supportedNetworks Card type TPDCard.CardType[].
     * @see TPDCard.CardType
     */
    public void setSupportedNetworks(TPDCard.CardType[] supportedNetworks){
        // The caller's array reference is stored, not copied, so later changes to that array are
        // seen here.
        this.supportedNetworks=supportedNetworks;
    }

    /**
     * Set the authentication methods allowed in Google Pay.
     * Defaults to PAN_ONLY and CRYPTOGRAM_3DS.
     * @param supportedAuthMethods supported auth methods, must not be null or empty when used for Google Pay.
     */
    public void setSupportedAuthMethods(TPDCard.AuthMethod[] supportedAuthMethods){
        this.supportedAuthMethods=supportedAuthMethods;
    }

    public TPDCard.AuthMethod[] getSupportedAuthMethods(){
        // Returns the stored array itself, so changes to it alter the merchant's settings.
        return this.supportedAuthMethods;
    }

    public TPDCard.CardType[] getSupportedNetworks() {
        return supportedNetworks;
    }
}
