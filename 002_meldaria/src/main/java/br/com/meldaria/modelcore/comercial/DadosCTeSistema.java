/*
 * Holds data about a CT-e found in the system: identifiers, access key, negotiation date, partner
 * codes by role, value, company, series and machine code, all exposed read-only through getters.
 */
package br.com.meldaria.modelcore.comercial;

import java.math.BigDecimal;
import java.sql.Timestamp;

public class DadosCTeSistema {
	/**
	 * The fields are protected and have no setters, so only subclasses and code in this package
	 * can fill them.
	 */
	protected BigDecimal nunota;

	protected BigDecimal numCTe;

	protected String chave;

	protected Timestamp dtNegociacao;

	protected BigDecimal codParcTomador;

	protected BigDecimal codParcRemetente;

	protected BigDecimal codParcDestinatario;

	protected BigDecimal codParcExpedidor;

	protected BigDecimal codParcRebedor;

	protected BigDecimal valor;

	/**
	 * Starts at zero and is never changed by this class; it is meant to reflect how many CT-e
	 * matched.
	 */
	protected int qtdCTeEncontrados = 0;

	protected BigDecimal codemp;

	protected String serieNota;

	protected BigDecimal codMaq;

	public BigDecimal getNunota() {
		return this.nunota;
	}

	public BigDecimal getNumCTe() {
		return this.numCTe;
	}

	public String getChave() {
		return this.chave;
	}

	public Timestamp getDtNegociacao() {
		return this.dtNegociacao;
	}

	public BigDecimal getCodParcTomador() {
		return this.codParcTomador;
	}

	public BigDecimal getCodParcRemetente() {
		return this.codParcRemetente;
	}

	public BigDecimal getCodParcDestinatario() {
		return this.codParcDestinatario;
	}

	public BigDecimal getCodParcExpedidor() {
		return this.codParcExpedidor;
	}

	public BigDecimal getCodParcRebedor() {
		return this.codParcRebedor;
	}

	public BigDecimal getValor() {
		return this.valor;
	}

	public int getQtdCTeEncontrados() {
		return this.qtdCTeEncontrados;
	}

	public BigDecimal getCodemp() {
		return this.codemp;
	}

	public String getSerieNota() {
		return this.serieNota;
	}

	public BigDecimal getCodMaq() {
		return this.codMaq;
	}
}
