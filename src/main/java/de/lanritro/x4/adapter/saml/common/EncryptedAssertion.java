/*
 * Wraps a document whose root is a SAML EncryptedAssertion and turns it back into an Assertion.
 * decrypt works on a copy: it reads the EncryptedData child and unwraps the AES-256 content key
 * from the first EncryptedKey in its KeyInfo with the caller's RSA private key. It then decrypts
 * the data in place and hands the first element under the root to a new Assertion.
 */
package de.lanritro.x4.adapter.saml.common;

import de.lanritro.integration.adapter.core.AdapterExecutionException;

import java.io.IOException;
import java.io.InputStream;
import java.security.Key;
import java.security.PrivateKey;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.apache.xml.security.encryption.EncryptedData;
import org.apache.xml.security.encryption.EncryptedKey;
import org.apache.xml.security.encryption.XMLCipher;
import org.apache.xml.security.exceptions.XMLSecurityException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * This class provides decryption of encrypted assertion elements.
 * @see Assertion
 */
public class EncryptedAssertion extends CommonAssertionRequestOperations {

    public EncryptedAssertion(Document document) {
        super(document);

        // Rejects a root that is not EncryptedAssertion in the SAML assertion namespace, which is
        // the shape Assertion.encrypt produces.
        assertNameAssertion("EncryptedAssertion");
    }

    public EncryptedAssertion(InputStream inputStream) throws ParserConfigurationException, SAXException, IOException {
        super(inputStream);

        assertNameAssertion("EncryptedAssertion");
    }

    /**
     * Decrypt an encrypted SAML Assertion and returns the result in an Assertion.
     *
     * @param privateKey PrivateKey to use to decrypt assertion.
     * @return Assertion object representing decrypted Assertion.
     * @see Assertion
     * @throws TransformerException if this document cannot be serialized.
     * @throws SAXException if parse sax failure occurs.
     * @throws IOException if IO failure occurs.
     * @throws ParserConfigurationException Used by DocumentBuilder.
     * @throws XMLSecurityException Used for XML decryption.
     */
    public Assertion decrypt(PrivateKey privateKey)
            throws TransformerException, SAXException, IOException, ParserConfigurationException, XMLSecurityException {

        Document document = getDocumentCopy();

        // Exactly one EncryptedData child of the root is required; none or several throw
        // IllegalStateException.
        Element encryptedDataElement = locateOneChild("EncryptedData", NS_XMLENC).apply(document.getDocumentElement());

        // This cipher has no key and serves only to parse the EncryptedData element into its
        // object form.
        XMLCipher cipher = XMLCipher.getInstance();
        cipher.init(XMLCipher.DECRYPT_MODE, null);

        EncryptedData encryptedData = cipher.loadEncryptedData(document, encryptedDataElement);

        // Only the first EncryptedKey in the KeyInfo is used, and any further ones are ignored.
        EncryptedKey encryptedKey = encryptedData.getKeyInfo().itemEncryptedKey(0);

        XMLCipher keyCipher = XMLCipher.getInstance(XMLCipher.RSA_v1dot5);
        keyCipher.init(XMLCipher.UNWRAP_MODE, privateKey);
        // The unwrapped bytes are rebuilt as an AES-256 key, the algorithm Assertion.encrypt uses
        // for the content.
        Key key = keyCipher.decryptKey(encryptedKey, XMLCipher.AES_256);

        XMLCipher xmlCipher = XMLCipher.getInstance();
        xmlCipher.init(XMLCipher.DECRYPT_MODE, key);
        try {
            // Replaces the EncryptedData element in the copy with the decrypted assertion, which
            // stays a child of the EncryptedAssertion root.
            xmlCipher.doFinal(document, encryptedDataElement);
        } catch (Exception e) {
            throw new AdapterExecutionException("The encryption failed using the provided parameters. " +
                    "(" + e.getMessage() + ").");
        }

        // Moves the first element child, the decrypted Assertion, into a fresh document, and the
        // Assertion constructor then checks its name.
        Document outDocument = copyFirstChildElement(document);

        return new Assertion(outDocument);
    }

}
