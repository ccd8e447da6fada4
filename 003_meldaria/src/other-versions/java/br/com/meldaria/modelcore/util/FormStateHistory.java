/*
 * Saves and restores one user's form field values as an XML document through
 * UserConfigXMLDocumentBuilder. The storage key is derived from the form id in the constructor.
 * getState turns stored field elements back into an id-to-text map, and saveSate writes the map's
 * non-null entries or clears storage when none remain.
 */
package br.com.meldaria.modelcore.util;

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

public class FormStateHistory implements Serializable
{
	private BigDecimal codUsuario;
	private String formId;

	public FormStateHistory(BigDecimal codUsuario, String formId)
	{
		this.codUsuario = codUsuario;
		// Blank ids become null here and are rejected. The 15-character limit matches the padding
		// width, so the key segment has a fixed length.
		formId = StringUtils.getEmptyAsNull(formId);
		if (formId == null) throw new IllegalArgumentException("Identificador de formulário deve ser informado.");
		if (formId.length() > 15) throw new IllegalArgumentException("Identificador de formulário muito longo (max. 15): " + formId);
		this.formId = "FS" + StringUtils.padr(formId, 15, 'X') + ":";
	}
	
	public Map getState() throws Exception
	{
		Map result = new HashMap();
		Document xmlDoc = UserConfigXMLDocumentBuilder.buildDocument(formId,codUsuario);
		// With nothing stored, an empty map is returned instead of null. A repeated field id keeps
		// its last value.
		if ( xmlDoc != null ) {
			Element root = xmlDoc.getRootElement();
			List fields = root.getChildren("field");
			for (Iterator ite = fields.iterator(); ite.hasNext();)
			{
				Element field = (Element)ite.next();
				result.put(field.getAttributeValue("id"),field.getText());
			}
			return result;
		} else {
			return result;
		}
	}
	
	public void saveSate(Map state) throws Exception
	{
		Document xmlDoc = new Document();
		Element root = new Element("formSate");
		xmlDoc.setRootElement(root);
		for (Iterator ite = state.entrySet().iterator(); ite.hasNext();)
		{
			Map.Entry entry = (Map.Entry)ite.next();
			// Null values are dropped, so after a reload such keys are absent rather than mapped
			// to null.
			if (entry.getValue() != null) {
				Element item = new Element("field");
				item.setAttribute("id", entry.getKey().toString());
				// Values are written as CDATA and read back as plain text, so the string form is
				// kept.
				CDATA cdata = new CDATA(entry.getValue().toString());
				item.addContent(cdata);
				root.addContent(item);
			}
		}
		// A map with no non-null values removes the stored document instead of saving an empty
		// root.
		if (root.getContentSize() > 0) {
			UserConfigXMLDocumentBuilder.saveDocument(xmlDoc,formId,codUsuario);
		} else {
			UserConfigXMLDocumentBuilder.clearFromStorage(formId, codUsuario);
		}
	}
}
