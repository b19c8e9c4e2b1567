package tech.velreto.tpdirect.utils;

import com.google.android.gms.identity.intents.model.CountrySpecification;
import com.google.android.gms.wallet.Cart;
import com.google.android.gms.wallet.FullWalletRequest;
import com.google.android.gms.wallet.LineItem;
import com.google.android.gms.wallet.MaskedWalletRequest;
import com.google.android.gms.wallet.PaymentMethodTokenizationParameters;
import com.google.android.gms.wallet.WalletConstants;

import java.util.ArrayList;
import java.util.List;

import tech.velreto.tpdirect.api.TPDCart;
import tech.velreto.tpdirect.api.TPDConsumer;
import tech.velreto.tpdirect.api.TPDMerchant;
import tech.velreto.tpdirect.api.TPDPaymentItem;

/**
 * Used to create Android Pay or Google Wallet objects.
 */

public class TPDAndroidPayUtil {

    /**
     * Build Android Pay or Google Wallet line items
     * @param currencyCode currency code
     * @param paymentItems payment items
     * @return Line Items
     */
    private static List<LineItem> buildLineItems(String currencyCode, List<TPDPaymentItem> paymentItems) {
        // An empty payment item list gives an empty line item list.
        List<LineItem> items = new ArrayList<>();

        for (TPDPaymentItem item : paymentItems) {
            // Every item is sent with quantity "1", so unit price and total price are both the
            // item amount. For example, an amount of "120" gives a unit price of 120 and a total
            // of 120.
            items.add(
                    LineItem.newBuilder()
                            .setRole(item.getRole())
                            .setCurrencyCode(currencyCode)
                            .setDescription(item.getName())
                            .setQuantity("1")
                            .setUnitPrice(item.getAmount())
                            .setTotalPrice(item.getAmount()).build()
            );
        }

        return items;
    }

    /**
     * Create a Full Wallet request
     * @param cart Cart object
     * @param googleTransactionId Google transaction Id
     * @param currencyCode currency code
     * @return A full wallet request
     */
    public static FullWalletRequest createFullWalletRequest(TPDCart cart, String googleTransactionId, String currencyCode) {
        // The cart total comes from calculateCartTotal and is not summed from these line items
        // here.
        List<LineItem> lineItems = buildLineItems(currencyCode, cart.getPaymentItems());
        FullWalletRequest request = FullWalletRequest.newBuilder()
                .setGoogleTransactionId(googleTransactionId)
                .setCart(Cart.newBuilder()
                        .setCurrencyCode(currencyCode)
                        .setTotalPrice(cart.calculateCartTotal())
                        .setLineItems(lineItems)
                        .build())
                .build();

        return request;
    }

    /**
     * Create a masked wallet request
     * @param merchant merchant object
     * @param consumer consumer object
     * @param cart cart object
     * @return A masked wallet request
     */
    public static MaskedWalletRequest createMaskedWalletRequest(
            TPDMerchant merchant,
            TPDConsumer consumer,
            TPDCart cart) throws IllegalArgumentException {

        // Only a null key is rejected. Any non-null value, including an empty one, is passed on as
        // the publicKey parameter.
        if (merchant.getPublicKey() == null) {
            throw new IllegalArgumentException("Invalid public key");
        }

        // Network-token tokenization carries the merchant public key as its only parameter.
        PaymentMethodTokenizationParameters parameters =
                PaymentMethodTokenizationParameters.newBuilder()
                        .setPaymentMethodTokenizationType(WalletConstants.PAYMENT_METHOD_TOKENIZATION_TYPE_NETWORK_TOKEN)
                        .addParameter("publicKey", merchant.getPublicKey())
                        .build();

        MaskedWalletRequest maskedWalletRequest = MaskedWalletRequest.newBuilder()
                .setMerchantName(merchant.getMerchantName())
                .setPhoneNumberRequired(consumer.isPhoneNumberRequired())
                .setShippingAddressRequired(consumer.isShippingAddressRequired())
                .setCurrencyCode(merchant.getCurrencyCode())
                .addAllowedCountrySpecificationForShipping(new CountrySpecification("TW"))
                .setEstimatedTotalPrice(cart.calculateCartTotal())
                .setPaymentMethodTokenizationParameters(parameters)
                .build();

        return maskedWalletRequest;
    }
}
