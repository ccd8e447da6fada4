/*
 * Holds the tax data for one invoice item in a mutable object made of public fields plus private
 * fields behind getters and setters. The constructor seeds most amounts with zero and several
 * flags and codes with fixed defaults. The core setters pass their input through
 * BigDecimalUtil.getValueOrZero and round it, while the other setters store the argument as given.
 * clone builds a new holder that shares the same immutable BigDecimal values. Two static maps,
 * filled once at class load, turn a tax name into a type code and an incidence code.
 */
package br.com.meldaria.modelcore.comercial.impostos;

import br.com.meldaria.jape.vo.DynamicVO;

import com.meldaria.util.BigDecimalUtil;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

public class DadosImpostoItemNota {
    /**
     * Maps a tax name to an incidence code; it is filled only by the static block at the end of
     * the class and read only by getIncidencia, so lookups need the exact, case-sensitive key.
     */
    private static Map<String, Integer> incidenciaPorNome;
    /**
     * Maps a tax name to a type code, filled alongside incidenciaPorNome and read by getTipo; for
     * example "PIS" maps to 6 and "CPP" to 11.
     */
    private static Map<String, Integer> tipoPorNome;

    /**
     * Callers read and write the public fields directly, so values stored here are never rounded
     * or null-checked, unlike the private amounts routed through the rounding setters.
     */
    public BigDecimal IVA;
    public BigDecimal indiceBase;
    public BigDecimal indiceIVA;
    public BigDecimal indiceRedBase;
    public BigDecimal nuNota;
    public BigDecimal sequencia;
    public String comIVA;
    public String percVlr;
    public String retemFin;
    public boolean ipiIncideIcms;
    public boolean ivaReduzido;
    public boolean remover;
    /**
     * The constructor does not set CST and tipo, so they start at the int default 0; nuNota,
     * sequencia and comIVA start as null.
     */
    public int CST;
    public int tipo;
    public int tipoImposto;
    public int tipoIncidencia;

    /**
     * aliquota through vlrRepasseRed have setters that normalize and round, aliquota and
     * aliquotaNormal to four places and the rest to two; every later private field keeps whatever
     * its setter receives, including null.
     */
    private BigDecimal aliquota;
    private BigDecimal aliquotaNormal;
    private BigDecimal base;
    private BigDecimal baseReduzida;
    private BigDecimal pauta;
    private BigDecimal percRedBase;
    private BigDecimal valor;
    private BigDecimal vlrContabil;
    private BigDecimal vlrCred;
    private BigDecimal vlrRepasseRed;
    private String tipoDeducaoIss;
    private String codTribMunicipio;
    private BigDecimal codTipServico;
    private BigDecimal aliqIntDest;
    private BigDecimal percPartDifal;
    private BigDecimal vlrDifalDest;
    private BigDecimal vlrDifalRem;
    private BigDecimal percFcp;
    private BigDecimal vlrFcp;
    private BigDecimal baseDifal;
    private BigDecimal tipoCalcDifal;
    private BigDecimal aliqParaDifal;
    private BigDecimal vlrIcmsParaDifal;
    private String digitado;
    private BigDecimal baseFcp;
    private BigDecimal baseFCPInterno;
    private BigDecimal percFCPInterno;
    private BigDecimal vlrFCPInterno;
    private BigDecimal tipCalcFcpEspec;
    private boolean zerarDifalRem;
    private BigDecimal vlrRepDifalFcp;
    private String tipoInssEspecial;
    private BigDecimal percInssEspecial;
    private BigDecimal vlrInssEspecial;
    private BigDecimal aliquotaDiferencial;
    private BigDecimal valorDiferencial;
    private DynamicVO itemVO;
    private String entradaSaida;

    /**
     * The effective-value fields have plain setters, start at zero and are copied by clone.
     */
    private BigDecimal percRedBaseEfetivo;
    private BigDecimal baseRedEfetivo;
    private BigDecimal aliquotaEfetivo;
    private BigDecimal vlrEfetivo;
    private BigDecimal vlrRepasseRedSemDesconto;
    private BigDecimal baseNormDifIcms;

