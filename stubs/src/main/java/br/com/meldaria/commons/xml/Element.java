// Replacement for br.com.meldaria.commons.xml.Element (outside platform code), written from its callers.
package br.com.meldaria.commons.xml;

/** A JDOM element that also takes boolean attribute values. */
public class Element extends org.jdom.Element {

    private static final long serialVersionUID = 1L;

    public Element(String name) {
        super(name);
    }

    public org.jdom.Element setAttribute(String name, boolean value) {
        return setAttribute(name, String.valueOf(value));
    }
}
