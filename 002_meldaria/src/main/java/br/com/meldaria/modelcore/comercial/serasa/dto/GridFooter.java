/*
 * Grid footer keyed by field name, with descriptors in one map and value strings in the other.
 * Both are LinkedHashMaps, so iteration follows insertion order.
 */
package br.com.meldaria.modelcore.comercial.serasa.dto;

import java.util.LinkedHashMap;
import java.util.Map;

public class GridFooter {
	private Map<String, GridFooterField> fields;
	private Map<String, String> values;

	public GridFooter() {
		fields = new LinkedHashMap<>();
		values = new LinkedHashMap<>();
	}

	public Map<String, GridFooterField> getFields() {
		return fields;
	}

	public void setFields(Map<String, GridFooterField> fields) {
		this.fields = fields;
	}

	public Map<String, String> getValues() {
		return values;
	}

	public void setValues(Map<String, String> values) {
		this.values = values;
	}

}
