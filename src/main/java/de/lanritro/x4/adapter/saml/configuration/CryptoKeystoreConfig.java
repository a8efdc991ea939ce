package de.lanritro.x4.adapter.saml.configuration;

/**
 * Represents the keystore configuration for crypting message parts.
 * 
 * In SAML are messages be crypted with a public key and decrypted with the corresponding private
 * key. The implementations of this interface represents the configuration, which public key should 
 * be used and which private key be used to decrypt the message part.
 * 
 *
 */
public interface CryptoKeystoreConfig extends KeystoreConfig {

    /**
     * Returns the alias of the public key to crypt message parts.
     * 
     * In SAML are messages be crypted with a public key and decrypted with the corresponding private
     * key. Some SAML bindings needs further classes to sign messages and other classes to verify a
     * signature. A best practice solution is to use the public part of an X.509 certificate for
     * verification and the private key for signing. The certificates and keys are hold in a so
     * called keystore. Keystores are implemented as JKS or PKCS12 file or hosted in the AIX, Windows
     * or another operating system. If more than one certificate or key should be hold by a keystore,
     * they have different names or aliases.
     * 
     * This method returns a public key alias to crypt a message, for example a SAML assertion.
     * 
     * @return the public key alias to crypt a message
     */
    String getCryptAlias();

    /**
     * Sets the alias of the public key to crypt message parts.
     * 
     * 
     * @param cryptAlias
     *            the public key encryption alias
     */
    void setCryptAlias(String cryptAlias);

    /**
     * Returns the password, to retrieve the private key from the keystore.
     * 
     * In SAML are messages be crypted with a public key and decrypted with the corresponding private
     * key. Some SAML bindings needs further classes to sign messages and other classes to verify a
     * signature. A best practice solution is to use the public part of an X.509 certificate for
     * verification and the private key for signing. The certificates and keys are hold in a so
     * called keystore. Keystores are implemented as JKS or PKCS12 file or hosted in the AIX, Windows
     * or another operating system. If more than one certificate or key should be hold by a keystore,
     * they have different names or aliases. For protection of the data within the keystore, the
     * keystore is protected by a so called keystore password. If the keystore will be hosted by Mac
     * Windows, they can be protected by a master password.
     * 
     * If one or more keys should be hold by the keystore, they also can be protected by a key
     * password. If the keys are protected, before reading the key the key password of the
     * corresponding key must be defined in the access scopes.
     * 
     * This method returns the key password for the defined crypt alias.
     * 
     * @return the keystore access password
     */
    String getCryptPassword();

    /**
     * Sets the password, to retrieve the private key from the keystore.
     * 
     * @param cryptPassword
     *            the crypt password
     */
    void setCryptPassword(String cryptPassword);

}
