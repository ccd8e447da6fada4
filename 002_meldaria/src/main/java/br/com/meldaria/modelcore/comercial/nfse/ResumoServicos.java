/*
 * Holds one summary of service amounts, tax bases, rates, codes and flags as plain mutable fields,
 * each read and written through a matching getter and setter that stores or returns the field with
 * no validation. No value is derived from another here, so setting a base and a rate does not
 * update the matching value field, and totals such as valorTotalRetencoes are only what a caller
 * stores. The fields have package access, so code in the same package can also read and write them
 * directly and skip the setters.
 */
package br.com.meldaria.modelcore.comercial.nfse;

import java.math.BigDecimal;
import java.util.Collection;

public class ResumoServicos {
	/**
	 * Amounts, bases and rates are primitive doubles that start at 0.0, so a value that was never
	 * set reads as zero and cannot be told apart from a real zero.
	 */
	double valorPIS;
	double valorCOFINS;
	double valorCSLL;
	double valorIRF;
	double valorINSS;
	double valorISS;
	/**
	 * Each base is stored on its own and is not checked against the value field of the same tax.
	 */
	double baseISS;
	double deducoesISS ;
	double basePIS ;
	double baseCOFINS ;
	double baseCSLL ;
	double baseIRF ;
	double baseINSS ;
	double aliquotaISS ;
	/**
	 * This amount and the issRetido flag are separate fields, and setting one never changes the
	 * other.
	 */
	double valorISSRetido ;
	double valorOutrasRetencoes ;
	double valorServicos ;
	double totalDescontoItens ;
	double valorTotalLiq ;
	/**
	 * Stored apart from valorDescontoCondicionado further down; nothing here adds the two together
	 * or checks one against the other.
	 */
	double valorDescontoIncodicionado ;
	double valorTotalRetencoes ;
	double valorTotalDeducoes ;

	/**
	 * The String codes and descriptions stay null until a setter is called.
	 */
	String itemLista ;
	String cnae ;
	String descricao ;
	String descricaoServicos ;
	
	String codTribMun ;
	String tribForaMunicipio ;
	String localTributacao ;
	String nroProcesso ;
	String codNbs;
	
	/**
	 * Starts false, unlike the per-tax flags below, which start true.
	 */
	boolean issRetido;

	/**
	 * Null until setDeducoesDsf is called.
	 */
	Collection<DeducaoDsf> deducoesDsf;

	/**
	 * Each per-tax flag starts true, so a new summary reports every tax as set until a caller
	 * turns it off.
	 */
	boolean pisNota = true;
	boolean cofinsNota = true;
	boolean csllNota = true;
	boolean irfNota = true;
	boolean inssNota = true;
	boolean issNota = true;

	/**
	 * PIS and COFINS are the only taxes with a retention flag here, and both start true.
	 */
	boolean pisRetencao = true;
	boolean cofinsRetencao = true;
    double aliquotaPIS ;
    double aliquotaCOFINS;
    double aliquotaCSLL ;
    double aliquotaIRF ;
    double aliquotaINSS ;
	double valorDescontoCondicionado;
	/**
	 * Starts at -1 rather than 0, so a caller can tell that no code was stored from a stored code
	 * of 0.
	 */
	int codTribIss = -1;

	/**
	 * The name matches the column string of TipoCargaMediaTributaria.MUNICIPAL, but nothing in
	 * this class reads that enum; the value and the count below are both zero until set.
	 */
	double percCMTMun;
	int qtdPercCMTMun;
	
	String codVol;
	
	/**
	 * Private inner class that is not static, so it can only be created inside ResumoServicos and
	 * each instance keeps a reference to its enclosing summary. Its three fields have no
	 * accessors.
	 */
	private class DeducaoDsf {
		String tipoDeducao;
		double percentual;
		double valor;
	}

	public double getValorPIS() {
		return valorPIS;
	}

	public void setValorPIS(double valorPIS) {
		this.valorPIS = valorPIS;
	}

	public double getValorCOFINS() {
		return valorCOFINS;
	}

	public void setValorCOFINS(double valorCOFINS) {
		this.valorCOFINS = valorCOFINS;
	}

	public double getValorCSLL() {
		return valorCSLL;
	}

	public void setValorCSLL(double valorCSLL) {
		this.valorCSLL = valorCSLL;
	}

	public double getValorIRF() {
		return valorIRF;
	}

	public void setValorIRF(double valorIRF) {
		this.valorIRF = valorIRF;
	}

	public double getValorINSS() {
		return valorINSS;
	}

	public void setValorINSS(double valorINSS) {
		this.valorINSS = valorINSS;
	}

	public double getValorISS() {
		return valorISS;
	}

	public void setValorISS(double valorISS) {
		this.valorISS = valorISS;
	}

	public double getBaseISS() {
		return baseISS;
	}

