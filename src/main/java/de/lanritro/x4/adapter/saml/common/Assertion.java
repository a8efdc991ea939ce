/*
 * Signs, verifies and encrypts a SAML 2.0 Assertion held as the root of a DOM document, using the
 * parsing, lookup and signature-checking helpers of CommonAssertionRequestOperations. Signing
 * builds an enveloped XML signature whose single reference points at the root's ID attribute. It
 * inserts that signature before the Subject child, so it changes the wrapped document itself.
 * Verification can first check that signature against the certificate embedded in it, then checks
 * the NotBefore and NotOnOrAfter window of the Conditions child against the current time.
 * Encryption works on a serialized copy, wraps a fresh AES-256 key for the given certificate and
 * returns the result as an EncryptedAssertion document.
 */
package de.lanritro.x4.adapter.saml.common;

import de.lanritro.integration.adapter.core.AdapterExecutionException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.xml.bind.DatatypeConverter;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureException;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.xml.security.encryption.EncryptedData;
import org.apache.xml.security.encryption.EncryptedKey;
import org.apache.xml.security.encryption.XMLCipher;
import org.apache.xml.security.encryption.XMLEncryptionException;
import org.apache.xml.security.exceptions.XMLSecurityException;
import org.apache.xml.security.keys.KeyInfo;
import org.apache.xml.security.keys.content.X509Data;
import org.apache.xml.security.keys.content.x509.XMLX509Certificate;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * This class provides services to sign, verify and encrypt assertion elements.
 * @see EncryptedAssertion
 */
public class Assertion extends CommonAssertionRequestOperations {

    /**
     * Constructor.
     * @param document Document element containing the assertion element.
     */
    public Assertion(Document document) {
        super(document);

        // Rejects a document whose root is not an Assertion element before any method can work on
        // it.
        assertNameAssertion("Assertion");
    }

    /**
     * Constructor.
     * @param inputStream Input stream for an XML document containing an assertion element.
     */
    public Assertion(InputStream inputStream) throws ParserConfigurationException, SAXException, IOException {
        // Parses the stream with the shared namespace-aware factory, which refuses DOCTYPE
        // declarations, and then applies the same root check as the Document constructor.
        super(inputStream);

        assertNameAssertion("Assertion");
    }

    /**
     * Accepts an X509Certificate, PrivateKey and digesting algorithm and uses them to digitally sign an initialized
     * assertion element.
     *
     * @param cert Certificate of the signing entity, added to the signature's key info.
     * @param privateKey Private Key to associate signed document with an entity authorized to sign.
     * @param algorithm Signing algorithm to be used by the XML signature factory to sign document.
     * @return Assertion
     * @throws NoSuchAlgorithmException problems with algorithm selected to sign document
     * @throws InvalidAlgorithmParameterException problems with algorithm selected to sign document
     * @throws MarshalException problems signing document
     * @throws XMLSignatureException problems signing document
     */
    public Assertion sign(X509Certificate cert, PrivateKey privateKey, String algorithm)
            throws NoSuchAlgorithmException, InvalidAlgorithmParameterException, MarshalException, XMLSignatureException {

        // The signature covers the root element itself, and the root's ID attribute supplies the
        // reference URI; for example, ID _a1 gives "#_a1".
        final Element assertionElement = getDocument().getDocumentElement();

        // SignedInfo is built from one algorithm string, so "SHA512" selects RSA-SHA512 as the
        // signature method and SHA-512 as the digest. The certificate is embedded as X509Data, so
        // a verifier can take the key from the signature itself, as verifySignatureElement does.
        XMLSignature signature = xmlSignatureFactory.newXMLSignature(
                createSignedInfo(algorithm, assertionElement.getAttribute("ID")),
                createKeyInfo(cert));

        // Sign the document
        signature.sign(getSignContext(privateKey, assertionElement));

        // Returns this instance, whose own document now contains the Signature element, so getData
        // can be chained to obtain the signed bytes.
        return this;
    }

