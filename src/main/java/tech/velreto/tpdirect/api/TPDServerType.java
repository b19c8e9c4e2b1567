package tech.velreto.tpdirect.api;

/**
 * Server the SDK talks to. Sandbox is for testing; Production handles real payments.
 */
public enum TPDServerType {
    Sandbox, Production
}
