/*
 * Stand-in for the integration server's API, which can't be had: only what the SAML adapter uses.
 */
package de.lanritro.integration.server.license;

/**
 * Stand-in for the server's licence service: it holds no licence, so every check is refused.
 */
public final class LicenseService {

    private LicenseService() {
    }

    /**
     * @param adapterClass the adapter whose licence is checked
     * @return always false
     */
    public static boolean isLicensed(Class<?> adapterClass) {
        return false;
    }
}
