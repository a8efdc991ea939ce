/*
 * Stand-in for the integration server's API, which can't be had: only what the SAML adapter uses.
 */
package de.lanritro.integration.adapter.core;

/**
 * The status an adapter reports for its last call.
 */
public class AdapterStatus {

    private int status;

    /**
     * @param status the status code
     */
    public void setStatus(int status) {
        this.status = status;
    }
}
