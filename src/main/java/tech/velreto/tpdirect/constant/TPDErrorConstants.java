/*
 * Holds the SDK's error texts and numeric error codes as static constants that other classes read.
 * Each ERROR_ code pairs with the MSG_ constant of the same suffix, e.g. ERROR_FORMAT_MISMATCHED
 * 88004 with "Parameter Wrong Format". Seven messages have no int code here, and every int code
 * shown is distinct, so a code identifies exactly one constant.
 */
package tech.velreto.tpdirect.constant;

public class TPDErrorConstants {

    /**
     * General messages not tied to one payment method; the internet and unknown messages pair with
     * the two negative codes below.
     */
    public static final String MSG_INTERNET_UNAVAILABLE = "Internet Unavailable";
    public static final String MSG_FORMAT_MISMATCHED = "Parameter Wrong Format";
    public static final String MSG_TPDSETUP_MUST_INIT_FIRST = "TPDSetup must be initialized first.";
    public static final String MSG_UNKNOWN = "Unknown Error";

    /**
     * These amount and Android Pay messages carry no numeric code in this class.
     */
    public static final String MSG_ANDROIDPAY_AVAILABILITY_DETERMINATION = "Whether Android Pay is available should be determined first";
    public static final String MSG_TOTAL_AMOUNT_UNDER_ZERO = "Total amount can't be under zero.";
    public static final String MSG_TPDCART_AMOUNT_UNDER_ZERO = "TPDCart total amount can't be under zero.";

    public static final String MSG_TPDEASYWALLET_INVALID_DATA_FOR_PARSING_EASYWALLET_RESULT = "Invalid data for parsing Easy Wallet Result.";
    public static final String MSG_EASY_WALLET_IS_UNAVAILABLE = "Easy Wallet is unavailable.";
    public static final String MSG_CAN_NOT_OBTAIN_PAYMENT_DATA = "Can not obtain payment data.";
    public static final String MSG_TPD_ANDROID_VERSION_NOT_SUPPORT = "Android version not support.";
    public static final String MSG_TPDFORM_NOT_SET = "Input form not set";

    public static final String MSG_TPDGOOGLEPAY_INVALID_AUTH_METHODS = "Auth methods cannot be null or empty.";
    public static final String MSG_LINE_PAY_IS_UNAVAILABLE = "Line Pay is unavailable";
    public static final String MSG_JKO_PAY_IS_UNAVAILABLE = "JKOS Pay is unavailable.";

    public static final String MSG_INVALID_RETURN_URL = "This return url is invalid.";
    public static final String MSG_TPDLINEPAY_INVALID_APP_URI = "This app uri is invalid.";
    public static final String MSG_TPDLINEPAY_INVALID_DATA_FOR_PARSING_LINEPAY_RESULT = "Invalid data for parsing LINE Pay Result.";
    public static final String MSG_TPDJKOPAY_INVALID_DATA_FOR_PARSING_JKOPAY_RESULT = "Invalid data for parsing JKO Pay Result.";
    public static final String MSG_TPDSAMSUNGPAY_CANCELED_BY_USER = "Samsung Pay canceled by user.";
    public static final String MSG_TPDSAMSUNGPAY_ERROR_HAPPENED = "Samsung Pay Error.";

    /**
     * Only these two codes are negative; the method-specific codes all fall between 88004 and
     * 88017.
     */
    public static final int ERROR_INTERNET_UNAVAILABLE = -3;
    public static final int ERROR_UNKNOWN = -4;

    /**
     * The codes below are grouped by payment method rather than sorted, so 88004 appears after
     * 88007.
     */
    public static final int ERROR_TPDFORM_NOT_SET = 88007;
    public static final int ERROR_FORMAT_MISMATCHED = 88004;

    public static final int ERROR_TPDEASYWALLET_INVALID_DATA_FOR_PARSING_EASYWALLET_RESULT = 88017;
    public static final int ERROR_EASY_WALLET_IS_UNAVAILABLE = 88016;
    public static final int ERROR_CAN_NOT_OBTAIN_PAYMENT_DATA = 88009;
    public static final int ERROR_TPD_ANDROID_VERSION_NOT_SUPPORT = 88015;

    public static final int ERROR_LINE_PAY_IS_UNAVAILABLE = 88008;
    public static final int ERROR_TPDLINEPAY_INVALID_DATA_FOR_PARSING_LINEPAY_RESULT = 88010;

    public static final int ERROR_TPDSAMSUNGPAY_ERROR_HAPPENED = 88011;
    public static final int ERROR_TPDSAMSUNGPAY_CANCELED_BY_USER = 88012;

    public static final int ERROR_JKO_PAY_IS_UNAVAILABLE = 88013;
    public static final int ERROR_TPDJKOPAY_INVALID_DATA_FOR_PARSING_JKOPAY_RESULT = 88014;
}
