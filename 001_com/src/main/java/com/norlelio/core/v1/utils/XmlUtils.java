package com.norlelio.core.v1.utils;

import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

/**
 * DOM helpers: build, query (XPath) and write XML.
 */
public class XmlUtils {

    /**
     * Returns a new empty document.
     * @return the document
     */
    public static Document newDocument() {
        try {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        } catch (ParserConfigurationException e) {
            throw new IllegalStateException("Unable to create an XML document builder.", e);
        }
    }

    /**
     * Parses the XML text (whitespace is kept).
     * @param xml the XML text
     * @return the document
     * @throws DOMException (SYNTAX_ERR) if the text is not well-formed XML
     */
    public static Document buildDocument(String xml) {
        try {
            DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            // Report errors by the exception only, not on the console as well.
            builder.setErrorHandler(new DefaultHandler());
            return builder.parse(new InputSource(new StringReader(xml)));
        } catch (Exception e) {
            DOMException exception = new DOMException(DOMException.SYNTAX_ERR, "Unable to parse the XML: " + e.getMessage());
            exception.initCause(e);
            throw exception;
        }
    }

    /**
     * Returns the text of the first node the XPath selects.
     * @param node the context node
     * @param xpath the XPath expression
     * @return the text content, or null if nothing is selected
     */
    public static String query(Node node, String xpath) {
        Node result = (Node)query(node, xpath, XPathConstants.NODE);
        return result == null ? null : result.getTextContent();
    }

    /**
     * Evaluates the XPath.
     * @param node the context node
     * @param xpath the XPath expression
     * @param returnType one of the XPathConstants (NODE gives a Node, NODESET a NodeList, ...)
     * @return the result
     */
    public static Object query(Node node, String xpath, QName returnType) {
        try {
            return XPathFactory.newInstance().newXPath().evaluate(xpath, node, returnType);
        } catch (XPathExpressionException e) {
            throw new IllegalArgumentException("Invalid XPath expression: " + xpath, e);
        }
    }

    /**
     * Writes the node as XML text, without an XML declaration.
     * @param node the node (or document)
     * @return the XML text
     */
    public static String toString(Node node) {
        return toString(node, 0);
    }

    /**
     * Writes the node as XML text, without an XML declaration, indented by the
     * given number of spaces a level (0 = not indented). When indenting, the
     * whitespace between elements is replaced (in a copy of the node).
     * @param node the node (or document)
     * @param indent the number of spaces a level
     * @return the XML text
     */
    public static String toString(Node node, int indent) {
        try {
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            if (indent > 0) {
                node = node.cloneNode(true);
                NodeList blanks = (NodeList)query(node, ".//text()[normalize-space()=''][../*]", XPathConstants.NODESET);
                for (int i = 0; i < blanks.getLength(); i++) {
                    blanks.item(i).getParentNode().removeChild(blanks.item(i));
                }
                transformer.setOutputProperty(OutputKeys.INDENT, "yes");
                transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", String.valueOf(indent));
            }
            StringWriter writer = new StringWriter();
            transformer.transform(new DOMSource(node), new StreamResult(writer));
            return writer.toString();
        } catch (TransformerException e) {
            throw new IllegalStateException("Unable to write the XML.", e);
        }
    }
}
