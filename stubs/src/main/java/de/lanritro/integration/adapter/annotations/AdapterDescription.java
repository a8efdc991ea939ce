/*
 * Stand-in for the integration server's API, which can't be had: only what the SAML adapter uses.
 */
package de.lanritro.integration.adapter.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Describes an adapter class to the server.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface AdapterDescription {

    /** @return the name shown for the adapter */
    String displayName();

    /** @return the category the adapter is listed under */
    String category();

    /** @return what the adapter does */
    String description();

    /** @return the adapter's version */
    String version();

    /** @return the class of the adapter's configuration bean */
    Class<?> configurationBeanClass();
}
