// Replacement for com.meldaria.util.xml.EscapedCharsElement: a JDOM element whose text drops characters XML forbids.
package com.meldaria.util.xml;

import org.jdom.Element;

import com.meldaria.util.XMLUtils;

public class EscapedCharsElement extends Element {

	private static final long serialVersionUID = 1L;

	public EscapedCharsElement(String name) {
		super(name);
	}

	@Override
	public Element addContent(String text) {
		return super.addContent(XMLUtils.escapeInvalidXMLChars(text));
	}

	@Override
	public Element setText(String text) {
		return super.setText(XMLUtils.escapeInvalidXMLChars(text));
	}
}
