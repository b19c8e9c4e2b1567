package tech.velreto.tpdirect.api;

/**
 * This class is used to save URL paths.
 */
public class TPDUrls {

    /**
     * URL for getting LINE Pay Prime.
     */
    protected static final String GET_LINE_PAY_PRIME_URL = "/line-pay/get-prime";

    /**
     * URL for getting JKOPay Prime.
     */
    protected static final String GET_JKO_PAY_PRIME_URL = "/jko-pay/get-prime";

    /**
     * URL for getting Easy Wallet Prime.
     */
    protected static final String GET_EASY_WALLET_PRIME_URL = "/easy-wallet/get-prime";

    /**
     * URL for getting Credit Card Prime.
     */
    protected static final String GET_PRIME_URL = "/directpay/getprimeforapp";

    /**
     * URL for getting Samsung Pay Prime.
     */
    protected static final String GET_SAMSUNG_PAY_PRIME_URL = "/samsung-pay/get-prime-mobile";

    /**
     * URL for confirming LINE Pay transaction.
     */
    protected static final String CONFIRM_LINE_PAY_URL = "/redirect/line-pay/mobile";

    /**
     * URL for confirming JKOPay transaction.
     */
    protected static final String CONFIRM_JKO_PAY_URL = "/redirect/jko-pay/mobile";

    /**
     * URL for confirming Easy Wallet transaction.
     */
    protected static final String CONFIRM_EASY_WALLET_URL = "/redirect/easy-wallet/mobile";

    /**
     * URL for getting CCV Prime.
     */
    protected static final String GET_CCV_PRIME_URL = "/direct-pay/ccv/get-prime";

    /**
     * URL for getting Google Pay Prime.
     */
    protected static final String GET_GOOGLE_PAY_PRIME_URL = "/google-pay/get-prime";

    /**
     * URL of the production server.
     */
    protected static String PRODUCTION_URL = "https://prod.payment-sdk.example/tpc";

    /**
     * URL of the sandbox server.
     */
    protected static String SANDBOX_URL = "https://sandbox.payment-sdk.example/tpc";

    /**
     * URL of the production redirect server.
     */
    protected static String REDIRECT_PRODUCTION_URL = "https://prod-redirect.payment-sdk.example";

    /**
     * URL of the sandbox redirect server.
     */
    protected static String REDIRECT_SANDBOX_URL = "https://sandbox-redirect.payment-sdk.example";
}
