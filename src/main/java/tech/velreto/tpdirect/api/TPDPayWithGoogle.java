/*
 * Wraps the Google Pay wallet flow for a merchant. It checks whether the user is ready to pay,
 * opens the payment sheet, and exchanges the returned payment token for a prime through
 * TPDAPIHelper. canUserPayWithGoogle creates the PaymentsClient that requestPayment later uses, so
 * it must run first. The app then passes the PaymentData from its activity result to getPrime,
 * which stores the callbacks and registers this object as the TPDTaskListener. Server results come
 * back through onTaskSuccess and onTaskFailed. These notify the callbacks and then request a fraud
 * id, whose c1 value is saved in TPDSetup and sent with later requests. Exceptions in the public
 * entry points are sent to TPDReporter instead of being thrown.
 */
package tech.velreto.tpdirect.api;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.wallet.AutoResolveHelper;
import com.google.android.gms.wallet.CardRequirements;
import com.google.android.gms.wallet.IsReadyToPayRequest;
import com.google.android.gms.wallet.PaymentData;
import com.google.android.gms.wallet.PaymentDataRequest;
import com.google.android.gms.wallet.PaymentMethodTokenizationParameters;
import com.google.android.gms.wallet.PaymentsClient;
import com.google.android.gms.wallet.TransactionInfo;
import com.google.android.gms.wallet.Wallet;
import com.google.android.gms.wallet.WalletConstants;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import tech.velreto.tpdirect.R;
import tech.velreto.tpdirect.callback.TPDPayWithGoogleListener;
import tech.velreto.tpdirect.callback.TPDTokenFailureCallback;
import tech.velreto.tpdirect.callback.TPDTokenSuccessCallback;
import tech.velreto.tpdirect.model.TPDTaskListener;
import tech.velreto.tpdirect.utils.SDKLog;

import static tech.velreto.tpdirect.constant.TPDErrorConstants.ERROR_CAN_NOT_OBTAIN_PAYMENT_DATA;
import static tech.velreto.tpdirect.constant.TPDErrorConstants.ERROR_UNKNOWN;
import static tech.velreto.tpdirect.constant.TPDErrorConstants.MSG_CAN_NOT_OBTAIN_PAYMENT_DATA;
import static tech.velreto.tpdirect.constant.TPDErrorConstants.MSG_UNKNOWN;

/**
 * Implements TPDTaskListener so that both the prime request and the follow-up fraud id request
 * report back to the same instance, told apart by the TPDAPI value.
 */
@Deprecated
public class TPDPayWithGoogle implements TPDTaskListener {
    /**
     * Used to build the PaymentsClient and as the host for the payment sheet; it stays null if the
     * constructor rejected its arguments.
     */
    private Activity activity;
    /**
     * Application context taken from the activity, used for string resources, TPDSetup lookups and
     * failure reports.
     */
    private Context context;

    private TPDMerchant merchant;
    private TPDConsumer consumer;
    /**
     * Assigned only in canUserPayWithGoogle; requestPayment dereferences it, so calling
     * requestPayment first throws inside its try block and the exception is only reported.
     */
    private PaymentsClient paymentsClient;
    /**
     * Kept from the latest getPrime call so the asynchronous task results can reach the caller; a
     * later getPrime call replaces both callbacks.
     */
    private TPDTokenSuccessCallback successCallback;
    private TPDTokenFailureCallback failureCallback;
    private String googlePayToken;
    /**
     * Starts as sandbox and is replaced in the constructor according to the configured server
     * type.
     */
    private int environment = WalletConstants.ENVIRONMENT_SANDBOX;
    private TPDSetup setup;

    /**
     * Constructor of TPDPayWithGoogle
     *
     * @param activity Able to obtain from current context.
     * @param merchant Includes merchant's information.
     * @param consumer Includes consumer's information.
     */
    @Deprecated
    public TPDPayWithGoogle(Activity activity, TPDMerchant merchant, TPDConsumer consumer) {
        // If any argument is null, the constructor logs and returns, leaving every field null or
        // at its default, so later calls fail inside their own try blocks.
        if (activity == null || merchant == null || consumer == null) {
            Log.e("TPDPayWithGoogle", "Incomplete parameters for TPDPayWithGoogle constructor.");
            return;
        }

        this.merchant = merchant;
        this.consumer = consumer;
        // Only TPDServerType.Production selects the production wallet environment; any other
        // server type keeps sandbox.
        environment = TPDSetup.getServerType().equals(TPDServerType.Production) ? WalletConstants.ENVIRONMENT_PRODUCTION : WalletConstants.ENVIRONMENT_SANDBOX;
        this.activity = activity;
        context = activity.getApplicationContext();
        setup = TPDSetup.getInstance(context);
    }

