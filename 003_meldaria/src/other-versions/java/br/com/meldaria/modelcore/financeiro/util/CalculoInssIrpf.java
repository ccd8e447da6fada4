package br.com.meldaria.modelcore.financeiro.util;

import br.com.meldaria.commons.controller.util.DateUtil;
import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

/**
 * Instances keep mutable state between calls (header, settlement date, item cache, recalculation
 * list), so one instance belongs to one calculation flow at a time.
 */
public class CalculoInssIrpf {
    /**
     * Table-type codes bound as TIPOTABELA in the rate query; TABELA_INSS is also compared with
     * TIPATUALFIN in isOrigEstoqueAplicTabProgressiva.
     */
    private static final String TABELA_IRPF = "R";
    private static final String TABELA_INSS = "I";

    /**
     * Regime codes matched against the REGIME column of the loaded bracket; every total and
     * residual lookup throws for any other code.
     */
    private static final String REGIME_COMPETENCIA = "P";
    private static final String REGIME_CAIXA = "C";
    /**
     * ORIGEM value that makes a record eligible in calculaInssIrpf even without the
     * progressive-table flag, and the only origin temRegimeCaixa accepts.
     */
    private static final String FINANCEIRO_ORIG_FINANCEIRO = "F";

    /**
     * TIPPESSOA value the note's partner must have for the progressive-table rules to apply.
     */
    private static final String PESSOA_FISICA = "F";

    /**
     * When set, overrides DHBAIXA as the reference date for both taxes under any regime other than
     * REGIME_COMPETENCIA.
     */
    private Timestamp dtBaixa;

    /**
     * Service items of the last note loaded; getServicosItens replaces the contents whenever a
     * different NUNOTA is asked for.
     */
    private Collection<ServicoItem> servicosItens;

    /**
     * Note header; getBaseCalculoPorImposto reads its TipoOperacao and VLRNOTA, and
     * tratarRecalculoPelaCentral reads its NUNOTA. calculaInssIrpf overwrites it from the record.
     */
    private DynamicVO cabVONota;

    /**
     * When true (and a header is present), the total and residual queries get the NUNOTA/NUFIN
     * filter from tratarRecalculoPelaCentral.
     */
    private boolean recalculoPelaCentral;

    /**
     * Comma-separated record numbers built by setFinParaRecalculo; stays null until the first
     * append.
     */
    private StringBuilder finParaCalculo;

    /**
     * Leaves the header null, so isOrigEstoqueAplicTabProgressiva returns false until
     * calculaInssIrpf sets one.
     */
    public CalculoInssIrpf() {

    }

    /**
     * Supplies the header up front, which the single-argument calculaINSS and calculaIRPF need to
     * detect the progressive-table case.
     */
    public CalculoInssIrpf(DynamicVO cabVO) {
        this.cabVONota = cabVO;
    }

    public void setRecalculoPelaCentral(boolean recalculoPelaCentral) {
        this.recalculoPelaCentral = recalculoPelaCentral;
    }

    public Timestamp getDtBaixa() {
        return dtBaixa;
    }

    public void setDtBaixa(Timestamp dtBaixa) {
        this.dtBaixa = dtBaixa;
    }

    /**
     * One bracket row: rate in percent, minimum and maximum amounts, per-dependent amount,
     * competence date, regime code and the deduction read from VLRDEDUCAO.
     */
    private class CompetenciaAliquota {
        BigDecimal taxaAliquota;
        BigDecimal valorMinimo;
        BigDecimal valorMaximo;
        BigDecimal valorDependente;
        Date competencia;
        String regime;
        BigDecimal valorReducao;

    }

    /**
     * Partner row; the calculations test only its presence and its dependent count.
     */
    private class ParceiroAliquota {
        BigDecimal codigoParceiro;
        BigDecimal qtdDependentes;
    }

    /**
     * Binds the formatted date to both COMPETENCIA parameters, the table type, and the amount as
     * LIMITE, then reads only the first row. Returns null when no bracket matches. Every caller in
     * this class passes the current date, not the record's date.
     */
    private CompetenciaAliquota getCompetenciaAliquota(JdbcWrapper jdbc, Date competencia, String tipoTabelaImposto, BigDecimal vlAliquota) throws Exception {
        NativeSql queTGFPFX = new NativeSql(jdbc);

        String dataCompetencia = DateUtil.dataFormat(competencia, DateUtil.DATA);

        queTGFPFX.loadSql(this.getClass(), "CalculoInssIrpf_queTGFPFX.sql");
        queTGFPFX.setNamedParameter("COMPETENCIA", dataCompetencia);
        queTGFPFX.setNamedParameter("COMPETENCIA2", dataCompetencia);
        queTGFPFX.setNamedParameter("TIPOTABELA", tipoTabelaImposto);
        queTGFPFX.setNamedParameter("LIMITE", vlAliquota);

        ResultSet rsQueTGFPFX = queTGFPFX.executeQuery();
        CompetenciaAliquota aliquota = null;

        if (rsQueTGFPFX.next()) {
            aliquota = new CompetenciaAliquota();
            aliquota.taxaAliquota = rsQueTGFPFX.getBigDecimal("ALIQUOTA");
            aliquota.valorMinimo = rsQueTGFPFX.getBigDecimal("VLRMINIMO");
            aliquota.valorMaximo = rsQueTGFPFX.getBigDecimal("VLRMAXIMO");
            aliquota.valorDependente = rsQueTGFPFX.getBigDecimal("VLRDEPENDENTE");
            aliquota.regime = rsQueTGFPFX.getString("REGIME");
            aliquota.competencia = rsQueTGFPFX.getTimestamp("COMPETENCIA");
            aliquota.valorReducao = rsQueTGFPFX.getBigDecimal("VLRDEDUCAO");
        }
        return aliquota;
    }

