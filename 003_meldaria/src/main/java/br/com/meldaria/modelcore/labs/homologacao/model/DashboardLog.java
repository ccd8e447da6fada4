/*
 * Pairs a BigDecimal nuDsb with the Timestamp dhVisualizacao; the two-argument constructor sets
 * both at once, and the empty constructor leaves both null for the setters to fill.
 */
package br.com.meldaria.modelcore.labs.homologacao.model;

import br.com.meldaria.modelcore.labs.homologacao.InspetorModel;

import java.math.BigDecimal;
import java.sql.Timestamp;

public class DashboardLog extends InspetorModel {
	private BigDecimal nuDsb;
	private Timestamp dhVisualizacao;
	
	public DashboardLog() {
		
	}
	
	public DashboardLog(BigDecimal nuDsb, Timestamp dhVisuaTimestamp) {
		this.setNuDsb(nuDsb);
		this.setDhVisualizacao(dhVisuaTimestamp);
	}

	public BigDecimal getNuDsb() {
		return nuDsb;
	}

	public void setNuDsb(BigDecimal nuDsb) {
		this.nuDsb = nuDsb;
	}

	public Timestamp getDhVisualizacao() {
		return dhVisualizacao;
	}

	public void setDhVisualizacao(Timestamp dhVisualizacao) {
		this.dhVisualizacao = dhVisualizacao;
	}
}
