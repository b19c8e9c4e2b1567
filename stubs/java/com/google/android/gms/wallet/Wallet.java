/*
 * Stand-in for Google Pay's com.google.android.gms.wallet.Wallet (play-services-wallet), which is not
 * served to this build. Only the members the app and the payment SDK call are here. It is a
 * payment service, so nothing is real: it answers "not ready" and opens no payment sheet unless a
 * test sets it ready, and the sheet's answer is the activity result that the caller (a test
 * acting as the user) returns.
 */
package com.google.android.gms.wallet;

import android.app.Activity;

/**
 * Entry point giving a PaymentsClient.
 */
public final class Wallet {

    private Wallet() {
    }

    /**
     * Every client shares the same readiness, set by PaymentsClient.setReadyToPay, whatever the
     * environment.
     */
    public static PaymentsClient getPaymentsClient(Activity activity, WalletOptions options) {
        return new PaymentsClient();
    }

    public static final class WalletOptions {

        public final int environment;

        private WalletOptions(Builder builder) {
            this.environment = builder.environment;
        }

        public static final class Builder {

            private int environment = WalletConstants.ENVIRONMENT_PRODUCTION;

            public Builder setEnvironment(int environment) {
                this.environment = environment;
                return this;
            }

            public WalletOptions build() {
                return new WalletOptions(this);
            }
        }
    }
}
