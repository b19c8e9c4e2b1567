/*
 * Collects card data and runs the get-prime request for it, acting as its own TPDTaskListener. It
 * is built either directly from caller-owned StringBuffers, for use with createToken, or through
 * setup from a TPDForm, in which case getPrime copies the form's values into its buffers before
 * requesting. Results arrive in onTaskSuccess or onTaskFailed and are forwarded to the callbacks
 * registered with onSuccessCallback and onFailureCallback, which must be set before the request
 * for any notice to reach them. validate checks the same fields with no network call and no
 * instance state.
 */
package tech.velreto.tpdirect.api;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import tech.velreto.tpdirect.callback.TPDCardGetPrimeSuccessCallback;
import tech.velreto.tpdirect.callback.TPDGetPrimeFailureCallback;
import tech.velreto.tpdirect.callback.dto.TPDCardInfoDto;
import tech.velreto.tpdirect.callback.dto.TPDMerchantReferenceInfoDto;
import tech.velreto.tpdirect.model.TPDStatus;
import tech.velreto.tpdirect.model.TPDTaskListener;
import tech.velreto.tpdirect.model.Validation;
import tech.velreto.tpdirect.utils.CardTypeMapper;
import tech.velreto.tpdirect.utils.SDKLog;

import static tech.velreto.tpdirect.constant.TPDErrorConstants.ERROR_TPDFORM_NOT_SET;
import static tech.velreto.tpdirect.constant.TPDErrorConstants.ERROR_UNKNOWN;
import static tech.velreto.tpdirect.constant.TPDErrorConstants.MSG_TPDFORM_NOT_SET;
import static tech.velreto.tpdirect.constant.TPDErrorConstants.MSG_UNKNOWN;

public final class TPDCard implements TPDTaskListener {
  private Context context;
  private TPDGetPrimeFailureCallback failureCallback;
  private TPDForm form;
  /**
   * The buffers are passed to TPDAPIHelper by reference, so they are cleared in place when a
   * request fails before starting.
   */
  private StringBuffer cardNumber, dueMonth, dueYear, ccv;
  private String token;
  private TPDCardGetPrimeSuccessCallback successCallback;

  /**
   * Supplies the app ID, app key and device ID, which are read each time a request is made.
   */
  private TPDSetup tpdSetup;

  public TPDCard(Context context, StringBuffer cardNumber, StringBuffer dueMonth,
                 StringBuffer dueYear) {
    // The four-argument form uses an empty CCV, which TPDAPIHelper.getPrime treats as no CCV and
    // so skips its check.
    this(context, cardNumber, dueMonth, dueYear, new StringBuffer(""));
  }

  public TPDCard(Context context, StringBuffer cardNumber, StringBuffer dueMonth,
                 StringBuffer dueYear, StringBuffer ccv) {
    if (context == null) {
      return;
    }

    this.context = context;
    // Null buffers are replaced with empty ones, so later length and delete calls need no null
    // checks.
    this.cardNumber = (cardNumber != null) ? cardNumber : new StringBuffer("");
    this.dueMonth = (dueMonth != null) ? dueMonth : new StringBuffer("");
    this.dueYear = (dueYear != null) ? dueYear : new StringBuffer("");
    this.ccv = (ccv != null) ? ccv : new StringBuffer("");

    tpdSetup = TPDSetup.getInstance(this.context);
  }

  private void setForm(TPDForm cardForm) {
    this.form = cardForm;
  }

  /**
   * Returns null for a null form. Otherwise it returns a card with four empty buffers, which
   * getPrime later fills from the form.
   */
  public static TPDCard setup(TPDForm cardForm) {
    if (cardForm == null) {
      return null;
    }

    TPDCard tpdCard = new TPDCard(cardForm.getContext(),
            new StringBuffer(""), new StringBuffer(""), new StringBuffer(""), new StringBuffer(""));

    tpdCard.setForm(cardForm);
    return tpdCard;
  }

  /**
   * Checks each field on its own, with no network call. A null field is reported as invalid. The
   * CCV is judged against the type detected from the card number, so a null number leaves the type
   * as Unknown for that check.
   */
  public static TPDCardValidationResult validate(StringBuffer cardNumber, StringBuffer dueMonth
          , StringBuffer dueYear, StringBuffer ccv) {
    TPDCardValidationResult tpdCardValidationResult = new TPDCardValidationResult();

    CardType cardType = CardType.Unknown;
    if (cardNumber != null) {
      String cardTypeString = CardTypeMapper
              .getCardTypeByPartialCardNumber(cardNumber);

      cardType = CardTypeMapper.getCardTypeEnumByCardType(cardTypeString);
    }

    Boolean cardNumberValid = false;
    if (cardNumber != null) {
      cardNumberValid = Validation.isCardNumberValid(cardNumber);
    }

    Boolean expiresDateValid = false;
    if (dueMonth != null && dueYear != null) {
      expiresDateValid = Validation.isDueDateValid(dueYear, dueMonth);
    }

    Boolean ccvValid = false;
    if (ccv != null) {
      ccvValid = Validation.isCardCCVAndCardTypeValid(ccv, cardType);
    }

    tpdCardValidationResult.setCardType(cardType);
    tpdCardValidationResult.setCardNumberValid(cardNumberValid);
    tpdCardValidationResult.setExpiryDateValid(expiresDateValid);
    tpdCardValidationResult.setCCVValid(ccvValid);

    return tpdCardValidationResult;
  }

