package br.com.meldaria.modelcore.bia.v4.dto;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * Painel (TSIDSB), como a BIA o recebe: número, recurso (tela), título, descrição, total de
 * acessos, o aviso de tela bloqueada (quando o acesso ao recurso está bloqueado) e os seus
 * gadgets.
 */
public class DashboardDto {
	private BigDecimal id;
	private String resourceId;
	private String title;
	private String description;
	private int totalAccesses;
	private String infoTelaBloqueada;
	private List<GadgetDto> gadgets = new ArrayList<GadgetDto>();

	public void setId(BigDecimal id) {
		this.id = id;
	}

	public String getResourceId() {
		return resourceId;
	}

	public void setResourceId(String resourceId) {
		this.resourceId = resourceId;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setTotalAccesses(int totalAccesses) {
		this.totalAccesses = totalAccesses;
	}

	public void setInfoTelaBloqueada(String infoTelaBloqueada) {
		this.infoTelaBloqueada = infoTelaBloqueada;
	}

	public void addGadgets(List<GadgetDto> gadgets) {
		this.gadgets.addAll(gadgets);
	}
}
