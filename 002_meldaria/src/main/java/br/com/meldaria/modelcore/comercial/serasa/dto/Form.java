package br.com.meldaria.modelcore.comercial.serasa.dto;

import java.util.ArrayList;

/**
 * Layout tagged "FORM": labelled values in the order of the data dictionary.
 */
public class Form extends Layout {
	public ArrayList<Field> fields;

	public Form() {
		this.type = "FORM";
		this.fields = new ArrayList<>();
	}
}
