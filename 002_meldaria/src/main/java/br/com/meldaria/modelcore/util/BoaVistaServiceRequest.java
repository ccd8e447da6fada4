/*
 * Carries the input of one Boa Vista query: the CNPJ, an optional cheque, a user code and two
 * flags. It is Serializable. When a cheque is set, BoaVistaServiceLoader sends the cheque block
 * and limits the query to the folhaCheque option.
 */
package br.com.meldaria.modelcore.util;

import java.io.Serializable;
import java.math.BigDecimal;

public class BoaVistaServiceRequest implements Serializable {

	private static final long serialVersionUID = 870962190404506349L;

	private String cnpj;

	private BoaVistaCheque boaVistaCheque;

	private BigDecimal codUsu;

	private boolean descartaCache;

	private boolean atualizacaoAutomatica;

	public String getCnpj() {
		return cnpj;
	}

	public void setCnpj(String cnpj) {
		this.cnpj = cnpj;
	}

	public BoaVistaCheque getBoaVistaCheque() {
		return boaVistaCheque;
	}

	public void setBoaVistaCheque(BoaVistaCheque boaVistaCheque) {
		this.boaVistaCheque = boaVistaCheque;
	}

	public BigDecimal getCodUsu() {
		return codUsu;
	}

	public void setCodUsu(BigDecimal codUsu) {
		this.codUsu = codUsu;
	}

	public boolean isDescartaCache() {
		return descartaCache;
	}

	public void setDescartaCache(boolean descartaCache) {
		this.descartaCache = descartaCache;
	}

	public boolean isAtualizacaoAutomatica() {
		return atualizacaoAutomatica;
	}

	public void setAtualizacaoAutomatica(boolean atualizacaoAutomatica) {
		this.atualizacaoAutomatica = atualizacaoAutomatica;
	}
	
	/**
	 * Cuts the CMC7 text at fixed positions into fields of 8, 9 and 11 characters: indexes 0–7,
	 * 9–17 and 19–29, skipping the characters at 8 and 18. Text shorter than 30 characters throws.
	 * Both amounts receive vlrCheque, and any cheque already set is replaced.
	 */
	public void setBoaVistaCheque(String cmc7, BigDecimal vlrCheque) {
		BoaVistaCheque boaVistaCheque = new BoaVistaCheque();
		boaVistaCheque.setCmc7Campo1(cmc7.substring(0, 8));
		boaVistaCheque.setCmc7Campo2(cmc7.substring(9, 18));
		boaVistaCheque.setCmc7Campo3(cmc7.substring(19, 30));
		boaVistaCheque.setCmc7TotalCheque(vlrCheque);
		boaVistaCheque.setCmc7Valor(vlrCheque);
		setBoaVistaCheque(boaVistaCheque);
	}
	

}
