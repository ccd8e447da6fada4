/*
 * Mutable bean with no logic that carries the flags, state codes, note identifiers, amounts, rates
 * and the item DynamicVO used by a DifICMS calculation. Callers fill it through setters and read
 * it back through getters. Booleans start false; Strings and some BigDecimals start null; the
 * other BigDecimals start at BigDecimal.ZERO, so only those are fit for arithmetic before being
 * set.
 */
package br.com.meldaria.modelcore.comercial.impostos;

import br.com.meldaria.jape.vo.DynamicVO;

import java.math.BigDecimal;

public class DadosCalculoDifICMS {

    private boolean calcDifItem;
    private boolean gravarSeparado;
    /**
     * metodoDeCalculo and calcDifICMS are free Strings; nothing here checks their values, so any
     * code set is stored as given.
     */
    private String metodoDeCalculo;
    private boolean consideraFcpInterno;
    private boolean consideraAliquotaNormalSN;
    private boolean isAliqIntSExc;
    private String calcDifICMS;
    private String origem;
    private String ufOrigem;
    private String ufDestino;
    /**
     * nuNota and sequencia start null, and nothing here checks that they are set before use.
     */
    private BigDecimal nuNota;
    private BigDecimal sequencia;
    /**
     * ufEmp is a BigDecimal while ufOrigem and ufDestino are Strings, so these state codes cannot
     * be compared directly.
     */
    private BigDecimal ufEmp = BigDecimal.ZERO;
    /**
     * vlrContabil and baseICMS have no default and stay null until set, unlike the rates and
     * values that start at zero.
     */
    private BigDecimal vlrContabil;
    private BigDecimal baseICMS;
    /**
     * Defaults to zero so an unset rate or value adds nothing to a sum. No setter guards against
     * null, so passing null replaces the zero.
     */
    private BigDecimal aliqICMS = BigDecimal.ZERO;
    private BigDecimal aliqNormalIcmsSN = BigDecimal.ZERO;
    private BigDecimal vlrICMS = BigDecimal.ZERO;
    private BigDecimal vlrDifICMS = BigDecimal.ZERO;
    private BigDecimal idAliqDiferenca = BigDecimal.ZERO;
    private BigDecimal aliqDiferenca = BigDecimal.ZERO;
    private BigDecimal vlrIPI = BigDecimal.ZERO;
    /**
     * codProd and codGrupoProd default to null.
     */
    private BigDecimal codProd;
    private BigDecimal codGrupoProd;
    private BigDecimal aliqFcpInterno = BigDecimal.ZERO;
    private BigDecimal vlrSubSt = BigDecimal.ZERO;
    /**
     * Kept by reference: setItemNotaVO stores the given object and getItemNotaVO returns that same
     * object, so changes made through either side are shared.
     */
    private DynamicVO itemNotaVO;

    public DadosCalculoDifICMS() {
    }

    public boolean isConsideraAliquotaNormalSN() {
        return consideraAliquotaNormalSN;
    }

    public void setConsideraAliquotaNormalSN(boolean consideraAliquotaNormalSN) {
        this.consideraAliquotaNormalSN = consideraAliquotaNormalSN;
    }

    public BigDecimal getAliqNormalIcmsSN() {
        return aliqNormalIcmsSN;
    }

    public void setAliqNormalIcmsSN(BigDecimal aliqNormalIcmsSN) {
        this.aliqNormalIcmsSN = aliqNormalIcmsSN;
    }

    public boolean isCalcDifItem() {
        return calcDifItem;
    }

    public void setCalcDifItem(boolean calcDifItem) {
        this.calcDifItem = calcDifItem;
    }

    public boolean isGravarSeparado() {
        return gravarSeparado;
    }

    public void setGravarSeparado(boolean gravarSeparado) {
        this.gravarSeparado = gravarSeparado;
    }

    public String getMetodoDeCalculo() {
        return metodoDeCalculo;
    }

    public void setMetodoDeCalculo(String metodoDeCalculo) {
        this.metodoDeCalculo = metodoDeCalculo;
    }

    public boolean isConsideraFcpInterno() {
        return consideraFcpInterno;
    }

    public void setConsideraFcpInterno(boolean consideraFcpInterno) {
        this.consideraFcpInterno = consideraFcpInterno;
    }

