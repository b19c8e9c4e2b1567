/*
 * Lets a page in a WebView pay with Google Pay through the payment SDK's TPDGooglePay. The
 * constructor exposes an inner object to the page's JavaScript as "NativePayWithGoogle". The page
 * must call setupGooglePayMerchant first, because that creates tpdGooglePay, and only then check
 * availability or start a payment. The page passes the names of its JavaScript functions, and each
 * result (availability, a prime, a failure or a cancel) goes back by evaluating a call to the
 * stored function name in the WebView. The public methods getPrime, onUserCancel and
 * onGooglePayError are the entry points for the outcome of the payment sheet started with
 * paymentDataRequestCode.
 */
package com.sollario.util;

import android.app.Activity;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.google.android.gms.wallet.PaymentData;
import com.google.android.gms.wallet.TransactionInfo;
import com.google.android.gms.wallet.WalletConstants;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tech.velreto.tpdirect.api.TPDCard;
import tech.velreto.tpdirect.api.TPDConsumer;
import tech.velreto.tpdirect.api.TPDGooglePay;
import tech.velreto.tpdirect.api.TPDMerchant;
import tech.velreto.tpdirect.callback.TPDGetPrimeFailureCallback;
import tech.velreto.tpdirect.callback.TPDGooglePayGetPrimeSuccessCallback;
import tech.velreto.tpdirect.callback.TPDGooglePayListener;
import tech.velreto.tpdirect.callback.dto.TPDCardInfoDto;
import tech.velreto.tpdirect.callback.dto.TPDMerchantReferenceInfoDto;

public class TapPayBridge {
    private static final String TAG = "TapPayBridge";
    private Activity activity;
    private WebView webView;
    /**
     * Null until setupGooglePayMerchant succeeds; getPrime and the page methods that use it throw
     * NullPointerException before then.
     */
    private TPDGooglePay tpdGooglePay;
    /**
     * Request code passed to requestPayment, so the activity result for the payment sheet can be
     * told apart from other results.
     */
    private int paymentDataRequestCode;
    private NativePayWithGoogle nativePayWithGoogle;

    public TapPayBridge(Activity activity, WebView webView, int paymentDataRequestCode) {
        this.activity = activity;
        this.webView = webView;
        this.paymentDataRequestCode = paymentDataRequestCode;
        nativePayWithGoogle = new NativePayWithGoogle();
        // Methods marked @JavascriptInterface on this object become callable from the page as
        // NativePayWithGoogle.method(...), and JavaScript invokes them on a WebView background
        // thread, not the main thread.
        webView.addJavascriptInterface(nativePayWithGoogle, "NativePayWithGoogle");
    }

    public void getPrime(PaymentData paymentData) {
        // The same object serves as both success and failure callback, so the outcome reaches the
        // page through onSuccess or onFailure.
        tpdGooglePay.getPrime(paymentData, nativePayWithGoogle, nativePayWithGoogle);
    }

    public void onUserCancel() {
        nativePayWithGoogle.onUserCancel();
    }

    public void onGooglePayError(int status, String errorReason) {
        nativePayWithGoogle.onGooglePayError(status, errorReason);
    }

