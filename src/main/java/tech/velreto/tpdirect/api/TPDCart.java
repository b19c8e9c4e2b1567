/*
 * Keeps an ordered list of payment items and sums their amounts into a two-decimal string. Items
 * are added at the end, or replaced and removed by position, and out-of-range positions are
 * ignored.
 */
package tech.velreto.tpdirect.api;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;

/**
 * Add your purchases' information into this class.
 *
 * @see TPDPaymentItem
 */
public class TPDCart {
    private List<TPDPaymentItem> paymentItems;

    public TPDCart() {
        paymentItems = new ArrayList<>();
    }

    public void addPaymentItem(TPDPaymentItem paymentItem) {
        paymentItems.add(paymentItem);
    }

    public String calculateCartTotal() {
        BigDecimal total = BigDecimal.ZERO;
        for (TPDPaymentItem paymentItem : getPaymentItems()) {
            BigDecimal itemAmount = new BigDecimal(paymentItem.getAmount());
            total = total.add(itemAmount);
        }
        // Rounds half-even to two places: a total of 1.005 becomes "1.00", 1.015 becomes "1.02",
        // and an empty cart gives "0.00".
        return total.setScale(2, RoundingMode.HALF_EVEN).toString();
    }

    public List<TPDPaymentItem> getPaymentItems() {
        // Returns the internal list itself, so changes made through it change the cart.
        return paymentItems;
    }

    public void removePaymentItem(int position) {
        // Valid positions are 0 to size-1; any other position is skipped without an error.
        if ((paymentItems.size() - 1 >= position) && (position >= 0)) {
            paymentItems.remove(position);
        }
    }

    public void updatePaymentItem(int position, TPDPaymentItem paymentItem) {
        if ((paymentItems.size() - 1 >= position) && (position >= 0)) {
            // Removing and then inserting at the same index keeps the new item in the old one's
            // place, and the other items keep their order.
            paymentItems.remove(position);
            paymentItems.add(position, paymentItem);
        }
    }

}
