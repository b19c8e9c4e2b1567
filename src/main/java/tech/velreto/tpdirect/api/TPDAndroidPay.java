/*
 * Wraps the Google Wallet flow in steps that must run in order. canUserPayWithNetworks builds the
 * GoogleApiClient and reports readiness to a listener. generateBuyButton and confirmWallet throw
 * unless that client exists. generateBuyButton installs a wallet fragment that asks for a masked
 * wallet, and confirmWallet asks for the full wallet. getPrime sends the full wallet's payment
 * token through TPDAPIHelper, which answers asynchronously through onTaskSuccess or onTaskFailed.
 * After every prime attempt, successful or not, a new fraud id (c1) is requested and saved in
 * TPDSetup for later calls.
 */
package tech.velreto.tpdirect.api;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.widget.FrameLayout;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.BooleanResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.wallet.FullWallet;
import com.google.android.gms.wallet.FullWalletRequest;
import com.google.android.gms.wallet.IsReadyToPayRequest;
import com.google.android.gms.wallet.MaskedWallet;
import com.google.android.gms.wallet.MaskedWalletRequest;
import com.google.android.gms.wallet.Wallet;
import com.google.android.gms.wallet.WalletConstants;
import com.google.android.gms.wallet.fragment.SupportWalletFragment;
import com.google.android.gms.wallet.fragment.WalletFragmentInitParams;
import com.google.android.gms.wallet.fragment.WalletFragmentOptions;
import com.google.android.gms.wallet.fragment.WalletFragmentStyle;

import org.json.JSONException;
import org.json.JSONObject;

import tech.velreto.tpdirect.callback.TPDAndroidPayListener;
import tech.velreto.tpdirect.callback.TPDTokenFailureCallback;
import tech.velreto.tpdirect.callback.TPDTokenSuccessCallback;
import tech.velreto.tpdirect.exception.TPDAndroidPayException;
import tech.velreto.tpdirect.model.TPDTaskListener;
import tech.velreto.tpdirect.utils.SDKLog;
import tech.velreto.tpdirect.utils.TPDAndroidPayUtil;

import static tech.velreto.tpdirect.constant.TPDErrorConstants.ERROR_UNKNOWN;
import static tech.velreto.tpdirect.constant.TPDErrorConstants.MSG_ANDROIDPAY_AVAILABILITY_DETERMINATION;
import static tech.velreto.tpdirect.constant.TPDErrorConstants.MSG_TOTAL_AMOUNT_UNDER_ZERO;
import static tech.velreto.tpdirect.constant.TPDErrorConstants.MSG_TPDCART_AMOUNT_UNDER_ZERO;
import static tech.velreto.tpdirect.constant.TPDErrorConstants.MSG_UNKNOWN;

/**
 * This class is for setupping consumer's payment information. You can instantiate TPDAndroidPay
 * instance first, then use its public functions.
 * <p/>
 * <b>Important</b> This class has been deprecated.
 */
@Deprecated
public class TPDAndroidPay implements GoogleApiClient.OnConnectionFailedListener, TPDTaskListener {
    private TPDMerchant merchant;
    private TPDConsumer consumer;
    private TPDSetup setup;
    private Context context;
    /**
     * Starts as the test environment; the constructor switches it to production only when TPDSetup
     * reports the Production server type.
     */
    private int environment = WalletConstants.ENVIRONMENT_TEST;
    /**
     * Null until canUserPayWithNetworks runs; generateBuyButton and confirmWallet treat null as
     * "readiness not yet checked" and throw.
     */
    private GoogleApiClient googleApiClient;
    /**
     * Saved by canUserPayWithNetworks so that onConnectionFailed can answer the same listener.
     */
    private TPDAndroidPayListener listener;
    private FragmentActivity activity;
    private SupportWalletFragment walletFragment;
    /**
     * Both callbacks are stored by getPrime and read later by onTaskSuccess or onTaskFailed; a
     * second getPrime call before the first answers replaces them.
     */
    private TPDTokenSuccessCallback successCallback;
    private TPDTokenFailureCallback failureCallback;
    private String paymentToken;