    /**
     * Returns null when the query finds no row for the partner and competence. The dependent count
     * may still be null, and calculaIRPF checks for that.
     */
    private ParceiroAliquota getParceiro(JdbcWrapper jdbc, BigDecimal codParc, Date competencia) throws Exception {
        NativeSql queParceiro = new NativeSql(jdbc);
        queParceiro.loadSql(this.getClass(), "CalculoInssIrpf_queParceiro.sql");
        ParceiroAliquota parceiroAliquota = null;
        queParceiro.setNamedParameter("CODPARC", codParc);
        queParceiro.setNamedParameter("COMPETENCIA", competencia);

        ResultSet rsQueParceiro = queParceiro.executeQuery();

        if (rsQueParceiro.next()) {
            parceiroAliquota = new ParceiroAliquota();
            parceiroAliquota.codigoParceiro = codParc;
            parceiroAliquota.qtdDependentes = rsQueParceiro.getBigDecimal("DEPENDENTE");
        }
        return parceiroAliquota;
    }

    /**
     * Chooses the competence or cash query by regime and adds the recalculation filter before
     * binding the month as yyyyMM, partner and NUFIN. Returns the first row's VLRINSS, or null
     * when there is no row.
     */
    private BigDecimal getTotalINSS(JdbcWrapper jdbc, Date competencia, BigDecimal codigoParceiro, BigDecimal nuFin, String regime) throws Exception {
        NativeSql queTotalINSS = new NativeSql(jdbc);
        if (REGIME_COMPETENCIA.equals(regime)) {
            queTotalINSS.loadSql(this.getClass(), "CalculoInssIrpf_queTotalINSSCompetencia.sql");
        } else if (REGIME_CAIXA.equals(regime)) {
            queTotalINSS.loadSql(this.getClass(), "CalculoInssIrpf_queTotalINSSCaixa.sql");
        } else {
            throw new Exception("Não existe regime cadastrado para esta Competência.");
        }

        // Appends SQL to the statement loaded just above, so it must come after loadSql.
        tratarRecalculoPelaCentral(queTotalINSS);

        queTotalINSS.setNamedParameter("COMPETENCIA", dataFormatYYYYMM(competencia));
        queTotalINSS.setNamedParameter("CODPARC", codigoParceiro);
        queTotalINSS.setNamedParameter("NUFIN", nuFin);

        ResultSet rsQueTotalINSS = queTotalINSS.executeQuery();

        BigDecimal totalInss = null;

        if (rsQueTotalINSS.next()) {
            totalInss = rsQueTotalINSS.getBigDecimal("VLRINSS");
        }
        return totalInss;
    }

    /**
     * Same flow as getTotalINSS but reads VLRDESDOB. calculaIRPF adds this month total to the
     * current base, so the bracket applies to the whole month.
     */
    private BigDecimal getTotalDesdobramento(JdbcWrapper jdbc, Date competencia, BigDecimal codigoParceiro, BigDecimal nuFin, String regime) throws Exception {

        NativeSql queTotalDesdobramento = new NativeSql(jdbc);
        if (REGIME_COMPETENCIA.equals(regime)) {
            queTotalDesdobramento.loadSql(this.getClass(), "CalculoInssIrpf_queTotalDesdobramentoCompetencia.sql");
        } else if (REGIME_CAIXA.equals(regime)) {
            queTotalDesdobramento.loadSql(this.getClass(), "CalculoInssIrpf_queTotaDesdobramentoCaixa.sql");
        } else {
            throw new Exception("Não existe regime cadastrado para esta Competência.");
        }
        tratarRecalculoPelaCentral(queTotalDesdobramento);
        queTotalDesdobramento.setNamedParameter("COMPETENCIA", dataFormatYYYYMM(competencia));
        queTotalDesdobramento.setNamedParameter("CODPARC", codigoParceiro);
        queTotalDesdobramento.setNamedParameter("NUFIN", nuFin);

        ResultSet rsQueTotalDesdobramento = queTotalDesdobramento.executeQuery();

        BigDecimal totalDesdobramento = null;

        if (rsQueTotalDesdobramento.next()) {
            totalDesdobramento = rsQueTotalDesdobramento.getBigDecimal("VLRDESDOB");
        }

        return totalDesdobramento;
    }

