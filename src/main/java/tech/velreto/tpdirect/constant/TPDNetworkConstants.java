/*
 * Collects the JSON field names that the request tasks write into request bodies, plus the two
 * response status values they list as success. The prime and confirm tasks use these keys when
 * filling the object from TPNetworkHelper.buildDeviceInfo, so changing a value changes the field
 * name on the wire. Several keys share one string across payment methods.
 */
package tech.velreto.tpdirect.constant;

public class TPDNetworkConstants {

    /**
     * Device-description keys; none of the tasks shown here set them directly.
     */
    public static final String ARG_DEVICETYPE = "devicetype";
    public static final String ARG_DEVICEMODEL = "devicemodel";
    public static final String ARG_OSVERSION = "osversion";
    public static final String ARG_SDKVERSION = "sdkversion";
    public static final String ARG_APP_ID = "app_id";
    public static final String ARG_APP_KEY = "app_key";
    public static final String ARG_APP_NAME = "app_name";
    /**
     * Direct-pay variants use run-together lower-case names such as appid, unlike the underscored
     * app_id written by the prime tasks.
     */
    public static final String ARG_DIRECT_PAY_CARDNUMBER = "cardnumber";
    public static final String ARG_DIRECT_PAY_CARDDUEDATE = "cardduedate";
    public static final String ARG_DIRECT_PAY_CARDCCV = "cardccv";
    public static final String ARG_DIRECT_PAY_IDENTIFIER = "identifier";
    public static final String ARG_DIRECT_PAY_APPID = "appid";
    public static final String ARG_DIRECT_PAY_APPKEY = "appkey";
    public static final String ARG_DIRECT_PAY_APPNAME = "appname";
    public static final String ARG_RBA_DEVICE_ID = "device_id";
    public static final String ARG_SAMSUNG_PAY_SAMSUNG_MERCHANT_ID = "samsung_merchant_id";
    public static final String ARG_PLATFORM_TYPE = "platform_type";
    public static final String ARG_TAPPAY_SDK_VERSION = "tappay_sdk_version";
    public static final String ARG_PAY_TOKEN_DATA = "pay_token_data";

    /**
     * data, type and version name both the fields read from the nested 3DS object and the
     * flattened copies written back by GetSamsungPayPrimeTask.
     */
    public static final String ARG_SAMSUNG_PAY_PRIME_CARD_BRAND = "card_brand";
    public static final String ARG_SAMSUNG_PAY_PRIME_CARD_LAST_FOUR = "card_last_four";
    public static final String ARG_SAMSUNG_PAY_PRIME_DATA = "data";
    public static final String ARG_SAMSUNG_PAY_PRIME_TYPE = "type";
    public static final String ARG_SAMSUNG_PAY_PRIME_VERSION = "version";

    public static final String ARG_GOOGLE_PAY_PRIME_PROTOCOL_VERSION = "protocolVersion";
    public static final String ARG_GOOGLE_PAY_PRIME_SIGNATURE = "signature";
    public static final String ARG_GOOGLE_PAY_PRIME_TAG = "tag";
    public static final String ARG_GOOGLE_PAY_PRIME_EPHEMERAL_PUBLIC_KEY = "ephemeralPublicKey";
    public static final String ARG_GOOGLE_PAY_PRIME_ENCRYPTED_MESSAGE = "encryptedMessage";

    /**
     * merchant_app_launch_uri is the same string for LINE Pay, Easy Wallet and JKO Pay, and url_id
     * is likewise shared by their confirm tasks.
     */
    public static final String ARG_LINE_PAY_PRIME_MERCHANT_APP_LAUNCH_URI = "merchant_app_launch_uri";
    public static final String ARG_LINE_PAY_PRIME_CAN_OPEN_LINE_APP = "can_open_line_app";
    public static final String ARG_LINE_PAY_CONFIRM_ACTION = "action";
    public static final String ARG_LINE_PAY_CONFIRM_URL_ID = "url_id";

    public static final String ARG_EASY_WALLET_PRIME_MERCHANT_APP_LAUNCH_URI = "merchant_app_launch_uri";
    public static final String ARG_EASY_WALLET_PRIME_MERCHANT_UNIVERSAL_LINKS = "merchant_universal_links";
    public static final String ARG_EASY_WALLET_CONFIRM_URL_ID = "url_id";

    public static final String ARG_JKO_PAY_PRIME_MERCHANT_APP_LAUNCH_URI = "merchant_app_launch_uri";
    public static final String ARG_JKO_PAY_PRIME_MERCHANT_UNIVERSAL_LINKS = "merchant_universal_links";
    public static final String ARG_JKO_PAY_CONFIRM_URL_ID = "url_id";

    public static final String KEY_RESPOND_CODE = "respcode";
    public static final String ARG_GEOLOC = "geoloc";

    /**
     * Status values handed to HttpPostTask as success lists; ConfirmLinePayTask is the only task
     * shown that also passes 924.
     */
    public static final int TPC_STATUS_SUCCESS = 0;
    public static final int TPC_STATUS_ORDER_CANCELED = 924;

}