  /**
   * Starts the request with the current buffer contents and this object as the listener. The
   * outcome arrives later through onTaskSuccess or onTaskFailed.
   */
  public void createToken(String customerToken) {
    this.token = customerToken;
    TPDAPIHelper.getPrime(this.context,
            this.tpdSetup.getAppID(), this.tpdSetup.getAppKey(),
            this.cardNumber, this.dueYear, this.dueMonth, this.ccv,
            this.tpdSetup.getRbaDeviceId(), this);
  }

  /**
   * Needs a form from setup; without one, the failure callback gets ERROR_TPDFORM_NOT_SET.
   */
  public void getPrime() {
    if (form == null) {
      if (this.failureCallback != null) {
        this.failureCallback.onFailure(ERROR_TPDFORM_NOT_SET, MSG_TPDFORM_NOT_SET);
      }
      return;
    }

    TPDStatus tpdStatus = TPDStatus.getInstance();
    // When TPDStatus disallows a request, the method returns without calling any callback.
    if (!tpdStatus.isCanGetPrime()) {
      return;
    }

    // The buffers are emptied first, so repeated calls replace the earlier values rather than
    // appending to them.
    this.cardNumber.delete(0, this.cardNumber.length());
    this.dueYear.delete(0, this.dueYear.length());
    this.dueMonth.delete(0, this.dueMonth.length());
    this.ccv.delete(0, this.ccv.length());

    this.cardNumber.append(form.getTotalCardNumber());
    this.dueYear.append(form.getDueYear());
    this.dueMonth.append(form.getDueMonth());
    this.ccv.append(form.getCCV());

    this.createToken("UNKNOWN");
  }

  public TPDCard onFailureCallback(TPDGetPrimeFailureCallback failureCallback) {
    this.failureCallback = failureCallback;
    return this;
  }

  public TPDCard onSuccessCallback(TPDCardGetPrimeSuccessCallback successCallback) {
    this.successCallback = successCallback;
    return this;
  }

  /**
   * Only GetPrime is expected here. Failures tagged with any other API are logged and dropped.
   */
  @Override public void onTaskFailed(int status, String message, TPDAPIHelper.TPDAPI tpdApi) {
    switch (tpdApi) {
      case GetPrime:
        if (this.failureCallback != null) {
          this.failureCallback.onFailure(status, message);
        }
        break;
      default:
        SDKLog.e("TPDCard", "Wrong tpdApi:" + tpdApi);
    }
  }

  @Override public void onTaskSuccess(JSONObject response, TPDAPIHelper.TPDAPI tpdApi) {
    switch (tpdApi) {
      case GetPrime:
        try {
          // card_identifier, card.prime and cardinfo are required: if any is missing a
          // JSONException is thrown, and it is reported as ERROR_UNKNOWN. merchant_reference_info
          // is optional because optJSONObject yields null when it is absent.
          String cardIdentifier = response.getString("card_identifier");
          String prime = response.getJSONObject("card").getString("prime");
          TPDCardInfoDto tpdCardInfoDto = TPDCardInfoDto.valueOf(response.getJSONObject("cardinfo"));
          TPDMerchantReferenceInfoDto merchantReferenceInfoDto = TPDMerchantReferenceInfoDto
                  .valueOf(response.optJSONObject("merchant_reference_info"));
          if (successCallback != null) {
            this.successCallback.onSuccess(prime, tpdCardInfoDto, cardIdentifier,
                    merchantReferenceInfoDto);
          }
        } catch (JSONException ex) {
          if (this.failureCallback != null) {
            this.failureCallback.onFailure(ERROR_UNKNOWN, MSG_UNKNOWN);
          }
        }
        break;
      default:
        SDKLog.e("TPDCard", "Wrong tpdApi:" + tpdApi);
    }
  }

  /**
   * Each constant carries a fixed uppercase string, returned by getValue.
   */
  public enum AuthMethod {
    PanOnly("PAN_ONLY"), Cryptogram3DS("CRYPTOGRAM_3DS");

    private String value;

    AuthMethod(String value) {
      this.value = value;
    }

    public String getValue() {
      return this.value;
    }
  }

  /**
   * The numeric codes do not follow declaration order (JCB is 1 while Visa is 2), so use getValue
   * rather than ordinal().
   */
  public enum CardType {
    Unknown(0), Visa(2), MasterCard(3), JCB(1), AmericanExpress(4), UnionPay(5);

    private int value;

    CardType(int value) {
      this.value = value;
    }

    public int getValue() {
      return value;
    }
  }
}