    /**
     * Seeds defaults so a fresh holder can be read without null checks on most amounts;
     * baseReduzida, tipoDeducaoIss, codTribMunicipio, codTipServico, tipCalcFcpEspec,
     * aliquotaDiferencial, valorDiferencial, itemVO and entradaSaida are left null.
     */
    public DadosImpostoItemNota() {
        this.IVA = BigDecimal.ZERO;
        this.indiceBase = BigDecimal.ZERO;
        this.indiceIVA = BigDecimal.ZERO;
        this.indiceRedBase = BigDecimal.ZERO;
        this.percVlr = "P";
        this.retemFin = "N";
        this.ipiIncideIcms = false;
        this.ivaReduzido = true;
        this.remover = true;
        this.aliquota = BigDecimal.ZERO;
        // Starts at -1 while every other rate starts at zero, so a negative aliquotaNormal can be
        // told apart from a rate explicitly set to zero.
        this.aliquotaNormal = BigDecimal.ONE.negate();
        this.base = BigDecimal.ZERO;
        this.pauta = BigDecimal.ZERO;
        this.percRedBase = BigDecimal.ZERO;
        this.valor = BigDecimal.ZERO;
        this.vlrContabil = BigDecimal.ZERO;
        this.vlrCred = BigDecimal.ZERO;
        this.vlrRepasseRed = BigDecimal.ZERO;
        this.tipoImposto = 1;
        this.tipoIncidencia = 1;
        this.aliqIntDest = BigDecimal.ZERO;
        this.percPartDifal = BigDecimal.ZERO;
        this.vlrDifalDest = BigDecimal.ZERO;
        this.vlrDifalRem = BigDecimal.ZERO;
        this.percFcp = BigDecimal.ZERO;
        this.vlrFcp = BigDecimal.ZERO;
        this.baseDifal = BigDecimal.ZERO;
        this.tipoCalcDifal = BigDecimal.ZERO;
        this.aliqParaDifal = BigDecimal.ZERO;
        this.vlrIcmsParaDifal = BigDecimal.ZERO;
        this.digitado = "N";
        this.baseFcp = BigDecimal.ZERO;
        this.baseFCPInterno = BigDecimal.ZERO;
        this.percFCPInterno = BigDecimal.ZERO;
        this.vlrFCPInterno = BigDecimal.ZERO;
        this.zerarDifalRem = false;
        this.vlrRepDifalFcp = BigDecimal.ZERO;
        this.tipoInssEspecial = "";
        this.percInssEspecial = BigDecimal.ZERO;
        this.vlrInssEspecial = BigDecimal.ZERO;

        this.percRedBaseEfetivo = BigDecimal.ZERO;
        this.baseRedEfetivo = BigDecimal.ZERO;
        this.aliquotaEfetivo = BigDecimal.ZERO;
        this.vlrEfetivo = BigDecimal.ZERO;
        this.vlrRepasseRedSemDesconto = BigDecimal.ZERO;
        this.baseNormDifIcms = BigDecimal.ZERO;
    }

    public BigDecimal getAliquota() {
        return this.aliquota;
    }

    public BigDecimal getAliquotaNormal() {
        return this.aliquotaNormal;
    }

    public BigDecimal getBase() {
        return this.base;
    }

    /**
     * Returns null until setBaseReduzida is called, because the constructor leaves baseReduzida
     * unset.
     */
    public BigDecimal getBaseReduzida() {
        return this.baseReduzida;
    }

    /**
     * Looks the name up in incidenciaPorNome; a name not among the five registered keys gives a
     * null Integer, and intValue then throws NullPointerException. Each registered name returns 0.
     */
    public static int getIncidencia(String nome) {
        return incidenciaPorNome.get(nome).intValue();
    }

    /**
     * Works like getIncidencia against tipoPorNome: getTipo("COFINS") returns 7, while
     * getTipo("cofins") finds no key and throws NullPointerException on the null result.
     */
    public static int getTipo(String nome) {
        return tipoPorNome.get(nome).intValue();
    }

