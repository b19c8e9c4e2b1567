package tech.velreto.tpdirect.api;

/**
 * Consumer's informations asked for in this transaction.
 * Every flag starts false, so nothing extra is asked for unless set.
 */
public class TPDConsumer {
    private boolean isPhoneNumberRequired;
    private boolean isShippingAddressRequired;
    private boolean isEmailRequired;

    /**
     * Phone number required?
     * Only takes effect when a shipping address is required as well.
     * @param phoneNumberRequired phone number required or not.
     */
    public void setPhoneNumberRequired(boolean phoneNumberRequired) {
        this.isPhoneNumberRequired = phoneNumberRequired;
    }

    /**
     * Shipping address required?
     * @param shippingAddressRequired shipping address required or not.
     */
    public void setShippingAddressRequired(boolean shippingAddressRequired) {
        this.isShippingAddressRequired = shippingAddressRequired;
    }

    /**
     * Email address required?
     * @param emailRequired email address required or not.
     */
    public void setEmailRequired(boolean emailRequired) {
        this.isEmailRequired = emailRequired;
    }

    public boolean isPhoneNumberRequired() {
        return isPhoneNumberRequired;
    }

    public boolean isShippingAddressRequired() {
        return isShippingAddressRequired;
    }

    public boolean isEmailRequired() {
        return isEmailRequired;
    }
}
