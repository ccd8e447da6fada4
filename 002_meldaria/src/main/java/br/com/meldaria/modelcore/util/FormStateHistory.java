/*
 * Stores and restores a user's form field values as an XML document of field elements through
 * UserConfigXMLDocumentBuilder. The constructor checks the form id and turns it into a storage
 * key. getState reads the stored fields back into a map, and saveSate writes a map or clears the
 * stored entry.
 */
package br.com.meldaria.modelcore.util;

import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.StringUtils;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jdom.CDATA;
import org.jdom.Document;
import org.jdom.Element;

/**
 *
 * Indique o ID de um formulário ou tela e os estados dos
 * componentes serão gravados e/ou restaurados.
 *
 */
public class FormStateHistory implements Serializable {

    /**
     * Usuário que acessou a tela ou formulário.
     */
    private BigDecimal codUsuario;
    /**
     * Indicador do formulário ou tela.
     *
     */
    private String formId;

    /**
     * Rejects a null or empty id with CORE_E04032 and one longer than 15 characters with
     * CORE_E04033. It builds the key by prefixing "FS", padding the id to 15 with 'X' and adding
     * ':'.
     */
    public FormStateHistory(BigDecimal codUsuario, String formId) {

        this.codUsuario = codUsuario;
        // Reassigns the parameter, not the field; the field is set only once the checks pass.
        formId = StringUtils.getEmptyAsNull(formId);

        if (formId == null)
            throw SKError.registry(TSLevel.ERROR, "CORE_E04032", new IllegalArgumentException("Identificador de formulário deve ser informado."));

        if (formId.length() > 15)
            throw SKError.registry(TSLevel.ERROR, "CORE_E04033", new IllegalArgumentException("Identificador de formulário muito longo (max. 15): " + formId));

        this.formId = "FS" + StringUtils.padr(formId, 15, 'X') + ":";

    }

    @SuppressWarnings("unchecked")
    public Map getState() throws Exception {
        Map result = new HashMap();

        Document xmlDoc = UserConfigXMLDocumentBuilder.buildDocument(formId, codUsuario);
        if (xmlDoc != null) {
            Element root = xmlDoc.getRootElement();
            List fields = root.getChildren("field");
            Iterator ite = fields.iterator();
            while (ite.hasNext()) {
                Element field = (Element) ite.next();
                result.put(field.getAttributeValue("id"), field.getText());
            }
        }
        return result;
    }

    /**
     * Entries with null values are skipped and keys are stored through toString. If no field
     * remains, the stored entry is cleared instead of saving an empty root.
     */
    public void saveSate(Map m) throws Exception {
        Document xmlDoc = new Document();
        Element root = new Element("formSate");
        xmlDoc.setRootElement(root);

        Iterator ite = m.entrySet().iterator();
        while (ite.hasNext()) {
            Map.Entry entry = (Map.Entry) ite.next();
            if (entry.getValue() != null) {
                Element item = new Element("field");
                item.setAttribute("id", entry.getKey().toString());
                CDATA cdata = new CDATA(entry.getValue().toString());
                item.addContent(cdata);
                root.addContent(item);
            }
        }
        if (root.getContentSize() > 0) {
            UserConfigXMLDocumentBuilder.saveDocument(xmlDoc, formId, codUsuario);
        } else {
            UserConfigXMLDocumentBuilder.clearFromStorage(formId, codUsuario);
        }
    }
}
