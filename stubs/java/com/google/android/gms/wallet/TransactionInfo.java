/*
 * Stand-in for Google Pay's com.google.android.gms.wallet.TransactionInfo (play-services-wallet), which is not
 * served to this build. Only the members the app and the payment SDK call are here. It is a
 * payment service, so nothing is real: it answers "not ready" and opens no payment sheet unless a
 * test sets it ready, and the sheet's answer is the activity result that the caller (a test
 * acting as the user) returns.
 */
package com.google.android.gms.wallet;

/**
 * Price, price status and currency of a transaction.
 */
public final class TransactionInfo {

    private int totalPriceStatus;
    private String totalPrice;
    private String currencyCode;

    private TransactionInfo() {
    }

    public static Builder newBuilder() {
        return new TransactionInfo().new Builder();
    }

    public int getTotalPriceStatus() {
        return totalPriceStatus;
    }

    public String getTotalPrice() {
        return totalPrice;
    }

    public String getCurrencyCode() {
        return currencyCode;
    }

    public final class Builder {

        private Builder() {
        }

        public Builder setTotalPriceStatus(int totalPriceStatus) {
            TransactionInfo.this.totalPriceStatus = totalPriceStatus;
            return this;
        }

        public Builder setTotalPrice(String totalPrice) {
            TransactionInfo.this.totalPrice = totalPrice;
            return this;
        }

        public Builder setCurrencyCode(String currencyCode) {
            TransactionInfo.this.currencyCode = currencyCode;
            return this;
        }

        public TransactionInfo build() {
            return TransactionInfo.this;
        }
    }
}
