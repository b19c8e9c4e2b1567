/*
 * Runs a Samsung Pay in-app payment and exchanges its result for a prime through a backend
 * request. getPrime stores the two callbacks in fields and starts an InAppPaymentListener, which
 * builds the PaymentInfo from the merchant settings and opens the Samsung Pay sheet; Samsung Pay
 * then calls back onCardInfoUpdated, onSuccess or onFailure. On success the response JSON is sent
 * with the app ID and key from TPDSetup to TPDAPIHelper.getSamsungPayPrime, and taskListener
 * passes on the prime, card info, merchant reference info and the card's last four FPAN digits.
 * isSamsungPayAvailable is a separate status check. The callbacks and lastFourFpan are instance
 * fields that each getPrime call overwrites, so overlapping payments on one instance share them.
 */
package tech.velreto.tpdirect.api;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.samsung.android.sdk.samsungpay.v2.PartnerInfo;
import com.samsung.android.sdk.samsungpay.v2.SamsungPay;
import com.samsung.android.sdk.samsungpay.v2.SpaySdk;
import com.samsung.android.sdk.samsungpay.v2.StatusListener;
import com.samsung.android.sdk.samsungpay.v2.payment.CardInfo;
import com.samsung.android.sdk.samsungpay.v2.payment.PaymentInfo;
import com.samsung.android.sdk.samsungpay.v2.payment.PaymentManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import tech.velreto.tpdirect.callback.TPDGetPrimeFailureCallback;
import tech.velreto.tpdirect.callback.TPDSamsungPayGetPrimeSuccessCallback;
import tech.velreto.tpdirect.callback.TPDSamsungPayStatusListener;
import tech.velreto.tpdirect.callback.dto.TPDCardDto;
import tech.velreto.tpdirect.callback.dto.TPDCardInfoDto;
import tech.velreto.tpdirect.callback.dto.TPDMerchantReferenceInfoDto;
import tech.velreto.tpdirect.model.TPDTaskListener;
import tech.velreto.tpdirect.utils.SDKLog;
import tech.velreto.tpdirect.utils.SamsungPayErrorCodeUtil;

import static tech.velreto.tpdirect.constant.TPDErrorConstants.ERROR_TPDSAMSUNGPAY_CANCELED_BY_USER;
import static tech.velreto.tpdirect.constant.TPDErrorConstants.ERROR_TPDSAMSUNGPAY_ERROR_HAPPENED;
import static tech.velreto.tpdirect.constant.TPDErrorConstants.ERROR_UNKNOWN;
import static tech.velreto.tpdirect.constant.TPDErrorConstants.MSG_TPDSAMSUNGPAY_CANCELED_BY_USER;
import static tech.velreto.tpdirect.constant.TPDErrorConstants.MSG_TPDSAMSUNGPAY_ERROR_HAPPENED;
import static tech.velreto.tpdirect.constant.TPDErrorConstants.MSG_UNKNOWN;

public class TPDSamsungPay {

    private Context context;
    private TPDMerchant merchant;
    private String partnerId;
    private String lastFourFpan;

    private TPDSamsungPayGetPrimeSuccessCallback successCallback;
    private TPDGetPrimeFailureCallback failureCallback;

    public TPDSamsungPay(Context context, String partnerId, TPDMerchant merchant) {
        // When any argument is null the constructor only logs and returns, so context, merchant
        // and partnerId stay null for the rest of this instance's life.
        if (context == null || partnerId == null || merchant == null) {
            Log.e("TPDSamsungPay", "Incomplete parameters for TPDSamsungPay constructor.");
            return;
        }
        this.context = context;
        this.merchant = merchant;
        this.partnerId = partnerId;
    }

