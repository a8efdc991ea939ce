/*
 * Stand-in for the integration server's API, which can't be had: only what the SAML adapter uses.
 */
package de.lanritro.integration.adapter.core;

/**
 * Base of every adapter that the server loads.
 */
public abstract class BaseAdapter {

    private final AdapterStatus status = new AdapterStatus();

    /**
     * @return the bean that the server fills with the adapter's configuration
     */
    public abstract Object getConfigurationBean();

    /**
     * @return the status of the last call
     */
    public AdapterStatus getStatus() {
        return status;
    }
}
