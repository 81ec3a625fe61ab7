package com.ralbetix.registration.lib.proto;

import android.util.Xml;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.xml.sax.SAXException;
import org.xmlpull.v1.XmlSerializer;

/**
 * XML helpers
 */
final class XmlUtils {

    /**
     * Creates new null-content XML document
     * @return
     */
    public static Document newXmlDocument() {
        // Returns null when no builder can be configured, so callers must check the result.
        Document dom = null;

        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        try {
            DocumentBuilder builder = factory.newDocumentBuilder();
            dom = builder.newDocument();

        } catch (ParserConfigurationException e) {
            // Hide error;
        }

        return dom;
    }

    /**
     * Converts XML string into Dom
     * @param aXml
     * @return
     */
    public static Document parseXml(String aXml) throws IOException {

        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Do not resolve DTDs or external entities of untrusted input
        try {
            // This feature name is parser specific. Where it is unsupported, the exception is
            // ignored and only entity expansion stays disabled.
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        } catch (ParserConfigurationException e) {
            // Feature isn't supported by this parser
        }
        factory.setExpandEntityReferences(false);
        Document dom = null;

        try {
            DocumentBuilder builder = factory.newDocumentBuilder();
            // getBytes() uses the default charset, UTF-8 on Android. A null string throws
            // NullPointerException here instead of IOException.
            dom = builder.parse(new ByteArrayInputStream(aXml.getBytes()));

        } catch (ParserConfigurationException e) {
            // Configuration and parse errors are rewrapped so callers handle one exception type;
            // only the message is kept.
            throw new IOException(e.getMessage());

        } catch (SAXException e) {
            throw new IOException(e.getMessage());

        } catch (IOException e) {
            throw e;
        }

        return dom;
    }

    /**
     * Fetches text value of the first descendant element with the given name
     * @param aRoot
     * @param aChildName
     * @return Returns null in case root or child name is null
     */
    public static String getStringValue(Element aRoot, String aChildName) {
        String result = null;

        if ((aRoot != null) && (aChildName != null)) {
            StringBuilder fetchResult = new StringBuilder();
            // This searches all descendants in document order, not only direct children, and the
            // first match wins.
            NodeList children = aRoot.getElementsByTagName(aChildName);
            if (children.getLength() > 0) {
                children = children.item(0).getChildNodes();
                for (int index = 0; index < children.getLength(); index++) {
                    Node child = children.item(index);
                    // Only direct text children are joined. CDATA sections and text inside nested
                    // elements are skipped.
                    if (child.getNodeType() == Node.TEXT_NODE) {
                        fetchResult.append(((Text) child).getData());
                    }
                }
            }
            // A missing child gives "" rather than null.
            result = fetchResult.toString();
        }

        return result;
    }

    /**
     * Fetches long value of the first descendant element with the given name
     * @param aRoot
     * @param aChildName
     * @return Returns 0 in case child's value doesn't exist or not a number
     */
    public static long getLongValue(Element aRoot, String aChildName) {
        String strValue = getStringValue(aRoot, aChildName);
        long resultValue = 0;

        // Empty input returns 0. Text with spaces, such as " 5", fails to parse and also returns
        // 0.
        if ((strValue != null) && (strValue.length() > 0)) {
            try {
                resultValue = Long.parseLong(strValue);
            } catch (NumberFormatException e) {
            }
        }

        return resultValue;
    }

    /**
     * Fetches integer value of the first descendant element with the given name
     * @param aRoot
     * @param aChildName
     * @return Returns 0 in case child's value doesn't exist or not a number
     */
    public static int getIntValue(Element aRoot, String aChildName) {
        // The cast keeps the low 32 bits, e.g. 4294967297 becomes 1.
        return (int)getLongValue(aRoot, aChildName);
    }

    /**
     * Serializes XML document to string
     * @param aDocument XML document
     * @return
     */
    public static String xmlToString(Document aDocument) {
        StringWriter writer = new StringWriter(64);
        XmlSerializer serializer = Xml.newSerializer();
        String resultString = "";

        try {
            serializer.setOutput(writer);

            // The declaration says UTF-8 and standalone="yes" even though the output is a Java
            // string.
            serializer.startDocument("UTF-8", true);
            serializeXmlElement(serializer, aDocument.getDocumentElement());
            serializer.endDocument();

            resultString = writer.toString();

        } catch (RuntimeException e) {
            // Hide error
        } catch (IOException e) {
            // Hide error
        }

        return resultString;
    }

    private static void serializeXmlElement(XmlSerializer aSerializer, Element aElement)
            throws IllegalArgumentException, IllegalStateException, IOException {

        // An empty namespace is used, so namespace information from the DOM is not written.
        aSerializer.startTag("", aElement.getTagName());

        // Write out this Element's attributes.
        if (aElement.hasAttributes()) {
            serializeXmlAttributes(aSerializer, aElement.getAttributes());
        }

        // Walk this Element's children.
        if (aElement.hasChildNodes()) {
            serializeXmlChildren(aSerializer, aElement.getChildNodes());
        }

        aSerializer.endTag("", aElement.getTagName());
    }

    private static void serializeXmlAttributes(XmlSerializer aSerializer, NamedNodeMap aAttrs)
            throws IllegalArgumentException, IllegalStateException, IOException {
        int attrCount = aAttrs.getLength();
        for (int index = 0; index < attrCount; index++) {
            Node attrNode = aAttrs.item(index);
            if (attrNode.getNodeType() == Node.ATTRIBUTE_NODE) {
                Attr attribute = (Attr) attrNode;
                aSerializer.attribute("", attribute.getName(), attribute.getValue());
            }
        }
    }

    private static void serializeXmlChildren(XmlSerializer aSerializer, NodeList aChildren)
            throws IllegalArgumentException, IllegalStateException, IOException {

        int nodesCount = aChildren.getLength();
        for (int index = 0; index < nodesCount; index++) {
            Node nodeItem = aChildren.item(index);
            short nodeType = nodeItem.getNodeType();
            // Only element and text nodes are written; comments, CDATA and processing instructions
            // are dropped.
            switch (nodeType) {
                case Node.ELEMENT_NODE:
                    serializeXmlElement(aSerializer, (Element) nodeItem);
                    break;

                case Node.TEXT_NODE:
                    aSerializer.text(((Text) nodeItem).getData());
                    break;
            }
        }
    }
}