    /**
     * Verifies the identity certificate based on the signature and confirms the validity of the assertion
     * so that the system can determine whether or not to trust the information in the assertion.
     *
     * @param verifySignature if set tells method to attempt to validate signature on SAML Assertion element.
     * @return Assertion
     * @throws XMLSignatureException problems verifying signature
     */
    public Assertion verifyAssertion(boolean verifySignature)
            throws XMLSignatureException {

        Element assertionElement = getDocument().getDocumentElement();

        // With verifySignature false only the time window is checked; with true, a signature
        // failure throws before the conditions are looked at.
        if (verifySignature)
            verifySignatureElement(assertionElement);

        return verifyConditionsElement(assertionElement);
    }

    /**
     * Accepts a X509Certificate and encrypts an SAML assertion and returns an EncryptedAssertion object.
     *
     * @param cert X509Certificate used to encrypt the document.
     * @return EncryptedAssertion
     * @see EncryptedAssertion
     * @throws Exception if the document cannot be copied or encrypted.
     */
    public EncryptedAssertion encrypt(X509Certificate cert) throws Exception
    {
        // Works on a serialized-and-reparsed copy, so the element replacement done by doFinal
        // leaves this Assertion's own document untouched.
        final Document document = getDocumentCopy();
        final Element assertionElement = document.getDocumentElement();

        // Each call generates a new random AES-256 content key, which leaves this method only in
        // wrapped form inside the EncryptedKey.
        final SecretKey secretKey = initKeyGenerator().generateKey();
        // certificateKeyInfo identifies the recipient certificate on the EncryptedKey, while
        // encryptedKeyInfo carries the EncryptedKey on the EncryptedData. Both of them, and the
        // X509Data, are created against the copy so they can be placed in it.
        final KeyInfo certificateKeyInfo = new KeyInfo(document);
        final KeyInfo encryptedKeyInfo = new KeyInfo(document);
        final X509Data x509 = new X509Data(document);

        // The key cipher wraps the AES key with the certificate's public key in RSA v1.5 mode.
        XMLCipher keyCipher = initKeyCipher(cert);

        addCertificateAndCertificateData(cert, document, certificateKeyInfo, x509);

        XMLCipher xmlCipher = initXmlCipher(secretKey);
        // getEncryptedData returns the structure this cipher fills during doFinal, so its KeyInfo
        // has to be set before the doFinal call for the wrapped key to appear in the output.
        EncryptedData encryptedData = xmlCipher.getEncryptedData();

        encryptedKeyInfo.add(createEncryptedKey(cert, document, secretKey, certificateKeyInfo, keyCipher));

        encryptedData.setKeyInfo(encryptedKeyInfo);

        try {
            // Replaces the assertion element in the copy with an EncryptedData element, which
            // becomes the copy's document element; buildEncrypterOutputDocument relies on that.
            xmlCipher.doFinal(document, assertionElement);
        } catch (Exception e) {
            throw new AdapterExecutionException("The encryption failed using the provided parameters." +
                    e.getMessage()+").");
        }

        // The EncryptedAssertion constructor checks that the new root is EncryptedAssertion in the
        // SAML assertion namespace.
        return new EncryptedAssertion(buildEncrypterOutputDocument(document));
    }

    /**
     * Builds one SignedInfo with exactly one reference, which is the shape validateSignature
     * demands when such a signature is read back: a single reference whose URI is "#" plus the ID.
     */
    private SignedInfo createSignedInfo(String algorithm, String id)
            throws NoSuchAlgorithmException, InvalidAlgorithmParameterException {

        return xmlSignatureFactory.newSignedInfo(
                createCanonicalizationMethod(),
                createSignatureMethod(algorithm),
                Collections.singletonList(createReference(algorithm, id))
        );
    }

    /**
     * Uses exclusive canonicalization without an inclusive-namespace list, so only namespaces
     * visibly used inside the signed content take part in it.
     */
    private CanonicalizationMethod createCanonicalizationMethod()
            throws NoSuchAlgorithmException, InvalidAlgorithmParameterException {
        return xmlSignatureFactory.newCanonicalizationMethod(
                CanonicalizationMethod.EXCLUSIVE,
                (C14NMethodParameterSpec) null);
    }