    /**
     * Sums the partner's month amounts that fall below the minimum, in date order, and returns
     * that sum times the given rate. The order column matches the regime (DHMOV or DHBAIXA).
     */
    private BigDecimal getValorResidualINSS(JdbcWrapper jdbc, CompetenciaAliquota competencia, BigDecimal codigoParceiro, BigDecimal valorDesdobramentoMínimo, BigDecimal nufin, String regime) throws Exception {
        NativeSql queValorResidualINSS = new NativeSql(jdbc);
        String ordem = "";
        if (REGIME_COMPETENCIA.equals(regime)) {
            queValorResidualINSS.loadSql(this.getClass(), "CalculoInssIrpf_queValorResidualINSSCompetencia.sql");
            ordem = " ORDER BY DHMOV";
        } else if (REGIME_CAIXA.equals(regime)) {
            queValorResidualINSS.loadSql(this.getClass(), "CalculoInssIrpf_queValorResidualINSSCaixa.sql");
            ordem = " ORDER BY DHBAIXA";
        } else {
            throw new Exception("Não existe regime cadastrado para esta Competência.");
        }

        tratarRecalculoPelaCentral(queValorResidualINSS);
        // Appended after the recalculation filter so that ORDER BY closes the statement.
        queValorResidualINSS.appendSql(ordem);
        queValorResidualINSS.setNamedParameter("COMPETENCIA", dataFormatYYYYMM(competencia.competencia));
        queValorResidualINSS.setNamedParameter("CODPARC", codigoParceiro);
        queValorResidualINSS.setNamedParameter("NUFIN", nufin);

        ResultSet rsQueValorResidualINSS = queValorResidualINSS.executeQuery();

        BigDecimal totalDesdobramento = BigDecimalUtil.ZERO_VALUE;
        BigDecimal valorDesdobramento = BigDecimalUtil.ZERO_VALUE;
        // Soma os desdobramentos abaixo do mínimo até encontrar um que o atinja
        while (rsQueValorResidualINSS.next() && (valorDesdobramento.doubleValue() < valorDesdobramentoMínimo.doubleValue())) {
            // rs.next() runs before the value test, so the loop consumes the first row at or above
            // the minimum without adding it, and ignores every row after it. With minimum 100 and
            // rows 30, 50, 120, 40, the total is 80.
            valorDesdobramento = rsQueValorResidualINSS.getBigDecimal("VLRDESDOB");
            if (valorDesdobramento.doubleValue() < valorDesdobramentoMínimo.doubleValue()) {
                totalDesdobramento = totalDesdobramento.add(valorDesdobramento);
            }
        }
        // The rate is a percentage. Continuing the example with a rate of 11, the residual is 80 ×
        // 0.11 = 8.8.
        totalDesdobramento = totalDesdobramento.multiply(competencia.taxaAliquota.divide(BigDecimalUtil.CEM_VALUE, BigDecimalUtil.MATH_CTX));
        return totalDesdobramento;
    }

    /**
     * Reads the IRPF already recorded for the partner's month. Unlike the other totals it returns
     * zero, not null, when the query has no row.
     */
    private BigDecimal getValorResidualIRPF(JdbcWrapper jdbc, Date competencia, BigDecimal codigoParceiro, BigDecimal nufin, String regime) throws Exception {
        NativeSql queValorResidualIRPF = new NativeSql(jdbc);
        if (REGIME_COMPETENCIA.equals(regime)) {
            queValorResidualIRPF.loadSql(this.getClass(), "CalculoInssIrpf_queTotalIRPFCompetencia.sql");
        } else if (REGIME_CAIXA.equals(regime)) {
            queValorResidualIRPF.loadSql(this.getClass(), "CalculoInssIrpf_queTotalIRPFCaixa.sql");
        } else {
            throw new Exception("Não existe regime cadastrado para esta Competência.");
        }

        tratarRecalculoPelaCentral(queValorResidualIRPF);

        queValorResidualIRPF.setNamedParameter("COMPETENCIA", dataFormatYYYYMM(competencia));
        queValorResidualIRPF.setNamedParameter("CODPARC", codigoParceiro);
        queValorResidualIRPF.setNamedParameter("NUFIN", nufin);

        ResultSet rsQueValorResidualIRPF = queValorResidualIRPF.executeQuery();
        BigDecimal totalIRPF = BigDecimalUtil.ZERO_VALUE;

        if (rsQueValorResidualIRPF.next()) {
            totalIRPF = rsQueValorResidualIRPF.getBigDecimal("VLRIRF");
        }

        return totalIRPF;
    }

    /**
     * Decides the progressive-table case from the current header, so the header must already be
     * set for that path to be taken.
     */
    public BigDecimal calculaINSS(DynamicVO finVO) throws Exception {
        return calculaINSS(finVO, isOrigEstoqueAplicTabProgressiva());
    }

