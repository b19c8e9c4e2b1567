package tech.velreto.tpdirect.model;

/**
 * Process-wide state of the card form: whether its entries currently pass validation, so that a
 * prime may be asked for. TPDForm updates it on every change to an entry.
 */
public class TPDStatus {

    /**
     * One instance per process, created on first use by getInstance.
     */
    private static TPDStatus instance;

    /**
     * False until a form reports valid entries.
     */
    private boolean canGetPrime = false;

    private TPDStatus() {
    }

    /**
     * Synchronized so that two threads calling it first cannot each create an instance.
     */
    public static synchronized TPDStatus getInstance() {
        if (instance == null) {
            instance = new TPDStatus();
        }
        return instance;
    }

    public boolean isCanGetPrime() {
        return canGetPrime;
    }

    public void setCanGetPrime(boolean canGetPrime) {
        this.canGetPrime = canGetPrime;
    }
}
