/*
 * Stand-in for Google Pay's com.google.android.gms.wallet.WalletConstants (play-services-wallet), which is not
 * served to this build. Only the members the app and the payment SDK call are here. It is a
 * payment service, so nothing is real: it answers "not ready" and opens no payment sheet unless a
 * test sets it ready, and the sheet's answer is the activity result that the caller (a test
 * acting as the user) returns.
 */
package com.google.android.gms.wallet;

/**
 * Constant values with the numbers the real library uses.
 */
public final class WalletConstants {

    public static final int ENVIRONMENT_PRODUCTION = 1;
    public static final int ENVIRONMENT_TEST = 3;

    public static final int TOTAL_PRICE_STATUS_NOT_CURRENTLY_KNOWN = 1;
    public static final int TOTAL_PRICE_STATUS_ESTIMATED = 2;
    public static final int TOTAL_PRICE_STATUS_FINAL = 3;

    public static final int CARD_NETWORK_AMEX = 1;
    public static final int CARD_NETWORK_JCB = 3;
    public static final int CARD_NETWORK_MASTERCARD = 4;
    public static final int CARD_NETWORK_VISA = 5;

    private WalletConstants() {
    }
}