    /**
     * Returns zero unless the record is a payable with a positive base. Otherwise it multiplies
     * the base by the bracket rate, adds the residual on earlier sub-minimum amounts, and caps the
     * month's total at the bracket maximum. With the flag set it also writes VLRINSS and
     * INSSRETIDO on the record.
     */
    public BigDecimal calculaINSS(DynamicVO vo, boolean finOrigEstoqueUsaTabIrfInss) throws Exception {
        int receitaDespesa = vo.asInt("RECDESP");
        BigDecimal codParc = vo.asBigDecimal("CODPARC");
        BigDecimal valorINSS = BigDecimalUtil.ZERO_VALUE;
        BigDecimal valorDesdobramento = null;

        // The progressive path computes the base from services and stores BASEINSS. The plain path
        // uses VLRDESDOB and clears both base fields.
        if (finOrigEstoqueUsaTabIrfInss) {
            valorDesdobramento = getBaseCalculoPorImposto(vo, TABELA_INSS);
        } else {
            valorDesdobramento = vo.asBigDecimalOrZero("VLRDESDOB");
            vo.setProperty("BASEINSS", null);
            vo.setProperty("BASEIRF", null);
        }

        // Receivables, or a base of zero or less, skip all database work and return zero.
        if ((receitaDespesa == -1) && (valorDesdobramento.compareTo(BigDecimal.ZERO) > 0)) {
            JdbcWrapper jdbc = null;
            try {
                final EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
                jdbc = dwfEntityFacade.getJdbcWrapper();
                jdbc.openSession();
                // The bracket is chosen by the base amount itself, and its regime drives the date
                // and query choices below.
                CompetenciaAliquota competenciaAtual = getCompetenciaAliquota(jdbc, new Date(), TABELA_INSS, valorDesdobramento);

                if (competenciaAtual != null) {
                    Timestamp dataINSS = null;
                    // Competence regime uses DHMOV, or now. Any other regime needs NUFIN and uses
                    // dtBaixa, then DHBAIXA, then now. Without NUFIN the date stays null and the
                    // result is zero.
                    if (REGIME_COMPETENCIA.equals(competenciaAtual.regime)) {
                        dataINSS = vo.asTimestamp("DHMOV") != null ? vo.asTimestamp("DHMOV") : TimeUtils.getNow();
                    } else if (vo.asBigDecimal("NUFIN") != null) {
                        dataINSS = dtBaixa != null ? dtBaixa : (vo.asTimestamp("DHBAIXA") != null ? vo.asTimestamp("DHBAIXA") : TimeUtils.getNow());
                    }
                    // A partner with no row for the bracket's competence leaves INSS at zero.
                    if ((getParceiro(jdbc, codParc, competenciaAtual.competencia) != null) && (dataINSS != null)) {
                        valorINSS.round(BigDecimalUtil.MATH_CTX);
                        // With a base of 1000 and a rate of 11, the tax is 1000 × 0.11 = 110,
                        // rounded with the shared math context.
                        valorINSS = valorDesdobramento.multiply(competenciaAtual.taxaAliquota.divide(BigDecimalUtil.CEM_VALUE, BigDecimalUtil.MATH_CTX)).round(BigDecimalUtil.MATH_CTX);
                        // A tax below the bracket minimum is dropped to zero further down instead
                        // of being withheld.
                        if (valorINSS.doubleValue() >= competenciaAtual.valorMinimo.doubleValue()) {
                            // Cálculo do resíduo de INSS
                            CompetenciaAliquota aliquotaMinimaCompetencia = getCompetenciaAliquota(jdbc, new Date(), TABELA_INSS, BigDecimalUtil.ZERO_VALUE);

                            // The bracket found with LIMITE zero supplies the minimum and rate for
                            // the residual. Replacing its date makes the residual query filter the
                            // reference month rather than the bracket's date.
                            aliquotaMinimaCompetencia.competencia = dataINSS;
                            BigDecimal vlrDesdobramentoMinimoIncideINSS = aliquotaMinimaCompetencia.valorMinimo;

                            // Earlier amounts of the month that were too small to withhold on
                            // their own are taxed now.
                            BigDecimal totalINSSResidual = getValorResidualINSS(jdbc, aliquotaMinimaCompetencia, codParc, vlrDesdobramentoMinimoIncideINSS, vo.asBigDecimal("NUFIN"), competenciaAtual.regime);
                            valorINSS = valorINSS.add(totalINSSResidual);

                            // Ceiling: with a maximum of 700, an accumulated 650 and a current
                            // 118.8, the total is 768.8, so the current value drops to 118.8 −
                            // 68.8 = 50. If the accumulated total is null or already at the
                            // maximum, the result is zero.
                            BigDecimal totalAcumuladoINSS = getTotalINSS(jdbc, dataINSS, codParc, vo.asBigDecimalOrZero("NUFIN"), competenciaAtual.regime);
                            if ((totalAcumuladoINSS != null) && (totalAcumuladoINSS.doubleValue() < competenciaAtual.valorMaximo.doubleValue())) {
                                BigDecimal totalCompetenciaAtual = valorINSS.add(totalAcumuladoINSS);
                                if (totalCompetenciaAtual.doubleValue() > competenciaAtual.valorMaximo.doubleValue()) {
                                    valorINSS = valorINSS.subtract(totalCompetenciaAtual.subtract(competenciaAtual.valorMaximo));
                                }
                            } else {
                                valorINSS = BigDecimalUtil.ZERO_VALUE;
                            }
                        } else {
                            valorINSS = BigDecimalUtil.ZERO_VALUE;
                        }
                    }
                }
            } finally {
                JdbcWrapper.closeSession(jdbc);
            }
        }
        // Writes to the record only on the progressive path, rounded to 4 places, and sets
        // INSSRETIDO to S only for a positive value.
        if (finOrigEstoqueUsaTabIrfInss) {
            vo.setProperty("VLRINSS", BigDecimalUtil.getRounded(BigDecimalUtil.getValueOrZero(valorINSS), 4));
            if (vo.asDouble("VLRINSS") > 0) {
                vo.setProperty("INSSRETIDO", "S");
            }
        }
        return valorINSS;
    }

    /**
     * Uses the header-based flag, as the single-argument calculaINSS does.
     */
    public BigDecimal calculaIRPF(DynamicVO finVO) throws Exception {
        return calculaIRPF(finVO, isOrigEstoqueAplicTabProgressiva());
    }

