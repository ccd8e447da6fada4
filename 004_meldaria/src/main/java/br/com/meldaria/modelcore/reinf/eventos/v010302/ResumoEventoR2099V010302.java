/*
 * Summary for an R2099 event: a processing timestamp, idEvento, nrRecArqBase and indExistInfo,
 * plus one list for each of the R2010, R2020, R2040, R2050 and R2060 summary types. The scalar
 * fields change only through setters, while the lists have only getters that return the lists
 * themselves, so callers add child summaries to them directly.
 */
package br.com.meldaria.modelcore.reinf.eventos.v010302;

import br.com.meldaria.modelcore.reinf.eventos.ResumoEvento;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

public class ResumoEventoR2099V010302 extends ResumoEvento {
	/**
	 * dhProcessamento and indExistInfo start as null, unlike the string fields, which start empty,
	 * so readers must check these two for null before use.
	 */
	private Timestamp dhProcessamento = null;
	private String idEvento = "";
	private String nrRecArqBase = "";
	private BigDecimal indExistInfo = null;
	/**
	 * Each list is created with the object and never reassigned, so its getter always returns the
	 * same non-null list, empty until a caller adds to it.
	 */
	private List<ResumoEventoR2010V010302> listResumoEventoR2010V010302 = new ArrayList<>();
	private List<ResumoEventoR2020V010302> listResumoEventoR2020V010302 = new ArrayList<>();
	private List<ResumoEventoR2040V010302> listResumoEventoR2040V010302 = new ArrayList<>();
	private List<ResumoEventoR2050V010302> listResumoEventoR2050V010302 = new ArrayList<>();
	private List<ResumoEventoR2060V010302> listResumoEventoR2060V010302 = new ArrayList<>();

    /**
     * Sets the inherited tipoEvento to R2099, the same value ResumoEventoR2099V010500 uses.
     */
    public ResumoEventoR2099V010302() {
        tipoEvento = "R2099";
    }

    public Timestamp getDhProcessamento() {
        return dhProcessamento;
    }

    public void setDhProcessamento(Timestamp dhProcessamento) {
        this.dhProcessamento = dhProcessamento;
    }

    public String getIdEvento() {
        return idEvento;
    }

    public void setIdEvento(String idEvento) {
        this.idEvento = idEvento;
    }

    public String getNrRecArqBase() {
        return nrRecArqBase;
    }

    public void setNrRecArqBase(String nrRecArqBase) {
        this.nrRecArqBase = nrRecArqBase;
    }

    public BigDecimal getIndExistInfo() {
        return indExistInfo;
    }

    public void setIndExistInfo(BigDecimal indExistInfo) {
        this.indExistInfo = indExistInfo;
    }

    public List<ResumoEventoR2010V010302> getListResumoEventoR2010V010302() {
        return listResumoEventoR2010V010302;
    }

    public List<ResumoEventoR2020V010302> getListResumoEventoR2020V010302() {
        return listResumoEventoR2020V010302;
    }

    public List<ResumoEventoR2040V010302> getListResumoEventoR2040V010302() {
        return listResumoEventoR2040V010302;
    }

    public List<ResumoEventoR2050V010302> getListResumoEventoR2050V010302() {
        return listResumoEventoR2050V010302;
    }

    public List<ResumoEventoR2060V010302> getListResumoEventoR2060V010302() {
        return listResumoEventoR2060V010302;
    }
}
