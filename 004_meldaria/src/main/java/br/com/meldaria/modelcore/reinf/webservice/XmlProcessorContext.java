/*
 * Signs XML elements with one signer per CNPJ and parses XML bytes back into elements. The public
 * `assinar` overloads serialize the element to UTF-8 bytes, pick the signer from a static cache
 * (creating it on first use), let it write into an in-memory stream, and return those bytes.
 * `toElement` turns bytes into a root element, with external entities and DTD loading switched
 * off.
 */
package br.com.meldaria.modelcore.reinf.webservice;

import br.com.meldaria.nfe.AssinadorNFe;

import com.meldaria.util.XMLUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

public class XmlProcessorContext {

    /**
     * Static cache shared by all instances: at most one signer is created per CNPJ key, and it is
     * then reused for every later call with that key.
     */
    public static Map<String, AssinadorReinf> assinadorPorCnpj = new HashMap<>();

    public byte[] assinar(String cnpj, Element elem) throws Exception {
        // The schema id comes from the element held by `DynamicEventBuilder`, not from `elem`, so
        // that builder must already hold the event being signed.
        String xsdId = DynamicEventBuilder.getElement().getName();
        // A `Reinf` root is a wrapper, so its first child's name is used instead; for example,
        // `<Reinf><evtX/></Reinf>` yields `evtX`.
        if (xsdId.equals("Reinf")) {
            xsdId = ((Element) DynamicEventBuilder.getElement().getChildren().get(0)).getName();
        }

        return assinar(cnpj, elem, xsdId);
    }

    public byte[] assinar(String cnpj, Element elem, String xsdId) throws Exception {
        String stringfyXml = XMLUtils.elementToString(elem);
        InputStream input = new ByteArrayInputStream(stringfyXml.getBytes("UTF-8"));
        ByteArrayOutputStream output = new ByteArrayOutputStream();

        byte[] xmlSign = assinar(cnpj, xsdId, input, output);

        IOUtils.closeQuietly(input);
        IOUtils.closeQuietly(output);

        return xmlSign;
    }

    private byte[] assinar(String cnpj, String xsdId, InputStream inputStream, ByteArrayOutputStream outputStream) throws Exception {
        // Lazy get-or-create.
        AssinadorReinf assinadorReinf = assinadorPorCnpj.get(cnpj);
        if (assinadorReinf == null) {
            assinadorReinf = new AssinadorReinf(cnpj);
            assinadorPorCnpj.put(cnpj, assinadorReinf);
        }
        assinadorReinf.assinar(xsdId, inputStream, outputStream);
        // The result is whatever the signer wrote to the stream.
        return outputStream.toByteArray();
    }

    public static AssinadorNFe getAssinador(String cnpj) throws Exception {
        return AssinadorNFe.getInstance(cnpj);
    }

    public Element toElement(byte[] bXml) throws Exception {
        SAXBuilder saxBuilder = new SAXBuilder();
        // Do not resolve external entities or DTDs
        saxBuilder.setFeature("http://xml.org/sax/features/external-general-entities", false);
        saxBuilder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        saxBuilder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);

        // The whole document is parsed, but only its root element is returned.
        Document doc = saxBuilder.build(new ByteArrayInputStream(bXml));

        return doc.getRootElement();
    }

}