    /**
     * When the operation type enables services, each service item contributes its share of the
     * note that this record covers, less its reduction percentage. Otherwise the base is
     * VLRDESDOB. Example: VLRDESDOB 500 and VLRNOTA 1000 give a share of 0.5, and an item of 800
     * gives 400. An INSS reduction of 25 gives 100, so 300 is added.
     */
    private BigDecimal getBaseCalculoPorImposto(DynamicVO finVO, String tipoImposto) throws Exception {
        BigDecimal baseCalcImposto = BigDecimal.ZERO;

        BigDecimal vlrDesdob = finVO.asBigDecimalOrZero("VLRDESDOB");
        // Reads the header without a null test, so a header must be present whenever this runs.
        if (usaServicoParaCalcTabIrfInss(cabVONota.asDymamicVO("TipoOperacao"))) {
            // intValue truncates, so an amount below 1 (for example 0.80) counts as not positive
            // and leaves the base at zero.
            if (vlrDesdob.intValue() > 0) {
                // A zero VLRNOTA makes BigDecimal.divide throw ArithmeticException.
                BigDecimal percRepFinan = vlrDesdob.divide(cabVONota.asBigDecimal("VLRNOTA"), BigDecimalUtil.MATH_CTX);
                Collection<ServicoItem> servicosItens = getServicosItens(finVO.asBigDecimal("NUNOTA"));
                for (ServicoItem servicoItem : servicosItens) {
                    BigDecimal redServ = BigDecimal.ZERO;
                    BigDecimal vlrRepFinan = servicoItem.getVlrTot().multiply(percRepFinan);
                    // A share below 1 skips the tax-flag checks, so that item is added in full
                    // even if it does not carry the tax.
                    if (vlrRepFinan.intValue() > 0) {
                        if (TABELA_INSS.equals(tipoImposto)) {
                            if (servicoItem.hasInss()) {
                                if (servicoItem.getRedBaseInss().compareTo(BigDecimal.ZERO) == 1) {
                                    redServ = BigDecimalUtil.getRounded(vlrRepFinan.multiply(servicoItem.getRedBaseInss().divide(BigDecimalUtil.CEM_VALUE, BigDecimalUtil.MATH_CTX)), 4);
                                }
                            } else {
                                // Items without the tax flag contribute nothing to this base.
                                continue;
                            }
                        } else {
                            if (servicoItem.hasIrf()) {
                                if (servicoItem.getRedBaseIrf().compareTo(BigDecimal.ZERO) == 1) {
                                    redServ = BigDecimalUtil.getRounded(vlrRepFinan.multiply(servicoItem.getRedBaseIrf().divide(BigDecimalUtil.CEM_VALUE, BigDecimalUtil.MATH_CTX)), 4);
                                }
                            } else {
                                continue;
                            }
                        }
                    }
                    // A reduction below 1 truncates to 0 and is not subtracted.
                    if (redServ.intValue() > 0) {
                        baseCalcImposto = baseCalcImposto.add(vlrRepFinan.subtract(redServ));
                    } else {
                        baseCalcImposto = baseCalcImposto.add(vlrRepFinan);
                    }
                }
            }
        } else {
            baseCalcImposto = vlrDesdob;
        }
        // Rounds to 4 places and stores the base only in the field of the tax requested, leaving
        // the other base field unchanged.
        baseCalcImposto = BigDecimalUtil.getRounded(baseCalcImposto, 4);
        if (TABELA_INSS.equals(tipoImposto)) {
            finVO.setProperty("BASEINSS", baseCalcImposto);
        } else {
            finVO.setProperty("BASEIRF", baseCalcImposto);
        }
        return baseCalcImposto;
    }

