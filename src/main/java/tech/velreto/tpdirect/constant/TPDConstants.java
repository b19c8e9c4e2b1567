package tech.velreto.tpdirect.constant;

/**
 * Constants shared by the SDK's requests.
 */
public class TPDConstants {

    /**
     * Card types checked by the CCV prime request. American Express takes a 4-digit CCV, every
     * other type a 3-digit one.
     */
    public enum CardType {
        UNKNOWN, VISA, MASTERCARD, JCB, AMEX, UNIONPAY
    }
}
