/*
 * Parses an XML stream into a DOM document, using a new default JDK builder factory on each call.
 */
package oracle.dbtools.common.util;

import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

/**
 * XML documents read with the JDK's parser.
 */
public final class XPaths {
    private XPaths() {
    }

    public static Document parse(InputStream in) throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
    }
}
