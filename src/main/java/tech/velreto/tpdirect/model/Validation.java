/*
 * Static checks for SDK setup values and card input, each returning true or false.
 * isCardNumberValid asks CardTypeMapper for the card type, picks a length pattern from its value
 * and then requires the Luhn checksum from isValidLuhnNumber. isCardCCVAndCardTypeValid reuses
 * isCCVValid before applying the per-type length.
 */
package tech.velreto.tpdirect.model;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import tech.velreto.tpdirect.api.TPDCard;
import tech.velreto.tpdirect.constant.TPDConstants;
import tech.velreto.tpdirect.utils.CardTypeMapper;

/**
 * 驗證類
 */
public class Validation {

    /**
     * 驗證identifier是否有效
     */
    public static boolean isIdentifierValid(String identifier) {
        return identifier != null;
    }

    /**
     * 驗證AppID是否有效
     */
    public static boolean isAppIDValid(int appID) {
        return appID != 0;
    }

    /**
     * 驗證AppKey是否有效
     */
    public static boolean isAppKeyValid(String appKey) {
        // Besides null, the text "NA" and the empty string are rejected.
        return appKey != null && !appKey.equals("NA") && !appKey.equals("");
    }

    /**
     * 驗證AppName是否有效
     */
    public static boolean isAppNameValid(String appName) {
        return appName != null;
    }

    /**
     * 驗證信用卡卡號是否通過Luhn演算法
     */
    public static boolean isValidLuhnNumber(StringBuffer partialCardNumber) {
        // Walks from the rightmost digit, doubling every second one and subtracting 9 from results
        // over 9. For "18": 8 stays 8, 1 doubles to 2, the sum 10 ends in 0, so it is valid. Any
        // non-digit gives false, and an empty buffer sums to 0 and passes.
        if (partialCardNumber == null) {
            return false;
        }

        boolean isOddPosition = true;
        int sum = 0;

        for (int i = partialCardNumber.length() - 1; i >= 0; --i) {
            char digit = partialCardNumber.charAt(i);

            if (!Character.isDigit(digit)) {
                return false;
            }

            int trueDigit = Character.getNumericValue(digit);

            // The flag flips before it is tested, so the rightmost digit is not doubled and the
            // next one is.
            if ((isOddPosition = !isOddPosition)) {
                trueDigit *= 2;
            }

            sum += (trueDigit > 9) ? trueDigit - 9 : trueDigit;
        }
        return sum % 10 == 0;
    }

