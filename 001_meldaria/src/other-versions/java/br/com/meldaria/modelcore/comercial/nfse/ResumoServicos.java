/*
 * Holds the service totals for one note: service amounts, discounts, tax bases and tax values for
 * PIS, COFINS, CSLL, IRF, INSS and ISS, along with text codes, flags and a collection of
 * deductions. Every public method is a plain getter or setter. None of them computes, checks or
 * links values, so the caller must set each figure and keep related figures consistent. A new
 * object starts with every number at 0.0, every String and the deductions collection null, the six
 * tax flags true and codTribIss at -1.
 */
package br.com.meldaria.modelcore.comercial.nfse;

import java.util.Collection;

public class ResumoServicos
{
    /**
     * Each valor field is stored separately from its matching base field; setting a base never
     * recalculates the value, and setting a value never changes the base.
     */
    double     valorPIS;
    double     valorCOFINS;
    double     valorCSLL;
    double     valorIRF;
    double     valorINSS;
    double     valorISS;

    /**
     * The ISS base is not reduced by deducoesISS here; whether deductions are already applied
     * depends on what the caller stores.
     */
    double baseISS;

    /**
     * Soma das deducoes do ISS.
     */
    double deducoesISS;

    double basePIS;
    double baseCOFINS;
    double baseCSLL;

    double baseIRF;
    double baseINSS;
    double aliquotaISS;
    /**
     * valorISSRetido is not tied to issRetido: setting an amount does not set the flag, and
     * clearing the flag does not zero the amount.
     */
    double valorISSRetido;
    double valorOutrasRetencoes;
    double valorServicos;
    double totalDescontoItens;
    double valorTotalLiq;
    double valorDescontoIncodicionado;
    /**
     * Both totals are stored as given, not summed from the single retention or deduction fields,
     * so they can differ from those fields if the caller does not keep them in step.
     */
    double valorTotalRetencoes;
    double valorTotalDeducoes;

    String itemLista;
    String cnae;
    String descricao;
    String descricaoServicos;
    String codTribMun;
    String tribForaMunicipio;
    String localTributacao;

    String nroProcesso;
    String codNbs;
    /**
     * Starts false, unlike the six tax flags below, which start true.
     */
    boolean issRetido;

    /**
     * Null until setDeducoesDsf is called; code that loops over it must first check for null on a
     * fresh object.
     */
    Collection<DeducaoDsf> deducoesDsf;

    /**
     * Inner non-static class, so each instance belongs to an enclosing ResumoServicos; its three
     * fields have no accessors, so only code in this class reads or writes them.
     */
    private class DeducaoDsf
    {
        String tipoDeducao;
        double percentual;
        double valor;
    }

    /**
     * These six flags start true, so each tax is on by default and must be switched off explicitly
     * with its setter.
     */
    boolean pisNota      = true;
    boolean cofinsNota   = true;
    boolean csllNota     = true;
    boolean irfNota      = true;
    boolean inssNota     = true;
    boolean issNota      = true;

    /**
     * Stored apart from valorDescontoIncodicionado; neither setter changes the other field.
     */
    double valorDescontoCondicionado;

    // -1 quando nao informado
    int     codTribIss = -1;

    /**
     * percCMTMun and qtdPercCMTMun both start at 0 and are set independently; neither setter
     * updates the other.
     */
    double percCMTMun;

    int qtdPercCMTMun;

    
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
	/**
	 * The getter and setter keep the field's spelling, so callers and any name-based mapping must
	 * use that exact spelling.
	 */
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
	 * Returns the stored collection itself, not a copy, so changes made through it are seen by
	 * every holder of this object.
	 */
	public Collection<DeducaoDsf> getDeducoesDsf() {
		return deducoesDsf;
	}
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
	/**
	 * Returns -1 on a new object until setCodTribIss is called; the setter accepts any int, so
	 * passing -1 puts back the unset marker.
	 */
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
	 * These accessors spell the name with a lowercase c, unlike the others, so callers must use
	 * getcodNbs and setcodNbs exactly.
	 */
	public String getcodNbs() {
		return codNbs;
	}
	public void setcodNbs(String codNbs) {
		this.codNbs = codNbs;
	}
}
