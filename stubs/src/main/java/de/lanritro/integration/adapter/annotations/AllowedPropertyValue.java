/*
 * Stand-in for the integration server's API, which can't be had: only what the SAML adapter uses.
 */
package de.lanritro.integration.adapter.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * One value that an ARRAY parameter may take.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface AllowedPropertyValue {

    /** @return the name shown for the value */
    String displayName();

    /** @return the value itself */
    String value();
}
