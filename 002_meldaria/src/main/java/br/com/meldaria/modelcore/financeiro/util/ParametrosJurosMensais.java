/*
 * Holds, as plain mutable state, the settings for multa, juro and Desc on an amount, kept in two
 * parallel sets: the unsuffixed fields and a twin set whose names end in Desp. The class does no
 * arithmetic and no checks: each setter stores its argument unchanged and each getter returns the
 * stored value, so any rule that combines the flags belongs to the callers. An instance that is
 * never set reads as zero days, zero percentages, every flag false and both TipoJuro fields null.
 * Nothing is synchronized, so an instance shared between threads needs outside coordination.
 */
package br.com.meldaria.modelcore.financeiro.util;

/**
 * Every unsuffixed field has exactly one Desp twin of the same type, so adding a field to one set
 * usually means adding the matching field, getter and setter to the other to keep them in step.
 */
public class ParametrosJurosMensais {

    // Gerais
    private int diasCarencia;
    /**
     * Like diasCarencia, this is an int with no bounds check, so negative values are stored as
     * given. These two are the only day counts in the class, so the XDias flags below hold no
     * number of their own.
     */
    private int diasCarenciaDesp;

    // Multa
    private double percMulta;
    /**
     * These are four independent booleans, not a single choice, so nothing here stops several from
     * being true together; the order in which they are tested, and which one wins, is decided by
     * the caller.
     */
    private boolean zerarMultaAteXDiasVenc;
    private boolean zerarMultaNoVenc;
    private boolean zerarMultaAntesVenc;
    private boolean recalcularMultaAposVenc;

    // Juro
    private double percJuro;
    /**
     * These match the multa flags one for one. percJuro above is a double with no stated unit, so
     * whether 2 means two percent or two hundred percent depends on the code that reads it.
     */
    private boolean zerarJurosAteXDiasVenc;
    private boolean zerarJurosNoVenc;
    private boolean zerarJurosAntesVenc;
    private boolean recalcularJurosAposVenc;

    // Desconto
    private double percDesc;
    /**
     * Desc flags differ from the multa and juro flags: one zerar flag covers up to X days, one
     * covers after X days, and the due date and the time before it have manter flags rather than
     * zerar flags.
     */
    private boolean zerarDescAteXDiasVenc;
    /**
     * Starts as null, not SIMPLES, until setTipoJuro is called, so a reader that switches on it
     * must handle null. It sits in the Desc block but is the only TipoJuro field of the unsuffixed
     * set.
     */
    private TipoJuro tipoJuro;
    private boolean zerarDescAposXDiasVenc;
    private boolean manterDescNoVenc;
    private boolean manterDescAntesVenc;

    //Moeda
    private boolean ignorarAtualizacaoPelaMoeda;

    // Despesa
    private double percMultaDesp;
    private boolean zerarMultaAteXDiasVencDesp;
    private boolean zerarMultaNoVencDesp;
    private boolean zerarMultaAntesVencDesp;
    private boolean recalcularMultaAposVencDesp;

    private double percJuroDesp;
    private boolean zerarJurosAteXDiasVencDesp;
    private boolean zerarJurosNoVencDesp;
    private boolean zerarJurosAntesVencDesp;
    private boolean recalcularJurosAposVencDesp;

    private double percDescDesp;
    private boolean zerarDescAteXDiasVencDesp;
    /**
     * Independent of tipoJuro: setting one never changes the other, so a caller that wants both
     * sets to use the same mode must set both.
     */
    private TipoJuro tipoJuroDesp;
    private boolean zerarDescAposXDiasVencDesp;
    private boolean manterDescNoVencDesp;
    private boolean manterDescAntesVencDesp;

    private boolean ignorarAtualizacaoPelaMoedaDesp;

    public int getDiasCarencia() {
        return diasCarencia;
    }

    /**
     * Accepts any int, including negatives. Nothing ties it to diasCarenciaDesp, so the two can
     * differ.
     */
    public void setDiasCarencia(int diasCarencia) {
        this.diasCarencia = diasCarencia;
    }

    public double getPercMulta() {
        return percMulta;
    }

    /**
     * Stores the double as given: NaN, infinities and negatives are all accepted, and no rounding
     * is done, so a value such as 0.1 keeps its binary approximation.
     */
    public void setPercMulta(double percMulta) {
        this.percMulta = percMulta;
    }

    public double getPercJuro() {
        return percJuro;
    }

    public void setPercJuro(double percJuro) {
        this.percJuro = percJuro;
    }

    public double getPercDesc() {
        return percDesc;
    }

    public void setPercDesc(double percDesc) {
        this.percDesc = percDesc;
    }

    public int getDiasCarenciaDesp() {
        return diasCarenciaDesp;
    }

    public void setDiasCarenciaDesp(int diasCarenciaDesp) {
        this.diasCarenciaDesp = diasCarenciaDesp;
    }