    /**
     * Starts from VLRINSS already on the record, so INSS has to be calculated first. It adds the
     * month's earlier amounts and INSS, subtracts INSS and the dependent deduction, applies the
     * bracket for the net base and its deduction, and finally subtracts the IRPF already recorded
     * that month.
     */
    public BigDecimal calculaIRPF(DynamicVO vo, boolean finOrigEstoqueUsaTabIrfInss) throws Exception {
        int receitaDespesa = vo.asInt("RECDESP");
        BigDecimal codParc = vo.asBigDecimal("CODPARC");
        BigDecimal valorINSS = vo.asBigDecimalOrZero("VLRINSS");
        BigDecimal valorIRPF = BigDecimalUtil.ZERO_VALUE;
        BigDecimal baseIRPF = BigDecimalUtil.ZERO_VALUE;
        JdbcWrapper jdbc = null;
        BigDecimal valorDesdobramento = null;

        if (finOrigEstoqueUsaTabIrfInss) {
            // Unlike calculaINSS, the plain path here leaves BASEINSS and BASEIRF untouched.
            valorDesdobramento = getBaseCalculoPorImposto(vo, TABELA_IRPF);
        } else {
            valorDesdobramento = vo.asBigDecimalOrZero("VLRDESDOB");
        }

        if ((receitaDespesa == -1) && (valorDesdobramento.compareTo(BigDecimal.ZERO) > 0)) {
            try {
                final EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
                jdbc = dwfEntityFacade.getJdbcWrapper();
                jdbc.openSession();
                // The first bracket is looked up by the gross base. It supplies the regime, the
                // competence date for the partner lookup and the null checks below.
                CompetenciaAliquota competenciaAtual = getCompetenciaAliquota(jdbc, new Date(), TABELA_IRPF, valorDesdobramento);

                if (competenciaAtual != null) {

                    Timestamp dataResiduoIRPF = null;
                    // Same date rule as in calculaINSS: DHMOV or now under competence; otherwise
                    // NUFIN is required and dtBaixa, then DHBAIXA, then now is used.
                    if (REGIME_COMPETENCIA.equals(competenciaAtual.regime)) {
                        dataResiduoIRPF = vo.asTimestamp("DHMOV") != null ? vo.asTimestamp("DHMOV") : TimeUtils.getNow();
                    } else if (vo.asBigDecimal("NUFIN") != null) {
                        dataResiduoIRPF = dtBaixa != null ? dtBaixa : (vo.asTimestamp("DHBAIXA") != null ? vo.asTimestamp("DHBAIXA") : TimeUtils.getNow());
                    }

                    ParceiroAliquota parceiroAliquota = getParceiro(jdbc, codParc, competenciaAtual.competencia);
                    // Any of these being null leaves IRPF at zero. This includes a partner with a
                    // null dependent count or a bracket without a dependent or deduction amount.
                    if ((parceiroAliquota != null) && (dataResiduoIRPF != null) && (parceiroAliquota.qtdDependentes != null) && (competenciaAtual.valorDependente != null) && (competenciaAtual.valorReducao != null)) {

                        //Cálculo do resíduo de IRPF
                        //Total do desdobramento Desprezando impostos, até  o momento
                        BigDecimal totalDesdobramento = getTotalDesdobramento(jdbc, dataResiduoIRPF, codParc, vo.asBigDecimalOrZero("NUFIN"), competenciaAtual.regime);

                        // If the month has no earlier amounts (null or zero), only this record's
                        // base and INSS are used.
                        if ((totalDesdobramento != null) && (totalDesdobramento.doubleValue() > 0)) {
                            BigDecimal totalInss = getTotalINSS(jdbc, dataResiduoIRPF, codParc, vo.asBigDecimalOrZero("NUFIN"), competenciaAtual.regime);

                            valorDesdobramento = valorDesdobramento.add(totalDesdobramento);
                            if (totalInss != null) {
                                valorINSS = valorINSS.add(totalInss);
                            }
                        }
                        // Example: base 3000, INSS 330 and 2 dependents at 150 give 3000 − 330 −
                        // 300 = 2370.
                        baseIRPF = valorDesdobramento.subtract(valorINSS).subtract(parceiroAliquota.qtdDependentes.multiply(competenciaAtual.valorDependente));
                        baseIRPF.round(BigDecimalUtil.MATH_CTX);
                        //Após abatir o valor do Dependente, carrega a aliquota referente a base
                        competenciaAtual = getCompetenciaAliquota(jdbc, new Date(), TABELA_IRPF, baseIRPF);

                        // The second lookup uses the net base, so it may give a different bracket
                        // from the first. If it finds none, or one without the dependent or
                        // deduction amounts, IRPF stays zero.
                        if ((competenciaAtual != null) && (competenciaAtual.valorDependente != null) && (competenciaAtual.valorReducao != null)) {
                            // Continuing the example: 2370 × 0.15 = 355.5, minus a deduction of
                            // 300 gives 55.5. No step here raises a negative result to zero.
                            valorIRPF = baseIRPF.multiply(competenciaAtual.taxaAliquota.divide(BigDecimalUtil.CEM_VALUE, BigDecimalUtil.MATH_CTX));
                            //Subtrai a parcela a deduzir da alíquota
                            valorIRPF = valorIRPF.subtract(competenciaAtual.valorReducao);
                            valorIRPF.round(BigDecimalUtil.MATH_CTX);

                            //Referente ao resíduo do Valor IRPF
                            BigDecimal saldoAnteriorIRPF = getValorResidualIRPF(jdbc, dataResiduoIRPF, codParc, vo.asBigDecimalOrZero("NUFIN"), competenciaAtual.regime);
                            // Withholding already recorded for the month is subtracted, so only
                            // the month's remaining IRPF is returned.
                            if (saldoAnteriorIRPF != null) {
                                valorIRPF = valorIRPF.subtract(saldoAnteriorIRPF);
                            }
                        }
                    }
                }
            } finally {
                JdbcWrapper.closeSession(jdbc);
            }
        }
        // Like INSS, the value is written only on the progressive path, rounded to 4 places, and
        // IRFRETIDO is set only for a positive value.
        if (finOrigEstoqueUsaTabIrfInss) {
            vo.setProperty("VLRIRF", BigDecimalUtil.getRounded(BigDecimalUtil.getValueOrZero(valorIRPF), 4));
            if (vo.asDouble("VLRIRF") > 0) {
                vo.setProperty("IRFRETIDO", "S");
            }
        }
        return valorIRPF;
    }

    /**
     * Takes the header from the record's CabecalhoNota before deciding the progressive case. A tax
     * that already has a non-zero value on the record is kept as it is.
     */
    public void calculaInssIrpf(DynamicVO financeiroVO) throws Exception {

        cabVONota = financeiroVO.asDymamicVO("CabecalhoNota");

        boolean finanEstoqueAplicTabProgressiva = isOrigEstoqueAplicTabProgressiva();

        // Eligible records are those with the finance-origin ORIGEM or those meeting the
        // progressive-table conditions of the header.
        if (((financeiroVO != null) && (FINANCEIRO_ORIG_FINANCEIRO.equals(financeiroVO.asString("ORIGEM")) || finanEstoqueAplicTabProgressiva))) {
            if (BigDecimalUtil.getValueOrZero(financeiroVO.asBigDecimal("VLRINSS")).doubleValue() == 0) {
                // INSS is filled before IRPF because calculaIRPF subtracts the VLRINSS it finds on
                // the record.
                financeiroVO.setProperty("VLRINSS", calculaINSS(financeiroVO, finanEstoqueAplicTabProgressiva));
            }
            if (BigDecimalUtil.getValueOrZero(financeiroVO.asBigDecimal("VLRIRF")).doubleValue() == 0) {
                financeiroVO.setProperty("VLRIRF", calculaIRPF(financeiroVO, finanEstoqueAplicTabProgressiva));
            }
        }
    }

