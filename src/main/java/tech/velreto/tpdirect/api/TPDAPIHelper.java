/*
 * Routes each payment request from the card and wallet classes to its background task. Every entry
 * method first checks network availability, builds the endpoint with url from the server type held
 * by TPDSetup, may validate the inputs, and then calls the matching Task.start with the listener.
 * Failures before or during start are reported through the listener's onTaskFailed, tagged with
 * the TPDAPI value, so one listener can serve several requests and tell them apart. Card methods
 * take StringBuffer arguments and wipe them in place on each early failure path, so the card
 * digits no longer sit in the caller's buffers after a rejected request.
 */
package tech.velreto.tpdirect.api;

import android.content.Context;

import tech.velreto.tpdirect.constant.TPDConstants;
import tech.velreto.tpdirect.model.ConfirmEasyWalletTask;
import tech.velreto.tpdirect.model.ConfirmJkoPayTask;
import tech.velreto.tpdirect.model.ConfirmLinePayTask;
import tech.velreto.tpdirect.model.GetCcvPrimeTask;
import tech.velreto.tpdirect.model.GetEasyWalletPrimeTask;
import tech.velreto.tpdirect.model.GetGooglePayPrimeTask;
import tech.velreto.tpdirect.model.GetJkoPayPrimeTask;
import tech.velreto.tpdirect.model.GetLinePayPrimeTask;
import tech.velreto.tpdirect.model.GetPrimeTask;
import tech.velreto.tpdirect.model.GetSamsungPayPrimeTask;
import tech.velreto.tpdirect.model.Securities;
import tech.velreto.tpdirect.model.TPDTaskListener;
import tech.velreto.tpdirect.model.Validation;
import tech.velreto.tpdirect.utils.SDKLog;
import tech.velreto.tpdirect.utils.TPDUtil;

import static tech.velreto.tpdirect.constant.TPDErrorConstants.ERROR_FORMAT_MISMATCHED;
import static tech.velreto.tpdirect.constant.TPDErrorConstants.ERROR_INTERNET_UNAVAILABLE;
import static tech.velreto.tpdirect.constant.TPDErrorConstants.MSG_FORMAT_MISMATCHED;
import static tech.velreto.tpdirect.constant.TPDErrorConstants.MSG_INTERNET_UNAVAILABLE;

public class TPDAPIHelper {
  /**
   * Builds the Line Pay confirm endpoint on the redirect host rather than the API host. Any server
   * type other than Sandbox or Production yields the literal prefix "NA", giving "NA" +
   * CONFIRM_LINE_PAY_URL.
   */
  private static String getLinePayRedirectUrl(TPDServerType tpdServerType) {
    String baseUrl;
    switch (tpdServerType) {
      case Sandbox:
        baseUrl = TPDUrls.REDIRECT_SANDBOX_URL;
        break;
      case Production:
        baseUrl = TPDUrls.REDIRECT_PRODUCTION_URL;
        break;
      default:
        baseUrl = "NA";
    }

    return baseUrl + TPDUrls.CONFIRM_LINE_PAY_URL;
  }

  /**
   * Uses the same host choice as the Line Pay variant, ending in the JKO Pay confirm path.
   */
  private static String getJkoPayRedirectUrl(TPDServerType tpdServerType) {
    String baseUrl;
    switch (tpdServerType) {
      case Sandbox:
        baseUrl = TPDUrls.REDIRECT_SANDBOX_URL;
        break;
      case Production:
        baseUrl = TPDUrls.REDIRECT_PRODUCTION_URL;
        break;
      default:
        baseUrl = "NA";
    }

    return baseUrl + TPDUrls.CONFIRM_JKO_PAY_URL;
  }

  /**
   * Uses the same host choice as the Line Pay variant, ending in the EasyWallet confirm path.
   */
  private static String getEasyWalletRedirectUrl(TPDServerType tpdServerType) {
    String baseUrl;
    switch (tpdServerType) {
      case Sandbox:
        baseUrl = TPDUrls.REDIRECT_SANDBOX_URL;
        break;
      case Production:
        baseUrl = TPDUrls.REDIRECT_PRODUCTION_URL;
        break;
      default:
        baseUrl = "NA";
    }

    return baseUrl + TPDUrls.CONFIRM_EASY_WALLET_URL;
  }