    /**
     * Setup TPDAndroidPay instance.
     *
     * @param fragmentActivity activity
     * @param merchant         TPDMerchant
     * @param consumer         TPDConsumer
     */
    @Deprecated
    public TPDAndroidPay(@NonNull FragmentActivity fragmentActivity, @NonNull TPDMerchant merchant, @NonNull TPDConsumer consumer) {
        // On any null argument the constructor only logs and returns, leaving every field at its
        // default, including a null merchant, activity and context.
        if (fragmentActivity == null || merchant == null || consumer == null) {
            Log.e("TPDAndroidPay", "Incomplete parameters for TPDAndroidPay constructor.");
            return;
        }
        this.merchant = merchant;
        this.consumer = consumer;
        environment = TPDSetup.getServerType().equals(TPDServerType.Production) ? WalletConstants.ENVIRONMENT_PRODUCTION : WalletConstants.ENVIRONMENT_TEST;
        activity = fragmentActivity;
        // The application context serves TPDSetup and the reports, while the activity itself is
        // kept for building the client and for the fragment manager.
        context = fragmentActivity.getApplicationContext();
        setup = TPDSetup.getInstance(context);
    }

    // Maps card types to Wallet card network codes
    private int[] toNetworkCodes(TPDCard.CardType[] networks) {
        int[] networkCodes = new int[networks.length];
        for (int i = 0; i < networks.length; i++) {
            switch (networks[i].getValue()) {
                case 0:
                    networkCodes[i] = WalletConstants.CARD_NETWORK_OTHER;
                    break;
                case 1:
                    networkCodes[i] = WalletConstants.CARD_NETWORK_JCB;
                    break;
                case 2:
                    networkCodes[i] = WalletConstants.CARD_NETWORK_VISA;
                    break;
                case 3:
                    networkCodes[i] = WalletConstants.CARD_NETWORK_MASTERCARD;
                    break;
                case 4:
                    networkCodes[i] = WalletConstants.CARD_NETWORK_AMEX;
                    break;
                default:
                    networkCodes[i] = WalletConstants.CARD_NETWORK_OTHER;
                    break;
            }
        }
        return networkCodes;
    }

    /**
     * Determine the consumer is ready to use Android Pay or not.
     *
     * @param listener Check this for determining the consumer is ready to pay or not.
     * @param networks The card networks that supported by merchant. We suggest that you set them as
     *                 the same as the ones used while instantiating TPDMerchant.
     * <p>
     * <b>Important</b> This function has been deprecated.
     */
    @Deprecated
    public void canUserPayWithNetworks(@NonNull final TPDAndroidPayListener listener,
                                       TPDCard.CardType... networks) {
        try {
            // Returning here happens before the client is built, so googleApiClient stays null and
            // the later steps will throw.
            if (listener == null) {
                Log.w("TPDAndroidPay", "Need to add TPDAndroidPayListener for checking Networks");
                return;
            }
            this.listener = listener;
            // enableAutoManage ties connecting and disconnecting to the activity's lifecycle and
            // sends connection errors to onConnectionFailed on this object.
            googleApiClient = new GoogleApiClient
                    .Builder(activity)
                    .addApi(Wallet.API, new Wallet.WalletOptions.Builder()
                            .setEnvironment(environment)
                            .build())
                    .enableAutoManage(activity, this)
                    .build();

            IsReadyToPayRequest.Builder isReadyToPayRequestBuilder = IsReadyToPayRequest.newBuilder();
            // With no networks passed, no allowed card network is added to the request.
            int[] networkCodes = toNetworkCodes(networks);
            for (int networkCode : networkCodes) {
                isReadyToPayRequestBuilder.addAllowedCardNetwork(networkCode);
            }
            IsReadyToPayRequest request = isReadyToPayRequestBuilder.build();
            // The answer arrives later in this callback; the listener hears nothing before
            // canUserPayWithNetworks returns.
            Wallet.Payments.isReadyToPay(googleApiClient, request).setResultCallback(new ResultCallback<BooleanResult>() {
                @Override
                public void onResult(@NonNull BooleanResult booleanResult) {
                    if (booleanResult.getStatus().isSuccess()) {
                        // On a successful call, true reports ready with an empty message, and
                        // false passes the localized want_to_use_android_pay text.
                        if (booleanResult.getValue()) {
                            listener.onReadyToPayChecked(true, "");
                        } else {
                            listener.onReadyToPayChecked(false, googleApiClient.getContext().getString(tech.velreto.tpdirect.R.string.want_to_use_android_pay));
                        }
                    } else {
                        //Error making isReadyToPay call
                        if (listener == null) return;
                        // A failed status reports not ready with an empty message, unlike a
                        // successful "no" answer, which carries the resource text.
                        listener.onReadyToPayChecked(false, "");
                    }
                }
            });
        } catch (Exception e) {
            // An exception while building the client or request is reported, then passed to the
            // listener as "not ready" with the exception's message.
            TPDReporter.sendExceptionHappendReport(context, e);
            listener.onReadyToPayChecked(false, e.getMessage());
        }
    }