    private class NativePayWithGoogle implements TPDGooglePayListener,
            TPDGetPrimeFailureCallback, TPDGooglePayGetPrimeSuccessCallback {
        /**
         * These hold JavaScript function names, not code. Each availability or start call
         * overwrites them, so results go to the most recently supplied names.
         */
        private String payWithGoogleAvailabilityCallback;
        private String payWithGoogleSuccessCallback;
        private String payWithGoogleFailureCallback;
        private String payWithGoogleCancelCallback;
        private String totalPrice;
        /**
         * Used when merchant setup gives no "currency"; setup resets it to this value each time
         * the key is missing.
         */
        private String currency = "TWD";

        @JavascriptInterface
        public void isPayWithGoogleAvailable(String callback) {
            payWithGoogleAvailabilityCallback = callback;
            tpdGooglePay.isGooglePayAvailable(this);
        }

        @JavascriptInterface
        public void setupGooglePayMerchant(String merchantCapabilities) {
            try {
                // Parse errors, a missing "supportedNetworks" array and SDK errors are logged and
                // leave any earlier tpdGooglePay in place.
                JSONObject jsonObject = new JSONObject(merchantCapabilities);
                if (jsonObject.has("currency")) {
                    this.currency = jsonObject.getString("currency");
                } else {
                    currency = "TWD";
                }
                // Please make sure that supported network is same as activated.
                TPDMerchant merchant = new TPDMerchant();
                merchant.setSupportedNetworks(getSupportedNetworks(jsonObject));
                // Accepts both card-number-only and 3DS cryptogram authentication.
                merchant.setSupportedAuthMethods(new TPDCard.AuthMethod[]{TPDCard.AuthMethod.PanOnly, TPDCard.AuthMethod.Cryptogram3DS});
                TPDConsumer consumer = new TPDConsumer();
                consumer.setPhoneNumberRequired(false);
                consumer.setShippingAddressRequired(false);
                consumer.setEmailRequired(false);
                tpdGooglePay = new TPDGooglePay(activity, merchant, consumer);
            } catch (Exception e) {
                Log.e(TAG, "Exception happened when setupGooglePayMerchant , error :" + e.getMessage());
            }
        }

        @JavascriptInterface
        public void startPayWithGoogle(String totalPrice, String successCallback, String failureCallback, String cancelCallback) {
            this.payWithGoogleSuccessCallback = successCallback;
            this.payWithGoogleFailureCallback = failureCallback;
            this.payWithGoogleCancelCallback = cancelCallback;
            this.totalPrice = totalPrice;
            // Status FINAL marks totalPrice as the exact amount to charge; the string is passed on
            // in whatever format the page supplied.
            tpdGooglePay.requestPayment(TransactionInfo.newBuilder()
                    .setTotalPriceStatus(WalletConstants.TOTAL_PRICE_STATUS_FINAL)
                    .setTotalPrice(totalPrice)
                    .setCurrencyCode(currency)
                    .build(), paymentDataRequestCode);
        }

        @Override
        public void onReadyToPayChecked(boolean isAvailable, String errorMessage) {
            // quote turns the message into an escaped, double-quoted string literal; with callback
            // "onAvail" and message "x" this yields onAvail(false, "x").
            String bridgeCall = payWithGoogleAvailabilityCallback + "(" + isAvailable + ", " + JSONObject.quote(errorMessage) + ")";
            webView.evaluateJavascript(bridgeCall, new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String value) {
                    Log.d(TAG, "onReceiveValue after evaluateJavascript :" + payWithGoogleAvailabilityCallback);
                }
            });
        }

        @Override
        public void onSuccess(String prime, TPDCardInfoDto tpdCardInfoDto, TPDMerchantReferenceInfoDto tpdMerchantReferenceInfoDto) {
            // The prime goes in single quotes and totalPrice is unquoted: callback "onPaid", prime
            // "abc" and price "100" give onPaid('abc', 100).
            String bridgeCall = payWithGoogleSuccessCallback + "(" + "'" + prime + "', " + totalPrice + ")";
            webView.evaluateJavascript(bridgeCall, new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String value) {
                    Log.d(TAG, "onReceiveValue after evaluateJavascript :" + payWithGoogleSuccessCallback);
                }
            });
        }

        @Override
        public void onFailure(int status, String reportMsg) {
            String bridgeCall = payWithGoogleFailureCallback + "(" + status + ", " + JSONObject.quote(reportMsg) + ")";
            webView.evaluateJavascript(bridgeCall, new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String value) {
                    Log.d(TAG, "onReceiveValue after evaluateJavascript :" + payWithGoogleFailureCallback);
                }
            });
        }

        private void onGooglePayError(int status, String errorReason) {
            // Uses the same failure callback as onFailure, so the page tells a Google Pay error
            // from a prime failure only by the status and message.
            String bridgeCall = payWithGoogleFailureCallback + "(" + status + ", " + JSONObject.quote(errorReason) + ")";
            webView.evaluateJavascript(bridgeCall, new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String value) {
                    Log.d(TAG, "onReceiveValue after evaluateJavascript :" + payWithGoogleFailureCallback);
                }
            });
        }

        private void onUserCancel() {
            // Reports a cancel through the cancel callback with a fixed status of 999 and a fixed
            // message.
            String bridgeCall = payWithGoogleCancelCallback + "(999, 'User cancel Pay With Google')";
            webView.evaluateJavascript(bridgeCall, new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String value) {
                    Log.d(TAG, "onReceiveValue after evaluateJavascript :" + payWithGoogleCancelCallback);
                }
            });
        }

        /**
         * Maps the array's names to card types case-sensitively and skips unknown names, so
         * ["VISA","DISCOVER","JCB"] gives [Visa, JCB] and an empty array gives an empty result.
         */
        private TPDCard.CardType[] getSupportedNetworks(JSONObject jsonObject) throws JSONException {
            List<TPDCard.CardType> networkList = new ArrayList<>();
            JSONArray supportedNetworks = jsonObject.getJSONArray("supportedNetworks");
            for (int i = 0; i < supportedNetworks.length(); ++i) {
                String network = supportedNetworks.getString(i);
                switch (network) {
                    case "MASTERCARD":
                        networkList.add(TPDCard.CardType.MasterCard);
                        break;
                    case "JCB":
                        networkList.add(TPDCard.CardType.JCB);
                        break;
                    case "VISA":
                        networkList.add(TPDCard.CardType.Visa);
                        break;
                    case "AMEX":
                        networkList.add(TPDCard.CardType.AmericanExpress);
                        break;
                    default:
                        break;
                }
            }
            return networkList.toArray(new TPDCard.CardType[networkList.size()]);
        }
    }
}
