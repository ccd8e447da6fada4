/*
 * Bundles the results of one search as five separately typed lists plus one UltimaSolucaoExibida
 * value. It is a plain holder with no logic of its own.
 */
package br.com.meldaria.modelcore.homologacao.model;

import java.util.List;

public class ResultadoBusca {
	
	/**
	 * Every list starts null, not empty, until its setter runs, so callers must check for null
	 * before iterating.
	 */
	private List<ObjetoBanco> objetos;
	private List<Relatorio> relatorios;
	private List<FormatadorRemessa> formatadoresRemessa;
	private List<TelaAdicional> telasAdicionais;
	private List<Dashboard> dashboards;
	
	private UltimaSolucaoExibida ultimasSolucoesExibidas;
	
	public List<ObjetoBanco> getObjetos() {
		return objetos;
	}
	public void setObjetos(List<ObjetoBanco> objetos) {
		this.objetos = objetos;
	}
	public List<Relatorio> getRelatorios() {
		return relatorios;
	}
	public void setRelatorios(List<Relatorio> relatorios) {
		this.relatorios = relatorios;
	}
	/**
	 * The accessor pair is named formatadorRemessa, so bean-based mappers expose the property
	 * under that name rather than under the field name formatadoresRemessa.
	 */
	public List<FormatadorRemessa> getFormatadorRemessa() {
		return formatadoresRemessa;
	}
	public void setFormatadorRemessa(List<FormatadorRemessa> formatadorRemessa) {
		this.formatadoresRemessa = formatadorRemessa;
	}
	
	public List<TelaAdicional> getTelasAdicionais() {
		return telasAdicionais;
	}
	public void setTelasAdicionais(List<TelaAdicional> telasAdicionais) {
		this.telasAdicionais = telasAdicionais;
	}
	public List<Dashboard> getDashboards() {
		return dashboards;
	}
	public void setDashboards(List<Dashboard> dashboards) {
		this.dashboards = dashboards;
	}
	public UltimaSolucaoExibida getUltimasSolucoesExibidas() {
		return ultimasSolucoesExibidas;
	}
	public void setUltimasSolucoesExibidas(
			UltimaSolucaoExibida ultimasSolucoesExibidas) {
		this.ultimasSolucoesExibidas = ultimasSolucoesExibidas;
	}


}
