package br.com.meldaria.modelcore.gateway.dto.appkey;

/**
 * Aplicação (appkey) enviada ao console: chave, nome, se está ativa, parceiro e segmento.
 */
public class ApplicantionDTO {
	private String appkey;
	private String name;
	private String active;
	private ParceiroDTO partner;
	private SegmentDTO segment;

	public String getAppkey() {
		return appkey;
	}

	public void setAppkey(String appkey) {
		this.appkey = appkey;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setActive(String active) {
		this.active = active;
	}

	public void setPartner(ParceiroDTO partner) {
		this.partner = partner;
	}

	public void setSegment(SegmentDTO segment) {
		this.segment = segment;
	}
}
