/*
 * Holds one ICMS tax characteristic entry: rule and exception codes, the CFOP, CST and CSOSN
 * codes, and the ICMS, ST and FCP rates with base reductions and IVA values. It also carries a
 * deferral percentage and three text fields. RegraICMSCFOPImendes keeps a list of these entries.
 * Unlike IpiImendes and PisCofinsImendes, every number here is a wrapper type, so a value the
 * response leaves out stays null instead of becoming zero.
 */
package br.com.meldaria.modelcore.comercial.impostos.integracao.imendes.response;

import com.fasterxml.jackson.annotation.JsonProperty;

public class RegraICMSCaractTribImendes {
	
	private String codigo; //String
	
	private String finalidade; //String
	
	private String codRegra; //String
	
	/**
	 * Numeric, unlike the other codes in this class, which are all kept as text.
	 */
	private Long codExcecao;

	private String cFOP; //String
	
	private String cST; //String

	private String cSOSN; //String
	
	/**
	 * The rates and reductions are Double, and unboxing a null one into a double throws, so any
	 * arithmetic on them needs a null check first.
	 */
	private Double aliqIcmsInterna;
	
	private Double aliqIcmsInterestadual;
	
	private Double reducaoBcIcms;
	
	private Double reducaoBcIcmsSt;
	
	private Double aliqIcmsSt;
	
	/**
	 * Same naming pattern: the keys IVA, IVAAjust, FCP and PDifer come from the annotations on
	 * their getters, not from the field names.
	 */
	private Double iVA;
	
	private Double iVAAjust;
	
	private Double fCP;
	
	private String codBenef; //String
	
	private Double pDifer;
	
	/**
	 * These three fields are plain strings; this class does not restrict or convert their values.
	 */
	private String antecipado; //String
	
	private String desonerado; //String
	
	private String isento; //String

	public RegraICMSCaractTribImendes() {
		
	}

	public String getCodigo() {
		return codigo;
	}

	public void setCodigo(String codigo) {
		this.codigo = codigo;
	}

	public String getFinalidade() {
		return finalidade;
	}

	public void setFinalidade(String finalidade) {
		this.finalidade = finalidade;
	}

	public String getCodRegra() {
		return codRegra;
	}

	public void setCodRegra(String codRegra) {
		this.codRegra = codRegra;
	}

	public Long getCodExcecao() {
		return codExcecao;
	}

	public void setCodExcecao(Long codExcecao) {
		this.codExcecao = codExcecao;
	}

	@JsonProperty("CFOP")
	public String getcFOP() {
		return cFOP;
	}

	public void setcFOP(String cFOP) {
		this.cFOP = cFOP;
	}

	@JsonProperty("CST")
	public String getcST() {
		return cST;
	}

	public void setcST(String cST) {
		this.cST = cST;
	}

	@JsonProperty("CSOSN")
	public String getcSOSN() {
		return cSOSN;
	}

	public void setcSOSN(String cSOSN) {
		this.cSOSN = cSOSN;
	}

	public Double getAliqIcmsInterna() {
		return aliqIcmsInterna;
	}

	public void setAliqIcmsInterna(Double aliqIcmsInterna) {
		this.aliqIcmsInterna = aliqIcmsInterna;
	}

	public Double getAliqIcmsInterestadual() {
		return aliqIcmsInterestadual;
	}

	public void setAliqIcmsInterestadual(Double aliqIcmsInterestadual) {
		this.aliqIcmsInterestadual = aliqIcmsInterestadual;
	}

	public Double getReducaoBcIcms() {
		return reducaoBcIcms;
	}

	public void setReducaoBcIcms(Double reducaoBcIcms) {
		this.reducaoBcIcms = reducaoBcIcms;
	}

	public Double getReducaoBcIcmsSt() {
		return reducaoBcIcmsSt;
	}

	public void setReducaoBcIcmsSt(Double reducaoBcIcmsSt) {
		this.reducaoBcIcmsSt = reducaoBcIcmsSt;
	}

	public Double getAliqIcmsSt() {
		return aliqIcmsSt;
	}

	public void setAliqIcmsSt(Double aliqIcmsSt) {
		this.aliqIcmsSt = aliqIcmsSt;
	}

	@JsonProperty("IVA")
	public Double getiVA() {
		return iVA;
	}

	public void setiVA(Double iVA) {
		this.iVA = iVA;
	}

	@JsonProperty("IVAAjust")
	public Double getiVAAjust() {
		return iVAAjust;
	}

	public void setiVAAjust(Double iVAAjust) {
		this.iVAAjust = iVAAjust;
	}

	@JsonProperty("FCP")
	public Double getfCP() {
		return fCP;
	}

	public void setfCP(Double fCP) {
		this.fCP = fCP;
	}

	public String getCodBenef() {
		return codBenef;
	}

	public void setCodBenef(String codBenef) {
		this.codBenef = codBenef;
	}

	@JsonProperty("PDifer")
	public Double getpDifer() {
		return pDifer;
	}

	public void setpDifer(Double pDifer) {
		this.pDifer = pDifer;
	}

	public String getAntecipado() {
		return antecipado;
	}

	public void setAntecipado(String antecipado) {
		this.antecipado = antecipado;
	}

	public String getDesonerado() {
		return desonerado;
	}

	public void setDesonerado(String desonerado) {
		this.desonerado = desonerado;
	}

	public String getIsento() {
		return isento;
	}

	public void setIsento(String isento) {
		this.isento = isento;
	} 

}
