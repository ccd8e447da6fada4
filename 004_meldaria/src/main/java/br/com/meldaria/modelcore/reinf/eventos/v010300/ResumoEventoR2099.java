/*
 * Holds one R2099 summary. It carries a processing timestamp, an event id, a base receipt number
 * and an indicator, plus four lists of R2010, R2020, R2050 and R2060 summaries. The constructor
 * sets the event type to "R2099" and creates the four lists empty.
 */
package br.com.meldaria.modelcore.reinf.eventos.v010300;

import br.com.meldaria.modelcore.reinf.eventos.ResumoEvento;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

public class ResumoEventoR2099 extends ResumoEvento
{
	private Timestamp dhProcessamento;
	private String idEvento;
	private String nrRecArqBase;
	private BigDecimal indExistInfo;
	private List<ResumoEventoR2010> listResumoEvento2010;
	private List<ResumoEventoR2020> listResumoEvento2020;
	private List<ResumoEventoR2050> listResumoEvento2050;
	private List<ResumoEventoR2060> listResumoEvento2060;

	public ResumoEventoR2099()
	{
		// dhProcessamento and indExistInfo start as null, unlike the string fields, which start
		// empty. Readers must check these two for null before use.
		this.dhProcessamento = null;
		this.idEvento = "";
		this.nrRecArqBase = "";
		this.indExistInfo = null;
		this.listResumoEvento2010 = new ArrayList<ResumoEventoR2010>();
		this.listResumoEvento2020 = new ArrayList<ResumoEventoR2020>();
		this.listResumoEvento2050 = new ArrayList<ResumoEventoR2050>();
		this.listResumoEvento2060 = new ArrayList<ResumoEventoR2060>();

		this.tipoEvento = "R2099";
	}

	public Timestamp getDhProcessamento()
	{
		return this.dhProcessamento;
	}

	public void setDhProcessamento(Timestamp dhProcessamento)
	{
		this.dhProcessamento = dhProcessamento;
	}

	public String getIdEvento()
	{
		return this.idEvento;
	}

	public void setIdEvento(String idEvento)
	{
		this.idEvento = idEvento;
	}

	public String getNrRecArqBase()
	{
		return this.nrRecArqBase;
	}

	public void setNrRecArqBase(String nrRecArqBase)
	{
		this.nrRecArqBase = nrRecArqBase;
	}

	public BigDecimal getIndExistInfo()
	{
		return this.indExistInfo;
	}

	public void setIndExistInfo(BigDecimal indExistInfo)
	{
		this.indExistInfo = indExistInfo;
	}

	/**
	 * The lists have getters but no setters. Callers fill them by adding to the list each getter
	 * returns, which is the object's own list, not a copy.
	 */
	public List<ResumoEventoR2010> getListResumoEvento2010()
	{
		return this.listResumoEvento2010;
	}

	public List<ResumoEventoR2020> getListResumoEvento2020()
	{
		return this.listResumoEvento2020;
	}

	public List<ResumoEventoR2050> getListResumoEvento2050()
	{
		return this.listResumoEvento2050;
	}

	public List<ResumoEventoR2060> getListResumoEvento2060()
	{
		return this.listResumoEvento2060;
	}
}
