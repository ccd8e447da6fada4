/*
 * Pairs a local field name with a target field name of a reference, plus a mandatory flag, all
 * fixed at construction and never changed. getLiteralLocalValue always returns null, so this link
 * never supplies a literal value.
 */
package br.com.meldaria.modelcore.dwfdata;

import br.com.meldaria.jape.metadata.ReferenceLink;

public class DynamicReferenceLink implements ReferenceLink {
	private String localField;
	private String targetField;
	private boolean mandatory;
	public DynamicReferenceLink(String localField, String targetField, boolean mandatory) {
		this.localField = localField;
		this.targetField = targetField;
		this.mandatory = mandatory;
	}

	public Object getLiteralLocalValue() {
		return null;
	}

	public String getLocalField() {
		return localField;
	}

	public String getTargetField() {
		return targetField;
	}

	public boolean isMandatory() {
		return mandatory;
	}

}