    /**
     * Builds the request for the payment sheet. It allows plain and tokenized cards, limits card
     * networks to the merchant's supported types, and copies the consumer's phone, email and
     * shipping-address requirements.
     */
    private PaymentDataRequest buildPaymentDataRequest(TransactionInfo transactionInfo) {
        ArrayList<Integer> allowedCardNetworks = new ArrayList<>();
        // Converts the merchant's card types into wallet network constants; for example, card type
        // values {2, 3} become VISA and MASTERCARD.
        for (int network : toNetworkIds(this.merchant.getSupportedNetworks())) {
            allowedCardNetworks.add(network);
        }
        PaymentDataRequest.Builder builder = PaymentDataRequest.newBuilder()
                .setTransactionInfo(transactionInfo)
                .addAllowedPaymentMethod(WalletConstants.PAYMENT_METHOD_CARD)
                .addAllowedPaymentMethod(WalletConstants.PAYMENT_METHOD_TOKENIZED_CARD)
                .setPhoneNumberRequired(consumer.isPhoneNumberRequired())
                .setEmailRequired(consumer.isEmailRequired())
                .setShippingAddressRequired(consumer.isShippingAddressRequired())
                .setCardRequirements(
                        CardRequirements.newBuilder()
                                .addAllowedCardNetworks(allowedCardNetworks)
                                .build());

        // Payment-gateway tokenization makes Google Pay return a token for the gateway named in
        // the string resource, under a fixed gateway merchant id; getPrime later reads this token
        // from PaymentData.
        builder.setPaymentMethodTokenizationParameters(PaymentMethodTokenizationParameters.newBuilder()
                .setPaymentMethodTokenizationType(WalletConstants.PAYMENT_METHOD_TOKENIZATION_TYPE_PAYMENT_GATEWAY)
                .addParameter("gateway", this.context.getString(R.string.gateway_processor_name))
                .addParameter("gatewayMerchantId", "tappay")
                .build());

        return builder.build();
    }

    /**
     * Maps card type values to Google Pay card network ids.
     */
    private int[] toNetworkIds(TPDCard.CardType[] arr) {
        // The output array has the same length and order as the input, with one network id per
        // card type.
        int[] networkIds = new int[arr.length];
        for (int i = 0; i < arr.length; i++) {
            switch (arr[i].getValue()) {
                // Value 0 and every unlisted value both map to CARD_NETWORK_OTHER.
                case 0:
                    networkIds[i] = WalletConstants.CARD_NETWORK_OTHER;
                    break;
                case 1:
                    networkIds[i] = WalletConstants.CARD_NETWORK_JCB;
                    break;
                case 2:
                    networkIds[i] = WalletConstants.CARD_NETWORK_VISA;
                    break;
                case 3:
                    networkIds[i] = WalletConstants.CARD_NETWORK_MASTERCARD;
                    break;
                case 4:
                    networkIds[i] = WalletConstants.CARD_NETWORK_AMEX;
                    break;
                default:
                    networkIds[i] = WalletConstants.CARD_NETWORK_OTHER;
                    break;
            }
        }
        return networkIds;
    }

    @Deprecated
    public void canUserPayWithGoogle(final TPDPayWithGoogleListener listener) {
        try {
            // Without a listener there is nothing to report to, so the method returns before any
            // client is created; requestPayment would then find no PaymentsClient.
            if (listener == null) {
                Log.w("TPDPayWithGoogle", "Need to add TPDPayWithGoogleListener for checking Networks");
                return;
            }
            // Replaces any earlier client, using the environment chosen in the constructor.
            this.paymentsClient = Wallet.getPaymentsClient(
                    this.activity,
                    new Wallet.WalletOptions.Builder().setEnvironment(environment).build());
            IsReadyToPayRequest.Builder builder = IsReadyToPayRequest.newBuilder().addAllowedPaymentMethod(WalletConstants.PAYMENT_METHOD_CARD)
                    .addAllowedPaymentMethod(WalletConstants.PAYMENT_METHOD_TOKENIZED_CARD);
            Task<Boolean> task = paymentsClient.isReadyToPay(builder.build());
            task.addOnCompleteListener(new OnCompleteListener<Boolean>() {
                @Override
                public void onComplete(Task<Boolean> task) {
                    try {
                        // getResult throws ApiException when the readiness check itself failed;
                        // that case is reported as not ready, like a false result. The message
                        // argument is always empty.
                        if (task.getResult(ApiException.class)) {
                            listener.onReadyToPayChecked(true, "");
                        } else {
                            listener.onReadyToPayChecked(false, "");
                        }
                    } catch (ApiException exception) {
                        listener.onReadyToPayChecked(false, "");
                    }
                }
            });
        } catch (Exception e) {
            TPDReporter.sendExceptionHappendReport(this.context, e);
        }
    }

