package tech.velreto.tpdirect.utils;

import com.google.android.gms.wallet.WalletConstants;

import java.util.regex.Pattern;

import tech.velreto.tpdirect.api.TPDCard;

/**
 * Maps card numbers, card type names and Google Pay card networks to TPDCard.CardType. The type
 * names are the network names used in Google Pay requests ("VISA", "MASTERCARD", "JCB", "AMEX"),
 * plus "UNIONPAY" and "UNKNOWN".
 */
public class CardTypeMapper {

    /**
     * Prefixes of each card type; a number too short to tell gives "UNKNOWN".
     * MasterCard is 51-55 or 2221-2720, JCB is 3528-3589.
     */
    private static final Pattern VISA_PATTERN = Pattern.compile("^4.*");
    /**
     * Together the alternatives cover 2221 to 2720. For example 2300 and 2719 match and 2721 does
     * not. A lone "5" or "22" is not enough and gives UNKNOWN.
     */
    private static final Pattern MASTERCARD_PATTERN = Pattern.compile("^(5[1-5]|222[1-9]|22[3-9]\\d|2[3-6]\\d{2}|27[01]\\d|2720).*");
    private static final Pattern AMEX_PATTERN = Pattern.compile("^3[47].*");
    /**
     * 3528 and 3589 match, 3527 and 3590 do not. "35" alone gives UNKNOWN.
     */
    private static final Pattern JCB_PATTERN = Pattern.compile("^35(2[89]|[3-8]\\d).*");
    private static final Pattern UNIONPAY_PATTERN = Pattern.compile("^62.*");

    /**
     * Card type name of a card number, whole or only its first digits as typed so far.
     */
    public static String getCardTypeByPartialCardNumber(StringBuffer partialCardNumber) {
        // matches() needs the whole input to match, so each pattern ends in .* to take any digits
        // after the prefix. These prefixes never overlap, so the order of checks gives the same
        // result.
        if (VISA_PATTERN.matcher(partialCardNumber).matches()) {
            return "VISA";
        } else if (MASTERCARD_PATTERN.matcher(partialCardNumber).matches()) {
            return "MASTERCARD";
        } else if (AMEX_PATTERN.matcher(partialCardNumber).matches()) {
            return "AMEX";
        } else if (JCB_PATTERN.matcher(partialCardNumber).matches()) {
            return "JCB";
        } else if (UNIONPAY_PATTERN.matcher(partialCardNumber).matches()) {
            return "UNIONPAY";
        }
        return "UNKNOWN";
    }

    /**
     * Card type of a card type name; any other name gives Unknown.
     */
    public static TPDCard.CardType getCardTypeEnumByCardType(String cardType) {
        // Names are case-sensitive, so "visa" gives Unknown. A null name throws
        // NullPointerException from the string switch.
        switch (cardType) {
            case "VISA":
                return TPDCard.CardType.Visa;
            case "MASTERCARD":
                return TPDCard.CardType.MasterCard;
            case "JCB":
                return TPDCard.CardType.JCB;
            case "AMEX":
                return TPDCard.CardType.AmericanExpress;
            case "UNIONPAY":
                return TPDCard.CardType.UnionPay;
            default:
                return TPDCard.CardType.Unknown;
        }
    }

    /**
     * Card type of a Google Pay card network constant; networks without a card type here (for
     * example Discover) give Unknown.
     */
    public static TPDCard.CardType getCardTypeEnumByGooglePayCardType(int googlePayCardType) {
        // UnionPay has no Google Pay case, so it only comes from card numbers or names.
        switch (googlePayCardType) {
            case WalletConstants.CARD_NETWORK_VISA:
                return TPDCard.CardType.Visa;
            case WalletConstants.CARD_NETWORK_MASTERCARD:
                return TPDCard.CardType.MasterCard;
            case WalletConstants.CARD_NETWORK_JCB:
                return TPDCard.CardType.JCB;
            case WalletConstants.CARD_NETWORK_AMEX:
                return TPDCard.CardType.AmericanExpress;
            default:
                return TPDCard.CardType.Unknown;
        }
    }
}
