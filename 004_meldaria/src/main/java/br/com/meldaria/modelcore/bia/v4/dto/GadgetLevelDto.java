/*
 * Holds one gadget level. The component list starts empty and grows only through addComponent, one
 * entry at a time.
 */
package br.com.meldaria.modelcore.bia.v4.dto;

import java.util.ArrayList;
import java.util.List;

/**
 * Nível de um gadget: id, descrição e componentes.
 */
public class GadgetLevelDto {
	private String id;
	private String description;
	private List<GadgetComponentDto> components = new ArrayList<GadgetComponentDto>();

	public void setId(String id) {
		this.id = id;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * Appends the component in call order, with no check for null or duplicates.
	 */
	public void addComponent(GadgetComponentDto component) {
		this.components.add(component);
	}
}