    public BigDecimal getPauta() {
        return this.pauta;
    }

    public BigDecimal getPercRedBase() {
        return this.percRedBase;
    }

    public BigDecimal getValor() {
        return this.valor;
    }

    public BigDecimal getVlrContabil() {
        return this.vlrContabil;
    }

    public BigDecimal getVlrCred() {
        return this.vlrCred;
    }

    public BigDecimal getVlrRepasseRed() {
        return this.vlrRepasseRed;
    }

    public BigDecimal getBaseDifal() {
        return baseDifal;
    }

    public BigDecimal getTipoCalcDifal() {
        return tipoCalcDifal;
    }

    public BigDecimal getAliqParaDifal() {
        return aliqParaDifal;
    }

    public BigDecimal getVlrIcmsParaDifal() {
        return vlrIcmsParaDifal;
    }

    public String getTipoInssEspecial() {
        return tipoInssEspecial;
    }

    public BigDecimal getPercInssEspecial() {
        return percInssEspecial;
    }

    public BigDecimal getVlrInssEspecial() {
        return vlrInssEspecial;
    }

    public void setAliquota(BigDecimal aliquota) {
        // A null argument goes through getValueOrZero before rounding, and the rate keeps four
        // decimal places where the amount setters below keep two.
        this.aliquota = BigDecimalUtil.getRounded(BigDecimalUtil.getValueOrZero(aliquota), 4);
    }

    public void setAliquotaNormal(BigDecimal aliquotaNormal) {
        this.aliquotaNormal = BigDecimalUtil.getRounded(BigDecimalUtil.getValueOrZero(aliquotaNormal), 4);
    }

    public void setBase(BigDecimal base) {
        // setBase and the setters that follow it round to two decimal places after the same
        // getValueOrZero step, so whatever a getter returns afterward is already at that scale.
        this.base = BigDecimalUtil.getRounded(BigDecimalUtil.getValueOrZero(base), 2);
    }

    public void setBaseReduzida(BigDecimal base) {
        this.baseReduzida = BigDecimalUtil.getRounded(BigDecimalUtil.getValueOrZero(base), 2);
    }

    public void setPauta(BigDecimal pauta) {
        this.pauta = BigDecimalUtil.getRounded(BigDecimalUtil.getValueOrZero(pauta), 2);
    }

    public void setPercRedBase(BigDecimal percRedBase) {
        this.percRedBase = BigDecimalUtil.getRounded(BigDecimalUtil.getValueOrZero(percRedBase), 2);
    }

    public void setValor(BigDecimal valor) {
        this.valor = BigDecimalUtil.getRounded(BigDecimalUtil.getValueOrZero(valor), 2);
    }

    public void setVlrContabil(BigDecimal vlrContabil) {
        this.vlrContabil = BigDecimalUtil.getRounded(BigDecimalUtil.getValueOrZero(vlrContabil), 2);
    }

    public void setVlrCred(BigDecimal vlrCred) {
        this.vlrCred = BigDecimalUtil.getRounded(BigDecimalUtil.getValueOrZero(vlrCred), 2);
    }

    public void setVlrRepasseRed(BigDecimal vlrRepasseRed) {
        this.vlrRepasseRed = BigDecimalUtil.getRounded(BigDecimalUtil.getValueOrZero(vlrRepasseRed), 2);
    }

    public void setBaseDifal(BigDecimal baseDifal) {
        // Unlike the setters above, this and the later setters store the argument unrounded and
        // accept null, which later arithmetic on the field would have to tolerate.
        this.baseDifal = baseDifal;
    }

    public void setTipoCalcDifal(BigDecimal tipoCalcDifal) {
        this.tipoCalcDifal = tipoCalcDifal;
    }

    public void setAliqParaDifal(BigDecimal aliqParaDifal) {
        this.aliqParaDifal = aliqParaDifal;
    }

    public void setVlrIcmsParaDifal(BigDecimal vlrIcmsParaDifal) {
        this.vlrIcmsParaDifal = vlrIcmsParaDifal;
    }

