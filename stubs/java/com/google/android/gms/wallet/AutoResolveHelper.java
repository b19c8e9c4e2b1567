/*
 * Stand-in for Google Pay's com.google.android.gms.wallet.AutoResolveHelper (play-services-wallet), which is not
 * served to this build. Only the members the app and the payment SDK call are here. It is a
 * payment service, so nothing is real: it answers "not ready" and opens no payment sheet unless a
 * test sets it ready, and the sheet's answer is the activity result that the caller (a test
 * acting as the user) returns.
 */
package com.google.android.gms.wallet;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;

/**
 * Delivers a task's outcome to the activity's onActivityResult. Here the outcome is the activity
 * result the user (a test) returns, so nothing is started.
 */
public class AutoResolveHelper {

    /**
     * Result code of an activity result carrying an error Status.
     */
    public static final int RESULT_ERROR = 1;

    private static final String EXTRA_STATUS = "com.google.android.gms.common.api.AutoResolveHelper.status";

    private AutoResolveHelper() {
    }

    /**
     * Empty here, so onActivityResult is never called, unlike the library, which delivers the
     * outcome there.
     */
    public static <TResult> void resolveTask(Task<TResult> task, Activity activity, int requestCode) {
    }

    /**
     * Puts an error Status into a result intent, as the sheet does on RESULT_ERROR (a test does it
     * here).
     */
    public static void putStatusIntoIntent(Intent data, Status status) {
        data.putExtra(EXTRA_STATUS, status);
    }

    /**
     * Reads back the Status put into the result intent; null when there is none.
     */
    public static Status getStatusFromIntent(Intent data) {
        if (data == null) {
            return null;
        }
        return data.getParcelableExtra(EXTRA_STATUS);
    }
}
