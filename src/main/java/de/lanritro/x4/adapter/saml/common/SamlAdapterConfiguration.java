/*
 * Holds the SAML adapter's configured parameters: keystore location and credentials, the aliases
 * and passwords for the crypt and signature key pairs, validation switches, and the signing
 * algorithm name. The field annotations describe each parameter, including whether it is optional
 * and what its default is, and plain getters and setters expose the values. getKeystore
 * initializes the XML security library, then returns a keystore that was injected or loaded
 * earlier. Otherwise it loads one from keystoreUrl using keystoreType and keystorePassword and
 * keeps it for later calls.
 */
package de.lanritro.x4.adapter.saml.common;

import com.google.common.base.Strings;

import de.lanritro.integration.adapter.annotations.AdapterParameter;
import de.lanritro.integration.adapter.annotations.AllowedPropertiesValue;
import de.lanritro.integration.adapter.annotations.AllowedPropertyValue;
import de.lanritro.integration.adapter.core.AdapterExecutionException;
import de.lanritro.integration.adapter.core.AdapterParameterDataType;
import de.lanritro.x4.adapter.saml.configuration.CryptoKeystoreConfig;
import de.lanritro.x4.adapter.saml.configuration.SignatureKeystoreConfig;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;

import org.apache.xml.security.Init;

public class SamlAdapterConfiguration implements SignatureKeystoreConfig, CryptoKeystoreConfig {
    @AdapterParameter(displayName = "keystoreUrl",
                      dataType = AdapterParameterDataType.STRING,
                      description = "The URL pointing to the keystore used to encrypt"
                      + " / decrypt SAML assertions.",
                      optional = false)
    private String keystoreUrl;

    @AdapterParameter(displayName = "keystorePassword",
                      dataType = AdapterParameterDataType.PASSWORD,
                      description = "The password of the keystore used to encrypt"
                      + " / decrypt SAML assertions.",
                      optional = false)
    private String keystorePassword;

    /**
     * The declared default is "JKS". If the value arrives empty anyway, getKeystore still falls
     * back to "jks" itself.
     */
    @AdapterParameter(displayName = "keystoreType",
                      dataType = AdapterParameterDataType.STRING,
                      description = "The type of the keystore used to encrypt"
                      + " / decrypt SAML assertions (JKS, PKCS12, ...).",
                      optional = false,
                      defaultValue = "JKS")
    private String keystoreType;

    /**
     * This only holds the flag, which matches the boolean that Request.verify takes.
     */
    @AdapterParameter(displayName = "signatureRequired",
                      dataType = AdapterParameterDataType.BOOLEAN,
                      description = "True if the decrypt operation should fail"
                      + " when there is no signature in the assertion.",
                      optional = false,
                      defaultValue = "true")
    private boolean signatureRequired;

    @AdapterParameter(displayName = "skipValidations",
                      dataType = AdapterParameterDataType.BOOLEAN,
                      description = "True if signature and validity verifications should be skipped"
                      + " during the decrypt operation.",
                      optional = false,
                      defaultValue = "false")
    private boolean skipValidations;

    @AdapterParameter(displayName = "cryptAlias",
                      dataType = AdapterParameterDataType.STRING,
                      description = "The alias of keypair or certificate"
                      + " used to encrypt / decrypt SAML assertions.",
                      optional = true)
    private String cryptAlias;

    @AdapterParameter(displayName = "cryptPassword",
                      dataType = AdapterParameterDataType.PASSWORD,
                      description = "The password of keypair used to decrypt SAML assertions.",
                      optional = true)
    private String cryptPassword;

    @AdapterParameter(displayName = "signatureAlias",
                      dataType = AdapterParameterDataType.STRING,
                      description = "The alias of keypair used to sign SAML assertions.",
                      optional = true)
    private String signatureAlias;

    @AdapterParameter(displayName = "signaturePassword",
                      dataType = AdapterParameterDataType.PASSWORD,
                      description = "The password of keypair used to sign SAML assertions.",
                      optional = true)
    private String signaturePassword;

