/*
 * Stand-in for the integration server's API, which can't be had: only what the SAML adapter uses.
 */
package de.lanritro.integration.adapter.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Lists the values that an ARRAY parameter may take.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface AllowedPropertiesValue {

    /** @return the allowed values */
    AllowedPropertyValue[] value();
}
