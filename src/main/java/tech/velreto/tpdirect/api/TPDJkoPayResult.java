/*
 * Holds the outcome of a JKO Pay transaction: a numeric status plus rec trade id, bank transaction
 * id and order number as strings. The constructor is private, so instances come only from the
 * static factory. Every field can later be replaced through its public setter, so a result that is
 * handed out stays mutable.
 */
package tech.velreto.tpdirect.api;

public class TPDJkoPayResult {

    private int status;
    private String recTradeId;
    private String bankTransactionId;
    private String orderNumber;

    private TPDJkoPayResult(int status, String recTradeId, String bankTransactionId, String orderNumber) {
        this.status = status;
        this.recTradeId = recTradeId;
        this.bankTransactionId = bankTransactionId;
        this.orderNumber = orderNumber;
    }

    /**
     * The factory is protected, so only code in this package or a subclass can create a result. It
     * passes its four arguments straight to the constructor without checks, so a null id stays
     * null.
     */
    protected static TPDJkoPayResult getInstance(int status, String recTradeId, String bankTransactionId, String orderNumber) {
        return new TPDJkoPayResult(status, recTradeId, bankTransactionId, orderNumber);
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
     * @return String rec trade id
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