    /**
     * Call this function while the consumer has confirmed the order and passed back from mask wallet.
     *
     * @param maskedWallet  The variable you asked from onActivityResult()
     * @param cart          TPDCart
     * @param requestCodeFW startResolveForResultFromFullWallet while the consumer need to authorize
     *                      this order after returned successfully.
     * @throws TPDAndroidPayException
     * <p>
     * <b>Important</b> This function has been deprecated.
     */
    @Deprecated
    public void confirmWallet(final MaskedWallet maskedWallet,
                              final TPDCart cart,
                              int requestCodeFW)
            throws TPDAndroidPayException {
        // Requires canUserPayWithNetworks to have been called first on this instance.
        if (googleApiClient == null) {
            TPDReporter.sendFunctionFailedReport(context, "confirmWallet", MSG_ANDROIDPAY_AVAILABILITY_DETERMINATION);
            throw new TPDAndroidPayException(MSG_ANDROIDPAY_AVAILABILITY_DETERMINATION);
        }
        // calculateCartTotal returns a two-decimal string that is parsed only for this sign check.
        double total = Double.parseDouble(cart.calculateCartTotal());
        // A negative total is rejected before any wallet call; a total of exactly 0.00 is allowed.
        if (total < 0) {
            TPDReporter.sendFunctionFailedReport(context, "confirmWallet", MSG_TPDCART_AMOUNT_UNDER_ZERO);
            throw new TPDAndroidPayException(MSG_TPDCART_AMOUNT_UNDER_ZERO);
        }
        try {
            // Reusing the masked wallet's Google transaction id ties the full wallet to the same
            // transaction; the result comes back to the activity tagged with requestCodeFW.
            FullWalletRequest fullWalletRequest = TPDAndroidPayUtil
                    .createFullWalletRequest(cart,
                            maskedWallet.getGoogleTransactionId(),
                            merchant.getCurrencyCode());

            Wallet.Payments.loadFullWallet(googleApiClient, fullWalletRequest, requestCodeFW);
        } catch (Exception e) {
            // Failures after the checks are only reported and not rethrown, so the caller gets no
            // error from this method in that case.
            TPDReporter.sendExceptionHappendReport(context, e);
        }

    }


