/*
 * Wraps a parsed SAML AuthnRequest so that it can be signed with an enveloped XML signature, or
 * have its embedded signature and validity window checked. The constructor has the parent parse
 * the stream and then requires an AuthnRequest root. Both sign and verify work on that root
 * element and return this, so calls can be chained. Signing builds a SignedInfo with one reference
 * to the root's ID, a KeyInfo that carries the certificate, and a context that places the
 * Signature before NameIDPolicy. Verification reads the certificate out of the embedded Signature,
 * passes it to validateSignature, and then checks the Conditions time window.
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
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.X509Data;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

public class Request extends CommonAssertionRequestOperations {
    public Request(InputStream input)
        throws ParserConfigurationException, SAXException, IOException {
        super(input);
        // The root name is checked here, once, so sign and verify can assume they are working on
        // an AuthnRequest element.
        assertNameRequest("AuthnRequest");
    }

    /**
     * The algorithm string drives both the digest and the RSA signature method, so the same value
     * always yields a matching pair. The key must therefore be an RSA key. The signature is
     * inserted into this request's own DOM, which is changed in place.
     */
    public Request sign(X509Certificate cert, PrivateKey key, String algorithm)
        throws NoSuchAlgorithmException, InvalidAlgorithmParameterException, MarshalException,
               XMLSignatureException {
        Element elem = getDocument().getDocumentElement();
        XMLSignature signature = xmlSignatureFactory.newXMLSignature(signedInfo(algorithm, elem),
                                                                     keyInfo(x509(cert)));
        signature.sign(createContext(key, elem));
        return this;
    }

    /**
     * When no Signature element or no readable certificate is found, the method either throws (if
     * a signature is required) or returns at once. In that second case Conditions are never
     * checked.
     */
    public Request verify(boolean signatureRequired)
        throws XMLSignatureException {
        Element requestElement = getDocument().getDocumentElement();
        Optional<Element> signatureElement = Optional.empty();
        Optional<X509Certificate> signingCertificate = Optional.empty();
        try {
            signatureElement = extractSignatureElement(requestElement);
            signingCertificate = extractSigningCertificate(signatureElement);
            signingCertificate.orElseThrow(); // A certificate that can't be read counts as a missing one.
        } catch (Exception ex) {
            // Intentionally skip processing, but rethrow if operation is mandatory.
            if (!signatureElement.isPresent() || !signingCertificate.isPresent()) {
                if (signatureRequired) {
                    throw new AdapterExecutionException("A digital signature was required but not found.");
                }

                return this;
            }
        }

        // This is reached only when both Optionals hold values. The signature is validated before
        // the time window is checked.
        validateSignature(requestElement, signatureElement.get(), signingCertificate.get());
        return verifyConditionsElement(requestElement);
    }

    private SignedInfo signedInfo(String algorithm, Element elem)
        throws NoSuchAlgorithmException, InvalidAlgorithmParameterException {
        // Exactly one reference is signed, and it covers the whole root element.
        return xmlSignatureFactory.newSignedInfo(canonicalizationMethod(),
                                                 signatureMethod(algorithm),
                                                 Collections.singletonList(createRef(algorithm, elem)));
    }

    private CanonicalizationMethod canonicalizationMethod()
        throws NoSuchAlgorithmException, InvalidAlgorithmParameterException {
        return xmlSignatureFactory.newCanonicalizationMethod(CanonicalizationMethod.EXCLUSIVE,
                                                             (C14NMethodParameterSpec) null);
    }

    private SignatureMethod signatureMethod(String algorithm)
        throws NoSuchAlgorithmException, InvalidAlgorithmParameterException {
        return xmlSignatureFactory.newSignatureMethod(chooseSignatureMethod(algorithm),
                                                      null);
    }

    /**
     * The URI "#" plus the root's ID attribute points the reference at the root. It resolves only
     * because createContext registers ID as an ID attribute.
     */
    private Reference createRef(String algorithm, Element elem)
        throws NoSuchAlgorithmException, InvalidAlgorithmParameterException {
        return xmlSignatureFactory.newReference("#" + elem.getAttribute("ID"),
                                                xmlSignatureFactory.newDigestMethod(chooseDigestMethod(algorithm),
                                                                                    null),
                                                createTransform(),
                                                null,
                                                null);
    }

    /**
     * The order matters. The enveloped transform first removes the Signature element from the
     * digested content, since the signature sits inside the element it signs. Exclusive
     * canonicalization is then applied to what remains.
     */
    private List<Transform> createTransform()
        throws NoSuchAlgorithmException, InvalidAlgorithmParameterException {
        List<Transform> transforms = new ArrayList<>();
        transforms.add(xmlSignatureFactory.newTransform(Transform.ENVELOPED,
                                                        (TransformParameterSpec) null));
        transforms.add(xmlSignatureFactory.newTransform(CanonicalizationMethod.EXCLUSIVE,
                                                        (TransformParameterSpec) null));
        return transforms;
    }

    private KeyInfo keyInfo(X509Data data) {
        return keyInfoFactory.newKeyInfo(Collections.singletonList(data));
    }

    private X509Data x509(X509Certificate cert) {
        return keyInfoFactory.newX509Data(Collections.singletonList(cert));
    }

    private DOMSignContext createContext(PrivateKey key, Element elem) {
        DOMSignContext ctx = new DOMSignContext(key, elem);
        // Without this, the "#ID" reference would not resolve to the root during signing, because
        // an attribute merely named ID is not an XML ID by default.
        ctx.setIdAttributeNS(elem, null, "ID");
        // The Signature is inserted as the sibling just before the element that
        // selectFirstAndOnlyElement returns for NameIDPolicy.
        ctx.setNextSibling(selectFirstAndOnlyElement("NameIDPolicy",
                                                     NS_SAML_20_REQUEST).apply(elem));
        return ctx;
    }

    /**
     * Only the exact, case-sensitive strings SHA1, SHA256 and SHA512 are matched. Anything else,
     * for example "sha512" or "SHA384", falls back to SHA-256. A null algorithm makes the switch
     * throw NullPointerException.
     */
    private String chooseDigestMethod(String algorithm) {
        String dalg;
        switch (algorithm) {
        case "SHA1":
            dalg = DigestMethod.SHA1;
            break;
        case "SHA256":
            dalg = DigestMethod.SHA256;
            break;
        case "SHA512":
            dalg = DigestMethod.SHA512;
            break;
        default:
            dalg = DigestMethod.SHA256;
        }
        return dalg;
    }

    /**
     * These cases mirror chooseDigestMethod, so "SHA512" gives RSA-SHA512 with a SHA-512 digest.
     * Unknown values pair RSA-SHA256 with SHA-256.
     */
    private String chooseSignatureMethod(String algorithm) {
        String smethod;
        switch (algorithm) {
        case "SHA1":
            smethod = SignatureMethod.RSA_SHA1;
            break;
        case "SHA256":
            smethod = SignatureMethod.RSA_SHA256;
            break;
        case "SHA512":
            smethod = SignatureMethod.RSA_SHA512;
            break;
        default:
            smethod = SignatureMethod.RSA_SHA256;
        }
        return smethod;
    }

    private Optional<Element> extractSignatureElement(Element requestElement) {
        return Optional.of(requestElement)
            .map(locateOneChild("Signature", NS_XMLDSIG));
    }

    /**
     * The certificate is followed down the path Signature, KeyInfo, X509Data, X509Certificate. Any
     * missing step gives an empty result.
     */
    private Optional<X509Certificate> extractSigningCertificate(Optional<Element> signatureElement) {
        return signatureElement
            .map(locateOneChild("KeyInfo", NS_XMLDSIG))
            .map(locateOneChild("X509Data", NS_XMLDSIG))
            .map(locateOneChild("X509Certificate", NS_XMLDSIG))
            .map(Node::getTextContent)
            .map(Base64.getMimeDecoder()::decode)
            .map(x -> {
                    try {
                        try (ByteArrayInputStream bais = new ByteArrayInputStream(x)) {
                            return CertificateFactory.getInstance("X.509")
                                .generateCertificate(bais);
                        }
                    } catch (CertificateException | IOException ex) {
                        // Returning null from map turns an unparseable certificate into an empty
                        // Optional, not an exception.
                        return null;
                    }
                })
            .filter(X509Certificate.class::isInstance)
            .map(X509Certificate.class::cast);
    }

    private Request verifyConditionsElement(Element requestElement) {
        // The time is taken once, so NotBefore and NotOnOrAfter are both compared against the same
        // instant.
        Instant now = Instant.now();
        try {
            Optional<Element> conditions = extractConditionsElement(requestElement);
            if (!conditions.isPresent()) {
                return this;
            }

            validateConditionElements(now, conditions);
            return this;
        } catch (AdapterExecutionException ex) {
            // The window-failure exception is rethrown so that it reaches the caller. Any other
            // exception, such as a date that cannot be parsed, falls to the next catch and the
            // request is accepted.
            throw ex;
        } catch (Exception ex) {
            // Intentionally skip processing.
            return this;
        }
    }

    private Optional<Element> extractConditionsElement(Element requestElement) {
        // Conditions is looked for as a child of the root in the assertion namespace, not in the
        // request namespace.
        return Optional.of(requestElement).map(locateOneChild("Conditions", NS_SAML_20_ASSERTION));
    }

    /**
     * getAttributeNodeNS returns null for an absent attribute, which map turns into an empty
     * Optional, so a missing bound is simply not checked. A bound that is present but blank is
     * filtered to empty and therefore fails. The accepted window is NotBefore <= now <
     * NotOnOrAfter. For example, with NotOnOrAfter at 10:05:00Z and now exactly 10:05:00Z, the
     * check fails.
     */
    private void validateConditionElements(Instant now, Optional<Element> conditions) {
        Optional<Attr> notBeforeAttr = conditions.map(e -> e.getAttributeNodeNS(null, "NotBefore"));
        Optional<Attr> notOnOrAfterAttr = conditions.map(e -> e.getAttributeNodeNS(null, "NotOnOrAfter"));
        if ((notBeforeAttr.isPresent() && !extractNotBeforeElement(now, notBeforeAttr).isPresent()) ||
            (notOnOrAfterAttr.isPresent() && !extractNotOnOrAfterElement(now, notOnOrAfterAttr).isPresent())) {
            throw new AdapterExecutionException("The assertion is expired or not yet valid.");
        }
    }

    private Optional<Instant> extractNotBeforeElement(Instant now, Optional<Attr> notBeforeAttr) {
        return notBeforeAttr
            .map(Attr::getValue)
            .map(String::trim)
            .filter(x -> !x.isEmpty())
            .map(Request::parseDateTime)
            .filter(x -> x.compareTo(now) <= 0);
    }

    private Optional<Instant> extractNotOnOrAfterElement(Instant now, Optional<Attr> notOnOrAfterAttr) {
        return notOnOrAfterAttr
            .map(Attr::getValue)
            .map(String::trim)
            .filter(x -> !x.isEmpty())
            .map(Request::parseDateTime)
            .filter(x -> x.compareTo(now) > 0);
    }

    /**
     * This parses xs:dateTime text such as "2020-01-01T10:00:00Z" into an Instant. Malformed text
     * throws, and verifyConditionsElement catches that.
     */
    private static Instant parseDateTime(String str) {
        return DatatypeConverter.parseDateTime(str).toInstant();
    }
}