    /**
     * Returns its own argument, so a caller can store the value and use it in one expression.
     */
    public String setTipoInssEspecial(String tipoInssEspecial) {
        this.tipoInssEspecial = tipoInssEspecial;
        return tipoInssEspecial;
    }

    public BigDecimal setPercInssEspecial(BigDecimal percInssEspecial) {
        this.percInssEspecial = percInssEspecial;
        return percInssEspecial;
    }

    public BigDecimal setVlrInssEspecial(BigDecimal vlrInssEspecial) {
        this.vlrInssEspecial = vlrInssEspecial;
        return vlrInssEspecial;
    }

    @Override
    public Object clone() {
        // Builds the copy with the constructor rather than super.clone, so the class needs no
        // Cloneable and no CloneNotSupportedException can occur; any field not assigned below
        // keeps its constructor default in the copy.
        DadosImpostoItemNota n = new DadosImpostoItemNota();

        n.IVA = this.IVA;
        n.indiceBase = this.indiceBase;
        n.indiceIVA = this.indiceIVA;
        n.indiceRedBase = this.indiceRedBase;
        n.nuNota = this.nuNota;
        n.sequencia = this.sequencia;
        n.comIVA = this.comIVA;
        n.percVlr = this.percVlr;
        n.retemFin = this.retemFin;
        n.ipiIncideIcms = this.ipiIncideIcms;
        n.ivaReduzido = this.ivaReduzido;
        n.remover = this.remover;
        n.CST = this.CST;
        n.tipo = this.tipo;
        n.tipoImposto = this.tipoImposto;
        n.tipoIncidencia = this.tipoIncidencia;
        // aliquotaNormal, digitado, itemVO and entradaSaida are not assigned here, so the copy has
        // aliquotaNormal -1, digitado "N" and null for itemVO and entradaSaida whatever the source
        // held.
        n.aliquota = this.aliquota;
        n.base = this.base;
        n.baseReduzida = this.baseReduzida;
        n.pauta = this.pauta;
        n.percRedBase = this.percRedBase;
        n.valor = this.valor;
        n.vlrContabil = this.vlrContabil;
        n.vlrCred = this.vlrCred;
        n.vlrRepasseRed = this.vlrRepasseRed;
        n.tipoDeducaoIss = this.tipoDeducaoIss;
        n.codTribMunicipio = this.codTribMunicipio;
        n.codTipServico = this.codTipServico;
        // The unqualified names here refer to this instance's fields, exactly as the
        // this-qualified lines above do.
        n.aliqIntDest = aliqIntDest;
        n.percPartDifal = percPartDifal;
        n.vlrDifalDest = vlrDifalDest;
        n.vlrDifalRem = vlrDifalRem;
        n.percFcp = percFcp;
        n.vlrFcp = vlrFcp;
        n.baseDifal = baseDifal;
        n.tipoCalcDifal = tipoCalcDifal;
        n.baseFcp = baseFcp;
        n.baseFCPInterno = baseFCPInterno;
        n.percFCPInterno = percFCPInterno;
        n.vlrFCPInterno = vlrFCPInterno;
        n.tipCalcFcpEspec = tipCalcFcpEspec;
        n.zerarDifalRem = zerarDifalRem;
        n.aliqParaDifal = aliqParaDifal;
        n.vlrIcmsParaDifal = vlrIcmsParaDifal;
        n.vlrRepDifalFcp = vlrRepDifalFcp;
        n.tipoInssEspecial = tipoInssEspecial;
        n.percInssEspecial = percInssEspecial;
        n.vlrInssEspecial = vlrInssEspecial;
        n.aliquotaDiferencial = this.aliquotaDiferencial;
        n.valorDiferencial = this.valorDiferencial;

        // The BigDecimal references are shared, which is harmless because BigDecimal is immutable;
        // replacing a value on either object does not affect the other.
        n.percRedBaseEfetivo = this.percRedBaseEfetivo;
        n.baseRedEfetivo = this.baseRedEfetivo;
        n.aliquotaEfetivo = this.aliquotaEfetivo;
        n.vlrEfetivo = this.vlrEfetivo;
        n.vlrRepasseRedSemDesconto = this.vlrRepasseRedSemDesconto;
        n.baseNormDifIcms = this.baseNormDifIcms;

        return n;
    }

