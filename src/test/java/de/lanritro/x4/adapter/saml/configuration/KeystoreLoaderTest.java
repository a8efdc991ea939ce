/*
 * Checks the errors KeystoreLoader gives when a key or certificate can't be had. Only the keystore
 * URL and password are set, so the keystore opens and each lookup fails at the alias step. A null
 * alias gives an AdapterExecutionException naming which alias is needed. An alias that isn't in
 * the keystore gives an InvalidKeyException that quotes it.
 */
package de.lanritro.x4.adapter.saml.configuration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import de.lanritro.integration.adapter.core.AdapterExecutionException;
import de.lanritro.x4.adapter.saml.common.SamlAdapterConfiguration;

import java.security.InvalidKeyException;

import org.junit.jupiter.api.Test;

class KeystoreLoaderTest {

    @Test
    void missingOrUnknownAliasesAreNamed() {
        // A bare bean with no adapter is enough, since KeystoreLoader reads everything it needs
        // from the configuration.
        SamlAdapterConfiguration config = new SamlAdapterConfiguration();
        config.setKeystoreUrl("file:example/keystore.jks");
        config.setKeystorePassword("storepass");

        // Both aliases are still null here, so the loader stops before looking anything up in the
        // keystore.
        assertEquals("The requested operation requires, that the signature alias is provided.",
                assertThrows(AdapterExecutionException.class, () -> KeystoreLoader.getSignatureKey(config)).getMessage());
        assertEquals("The requested operation requires, that the crypt alias is provided.",
                assertThrows(AdapterExecutionException.class, () -> KeystoreLoader.getCryptoCertificate(config)).getMessage());

        // Neither name is an entry in example/keystore.jks, so the lookups reach the keystore and
        // find nothing.
        config.setSignatureAlias("nosuch");
        config.setCryptAlias("unknown");
        assertEquals("A certificate for the given signature alias \"nosuch\" couldn't be not found.",
                assertThrows(InvalidKeyException.class, () -> KeystoreLoader.getSignatureCertificate(config)).getMessage());
        assertEquals("A key for the given crypt alias \"unknown\" couldn't be not found.",
                assertThrows(InvalidKeyException.class, () -> KeystoreLoader.getCryptoKey(config)).getMessage());
    }
}