    /**
     * Call this function while the consumer has finished their purchaser.
     *
     * @param container     To prevent user amend the transaction, this function would
     *                      populate FragmentActivity and add a button for the consumer to confirm
     *                      payment.
     * @param requestCodeMW requestCode tells you where the result while onActivityResult returned.
     *                      You can easily handle the result data with the same request code.
     * @param cart          TPDCart
     * @throws TPDAndroidPayException
     */
    @Deprecated
    public void generateBuyButton(FrameLayout container,
                                  int requestCodeMW,
                                  TPDCart cart,
                                  WalletFragmentOptions walletOptions)
            throws TPDAndroidPayException {
        if (googleApiClient == null) {
            TPDReporter.sendFunctionFailedReport(context, "generateBuyButton", MSG_ANDROIDPAY_AVAILABILITY_DETERMINATION);
            throw new TPDAndroidPayException(MSG_ANDROIDPAY_AVAILABILITY_DETERMINATION);
        }
        // Same sign check as confirmWallet, but it reports MSG_TOTAL_AMOUNT_UNDER_ZERO.
        double total = Double.parseDouble(cart.calculateCartTotal());
        if (total < 0) {
            TPDReporter.sendFunctionFailedReport(context, "generateBuyButton", MSG_TOTAL_AMOUNT_UNDER_ZERO);
            throw new TPDAndroidPayException(MSG_TOTAL_AMOUNT_UNDER_ZERO);
        }
        try {
            // Without caller options, a default fragment style, theme and mode are built here; the
            // numeric values are passed to the library unchanged.
            if (walletOptions == null) {
                WalletFragmentStyle walletFragmentStyle = new WalletFragmentStyle()
                        .setBuyButtonText(5)
                        .setBuyButtonAppearance(4)
                        .setBuyButtonWidth(-2);
                walletFragment = SupportWalletFragment.newInstance(
                        WalletFragmentOptions.newBuilder()
                                .setEnvironment(environment)
                                .setFragmentStyle(walletFragmentStyle)
                                .setTheme(1)
                                .setMode(1)
                                .build());
            } else {
                walletFragment = SupportWalletFragment.newInstance(walletOptions);
            }
            // Built from the merchant, the consumer and this cart; the masked wallet result
            // returns to the activity tagged with requestCodeMW.
            MaskedWalletRequest maskedWalletRequest = TPDAndroidPayUtil.createMaskedWalletRequest(merchant, consumer, cart);

            WalletFragmentInitParams.Builder startParamsBuilder = WalletFragmentInitParams.newBuilder()
                    .setMaskedWalletRequest(maskedWalletRequest)
                    .setMaskedWalletRequestCode(requestCodeMW)
                    .setAccountName(merchant.getMerchantName());
            walletFragment.initialize(startParamsBuilder.build());

            // Replaces whatever fragment the container holds, so a second call swaps in a new
            // button; the container must have an id within the activity's layout.
            activity.getSupportFragmentManager()
                    .beginTransaction()
                    .replace(container.getId(), walletFragment)
                    .commit();
        } catch (Exception e) {
            TPDReporter.sendExceptionHappendReport(context, e);
        }
    }

    /**
     * Get masked card's prime
     *
     * @param fullWallet
     * @param successCallback the callback when success
     * @param failureCallback the callback when failure
     *      <p>
     *      <b>Important</b> This function has been deprecated.
     */
    @Deprecated
    public void getPrime(final FullWallet fullWallet, final TPDTokenSuccessCallback successCallback, final TPDTokenFailureCallback failureCallback) {
        try {
            this.successCallback = successCallback;
            this.failureCallback = failureCallback;
            // A null full wallet or token throws here; the catch reports it and calls
            // failureCallback with ERROR_UNKNOWN.
            paymentToken = fullWallet.getPaymentMethodToken().getToken();
            // App id, app key and the stored c1 come from TPDSetup; the reply comes back to this
            // object as GetAndroidPayPrime.
            TPDAPIHelper.getAndroidPayPrime(context, TPDSetup.getInstance(context).getAppID(), TPDSetup.getInstance(context).getAppKey(), paymentToken, merchant.getAndroidMerchantId(), TPDSetup.getInstance(context).getStoredC1(), this);
        } catch (Exception e) {
            TPDReporter.sendExceptionHappendReport(context, e);
            if (failureCallback != null)
                failureCallback.onFailure(ERROR_UNKNOWN, MSG_UNKNOWN);
        }
    }

