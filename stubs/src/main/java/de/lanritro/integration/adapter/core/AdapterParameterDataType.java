/*
 * Stand-in for the integration server's API, which can't be had: only what the SAML adapter uses.
 */
package de.lanritro.integration.adapter.core;

/**
 * The kinds of value a configuration parameter holds.
 */
public enum AdapterParameterDataType {
    /** plain text */
    STRING,
    /** text that is not shown */
    PASSWORD,
    /** true or false */
    BOOLEAN,
    /** one of a list of allowed values */
    ARRAY
}
