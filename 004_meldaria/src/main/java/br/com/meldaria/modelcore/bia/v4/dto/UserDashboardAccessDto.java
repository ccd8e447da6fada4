/*
 * Carries one user's dashboard access for the client: BiaHelper.listDashboardsAccesss fills it
 * with the user and partner ids, the accessible dashboard resource ids, the authorized access
 * items and any screen-lock messages.
 */
package br.com.meldaria.modelcore.bia.v4.dto;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

public class UserDashboardAccessDto {
	private BigDecimal id;
  private BigDecimal partnerId;
	/**
	 * Keys are authorized item keys of the online-manager resource; every value is the same JSON
	 * conversion of that resource's saved configuration.
	 */
	private Map<String, String> accessGol;
	private List<String> accessDashboards;
	/**
	 * Left null unless the synchronize flag was set when listing.
	 */
	private List<DashboardDto> partnerDashboards;
	private String infoTelaBloqueadaGol;
	
  public String getInfoTelaBloqueadaGol() {
		return infoTelaBloqueadaGol;
	}
	public void setInfoTelaBloqueadaGol(String infoTelaBloqueadaGol) {
		this.infoTelaBloqueadaGol = infoTelaBloqueadaGol;
	}
	public BigDecimal getId() {
		return id;
	}
	public void setId(BigDecimal id) {
		this.id = id;
	}
  public BigDecimal getPartnerId() {
    return partnerId;
  }
  public void setPartnerId(BigDecimal partnerId) {
    this.partnerId = partnerId;
  }
	public Map<String, String> getAccessGol() {
		return accessGol;
	}
	public void setAccessGol(Map<String, String> accessGol) {
		this.accessGol = accessGol;
	}
	public List<String> getAccessDashboards() {
		return accessDashboards;
	}
	public void setAccessDashboards(List<String> accessDashboards) {
		this.accessDashboards = accessDashboards;
	}
	public List<DashboardDto> getPartnerDashboards() {
		return partnerDashboards;
	}
	public void setPartnerDashboards(List<DashboardDto> partnerDashboards) {
		this.partnerDashboards = partnerDashboards;
	}
}
