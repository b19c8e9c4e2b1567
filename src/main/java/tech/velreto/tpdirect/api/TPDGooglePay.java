package tech.velreto.tpdirect.api;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.wallet.AutoResolveHelper;
import com.google.android.gms.wallet.IsReadyToPayRequest;
import com.google.android.gms.wallet.PaymentData;
import com.google.android.gms.wallet.PaymentDataRequest;
import com.google.android.gms.wallet.PaymentsClient;
import com.google.android.gms.wallet.TransactionInfo;
import com.google.android.gms.wallet.Wallet;
import com.google.android.gms.wallet.WalletConstants;

import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tech.velreto.tpdirect.R;
import tech.velreto.tpdirect.callback.TPDGetPrimeFailureCallback;
import tech.velreto.tpdirect.callback.TPDGooglePayGetPrimeSuccessCallback;
import tech.velreto.tpdirect.callback.TPDGooglePayListener;
import tech.velreto.tpdirect.callback.dto.TPDCardInfoDto;
import tech.velreto.tpdirect.callback.dto.TPDMerchantReferenceInfoDto;
import tech.velreto.tpdirect.exception.TPDGooglePayException;
import tech.velreto.tpdirect.model.TPDTaskListener;
import tech.velreto.tpdirect.utils.SDKLog;

import static tech.velreto.tpdirect.constant.TPDErrorConstants.ERROR_CAN_NOT_OBTAIN_PAYMENT_DATA;
import static tech.velreto.tpdirect.constant.TPDErrorConstants.ERROR_UNKNOWN;
import static tech.velreto.tpdirect.constant.TPDErrorConstants.MSG_CAN_NOT_OBTAIN_PAYMENT_DATA;
import static tech.velreto.tpdirect.constant.TPDErrorConstants.MSG_TPDGOOGLEPAY_INVALID_AUTH_METHODS;
import static tech.velreto.tpdirect.constant.TPDErrorConstants.MSG_UNKNOWN;

/**
 * For Google Pay payment usage.
 * Implements method: isGooglePayAvailable(), requestPayment(), getPrime().
 */
public class TPDGooglePay implements TPDTaskListener {
    /**
     * Both callbacks are replaced on every getPrime call, so the prime result is delivered to
     * whichever callbacks were passed most recently.
     */
    private TPDGetPrimeFailureCallback failureCallback;
    private TPDGooglePayGetPrimeSuccessCallback successCallback;
    private Context context;
    private Activity activity;
    private int environment;
    /**
     * Created in isGooglePayAvailable, or by requestPayment when that has not run on this instance.
     */
    private PaymentsClient paymentsClient;
    private TPDMerchant merchant;
    private TPDConsumer consumer;
    private String googlePayToken;
    private TPDSetup setup;

    /**
     * Create a Google Pay helper for the given merchant and consumer settings.
     * @param activity - The activity used to launch the Google Pay Service.
     * @param merchant - Merchant's supported methods of this transaction. Please refer to {@link TPDMerchant}.
     * @param consumer - Consumer's informations. Please refer to {@link TPDConsumer}.
     */
    public TPDGooglePay(Activity activity, TPDMerchant merchant, TPDConsumer consumer) {
        // Set before the argument check so the environment has a value even when the constructor
        // returns early.
        environment = WalletConstants.ENVIRONMENT_TEST;

        //Check for parameters
        if(activity==null||merchant==null||consumer==null){
            Log.e("TPDGooglePay","Incomplete parameters for TPDGooglePay constructor.");
            return;
        }else {
            this.merchant = merchant;
            this.consumer = consumer;
            // Only the Production server type selects the Google Pay production environment; every
            // other server type uses the test environment.
            environment = TPDSetup.getServerType().equals(TPDServerType.Production)?
                    WalletConstants.ENVIRONMENT_PRODUCTION:WalletConstants.ENVIRONMENT_TEST;
            this.activity = activity;
            // The application context is kept for setup and resource lookups. The activity is kept
            // separately because the Wallet client and the payment sheet need it.
            this.context=activity.getApplicationContext();
            this.setup=TPDSetup.getInstance(this.context);
        }
    }