  /**
   * Empties all four buffers in place with delete rather than replacing them, so the caller's own
   * objects lose their contents. All four must be non-null; TPDCard substitutes empty buffers for
   * nulls before calling in.
   */
  protected static void clearCardData(StringBuffer cardNumber, StringBuffer dueYear,
                                      StringBuffer dueMonth, StringBuffer ccv) {
    cardNumber.delete(0, cardNumber.length());
    dueYear.delete(0, dueYear.length());
    dueMonth.delete(0, dueMonth.length());
    ccv.delete(0, ccv.length());
  }

  /**
   * Null-tolerant single-buffer wipe, used for the CCV-only request.
   */
  protected static void clearData(StringBuffer data) {
    if (data != null) {
      data.delete(0, data.length());
    }
  }

  /**
   * Confirm requests skip input validation and only need the network. urlId is handed to the task
   * unchanged.
   */
  protected static void confirmEasyWallet(Context context, String urlId,
                                          TPDTaskListener tpdTaskListener) {
    TPDAPI tpdApi = TPDAPI.ConfirmEasyWallet;

    // No task is started while offline. The listener, if there is one, gets
    // ERROR_INTERNET_UNAVAILABLE and the method returns.
    if (!TPDUtil.isNetworkAvailable(context)) {
      if (tpdTaskListener != null) {
        tpdTaskListener.onTaskFailed(ERROR_INTERNET_UNAVAILABLE, MSG_INTERNET_UNAVAILABLE, tpdApi);
      }
      return;
    }

    String url = url(TPDSetup.getServerType(), tpdApi);

    // Any exception thrown while starting the task is reported to the listener as a format
    // mismatch instead of propagating to the caller.
    try {
      ConfirmEasyWalletTask
          .start(context, url, urlId, tpdTaskListener, tpdApi);
    } catch (Exception ex) {
      if (tpdTaskListener != null) {
        tpdTaskListener.onTaskFailed(ERROR_FORMAT_MISMATCHED, MSG_FORMAT_MISMATCHED, tpdApi);
      }
    }
  }

  /**
   * Follows the same flow as confirmEasyWallet, aimed at the JKO Pay confirm endpoint.
   */
  protected static void confirmJkoPay(Context context, String urlId,
                                      TPDTaskListener tpdTaskListener) {
    TPDAPI tpdApi = TPDAPI.ConfirmJkoPay;

    if (!TPDUtil.isNetworkAvailable(context)) {
      if (tpdTaskListener != null) {
        tpdTaskListener.onTaskFailed(ERROR_INTERNET_UNAVAILABLE, MSG_INTERNET_UNAVAILABLE, tpdApi);
      }
      return;
    }

    String url = url(TPDSetup.getServerType(), tpdApi);

    try {
      ConfirmJkoPayTask
          .start(context, url, urlId, tpdTaskListener, tpdApi);
    } catch (Exception ex) {
      if (tpdTaskListener != null) {
        tpdTaskListener.onTaskFailed(ERROR_FORMAT_MISMATCHED, MSG_FORMAT_MISMATCHED, tpdApi);
      }
    }
  }

  /**
   * Line Pay confirmation also forwards an action string to the task alongside urlId.
   */
  protected static void confirmLinePay(Context context, String action, String urlId,
                                       TPDTaskListener tpdTaskListener) {
    TPDAPI tpdApi = TPDAPI.ConfirmLinePay;

    if (!TPDUtil.isNetworkAvailable(context) && tpdTaskListener != null) {
      tpdTaskListener.onTaskFailed(ERROR_INTERNET_UNAVAILABLE, MSG_INTERNET_UNAVAILABLE, tpdApi);
      return;
    }

    String url = url(TPDSetup.getServerType(), tpdApi);

    try {
      ConfirmLinePayTask
          .start(context, url, action, urlId, tpdTaskListener, tpdApi);
    } catch (Exception ex) {
      if (tpdTaskListener != null) {
        tpdTaskListener.onTaskFailed(ERROR_FORMAT_MISMATCHED, MSG_FORMAT_MISMATCHED, tpdApi);
      }
    }
  }

