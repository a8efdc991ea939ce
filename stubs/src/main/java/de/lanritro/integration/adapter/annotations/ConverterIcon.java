/*
 * Stand-in for the integration server's API, which can't be had: only what the SAML adapter uses.
 */
package de.lanritro.integration.adapter.annotations;

/**
 * Gives the adapter the server's converter icon.
 */
public @interface ConverterIcon {
}
