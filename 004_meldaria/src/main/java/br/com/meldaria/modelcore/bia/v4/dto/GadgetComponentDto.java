package br.com.meldaria.modelcore.bia.v4.dto;

/**
 * Componente de um nível de gadget: id, título e tipo.
 */
public class GadgetComponentDto {
	private String id;
	private String title;
	private GadgetComponentType type;

	public void setId(String id) {
		this.id = id;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setType(GadgetComponentType type) {
		this.type = type;
	}
}
