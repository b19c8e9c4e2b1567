package tech.velreto.tpdirect.callback.dto;

import org.json.JSONObject;

/**
 * Merchant reference information the server may return with a prime. Its content is the
 * merchant's own, so it is kept as the server sent it. The constructor is private, so instances
 * come from valueOf.
 */
public class TPDMerchantReferenceInfoDto {

    private String merchantReferenceInfo;

    private TPDMerchantReferenceInfoDto(String merchantReferenceInfo) {
        this.merchantReferenceInfo = merchantReferenceInfo;
    }

    /**
     * A null object, which is what a response without merchant_reference_info gives, stays null.
     */
    public static TPDMerchantReferenceInfoDto valueOf(JSONObject merchantReferenceInfoJO) {
        if (merchantReferenceInfoJO == null) {
            return null;
        }
        return new TPDMerchantReferenceInfoDto(merchantReferenceInfoJO.toString());
    }

    @Override
    public String toString() {
        return "TPDMerchantReferenceInfoDto{" +
                "merchantReferenceInfo=" + merchantReferenceInfo +
                '}';
    }
}
