package tech.velreto.tpdirect.api;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import tech.velreto.tpdirect.callback.TPDGetPrimeFailureCallback;
import tech.velreto.tpdirect.callback.TPDLinePayGetPrimeSuccessCallback;
import tech.velreto.tpdirect.callback.TPDLinePayResultListener;
import tech.velreto.tpdirect.exception.TPDLinePayException;
import tech.velreto.tpdirect.model.TPDTaskListener;
import tech.velreto.tpdirect.model.Validation;
import tech.velreto.tpdirect.utils.SDKLog;
import tech.velreto.tpdirect.utils.TPDUtil;

import static tech.velreto.tpdirect.constant.TPDErrorConstants.ERROR_LINE_PAY_IS_UNAVAILABLE;
import static tech.velreto.tpdirect.constant.TPDErrorConstants.ERROR_TPDLINEPAY_INVALID_DATA_FOR_PARSING_LINEPAY_RESULT;
import static tech.velreto.tpdirect.constant.TPDErrorConstants.ERROR_UNKNOWN;
import static tech.velreto.tpdirect.constant.TPDErrorConstants.MSG_LINE_PAY_IS_UNAVAILABLE;
import static tech.velreto.tpdirect.constant.TPDErrorConstants.MSG_TPDLINEPAY_INVALID_DATA_FOR_PARSING_LINEPAY_RESULT;
import static tech.velreto.tpdirect.constant.TPDErrorConstants.MSG_UNKNOWN;

/**
 * A payment class for Line Pay.
 * requires getPrime() and parseToLinePayResult() for normal usage
 */
public class TPDLinePay implements TPDTaskListener {

    /**
     * Prime callbacks are replaced on each getPrime call. The result listener is replaced on each
     * parseToLinePayResult call.
     */
    private TPDGetPrimeFailureCallback primeFailureCallback;
    private TPDLinePayGetPrimeSuccessCallback linePaySuccessCallback;
    private TPDLinePayResultListener resultListener;
    private Context context;

    /**
     * Validate and save the merchant's app launch uri for Line Pay.
     * @param context - application context.
     * @param appLaunchUri - the app launch uri for Line Pay.
     * @throws TPDLinePayException - will throw if app uri is incorrect.
     */
    public TPDLinePay(Context context, String appLaunchUri) throws TPDLinePayException {
        // The URI is stored only if it validates. getPrime later sends it, and
        // parseToLinePayResult checks incoming redirects against it.
        if(Validation.isUriValid(appLaunchUri)){
            // Only the application context is kept, which is why redirectWithUrl needs
            // FLAG_ACTIVITY_NEW_TASK.
            this.context = context.getApplicationContext();
            //save the merchant uri
            TPDSetup.getInstance(context).saveMerchantAppLaunchUri(appLaunchUri);
        }else{
            String message = "This app uri is invalid. : " + appLaunchUri;
            throw new TPDLinePayException(message);
        }
    }

    /**
     * Check if Line Pay (version code 230 or later) is installed on current device.
     * @param context - application context.
     * @return true if target app is installed.
     */
    private static boolean isLinePayInstalled(Context context) {
        boolean result = false;
        try {
            PackageManager manager = context.getPackageManager();
            // A missing package throws NameNotFoundException and counts as not installed. An
            // installed version below 230 also counts as not installed.
            PackageInfo info = manager.getPackageInfo("jp.naver.line.android", 0);
            int version = info.versionCode;
            if (230 <= version) {
                result = true;
            }
        } catch (PackageManager.NameNotFoundException e) {
            result = false;
        }
        return result;
    }

    /**
     * Check if Line Pay is installed or running on tablet.
     * @param context - application context.
     * @return true if available.
     */
    public static boolean isLinePayAvailable(Context context) {
        // A tablet counts as available even without the app installed. The real installed state is
        // sent separately in getPrime.
        if (TPDUtil.isTablet(context)) {
            return true;
        } else {
            return isLinePayInstalled(context);
        }
    }

    /**
     * Call this to generate prime for Line Pay.
     * Receive the resulting Prime via the callback successCallback.
     * @param successCallback - callback for get prime success.
     * @param primeFailureCallback - callback for failed to get prime.
     */
    public void getPrime(TPDLinePayGetPrimeSuccessCallback successCallback, TPDGetPrimeFailureCallback primeFailureCallback){
        try{
            // When unavailable, failure is reported with code 88008 and no request is sent.
            if(isLinePayAvailable(this.context)){
                this.linePaySuccessCallback = successCallback;
                this.primeFailureCallback = primeFailureCallback;
                TPDAPIHelper.getLinePayPrime(this.context,
                        TPDSetup.getInstance(context).getAppID(),
                        TPDSetup.getInstance(context).getAppKey(),
                        TPDLinePay.isLinePayInstalled(this.context),
                        TPDSetup.getInstance(context).getMerchantAppLaunchUri(),
                        this);
            }else{
                //should call the prime fail with line pay is not being installed.
                if(primeFailureCallback != null) primeFailureCallback.onFailure(ERROR_LINE_PAY_IS_UNAVAILABLE, MSG_LINE_PAY_IS_UNAVAILABLE);
            }
        }catch(Exception e){
        }

    }

