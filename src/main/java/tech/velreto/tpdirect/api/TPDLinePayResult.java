/*
 * Holds the outcome of a confirmed Line Pay transaction. When the ConfirmLinePay request succeeds,
 * TPDLinePay reads status, rec_trade_id, bank_transaction_id and order_number from the response,
 * builds this result and hands it to the listener's onParseSuccess. The fields stay mutable
 * through the public setters.
 */
package tech.velreto.tpdirect.api;

public class TPDLinePayResult {

    private int status;
    private String recTradeId;
    private String bankTransactionId;
    private String orderNumber;

    private TPDLinePayResult(int status, String recTradeId, String bankTransactionId, String orderNumber) {
        this.status = status;
        this.recTradeId = recTradeId;
        this.bankTransactionId = bankTransactionId;
        this.orderNumber = orderNumber;
    }

    /**
     * TPDLinePay converts the status string with Integer.parseInt before this call. A non-numeric
     * value such as "ok", or any missing key, makes it report onParseFail instead, so no result is
     * built in that case.
     */
    protected static TPDLinePayResult generateTPDLinePayResult(int status, String recTradeId, String bankTransactionId, String orderNumber) {
        return new TPDLinePayResult(status, recTradeId, bankTransactionId, orderNumber);
    }

    /**
     * @return String bank transaction id
     */
    public String getBankTransactionId() {
        return bankTransactionId;
    }

    /**
     * @return String order number
     */
    public String getOrderNumber() {
        return orderNumber;
    }

    /**
     * @return String linepay rec trade id
     */
    public String getRecTradeId() {
        return recTradeId;
    }

    /**
     * @return int status.
     */
    public int getStatus() {
        return status;
    }

    public void setBankTransactionId(String bankTransactionId) {
        this.bankTransactionId = bankTransactionId;
    }

    public void setOrderNumber(String orderNumber) {
        this.orderNumber = orderNumber;
    }

    public void setRecTradeId(String recTradeId) {
        this.recTradeId = recTradeId;
    }

    public void setStatus(int status) {
        this.status = status;
    }
}
