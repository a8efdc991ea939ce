package de.lanritro.x4.adapter.saml.configuration;

/**
 * Signature counterpart of CryptoKeystoreConfig: the same keystore, with its own alias and key
 * password. KeystoreLoader uses the signature alias for both the certificate and the private key,
 * so that alias must name an entry holding both. A null or empty alias is rejected before the
 * keystore is loaded, and a null password is treated like an empty one.
 */
public interface SignatureKeystoreConfig extends KeystoreConfig{

    /**
     * Returns the alias of the private key to sign a message.
     * 
     * The alias should be the name of a keystore entry, containing a private key and an X.509 certificate. <br>
     * In SAML are messages be crypted with a public key and decrypted with the corresponding private
     * key. Some SAML bindings needs further classes to sign messages and other classes to verify a
     * signature. A best practice solution is to use the public part of an X.509 certificate for
     * verification and the private key for signing. The certificates and keys are hold in a so
     * called keystore. Keystores are implemented as JKS or PKCS12 file or hosted in the AIX, Windows
     * or another operating system. If more than one certificate or key should be hold by a keystore,
     * they have different names or aliases. Additional to the keystore password, which protects the
     * whole keystore, the alias of the key and the key password can also be protected.
     * 
     * To provide protection from data outside the containing keystore, later protection from
     * spoofing is done by a message signature with a signature key. The public part of this
     * signature key can be used to verify the message signature. This way the transport encryption
     * only needs an encryption key and no additionally signature key.
     * 
     * This method returns the alias of the signature key stored in the keystore.
     * 
     * @return the signature alias
     */
    String getSignatureAlias();

    /**
     * Sets the alias of the private key to sign a message.
     * 
     * @param signatureAlias
     *            the signature alias
     */
    void setSignatureAlias(String signatureAlias);

    /**
     * Returns the password to read the private key which is protected by a key password.
     * 
     * The alias should be the name of a keystore entry, containing a private key and an X.509
     * certificate.
     * 
     * This method returns the key password for the defined signature alias.
     * 
     * @return the keystore access password
     */
    String getSignaturePassword();

    /**
     * Sets the password to read the private key of the signature alias.
     * 
     * @param signaturePassword
     *            the signature key password
     */
    void setSignaturePassword(String signaturePassword);
}
