package de.lanritro.x4.adapter.saml.configuration;

import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;

/**
 * Common base of the signature and crypt configurations. KeystoreLoader reaches the keystore only
 * through getKeystore, after checking the alias, and passes its four checked exceptions on to
 * callers unchanged. Each loader method calls it again, so nothing here holds on to a keystore
 * between calls.
 */
public interface KeystoreConfig {

    /**
     * Returns the keystore holding private key and certificates.
     * 
     * In SAML are messages be crypted with a public key and decrypted with the corresponding private
     * key. Some SAML bindings needs further classes to sign messages and other classes to verify a
     * signature. A best practice solution is to use the public part of an X.509 certificate for
     * verification and the private key for signing. The certificates and keys are hold in a so
     * called keystore. Keystores are implemented as JKS or PKCS12 file or hosted in the AIX, Windows
     * or another operating system. If more than one certificate or key should be hold by a keystore,
     * they have different names or aliases. For protection of the data within the keystore, the
     * keystore is protected by a so called keystore password. If the keystore will be hosted by Mac
     * Windows, they can be protected by a master password. This method returns a keystore built from
     * a file, URI or hosted by Windows or AIX.
     * 
     * @return the keystore with signature key and certificate
     * @throws CertificateException 
     * @throws IOException 
     * @throws NoSuchAlgorithmException 
     * @throws KeyStoreException 
     */
    KeyStore getKeystore() throws KeyStoreException, IOException, NoSuchAlgorithmException, CertificateException;
}
