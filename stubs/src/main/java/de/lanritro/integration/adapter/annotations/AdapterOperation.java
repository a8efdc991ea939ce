/*
 * Stand-in for the integration server's API, which can't be had: only what the SAML adapter uses.
 */
package de.lanritro.integration.adapter.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Marks a method as an operation that the server calls by name.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface AdapterOperation {

    /** @return the operation's name */
    String name();
}