    /**
     * The allowed values are exactly the three strings that Request's algorithm switches match.
     * Any other string, including this field's initial value, selects SHA-256 there.
     */
    @AdapterParameter(dataType = AdapterParameterDataType.ARRAY,
                      displayName = "algorithm",
                      description = "Signing algorithm",
                      optional = false,
                      defaultValue = "SHA256" )
    @AllowedPropertiesValue( {
                    @AllowedPropertyValue (displayName="SHA1", value= "SHA1"),
                    @AllowedPropertyValue (displayName="SHA256", value= "SHA256"),
                    @AllowedPropertyValue (displayName="SHA512", value= "SHA512")
                    })
    private String algorithm = "http://www.w3.org/2001/04/xmlenc#sha256";

    /**
     * Once set, either by injection or by a successful load, this is returned by every later
     * getKeystore call, and the URL, type and password are no longer read.
     */
    private KeyStore keyStore;

    /**
     * An injected keystore bypasses loading completely, so keystoreUrl and keystorePassword need
     * not be set.
     */
    public void setKeyStore(KeyStore keyStore) {
        this.keyStore = keyStore;
    }

    public String getKeystoreUrl() {
        return keystoreUrl;
    }

    public void setKeystoreUrl(String keystoreUrl) {
        this.keystoreUrl = keystoreUrl;
    }

    public String getKeystorePassword() {
        return keystorePassword;
    }

    public void setKeystorePassword(String keystorePassword) {
        this.keystorePassword = keystorePassword;
    }

    public String getKeystoreType() {
        return keystoreType;
    }

    public void setKeystoreType(String keystoreType) {
        this.keystoreType = keystoreType;
    }

    public boolean isSignatureRequired() {
        return signatureRequired;
    }

    public void setSignatureRequired(boolean signatureRequired) {
        this.signatureRequired = signatureRequired;
    }

    public boolean isSkipValidations() {
        return skipValidations;
    }

    public void setSkipValidations(boolean skipValidations) {
        this.skipValidations = skipValidations;
    }

    public String getAlgorithm() {
        return algorithm;
    }

    public void setAlgorithm(String algorithm) {
        this.algorithm = algorithm;
    }

    @Override
    public String getCryptAlias() {
        return cryptAlias;
    }

    @Override
    public void setCryptAlias(String cryptAlias) {
        this.cryptAlias = cryptAlias;
    }

    @Override
    public String getCryptPassword() {
        return cryptPassword;
    }

    @Override
    public void setCryptPassword(String cryptPassword) {
        this.cryptPassword = cryptPassword;
    }

    @Override
    public String getSignatureAlias() {
        return signatureAlias;
    }

    @Override
    public void setSignatureAlias(String signatureAlias) {
        this.signatureAlias = signatureAlias;
    }

    @Override
    public String getSignaturePassword() {
        return signaturePassword;
    }

    @Override
    public void setSignaturePassword(String signaturePassword) {
        this.signaturePassword = signaturePassword;
    }

    @Override
    public KeyStore getKeystore()
        throws KeyStoreException, IOException, NoSuchAlgorithmException,
               CertificateException {
        // Library initialization runs on every path before the cached keystore is returned, so a
        // caller that uses an injected keystore still gets an initialized XML security library.
        if (!Init.isInitialized()) {
            Init.init();
        }

        if (keyStore != null) {
            return keyStore;
        }

        // The URL is checked before KeyStore.getInstance is called, so a missing URL fails with
        // this adapter message rather than a stream error.
        if (Strings.isNullOrEmpty(keystoreUrl)) {
            throw new AdapterExecutionException("The requested operation requires,"
                                                + " that the keystore URL is provided.");
        }

        String actualKeystoreType = keystoreType;
        if (Strings.isNullOrEmpty(actualKeystoreType)) {
            actualKeystoreType = "jks";
        }

        // An unknown type name makes getInstance throw KeyStoreException before any stream is
        // opened.
        KeyStore loadedKeyStore = KeyStore.getInstance(actualKeystoreType);
        try (InputStream input = new URL(keystoreUrl).openStream()) {
            // The password is checked inside the try-with-resources, so the stream that was just
            // opened is still closed when this exception is thrown.
            if (Strings.isNullOrEmpty(keystorePassword)) {
                throw new AdapterExecutionException("The requested operation requires,"
                                                    + " that the keystore password is provided.");
            }

            // A wrong password or a corrupt file makes load throw, usually an IOException. The
            // field is then left unassigned, so the next call tries again.
            loadedKeyStore.load(input, keystorePassword.toCharArray());
        }

        // Kept only once loaded, so that a failed load is tried again on the next call.
        keyStore = loadedKeyStore;
        return keyStore;
    }
}