  /**
   * Requests a prime for a CCV alone. The app credentials, the package name and the device
   * identifier from Securities must pass Validation, and the CCV must fit the given card type. The
   * CCV buffer is wiped on every failure return.
   */
  protected static void getCcvPrime(Context context, int appID, String appKey,
                                    String rbaDeviceId, StringBuffer ccv,
                                    TPDConstants.CardType cardType,
                                    TPDTaskListener tpdTaskListener) {
    TPDAPI tpdApi = TPDAPI.GetCcvPrime;

    if (!TPDUtil.isNetworkAvailable(context)) {
      clearData(ccv);

      if (tpdTaskListener != null) {
        tpdTaskListener.onTaskFailed(ERROR_INTERNET_UNAVAILABLE, MSG_INTERNET_UNAVAILABLE, tpdApi);
      }
      return;
    }

    String url = url(TPDSetup.getServerType(), tpdApi);
    // The app's package name is sent as the app name and validated alongside the credentials.
    String appName = context.getPackageName();
    String appIdentifier = Securities.getIdentifier(context);
    // Because && short-circuits, the CCV check runs only when all the app-level checks pass.
    boolean isParamsValid = Validation.isAppIDValid(appID) && Validation.isAppKeyValid(appKey)
        && Validation.isAppNameValid(appName) && Validation.isIdentifierValid(appIdentifier)
        && Validation.isCCVValidWithCardType(ccv, cardType);

    SDKLog.d("TPDAPIHelper", "isParamsValid=" + isParamsValid);

    if (!isParamsValid) {
      clearData(ccv);

      if (tpdTaskListener != null) {
        tpdTaskListener.onTaskFailed(ERROR_FORMAT_MISMATCHED, MSG_FORMAT_MISMATCHED, tpdApi);
      }
      return;
    }

    try {
      GetCcvPrimeTask
          .start(context, url, appID, appKey, appName, rbaDeviceId, ccv, tpdTaskListener,
                  tpdApi);
    } catch (Exception ex) {
      clearData(ccv);

      if (tpdTaskListener != null) {
        tpdTaskListener.onTaskFailed(ERROR_FORMAT_MISMATCHED, MSG_FORMAT_MISMATCHED, tpdApi);
      }
    }
  }

  /**
   * Wallet prime requests pass the links through without local validation, so only the network
   * check and the task start can fail here.
   */
  protected static void getEasyWalletPrime(Context context, int appID, String appKey,
                                           String merchantUniversalLink,
                                           String deepLink,
                                           TPDTaskListener tpdTaskListener) {
    TPDAPI tpdApi = TPDAPI.GetEasyWalletPrime;

    if (!TPDUtil.isNetworkAvailable(context)) {
      if (tpdTaskListener != null) {
        tpdTaskListener.onTaskFailed(ERROR_INTERNET_UNAVAILABLE, MSG_INTERNET_UNAVAILABLE, tpdApi);
      }
      return;
    }

    String url = url(TPDSetup.getServerType(), tpdApi);
    String appName = context.getPackageName();

    try {
      GetEasyWalletPrimeTask
          .start(context, url, appID, appKey, appName, merchantUniversalLink, deepLink, tpdTaskListener,
              tpdApi);
    } catch (Exception ex) {
      if (tpdTaskListener != null) {
        tpdTaskListener.onTaskFailed(ERROR_FORMAT_MISMATCHED, MSG_FORMAT_MISMATCHED, tpdApi);
      }
    }
  }

  /**
   * The Google Pay token is forwarded to the task without any local validation.
   */
  protected static void getGooglePayPrime(Context context, int appID, String appKey,
                                          String googlePayToken,
                                          TPDTaskListener tpdTaskListener) {
    TPDAPI tpdApi = TPDAPI.GetGooglePayPrime;

    if (!TPDUtil.isNetworkAvailable(context) && tpdTaskListener != null) {
      tpdTaskListener.onTaskFailed(ERROR_INTERNET_UNAVAILABLE, MSG_INTERNET_UNAVAILABLE, tpdApi);
      return;
    }

    String url = url(TPDSetup.getServerType(), tpdApi);
    String appName = context.getPackageName();

    try {
      GetGooglePayPrimeTask
          .start(context, url, appID, appKey, appName, googlePayToken, tpdTaskListener, tpdApi);
    } catch (Exception ex) {
      if (tpdTaskListener != null) {
        tpdTaskListener.onTaskFailed(ERROR_FORMAT_MISMATCHED, MSG_FORMAT_MISMATCHED, tpdApi);
      }
    }
  }

