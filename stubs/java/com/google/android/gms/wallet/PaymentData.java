/*
 * Stand-in for Google Pay's com.google.android.gms.wallet.PaymentData (play-services-wallet), which is not
 * served to this build. Only the members the app and the payment SDK call are here. It is a
 * payment service, so nothing is real: it answers "not ready" and opens no payment sheet unless a
 * test sets it ready, and the sheet's answer is the activity result that the caller (a test
 * acting as the user) returns.
 */
package com.google.android.gms.wallet;

import android.content.Intent;

/**
 * The payment sheet's answer in its JSON form, which carries the payment token at
 * paymentMethodData.tokenizationData.token. It travels in the result intent.
 */
public final class PaymentData {

    private static final String EXTRA_PAYMENT_DATA = "com.google.android.gms.wallet.PaymentData";

    private final String json;

    private PaymentData(String json) {
        this.json = json;
    }

    public static PaymentData fromJson(String paymentDataJson) {
        return new PaymentData(paymentDataJson);
    }

    public String toJson() {
        return json;
    }

    /**
     * Puts this answer into a result intent, as the sheet does (a test does it here).
     */
    public void putIntoIntent(Intent intent) {
        // Stores the JSON string; the library stores the serialized object, which its
        // getFromIntent reads.
        intent.putExtra(EXTRA_PAYMENT_DATA, json);
    }

    /**
     * Reads back the answer put into the result intent; null when there is none.
     */
    public static PaymentData getFromIntent(Intent intent) {
        if (intent == null) {
            return null;
        }
        String json = intent.getStringExtra(EXTRA_PAYMENT_DATA);
        return json == null ? null : new PaymentData(json);
    }
}