    /**
     * Get prime from GooglePay
     *
     * @param paymentData     PaymentData object from google pay
     * @param successCallback TPDTokenSuccessCallback interface
     * @param failureCallback TPDTokenFailureCallback interface
     */
    @Deprecated
    public void getPrime(PaymentData paymentData, TPDTokenSuccessCallback successCallback, TPDTokenFailureCallback failureCallback) {
        try {
            // Callbacks are stored before the null check so that task results from this call go to
            // the newest callbacks.
            this.successCallback = successCallback;
            this.failureCallback = failureCallback;

            // A null PaymentData fails at once with the cannot-obtain-payment-data error, and no
            // server request is made.
            if (paymentData == null) {
                if (failureCallback != null)
                    failureCallback.onFailure(ERROR_CAN_NOT_OBTAIN_PAYMENT_DATA, MSG_CAN_NOT_OBTAIN_PAYMENT_DATA);
                return;
            }
            this.googlePayToken = paymentData.getPaymentMethodToken().getToken();
            // Sends the app id, app key, the Google Pay token and the stored c1 value; the result
            // arrives later in onTaskSuccess or onTaskFailed under GetGooglePayPrime.
            TPDAPIHelper.getGooglePayPrime(
                    this.context,
                    TPDSetup.getInstance(this.context).getAppID(), TPDSetup.getInstance(this.context).getAppKey(), googlePayToken,
                    TPDSetup.getInstance(this.context).getStoredC1(),
                    this);
        } catch (Exception e) {
            TPDReporter.sendExceptionHappendReport(this.context, e);
        }
    }

    @Override
    public void onTaskFailed(int status, String msg, TPDAPIHelper.TPDAPI api) {
        switch (api) {
            case GetGooglePayPrime:
                // The caller hears of the failure first; then a fraud id is still requested and
                // the failure is reported to the server.
                if (this.failureCallback != null)
                    failureCallback.onFailure(status, msg);
                TPDAPIHelper.getFraudId(this.context, TPDSetup.getInstance(this.context).getAppID(), TPDSetup.getInstance(this.context).getAppKey(),
                        TPDSetup.getInstance(this.context).getStoredC1(),
                        this);
                TPDReporter.sendApiFailedReport(this.context, TPDAPIHelper.TPDAPI.GetGooglePayPrime, "", status, msg, "", "");
                break;
            // A fraud id failure is only logged and reported; no user callback is called, and the
            // stored c1 stays as it was.
            case GetFraudId:
                SDKLog.d("TPDPayWithGoogle", " Get fraud id failed :" + msg);
                TPDReporter.sendApiFailedReport(this.context, TPDAPIHelper.TPDAPI.GetFraudId, "", status, msg, "", "");
                break;
            default:
                SDKLog.e("TPDPayWithGoogle", "Wrong tpdApi:" + api);
                break;
        }
    }

    @Override
    public void onTaskSuccess(JSONObject json, TPDAPIHelper.TPDAPI api) {
        switch (api) {
            case GetGooglePayPrime:
                try {
                    // A success response without a prime key throws JSONException, which becomes
                    // the unknown-error failure callback instead of a success.
                    String prime = json.getString("prime");
                    if (this.successCallback != null)
                        this.successCallback.onSuccess(prime, new TPDCardInfo("", "", "", 0, 0, "", "", ""));
                } catch (JSONException e) {
                    if (this.failureCallback != null)
                        this.failureCallback.onFailure(ERROR_UNKNOWN, MSG_UNKNOWN);
                }
                // Runs after both the success and the JSON-error branch, so every prime response
                // that reached success triggers one fraud id refresh.
                TPDAPIHelper.getFraudId(this.context, TPDSetup.getInstance(this.context).getAppID(), TPDSetup.getInstance(this.context).getAppKey(),
                        TPDSetup.getInstance(this.context).getStoredC1(),
                        this);
                break;
            case GetFraudId:
                try {
                    // Saving c1 makes the next TPDAPIHelper calls and reports send this value
                    // through getStoredC1; a response without c1 leaves the old value in place.
                    String c1 = json.getString("c1");
                    TPDSetup.getInstance(this.context).saveC1(c1);
                } catch (Exception e) {
                    SDKLog.d("TPDPayWithGoogle", " exception while get fraud id :" + e.getMessage());
                }
                break;
            default:
                SDKLog.e("TPDPayWithGoogle", "Wrong tpdApi:" + api);
                break;
        }
    }

    /**
     * Request payment
     *
     * @param transactionInfo TransactionInfo object required for payment
     */
    @Deprecated
    public void requestPayment(TransactionInfo transactionInfo, int loadPaymentDataRequestCode) {
        try {
            // buildPaymentDataRequest reads merchant and consumer, so it needs a successfully
            // constructed instance.
            PaymentDataRequest request = buildPaymentDataRequest(transactionInfo);
            if (request != null) {
                // AutoResolveHelper shows the Google Pay sheet and returns its outcome to the
                // activity's onActivityResult under loadPaymentDataRequestCode, where the app
                // obtains the PaymentData to pass to getPrime.
                AutoResolveHelper.resolveTask(
                        paymentsClient.loadPaymentData(request),
                        this.activity,
                        loadPaymentDataRequestCode);
            }

        } catch (Exception e) {
            TPDReporter.sendExceptionHappendReport(this.context, e);
        }
    }
}