    private SignatureMethod createSignatureMethod(String algorithm)
            throws NoSuchAlgorithmException, InvalidAlgorithmParameterException {
        return xmlSignatureFactory.newSignatureMethod(chooseSignatureMethod(algorithm), null);
    }

    private Reference createReference(String algorithm, String id)
            throws NoSuchAlgorithmException, InvalidAlgorithmParameterException {
        return xmlSignatureFactory.newReference(
                "#" + id,
                xmlSignatureFactory.newDigestMethod(chooseDigestMethod(algorithm), null),
                createTransform(),
                null,
                null
        );
    }

    /**
     * The enveloped transform removes the Signature element from the digested content, because it
     * sits inside the element it signs; exclusive canonicalization then normalizes what remains.
     */
    private List<Transform> createTransform()
            throws NoSuchAlgorithmException, InvalidAlgorithmParameterException {

        List<Transform> transforms = new ArrayList<>();
        transforms.add(xmlSignatureFactory.newTransform(
                Transform.ENVELOPED,
                (TransformParameterSpec) null));
        transforms.add(xmlSignatureFactory.newTransform(
                CanonicalizationMethod.EXCLUSIVE,
                (TransformParameterSpec) null));

        return transforms;
    }

    /**
     * Builds the javax.xml.crypto KeyInfo, distinct from the Santuario KeyInfo used in encrypt,
     * holding one X509Data with the signer certificate.
     */
    private javax.xml.crypto.dsig.keyinfo.KeyInfo createKeyInfo(X509Certificate cert) {
        return keyInfoFactory
                .newKeyInfo(Collections.singletonList(create509Data(cert)));
    }

    private javax.xml.crypto.dsig.keyinfo.X509Data create509Data(X509Certificate cert) {
        return keyInfoFactory
                .newX509Data(Collections.singletonList(cert));
    }

    /**
     * Registers ID as an ID attribute on the root so the signer can resolve the "#" reference. The
     * signature is inserted before the root's Subject child, and two Subject children raise
     * IllegalStateException from selectFirstAndOnlyElement.
     */
    private DOMSignContext getSignContext(PrivateKey privateKey, Element assertionElement) {
        DOMSignContext dsc = new DOMSignContext(privateKey, assertionElement);
        dsc.setIdAttributeNS(assertionElement, null, "ID");
        dsc.setNextSibling(selectFirstAndOnlyElement("Subject", NS_SAML_20_ASSERTION).apply(assertionElement));
        return dsc;
    }

    /**
     * Maps the caller's algorithm name to an RSA signature URI. Matching is case-sensitive, so
     * "sha1" or any unknown name falls back to RSA-SHA256, and a null name throws
     * NullPointerException from the switch.
     */
    private String chooseSignatureMethod(String alg) {
        switch (alg) {
            case "SHA1": return SignatureMethod.RSA_SHA1;
            case "SHA256": return SignatureMethod.RSA_SHA256;
            case "SHA512": return SignatureMethod.RSA_SHA512;
            default: return SignatureMethod.RSA_SHA256;
        }
    }

    /**
     * Applies the same mapping to the reference digest: "SHA1" pairs RSA-SHA1 with a SHA-1 digest,
     * and an unknown name pairs RSA-SHA256 with SHA-256.
     */
    private String chooseDigestMethod(String alg) {
        switch (alg) {
            case "SHA1": return DigestMethod.SHA1;
            case "SHA256": return DigestMethod.SHA256;
            case "SHA512": return DigestMethod.SHA512;
            default: return DigestMethod.SHA256;
        }
    }

    /**
     * Optional.of combined with locateOneChild never yields an empty result here; a missing or
     * duplicated Signature child throws IllegalStateException instead.
     */
    private Optional<Element> extractSignatureElement(Element assertionElement) {
        return Optional.of(assertionElement).map(locateOneChild("Signature", NS_XMLDSIG));
    }

