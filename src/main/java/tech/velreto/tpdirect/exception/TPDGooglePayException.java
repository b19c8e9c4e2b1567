package tech.velreto.tpdirect.exception;

/**
 * Exception generated when a Google Pay request cannot be built
 */
public class TPDGooglePayException extends Exception {
    /**
     * Only a message is kept; no cause is attached.
     */
    public TPDGooglePayException(String message) {
        super(message);
    }
}
