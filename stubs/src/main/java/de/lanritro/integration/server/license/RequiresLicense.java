/*
 * Stand-in for the integration server's API, which can't be had: only what the SAML adapter uses.
 */
package de.lanritro.integration.server.license;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Marks an adapter whose use the server checks against its licence.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface RequiresLicense {

    /** @return what the server does when the check is refused */
    Reaction violationReaction();
}