    /**
     * Follows Signature, KeyInfo, X509Data and X509Certificate, each step requiring exactly one
     * direct child in the XMLDSig namespace. It then decodes the text with the MIME Base64
     * decoder, which ignores line breaks inside the encoded certificate.
     */
    private Optional<X509Certificate> extractSigningCertificate(Optional<Element> signatureElement) {

        return signatureElement
                .map(locateOneChild("KeyInfo", NS_XMLDSIG))
                .map(locateOneChild("X509Data", NS_XMLDSIG))
                .map(locateOneChild("X509Certificate", NS_XMLDSIG))
                .map(Node::getTextContent)
                .map(Base64.getMimeDecoder()::decode)
                .map(bytes -> {
                    try {
                        try (ByteArrayInputStream bais = new ByteArrayInputStream(bytes)) {
                            return CertificateFactory.getInstance("X.509").generateCertificate(bais);
                        }
                    }
                    catch (CertificateException | IOException e) {
                        // Certificate bytes that do not parse map to null, which Optional.map
                        // turns into an empty result, so the caller reports the signature as not
                        // found. The isInstance filter that follows also drops non-X.509
                        // certificates before the cast.
                        return null;
                    }
                })
                .filter(X509Certificate.class::isInstance)
                .map(X509Certificate.class::cast);
    }

    private void verifySignatureElement(Element assertionElement)
            throws XMLSignatureException {

        Optional<Element> signatureElement = extractSignatureElement(assertionElement);
        Optional<X509Certificate> signingCertificate = extractSigningCertificate(signatureElement);

        // The else branch is reached when the embedded certificate does not parse. Absent
        // Signature, KeyInfo, X509Data or X509Certificate parts fail earlier, with
        // IllegalStateException from locateOneChild.
        if (signatureElement.isPresent() && signingCertificate.isPresent()) {
            validateSignature(assertionElement, signatureElement.get(), signingCertificate.get());
        }
        else {
            throw new AdapterExecutionException("A digital signature was required but not found.");
        }
    }

    private Assertion verifyConditionsElement(Element assertionElement) {

        // now is taken once, so both bounds are compared against the same instant.
        Instant now = Instant.now();

        try {

            // A missing Conditions child surfaces as IllegalStateException from locateOneChild and
            // ends in the generic catch below, which returns this.
            Optional<Element> conditionsElement = extractConditionsElement(assertionElement);

            if (!conditionsElement.isPresent())
                return this;

            validateConditionElements(now, conditionsElement);

            return this;

        } catch (AdapterExecutionException e) {
            // Rethrows the expiry failure from validateConditionElements so the generic catch does
            // not absorb it.
            throw e;
        } catch (Exception e) {
            return this;
        }
    }

    private Optional<Element> extractConditionsElement(Element assertionElement) {
        return Optional.of(assertionElement).map(locateOneChild("Conditions", NS_SAML_20_ASSERTION));
    }

    /**
     * Each bound is checked only when its attribute exists, because getAttributeNodeNS returns
     * null for a missing attribute and leaves the Optional empty. A present attribute that is
     * blank or out of range makes its extract method return empty, which leads to the throw.
     */
    private void validateConditionElements(Instant now, Optional<Element> conditionsElement) {

        Optional<Attr> notBeforeAttribute = conditionsElement.map(e -> e.getAttributeNodeNS(null, "NotBefore"));
        Optional<Attr> notOnOrAfterAttribute = conditionsElement.map(e -> e.getAttributeNodeNS(null, "NotOnOrAfter"));

        if ((notBeforeAttribute.isPresent() && !extractNotBeforeElement(now, notBeforeAttribute).isPresent())
                || (notOnOrAfterAttribute.isPresent() && !extractNotOnOrAfterElement(now, notOnOrAfterAttribute).isPresent())) {
            throw new AdapterExecutionException("The assertion is expired or not yet valid.");
        }
    }

