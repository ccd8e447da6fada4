package br.com.meldaria.modelcore.reinf.webservice;

import java.text.Normalizer;
import java.util.List;

import org.jdom.Attribute;
import org.jdom.Element;
import org.jdom.Text;

/**
 * Normalizes the characters of a generated EFD-Reinf XML in place: every text and attribute value
 * of the element and of all its descendants is put in Unicode composed form (NFC), so that a letter
 * and its accent written as two code points become the single code point the schema expects.
 */
public class XMLCharacterNormalizer {

	public static void normalize(Element elem) {
		if (elem == null) {
			return;
		}
		for (Object attr : (List<?>) elem.getAttributes()) {
			Attribute attribute = (Attribute) attr;
			attribute.setValue(normalize(attribute.getValue()));
		}
		for (Object content : (List<?>) elem.getContent()) {
			if (content instanceof Element) {
				normalize((Element) content);
			} else if (content instanceof Text) {
				Text text = (Text) content;
				text.setText(normalize(text.getText()));
			}
		}
	}

	private static String normalize(String value) {
		return value == null ? null : Normalizer.normalize(value, Normalizer.Form.NFC);
	}

}