    public double getPercMultaDesp() {
        return percMultaDesp;
    }

    public void setPercMultaDesp(double percMultaDesp) {
        this.percMultaDesp = percMultaDesp;
    }

    public double getPercJuroDesp() {
        return percJuroDesp;
    }

    public void setPercJuroDesp(double percJuroDesp) {
        this.percJuroDesp = percJuroDesp;
    }

    public double getPercDescDesp() {
        return percDescDesp;
    }

    public void setPercDescDesp(double percDescDesp) {
        this.percDescDesp = percDescDesp;
    }

    /**
     * Two constants. Code that switches on a TipoJuro read from this class should also cover null,
     * since neither field of this type is initialised.
     */
    public enum TipoJuro {
        SIMPLES,
        COMPOSTO
    }

    public TipoJuro getTipoJuro() {
        return tipoJuro;
    }

    /**
     * Accepts null, which puts the field back to its initial unset state.
     */
    public void setTipoJuro(TipoJuro tipoJuro) {
        this.tipoJuro = tipoJuro;
    }

    /**
     * The is prefix follows the JavaBeans naming for boolean properties, so bean-based mappers see
     * a property named zerarMultaNoVenc.
     */
    public boolean isZerarMultaNoVenc() {
        return zerarMultaNoVenc;
    }

    public void setZerarMultaNoVenc(boolean zerarMultaNoVenc) {
        this.zerarMultaNoVenc = zerarMultaNoVenc;
    }

    public boolean isZerarMultaNoVencDesp() {
        return zerarMultaNoVencDesp;
    }

    public void setZerarMultaNoVencDesp(boolean zerarMultaNoVencDesp) {
        this.zerarMultaNoVencDesp = zerarMultaNoVencDesp;
    }

    public boolean isZerarJurosNoVenc() {
        return zerarJurosNoVenc;
    }

    public void setZerarJurosNoVenc(boolean zerarJurosNoVenc) {
        this.zerarJurosNoVenc = zerarJurosNoVenc;
    }

    public boolean isZerarJurosNoVencDesp() {
        return zerarJurosNoVencDesp;
    }

    public void setZerarJurosNoVencDesp(boolean zerarJurosNoVencDesp) {
        this.zerarJurosNoVencDesp = zerarJurosNoVencDesp;
    }

    public boolean isManterDescNoVenc() {
        return manterDescNoVenc;
    }

    public void setManterDescNoVenc(boolean manterDescNoVenc) {
        this.manterDescNoVenc = manterDescNoVenc;
    }

    public boolean isManterDescNoVencDesp() {
        return manterDescNoVencDesp;
    }

    public void setManterDescNoVencDesp(boolean manterDescNoVencDesp) {
        this.manterDescNoVencDesp = manterDescNoVencDesp;
    }

    public boolean isRecalcularMultaAposVenc() {
        return recalcularMultaAposVenc;
    }

    public void setRecalcularMultaAposVenc(boolean recalcularMultaAposVenc) {
        this.recalcularMultaAposVenc = recalcularMultaAposVenc;
    }

    public boolean isRecalcularMultaAposVencDesp() {
        return recalcularMultaAposVencDesp;
    }

    public void setRecalcularMultaAposVencDesp(boolean recalcularMultaAposVencDesp) {
        this.recalcularMultaAposVencDesp = recalcularMultaAposVencDesp;
    }

    public boolean isRecalcularJurosAposVenc() {
        return recalcularJurosAposVenc;
    }

    public void setRecalcularJurosAposVenc(boolean recalcularJurosAposVenc) {
        this.recalcularJurosAposVenc = recalcularJurosAposVenc;
    }

    public boolean isRecalcularJurosAposVencDesp() {
        return recalcularJurosAposVencDesp;
    }

    public void setRecalcularJurosAposVencDesp(boolean recalcularJurosAposVencDesp) {
        this.recalcularJurosAposVencDesp = recalcularJurosAposVencDesp;
    }

    /**
     * This is the only after-X-days flag in the unsuffixed set; multa and juro have no such flag,
     * only their recalcular flags for after the due date.
     */
    public boolean isZerarDescAposXDiasVenc() {
        return zerarDescAposXDiasVenc;
    }

    public void setZerarDescAposXDiasVenc(boolean zerarDescAposXDiasVenc) {
        this.zerarDescAposXDiasVenc = zerarDescAposXDiasVenc;
    }

    public boolean isZerarDescAposXDiasVencDesp() {
        return zerarDescAposXDiasVencDesp;
    }

    public void setZerarDescAposXDiasVencDesp(boolean zerarDescAposXDiasVencDesp) {
        this.zerarDescAposXDiasVencDesp = zerarDescAposXDiasVencDesp;
    }

    public boolean isZerarMultaAteXDiasVenc() {
        return zerarMultaAteXDiasVenc;
    }