    /**
     * Amounts are passed to Samsung Pay as strings, unchanged, in the merchant's currency. Results
     * arrive only through the callbacks; an exception thrown while starting is reported as -4.
     */
    public void getPrime(String stringItemPrice,
                         String stringShippingPrice,
                         String stringTax,
                         String totalPrice,
                         TPDSamsungPayGetPrimeSuccessCallback successCallback,
                         TPDGetPrimeFailureCallback failureCallback) {
        // The callbacks must be stored before the payment starts, because every later result is
        // reported through these fields from the asynchronous listener methods, not through the
        // arguments.
        try {
            this.successCallback = successCallback;
            this.failureCallback = failureCallback;

            InAppPaymentListener inAppPaymentListener = new InAppPaymentListener(stringItemPrice,
                stringShippingPrice,
                stringTax,
                totalPrice);
            // Anything startPayment throws synchronously, such as while building PaymentInfo, is
            // caught below and reported as ERROR_UNKNOWN. No success callback follows.
            inAppPaymentListener.startPayment();

        } catch (Exception ex) {
            if (failureCallback != null) failureCallback.onFailure(ERROR_UNKNOWN, MSG_UNKNOWN);
        }
    }

    public void isSamsungPayAvailable(final TPDSamsungPayStatusListener listener) {
        try {
            // A missing listener produces only a warning; the status request is still sent.
            if (null == listener) {
				Log.w("TPDSamsungPay", "Need to add TPDSamsungPayStatusListener for checking Samsung Pay Availability");
            }

			Bundle bundle = new Bundle();
			bundle.putString(SamsungPay.PARTNER_SERVICE_TYPE, SpaySdk.ServiceType.INAPP_PAYMENT.toString());
			PartnerInfo partnerInfo = new PartnerInfo(partnerId, bundle);

			SamsungPay samsungPay = new SamsungPay(context, partnerInfo);
			samsungPay.getSamsungPayStatus(new StatusListener() {
				public void onSuccess(int status, Bundle bundle) {

                    // Bundle.getInt returns 0 when the bundle has no "errorReason" entry.
                    // SamsungPayErrorCodeUtil turns the code into a readable name for the
                    // listener.
                    int errorCode = bundle.getInt("errorReason");
					String errorReason = SamsungPayErrorCodeUtil.getInstance().getErrorCodeName(errorCode);
					// Only SPAY_READY reports true, with an empty reason. Every other status,
					// including any status that no case names, reports false with the decoded
					// reason.
					switch (status) {

						case SpaySdk.SPAY_NOT_SUPPORTED:
                            listener.onReadyToPayChecked(false, errorReason);
                            break;

						case SpaySdk.SPAY_NOT_READY: // User didn't setup Samsung Pay
							listener.onReadyToPayChecked(false, errorReason);
							break;

						case SpaySdk.SPAY_READY:
							listener.onReadyToPayChecked(true, "");
							break;

						default:
							listener.onReadyToPayChecked(false, errorReason);
							break;
					}

				}

				// A failed status query is reported as not ready, with the reason taken from the
				// bundle's "errorReason" entry.
				public void onFail(int errorCode, Bundle bundle) {
                    int reasonCode = bundle.getInt("errorReason");
					String errorReason = SamsungPayErrorCodeUtil.getInstance().getErrorCodeName(reasonCode);
                    listener.onReadyToPayChecked(false, errorReason);
				}
			});

        } catch (Exception ex) {
            // A synchronous exception is reported as not ready, with the exception message as the
            // reason.
            if (listener != null) listener.onReadyToPayChecked(false, ex.getMessage());
        }
    }

    /**
     * Keeps the four amount strings for the whole transaction, so the same amounts can be sent
     * again when Samsung Pay reports a card change.
     */
    private class InAppPaymentListener implements PaymentManager.TransactionInfoListener {
        private final String itemTotalPrice;
        private final String shippingPrice;
        private final String tax;
        private final String totalPrice;
        /**
         * startPayment sets this field and onCardInfoUpdated uses it, so startPayment must run
         * before Samsung Pay calls back.
         */
        private PaymentManager paymentManager;

        InAppPaymentListener(String stringItemPrice,
                             String stringShippingPrice,
                             String stringTax,
                             String totalPrice) {
            this.itemTotalPrice = stringItemPrice;
            this.shippingPrice = stringShippingPrice;
            this.tax = stringTax;
            this.totalPrice = totalPrice;
        }

