/*
 * Parses XML strings or files into DOM documents with external entities turned off, and pulls the
 * text of attribute value elements out of command reply XML. Both parse helpers print the failure
 * and return null. The getAttributeValue methods call the string parser outside their try but use
 * the document inside it, so a parse failure ends as a caught exception and a null result.
 */
package com.zebra.jpos.service.scale;

import java.io.File;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class XmlProcessor
{
    //PRIVATE MEMBERS //
    private static  final String XML_TAG_ATTRIBUTE = "attribute";
    /**
     * Child element names read under each attribute element.
     */
    private static  final String XML_TAG_ATTRIBUTE_VALUE = "value";
    private static  final String XML_TAG_ATTRIBUTE_ID = "id";
    private static  final int VALUE_ZERO = 0;
    
    
    //METHODS
    public static Document parseStringToXmlDocument(String xmlString)
    {
        Document document = null;
        
        try {
                DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
                documentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                documentBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                DocumentBuilder       documentBuilder = documentBuilderFactory.newDocumentBuilder();
                
                document = documentBuilder.parse(new InputSource(new StringReader(xmlString)));
            
        } catch (Exception e) {
            System.out.println("Failed to parse the XML String into Document object");
            e.printStackTrace();
        }
        
        return document;
    }
    
    /**
     * Uses the same parser settings as the string variant; a missing or unreadable file prints a
     * message and yields null.
     */
    public static Document parseXmlFileToXmlDocument(String xmlFileName)
    {
        Document document = null;
        
        try {
                DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
                documentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                documentBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                DocumentBuilder       documentBuilder = documentBuilderFactory.newDocumentBuilder();
                
                document = documentBuilder.parse(new File(xmlFileName));
            
        } catch (Exception e) {
            System.out.println("Failed to parse the XML file into Document object");
            e.printStackTrace();
        }
        
        return document;
    }

    /**
     * Reads only the first attribute element and returns the text of its first value descendant.
     * Empty input returns null, but null input throws NullPointerException because the check sits
     * outside the try. A value element with no text also yields null, through the caught
     * exception.
     */
    public String getAttributeValue(final String xmlText)
    {
        String attributeValue = null;
        
        if (xmlText.isEmpty()) return attributeValue;
        
        Document document = parseStringToXmlDocument(xmlText);
        
        try {
                Node node = document.getElementsByTagName(XML_TAG_ATTRIBUTE).item(0);
                
                if ((null != node) && (Node.ELEMENT_NODE == node.getNodeType())) {                            
                    attributeValue = ((Element) node).getElementsByTagName(XML_TAG_ATTRIBUTE_VALUE).item(0).getFirstChild().getNodeValue();
                }
            
        } catch (Exception e) {
                System.out.println("Failed to process OUT XML for GetAttribute value command");
                e.printStackTrace();
        }
        
        return attributeValue;
        
    }

    /**
     * Scans attribute elements in document order and returns the value text of the first whose id
     * child parses to attributeId; an attribute with id 5 and value 1 2, looked up with
     * attributeId 5, returns 1 2. An attribute without a numeric id throws inside the loop and
     * ends the scan with null, even when a later attribute would match.
     */
    public static String getAttributeValue(final String xmlText, final int attributeId)
    {
        int id = 0;
        String attributeValue = null;
        
        if (xmlText.isEmpty()) return attributeValue;
        
        Document document = parseStringToXmlDocument(xmlText);
        
        try {                
                NodeList nodeList = document.getElementsByTagName(XML_TAG_ATTRIBUTE);
                for (int index = 0; index < nodeList.getLength(); ++index) {
                    Node node = nodeList.item(index);
                    if (node.getNodeType() == Node.ELEMENT_NODE) {
                        Element eElement = (Element) node;
                        id  = Integer.parseInt(eElement.getElementsByTagName(XML_TAG_ATTRIBUTE_ID).item(0).getFirstChild().getNodeValue());
                        if (attributeId == id) {
                            attributeValue = eElement.getElementsByTagName(XML_TAG_ATTRIBUTE_VALUE).item(0).getFirstChild().getNodeValue();
                            break;
                        }
                    }
                }
            
        } catch (Exception e) {
            System.out.println("Exception occured in getAttributeValue");            
            e.printStackTrace();
        }
        
        return attributeValue;
    }
}
