// Stand-in for the outside DOM utilities: parsing (entities resolved through DTDResolver) and
// reading element text and attributes.
package com.hp.mw.common.xml;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class DomUtils
{
    public static Document parseDocument(File file) throws IOException, SAXException, ParserConfigurationException {
        return newBuilder().parse(file);
    }

    public static Document parseDocument(InputStream in) throws IOException, SAXException, ParserConfigurationException {
        return newBuilder().parse(in);
    }

    public static Document parseString(String xml) throws IOException, SAXException, ParserConfigurationException {
        return newBuilder().parse(new InputSource(new StringReader(xml)));
    }

    /** The node's text, trimmed; null for a null node. */
    public static String getNodeText(Node node) {
        if (node == null) {
            return null;
        }
        String text = node.getTextContent();
        return text == null ? null : text.trim();
    }

    /** The trimmed text of the first element named tag below node, or null. */
    public static String getTextFromTagName(Node node, String tag) {
        NodeList list = null;
        if (node instanceof Document) {
            list = ((Document) node).getElementsByTagName(tag);
        }
        else if (node instanceof Element) {
            list = ((Element) node).getElementsByTagName(tag);
        }
        if (list == null || list.getLength() == 0) {
            return null;
        }
        return getNodeText(list.item(0));
    }

    /** The first child element of parent named tag, or null. */
    public static Element getFirstChildElementByTagName(Element parent, String tag) {
        if (parent == null) {
            return null;
        }
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && tag.equals(n.getNodeName())) {
                return (Element) n;
            }
        }
        return null;
    }

    /** The value of the node's attribute name, or null. */
    public static String getAttributeValue(Node node, String name) {
        if (node == null || node.getAttributes() == null) {
            return null;
        }
        Node attr = node.getAttributes().getNamedItem(name);
        return attr == null ? null : attr.getNodeValue();
    }

    private static DocumentBuilder newBuilder() throws ParserConfigurationException {
        DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
        builder.setEntityResolver(DTDResolver.getInstance());
        return builder;
    }
}
