package br.com.meldaria.modelcore.labs.bia.engines.dashboard.model;

/**
 * Uma coluna da consulta de um componente: o nome do campo (valor), o r&oacute;tulo, o tipo (C moeda,
 * F decimal, I inteiro, D data, T data e hora, ...), a m&aacute;scara e, para campo calculado, a
 * f&oacute;rmula.
 */
public class Column {

	private String	value;
	private String	label;
	private String	type;
	private String	mask;
	private String	formula;

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getMask() {
		return mask;
	}

	public void setMask(String mask) {
		this.mask = mask;
	}

	public String getFormula() {
		return formula;
	}

	public void setFormula(String formula) {
		this.formula = formula;
	}
}
