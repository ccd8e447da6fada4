// Replacement for br.com.meldaria.soapsigner.util.SOAPSignerUtils (outside platform code), written from its callers.
package br.com.meldaria.soapsigner.util;

import java.io.ByteArrayOutputStream;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Node;

public final class SOAPSignerUtils {

    private SOAPSignerUtils() {
    }

    /** The XML of a DOM node (such as a SOAP part), as UTF-8 bytes. */
    public static ByteArrayOutputStream documentToByteArrayOS(Node document) throws TransformerException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        transformer.setOutputProperty("encoding", "UTF-8");
        transformer.transform(new DOMSource(document), new StreamResult(out));
        return out;
    }
}
