package tech.velreto.tpdirect.exception;

/**
 * Exception generated when android pay failed
 */
public class TPDAndroidPayException extends Exception {
    /**
     * Only a message is kept; no cause is attached.
     */
    public TPDAndroidPayException(String message) {
        super(message);
    }
}
