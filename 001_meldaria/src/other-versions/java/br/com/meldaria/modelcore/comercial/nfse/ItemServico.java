/*
 * Holds the data of one service line of an NFS-e, with no logic beyond plain accessors.
 * Descriptive and display fields such as quantity, unit price, total, discount and rate are kept
 * as Strings. The per-tax bases and values for PIS, COFINS, CSLL, INSS, IRF and ISS are doubles.
 * Every field is protected, so subclasses and classes in the same package can read and write them
 * directly as well as through the accessors.
 */
package br.com.meldaria.modelcore.comercial.nfse;

public class ItemServico {
    protected String descricao;
    /**
     * Quantity and the monetary fields below are kept as text, so any formatting or parsing to
     * numbers is left to whoever fills or reads them.
     */
    protected String quantidade;
    protected String valorUnitario;
    protected String valorTotal;
    protected String valorDesconto;
    protected String temISS;
    protected String codTribMunIss;
    protected String valorAliquota;
    protected String codVol;
    protected String sequencia;
    protected String codProd;
    /**
     * The double fields default to 0.0, so a tax that is never set reads as zero rather than null.
     */
    protected double basePIS;
    protected double valorPIS;
    /**
     * The net value sits among the tax fields but belongs to no single tax.
     */
    protected double vlrLiq;
    protected double baseCOFINS;
    protected double valorCOFINS;
    protected double baseCSLL;
    protected double valorCSLL;
    protected double baseINSS;
    protected double valorINSS;
    protected double baseIRF;
    protected double valorIRF;
    protected double baseISS;
    protected double valorISS;
    /**
     * ISS deductions are an absolute amount, unlike percDeducoesISS, which holds a percentage.
     */
    protected double deducoesISS;
    protected double aliqISS;
    /**
     * Unlike every other field, this one has no getter or setter, so it can be reached only
     * through direct field access from a subclass or the same package.
     */
    protected double percDeducoesISS;
    /**
     * The CNAE is a String and can stay null when the line has none.
     */
    protected String cnae;

    public String getDescricao() {
        return descricao;
    }
    public void setDescricao(String descricao) {
        this.descricao = descricao;
    }
    public String getQuantidade() {
        return quantidade;
    }
    public void setQuantidade(String quantidade) {
        this.quantidade = quantidade;
    }
    public String getValorUnitario() {
        return valorUnitario;
    }
    public void setValorUnitario(String valorUnitario) {
        this.valorUnitario = valorUnitario;
    }
    public String getValorTotal() {
        return valorTotal;
    }
    public void setValorTotal(String valorTotal) {
        this.valorTotal = valorTotal;
    }
    public String getValorDesconto() {
        return valorDesconto;
    }
    public void setValorDesconto(String valorDesconto) {
        this.valorDesconto = valorDesconto;
    }
    public String getTemISS() {
        return temISS;
    }
    public void setTemISS(String temISS) {
        this.temISS = temISS;
    }
    public String getCodTribMunIss() {
        return codTribMunIss;
    }
    public void setCodTribMunIss(String codTribMunIss) {
        this.codTribMunIss = codTribMunIss;
    }
    public String getValorAliquota() {
        return valorAliquota;
    }
    public void setValorAliquota(String valorAliquota) {
        this.valorAliquota = valorAliquota;
    }
    public String getCodVol() {
        return codVol;
    }
    public void setCodVol(String codVol) {
        this.codVol = codVol;
    }

    /**
     * The sequence and product code are also text, so any numeric key built from them has to be
     * parsed by the caller.
     */
    public String getSequencia() {
        return sequencia;
    }

    public void setSequencia(String sequencia) {
        this.sequencia = sequencia;
    }

    public String getCodProd() {
        return codProd;
    }

    public void setCodProd(String codProd) {
        this.codProd = codProd;
    }

    public double getBasePIS() {
        return basePIS;
    }

    public void setBasePIS(double basePIS) {
        this.basePIS = basePIS;
    }

    public double getValorPIS() {
        return valorPIS;
    }

    public void setValorPIS(double valorPIS) {
        this.valorPIS = valorPIS;
    }

    public double getVlrLiq() {
        return vlrLiq;
    }

    public void setVlrLiq(double vlrLiq) {
        this.vlrLiq = vlrLiq;
    }

    public double getBaseCOFINS() {
        return baseCOFINS;
    }

    public void setBaseCOFINS(double baseCOFINS) {
        this.baseCOFINS = baseCOFINS;
    }

    public double getValorCOFINS() {
        return valorCOFINS;
    }

    public void setValorCOFINS(double valorCOFINS) {
        this.valorCOFINS = valorCOFINS;
    }

    public double getBaseCSLL() {
        return baseCSLL;
    }

    public void setBaseCSLL(double baseCSLL) {
        this.baseCSLL = baseCSLL;
    }

    public double getValorCSLL() {
        return valorCSLL;
    }

    public void setValorCSLL(double valorCSLL) {
        this.valorCSLL = valorCSLL;
    }

    public double getBaseINSS() {
        return baseINSS;
    }

    public void setBaseINSS(double baseINSS) {
        this.baseINSS = baseINSS;
    }

    public double getValorINSS() {
        return valorINSS;
    }

    public void setValorINSS(double valorINSS) {
        this.valorINSS = valorINSS;
    }

    public double getBaseIRF() {
        return baseIRF;
    }

    public void setBaseIRF(double baseIRF) {
        this.baseIRF = baseIRF;
    }

    public double getValorIRF() {
        return valorIRF;
    }

    public void setValorIRF(double valorIRF) {
        this.valorIRF = valorIRF;
    }

    public double getBaseISS() {
        return baseISS;
    }

    public void setBaseISS(double baseISS) {
        this.baseISS = baseISS;
    }

    public double getValorISS() {
        return valorISS;
    }

    public void setValorISS(double valorISS) {
        this.valorISS = valorISS;
    }

    public double getDeducoesISS() {
        return deducoesISS;
    }

    public void setDeducoesISS(double deducoesISS) {
        this.deducoesISS = deducoesISS;
    }

    public double getAliqISS() {
        return aliqISS;
    }

    public void setAliqISS(double aliqISS) {
        this.aliqISS = aliqISS;
    }

    public String getCnae() {
        return cnae;
    }

    /**
     * The setters assign directly with no validation or trimming, so null and empty values are
     * stored as given.
     */
    public void setCnae(String cnae) {
        this.cnae = cnae;
    }

}
