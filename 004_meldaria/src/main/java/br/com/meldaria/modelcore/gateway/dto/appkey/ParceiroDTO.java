package br.com.meldaria.modelcore.gateway.dto.appkey;

import java.math.BigDecimal;

/**
 * Parceiro dono de uma aplicação: código, razão social e se está ativo.
 */
public class ParceiroDTO {
	private BigDecimal codPartner;
	private String name;
	private String active;

	public void setCodPartner(BigDecimal codPartner) {
		this.codPartner = codPartner;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setActive(String active) {
		this.active = active;
	}
}