    @Override
    public void onTaskFailed(int statusCode, String message, TPDAPIHelper.TPDAPI tpdApi) {
        switch (tpdApi){
            case GetLinePayPrime:
                if(primeFailureCallback != null) {
                    primeFailureCallback.onFailure(statusCode, message);
                }
                break;
            case ConfirmLinePay:
                if(resultListener != null) {
                    resultListener.onParseFail(statusCode, message);
                }
                break;
            default:
                SDKLog.e("TPDLinePay", "Wrong tpdApi:"+tpdApi);
                break;
        }
    }

    @Override
    public void onTaskSuccess(JSONObject result, TPDAPIHelper.TPDAPI tpdApi) {
        switch (tpdApi){
            case GetLinePayPrime:
                try{
                    // The cs_key is saved before the prime is handed to the success callback, so
                    // it is already stored when the callback runs.
                    String csKey = result.getString("cs_key");
                    TPDSetup.getInstance(this.context).saveCsKey(csKey);

                    String prime = result.getString("prime");
                    if(linePaySuccessCallback != null) linePaySuccessCallback.onSuccess(prime);
                }catch (JSONException exception){
                    if(primeFailureCallback != null) {
                        primeFailureCallback.onFailure(ERROR_UNKNOWN, MSG_UNKNOWN);
                    }
                }
                break;
            case ConfirmLinePay:
                try{
                    // The status arrives as a string and is parsed to int. A non-numeric status
                    // falls into the catch and is reported as -4.
                    String status = result.getString("status");
                    String recTradeId = result.getString("rec_trade_id");
                    String bankTransactionId = result.getString("bank_transaction_id");
                    String orderNumber = result.getString("order_number");
                    if(resultListener != null) {
                        resultListener.onParseSuccess(TPDLinePayResult.generateTPDLinePayResult(Integer.parseInt(status), recTradeId, bankTransactionId, orderNumber));
                    }
                }catch (Exception e){
                    if(resultListener != null) resultListener.onParseFail(ERROR_UNKNOWN, MSG_UNKNOWN);
                }
                break;
            default:
                SDKLog.e("TPDLinePay", "Wrong tpdApi:"+tpdApi);
                break;
        }
    }

    /**
     * Parse the uri from Line Pay redirection.
     * @param context The context will send the redirection intent from Line Pay.
     * @param data - Deep link data from Line Pay.
     * @param callback - The callback for Line Pay result parsing.
     */
    public void parseToLinePayResult(Context context, Uri data, TPDLinePayResultListener callback) {
        if(callback == null){
            Log.e("TPDLinePay", "TPDLinePayResultListener must be given.");
        }

        // Kept so the asynchronous confirm result, routed through the ConfirmLinePay cases,
        // reaches this listener.
        this.resultListener = callback;

        if(data == null || data.toString().isEmpty()){
            callback.onParseFail(ERROR_TPDLINEPAY_INVALID_DATA_FOR_PARSING_LINEPAY_RESULT, MSG_TPDLINEPAY_INVALID_DATA_FOR_PARSING_LINEPAY_RESULT);
            // handle wrong Line Pay parse data.
            return;
        }
        SDKLog.d("TPDLinePay", "Now parsing incoming intent:"+data.toString());
        // The redirect must contain the stored merchant launch URI as a substring; any other URI
        // fails with 88010.
        if(!data.toString().contains(TPDSetup.getInstance(context).getMerchantAppLaunchUri())) {
            callback.onParseFail(ERROR_TPDLINEPAY_INVALID_DATA_FOR_PARSING_LINEPAY_RESULT, MSG_TPDLINEPAY_INVALID_DATA_FOR_PARSING_LINEPAY_RESULT);
            // handle wrong Line Pay parse data.
            return;
        }

        try{
            // Both action and url_id are required. getQueryParameter throws on non-hierarchical
            // URIs, and that case is also reported as 88010.
            if(data.getQueryParameter("action") == null){
                callback.onParseFail(ERROR_TPDLINEPAY_INVALID_DATA_FOR_PARSING_LINEPAY_RESULT, MSG_TPDLINEPAY_INVALID_DATA_FOR_PARSING_LINEPAY_RESULT);
                // handle wrong Line Pay parse data.
                return;
            }
            if(data.getQueryParameter("url_id") == null){
                callback.onParseFail(ERROR_TPDLINEPAY_INVALID_DATA_FOR_PARSING_LINEPAY_RESULT, MSG_TPDLINEPAY_INVALID_DATA_FOR_PARSING_LINEPAY_RESULT);
                return;
            }
        }catch (Exception e){
            callback.onParseFail(ERROR_TPDLINEPAY_INVALID_DATA_FOR_PARSING_LINEPAY_RESULT, MSG_TPDLINEPAY_INVALID_DATA_FOR_PARSING_LINEPAY_RESULT);
            // handle wrong Line Pay parse data.
            return;
        }

        // The confirm result arrives later in onTaskSuccess or onTaskFailed under ConfirmLinePay.
        TPDAPIHelper.confirmLinePay(context, data.getQueryParameter("action"), data.getQueryParameter("url_id"), this);
    }

    /**
     * Redirect to target uri by given string.
     * @param redirectUrl - target uri.
     */
    public void redirectWithUrl(String redirectUrl){
        Uri uri = Uri.parse(redirectUrl);
        Intent linePayIntent = new Intent(Intent.ACTION_VIEW, uri);
        // Required because the stored context is the application context, not an activity.
        linePayIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(linePayIntent);
    }

}