    /**
     * 驗證CCV是否有效
     */
    public static boolean isCCVValid(StringBuffer CCV) {

        Matcher matcherCCV;
        Pattern patternCCV;

        // Accepts exactly 3 or 4 digits with nothing else; no card type is considered.
        patternCCV = Pattern.compile("^\\d{3,4}$");
        matcherCCV = patternCCV.matcher(CCV);

        if (matcherCCV.matches()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 驗證信用卡卡號是否有效
     */
    public static boolean isCardNumberValid(StringBuffer partialCardNumber) {
        if (partialCardNumber == null) {
            return false;
        }

        Matcher m;
        Pattern p;

        // The card type value from the mapper selects the length rule; unknown values fall to default and
        // require 16 digits.
        int cardTypeValue = CardTypeMapper.getCardTypeEnumByCardType(CardTypeMapper.getCardTypeByPartialCardNumber(partialCardNumber)).getValue();

        switch (cardTypeValue) {
            // Values 0 to 3 share the default rule of exactly 16 digits.
            case 0:
            case 1:
            case 2:
            case 3:
            default:
                p = Pattern.compile("^\\d{16}$");
                m = p.matcher(partialCardNumber);
                break;
            // Exactly 15 digits.
            case 4:
                p = Pattern.compile("^\\d{15}$");
                m = p.matcher(partialCardNumber);
                break;
            case 5:
                // Any length from 13 to 19 digits is accepted for this card type.
                p = Pattern.compile("^\\d{13,19}$");
                m = p.matcher(partialCardNumber);
                break;
        }
        // Length and checksum must both pass; a 16-digit number with a bad checksum is rejected.
        if (m.matches() && Validation.isValidLuhnNumber(partialCardNumber)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 驗證到期日是否有效
     *
     * @param year   「17」代表17年
     * @param month  「02」代表2月
     */
    public static boolean isDueDateValid(StringBuffer year, StringBuffer month) {
        Matcher matcherValidDueDateFormat;
        Pattern patternValidDueDateFormat;
        // Year and month are joined after "20", so year "25" and month "02" make "202502".
        StringBuffer dueDate = new StringBuffer().append("20").append(year).append(month);

        // After "20" and two year digits, the month may be 1 to 9, 01 to 09 or 10 to 12; only the
        // format is checked, not whether the date has passed.
        patternValidDueDateFormat = Pattern.compile("^20\\d{2}(([1-9])|([0][1-9])|([1][0-2]))$");
        matcherValidDueDateFormat = patternValidDueDateFormat.matcher(dueDate);

        boolean isValid = false;

        if (matcherValidDueDateFormat.matches()) {
            isValid = true;
        }
        /* 清空暫存日期 */
        dueDate.delete(0, dueDate.length());

        return isValid;
    }

    /**
     * 驗證CCV是否有效
     *
     * @param CCV    CCV碼
     * @param cardType 輸入的信用卡種類
     */
    public static boolean isCCVValidWithCardType(StringBuffer CCV, TPDConstants.CardType cardType) {

        Matcher matcherCCV;
        Pattern patternCCV;

        // Null type allows 3 or 4 digits, AMEX requires 4 and every other type requires 3.
        if (cardType == null)
            patternCCV = Pattern.compile("^\\d{3,4}$");
        else if (cardType == TPDConstants.CardType.AMEX)
            patternCCV = Pattern.compile("^\\d{4}$");
        else
            patternCCV = Pattern.compile("^\\d{3}$");

        matcherCCV = patternCCV.matcher(CCV);

        return matcherCCV.matches();
    }

    /**
     * 驗證信用卡CCV和類型是否有效
     *
     * @param ccv          CCV碼
     * @param cardType     輸入的信用卡種類
     * @return   是否有效
     */
    public static boolean isCardCCVAndCardTypeValid(StringBuffer ccv, TPDCard.CardType cardType) {
        if (ccv == null) {
            return false;
        }

        if (cardType == null) {
            return false;
        }

        // The format check runs first, so "12a" fails before the length rule.
        if (!isCCVValid(ccv)) {
            return false;
        }

        // For example "123" is rejected for AmericanExpress and accepted for any other type.
        if (cardType.equals(TPDCard.CardType.AmericanExpress)) {
            return ccv.length() == 4;
        } else {
            return ccv.length() == 3;
        }
    }

    /**
     * 驗證GeoLocation是否有效
     *
     * @param geoLocation "(latitude,longitude)"或 "UNKNOWN"
     */
    public static boolean isGeoLocationValid(String geoLocation) {

        Matcher matcherForGeolocation;
        Pattern patternForGeolocation;

        // Each coordinate must be digits, a dot and digits, with no sign or spaces:
        // "(25.03,121.56)" passes, as does the exact word UNKNOWN.
        patternForGeolocation = Pattern.compile("^(\\(\\d*\\.\\d*,\\d*\\.\\d*\\)$)|^(UNKNOWN$)");
        matcherForGeolocation = patternForGeolocation.matcher(geoLocation);

        return matcherForGeolocation.matches();
    }

    /**
     * 驗證URI是否有效
     */
    public static boolean isUriValid(String URI) {

        Matcher matcherForURI;
        Pattern patternForURI;

        patternForURI = Pattern.compile("[\\w-]+:\\/\\/\\w*[^\\s]+");
        matcherForURI = patternForURI.matcher(URI);

        return matcherForURI.matches();
    }
}
