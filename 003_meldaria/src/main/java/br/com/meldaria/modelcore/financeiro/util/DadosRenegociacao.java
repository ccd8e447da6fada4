/*
 * Carries the data of one renegotiation between the steps that process it: the renegotiation
 * number, the original records keyed by NUFIN with their interest and fine, the new installment
 * records, and option flags with their defaults. ValorRenegociacao is the arithmetic part. Call
 * addValoresFromVO once per source record to build signed totals, then call setValoresToVO once to
 * write the net result into a target record. The getters return the live map and collection rather
 * than copies, so callers share state with this object.
 */
package br.com.meldaria.modelcore.financeiro.util;

import br.com.meldaria.jape.vo.DynamicVO;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class DadosRenegociacao implements Serializable {
    /**
     * Used only for the multiplications in addValoresFromVO: 64 significant digits with HALF_UP
     * rounding. The additions that follow run at full precision.
     */
    private static final MathContext MATH_CTX = new MathContext(64, RoundingMode.HALF_UP);

    private BigDecimal nureneg;
    private Collection<DynamicVO> titParcelados = new ArrayList<>();
    /**
     * Keyed by each Financeiro's nuFin, so adding a second entry with the same NUFIN replaces the
     * first.
     */
    private Map<BigDecimal, Financeiro> titOriginaisPorNuFin = new HashMap<>();
    private boolean atualizaMetas;
    private boolean manterNossoNumero;
    private boolean renegContatoDif;
    private boolean copiarRateio;
    /**
     * The only flag that starts true; the other booleans start false.
     */
    private boolean validarLiberacaoParcelas = true;
    private boolean gravarTGFTEF;
    private Map<String, RecebimentoComCartaoHelper.DadosRecebimento> dadosRecebimento;

    /**
     * Holds one of the DescontoMultasJuros codes. The default 0 equals ZERAR, and the setter
     * accepts any int without checking it.
     */
    private int descontoMultasJuros;

    public boolean isGravarTGFTEF() {
        return gravarTGFTEF;
    }

    public void setGravarTGFTEF(boolean gravarTGFTEF) {
        this.gravarTGFTEF = gravarTGFTEF;
    }

    public Map<String, RecebimentoComCartaoHelper.DadosRecebimento> getDadosRecebimento() {
        return dadosRecebimento;
    }

    public void setDadosRecebimento(Map<String, RecebimentoComCartaoHelper.DadosRecebimento> dadosRecebimento) {
        this.dadosRecebimento = dadosRecebimento;
    }

    public boolean isValidarLiberacaoParcelas() {
        return validarLiberacaoParcelas;
    }

    public void setValidarLiberacaoParcelas(boolean validarLiberacaoParcelas) {
        this.validarLiberacaoParcelas = validarLiberacaoParcelas;
    }

    /**
     * Immutable holder for one original record. addTitOriginal reads nuFin directly to use it as
     * the map key.
     */
    public static class Financeiro {
        private BigDecimal nuFin;
        private BigDecimal vlrJuro;
        private BigDecimal vlrMulta;

        public Financeiro(BigDecimal nuFin, BigDecimal vlrJuro, BigDecimal vlrMulta) {
            this.nuFin = nuFin;
            this.vlrJuro = vlrJuro;
            this.vlrMulta = vlrMulta;
        }

        public BigDecimal getNuFin() {
            return nuFin;
        }

        public BigDecimal getVlrJuro() {
            return vlrJuro;
        }

        public BigDecimal getVlrMulta() {
            return vlrMulta;
        }
    }

    public void addTitOriginal(Financeiro fin) {
        this.titOriginaisPorNuFin.put(fin.nuFin, fin);
    }

    public void addTitParcelado(DynamicVO titVO) {
        this.titParcelados.add(titVO);
    }

    /**
     * Keeps the caller's collection itself, not a copy, so later addTitParcelado calls add into
     * that same collection.
     */
    public void setTitsParcelados(Collection<DynamicVO> titsVO) {
        this.titParcelados = titsVO;
    }

    public int getDescontoMultasJuros() {
        return this.descontoMultasJuros;
    }

    public BigDecimal getNureneg() {
        return this.nureneg;
    }

    /**
     * Builds a new list of the map's keys in HashMap iteration order, which is unspecified.
     * Changing the returned list does not affect the stored originals.
     */
    public Collection<BigDecimal> getTitOriginaisByNuFin() {
        Collection<BigDecimal> titOriginais = new ArrayList<>();

        if (this.titOriginaisPorNuFin != null) {
            Iterator<Map.Entry<BigDecimal, Financeiro>> iterator = this.titOriginaisPorNuFin.entrySet().iterator();

            while (iterator.hasNext()) {
                Map.Entry<BigDecimal, Financeiro> entry = iterator.next();
                titOriginais.add(entry.getKey());
            }

            return titOriginais;
        } else {
            return titOriginais;
        }
    }

    /**
     * Returns the live map, so changes made through it are seen by getTitOriginal and
     * getTitOriginaisByNuFin.
     */
    public Map<BigDecimal, Financeiro> getTitOriginais() {
        return this.titOriginaisPorNuFin;
    }

    /**
     * Returns null when no original was added with this NUFIN.
     */
    public Financeiro getTitOriginal(BigDecimal nuFin) {
        return this.titOriginaisPorNuFin.get(nuFin);
    }

    public Collection<DynamicVO> getTitParcelados() {
        return this.titParcelados;
    }

    public boolean isAtualizaMetas() {
        return this.atualizaMetas;
    }

    public boolean isManterNossoNumero() {
        return this.manterNossoNumero;
    }

    public boolean isRenegContatoDif() {
        return this.renegContatoDif;
    }

    public void setAtualizaMetas(boolean atualizaMetas) {
        this.atualizaMetas = atualizaMetas;
    }

    public void setDescontoMultasJuros(int descontoMultasJuros) {
        this.descontoMultasJuros = descontoMultasJuros;
    }

    public void setManterNossoNumero(boolean manterNossoNumero) {
        this.manterNossoNumero = manterNossoNumero;
    }

    public void setNureneg(BigDecimal nureneg) {
        this.nureneg = nureneg;
    }

    public void setRenegContatoDif(boolean renegContatoDif) {
        this.renegContatoDif = renegContatoDif;
    }

    public boolean isCopiarRateio() {
        return copiarRateio;
    }

    public void setCopiarRateio(boolean copiarRateio) {
        this.copiarRateio = copiarRateio;
    }

    /**
     * Codes stored in descontoMultasJuros.
     */
    public static interface DescontoMultasJuros {
        int PARCELAR = 1;
        int ZERAR = 0;
        int MANTER = 2;
    }

    /**
     * Every running total starts at zero. Totals are signed, so receivable and payable records
     * cancel each other out.
     */
    public static class ValorRenegociacao {
        private BigDecimal desdobramento = BigDecimal.ZERO;
        private BigDecimal desconto = BigDecimal.ZERO;
        private BigDecimal juro = BigDecimal.ZERO;

        private BigDecimal multa = BigDecimal.ZERO;
        private BigDecimal iss = BigDecimal.ZERO;
        private BigDecimal irf = BigDecimal.ZERO;
        private BigDecimal vendor = BigDecimal.ZERO;
        private BigDecimal inss = BigDecimal.ZERO;
        private BigDecimal despesaCartorio = BigDecimal.ZERO;
        private BigDecimal taxaAdministradora = BigDecimal.ZERO;

        /**
         * Each amount is multiplied by RECDESP before it is added, which makes a payable subtract.
         * For example, VLRDESDOB 100 with RECDESP 1 plus VLRDESDOB 30 with RECDESP -1 gives
         * desdobramento 70. RECDESP is read without a zero default, so it must be present;
         * BigDecimal.multiply throws on a null argument.
         */
        public void addValoresFromVO(DynamicVO financeiroVO) {
            BigDecimal receitaDespesa = financeiroVO.asBigDecimal("RECDESP");
            this.desdobramento = this.desdobramento.add(financeiroVO.asBigDecimalOrZero("VLRDESDOB").multiply(receitaDespesa, MATH_CTX));
            this.desconto = this.desconto.add(financeiroVO.asBigDecimalOrZero("VLRDESC").multiply(receitaDespesa, MATH_CTX));
            this.juro = this.juro.add(financeiroVO.asBigDecimalOrZero("VLRJURO").multiply(receitaDespesa, MATH_CTX));
            this.multa = this.multa.add(financeiroVO.asBigDecimalOrZero("VLRMULTA").multiply(receitaDespesa, MATH_CTX));
            this.iss = this.iss.add(financeiroVO.asBigDecimalOrZero("VLRISS").multiply(receitaDespesa, MATH_CTX));
            this.irf = this.irf.add(financeiroVO.asBigDecimalOrZero("VLRIRF").multiply(receitaDespesa, MATH_CTX));
            this.vendor = this.vendor.add(financeiroVO.asBigDecimalOrZero("VLRVENDOR").multiply(receitaDespesa, MATH_CTX));
            this.inss = this.inss.add(financeiroVO.asBigDecimalOrZero("VLRINSS").multiply(receitaDespesa, MATH_CTX));
            this.despesaCartorio = this.despesaCartorio.add(financeiroVO.asBigDecimalOrZero("DESPCART").multiply(receitaDespesa, MATH_CTX));
            // The card fee is added only when the record has a CARTAODESC property, so records
            // without it leave taxaAdministradora unchanged.
            if (financeiroVO.containsProperty("CARTAODESC") && financeiroVO.asBigDecimalOrZero("CARTAODESC") != null) {
                this.taxaAdministradora = this.taxaAdministradora.add(financeiroVO.asBigDecimalOrZero("CARTAODESC").multiply(receitaDespesa, MATH_CTX));
            }
        }

        /**
         * Writes absolute values and sets the sign only through RECDESP, and that sign comes from
         * desdobramento alone. A net of 70 writes VLRDESDOB 70 with RECDESP 1. A net of -30 writes
         * 30 with RECDESP -1. A net of zero writes RECDESP 0. The signs of the other totals are
         * dropped.
         */
        public void setValoresToVO(DynamicVO financeiroVO) {
            financeiroVO.setProperty("VLRDESDOB", this.desdobramento.abs());
            if (this.desdobramento.compareTo(BigDecimal.ZERO) > 0) {
                financeiroVO.setProperty("RECDESP", BigDecimal.ONE);
            } else if (this.desdobramento.compareTo(BigDecimal.ZERO) < 0) {
                financeiroVO.setProperty("RECDESP", BigDecimal.ONE.negate());
            } else {
                financeiroVO.setProperty("RECDESP", BigDecimal.ZERO);
            }

            financeiroVO.setProperty("VLRDESC", this.desconto.abs());
            financeiroVO.setProperty("VLRJURO", this.juro.abs());
            financeiroVO.setProperty("VLRMULTA", this.multa.abs());
            financeiroVO.setProperty("VLRISS", this.iss.abs());
            financeiroVO.setProperty("VLRIRF", this.irf.abs());
            financeiroVO.setProperty("VLRVENDOR", this.vendor.abs());
            financeiroVO.setProperty("VLRINSS", this.inss.abs());
            financeiroVO.setProperty("DESPCART", this.despesaCartorio.abs());
            financeiroVO.setProperty("CARTAODESC", this.taxaAdministradora.abs());
        }
    }
}
