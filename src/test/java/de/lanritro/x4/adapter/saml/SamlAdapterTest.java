/*
 * Runs each SAML adapter operation directly on X4Documents built from files under example/, and
 * checks the output structure and the exact failure messages. JUnit makes a new test instance for
 * every test method, so each test starts with a fresh adapter, which configure() points at the
 * example keystore. The tests then change settings on config between calls, so they rely on config
 * being the bean the adapter reads on every call. The helpers build inputs as text: example reads
 * a file, withConditions swaps in a Conditions element, and tampered alters an already signed
 * document.
 */
package de.lanritro.x4.adapter.saml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import de.lanritro.integration.adapter.core.AdapterExecutionException;
import de.lanritro.integration.util.x4documents.X4Document;
import de.lanritro.integration.util.x4documents.X4DocumentFactory;
import de.lanritro.x4.adapter.saml.common.SamlAdapterConfiguration;
import de.lanritro.x4.adapter.saml.configuration.KeystoreLoader;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.Function;

import javax.xml.crypto.dom.DOMStructure;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.dom4j.Element;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;

/**
 * Calls the adapter's operations as the server does, with the example keystore.
 */
class SamlAdapterTest {

    /**
     * Namespace URI of XML Signature; the Signature element that signAssertionOperation inserts is
     * expected to be in it.
     */
    private static final String DSIG = "http://www.w3.org/2000/09/xmldsig#";

    /**
     * A per-test instance, because JUnit creates a new SamlAdapterTest for every test, so settings
     * changed in one test never leak into another.
     */
    private final SamlAdapter adapter = new SamlAdapter();
    private final SamlAdapterConfiguration config = adapter.getConfigurationBean();

    @BeforeEach
    void configure() {
        // The URL is resolved against the working directory, so the tests must run from the
        // project root, where example/ lives.
        config.setKeystoreUrl("file:example/keystore.jks");
        config.setKeystorePassword("storepass");
        config.setKeystoreType("JKS");
        // The aliases and passwords must match entries in example/keystore.jks; KeystoreLoaderTest
        // shows what a missing or unknown alias gives.
        config.setSignatureAlias("signing");
        config.setSignaturePassword("signpass");
        config.setCryptAlias("crypt");
        config.setCryptPassword("cryptpass");
        // Drives the signature algorithm: with SHA512 the signed output is expected to name
        // rsa-sha512.
        config.setAlgorithm("SHA512");
        // With this set, validating a document that has no signature fails, so tests that feed
        // unsigned input turn it off first.
        config.setSignatureRequired(true);
    }

    static X4Document example(String name) throws IOException {
        // strip() drops surrounding whitespace, such as a final newline, before the text is
        // wrapped.
        return document(Files.readString(Path.of("example", name)).strip());
    }

    static X4Document document(String xml) {
        return X4DocumentFactory.createX4Document(xml, null, "text/xml");
    }

    static X4Document withConditions(String conditions) throws IOException {
        // Only the first self-closing saml:Conditions element is replaced, and the regex can't
        // match one with children. If assertion.xml has no such element, the text comes back
        // unchanged and the given conditions never get in.
        return document(example("assertion.xml").getAsString().replaceFirst("<saml:Conditions[^>]*/>", conditions));
    }

    static X4Document tampered(X4Document signed) {
        return document(signed.getAsString().replace("example.org", "example.com"));
    }

    @Test
    void everyOperationRejectsAnEmptyInput() {
        // Each operation takes and returns an X4Document, so all six fit one Function type and
        // share the same two checks.
        List<Function<X4Document, X4Document>> operations = List.of(adapter::signAssertionOperation,
                adapter::validateAssertionOperation, adapter::encryptAssertionOperation,
                adapter::decryptAssertionOperation, adapter::signRequestOperation, adapter::validateRequestOperation);
        for (Function<X4Document, X4Document> operation : operations) {
            // This is a document whose text is empty, which differs from the null passed below;
            // both must give the same message.
            X4Document empty = X4DocumentFactory.createX4Document("", null, "text/xml");
            assertEquals("The adapter needs an input document.",
                    assertThrows(AdapterExecutionException.class, () -> operation.apply(empty)).getMessage());
            assertEquals("The adapter needs an input document.",
                    assertThrows(AdapterExecutionException.class, () -> operation.apply(null)).getMessage());
        }
    }

