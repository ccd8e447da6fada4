/*
 * Pairs a BigDecimal nuRfe with the Timestamp dhVisualizacao; the two-argument constructor sets
 * both at once, and the empty constructor leaves both null for the setters to fill.
 */
package br.com.meldaria.modelcore.labs.homologacao.model;

import br.com.meldaria.modelcore.labs.homologacao.InspetorModel;

import java.math.BigDecimal;
import java.sql.Timestamp;

public class RelatorioLog extends InspetorModel {
private BigDecimal nuRfe;
private Timestamp dhVisualizacao;
	
	public RelatorioLog() {
		
	}
	
	public RelatorioLog(BigDecimal nuRfe, Timestamp dhVisuaTimestamp) {
		this.setNuRfe(nuRfe);
		this.setDhVisualizacao(dhVisuaTimestamp);
	}

	public BigDecimal getNuRfe() {
		return nuRfe;
	}

	public void setNuRfe(BigDecimal nuRfe) {
		this.nuRfe = nuRfe;
	}

	public Timestamp getDhVisualizacao() {
		return dhVisualizacao;
	}

	public void setDhVisualizacao(Timestamp dhVisualizacao) {
		this.dhVisualizacao = dhVisualizacao;
	}
}
