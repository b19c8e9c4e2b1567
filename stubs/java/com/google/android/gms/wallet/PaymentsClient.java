/*
 * Stand-in for Google Pay's com.google.android.gms.wallet.PaymentsClient (play-services-wallet), which is not
 * served to this build. Only the members the app and the payment SDK call are here. It is a
 * payment service, so nothing is real: it answers "not ready" and opens no payment sheet unless a
 * test sets it ready, and the sheet's answer is the activity result that the caller (a test
 * acting as the user) returns.
 */
package com.google.android.gms.wallet;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.Tasks;

/**
 * Client for the readiness check and the payment sheet.
 */
public class PaymentsClient {

    /**
     * False unless a test sets it: this machine has no Google Pay.
     */
    private static boolean readyToPay = false;

    PaymentsClient() {
    }

    /**
     * For tests only: makes this device able (or no longer able) to pay.
     */
    public static void setReadyToPay(boolean ready) {
        readyToPay = ready;
    }

    public Task<Boolean> isReadyToPay(IsReadyToPayRequest request) {
        // Ignores the request; Google Pay instead checks this device against the payment methods
        // the request allows.
        return Tasks.forResult(readyToPay);
    }

    /**
     * When ready, the sheet is open: the task stays pending and the user's choice comes back as
     * the activity result. Otherwise no sheet opens and the task fails.
     */
    public Task<PaymentData> loadPaymentData(PaymentDataRequest request) {
        if (!readyToPay) {
            return Tasks.forException(new ApiException(new Status(CommonStatusCodes.ERROR)));
        }
        return new TaskCompletionSource<PaymentData>().getTask();
    }
}