    @Test
    void signAssertionPutsTheSignatureBeforeTheSubject() throws Exception {
        // elements() lists the child elements in document order, and getName gives local names
        // without the saml prefix.
        List<Element> children = adapter.signAssertionOperation(example("assertion.xml")).getAsDocument()
                .getRootElement().elements();

        // Issuer first and Signature straight after it is the order the SAML schema sets for a
        // signed assertion, so the signature goes in after Issuer and not at the end.
        assertEquals(List.of("Issuer", "Signature", "Subject", "Conditions"),
                children.stream().map(Element::getName).toList());
        Element signature = children.get(1);
        assertEquals(DSIG, signature.getNamespaceURI());
        assertEquals("http://www.w3.org/2001/04/xmldsig-more#rsa-sha512",
                signature.element("SignedInfo").element("SignatureMethod").attributeValue("Algorithm"));
        // Exactly one certificate is expected, so KeyInfo carries only the signing certificate and
        // not a chain.
        assertEquals(1, signature.element("KeyInfo").element("X509Data").elements("X509Certificate").size());
    }

    @Test
    void signRequestPutsTheSignatureBeforeTheNameIdPolicy() throws Exception {
        List<Element> children = adapter.signRequestOperation(example("request.xml")).getAsDocument()
                .getRootElement().elements();

        assertEquals(List.of("Issuer", "Signature", "NameIDPolicy"), children.stream().map(Element::getName).toList());
        // The reference is expected to be a same-document reference to the request's own ID from
        // request.xml, so the signature covers the whole request.
        assertEquals("#_r1e2q3", children.get(1).element("SignedInfo").element("Reference").attributeValue("URI"));
    }

    @Test
    void validateAssertionChecksTheSignatureItCarries() throws Exception {
        // With the crypt alias cleared, the test fails if signing or validating an assertion
        // reaches for the crypt entries.
        config.setCryptAlias(null);
        X4Document signed = adapter.signAssertionOperation(example("assertion.xml"));

        // A successful validation is expected to hand back the input text unchanged.
        assertEquals(signed.getAsString(), adapter.validateAssertionOperation(signed).getAsString());
        assertEquals("Failed to process the input document. (The signature could not be verified successfully.).",
                assertThrows(AdapterExecutionException.class,
                        () -> adapter.validateAssertionOperation(tampered(signed))).getMessage());
    }

    @Test
    void validateRequestChecksTheSignatureItCarries() throws Exception {
        X4Document signed = adapter.signRequestOperation(example("request.xml"));

        assertEquals(signed.getAsString(), adapter.validateRequestOperation(signed).getAsString());
        assertEquals("Failed to validate the Request input Document. (The signature could not be verified successfully.).",
                assertThrows(AdapterExecutionException.class,
                        () -> adapter.validateRequestOperation(tampered(signed))).getMessage());
    }