    public String getTipoDeducaoIss() {
        return this.tipoDeducaoIss;
    }

    public void setTipoDeducaoIss(String tipoDeducaoIss) {
        this.tipoDeducaoIss = tipoDeducaoIss;
    }

    public String getCodTribMunicipio() {
        return this.codTribMunicipio;
    }

    public void setCodTribMunicipio(String codTribMunicipio) {
        this.codTribMunicipio = codTribMunicipio;
    }

    public BigDecimal getCodTipServico() {
        return this.codTipServico;
    }

    public void setCodTipServico(BigDecimal codTipServico) {
        this.codTipServico = codTipServico;
    }

    public BigDecimal getAliqIntDest() {
        return this.aliqIntDest;
    }

    public void setAliqIntDest(BigDecimal aliqIntDest) {
        this.aliqIntDest = aliqIntDest;
    }

    public BigDecimal getPercPartDifal() {
        return this.percPartDifal;
    }

    public void setPercPartDifal(BigDecimal percPartDifal) {
        this.percPartDifal = percPartDifal;
    }

    public BigDecimal getVlrDifalDest() {
        return this.vlrDifalDest;
    }

    public void setVlrDifalDest(BigDecimal vlrDifalDest) {
        this.vlrDifalDest = vlrDifalDest;
    }

    public BigDecimal getVlrDifalRem() {
        return this.vlrDifalRem;
    }

    public void setVlrDifalRem(BigDecimal vlrDifalRem) {
        this.vlrDifalRem = vlrDifalRem;
    }

    public BigDecimal getPercFcp() {
        return this.percFcp;
    }

    public void setPercFcp(BigDecimal percFcp) {
        this.percFcp = percFcp;
    }

    public BigDecimal getVlrFcp() {
        return this.vlrFcp;
    }

    public void setVlrFcp(BigDecimal vlrFcp) {
        this.vlrFcp = vlrFcp;
    }

    public BigDecimal getBaseFcp() {
        return baseFcp;
    }

    public void setBaseFcp(BigDecimal baseFcp) {
        this.baseFcp = baseFcp;
    }

    public BigDecimal getBaseFCPInterno() {
        return baseFCPInterno;
    }

    public void setBaseFCPInterno(BigDecimal baseFCPInterno) {
        this.baseFCPInterno = baseFCPInterno;
    }

    public BigDecimal getPercFCPInterno() {
        return percFCPInterno;
    }

    public void setPercFCPInterno(BigDecimal percFCPInterno) {
        this.percFCPInterno = percFCPInterno;
    }

    public BigDecimal getVlrFCPInterno() {
        return vlrFCPInterno;
    }

    public void setVlrFCPInterno(BigDecimal vlrFCPInterno) {
        this.vlrFCPInterno = vlrFCPInterno;
    }

    public void setTipCalcFcpEspec(BigDecimal tipCalcFcpEspec) {
        this.tipCalcFcpEspec = tipCalcFcpEspec;
    }

    public boolean temDifalOuFundoCombateAPobrezaCalculado() {
        // Returns true as soon as one of the six fields is nonzero, checking left to right; with
        // aliqIntDest 0, percPartDifal 0 and vlrDifalDest 12.50 it stops at the third test and
        // returns true. Each of the six must be non-null, since the constructor zeros them but
        // their setters accept null and doubleValue would then throw NullPointerException.
        return this.aliqIntDest.doubleValue() != 0.0D || this.percPartDifal.doubleValue() != 0.0D || this.vlrDifalDest.doubleValue() != 0.0D || this.vlrDifalRem.doubleValue() != 0.0D || this.percFcp.doubleValue() != 0.0D || this.vlrFcp.doubleValue() != 0.0D;
    }

    public String getDigitado() {
        return this.digitado;
    }

