/*
 * Turns a resource whose source is a script XML document into one whose content is a built query.
 * It parses the source with a DOM parser and takes the trimmed text of the first sql element as
 * the statement. It then declares one parameter for each bind element. A parse failure, a parser
 * setup failure or a missing sql element all come out as an InternalServerException.
 */
package oracle.dbtools.rest.resource.generator;

import java.io.IOException;
import java.io.StringReader;

import javax.servlet.http.HttpServletRequest;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import oracle.dbtools.common.stmt.Statement;
import oracle.dbtools.http.errors.InternalServerException;
import oracle.dbtools.rest.resource.modules.ResourceHandlerContent;
import oracle.dbtools.rest.script.SQLDependencies;

public final class XMLResourceUtility {
    private XMLResourceUtility() {
    }

    /**
     * The metadata with the query of its script XML, {@code <script><sql>select ... :x</sql>
     * <bind name="x" data_type="NUMBER" mode="IN"/></script>}: the text of the first sql element,
     * declaring the binds. The request's values are bound when the query runs.
     */
    public static ResourceGeneratorMetadata createMetadataFromScriptXML(ResourceGeneratorMetadata metadata, SQLDependencies deps,
            HttpServletRequest request) {
        try {
            Element script = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new InputSource(new StringReader(metadata.content().source()))).getDocumentElement();
            // getElementsByTagName searches every descendant in document order, so an sql or bind
            // element anywhere in the document counts, not only direct children.
            NodeList sql = script.getElementsByTagName("sql");
            if (sql.getLength() == 0) {
                throw new IOException("The script has no sql element");
            }
            Statement.Builder stmt = deps.stmts.query().append(sql.item(0).getTextContent().trim());
            NodeList binds = script.getElementsByTagName("bind");
            for (int i = 0; i < binds.getLength(); i++) {
                Element bind = (Element) binds.item(i);
                // A missing name or data_type attribute comes through as an empty string, as DOM
                // getAttribute returns; only mode has a default.
                stmt.parameter(bind.getAttribute("name"), bind.getAttribute("data_type"),
                        bind.hasAttribute("mode") ? bind.getAttribute("mode") : "IN");
            }
            return metadata.withContent(new ResourceHandlerContent(stmt.build()));
        } catch (IOException | SAXException | ParserConfigurationException e) {
            throw new InternalServerException(e);
        }
    }
}
