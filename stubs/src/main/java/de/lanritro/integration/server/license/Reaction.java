/*
 * Stand-in for the integration server's API, which can't be had: only what the SAML adapter uses.
 */
package de.lanritro.integration.server.license;

/**
 * What the server does when an adapter's licence check is refused.
 */
public enum Reaction {
    /** log the refusal and go on with the call */
    Log
}
