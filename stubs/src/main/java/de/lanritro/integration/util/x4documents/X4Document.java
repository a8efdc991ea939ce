/*
 * Stand-in for the integration server's API, which can't be had: only what the SAML adapter uses.
 */
package de.lanritro.integration.util.x4documents;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.io.SAXReader;

/**
 * A document passed to and returned from adapter operations; it keeps its text as given.
 */
public class X4Document {

    private final String content;

    X4Document(String content) {
        this.content = content;
    }

    /**
     * @return the document's text
     */
    public String getAsString() {
        return content;
    }

    /**
     * @return the document's text as UTF-8 bytes
     */
    public InputStream getAsInputStream() {
        return new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * @return the document parsed into dom4j
     * @throws DocumentException if the text is not well-formed XML
     */
    public Document getAsDocument() throws DocumentException {
        return new SAXReader().read(new StringReader(content));
    }
}
