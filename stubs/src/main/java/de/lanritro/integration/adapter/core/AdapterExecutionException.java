/*
 * Stand-in for the integration server's API, which can't be had: only what the SAML adapter uses.
 */
package de.lanritro.integration.adapter.core;

/**
 * Thrown when an adapter operation fails; the server reports its message.
 */
public class AdapterExecutionException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * @param message what failed
     */
    public AdapterExecutionException(String message) {
        super(message);
    }
}