    /**
     * Verifica se possui regime de Caixa cadastrado para a competencia atual para o financeiro informado
     *
     * @param financeiroVO Finaceiro
     * @return Retorna TRUE caso possua regime de caixa cadastrado.
     * @throws java.lang.Exception Lançada Exceção
     */
    public boolean temRegimeCaixa(DynamicVO financeiroVO) throws Exception {

        // Only finance-origin payables are checked. The INSS bracket is tried first, and IRPF is
        // queried only when INSS is not cash regime.
        if (financeiroVO != null) {
            boolean ehOrigemFinanceiro = FINANCEIRO_ORIG_FINANCEIRO.equals(financeiroVO.asString("ORIGEM"));
            boolean ehDespesa = financeiroVO.asInt("RECDESP") == -1;
            if (ehOrigemFinanceiro && ehDespesa) {
                return ehRegimeCaixa(financeiroVO, TABELA_INSS) || ehRegimeCaixa(financeiroVO, TABELA_IRPF);
            }
        }
        return false;
    }

    /**
     * Opens its own session and reads the bracket for VLRDESDOB as of now. Returns false when
     * there is no record or no bracket.
     */
    private boolean ehRegimeCaixa(DynamicVO financeiroVO, String tipoTabelaImposto) throws Exception {
        JdbcWrapper jdbc = null;
        boolean isRegimeCaixa = false;
        try {
            final EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfEntityFacade.getJdbcWrapper();
            jdbc.openSession();
            if (financeiroVO != null) {
                CompetenciaAliquota competenciaAtual = this.getCompetenciaAliquota(jdbc, new Date(), tipoTabelaImposto, financeiroVO.asBigDecimalOrZero("VLRDESDOB"));
                if (competenciaAtual != null) {
                    isRegimeCaixa = REGIME_CAIXA.equals(competenciaAtual.regime);
                }
            }
        } finally {
            JdbcWrapper.closeSession(jdbc);
        }
        return isRegimeCaixa;
    }

    /**
     * Creates a new formatter on every call. A date in the third month of a year becomes the
     * four-digit year followed by 03. A null date yields an empty string, which the queries then
     * receive as the month.
     */
    public static synchronized String dataFormatYYYYMM(Date data) {
        String ret = null;
        final SimpleDateFormat df = new SimpleDateFormat();

        if (data == null) {
            return new String("");
        }
        df.applyPattern("yyyyMM");
        ret = df.format(data);
        return ret;
    }

    /**
     * The cache is valid only while its first item belongs to the requested note. An empty list is
     * reloaded on every call, so a note without service items is queried each time.
     */
    private Collection<ServicoItem> getServicosItens(BigDecimal nuNota) throws Exception {
        if (servicosItens == null) {
            servicosItens = new ArrayList<ServicoItem>();
        }
        if (servicosItens.isEmpty() || servicosItens.iterator().next().getNunota().compareTo(nuNota) != 0) {
            servicosItens.clear();
            JdbcWrapper jdbc = null;
            try {
                final EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
                jdbc = dwfEntityFacade.getJdbcWrapper();
                jdbc.openSession();
                NativeSql servicoSql = new NativeSql(jdbc);
                servicoSql.loadSql(this.getClass(), "CalculoInssIrpf_getServicoTabProgressiva.sql");
                servicoSql.setNamedParameter("NUNOTA", nuNota);
                ResultSet rset = servicoSql.executeQuery();
                // Each row's NUNOTA comes from the argument, which keeps the cache check above
                // consistent.
                while (rset.next()) {
                    ServicoItem servicoItem = new ServicoItem();
                    servicoItem.setNunota(nuNota);
                    servicoItem.setCodProd(rset.getBigDecimal("CODPROD"));
                    servicoItem.setTemInss(rset.getString("TEMINSS"));
                    servicoItem.setTemIrf(rset.getString("TEMIRF"));
                    servicoItem.setRedBaseIrf(rset.getBigDecimal("REDBASEIRF"));
                    servicoItem.setRedBaseInss(rset.getBigDecimal("REDBASEINSS"));
                    servicoItem.setVlrTot(rset.getBigDecimal("VLRTOT"));
                    servicosItens.add(servicoItem);
                }
            } finally {
                JdbcWrapper.closeSession(jdbc);
            }
        }
        return servicosItens;
    }

    /**
     * True only when the header has an operation type with APLICTABIRFINSS set, ATUALFIN -1,
     * TIPMOV "C" and TIPATUALFIN equal to TABELA_INSS, and its partner's TIPPESSOA equals
     * PESSOA_FISICA.
     */
    public boolean isOrigEstoqueAplicTabProgressiva() {
        boolean response = false;
        if (cabVONota != null) {
            DynamicVO topVOFin = cabVONota.asDymamicVO("TipoOperacao");
            DynamicVO parcVOFin = cabVONota.asDymamicVO("Parceiro");

            response = ((topVOFin != null) && (topVOFin.asBoolean("APLICTABIRFINSS"))) && (topVOFin.asInt("ATUALFIN") == -1) && "C".equals(topVOFin.asString("TIPMOV")) && (TABELA_INSS.equals(topVOFin.asString("TIPATUALFIN")))
                    && (PESSOA_FISICA.equals(parcVOFin.asString("TIPPESSOA")));
        }
        return response;
    }