	public void setBaseISS(double baseISS) {
		this.baseISS = baseISS;
	}

	public double getDeducoesISS() {
		return deducoesISS;
	}

	public void setDeducoesISS(double deducoesISS) {
		this.deducoesISS = deducoesISS;
	}

	public double getBasePIS() {
		return basePIS;
	}

	public void setBasePIS(double basePIS) {
		this.basePIS = basePIS;
	}

	public double getBaseCOFINS() {
		return baseCOFINS;
	}

	public void setBaseCOFINS(double baseCOFINS) {
		this.baseCOFINS = baseCOFINS;
	}

	public double getBaseCSLL() {
		return baseCSLL;
	}

	public void setBaseCSLL(double baseCSLL) {
		this.baseCSLL = baseCSLL;
	}

	public double getBaseIRF() {
		return baseIRF;
	}

	public void setBaseIRF(double baseIRF) {
		this.baseIRF = baseIRF;
	}

	public double getBaseINSS() {
		return baseINSS;
	}

	public void setBaseINSS(double baseINSS) {
		this.baseINSS = baseINSS;
	}

	public double getAliquotaISS() {
		return aliquotaISS;
	}

	public void setAliquotaISS(double aliquotaISS) {
		this.aliquotaISS = aliquotaISS;
	}

	public double getValorISSRetido() {
		return valorISSRetido;
	}

	public void setValorISSRetido(double valorISSRetido) {
		this.valorISSRetido = valorISSRetido;
	}

	public double getValorOutrasRetencoes() {
		return valorOutrasRetencoes;
	}

	public void setValorOutrasRetencoes(double valorOutrasRetencoes) {
		this.valorOutrasRetencoes = valorOutrasRetencoes;
	}

	public double getValorServicos() {
		return valorServicos;
	}

	public void setValorServicos(double valorServicos) {
		this.valorServicos = valorServicos;
	}

	public double getTotalDescontoItens() {
		return totalDescontoItens;
	}

	public void setTotalDescontoItens(double totalDescontoItens) {
		this.totalDescontoItens = totalDescontoItens;
	}

	public double getValorTotalLiq() {
		return valorTotalLiq;
	}

	public void setValorTotalLiq(double valorTotalLiq) {
		this.valorTotalLiq = valorTotalLiq;
	}

	public double getValorDescontoIncodicionado() {
		return valorDescontoIncodicionado;
	}

	public void setValorDescontoIncodicionado(double valorDescontoIncodicionado) {
		this.valorDescontoIncodicionado = valorDescontoIncodicionado;
	}

	public double getValorTotalRetencoes() {
		return valorTotalRetencoes;
	}

	public void setValorTotalRetencoes(double valorTotalRetencoes) {
		this.valorTotalRetencoes = valorTotalRetencoes;
	}

	public double getValorTotalDeducoes() {
		return valorTotalDeducoes;
	}

	public void setValorTotalDeducoes(double valorTotalDeducoes) {
		this.valorTotalDeducoes = valorTotalDeducoes;
	}

	public String getItemLista() {
		return itemLista;
	}

	public void setItemLista(String itemLista) {
		this.itemLista = itemLista;
	}

	public String getCnae() {
		return cnae;
	}

	public void setCnae(String cnae) {
		this.cnae = cnae;
	}

	public String getDescricao() {
		return descricao;
	}

	public void setDescricao(String descricao) {
		this.descricao = descricao;
	}

	public String getDescricaoServicos() {
		return descricaoServicos;
	}

	public void setDescricaoServicos(String descricaoServicos) {
		this.descricaoServicos = descricaoServicos;
	}

	public String getCodTribMun() {
		return codTribMun;
	}

	public void setCodTribMun(String codTribMun) {
		this.codTribMun = codTribMun;
	}

	public String getTribForaMunicipio() {
		return tribForaMunicipio;
	}

	public void setTribForaMunicipio(String tribForaMunicipio) {
		this.tribForaMunicipio = tribForaMunicipio;
	}

	public String getLocalTributacao() {
		return localTributacao;
	}

	public void setLocalTributacao(String localTributacao) {
		this.localTributacao = localTributacao;
	}

	public String getNroProcesso() {
		return nroProcesso;
	}

	public void setNroProcesso(String nroProcesso) {
		this.nroProcesso = nroProcesso;
	}

	public boolean isIssRetido() {
		return issRetido;
	}

	public void setIssRetido(boolean issRetido) {
		this.issRetido = issRetido;
	}

	/**
	 * Returns the stored collection itself, not a copy, so changes the caller makes through it are
	 * seen by this summary.
	 */
	public Collection<DeducaoDsf> getDeducoesDsf() {
		return deducoesDsf;
	}

	/**
	 * Stores the caller's reference as it is, so later changes to that collection show up here.
	 */
	public void setDeducoesDsf(Collection<DeducaoDsf> deducoesDsf) {
		this.deducoesDsf = deducoesDsf;
	}

