/*
 * Stand-in for the integration server's API, which can't be had: only what the SAML adapter uses.
 */
package de.lanritro.integration.util.x4documents;

import org.dom4j.Document;

/**
 * Creates X4Documents.
 */
public final class X4DocumentFactory {

    private X4DocumentFactory() {
    }

    /**
     * @param content the document's text
     * @param name the document's name, or null
     * @param mimeType the document's MIME type
     * @return the document
     */
    public static X4Document createX4Document(String content, String name, String mimeType) {
        return new X4Document(content);
    }

    /**
     * Writes a dom4j document to text. A carriage return is written as a character reference, so
     * that it survives the next parse (a bare one would become a line feed).
     *
     * @param document the document
     * @return the document as XML text
     */
    public static X4Document createX4Document(Document document) {
        return new X4Document(document.asXML().replace("\r", "&#13;"));
    }
}