        private void startPayment() {

            Bundle bundle = new Bundle();
            bundle.putString(SamsungPay.PARTNER_SERVICE_TYPE, SpaySdk.ServiceType.INAPP_PAYMENT.toString());
            PartnerInfo partnerInfo = new PartnerInfo(partnerId, bundle);
            // Each payment gets its own PaymentManager, built with the same in-app partner info as
            // the availability check.
            paymentManager = new PaymentManager(context, partnerInfo);

            PaymentInfo paymentInfo = buildPaymentInfo(itemTotalPrice, shippingPrice, tax, totalPrice);
            // Passing this registers the listener; Samsung Pay later calls its update, success and
            // failure methods.
            paymentManager.startInAppPay(paymentInfo, this);
        }

        @Override
        public void onAddressUpdated(PaymentInfo paymentInfo) {
            SDKLog.d("TPDSamsungPay","onAddressUpdated in  TransactionInfoListener");
        }

        @Override
        public void onCardInfoUpdated(CardInfo cardInfo) {

            SDKLog.d("TPDSamsungPay","onCardInfoUpdated in  TransactionInfoListener");

            // Builds the same Amount that buildPaymentInfo used and sends it back through
            // updateAmount. The totals stay unchanged whichever card the user picks.
            PaymentInfo.Amount amount = new PaymentInfo.Amount.Builder()
                    .setCurrencyCode(merchant.getCurrencyCode())
                    .setItemTotalPrice(itemTotalPrice)
                    .setShippingPrice(shippingPrice)
                    .setTax(tax)
                    .setTotalPrice(totalPrice)
                    .build();

            paymentManager.updateAmount(amount);
        }

        @Override
        public void onSuccess(PaymentInfo paymentInfo, String responseJson, Bundle bundle) {
            SDKLog.d("TPDSamsungPay","onSuccess in  TransactionInfoListener");

            try {
                // A response that is not valid JSON, or that has no "payment_last4_fpan" key,
                // throws here. It is reported as ERROR_UNKNOWN, and no prime request is made.
                JSONObject body = new JSONObject(responseJson);

                // Stored on the outer instance so taskListener can attach it to the success result
                // once the prime request returns.
                lastFourFpan = body.getString("payment_last4_fpan");

                // The raw Samsung Pay response is forwarded unchanged together with the Samsung
                // merchant ID. The result arrives in taskListener under GetSamsungPayPrime.
                TPDAPIHelper.getSamsungPayPrime(context,
                    TPDSetup.getInstance(context).getAppID(),
                    TPDSetup.getInstance(context).getAppKey(),
                    responseJson,
                    merchant.getSamsungMerchantId(),
                    taskListener);
            } catch (Exception ex) {
                if (failureCallback != null) failureCallback.onFailure(ERROR_UNKNOWN, MSG_UNKNOWN);
            }
        }

        @Override
        public void onFailure(int status, Bundle bundle) {
            SDKLog.d("TPDSamsungPay","onFailure in  TransactionInfoListener");

            if(failureCallback != null) {
                int errorCode;
                String message;
                // User cancellation gets its own code and message. Any other status becomes the
                // generic error, with the text MSG + " Error Code:" + status + ", msg:" + the
                // decoded status name.
                if (status == SpaySdk.ERROR_USER_CANCELED) {
                    errorCode = ERROR_TPDSAMSUNGPAY_CANCELED_BY_USER;
                    message = MSG_TPDSAMSUNGPAY_CANCELED_BY_USER;
                } else {
                    errorCode = ERROR_TPDSAMSUNGPAY_ERROR_HAPPENED;
                    message = MSG_TPDSAMSUNGPAY_ERROR_HAPPENED + " Error Code:" + status + ", msg:" + SamsungPayErrorCodeUtil.getInstance().getErrorCodeName(status);
                }
                failureCallback.onFailure(errorCode,
                    message);
            }
        }
    }