    public String getCalcDifICMS() {
        return calcDifICMS;
    }

    public void setCalcDifICMS(String calcDifICMS) {
        this.calcDifICMS = calcDifICMS;
    }

    public String getOrigem() {
        return origem;
    }

    public void setOrigem(String origem) {
        this.origem = origem;
    }

    public String getUfOrigem() {
        return ufOrigem;
    }

    public void setUfOrigem(String ufOrigem) {
        this.ufOrigem = ufOrigem;
    }

    public String getUfDestino() {
        return ufDestino;
    }

    public void setUfDestino(String ufDestino) {
        this.ufDestino = ufDestino;
    }

    public BigDecimal getNuNota() {
        return nuNota;
    }

    public void setNuNota(BigDecimal nuNota) {
        this.nuNota = nuNota;
    }

    public BigDecimal getSequencia() {
        return sequencia;
    }

    public void setSequencia(BigDecimal sequencia) {
        this.sequencia = sequencia;
    }

    public BigDecimal getUfEmp() {
        return ufEmp;
    }

    public void setUfEmp(BigDecimal ufEmp) {
        this.ufEmp = ufEmp;
    }

    public BigDecimal getVlrContabil() {
        return vlrContabil;
    }

    public void setVlrContabil(BigDecimal vlrContabil) {
        this.vlrContabil = vlrContabil;
    }

    public BigDecimal getBaseICMS() {
        return baseICMS;
    }

    public void setBaseICMS(BigDecimal baseICMS) {
        this.baseICMS = baseICMS;
    }

    public BigDecimal getAliqICMS() {
        return aliqICMS;
    }

    public void setAliqICMS(BigDecimal aliqICMS) {
        this.aliqICMS = aliqICMS;
    }

    public BigDecimal getVlrICMS() {
        return vlrICMS;
    }

    public void setVlrICMS(BigDecimal vlrICMS) {
        this.vlrICMS = vlrICMS;
    }

    public BigDecimal getVlrDifICMS() {
        return vlrDifICMS;
    }

    public void setVlrDifICMS(BigDecimal vlrDifICMS) {
        this.vlrDifICMS = vlrDifICMS;
    }

    public BigDecimal getIdAliqDiferenca() {
        return idAliqDiferenca;
    }

    public void setIdAliqDiferenca(BigDecimal idAliqDiferenca) {
        this.idAliqDiferenca = idAliqDiferenca;
    }

    public BigDecimal getAliqDiferenca() {
        return aliqDiferenca;
    }

    public void setAliqDiferenca(BigDecimal aliqDiferenca) {
        this.aliqDiferenca = aliqDiferenca;
    }

    public BigDecimal getVlrIPI() {
        return vlrIPI;
    }

    public void setVlrIPI(BigDecimal vlrIPI) {
        this.vlrIPI = vlrIPI;
    }

    public BigDecimal getCodProd() {
        return codProd;
    }

    public void setCodProd(BigDecimal codProd) {
        this.codProd = codProd;
    }

    public BigDecimal getCodGrupoProd() {
        return codGrupoProd;
    }

    public void setCodGrupoProd(BigDecimal codGrupoProd) {
        this.codGrupoProd = codGrupoProd;
    }

    public BigDecimal getAliqFcpInterno() {
        return aliqFcpInterno;
    }

    public void setAliqFcpInterno(BigDecimal aliqFcpInterno) {
        this.aliqFcpInterno = aliqFcpInterno;
    }

    public BigDecimal getVlrSubSt() {
        return vlrSubSt;
    }

    public void setVlrSubSt(BigDecimal vlrSubSt) {
        this.vlrSubSt = vlrSubSt;
    }

    public DynamicVO getItemNotaVO() {
        return itemNotaVO;
    }

    public void setItemNotaVO(DynamicVO itemNotaVO) {
        this.itemNotaVO = itemNotaVO;
    }

    /**
     * isAliqIntSExc and setIsAliqIntSExc map to different JavaBeans property names (aliqIntSExc
     * and isAliqIntSExc). Code that binds properties by introspection will not pair them, so call
     * these methods directly.
     */
    public boolean isAliqIntSExc() {
        return isAliqIntSExc;
    }

    public void setIsAliqIntSExc(boolean isAliqIntSExc) {
        this.isAliqIntSExc = isAliqIntSExc;
    }
}