    /**
     * Call this to generate prime for Google Pay.
     * Receive the resulting Prime via the callback successCallback.
     * @param paymentData - Google Pay payment data from onActivityResult.
     * @param successCallback - Callback implementation when generating the prime process succeed. Return Prime String.
     * @param failureCallback - Callback implementation when generating the prime process failed. Return error code and message.
     */
    public void getPrime(PaymentData paymentData, TPDGooglePayGetPrimeSuccessCallback successCallback, TPDGetPrimeFailureCallback failureCallback) {
        try{
            this.successCallback = successCallback;
            this.failureCallback = failureCallback;

            if(paymentData != null){
                // The Google Pay token sits at paymentMethodData.tokenizationData.token. If any
                // key is missing, a JSONException is thrown and reported as -4 below.
                googlePayToken=new JSONObject(paymentData.toJson())
                        .getJSONObject("paymentMethodData")
                        .getJSONObject("tokenizationData").getString("token");

                // The result comes back asynchronously through onTaskSuccess or onTaskFailed on
                // this object.
                TPDAPIHelper.getGooglePayPrime(context,
                        TPDSetup.getInstance(context).getAppID(),
                        TPDSetup.getInstance(context).getAppKey(),
                        googlePayToken,
                        this);
            }else if(failureCallback!= null){
                // Code 88009 means the payment data from onActivityResult was null.
                failureCallback.onFailure(ERROR_CAN_NOT_OBTAIN_PAYMENT_DATA, MSG_CAN_NOT_OBTAIN_PAYMENT_DATA);
            }
        }catch (Exception e){
            if(failureCallback != null) failureCallback.onFailure(ERROR_UNKNOWN, MSG_UNKNOWN);
        }
    }

    /**
     * Check if device supports Google Pay or not,
     * based on the merchant's supported networks and auth methods.
     * @param listener - A callback for checking if isReadyToPay request completed.
     */
    public void isGooglePayAvailable(final TPDGooglePayListener listener) {
        if(listener==null){
            Log.w("TPDGooglePay", "Need to add TPDGooglePayListener for checking Networks");
            return;
        }

        try{
            // The readiness check uses the same card networks and auth methods as the payment
            // request, but without a tokenization specification. Empty auth methods throw
            // TPDGooglePayException, which is reported to the listener below.
            JSONObject isReadyToPayRequest = buildBaseRequest()
                    .put("allowedPaymentMethods", new JSONArray().put(buildCardPaymentMethod()));

            IsReadyToPayRequest request = IsReadyToPayRequest.fromJson(isReadyToPayRequest.toString());
            if (request == null) {
                return;
            }

            // The client is built with the environment chosen in the constructor. requestPayment
            // reuses it.
            paymentsClient = Wallet.getPaymentsClient(
                    activity,
                    new Wallet.WalletOptions.Builder().setEnvironment(environment).build());

            Task<Boolean> task = paymentsClient.isReadyToPay(request);
            task.addOnCompleteListener(new OnCompleteListener<Boolean>() {
                @Override
                public void onComplete(Task<Boolean> task) {
                    try {
                        // getResult throws ApiException when the check itself failed. A completed
                        // check reports its boolean with an empty message.
                        boolean result = task.getResult(ApiException.class);
                        if(result) listener.onReadyToPayChecked(true, "");
                        else listener.onReadyToPayChecked(false, "");

                    } catch (ApiException exception) {
                        // The numeric status code is turned into its readable CommonStatusCodes
                        // name for the listener.
                        listener.onReadyToPayChecked(false, CommonStatusCodes.getStatusCodeString(exception.getStatusCode()));
                    }
                }
            });
        } catch(TPDGooglePayException exception){
            listener.onReadyToPayChecked(false, exception.getMessage());
        } catch(Exception e){
            listener.onReadyToPayChecked(false, e.getMessage());
        }

    }

    @Override
    public void onTaskFailed(int statusCode, String message, TPDAPIHelper.TPDAPI tpdApi) {
        switch (tpdApi){
            case GetGooglePayPrime:
                if(failureCallback!=null){
                    failureCallback.onFailure(statusCode, message);
                }
                break;
            default:
                SDKLog.e("TPDGooglePay", "Wrong tpdApi:"+tpdApi);
                break;
        }
    }

