/*
 * Holds one DOM document for the SAML classes and supplies what they share: construction from a
 * Document or from a stream parsed with DOCTYPE declarations refused, checks on the root element's
 * namespace and local name, serialization through Saxon, and copying by serialize-and-reparse.
 * Child lookups are returned as Function objects so subclasses can chain them inside Optional.map,
 * where a missing or duplicated element throws IllegalStateException. Signature validation takes
 * the key from a supplied certificate and insists on a single reference to the signed element's
 * ID. The static factories are shared by all instances, and the stream constructor changes
 * builderFactory's settings for every later user.
 */
package de.lanritro.x4.adapter.saml.common;

import com.google.common.base.Preconditions;

import de.lanritro.integration.adapter.core.AdapterExecutionException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.function.Function;

import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureException;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import net.sf.saxon.TransformerFactoryImpl;

import org.apache.jcp.xml.dsig.internal.dom.DOMXMLSignatureFactory;
import org.apache.jcp.xml.dsig.internal.dom.XMLDSigRI;
import org.dom4j.DocumentException;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class CommonAssertionRequestOperations {

    /**
     * Namespace URIs are compared with exact string equality against getNamespaceURI, so they must
     * match character for character.
     */
    static final String NS_SAML_20_REQUEST = "urn:oasis:names:tc:SAML:2.0:protocol";
    static final String NS_SAML_20_ASSERTION = "urn:oasis:names:tc:SAML:2.0:assertion";
    static final String NS_XMLDSIG = "http://www.w3.org/2000/09/xmldsig#";
    static final String NS_XMLENC = "http://www.w3.org/2001/04/xmlenc#";

    static {
        // Santuario's XMLDSig provider becomes the default "DOM" one, so that the factories below
        // and the validation work with its classes.
        Security.insertProviderAt(new XMLDSigRI(), 1);
    }

    /**
     * Static blocks and field initializers run in source order, so the provider insertion above
     * happens before these factories are created.
     */
    static final DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
    static final XMLSignatureFactory xmlSignatureFactory = new DOMXMLSignatureFactory();
    /**
     * xmlSignatureFactory.getInstance() resolves to the static XMLSignatureFactory.getInstance(),
     * so the KeyInfoFactory comes from whichever provider first supplies "DOM", not from the
     * DOMXMLSignatureFactory instance.
     */
    static final KeyInfoFactory keyInfoFactory = xmlSignatureFactory.getInstance().getKeyInfoFactory();

    static {
        // Every document this class parses, not only one read from a stream, needs its namespaces.
        builderFactory.setNamespaceAware(true);
    }

    private final Document document;

    /**
     * Takes the document as given, without parsing or copying. A null document fails fast with
     * NullPointerException, and the root check is left to subclasses.
     */
    public CommonAssertionRequestOperations(Document document) {
        Preconditions.checkNotNull(document, "document must not be null");
        this.document = document;
    }

    public CommonAssertionRequestOperations(InputStream inputStream)
            throws SAXException, IOException, ParserConfigurationException {

        // These settings change the static builderFactory, so every builder created afterwards by
        // any instance, including in getDocumentCopy, also refuses DOCTYPE declarations.
        builderFactory.setNamespaceAware(true);
        builderFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        DocumentBuilder builder = builderFactory.newDocumentBuilder();

        // The stream is read but not closed here, so closing it stays with the caller.
        this.document = builder.parse(inputStream);
    }

    /**
     * Throws unless the root has the given name in the SAML protocol namespace. A document parsed
     * without namespace awareness has a null namespace URI and always fails.
     */
    void assertNameRequest(String name) {
        Element root = document.getDocumentElement();
        if (!NS_SAML_20_REQUEST.equals(root.getNamespaceURI()) || !name.equals(root.getLocalName())) {
            throw new AdapterExecutionException(
                    "The root element of the provided document is invalid. "
                    + "An element of type \"{" + NS_SAML_20_REQUEST + "} " + name + "\" was expected.");
        }
    }

    /**
     * Applies the same check against the assertion namespace. The prefix is ignored, so both
     * saml2:Assertion and an unprefixed Assertion under a default namespace declaration pass.
     */
    void assertNameAssertion(String name) {
        Element root = document.getDocumentElement();
        if (!NS_SAML_20_ASSERTION.equals(root.getNamespaceURI()) || !name.equals(root.getLocalName())) {
            throw new AdapterExecutionException(
                    "The root element of the provided document is invalid. "
                    + "An element of type \"{" + NS_SAML_20_ASSERTION + "} " + name + "\" was expected.");
        }
    }

    /**
     * Returns the serialized form of this document.
     * @return Serialized XML document.
     * @throws DocumentException if the document cannot be serialized.
     */
    public byte[] getData() throws DocumentException {

        // Saxon's newTransformer() without a stylesheet is an identity transform, so the bytes are
        // this document serialized as it is, including any signature or encrypted content. IO and
        // transform failures become a dom4j DocumentException.
        try (ByteArrayOutputStream baos = new ByteArrayOutputStream()) {

            Transformer transformer = new TransformerFactoryImpl().newTransformer();

            DOMSource source = new DOMSource(document);
            StreamResult result = new StreamResult(baos);

            transformer.transform(source, result);

            return baos.toByteArray();
        } catch (IOException | TransformerException e) {
            throw new DocumentException("Failed to transform output document.", e);
        }
    }

    /**
     * Scans direct element children only, never deeper descendants. It keeps scanning after a
     * match so that a second match throws IllegalStateException, and it returns null when nothing
     * matches. Both the local name and the namespace must match; for example, a Signature child
     * outside the XMLDSig namespace is not found.
     */
    static Function<Node, Element> selectFirstAndOnlyElement(String localName, String namespace) {
        return n -> {

            Element result = null;

            for (Node child = n.getFirstChild(); child != null; child = child.getNextSibling()) {

                if (child.getNodeType() == Node.ELEMENT_NODE) {
                  result = fillResultElement(localName, namespace, result, child);
                }
            }

            return result;
        };
    }

    /**
     * This variant suits Optional.map chains: a missing child throws IllegalStateException instead
     * of returning null, which would silently turn the Optional empty.
     */
    static Function<Node, Element> locateOneChild(String localName, String namespace) {
        return e -> {

            Element result = selectFirstAndOnlyElement(localName, namespace).apply(e);

            if (result == null) {
                throw new IllegalStateException("Failed to locate element: \"{" + namespace + "} " + localName + "\"");
            }

            return result;
        };
    }

    /**
     * Looks up an attribute by namespace and local name and throws IllegalStateException when it
     * is absent, rather than returning null.
     */
    static Function<Element, Attr> locateAttribute(String localName, String namespace) {
        return e -> {

            Attr result = e.getAttributeNodeNS(namespace, localName);

            if (result == null) {
                throw new IllegalStateException("Failed to locate attribute: \"{" + namespace + "} " + localName + "\"");
            }

            return result;
        };
    }

    /**
     * Copies the first element child of the document's root element into a new document, which can hold
     * only one element.
     * @param document Document resulting from processing XML document.
     * @return New document holding the copied element.
     * @throws ParserConfigurationException if implementation is incapable of producing a DOM parser
     * with requested configuration.
     */
    Document copyFirstChildElement(Document document) throws ParserConfigurationException {
        DocumentBuilder documentBuilder = builderFactory.newDocumentBuilder();
        Document outDocument = documentBuilder.newDocument();

        // The child nodes include text and comment nodes, and importFirstElement skips those.
        NodeList nl = document.getDocumentElement().getChildNodes();

        return importFirstElement(outDocument, nl);
    }

    /**
     * Returns a copy of the document.
     * @return Document
     * @throws TransformerException if this document cannot be serialized.
     * @throws SAXException if parse sax failure occurs.
     * @throws IOException if IO failure occurs.
     * @throws ParserConfigurationException Used by DocumentBuilder.
     */
    Document getDocumentCopy()
            throws TransformerException, SAXException, IOException, ParserConfigurationException {

        // Round-tripping through bytes yields a Document independent of this one, so callers can
        // rewrite the copy in place, as encrypt and decrypt do.
        DocumentBuilder builder = builderFactory.newDocumentBuilder();
        Transformer transformer = new TransformerFactoryImpl().newTransformer();

        try (ByteArrayOutputStream outputStream = new ByteArrayOutputStream()) {

            return serializeAndParse(builder, transformer, outputStream);
        }
    }

    protected void validateSignature(Element signedElement, Element signatureElement, X509Certificate signingCertificate)
            throws XMLSignatureException {

        DOMValidateContext validationContext;
        // The "DOM" factory is resolved through the installed providers, and the static block put
        // Santuario's XMLDSigRI first among them.
        XMLSignatureFactory factory = XMLSignatureFactory.getInstance("DOM");
        XMLSignature signature;

        try {
            // The key used by validate comes from the given certificate; in Assertion, that is the
            // certificate embedded in the signature itself.
            validationContext = new DOMValidateContext(signingCertificate.getPublicKey(), signatureElement);

            // Marks ID as an ID attribute on the signed element so the reference "#" plus ID
            // resolves to it during validation.
            validationContext.setIdAttributeNS(signedElement, null, "ID");

            signature = factory.unmarshalXMLSignature(validationContext);
        }
        catch (Exception e) {
            // Any unmarshal failure, such as a malformed SignedInfo, is reported as
            // AdapterExecutionException carrying the cause's message.
            throw new AdapterExecutionException("Failed to unmarshal signature from input document. ("+e.getMessage()+").");
        }

        // Only a signature over the element itself, by a single reference to its ID, vouches for its content.
        List<Reference> references = signature.getSignedInfo().getReferences();
        // For example, an element with ID _a1 passes the reference check only if SignedInfo has
        // exactly one reference with URI "#_a1". A second reference, or one pointing at another
        // element, fails before validate is called, because || short-circuits.
        if (references.size() != 1 || !("#" + signedElement.getAttribute("ID")).equals(references.get(0).getURI())
                || !signature.validate(validationContext)) {
            throw new AdapterExecutionException("The signature could not be verified successfully.");
        }
    }

    /**
     * Returns result unchanged for a non-matching child and the child itself for a match. A match
     * while result is already set is a duplicate and throws.
     */
    private static Element fillResultElement(String localName, String namespace, Element result, Node child) {
        final Element childElement = (Element) child;
        final boolean localOk = localName.equals(childElement.getLocalName());
        final boolean nsOk = namespace.equals(childElement.getNamespaceURI());

        if (localOk && nsOk) {
            if (result != null) {
                throw new IllegalStateException(
                        "Multiple elements found where only one was expected: \"{" + namespace + "} " + localName + "\"");
            }

            result = childElement;
        }
        return result;
    }

    /**
     * Serializes this object's document into outputStream and reparses those bytes with the
     * namespace-aware builder.
     */
    private Document serializeAndParse(DocumentBuilder builder, Transformer transformer, ByteArrayOutputStream outputStream) throws TransformerException, SAXException, IOException {
        DOMSource source = new DOMSource(document);
        StreamResult result = new StreamResult(outputStream);

        transformer.transform(source, result);

        try (InputStream inputStream = new ByteArrayInputStream(outputStream.toByteArray())) {
            return builder.parse(inputStream);
        }
    }

    private Document importFirstElement(Document outDocument, NodeList nl) {
        // The loop ends after the first element is imported, because an appended element becomes
        // the document element. A root with no element child gives back an empty document.
        for (int i = 0; i < nl.getLength() && outDocument.getDocumentElement() == null; i++) {

            if ( nl.item(i) instanceof Element ) {
                Node adoptedChild = outDocument.importNode(nl.item(i),true);
                outDocument.appendChild(adoptedChild);
            }
        }
        return outDocument;
    }

    /**
     * Returns the live document, not a copy, so changes such as the Signature inserted by sign
     * show up in later getData calls.
     */
    protected Document getDocument() {
        return document;
    }

}