    public void setDigitado(String digitado) {
        this.digitado = digitado;
    }

    public boolean isZerarDifalRem() {
        return zerarDifalRem;
    }

    public void setZerarDifalRem(boolean zerarDifalRem) {
        this.zerarDifalRem = zerarDifalRem;
    }

    public BigDecimal getVlrRepDifalFcp() {
        return vlrRepDifalFcp;
    }

    public void setVlrRepDifalFcp(BigDecimal vlrRepDifalFcp) {
        this.vlrRepDifalFcp = vlrRepDifalFcp;
    }

    public BigDecimal getAliquotaDiferencial() {
        return this.aliquotaDiferencial;
    }

    public void setAliquotaDiferencial(BigDecimal aliquotaDiferencial) {
        this.aliquotaDiferencial = aliquotaDiferencial;
    }

    public BigDecimal getValorDiferencial() {
        return this.valorDiferencial;
    }

    public void setValorDiferencial(BigDecimal valorDiferencial) {
        this.valorDiferencial = valorDiferencial;
    }

    public void setItemNota(DynamicVO itemVO) {
        // Keeps the caller's reference, so getItemVO returns the same object and changes made
        // through it are visible to both sides; clone does not carry it over.
        this.itemVO = itemVO;
    }

    public DynamicVO getItemVO() {
        return itemVO;
    }

    public void setEntradaSaida(String entradaSaida) {
        this.entradaSaida = entradaSaida;
    }

    public String getEntradaSaida() {
        return this.entradaSaida;
    }

    public BigDecimal getPercRedBaseEfetivo() {
        return this.percRedBaseEfetivo;
    }

    public void setPercRedBaseEfetivo(BigDecimal percRedBaseEfetivo) {
        this.percRedBaseEfetivo = percRedBaseEfetivo;
    }

    public BigDecimal getBaseRedEfetivo() {
        return this.baseRedEfetivo;
    }

    public void setBaseRedEfetivo(BigDecimal baseRedEfetivo) {
        this.baseRedEfetivo = baseRedEfetivo;
    }

    public BigDecimal getAliquotaEfetivo() {
        return this.aliquotaEfetivo;
    }

    public void setAliquotaEfetivo(BigDecimal aliquotaEfetivo) {
        this.aliquotaEfetivo = aliquotaEfetivo;
    }

    public BigDecimal getVlrEfetivo() {
        return this.vlrEfetivo;
    }

    public void setVlrEfetivo(BigDecimal vlrEfetivo) {
        this.vlrEfetivo = vlrEfetivo;
    }

    public BigDecimal getVlrRepasseRedSemDesconto() {
        return this.vlrRepasseRedSemDesconto;
    }

    public void setVlrRepasseRedSemDesconto(BigDecimal vlrRepasseRedSemDesconto) {
        this.vlrRepasseRedSemDesconto = vlrRepasseRedSemDesconto;
    }

    public BigDecimal getBaseNormDifIcms() {
        return baseNormDifIcms;
    }

    public void setBaseNormDifIcms(BigDecimal baseNormDifIcms) {
        this.baseNormDifIcms = baseNormDifIcms;
    }

    static {
        // The maps are built once when the class is initialized, before any static or instance
        // method can run, and are only read afterward.
        incidenciaPorNome = new HashMap<>();
        tipoPorNome = new HashMap<>();

        // All five registered names share incidence 0; only their type codes differ.
        incidenciaPorNome.put("PIS", 0);
        incidenciaPorNome.put("COFINS", 0);
        incidenciaPorNome.put("CSSL", 0);
        incidenciaPorNome.put("IRPJ", 0);
        incidenciaPorNome.put("CPP", 0);

        // Type codes are not consecutive: 8 is absent between COFINS and CSSL, so callers cannot
        // derive one code from another.
        tipoPorNome.put("PIS", 6);
        tipoPorNome.put("COFINS", 7);
        tipoPorNome.put("CSSL", 9);
        tipoPorNome.put("IRPJ", 10);
        tipoPorNome.put("CPP", 11);
    }
}
