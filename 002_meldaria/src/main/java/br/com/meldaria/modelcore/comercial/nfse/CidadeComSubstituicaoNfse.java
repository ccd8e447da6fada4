/*
 * Carries a city's NFS-e substitution settings, keyed by fiscal municipality code. The settings
 * are whether substitution is allowed, the maximum period for it, and how many substitutions may
 * be made.
 */
package br.com.meldaria.modelcore.comercial.nfse;

import br.com.meldaria.jape.vo.DynamicVO;

import java.math.BigDecimal;

public class CidadeComSubstituicaoNfse {


	private BigDecimal codigoMunicipioFiscal;
	private int prazoMaximoParaSubstituicao;
	private int quantidadeMaximaDeSubstituicoes;
	/**
	 * indica se o município possui substituição da NFSE.
	 */
	private boolean substituicaoNfse;


	/**
	 * Only code in this package can build one from a city record. It copies the CODMUNFIS,
	 * QTDDIASSUB, QTDSUB and TEMSUBSTITNFSE columns once, and later changes go through the
	 * setters.
	 */
	CidadeComSubstituicaoNfse(DynamicVO cidadeVO) {
		this.codigoMunicipioFiscal = cidadeVO.asBigDecimal("CODMUNFIS");
		this.prazoMaximoParaSubstituicao = cidadeVO.asInt("QTDDIASSUB");
		this.quantidadeMaximaDeSubstituicoes = cidadeVO.asInt("QTDSUB");
		this.substituicaoNfse = cidadeVO.asBoolean("TEMSUBSTITNFSE");
	}


	public BigDecimal getCodigoMunicipioFiscal() {
		return codigoMunicipioFiscal;
	}

	public int getPrazoMaximoParaSubstituicao() {
		return prazoMaximoParaSubstituicao;
	}
	
	public int getQuantidadeMaximaDeSubstituicoes() {
		return quantidadeMaximaDeSubstituicoes;
	}
	
	public boolean isSubstituicaoNfse() {
		return substituicaoNfse;
	}

	public void setSubstituicaoNfse(boolean temSubstituicaoNfse) {
		this.substituicaoNfse = temSubstituicaoNfse;
	}
	
	public void setCodigoMunicipioFiscal(BigDecimal codigoMunicipioFiscal) {
		this.codigoMunicipioFiscal = codigoMunicipioFiscal;
	}

	public void setPrazoMaximoParaSubstituicao(int prazoMaximoParaSubstituicao) {
		this.prazoMaximoParaSubstituicao = prazoMaximoParaSubstituicao;
	}

	public void setQuantidadeMaximaDeSubstituicoes(int quantidadeMaximaDeSubstituicoes) {
		this.quantidadeMaximaDeSubstituicoes = quantidadeMaximaDeSubstituicoes;
	}
	
}
