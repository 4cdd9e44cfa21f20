/*
 * Tests XMLUtil's DOM helpers: parsing from a string, file or stream, reading the text of child
 * elements, running XPath, building documents, and turning child elements into a name-to-text map.
 * Blank and missing elements each give their own distinct results, checked in
 * missingAndBlankElements.
 */
package com.esri.arcgis.portal.util;

import static org.junit.jupiter.api.Assertions.*;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.xml.xpath.XPathConstants;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXParseException;

class XMLUtilTest {
    /**
     * One name under config and another inside group, two port elements and one empty element
     * cover single, repeated, nested and blank lookups.
     */
    private static final String XML = "<config>\n <name>tiles</name>\n <port>80</port>\n <port>81</port>\n"
            + " <empty/>\n <group><name>inner</name></group>\n</config>";

    @Test
    void parsesAndQueriesChildren() throws Exception {
        Element root = XMLUtil.createXMLDocumentFromString(XML).getDocumentElement();
        assertEquals("tiles", XMLUtil.getTextContentOfChildElement(root, "name", false));
        assertEquals(List.of("80", "81"), XMLUtil.getTextContentOfChildElements(root, "port"));
        assertEquals(2, XMLUtil.getChildElements(root, "port").size());
        Element group = XMLUtil.getChildElement(root, "group", false);
        assertEquals("inner", XMLUtil.getTextContentOfChildElement(group, "name", false));
        // The XPath runs relative to root, and XPathConstants.NUMBER yields a Double, hence 2.0.
        assertEquals(2.0, XMLUtil.runXPathQuery("count(port)", root, XPathConstants.NUMBER));
        // the text is already characters, whatever encoding its declaration names
        String latin = "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?><name>caf\u00e9</name>";
        assertEquals("caf\u00e9", XMLUtil.createXMLDocumentFromString(latin).getDocumentElement().getTextContent());
    }

    @Test
    void missingAndBlankElements() throws Exception {
        Element root = XMLUtil.createXMLDocumentFromString(XML).getDocumentElement();
        // For an empty element the three-argument form gives null, while false as a fourth
        // argument gives "".
        assertNull(XMLUtil.getTextContentOfChildElement(root, "empty", false));
        assertEquals("", XMLUtil.getTextContentOfChildElement(root, "empty", false, false));
        // An empty element still adds an entry, null, to the list; an absent name adds nothing.
        assertEquals(Collections.singletonList(null), XMLUtil.getTextContentOfChildElements(root, "empty"));
        assertNull(XMLUtil.getChildElement(root, "absent", false));
        assertTrue(XMLUtil.getChildElements(root, "absent").isEmpty());
        assertTrue(XMLUtil.getTextContentOfChildElements(root, "absent").isEmpty());
    }

    @Test
    void opensFilesAndStreams(@TempDir Path dir) throws Exception {
        Path file = Files.writeString(dir.resolve("c.xml"), XML);
        Element root = XMLUtil.openXMLDocument(file.toString()).getDocumentElement();
        assertEquals("tiles", XMLUtil.getTextContentOfChildElement(root, "name", false));
        try (InputStream in = Files.newInputStream(file)) {
            assertEquals("config", XMLUtil.openXMLDocument(in).getDocumentElement().getTagName());
        }
        // A file that does not exist gives null, whereas bad text throws: a parse error for "<a>"
        // and IllegalArgumentException for null.
        assertNull(XMLUtil.openXMLDocument(dir.resolve("absent.xml").toString()));
        assertThrows(SAXParseException.class, () -> XMLUtil.createXMLDocumentFromString("<a>"));
        assertThrows(IllegalArgumentException.class, () -> XMLUtil.createXMLDocumentFromString(null));
    }

    // the entity points at a file on disk, which the parser must not read in
    @Test
    void externalEntitiesAreNotResolved(@TempDir Path dir) throws Exception {
        Path secret = Files.writeString(dir.resolve("secret.txt"), "s3cret");
        String xml = "<!DOCTYPE r [<!ENTITY x SYSTEM \"" + secret.toUri() + "\">]><r>&x;</r>";
        Element root = XMLUtil.createXMLDocumentFromString(xml).getDocumentElement();
        // The parse succeeds, so a DOCTYPE is accepted. Only the absence of the file's text is
        // asserted, not whether the reference is dropped or left unexpanded.
        assertFalse(root.getTextContent().contains("s3cret"));
    }

    @Test
    void buildsADocument() throws Exception {
        Document doc = XMLUtil.createNewXMLDocument("config");
        Element root = doc.getDocumentElement();
        root.appendChild(XMLUtil.createElement(doc, "name", "tiles"));
        // With null text the new element gets no child nodes at all.
        Element group = XMLUtil.createChildElement(root, "group", null);
        assertFalse(group.hasChildNodes());
        XMLUtil.createChildElement(group, "port", "80");
        assertEquals("tiles", XMLUtil.getTextContentOfChildElement(root, "name", false));
        assertEquals(List.of("80"), XMLUtil.getTextContentOfChildElements(group, "port"));
        // A null root name gives a document without a root element.
        assertNull(XMLUtil.createNewXMLDocument(null).getDocumentElement());
    }

    @Test
    void extractPropertiesKeepsOnlyElements() throws Exception {
        Element root = XMLUtil.createXMLDocumentFromString("<p><a>1</a> text <!-- c --><b>2</b></p>").getDocumentElement();
        // Text and comment nodes between the elements are skipped, and each element maps its tag
        // name to its text.
        assertEquals(Map.of("a", "1", "b", "2"), XMLUtil.extractProperties(root.getChildNodes()));
        // A null node list gives an empty map.
        assertTrue(XMLUtil.extractProperties(null).isEmpty());
    }
}
