/*
 * Holds one R2060 summary: a revenue code string and two monetary totals, with the event type
 * fixed to "R2060".
 */
package br.com.meldaria.modelcore.reinf.eventos.v010300;

import br.com.meldaria.modelcore.reinf.eventos.ResumoEvento;

import java.math.BigDecimal;

public class ResumoEventoR2060 extends ResumoEvento
{
	private String codReceita;
	private BigDecimal vlrCpApurTotal;
	private BigDecimal vlrCprbSuspTotal;

	public ResumoEventoR2060()
	{
		// codReceita starts as an empty string and the totals start at zero, so getters return
		// non-null values until a setter stores null.
		this.codReceita = "";
		this.vlrCpApurTotal = BigDecimal.ZERO;
		this.vlrCprbSuspTotal = BigDecimal.ZERO;

		this.tipoEvento = "R2060";
	}

	public String getCodReceita()
	{
		return this.codReceita;
	}

	public void setCodReceita(String codReceita)
	{
		this.codReceita = codReceita;
	}

	public BigDecimal getVlrCpApurTotal()
	{
		return this.vlrCpApurTotal;
	}

	public void setVlrCpApurTotal(BigDecimal vlrCpApurTotal)
	{
		this.vlrCpApurTotal = vlrCpApurTotal;
	}

	public BigDecimal getVlrCprbSuspTotal()
	{
		return this.vlrCprbSuspTotal;
	}

	public void setVlrCprbSuspTotal(BigDecimal vlrCprbSuspTotal)
	{
		this.vlrCprbSuspTotal = vlrCprbSuspTotal;
	}
}
