package br.com.meldaria.modelcore.comercial.serasa.dto;

import java.util.ArrayList;

/**
 * Layout tagged "GROUPEDFORM": a form whose fields are shown by group.
 */
public class GroupedForm extends Layout {
	public ArrayList<Group> groups;

	public GroupedForm() {
		this.type = "GROUPEDFORM";
		this.groups = new ArrayList<>();
	}
}
