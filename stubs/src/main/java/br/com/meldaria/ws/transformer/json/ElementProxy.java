// Replacement for br.com.meldaria.ws.transformer.json.ElementProxy (outside platform code), written from its callers.
package br.com.meldaria.ws.transformer.json;

import java.util.ArrayList;
import java.util.List;

import org.jdom.Element;

import com.google.gson.JsonObject;

/** An XML element built from a JSON object, with the mapping of {@link Json2XMLParser}. */
public class ElementProxy extends Element {

    private static final long serialVersionUID = 1L;

    public ElementProxy(String name, JsonObject json) {
        super(name);
        Json2XMLParser.fill(this, json);
    }

    /** The child elements, as a list of its own (its callers take it as an ArrayList). */
    @Override
    public List getChildren() {
        return new ArrayList(super.getChildren());
    }
}