    /**
     * Returns false when there is no operation type, which makes the base fall back to VLRDESDOB.
     */
    private boolean usaServicoParaCalcTabIrfInss(DynamicVO topVO) {
        boolean usaServico = false;
        if (topVO != null) {
            usaServico = topVO.asBoolean("USASERVTABIRFINSS");
        }
        return usaServico;
    }

    /**
     * One service line of a note with its tax flags, reduction percentages and total value.
     */
    private class ServicoItem {
        private BigDecimal nunota;
        /**
         * Flags default to "N", and only the exact value "S" counts as having the tax.
         */
        private String temIrf = "N";
        private String temInss = "N";
        private BigDecimal redBaseIrf;
        private BigDecimal redBaseInss;
        private BigDecimal codProd;
        private BigDecimal vlrTot;

        public boolean hasIrf() {
            return "S".equals(this.temIrf);
        }

        public void setTemIrf(String temIrf) {
            this.temIrf = temIrf;
        }

        public boolean hasInss() {
            return "S".equals(this.temInss);
        }

        public void setTemInss(String temInss) {
            this.temInss = temInss;
        }

        public BigDecimal getRedBaseIrf() {
            return redBaseIrf;
        }

        public void setRedBaseIrf(BigDecimal redBaseIrf) {
            this.redBaseIrf = redBaseIrf;
        }

        public BigDecimal getRedBaseInss() {
            return redBaseInss;
        }

        public void setRedBaseInss(BigDecimal redBaseInss) {
            this.redBaseInss = redBaseInss;
        }

        public BigDecimal getCodProd() {
            return codProd;
        }

        public void setCodProd(BigDecimal codProd) {
            this.codProd = codProd;
        }

        public BigDecimal getVlrTot() {
            return vlrTot;
        }

        public void setVlrTot(BigDecimal vlrTot) {
            this.vlrTot = vlrTot;
        }

        public BigDecimal getNunota() {
            return nunota;
        }

        public void setNunota(BigDecimal nunota) {
            this.nunota = nunota;
        }
    }

    /**
     * Appends with a comma separator and no duplicate check. Registering "10" and then "12" gives
     * "10,12". Each entry must later parse as a BigDecimal, or tratarRecalculoPelaCentral throws
     * NumberFormatException.
     */
    public void setFinParaRecalculo(String financeiro) {
        if (this.finParaCalculo == null) {
            this.finParaCalculo = new StringBuilder();
        }
        if (this.finParaCalculo.length() > 0) {
            this.finParaCalculo.append(",");
        }
        this.finParaCalculo.append(financeiro);
    }

    /**
     * Returns an empty string, never null, when nothing has been registered.
     */
    public String getFinanceirosParaRecalc() {

        String response = "";

        if ((this.finParaCalculo != null) && (this.finParaCalculo.length() > 0)) {
            response = this.finParaCalculo.toString();
        }

        return response;
    }

    /**
     * Applies only when central recalculation is on and a header exists. It excludes the current
     * note's rows from the totals, except for the records registered for recalculation. With
     * "10,12" it appends "AND (NUNOTA <> :NUNOTA OR NUFIN IN (:FINRECALC0,:FINRECALC1))".
     */
    private void tratarRecalculoPelaCentral(final NativeSql nativeSql) {
        if ((nativeSql != null) && (this.recalculoPelaCentral) && (this.cabVONota != null)) {
            final String financeirosParaRecalc = this.getFinanceirosParaRecalc();
            final List<BigDecimal> nuFinsRecalc = new ArrayList<BigDecimal>();
            if (!StringUtils.isEmpty(financeirosParaRecalc)) {
                for (String financeiro : financeirosParaRecalc.split(",")) {
                    final String nuFin = financeiro.trim();
                    // Blank entries, such as the empty one in "10,,12", are skipped rather than
                    // parsed.
                    if (nuFin.length() > 0) {
                        nuFinsRecalc.add(new BigDecimal(nuFin));
                    }
                }
            }
            if (nuFinsRecalc.isEmpty()) {
                // With no registered records, every row of the current note is left out of the
                // totals.
                nativeSql.appendSql("AND NUNOTA <> :NUNOTA");
            } else {
                final StringBuilder listaParametros = new StringBuilder();
                for (int i = 0; i < nuFinsRecalc.size(); i++) {
                    if (i > 0) {
                        listaParametros.append(",");
                    }
                    listaParametros.append(":FINRECALC").append(i);
                }
                nativeSql.appendSql(new StringBuilder().append("AND (NUNOTA <> :NUNOTA OR NUFIN IN (").append(listaParametros).append("))").toString());
                for (int i = 0; i < nuFinsRecalc.size(); i++) {
                    nativeSql.setNamedParameter("FINRECALC" + i, nuFinsRecalc.get(i));
                }
            }
            // NUNOTA is bound in both branches because both appended clauses reference it.
            nativeSql.setNamedParameter("NUNOTA", this.cabVONota.asBigDecimal("NUNOTA"));
        }
    }

}
