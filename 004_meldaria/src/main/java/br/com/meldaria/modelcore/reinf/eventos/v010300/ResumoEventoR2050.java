/*
 * Holds six monetary totals for one R2050 summary, with plain getters and setters; the constructor
 * fixes the event type to "R2050". The values are three ...Apur totals and three ...SuspTotal
 * totals.
 */
package br.com.meldaria.modelcore.reinf.eventos.v010300;

import br.com.meldaria.modelcore.reinf.eventos.ResumoEvento;

import java.math.BigDecimal;

public class ResumoEventoR2050 extends ResumoEvento
{
	private BigDecimal vlrCpApur;
	private BigDecimal vlrRatApur;
	private BigDecimal vlrSenarApur;
	private BigDecimal vlrCpSuspTotal;
	private BigDecimal vlrRatSuspTotal;
	private BigDecimal vlrSenarSuspTotal;

	/**
	 * Every total starts at BigDecimal.ZERO, so an unset value reads as zero rather than null. The
	 * setters accept null, though, so callers that sum these totals cannot rely on non-null after
	 * a set.
	 */
	public ResumoEventoR2050()
	{
		this.vlrCpApur = BigDecimal.ZERO;
		this.vlrRatApur = BigDecimal.ZERO;
		this.vlrSenarApur = BigDecimal.ZERO;
		this.vlrCpSuspTotal = BigDecimal.ZERO;
		this.vlrRatSuspTotal = BigDecimal.ZERO;
		this.vlrSenarSuspTotal = BigDecimal.ZERO;

		this.tipoEvento = "R2050";
	}

	public BigDecimal getVlrCpApur()
	{
		return this.vlrCpApur;
	}

	public void setVlrCpApur(BigDecimal vlrCpApur)
	{
		this.vlrCpApur = vlrCpApur;
	}

	public BigDecimal getVlrRatApur()
	{
		return this.vlrRatApur;
	}

	public void setVlrRatApur(BigDecimal vlrRatApur)
	{
		this.vlrRatApur = vlrRatApur;
	}

	public BigDecimal getVlrSenarApur()
	{
		return this.vlrSenarApur;
	}

	public void setVlrSenarApur(BigDecimal vlrSenarApur)
	{
		this.vlrSenarApur = vlrSenarApur;
	}

	public BigDecimal getVlrCpSuspTotal()
	{
		return this.vlrCpSuspTotal;
	}

	public void setVlrCpSuspTotal(BigDecimal vlrCpSuspTotal)
	{
		this.vlrCpSuspTotal = vlrCpSuspTotal;
	}

	public BigDecimal getVlrRatSuspTotal()
	{
		return this.vlrRatSuspTotal;
	}

	public void setVlrRatSuspTotal(BigDecimal vlrRatSuspTotal)
	{
		this.vlrRatSuspTotal = vlrRatSuspTotal;
	}

	public BigDecimal getVlrSenarSuspTotal()
	{
		return this.vlrSenarSuspTotal;
	}

	public void setVlrSenarSuspTotal(BigDecimal vlrSenarSuspTotal)
	{
		this.vlrSenarSuspTotal = vlrSenarSuspTotal;
	}
}
