package tech.velreto.tpdirect.api;

import android.content.Context;
import android.util.Log;

/**
 * Report something event to server
 */
public class TPDReporter {
    /**
     * Request API failed report
     *
     * @param context
     * @param api
     * @param header
     * @param status
     * @param msg
     * @param binCode
     * @param lastFour
     */
    protected static void sendApiFailedReport(Context context, TPDAPIHelper.TPDAPI api, String header, int status, String msg, String binCode, String lastFour) {
        // Reports a failed API call under that API's URL with type "api". The card bin and last
        // four digits are passed through as given.
        TPDAPIHelper.sendReport(context,
                TPDSetup.getInstance(context).getAppID(),
                TPDSetup.getInstance(context).getAppKey(),
                TPDAPIHelper.url(TPDSetup.getServerType(), api), "api", header, status, msg, binCode, lastFour,
                TPDSetup.getInstance(context).getStoredC1());
    }

    /**
     * Request exception happened report
     *
     * @param context
     * @param e
     */
    protected static void sendExceptionHappendReport(Context context, Throwable e) {
        // Reports an exception with its class name as the name, type "exception", status 0 and the
        // full stack trace as the message.
        TPDAPIHelper.sendReport(context,
                TPDSetup.getInstance(context).getAppID(),
                TPDSetup.getInstance(context).getAppKey(),
                e.getClass().getName(), "exception", "", 0, Log.getStackTraceString(e), "", "",
                TPDSetup.getInstance(context).getStoredC1());
    }

    /**
     * Request function failed report
     *
     * @param context
     * @param functionName
     * @param message
     */
    protected static void sendFunctionFailedReport(Context context, String functionName, String message) {
        // Reports a failed function under its given name with type "function" and status 0.
        TPDAPIHelper.sendReport(context,
                TPDSetup.getInstance(context).getAppID(),
                TPDSetup.getInstance(context).getAppKey(),
                functionName, "function", "", 0, message, "", "",
                TPDSetup.getInstance(context).getStoredC1());
    }
}
