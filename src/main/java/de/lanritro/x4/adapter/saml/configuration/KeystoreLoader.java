package de.lanritro.x4.adapter.saml.configuration;

import com.google.common.base.Strings;

import de.lanritro.integration.adapter.core.AdapterExecutionException;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

/**
 * Resolve keys and certificates from the corresponding keystore with given aliases.
 * 
 *
 */
public class KeystoreLoader {

    /**
     * Shared ending of the not-found messages; it closes the quote opened before the alias in each
     * message.
     */
    private static final String NOT_FOUND_ENDING = "\" couldn't be not found.";
    private static final String MISSING_SIGNATURE_ALIAS = "The requested operation requires, that the signature alias is provided.";
    private static final String MISSING_CRYPT_ALIAS = "The requested operation requires, that the crypt alias is provided.";

    /**
     * Returns the public certificate of the signature alias.
     * 
     * @param config the keystore containing the certificate
     * @return the certificate
     * @throws KeyStoreException the keystore could not initialized
     * @throws NoSuchAlgorithmException the keystore could not initialized
     * @throws CertificateException the keystore could not initialized or the certificate could not loaded
     * @throws IOException  the keystore could not initialized or the certificate could not loaded
     * @throws InvalidKeyException 
     */
    public static X509Certificate getSignatureCertificate(SignatureKeystoreConfig config) throws KeyStoreException,
            NoSuchAlgorithmException, CertificateException, IOException, InvalidKeyException {

        // Checked before the keystore is loaded, so a missing alias fails without touching the
        // keystore. The exception is unchecked, which is why it is absent from the throws clause.
        if (Strings.isNullOrEmpty(config.getSignatureAlias())) {
            throw new AdapterExecutionException(MISSING_SIGNATURE_ALIAS);
        }
        KeyStore keystore = config.getKeystore();

        final Certificate cert = keystore.getCertificate(config.getSignatureAlias());
        // KeyStore.getCertificate returns null for an unknown alias; this turns that into a
        // checked InvalidKeyException naming the alias.
        if (cert == null) {
            throw new InvalidKeyException("A certificate for the given signature alias \"" + config.getSignatureAlias()
                    + NOT_FOUND_ENDING);
        }

        // Throws ClassCastException if the entry holds a certificate of another type.
        return (X509Certificate) cert;
    }

    /**
     * Returns the private key of the signature alias.
     * 
     * @param config containing the private key
     * @return the private key
     * @throws KeyStoreException
     * @throws NoSuchAlgorithmException
     * @throws CertificateException
     * @throws IOException
     * @throws UnrecoverableKeyException
     * @throws InvalidKeyException
     */
    public static PrivateKey getSignatureKey(SignatureKeystoreConfig config) throws KeyStoreException,
            NoSuchAlgorithmException, CertificateException, IOException, UnrecoverableKeyException, InvalidKeyException {

        if (Strings.isNullOrEmpty(config.getSignatureAlias())) {
            throw new AdapterExecutionException(MISSING_SIGNATURE_ALIAS);
        }
        KeyStore keystore = config.getKeystore();

        String actualPassword = config.getSignaturePassword();
        // Null and empty both become an empty char array, so toCharArray is never called on null.
        if (Strings.isNullOrEmpty(actualPassword)) {
            actualPassword = "";
        }
        Key key = keystore.getKey(config.getSignatureAlias(), actualPassword.toCharArray());
        // Null means the alias is missing or names no key entry; a wrong key password surfaces as
        // UnrecoverableKeyException from getKey instead.
        if (key == null) {
            throw new InvalidKeyException("A key for the given signature alias \"" + config.getSignatureAlias()
                    + NOT_FOUND_ENDING);
        }

        // Throws ClassCastException if the alias holds a secret key rather than a private key.
        return (PrivateKey) key;
    }

    /**
     * Returns the public certificate of the crypt alias.
     * 
     * @param config the keystore configuration containing the certificate
     * @return the certificate
     * @throws KeyStoreException
     * @throws NoSuchAlgorithmException
     * @throws CertificateException
     * @throws IOException
     * @throws InvalidKeyException
     */
    public static X509Certificate getCryptoCertificate(CryptoKeystoreConfig config) throws KeyStoreException,
            NoSuchAlgorithmException, CertificateException, IOException, InvalidKeyException {

        // Crypt-side twin of getSignatureCertificate: same order of checks and the same failures,
        // keyed by the crypt alias.
        if (Strings.isNullOrEmpty(config.getCryptAlias())) {
            throw new AdapterExecutionException(MISSING_CRYPT_ALIAS);
        }
        KeyStore keystore = config.getKeystore();

        final Certificate cert = keystore.getCertificate(config.getCryptAlias());
        if (cert == null) {
            throw new InvalidKeyException("A certificate for the given crypt alias \"" + config.getCryptAlias()
                    + NOT_FOUND_ENDING);
        }

        return (X509Certificate) cert;
    }

    /**
     *  Returns the private key of the crypt alias.
     * @param config the keystore configuration containing the private key
     * @return the private key
     * @throws UnrecoverableKeyException
     * @throws KeyStoreException
     * @throws NoSuchAlgorithmException
     * @throws InvalidKeyException
     * @throws CertificateException
     * @throws IOException
     */
    public static PrivateKey getCryptoKey(CryptoKeystoreConfig config) throws UnrecoverableKeyException,
            KeyStoreException, NoSuchAlgorithmException, InvalidKeyException, CertificateException, IOException {

        // Mirrors getSignatureKey, using the crypt alias and crypt password.
        if (Strings.isNullOrEmpty(config.getCryptAlias())) {
            throw new AdapterExecutionException(MISSING_CRYPT_ALIAS);
        }
        KeyStore keystore = config.getKeystore();

        String actualPassword = config.getCryptPassword();
        // As with the signature password, null and empty are handled alike.
        if (Strings.isNullOrEmpty(actualPassword)) {
            actualPassword = "";
        }
        Key key = keystore.getKey(config.getCryptAlias(), actualPassword.toCharArray());
        if (key == null) {
            throw new InvalidKeyException("A key for the given crypt alias \"" + config.getCryptAlias()
                    + NOT_FOUND_ENDING);
        }

        return (PrivateKey) key;
    }
}
