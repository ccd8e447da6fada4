/*
 * Describes one column of the spreadsheet layout together with the values read for it on a single
 * row. The configuration fields (names, sheet, cell id, column indexes, filter) sit beside the
 * read values (code value and description). The usarComoDetalhe flag is what
 * ImportExportConfig.setDimensoes scans to choose the dimensaoDetalharPor entry.
 */
package br.com.meldaria.modelcore.util.impoexpoplanilha;

import br.com.meldaria.modelcore.util.FiltroEntidade;

public class DTO_Dimensao {

	private String nomeCfg;
	private String codigoDimensao;
	private String descDimensao;
	private String nomeAba;
	private String idCelula;

	/**
	 * Typed as Object, so callers must check the runtime type before using it.
	 */
	private Object valorCodigoDimensao;
	private String valorDescDimensao;
	/**
	 * Boxed Short, so null (column not configured) stays distinct from index 0.
	 */
	private Short indexCodigoDimensao;
	private Short indexDescricaoDimensao;

	/**
	 * ImportExportConfig.setDimensoes takes the first entry in its list with this flag set as the
	 * detail dimension.
	 */
	private boolean usarComoDetalhe;
	private FiltroEntidade filtroEntidade;

	public String getNomeCfg() {
		return nomeCfg;
	}

	public void setNomeCfg(String nomeCfg) {
		this.nomeCfg = nomeCfg;
	}

	public Short getIndexCodigoDimensao() {
		return indexCodigoDimensao;
	}

	public void setIndexCodigoDimensao(Short indexCodigoDimensao) {
		this.indexCodigoDimensao = indexCodigoDimensao;
	}

	public Short getIndexDescricaoDimensao() {
		return indexDescricaoDimensao;
	}

	public void setIndexDescricaoDimensao(Short indexDescricaoDimensao) {
		this.indexDescricaoDimensao = indexDescricaoDimensao;
	}

	public String getDescDimensao() {
		return descDimensao;
	}

	public void setDescDimensao(String descDimensao) {
		this.descDimensao = descDimensao;
	}

	public String getCodigoDimensao() {
		return codigoDimensao;
	}

	/**
	 * Stores the code in upper case, so "abc" becomes "ABC" and later comparisons see one casing.
	 * A null stays null. toUpperCase() with no argument uses the JVM default locale.
	 */
	public void setCodigoDimensao(String codigoDimensao) {
		this.codigoDimensao = codigoDimensao != null ? codigoDimensao.toUpperCase() : codigoDimensao;
	}

	public boolean isUsarComoDetalhe() {
		return usarComoDetalhe;
	}

	public void setUsarComoDetalhe(boolean usarComoDetalhe) {
		this.usarComoDetalhe = usarComoDetalhe;
	}

	public Object getValorCodigoDimensao() {
		return valorCodigoDimensao;
	}

	public void setValorCodigoDimensao(Object valorCodigoDimensao) {
		this.valorCodigoDimensao = valorCodigoDimensao;
	}

	public String getValorDescDimensao() {
		return valorDescDimensao;
	}

	public void setValorDescDimensao(String valorDescDimensao) {
		this.valorDescDimensao = valorDescDimensao;
	}

	public String getNomeAba() {
		return nomeAba;
	}

	public void setNomeAba(String nomeAba) {
		this.nomeAba = nomeAba;
	}

	public String getIdCelula() {
		return idCelula;
	}

	public void setIdCelula(String idCelula) {
		this.idCelula = idCelula;
	}

	public FiltroEntidade getFiltroEntidade() {
		return filtroEntidade;
	}

	public void setFiltroEntidade(FiltroEntidade filtroEntidade) {
		this.filtroEntidade = filtroEntidade;
	}

}