    public void setZerarMultaAteXDiasVenc(boolean zerarMultaAteXDiasVenc) {
        this.zerarMultaAteXDiasVenc = zerarMultaAteXDiasVenc;
    }

    public boolean isZerarMultaAteXDiasVencDesp() {
        return zerarMultaAteXDiasVencDesp;
    }

    public void setZerarMultaAteXDiasVencDesp(boolean zerarMultaAteXDiasVencDesp) {
        this.zerarMultaAteXDiasVencDesp = zerarMultaAteXDiasVencDesp;
    }

    public boolean isZerarJurosAteXDiasVenc() {
        return zerarJurosAteXDiasVenc;
    }

    public void setZerarJurosAteXDiasVenc(boolean zerarJurosAteXDiasVenc) {
        this.zerarJurosAteXDiasVenc = zerarJurosAteXDiasVenc;
    }

    public boolean isZerarJurosAteXDiasVencDesp() {
        return zerarJurosAteXDiasVencDesp;
    }

    public void setZerarJurosAteXDiasVencDesp(boolean zerarJurosAteXDiasVencDesp) {
        this.zerarJurosAteXDiasVencDesp = zerarJurosAteXDiasVencDesp;
    }

    public boolean isZerarDescAteXDiasVenc() {
        return zerarDescAteXDiasVenc;
    }

    public void setZerarDescAteXDiasVenc(boolean zerarDescAteXDiasVenc) {
        this.zerarDescAteXDiasVenc = zerarDescAteXDiasVenc;
    }

    public boolean isZerarDescAteXDiasVencDesp() {
        return zerarDescAteXDiasVencDesp;
    }

    public void setZerarDescAteXDiasVencDesp(boolean zerarDescAteXDiasVencDesp) {
        this.zerarDescAteXDiasVencDesp = zerarDescAteXDiasVencDesp;
    }

    public boolean isZerarMultaAntesVenc() {
        return zerarMultaAntesVenc;
    }

    public void setZerarMultaAntesVenc(boolean zerarMultaAntesVenc) {
        this.zerarMultaAntesVenc = zerarMultaAntesVenc;
    }

    public boolean isZerarMultaAntesVencDesp() {
        return zerarMultaAntesVencDesp;
    }

    public void setZerarMultaAntesVencDesp(boolean zerarMultaAntesVencDesp) {
        this.zerarMultaAntesVencDesp = zerarMultaAntesVencDesp;
    }

    public boolean isZerarJurosAntesVenc() {
        return zerarJurosAntesVenc;
    }

    public void setZerarJurosAntesVenc(boolean zerarJurosAntesVenc) {
        this.zerarJurosAntesVenc = zerarJurosAntesVenc;
    }

    public boolean isZerarJurosAntesVencDesp() {
        return zerarJurosAntesVencDesp;
    }

    public void setZerarJurosAntesVencDesp(boolean zerarJurosAntesVencDesp) {
        this.zerarJurosAntesVencDesp = zerarJurosAntesVencDesp;
    }

    public boolean isManterDescAntesVenc() {
        return manterDescAntesVenc;
    }

    public void setManterDescAntesVenc(boolean manterDescAntesVenc) {
        this.manterDescAntesVenc = manterDescAntesVenc;
    }

    public boolean isManterDescAntesVencDesp() {
        return manterDescAntesVencDesp;
    }

    public void setManterDescAntesVencDesp(boolean manterDescAntesVencDesp) {
        this.manterDescAntesVencDesp = manterDescAntesVencDesp;
    }

    /**
     * False until set, like every other flag, so an unset instance gets whatever the caller does
     * when this flag is off.
     */
    public boolean isIgnorarAtualizacaoPelaMoeda() {
        return ignorarAtualizacaoPelaMoeda;
    }

    public void setIgnorarAtualizacaoPelaMoeda(boolean ignorarAtualizacaoPelaMoeda) {
        this.ignorarAtualizacaoPelaMoeda = ignorarAtualizacaoPelaMoeda;
    }

    public boolean isIgnorarAtualizacaoPelaMoedaDesp() {
        return ignorarAtualizacaoPelaMoedaDesp;
    }

    public void setIgnorarAtualizacaoPelaMoedaDesp(boolean ignorarAtualizacaoPelaMoedaDesp) {
        this.ignorarAtualizacaoPelaMoedaDesp = ignorarAtualizacaoPelaMoedaDesp;
    }

    public TipoJuro getTipoJuroDesp() {
        return tipoJuroDesp;
    }

    /**
     * Stores its argument without validating it. Enum constants are singletons, so the stored
     * reference can be compared with == against SIMPLES or COMPOSTO.
     */
    public void setTipoJuroDesp(TipoJuro tipoJuroDesp) {
        this.tipoJuroDesp = tipoJuroDesp;
    }
}
