package br.com.meldaria.modelcore.bia.v4.dto;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * Gadget (TSIGDG), como a BIA o recebe: número, título, descrição, níveis e a configuração (em
 * JSON).
 */
public class GadgetDto {
	private BigDecimal id;
	private String title;
	private String description;
	private List<GadgetLevelDto> levels = new ArrayList<GadgetLevelDto>();
	private String source;

	public void setId(BigDecimal id) {
		this.id = id;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setSource(String source) {
		this.source = source;
	}

	public void addLevels(List<GadgetLevelDto> levels) {
		this.levels.addAll(levels);
	}
}
