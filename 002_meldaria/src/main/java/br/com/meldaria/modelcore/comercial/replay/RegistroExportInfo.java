/*
 * Holds a map code and table name together with the NativeSql query tied to them. The fields are
 * set only in the constructor and read through getters, with no setters.
 */
package br.com.meldaria.modelcore.comercial.replay;

import br.com.meldaria.jape.sql.NativeSql;

import java.math.BigDecimal;

public class RegistroExportInfo {

	private BigDecimal codMapa;
	private String tabela;
	private NativeSql consulta;
	
	public RegistroExportInfo(BigDecimal codMapa, String tabela, NativeSql consulta) {
		super();
		this.codMapa = codMapa;
		this.tabela = tabela;
		this.consulta = consulta;
	}
	
	
	public BigDecimal getCodMapa() {
		return codMapa;
	}
	
	public String getTabela() {
		return tabela;
	}
	
	public NativeSql getConsulta() {
		return consulta;
	}
	
}