    @Override
    public void onTaskSuccess(JSONObject result, TPDAPIHelper.TPDAPI tpdApi) {
        switch (tpdApi){
            case GetGooglePayPrime:
                try{
                    String prime = result.getString("prime");
                    // card_info is required, and its absence leads to the -4 failure below.
                    // merchant_reference_info is optional: optJSONObject gives null when it is
                    // missing.
                    TPDCardInfoDto cardInfoDto = TPDCardInfoDto.valueOf(result.getJSONObject("card_info"));
                    TPDMerchantReferenceInfoDto merchantReferenceInfoDto = TPDMerchantReferenceInfoDto.valueOf(result.optJSONObject("merchant_reference_info"));

                    if(successCallback != null) successCallback.onSuccess(prime, cardInfoDto, merchantReferenceInfoDto);
                }catch (JSONException exception){
                    // Code -4 means the prime response lacked an expected field.
                    if(failureCallback != null) failureCallback.onFailure(ERROR_UNKNOWN, MSG_UNKNOWN);
                }
                break;
            default:
                SDKLog.e("TPDGooglePay", "Wrong tpdApi:"+tpdApi);
                break;
        }
    }

    /**
     * Create a Google Pay PaymentDataRequest object.
     * @param transactionInfo - Current transaction informations: price, price status and currency.
     * @return PaymentDataRequest object.
     */
    private PaymentDataRequest buildPaymentDataRequest(TransactionInfo transactionInfo)
            throws Exception {
        JSONObject paymentDataRequest = buildBaseRequest();

        //Tokenization specification for cardPaymentMethod
        JSONObject tokenizationSpec = new JSONObject();
        // Cards are tokenized by a payment gateway. The gateway name comes from a string resource
        // and the gateway merchant id is fixed.
        tokenizationSpec.put("type", "PAYMENT_GATEWAY");
        tokenizationSpec.put("parameters", new JSONObject()
                .put("gateway", this.context.getString(R.string.gateway_processor_name))
                .put("gatewayMerchantId", "tappay"));

        //cardPaymentMethod for allowedPaymentMethods
        JSONObject cardPaymentMethod = buildCardPaymentMethod();
        cardPaymentMethod.put("tokenizationSpecification", tokenizationSpec);

        //allowedPaymentMethods
        paymentDataRequest.put("allowedPaymentMethods", new JSONArray().put(cardPaymentMethod));

        //transactionInfo setting: info (ex. currency, amount) about the transaction
        JSONObject transactionInfoSetting = new JSONObject();
        transactionInfoSetting.put("totalPrice", transactionInfo.getTotalPrice());
        // The JSON request needs the status as a name string, not the WalletConstants int.
        transactionInfoSetting.put("totalPriceStatus", mapTotalPriceStatus(transactionInfo.getTotalPriceStatus()));
        transactionInfoSetting.put("currencyCode", transactionInfo.getCurrencyCode());
        paymentDataRequest.put("transactionInfo", transactionInfoSetting);

        //merchantInfo setting: info (ex. merchantName) about the merchant
        JSONObject merchantInfoSetting = new JSONObject().put("merchantName", merchant.getMerchantName());
        paymentDataRequest.put("merchantInfo", merchantInfoSetting);

        // email address required?
        paymentDataRequest.put("emailRequired", consumer.isEmailRequired());

        // shipping address required?
        if(consumer.isShippingAddressRequired()){
            // shippingAddressParameters is added only when a shipping address is required, so the
            // phone-number flag has no effect otherwise.
            paymentDataRequest.put("shippingAddressRequired", true);
            JSONObject shippingAddressParamsSetting = new JSONObject();
            // phone number required?
            shippingAddressParamsSetting.put("phoneNumberRequired", consumer.isPhoneNumberRequired());
            paymentDataRequest.put("shippingAddressParameters", shippingAddressParamsSetting);
        }

        return PaymentDataRequest.fromJson(paymentDataRequest.toString());
    }

    /**
     * Maps the WalletConstants price status to its JSON name. Any unrecognised value falls back to
     * FINAL.
     */
    private String mapTotalPriceStatus(int googlePayTotalPriceStatus){
        String totalPriceStatus="";

        switch (googlePayTotalPriceStatus){
            case WalletConstants.TOTAL_PRICE_STATUS_NOT_CURRENTLY_KNOWN:
                totalPriceStatus = "NOT_CURRENTLY_KNOWN";
                break;
            case WalletConstants.TOTAL_PRICE_STATUS_ESTIMATED:
                totalPriceStatus = "ESTIMATED";
                break;
            case WalletConstants.TOTAL_PRICE_STATUS_FINAL:
            default:
                totalPriceStatus = "FINAL";
                break;
        }

        return totalPriceStatus;
    }

