package de.lanritro.x4.adapter.saml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import de.lanritro.integration.adapter.core.AdapterExecutionException;
import de.lanritro.integration.util.x4documents.X4Document;
import de.lanritro.integration.util.x4documents.X4DocumentFactory;
import de.lanritro.x4.adapter.saml.common.SamlAdapterConfiguration;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.Function;

import org.dom4j.Element;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Calls the adapter's operations as the server does, with the example keystore.
 */
class SamlAdapterTest {

    private static final String DSIG = "http://www.w3.org/2000/09/xmldsig#";

    private final SamlAdapter adapter = new SamlAdapter();
    private final SamlAdapterConfiguration config = adapter.getConfigurationBean();

    @BeforeEach
    void configure() {
        config.setKeystoreUrl("file:example/keystore.jks");
        config.setKeystorePassword("storepass");
        config.setKeystoreType("JKS");
        config.setSignatureAlias("signing");
        config.setSignaturePassword("signpass");
        config.setCryptAlias("crypt");
        config.setCryptPassword("cryptpass");
        config.setAlgorithm("SHA512");
        config.setSignatureRequired(true);
    }

    static X4Document example(String name) throws IOException {
        return X4DocumentFactory.createX4Document(Files.readString(Path.of("example", name)), null, "text/xml");
    }

    @Test
    void everyOperationRejectsAnEmptyInput() {
        List<Function<X4Document, X4Document>> operations = List.of(adapter::signAssertionOperation,
                adapter::validateAssertionOperation, adapter::encryptAssertionOperation,
                adapter::decryptAssertionOperation, adapter::signRequestOperation, adapter::validateRequestOperation);
        for (Function<X4Document, X4Document> operation : operations) {
            X4Document empty = X4DocumentFactory.createX4Document("", null, "text/xml");
            assertEquals("The adapter needs an input document.",
                    assertThrows(AdapterExecutionException.class, () -> operation.apply(empty)).getMessage());
            assertEquals("The adapter needs an input document.",
                    assertThrows(AdapterExecutionException.class, () -> operation.apply(null)).getMessage());
        }
    }

    @Test
    void signAssertionPutsTheSignatureBeforeTheSubject() throws Exception {
        List<Element> children = adapter.signAssertionOperation(example("assertion.xml")).getAsDocument()
                .getRootElement().elements();

        assertEquals(List.of("Issuer", "Signature", "Subject", "Conditions"),
                children.stream().map(Element::getName).toList());
        Element signature = children.get(1);
        assertEquals(DSIG, signature.getNamespaceURI());
        assertEquals("http://www.w3.org/2001/04/xmldsig-more#rsa-sha512",
                signature.element("SignedInfo").element("SignatureMethod").attributeValue("Algorithm"));
        assertEquals(1, signature.element("KeyInfo").element("X509Data").elements("X509Certificate").size());
    }

    @Test
    void signRequestPutsTheSignatureBeforeTheNameIdPolicy() throws Exception {
        List<Element> children = adapter.signRequestOperation(example("request.xml")).getAsDocument()
                .getRootElement().elements();

        assertEquals(List.of("Issuer", "Signature", "NameIDPolicy"), children.stream().map(Element::getName).toList());
        assertEquals("#_r1e2q3", children.get(1).element("SignedInfo").element("Reference").attributeValue("URI"));
    }
}
