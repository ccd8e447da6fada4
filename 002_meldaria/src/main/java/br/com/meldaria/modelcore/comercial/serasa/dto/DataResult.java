/*
 * Mutable result of a Serasa query. It holds a list of Layout blocks, a string map of extra info,
 * a card search result, credit-limit figures, a day count, a query number and two dates kept as
 * strings.
 */
package br.com.meldaria.modelcore.comercial.serasa.dto;

import br.com.meldaria.modelcore.helper.pesquisa.PesquisaHelper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * DTO de resultado das consultas Serasa.
 */
public class DataResult {
	public PesquisaHelper.ResultSearch cartao;
	/**
	 * data and info start as empty collections, so callers can add to them without a null check.
	 * The other fields stay null until set.
	 */
	public List<Layout> data = new ArrayList<>();
	public Map<String, String> info = new HashMap<>();
	public BigDecimal limiteCredito;
	public BigDecimal limiteCreditoAtual;
	public BigDecimal qtdDiasExpira;
	public BigDecimal nuConsulta;
	/**
	 * Both dates are held as strings already formatted by the code that fills them, not as date
	 * types.
	 */
	public String dataConsulta;
	public String dataExpiraCons;

	public PesquisaHelper.ResultSearch getCartao() {
		return cartao;
	}

	public void setCartao(PesquisaHelper.ResultSearch cartao) {
		this.cartao = cartao;
	}

	public List<Layout> getData() {
		return data;
	}

	public void setData(List<Layout> data) {
		this.data = data;
	}

	public Map<String, String> getInfo() {
		return info;
	}

	public void setInfo(Map<String, String> info) {
		this.info = info;
	}

	public BigDecimal getLimiteCredito() {
		return this.limiteCredito;
	}

	public void setLimiteCredito(BigDecimal limiteCredito) {
		this.limiteCredito = limiteCredito;
	}

	public BigDecimal getLimiteCreditoAtual() {
		return this.limiteCreditoAtual;
	}

	public void setLimiteCreditoAtual(BigDecimal limiteCreditoAtual) {
		this.limiteCreditoAtual = limiteCreditoAtual;
	}

	public BigDecimal getQtdDiasExpira() {
		return this.qtdDiasExpira;
	}

	public void setQtdDiasExpira(BigDecimal qtdDiasExpira) {
		this.qtdDiasExpira = qtdDiasExpira;
	}

	public BigDecimal getNuConsulta() {
		return this.nuConsulta;
	}

	public void setNuConsulta(BigDecimal nuConsulta) {
		this.nuConsulta = nuConsulta;
	}

	public String getDataConsulta() {
		return this.dataConsulta;
	}

	public void setDataConsulta(String dataConsulta) {
		this.dataConsulta = dataConsulta;
	}

	public String getDataExpiraCons() {
		return this.dataExpiraCons;
	}

	public void setDataExpiraCons(String dataExpiraCons) {
		this.dataExpiraCons = dataExpiraCons;
	}

}