    /**
     * Map internal TPDCardType to Google PaymentMethod CardNetwork.
     *
     * @param cardTypes - supported CardTypes from TPDirect.
     * @return corresponding GooglePay SupportedNetworks.
     */
    private HashSet<String> mapCardNetworks(TPDCard.CardType[] cardTypes) {
        // A set drops duplicates: {VISA, VISA, JCB} gives {VISA, JCB}. Its iteration order is
        // unspecified, so the JSON network order may vary. If no type maps, the network list is
        // empty.
        HashSet<String> supportedNetworks = new HashSet<>();

        // cardTypes must be non-null, so the merchant's supported networks need to be set before a
        // request is built.
        for(int i=0; i<cardTypes.length; i++){
            String type;

            // Card type values: 1 JCB, 2 VISA, 3 MasterCard, 4 AMEX; others are skipped.
            switch (cardTypes[i].getValue()){
                case 1:
                    type = "JCB";
                    break;
                case 2:
                    type = "VISA";
                    break;
                case 3:
                    type = "MASTERCARD";
                    break;
                case 4:
                    type = "AMEX";
                    break;
                default:
                    continue;
            }
            supportedNetworks.add(type);
        }
        return supportedNetworks;
    }

    /**
     * Map internal TPDCard.AuthMethod to Google Pay allowed auth methods.
     *
     * @param authMethods - supported auth methods.
     * @return corresponding GooglePay Allowed Auth Methods.
     */
    private JSONArray mapAuthMethods(TPDCard.AuthMethod[] authMethods) {
        JSONArray result = new JSONArray();

        for(TPDCard.AuthMethod authMethod:authMethods){
            // Each auth method's value is passed through unchanged as the Google Pay auth method
            // string.
            result.put(authMethod.getValue());
        }

        return result;
    }

    private JSONObject buildBaseRequest() throws JSONException {
        // Both readiness and payment requests start from Google Pay API version 2.0.
        return new JSONObject()
                .put("apiVersion", 2)
                .put("apiVersionMinor", 0);
    }

    private JSONObject buildCardPaymentMethod() throws JSONException, TPDGooglePayException{
        //cardPaymentMethod
        JSONObject cardPaymentMethod = new JSONObject();
        cardPaymentMethod.put("type", "CARD");
        //allowedCardNetworks
        JSONArray mappedCardNetworks = new JSONArray();
        HashSet<String> supportedNetworks = mapCardNetworks(merchant.getSupportedNetworks());
        for (String cardNetwork : supportedNetworks) {
            mappedCardNetworks.put(cardNetwork);
        }

        //allowedAuthMethods
        JSONArray authMethods;
        // An empty or null auth-method list throws, so no request is built without at least one
        // auth method.
        if(merchant.getSupportedAuthMethods()!=null&&merchant.getSupportedAuthMethods().length>0){
            authMethods = mapAuthMethods(merchant.getSupportedAuthMethods());
        }else{
            throw new TPDGooglePayException(MSG_TPDGOOGLEPAY_INVALID_AUTH_METHODS);
        }

        cardPaymentMethod.put("parameters", new JSONObject()
                .put("allowedAuthMethods", authMethods)
                .put("allowedCardNetworks", mappedCardNetworks));
        return cardPaymentMethod;
    }

    /**
     * Call this to launch Google Pay.
     * The resulting payment data is delivered to the activity's onActivityResult with the given request code.
     * @param transactionInfo - Current transaction infomations: currency and amount.
     * @param loadPaymentDataRequestCode - The request code for loading payment data.
     */
    public void requestPayment(TransactionInfo transactionInfo, int loadPaymentDataRequestCode){
        try{
            // A TPDGooglePayException from empty auth methods is logged below and no payment sheet
            // is shown.
            PaymentDataRequest request = buildPaymentDataRequest(transactionInfo);
            if (request != null) {
                if (paymentsClient == null) {
                    paymentsClient = Wallet.getPaymentsClient(
                            activity,
                            new Wallet.WalletOptions.Builder().setEnvironment(environment).build());
                }
                // The selected PaymentData is delivered to the activity's onActivityResult under
                // this request code. It is then handed to getPrime.
                AutoResolveHelper.resolveTask(
                        paymentsClient.loadPaymentData(request), activity, loadPaymentDataRequestCode);
            }
        }catch (TPDGooglePayException exception){
            Log.e("TPDGooglePay", exception.getMessage());
        }catch (Exception e){
            Log.e("TPDGooglePay", "requestPayment failed", e);
        }
    }
}
