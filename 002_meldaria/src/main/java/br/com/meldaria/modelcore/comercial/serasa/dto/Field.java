package br.com.meldaria.modelcore.comercial.serasa.dto;

/**
 * A labelled value of a Serasa result form, with the columns it spans, its order and its group.
 */
public class Field {
	public String label;
	public String value;
	public Integer columns;
	public int order;
	public String group;

	public Field(String label, String value, Integer columns, int order, String group) {
		this.label = label;
		this.value = value;
		this.columns = columns;
		this.order = order;
		this.group = group;
	}

	public int getOrder() {
		return order;
	}

	public String getGroup() {
		return group;
	}
}
