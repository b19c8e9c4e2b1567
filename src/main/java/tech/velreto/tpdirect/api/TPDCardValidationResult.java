/*
 * Holds the outcome of TPDCard.validate: one card type and three validity flags. The setters are
 * protected, so only code in this package or in subclasses fills them in.
 */
package tech.velreto.tpdirect.api;

public class TPDCardValidationResult {
  private TPDCard.CardType cardType;
  private boolean ccvValid;
  private boolean cardNumberValid;
  private boolean expiryDateValid;

  /**
   * A fresh result reports the type as Unknown and every field as invalid until the setters are
   * called.
   */
  public TPDCardValidationResult() {
    this.cardType = TPDCard.CardType.Unknown;
    this.cardNumberValid = false;
    this.expiryDateValid = false;
    this.ccvValid = false;
  }

  public TPDCard.CardType getCardType() {
    return this.cardType;
  }

  public boolean isCCVValid() {
    return this.ccvValid;
  }

  public boolean isCardNumberValid() {
    return this.cardNumberValid;
  }

  public boolean isExpiryDateValid() {
    return this.expiryDateValid;
  }

  protected void setCCVValid(boolean ccvValid) {
    this.ccvValid = ccvValid;
  }

  protected void setCardNumberValid(boolean cardNumberValid) {
    this.cardNumberValid = cardNumberValid;
  }

  protected void setCardType(TPDCard.CardType cardType) {
    this.cardType = cardType;
  }

  protected void setExpiryDateValid(boolean expiryDateValid) {
    this.expiryDateValid = expiryDateValid;
  }
}