    @Test
    void validateRequestRejectsASignatureOverSomethingElse() throws Exception {
        // The XML Signature DOM API needs a namespace-aware parser, which newDefaultNSInstance
        // gives.
        Document request = DocumentBuilderFactory.newDefaultNSInstance().newDocumentBuilder()
                .parse(new File("example/request.xml"));
        XMLSignatureFactory factory = XMLSignatureFactory.getInstance("DOM");
        KeyInfoFactory keyInfo = factory.getKeyInfoFactory();
        // The single Reference points at "#note", the ds:Object this signature carries itself. The
        // request content is therefore outside what is signed, even though the configured signing
        // key and certificate are used.
        SignedInfo signedInfo = factory.newSignedInfo(
                factory.newCanonicalizationMethod(CanonicalizationMethod.EXCLUSIVE, (C14NMethodParameterSpec) null),
                factory.newSignatureMethod(SignatureMethod.RSA_SHA256, null),
                List.of(factory.newReference("#note", factory.newDigestMethod(DigestMethod.SHA256, null))));
        // A DOMSignContext built with the root as parent appends the Signature as the root's last
        // child, after NameIDPolicy.
        factory.newXMLSignature(signedInfo,
                keyInfo.newKeyInfo(List.of(keyInfo.newX509Data(List.of(KeystoreLoader.getSignatureCertificate(config))))),
                List.of(factory.newXMLObject(List.of(new DOMStructure(request.createTextNode("note"))), "note", null, null)),
                null, null).sign(new DOMSignContext(KeystoreLoader.getSignatureKey(config),
                        request.getDocumentElement()));
        StringWriter xml = new StringWriter();
        // The signed DOM is written back to text because the adapter takes its input as an
        // X4Document.
        TransformerFactory.newInstance().newTransformer().transform(new DOMSource(request), new StreamResult(xml));

        assertEquals("Failed to validate the Request input Document. (The signature could not be verified successfully.).",
                assertThrows(AdapterExecutionException.class,
                        () -> adapter.validateRequestOperation(document(xml.toString()))).getMessage());
    }

    @Test
    void conditionsRejectAnExpiredOrNotYetValidAssertionOrRequest() throws Exception {
        // Signatures are turned off here so that the unsigned assertions get as far as the time
        // check.
        config.setSignatureRequired(false);
        // The first entry ends in the past and the second only starts far in the future, so the
        // result depends on the system clock lying between the two instants.
        for (String conditions : List.of("<saml:Conditions NotOnOrAfter=\"2021-01-01T00:00:00Z\"/>",
                "<saml:Conditions NotBefore=\"2121-01-01T00:00:00Z\"/>")) {
            X4Document input = withConditions(conditions);
            assertEquals("Failed to process the input document. (The assertion is expired or not yet valid.).",
                    assertThrows(AdapterExecutionException.class,
                            () -> adapter.validateAssertionOperation(input)).getMessage());
        }
        // A start in the past with no end is accepted, so a missing NotOnOrAfter leaves the window
        // open.
        X4Document valid = withConditions("<saml:Conditions NotBefore=\"2021-01-01T00:00:00Z\"/>");
        assertEquals(valid.getAsString(), adapter.validateAssertionOperation(valid).getAsString());

        // The Conditions element is inserted before NameIDPolicy and the request is then signed.
        // The signature therefore verifies, and the expected failure comes from the time check.
        X4Document request = adapter.signRequestOperation(document(example("request.xml").getAsString()
                .replace("<samlp:NameIDPolicy", "<saml:Conditions NotOnOrAfter=\"2021-01-01T00:00:00Z\"/><samlp:NameIDPolicy")));
        assertEquals("Failed to validate the Request input Document. (The assertion is expired or not yet valid.).",
                assertThrows(AdapterExecutionException.class, () -> adapter.validateRequestOperation(request)).getMessage());
    }

    @Test
    void aMissingSignatureFailsOnlyWhenOneIsRequired() throws Exception {
        X4Document assertion = example("assertion.xml");
        X4Document request = example("request.xml");
        // Signatures are required by default, so both unsigned examples fail; only the request's
        // message is checked.
        assertThrows(AdapterExecutionException.class, () -> adapter.validateAssertionOperation(assertion));
        assertEquals("Failed to validate the Request input Document. (A digital signature was required but not found.).",
                assertThrows(AdapterExecutionException.class, () -> adapter.validateRequestOperation(request)).getMessage());

        config.setSignatureRequired(false);
        assertEquals(request.getAsString(), adapter.validateRequestOperation(request).getAsString());
        // Passing means no exception once signatures are optional; the returned assertion isn't
        // compared.
        adapter.validateAssertionOperation(assertion);
    }

