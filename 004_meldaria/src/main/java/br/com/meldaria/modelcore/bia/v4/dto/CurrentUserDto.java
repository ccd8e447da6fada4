package br.com.meldaria.modelcore.bia.v4.dto;

import java.math.BigDecimal;

/**
 * Usuário logado, como a BIA o recebe: código, nome completo, e-mail, nome de usuário, parceiro
 * (código e nome), se o parceiro tem a BIA licenciada e a versão do servidor.
 */
public class CurrentUserDto {
	private BigDecimal id;
	private String name;
	private String email;
	private String username;
	private BigDecimal partnerId;
	private String partnerName;
	private boolean partnerLicensed;
	private String serverVersion;

	public void setId(BigDecimal id) {
		this.id = id;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public void setPartnerId(BigDecimal partnerId) {
		this.partnerId = partnerId;
	}

	public void setPartnerName(String partnerName) {
		this.partnerName = partnerName;
	}

	public void setPartnerLicensed(boolean partnerLicensed) {
		this.partnerLicensed = partnerLicensed;
	}

	public void setServerVersion(String serverVersion) {
		this.serverVersion = serverVersion;
	}
}
