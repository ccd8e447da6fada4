package br.com.meldaria.modelcore.comercial.serasa.dto;

import java.util.ArrayList;

/**
 * The fields of a form that share a group name (UIGroupName of the data dictionary).
 */
public class Group {
	public String name;
	public ArrayList<Field> fields;

	public Group(String name) {
		this.name = name;
		this.fields = new ArrayList<>();
	}
}