    @Test
    void encryptAssertionHidesTheAssertion() throws Exception {
        // No signature is needed for encryption, and the crypt alias set in configure() supplies
        // the certificate.
        X4Document encrypted = adapter.encryptAssertionOperation(example("assertion.xml"));

        Element root = encrypted.getAsDocument().getRootElement();
        assertEquals("EncryptedAssertion", root.getName());
        Element data = root.element("EncryptedData");
        // The content is expected to be AES-256-CBC, with the AES key wrapped by RSA 1.5 inside
        // KeyInfo.
        assertEquals("http://www.w3.org/2001/04/xmlenc#aes256-cbc", data.element("EncryptionMethod").attributeValue("Algorithm"));
        assertEquals("http://www.w3.org/2001/04/xmlenc#rsa-1_5", data.element("KeyInfo").element("EncryptedKey")
                .element("EncryptionMethod").attributeValue("Algorithm"));
        assertFalse(encrypted.getAsString().contains("alice"));
    }

    @Test
    void decryptAssertionGivesBackTheVerifiedAssertion() throws Exception {
        X4Document signed = adapter.signAssertionOperation(example("assertion.xml"));

        X4Document decrypted = adapter.decryptAssertionOperation(adapter.encryptAssertionOperation(signed));

        // The round trip must restore the signed text exactly, because any change would break the
        // signature that decryption checks.
        assertEquals(signed.getAsString(), decrypted.getAsString());
        // An assertion that was never encrypted is rejected by decryption.
        assertThrows(AdapterExecutionException.class, () -> adapter.decryptAssertionOperation(signed));

        org.dom4j.Document withKeyBeside = adapter.encryptAssertionOperation(signed).getAsDocument();
        Element root = withKeyBeside.getRootElement();
        // createCopy makes a deep copy, so the same EncryptedKey now sits both inside KeyInfo and
        // as a sibling of EncryptedData. Decryption is expected to cope with the duplicate.
        root.add(root.element("EncryptedData").element("KeyInfo").element("EncryptedKey").createCopy());
        assertEquals(signed.getAsString(), adapter.decryptAssertionOperation(document(withKeyBeside.asXML())).getAsString());
    }

    @Test
    void skipValidationsReturnsAnUnsignedAssertion() throws Exception {
        X4Document unsigned = example("assertion.xml");
        X4Document encrypted = adapter.encryptAssertionOperation(unsigned);
        // Decryption also checks the signature, so an assertion that was encrypted without one
        // fails under the default settings.
        assertThrows(AdapterExecutionException.class, () -> adapter.decryptAssertionOperation(encrypted));

        // With validations skipped, the unsigned plaintext is returned and its NameID can be read.
        config.setSkipValidations(true);
        assertEquals("alice@example.org", adapter.decryptAssertionOperation(encrypted).getAsDocument().getRootElement()
                .element("Subject").elementText("NameID"));
    }

    @Test
    void aCorrectedKeystorePasswordWorksOnTheNextCall() throws Exception {
        config.setKeystorePassword(null);
        // The adapter wraps the loader's message as "Failed to sign the input document.
        // (<cause>)." The cause here is the same text that KeystoreLoader gives for a missing
        // alias, with "keystore password" in its place.
        assertEquals("Failed to sign the input document. (The requested operation requires,"
                + " that the keystore password is provided.).", assertThrows(AdapterExecutionException.class,
                        () -> adapter.signAssertionOperation(example("assertion.xml"))).getMessage());

        // The same adapter succeeds after the fix, so a failed keystore load is not kept between
        // calls; each call reads the configuration again.
        config.setKeystorePassword("storepass");
        adapter.signAssertionOperation(example("assertion.xml"));
    }
}