    /**
     * Call while GoogleApiClient.enableAutoManage returns error, for example The consumer's Google Play
     * Services APK is too old.
     */
    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        // Reports not ready with the google_service_error text to the listener saved by
        // canUserPayWithNetworks.
        listener.onReadyToPayChecked(false, googleApiClient.getContext().getString(tech.velreto.tpdirect.R.string.google_service_error));
    }

    @Override
    public void onTaskFailed(int errorCode, String message, TPDAPIHelper.TPDAPI tpdApi) {
        // Each TPDAPIHelper request made here passes this object as its listener, so the API tag
        // is what separates prime replies from fraud-id replies.
        switch (tpdApi) {
            // The caller is told first, then a fresh fraud id is requested, then the failure is
            // reported.
            case GetAndroidPayPrime:
                if (failureCallback != null)
                    failureCallback.onFailure(errorCode, message);

                /* try to get a new fraudId */
                TPDAPIHelper.getFraudId(context, TPDSetup.getInstance(context).getAppID(), TPDSetup.getInstance(context).getAppKey(), TPDSetup.getInstance(context).getStoredC1(), this);
                // The merchant can be null when the constructor returned early, so empty strings
                // are sent in its place.
                TPDReporter.sendApiFailedReport(context, TPDAPIHelper.TPDAPI.GetAndroidPayPrime, "", errorCode, message, merchant == null ? "" : merchant.getAndroidMerchantId(), merchant == null ? "" : merchant.getPublicKey());
                break;
            case GetFraudId:
                // A fraud-id failure is only logged and reported; the c1 already stored in
                // TPDSetup is kept.
                SDKLog.d("TPDAndroidPay", " Get fraud id failed :" + message);
                TPDReporter.sendApiFailedReport(context, TPDAPIHelper.TPDAPI.GetFraudId, "", errorCode, message, merchant == null ? "" : merchant.getAndroidMerchantId(), merchant == null ? "" : merchant.getPublicKey());
                break;
            default:
                SDKLog.e("TPDAndroidPay", "Wrong tpdApi:" + tpdApi);
        }

    }

    @Override
    public void onTaskSuccess(JSONObject jsonObject, TPDAPIHelper.TPDAPI tpdApi) {
        switch (tpdApi) {
            case GetAndroidPayPrime:
                try {
                    // A reply with no "prime" key goes to the catch and reports ERROR_UNKNOWN; on
                    // success, the prime is passed with a TPDCardInfo made of empty strings and
                    // zeros.
                    String prime = jsonObject.getString("prime");
                    if (successCallback != null)
                        successCallback.onSuccess(prime, new TPDCardInfo("", "", "", 0, 0, "", "", ""));
                } catch (JSONException e) {
                    if (failureCallback != null)
                        failureCallback.onFailure(ERROR_UNKNOWN, MSG_UNKNOWN);
                }

                /* request a new c1 */
                TPDAPIHelper.getFraudId(context, TPDSetup.getInstance(context).getAppID(), TPDSetup.getInstance(context).getAppKey(), TPDSetup.getInstance(context).getStoredC1(), this);
                break;
            case GetFraudId:
                try {
                    // Saving the new c1 means the next getPrime or getFraudId call sends it; a
                    // missing key is only logged, and the old c1 stays.
                    String fraudId = jsonObject.getString("c1");
                    TPDSetup.getInstance(context).saveC1(fraudId);
                } catch (Exception e) {
                    SDKLog.d("TPDAndroidPay", " exception while get fraud id :" + e.getMessage());
                }
                break;
            default:
                SDKLog.e("TPDAndroidPay", "Wrong tpdApi:" + tpdApi);
        }

    }

}