    /**
     * Passes only when NotBefore is at or before now, so a NotBefore equal to now is accepted
     * because compareTo returns 0.
     */
    private Optional<Instant> extractNotBeforeElement(Instant now, Optional<Attr> notBeforeAttribute) {
        return notBeforeAttribute
                .map(Attr::getValue)
                .map(String::trim)
                .filter(s -> !s.isEmpty())
                .map(Assertion::parseDateTime)
                .filter(t -> t.compareTo(now) <= 0);
    }

    /**
     * NotOnOrAfter must be strictly after now; a value equal to now gives compareTo 0 and is
     * rejected.
     */
    private Optional<Instant> extractNotOnOrAfterElement(Instant now, Optional<Attr> notOnOrAfterAttribute) {
        return notOnOrAfterAttribute
                .map(Attr::getValue)
                .map(String::trim)
                .filter(s -> !s.isEmpty())
                .map(Assertion::parseDateTime)
                .filter(t -> t.compareTo(now) > 0);
    }

    /**
     * Uses AES with a 256-bit key, matching the AES_256 content cipher in initXmlCipher and the
     * AES_256 algorithm EncryptedAssertion.decrypt names when unwrapping.
     */
    private KeyGenerator initKeyGenerator() throws NoSuchAlgorithmException{
        KeyGenerator keyGen = KeyGenerator.getInstance("aes");
        keyGen.init(256);
        return keyGen;
    }

    private XMLCipher initKeyCipher(X509Certificate cert) throws XMLEncryptionException {
        XMLCipher keyCipher = XMLCipher.getInstance(XMLCipher.RSA_v1dot5);
        keyCipher.init(XMLCipher.WRAP_MODE, cert.getPublicKey());

        return keyCipher;
    }

    /**
     * Embeds the whole recipient certificate, created in the copied document, into the KeyInfo
     * that is later attached to the EncryptedKey.
     */
    private void addCertificateAndCertificateData(X509Certificate cert, Document document, KeyInfo certificateKeyInfo, X509Data x509) throws XMLSecurityException {
        XMLX509Certificate xmlCertificate = new XMLX509Certificate(document, cert);
        x509.add(xmlCertificate);
        certificateKeyInfo.add(x509);
    }

    /**
     * encryptKey wraps the AES key with keyCipher. The Recipient attribute gets the certificate's
     * subject name, and the KeyInfo tells the receiver which certificate's private key unwraps it.
     */
    private EncryptedKey createEncryptedKey(X509Certificate cert, Document document, SecretKey secretKey, KeyInfo certificateKeyInfo, XMLCipher keyCipher) throws XMLEncryptionException {
        EncryptedKey encryptedKey = keyCipher.encryptKey(document, secretKey);
        encryptedKey.setKeyInfo(certificateKeyInfo);
        encryptedKey.setRecipient(cert.getSubjectDN().getName());

        return encryptedKey;
    }

    private XMLCipher initXmlCipher(SecretKey secretKey) throws XMLEncryptionException{
        XMLCipher xmlCipher = XMLCipher.getInstance(XMLCipher.AES_256);
        xmlCipher.init(XMLCipher.ENCRYPT_MODE,secretKey);

        return xmlCipher;
    }

    /**
     * Called after doFinal, when the copy's document element is EncryptedData. The wrapper is
     * created in the same document, so appendChild can move EncryptedData into it without an
     * import; importNode then deep-copies the wrapper into a fresh document.
     */
    private Document buildEncrypterOutputDocument(Document document) throws ParserConfigurationException {
        Element root = document.createElementNS(NS_SAML_20_ASSERTION, "EncryptedAssertion");
        Element encryptedData = document.getDocumentElement();

        DocumentBuilder documentBuilder = builderFactory.newDocumentBuilder();
        Document outDocument = documentBuilder.newDocument();

        root.appendChild(encryptedData);

        outDocument.appendChild( outDocument.importNode(root,true));

        return outDocument;
    }

    /**
     * Parses lexical xsd:dateTime text through DatatypeConverter's Calendar and converts it to an
     * Instant; malformed text throws IllegalArgumentException.
     */
    private static Instant parseDateTime(String datetime) {
        return DatatypeConverter.parseDateTime(datetime).toInstant();
    }
}