    /**
     * Builds a PaymentInfo with a fixed order number, the 3DS protocol, and card-holder name and
     * recurring payments turned off. The allowed brands come from the merchant's supported
     * networks.
     */
    private PaymentInfo buildPaymentInfo(String itemTotalPrice, String shippingPrice, String tax, String totalPrice) {

        PaymentInfo.Amount amount = new PaymentInfo.Amount.Builder()
                .setCurrencyCode(merchant.getCurrencyCode())
                .setItemTotalPrice(itemTotalPrice)
                .setShippingPrice(shippingPrice)
                .setTax(tax)
                .setTotalPrice(totalPrice)
                .build();

        return new PaymentInfo.Builder()
                .setMerchantId(merchant.getSamsungMerchantId())
                .setOrderNumber("SRFORVISA")
                .setMerchantName(merchant.getMerchantName())
                .setPaymentProtocol(PaymentInfo.PaymentProtocol.PROTOCOL_3DS)
                .setAllowedCardBrands(toSpayBrands(merchant.getSupportedNetworks()))
                .setCardHolderNameEnabled(false)
                .setRecurringEnabled(false)
                .setAmount(amount)
                .build();
    }

    /**
     * Maps card types by their numeric value. Each input gives exactly one output entry, in order,
     * and duplicates are kept. For example, values [2, 1] give [VISA, UNKNOWN_CARD], because 1
     * falls to the default case.
     */
    private List<SpaySdk.Brand> toSpayBrands(TPDCard.CardType[] supportedCardNetworks) {
        List<SpaySdk.Brand> spaySdkBrands = new ArrayList<>();
        SpaySdk.Brand brand;
        for (int i = 0; i < supportedCardNetworks.length; i++) {
            switch (supportedCardNetworks[i].getValue()) {
                case 0: // CardType.unknown
                    brand = SpaySdk.Brand.UNKNOWN_CARD;
                    break;
                case 2: // CardType.visa
                    brand = SpaySdk.Brand.VISA;
                    break;
                case 3: // CardType.mastercard
                    brand = SpaySdk.Brand.MASTERCARD;
                    break;
                case 4: // CardType.amex
                    brand = SpaySdk.Brand.AMERICANEXPRESS;
                    break;
                default:
                    brand = SpaySdk.Brand.UNKNOWN_CARD;
                    break;
            }
            spaySdkBrands.add(brand);
        }
        return spaySdkBrands;
    }

    /**
     * Handles results only for GetSamsungPayPrime; any other API's results are ignored.
     */
    private TPDTaskListener taskListener = new TPDTaskListener() {
        @Override
        public void onTaskSuccess(JSONObject response, TPDAPIHelper.TPDAPI tpdAPI) {
            String prime;
            TPDCardInfoDto cardInfo;
            TPDMerchantReferenceInfoDto merchantReferenceInfoDto;
            switch (tpdAPI) {
                case GetSamsungPayPrime:
                    try {
                        // "prime" and "card_info" are required: getString and getJSONObject throw
                        // JSONException when they are missing, which becomes ERROR_UNKNOWN.
                        // "merchant_reference_info" is optional, and optJSONObject gives null when
                        // it is absent.
                        prime = response.getString("prime");
                        cardInfo = TPDCardInfoDto.valueOf(response.getJSONObject("card_info"));
                        merchantReferenceInfoDto = TPDMerchantReferenceInfoDto.valueOf(response.optJSONObject("merchant_reference_info"));

                        // Uses the digits saved in onSuccess. They come from this instance's most
                        // recent successful payment.
                        TPDCardDto data = TPDCardDto.getInstance(lastFourFpan);

                        if (successCallback != null) {
                            successCallback.onSuccess(prime, cardInfo, merchantReferenceInfoDto, data);
                        }
                    } catch (JSONException ex) {
                        if (failureCallback != null) {
                            failureCallback.onFailure(ERROR_UNKNOWN, MSG_UNKNOWN);
                        }
                    }
                    break;
                default:
                    break;
            }
        }

        @Override
        public void onTaskFailed(int errorCode, String errorMsg, TPDAPIHelper.TPDAPI tpdAPI) {
            // Backend failures are passed on with the server's code and message unchanged.
            switch (tpdAPI) {
                case GetSamsungPayPrime:
                    if (failureCallback != null) {
                        failureCallback.onFailure(errorCode, errorMsg);
                    }
                    break;
                default:
                    break;
            }
        }
    };
}
