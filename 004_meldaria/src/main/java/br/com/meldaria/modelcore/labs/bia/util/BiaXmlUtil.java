/*
 * Holds a DOM document with a current element and answers lookups relative to that element. A
 * constructor either parses a string or imports a given element into a new document. After that,
 * set moves the current element. Every query searches below whatever set last selected, in
 * document order, and never matches the current element itself.
 */
package br.com.meldaria.modelcore.labs.bia.util;

import com.meldaria.util.SecureXmlParserFactory;

import java.io.StringReader;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class BiaXmlUtil {

	private Document xmlDoc;
	private Element elem;
	
	/**
	 * If parsing throws, the exception is discarded and both fields stay null, so any later query
	 * throws NullPointerException.
	 */
	public BiaXmlUtil(String xml) {
		try {
			xmlDoc = loadXMLFromString(xml);
			elem = xmlDoc.getDocumentElement();
		} catch (Exception e) {
		}
	}
	
	public BiaXmlUtil(Element element) {
		try {
			// The current element stays the caller's original node while xmlDoc holds a deep copy.
			// A later set(null) therefore moves to the copy's root, not back to this node.
			this.elem = element;
			DocumentBuilderFactory factory = SecureXmlParserFactory.newDocumentBuilderFactory();
			factory.setNamespaceAware(true);
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document newDocument = builder.newDocument();
			Node importedNode = newDocument.importNode(element, true);
			newDocument.appendChild(importedNode);
			xmlDoc = newDocument;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private Document loadXMLFromString(String xml) throws Exception {
	    DocumentBuilderFactory factory = SecureXmlParserFactory.newDocumentBuilderFactory();
	    DocumentBuilder builder = factory.newDocumentBuilder();
	    InputSource is = new InputSource(new StringReader(xml));
	    return builder.parse(is);
	}
	
	public void set(Element elem) {
		if(elem == null) {
			this.elem = xmlDoc.getDocumentElement();
		} else {
			this.elem = elem;
		}
	}

	public ArrayList<String> getAttributeList(String attribute) {
		return getAttributeList(attribute, null);
	}
	
	/**
	 * Adds one entry per matching descendant. DOM getAttribute returns an empty string when the
	 * attribute is absent, so elements without it still add an entry.
	 */
	public ArrayList<String> getAttributeList(String attribute, String tagName) {
		
		ArrayList<String> childs = new ArrayList<String>();
		
		NodeList elemNode;
		
		if(tagName == null) {
			elemNode = elem.getElementsByTagName("*");
		} else {
			elemNode = elem.getElementsByTagName(tagName);
		}
		
		// This local shadows the field, so in the loop elem means the matched descendant.
		Element elem;
		try {
			for(int i = 0; i < elemNode.getLength(); i++) {
				elem = (Element) elemNode.item(i);
				childs.add(elem.getAttribute(attribute));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return childs;
	}

	public NodeList getChilds() {
		return getChilds(null);
	}
	
	public NodeList getChilds(String tagName) {
		
		NodeList elemNode;
		
		if(tagName == null) {
			elemNode = elem.getElementsByTagName("*");
		} else {
			elemNode = elem.getElementsByTagName(tagName);
		}
		
		return elemNode;
	}
	
	public Element getElement() {
		return elem;
	}

	public Element getElement(String attribute, String value) {
		return getElement(attribute, value, null);
	}
	
	public Element getElement(String attribute, String value, String tagName) {
	
		NodeList elemNode;
		
		if(tagName == null) {
			elemNode = elem.getElementsByTagName("*");
		} else {
			elemNode = elem.getElementsByTagName(tagName);
		}
		
		Element elem;
		try {
			for(int i = 0; i < elemNode.getLength(); i++) {
				elem = (Element) elemNode.item(i);
				// Elements without the attribute read as an empty string, so a value of "" matches
				// them. When at least one element is scanned, a null value throws
				// NullPointerException inside the try, which is printed before null is returned.
				if(value.equals(elem.getAttribute(attribute))) {
					return elem;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return null;
	}
	
	/**
	 * Returns only a direct child. The parent check skips deeper matches, so the first child with
	 * that tag in document order is returned, or null if there is none.
	 */
	public Element getElement(String tagName) {
		
		Element elem;
		try {
			NodeList elemNode = this.elem.getElementsByTagName(tagName);
			for(int i = 0; i < elemNode.getLength(); i++) {
				elem = (Element) elemNode.item(i);
				if(this.elem.isSameNode(elem.getParentNode())) {
					return elem;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return null;
	}
}
