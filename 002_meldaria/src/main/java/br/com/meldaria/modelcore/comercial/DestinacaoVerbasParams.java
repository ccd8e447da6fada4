/*
 * Parameter object for a calculation over one product's stock position: product, unit, company,
 * location, control, reference date, which cost levels are controlled, quantities, average costs,
 * an amount and an invoice number. It also carries the entity facade that its users query with. It
 * has no logic except the lazy facade lookup.
 */
package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import java.math.BigDecimal;
import java.sql.Timestamp;

public class DestinacaoVerbasParams {

	/**
	 * The no-argument constructor fetches the default DWF facade. The other constructor takes the
	 * facade from the caller, and a null there is replaced on first use by getDwfFacade.
	 */
	private EntityFacade dwfFacade;

	private BigDecimal codProd;
	private String codVol;
	private BigDecimal codEmp;
	private BigDecimal codLocal;
	private String controle;

	private Timestamp dtRef;

	/**
	 * Three independent flags that default to false. Nothing here keeps them consistent with each
	 * other.
	 */
	private boolean controlaCustoControle;
	private boolean controlaCustoLocal;
	private boolean controlaCustoEmpresa;

	private BigDecimal qtdEstoq;

	/**
	 * Average-cost values; like every BigDecimal field here they stay null until set, with no zero
	 * default.
	 */
	private BigDecimal cusMedGenAn;
	private BigDecimal cusMedGenAp;

	private BigDecimal qtdEstat;
	private BigDecimal qtdEstap;

	/**
	 * The amount to be handled. It is null until setVlrDestinar is called.
	 */
	private BigDecimal vlrDestinar;
	private BigDecimal nuNota;

	public DestinacaoVerbasParams() {
		this.dwfFacade = EntityFacadeFactory.getDWFFacade();
	}

	public DestinacaoVerbasParams(EntityFacade dwfFacade) {
		this.dwfFacade = dwfFacade;
	}

	/**
	 * Falls back to the default facade only when none was given, then keeps it, so later calls
	 * return the same instance.
	 */
	public EntityFacade getDwfFacade() {

		if (dwfFacade == null) {
			dwfFacade = EntityFacadeFactory.getDWFFacade();
		}

		return dwfFacade;
	}

	public BigDecimal getCodProd() {
		return codProd;
	}

	public void setCodProd(BigDecimal codProd) {
		this.codProd = codProd;
	}

	public String getCodVol() {
		return codVol;
	}

	public void setCodVol(String codVol) {
		this.codVol = codVol;
	}

	public BigDecimal getCodEmp() {
		return codEmp;
	}

	public void setCodEmp(BigDecimal codEmp) {
		this.codEmp = codEmp;
	}

	public BigDecimal getCodLocal() {
		return codLocal;
	}

	public void setCodLocal(BigDecimal codLocal) {
		this.codLocal = codLocal;
	}

	public String getControle() {
		return controle;
	}

	public void setControle(String controle) {
		this.controle = controle;
	}

	public Timestamp getDtRef() {
		return dtRef;
	}

	public void setDtRef(Timestamp dtRef) {
		this.dtRef = dtRef;
	}

	public boolean isControlaCustoControle() {
		return controlaCustoControle;
	}

	public void setControlaCustoControle(boolean controlaCustoControle) {
		this.controlaCustoControle = controlaCustoControle;
	}

	public boolean isControlaCustoLocal() {
		return controlaCustoLocal;
	}

	public void setControlaCustoLocal(boolean controlaCustoLocal) {
		this.controlaCustoLocal = controlaCustoLocal;
	}

	public boolean isControlaCustoEmpresa() {
		return controlaCustoEmpresa;
	}

	public void setControlaCustoEmpresa(boolean controlaCustoEmpresa) {
		this.controlaCustoEmpresa = controlaCustoEmpresa;
	}

	public BigDecimal getCusMedGenAn() {
		return cusMedGenAn;
	}

	public void setCusMedGenAn(BigDecimal cusMedGenAn) {
		this.cusMedGenAn = cusMedGenAn;
	}

	public BigDecimal getCusMedGenAp() {
		return cusMedGenAp;
	}

	public void setCusMedGenAp(BigDecimal cusMedGenAp) {
		this.cusMedGenAp = cusMedGenAp;
	}

	public BigDecimal getQtdEstoq() {
		return qtdEstoq;
	}

	public void setQtdEstoq(BigDecimal qtdEstoq) {
		this.qtdEstoq = qtdEstoq;
	}

	public BigDecimal getQtdEstat() {
		return qtdEstat;
	}

	public void setQtdEstat(BigDecimal qtdEstat) {
		this.qtdEstat = qtdEstat;
	}

	public BigDecimal getQtdEstap() {
		return qtdEstap;
	}

	public void setQtdEstap(BigDecimal qtdEstap) {
		this.qtdEstap = qtdEstap;
	}

	public BigDecimal getVlrDestinar() {
		return vlrDestinar;
	}

	public void setVlrDestinar(BigDecimal vlrDestinar) {
		this.vlrDestinar = vlrDestinar;
	}

	public BigDecimal getNuNota() {
		return nuNota;
	}

	public void setNuNota(BigDecimal nuNota) {
		this.nuNota = nuNota;
	}
}
