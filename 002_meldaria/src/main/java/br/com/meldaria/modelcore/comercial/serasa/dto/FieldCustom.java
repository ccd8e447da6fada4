package br.com.meldaria.modelcore.comercial.serasa.dto;

/**
 * The label of a field of a CUSTOM block (Custom); its value is kept beside it in Custom.
 */
public class FieldCustom {
	public String label;

	public FieldCustom(String label) {
		this.label = label;
	}

	public String getLabel() {
		return label;
	}
}