	public boolean isPisNota() {
		return pisNota;
	}

	public void setPisNota(boolean pisNota) {
		this.pisNota = pisNota;
	}

	public boolean isCofinsNota() {
		return cofinsNota;
	}

	public void setCofinsNota(boolean cofinsNota) {
		this.cofinsNota = cofinsNota;
	}

	public boolean isCsllNota() {
		return csllNota;
	}

	public void setCsllNota(boolean csllNota) {
		this.csllNota = csllNota;
	}

	public boolean isIrfNota() {
		return irfNota;
	}

	public void setIrfNota(boolean irfNota) {
		this.irfNota = irfNota;
	}

	public boolean isInssNota() {
		return inssNota;
	}

	public void setInssNota(boolean inssNota) {
		this.inssNota = inssNota;
	}

	public boolean isIssNota() {
		return issNota;
	}

	public void setIssNota(boolean issNota) {
		this.issNota = issNota;
	}

	public double getValorDescontoCondicionado() {
		return valorDescontoCondicionado;
	}

	public void setValorDescontoCondicionado(double valorDescontoCondicionado) {
		this.valorDescontoCondicionado = valorDescontoCondicionado;
	}

	public int getCodTribIss() {
		return codTribIss;
	}

	public void setCodTribIss(int codTribIss) {
		this.codTribIss = codTribIss;
	}

	public double getPercCMTMun() {
		return percCMTMun;
	}

	public void setPercCMTMun(double percCMTMun) {
		this.percCMTMun = percCMTMun;
	}

	public int getQtdPercCMTMun() {
		return qtdPercCMTMun;
	}

	public void setQtdPercCMTMun(int qtdPercCMTMun) {
		this.qtdPercCMTMun = qtdPercCMTMun;
	}

	/**
	 * Reads the same codNbs field as getCodNbs, so the two getters always return the same value.
	 */
	public String getcodNbs() {
		return codNbs;
	}

	/**
	 * Writes the same field as setCodNbs; whichever of the two setters runs last wins.
	 */
	public void setcodNbs(String codNbs) {
		this.codNbs = codNbs;
	}

	public String getCodVol() {
		return codVol;
	}

	public void setCodVol(String codVol) {
		this.codVol = codVol;
	}

	public String getCodNbs() {
		return codNbs;
	}

	public void setCodNbs(String codNbs) {
		this.codNbs = codNbs;
	}

	public boolean isPisRetencao() {
		return pisRetencao;
	}

	public void setPisRetencao(boolean pisRetencao) {
		this.pisRetencao = pisRetencao;
	}

	public boolean isCofinsRetencao() {
		return cofinsRetencao;
	}

	public void setCofinsRetencao(boolean cofinsRetencao) {
		this.cofinsRetencao = cofinsRetencao;
	}

	public double getAliquotaPIS() {
		return aliquotaPIS;
	}

	public void setAliquotaPIS(double aliquotaPIS) {
		this.aliquotaPIS = aliquotaPIS;
	}

	public double getAliquotaCOFINS() {
		return aliquotaCOFINS;
	}

	public void setAliquotaCOFINS(double aliquotaCOFINS) {
		this.aliquotaCOFINS = aliquotaCOFINS;
	}

	public double getAliquotaCSLL() {
		return aliquotaCSLL;
	}

	public void setAliquotaCSLL(double aliquotaCSLL) {
		this.aliquotaCSLL = aliquotaCSLL;
	}

	public double getAliquotaIRF() {
		return aliquotaIRF;
	}

	public void setAliquotaIRF(double aliquotaIRF) {
		this.aliquotaIRF = aliquotaIRF;
	}

	public double getAliquotaINSS() {
		return aliquotaINSS;
	}

	public void setAliquotaINSS(double aliquotaINSS) {
		this.aliquotaINSS = aliquotaINSS;
	}

	public String getDesdobroNac() {
		return desdobroNac;
	}

	public void setDesdobroNac(String desdobroNac) {
		this.desdobroNac = desdobroNac;
	}

		public int getSequencia() {
		return sequencia;
	}

	public void setSequencia(int sequencia) {
		this.sequencia = sequencia;
	}

	/**
	 * The only BigDecimal value, so it reads as null rather than zero until it is set.
	 */
	public BigDecimal getQuantidade() {
		return quantidade;
	}

	public void setQuantidade(BigDecimal quantidade) {
		this.quantidade = quantidade;
	}

	public double getValorUnitario() {
		return valorUnitario;
	}


	public void setValorUnitario(double valorUnitario) {
		this.valorUnitario = valorUnitario;
	}
	/**
	 * Declared after the accessors, which Java allows. Like the fields above, they start at 0,
	 * null and 0.0.
	 */
	int sequencia;
	String desdobroNac;
	
	BigDecimal quantidade;
	
	double valorUnitario;
	
}
