package br.com.meldaria.modelcore.homologacao.model;

import br.com.meldaria.modelcore.homologacao.InspetorModel;

import java.util.List;

/**
 * Result of running one routine (rotinaId) against one base. It does not override getSize, so it
 * keeps the value InspetorModel provides.
 */
public class RotinasInspetorResponse extends InspetorModel {
	private Base base;
	private Long rotinaId;
	/**
	 * Kept apart from rotinaId, so several responses can share one rotina and differ only in
	 * sequencia.
	 */
	private Integer sequencia;
	private List<Metadados> responseMeta;
	private List<ResponseItens> responseItens;

	/**
	 * @return the base
	 */
	public Base getBase() {
		return base;
	}

	/**
	 * @param base
	 *            the base to set
	 */
	public void setBase(Base base) {
		this.base = base;
	}

	/**
	 * @return the rotinaId
	 */
	public Long getRotinaId() {
		return rotinaId;
	}

	/**
	 * @param rotinaId
	 *            the rotinaId to set
	 */
	public void setRotinaId(Long rotinaId) {
		this.rotinaId = rotinaId;
	}

	public Integer getSequencia() {
		return sequencia;
	}

	public void setSequencia(Integer sequencia) {
		this.sequencia = sequencia;
	}

	/**
	 * @return the responseMeta
	 */
	public List<Metadados> getResponseMeta() {
		return responseMeta;
	}

	/**
	 * @param responseMeta
	 *            the responseMeta to set
	 */
	public void setResponseMeta(List<Metadados> responseMeta) {
		this.responseMeta = responseMeta;
	}

	/**
	 * @return the responseItens
	 */
	public List<ResponseItens> getResponseItens() {
		return responseItens;
	}

	/**
	 * @param responseItens
	 *            the responseItens to set
	 */
	public void setResponseItens(List<ResponseItens> responseItens) {
		this.responseItens = responseItens;
	}

	/**
	 * Includes both lists, so the output grows with every Metadados and ResponseItens element and
	 * depends on their own toString.
	 */
	@Override
	public String toString() {
		return "RotinasInspetorResponse [base=" + base + ", rotinaId="
				+ rotinaId + ", sequencia=" + sequencia + ", responseMeta="
				+ responseMeta + ", responseItens=" + responseItens + "]";
	}

}