  /**
   * JKO Pay follows the same pass-through flow as the EasyWallet request, with universalLink and
   * deepLink forwarded unchanged.
   */
  protected static void getJkoPayPrime(Context context, int appID, String appKey, String universalLink,
                                       String deepLink,
                                       TPDTaskListener tpdTaskListener) {
    TPDAPI tpdApi = TPDAPI.GetJkoPayPrime;

    if (!TPDUtil.isNetworkAvailable(context)) {
      if (tpdTaskListener != null) {
        tpdTaskListener.onTaskFailed(ERROR_INTERNET_UNAVAILABLE, MSG_INTERNET_UNAVAILABLE, tpdApi);
      }
      return;
    }

    String url = url(TPDSetup.getServerType(), tpdApi);
    String appName = context.getPackageName();

    try {
      GetJkoPayPrimeTask
          .start(context, url, appID, appKey, appName, universalLink, deepLink, tpdTaskListener, tpdApi);
    } catch (Exception ex) {
      if (tpdTaskListener != null) {
        tpdTaskListener.onTaskFailed(ERROR_FORMAT_MISMATCHED, MSG_FORMAT_MISMATCHED, tpdApi);
      }
    }
  }

  /**
   * canOpenLineApp and deepLink are passed to the task unchanged.
   */
  protected static void getLinePayPrime(Context context, int appID, String appKey,
                                        boolean canOpenLineApp, String deepLink,
                                        TPDTaskListener tpdTaskListener) {
    TPDAPI tpdApi = TPDAPI.GetLinePayPrime;

    if (!TPDUtil.isNetworkAvailable(context) && tpdTaskListener != null) {
      tpdTaskListener.onTaskFailed(ERROR_INTERNET_UNAVAILABLE, MSG_INTERNET_UNAVAILABLE, tpdApi);
      return;
    }

    String url = url(TPDSetup.getServerType(), tpdApi);
    String appName = context.getPackageName();

    try {
      GetLinePayPrimeTask
          .start(context, url, appID, appKey, appName, canOpenLineApp, deepLink, tpdTaskListener, tpdApi);
    } catch (Exception ex) {
      if (tpdTaskListener != null) {
        tpdTaskListener.onTaskFailed(ERROR_FORMAT_MISMATCHED, MSG_FORMAT_MISMATCHED, tpdApi);
      }
    }
  }

  /**
   * Full-card prime request. It validates the credentials, card number and expiry, checks the CCV
   * only when one was supplied, and then hands all the buffers to GetPrimeTask along with
   * appIdentifier and rbaDeviceId.
   */
  protected static void getPrime(Context context, int appID, String appKey, StringBuffer cardNumber,
                                 StringBuffer dueYear, StringBuffer dueMonth, StringBuffer ccv,
                                 String rbaDeviceId, TPDTaskListener tpdTaskListener) {
    TPDAPI tpdApi = TPDAPI.GetPrime;

    if (!TPDUtil.isNetworkAvailable(context)) {
      // While offline, the card buffers are wiped before the failure is reported, so nothing
      // remains in them afterwards.
      clearCardData(cardNumber, dueYear, dueMonth, ccv);

      if (tpdTaskListener != null) {
        tpdTaskListener.onTaskFailed(ERROR_INTERNET_UNAVAILABLE, MSG_INTERNET_UNAVAILABLE, tpdApi);
      }
      return;
    }

    String url = url(TPDSetup.getServerType(), tpdApi);
    String appName = context.getPackageName();
    String appIdentifier = Securities.getIdentifier(context);
    boolean isParamsValid = Validation.isAppIDValid(appID) && Validation.isAppKeyValid(appKey)
        && Validation.isAppNameValid(appName) && Validation.isIdentifierValid(appIdentifier)
        && Validation.isCardNumberValid(cardNumber) && Validation.isDueDateValid(dueYear, dueMonth);

    // The CCV is optional. An empty buffer skips the check, while a non-empty one such as "12"
    // must pass isCCVValid or the whole request is rejected.
    if (ccv.length() > 0) {
      isParamsValid = isParamsValid && Validation.isCCVValid(ccv);
    }

    SDKLog.d("TPDAPIHelper", "isParamsValid=" + isParamsValid);

    if (!isParamsValid) {
      clearCardData(cardNumber, dueYear, dueMonth, ccv);

      if (tpdTaskListener != null) {
        tpdTaskListener.onTaskFailed(ERROR_FORMAT_MISMATCHED, MSG_FORMAT_MISMATCHED, tpdApi);
      }
      return;
    }

    // Unlike getCcvPrime, this task also receives appIdentifier.
    try {
      GetPrimeTask
          .start(context, url, appID, appKey, appName, appIdentifier, cardNumber, dueYear, dueMonth,
                  ccv, rbaDeviceId, tpdTaskListener, tpdApi);
    } catch (Exception ex) {
      clearCardData(cardNumber, dueYear, dueMonth, ccv);

      if (tpdTaskListener != null) {
        tpdTaskListener.onTaskFailed(ERROR_FORMAT_MISMATCHED, MSG_FORMAT_MISMATCHED, tpdApi);
      }
    }
  }

  /**
   * credential and samsungMerchantId are forwarded to the task without local checks.
   */
  protected static void getSamsungPayPrime(Context context, int appID, String appKey, String credential, String samsungMerchantId,
                                           TPDTaskListener tpdTaskListener) {
    TPDAPI tpdApi = TPDAPI.GetSamsungPayPrime;

    if (!TPDUtil.isNetworkAvailable(context) && tpdTaskListener != null) {
      tpdTaskListener.onTaskFailed(ERROR_INTERNET_UNAVAILABLE, MSG_INTERNET_UNAVAILABLE, tpdApi);
      return;
    }

    String url = url(TPDSetup.getServerType(), tpdApi);
    String appName = context.getPackageName();

    try {
      GetSamsungPayPrimeTask
          .start(context, url, appID, appKey, appName, credential, samsungMerchantId, tpdTaskListener, tpdApi);
    } catch (Exception ex) {
      if (tpdTaskListener != null) {
        tpdTaskListener.onTaskFailed(ERROR_FORMAT_MISMATCHED, MSG_FORMAT_MISMATCHED, tpdApi);
      }
    }
  }

  /**
   * Resolves the endpoint for a request. The three confirm APIs use the redirect host through
   * their helpers, and every other API uses the API host plus a per-API path. For example,
   * url(Sandbox, GetPrime) returns SANDBOX_URL + GET_PRIME_URL, while url(Production,
   * ConfirmJkoPay) returns REDIRECT_PRODUCTION_URL + CONFIRM_JKO_PAY_URL.
   */
  protected static String url(TPDServerType tpdServerType, TPDAPI tpdApi) {
    if (tpdApi.equals(TPDAPI.ConfirmLinePay)) {
      return getLinePayRedirectUrl(tpdServerType);
    }

    if (tpdApi.equals(TPDAPI.ConfirmJkoPay)) {
      return getJkoPayRedirectUrl(tpdServerType);
    }

    if (tpdApi.equals(TPDAPI.ConfirmEasyWallet)) {
      return getEasyWalletRedirectUrl(tpdServerType);
    }

    String baseUrl;
    switch (tpdServerType) {
      case Sandbox:
        baseUrl = TPDUrls.SANDBOX_URL;
        break;
      case Production:
        baseUrl = TPDUrls.PRODUCTION_URL;
        break;
      default:
        baseUrl = "NA";
    }

    String appUrl;
    // The confirm APIs never reach this switch because of the early returns above. A new TPDAPI
    // value needs a case here, or its URL ends in "NA".
    switch (tpdApi) {
      case GetPrime:
        appUrl = TPDUrls.GET_PRIME_URL;
        break;
      case GetCcvPrime:
        appUrl = TPDUrls.GET_CCV_PRIME_URL;
        break;
      case GetGooglePayPrime:
        appUrl = TPDUrls.GET_GOOGLE_PAY_PRIME_URL;
        break;
      case GetLinePayPrime:
        appUrl = TPDUrls.GET_LINE_PAY_PRIME_URL;
        break;
      case GetSamsungPayPrime:
        appUrl = TPDUrls.GET_SAMSUNG_PAY_PRIME_URL;
        break;
      case GetJkoPayPrime:
        appUrl = TPDUrls.GET_JKO_PAY_PRIME_URL;
        break;
      case GetEasyWalletPrime:
        appUrl = TPDUrls.GET_EASY_WALLET_PRIME_URL;
        break;
      default:
        appUrl = "NA";
    }

    return baseUrl + appUrl;
  }

  /**
   * Identifies which request a listener callback belongs to. url maps each value to its endpoint,
   * and listeners such as TPDCard switch on it to route responses.
   */
  public static enum TPDAPI {
    GetPrime, GetCcvPrime, GetGooglePayPrime, GetLinePayPrime,
    GetSamsungPayPrime, GetJkoPayPrime, GetEasyWalletPrime,
    ConfirmLinePay, ConfirmJkoPay, ConfirmEasyWallet
  }
}
