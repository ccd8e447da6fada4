package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.modelcore.util.ProcessLoggerHelper;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collection;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class CentralFinanceiro {

    private DynamicVO cabVO;
    private DynamicVO topVO;
    private DynamicVO tpvVO;
    private EntityFacade dwfEntityFacade;
    private boolean paramHabilitaTipAltDtVencCentral;
    private BigDecimal paramContaInfoFat = null;

    /**
     * Creates one Financeiro record per ParcelaPagamento row of the header's CODTIPVENDA, skipping
     * rows that cannot be resolved or evaluate to zero.
     */
    private void gerarFinanceiroAVista(Timestamp dtBaseVct, String provisao, int recDesp, BigDecimal codUsuLogado) throws Exception {

        BigDecimal codEmp = null, codParc = null, codParcGNRE = null, codParcFormulasParcInd = null;

        BigDecimal codCentroCustoInd = BigDecimal.ZERO;

        int desdob = 0;

        FinderWrapper finder = new FinderWrapper("ParcelaPagamento", "this.CODTIPVENDA = ?", new Object[]{cabVO.asBigDecimal("CODTIPVENDA")});

        finder.setOrderBy("this.PRAZO, this.TIPOEMP, this.CODEMP, this.TIPOPAR, this.CODPARC");

        Collection<DynamicVO> colPP = dwfEntityFacade.findByDynamicFinderAsVO(finder);
        // Desdobramento is numbered per company from 0, in finder order: rows for companies 1, 2,
        // 1 get 0, 0, 1.
        Map<BigDecimal, Integer> desdobramentoPorEmpresa = new HashMap<>();

        int tipTitGNREST = BigDecimalUtil.getValueOrZero((BigDecimal) MGECoreParameter.getParameter("com.tipo.titulo.gnre.st")).intValue();
        int tipTitGNRECte = BigDecimalUtil.getValueOrZero((BigDecimal) MGECoreParameter.getParameter("com.tipo.titulo.gnre.cte")).intValue();

        // Obtém o tipo de título de GNRE FCP ST a partir da UF do parceiro
        int tipTitGnreFcpSt = cabVO.asInt("Parceiro.Cidade.UnidadeFederativa.TIPTITGNREFCPST");

        boolean temTipTitGnreFcpInt = temTipTitGnreFcpInt(colPP, tipTitGnreFcpSt);

        String exprFormula, exprFormulaDois, recDespParcIndp;

        int recDespOriginal = recDesp;
        DynamicVO ppgVO;
        for (Iterator<DynamicVO> iter = colPP.iterator(); iter.hasNext(); ) {
            ppgVO = iter.next();

            // The independent-formula branch may override recDesp, so it is reset for every row.
            recDesp = recDespOriginal;

            codEmp = ComercialUtils.getCodEmp(ppgVO.asString("TIPOEMP"), ppgVO, cabVO);

            codParc = ComercialUtils.getCodParc(ppgVO.asString("TIPOPAR"), ppgVO, cabVO);

            if (desdobramentoPorEmpresa.get(codEmp) == null)
                desdobramentoPorEmpresa.put(codEmp, 0);

            exprFormula = StringUtils.getEmptyAsNull(ppgVO.asString("FORMULA"));
            double valorFormula = avaliaFormula(exprFormula, ppgVO.asInt("SEQUENCIA"));
            exprFormulaDois = "";
            double valorFormulaDois = 0;
            // Reset per row so a partner from the previous row cannot leak into this one.
            codParcGNRE = BigDecimal.ZERO;
            codParcFormulasParcInd = BigDecimal.ZERO;
            if (((tipTitGNREST != 0 && ppgVO.asInt("CODTIPTITPAD") == tipTitGNREST) || (tipTitGnreFcpSt != 0 && ppgVO.asInt("CODTIPTITPAD") == tipTitGnreFcpSt))) {
                codParcGNRE = ComercialUtils.getParceiroGNRE(cabVO);
                // Without a GNRE partner no title is generated for this row.
                if (codParcGNRE.intValue() == 0)
                    continue;

            } else if (tipTitGNRECte != 0 && ppgVO.asInt("CODTIPTITPAD") == tipTitGNRECte) {
                codParcGNRE = ComercialUtils.getParceiroGNRECte(cabVO);
                if (codParcGNRE.intValue() == 0)
                    continue;
            } else {
                FinderWrapper finderParcInd = new FinderWrapper("FormulaParcelasIndependentes", "this.CODUF = ? AND this.CODTIPTIT = ?", new Object[]{Integer.valueOf(cabVO.asInt("Parceiro.Cidade.UnidadeFederativa.CODUF")), Integer.valueOf(ppgVO.asInt("CODTIPTITPAD"))});
                Collection<DynamicVO> formulaParcelasIndependentesCollection = dwfEntityFacade.findByDynamicFinderAsVO(finderParcInd);
                if (formulaParcelasIndependentesCollection != null && !formulaParcelasIndependentesCollection.isEmpty()) {
                    // Only the first match is used.
                    DynamicVO formulaParcelasIndependentes = (DynamicVO) formulaParcelasIndependentesCollection.iterator().next();
                    exprFormula = StringUtils.trim(formulaParcelasIndependentes.asString("FORMULA"));
                    exprFormula = concatFormulaDois(exprFormula, formulaParcelasIndependentes.asString("FORMULADOIS"));
                    valorFormula = avaliaFormula(exprFormula, ppgVO.asInt("SEQUENCIA"));
                    codParcFormulasParcInd = formulaParcelasIndependentes.asBigDecimalOrZero("CODPARC");
                    codCentroCustoInd = ppgVO.asBigDecimalOrZero("CODCENCUSPAD");
                    recDespParcIndp = formulaParcelasIndependentes.asString("RECDESP");
                    // RECDESP "R" gives 1, any other non-empty value gives -1, and empty keeps the
                    // caller's value.
                    recDesp = StringUtils.isEmpty(recDespParcIndp) ? recDesp : ("R".equals(recDespParcIndp) ? 1 : -1);
                    exprFormulaDois = StringUtils.trim(formulaParcelasIndependentes.asString("FORMULADOIS"));
                    if (exprFormulaDois.length() > 0) {
                        valorFormulaDois = avaliaFormula(exprFormulaDois, ppgVO.asInt("SEQUENCIA"));
                    }
                }
            }

            // A row is skipped when company or partner resolved to -1, or when a formula exists
            // and evaluates to exactly 0; with no formula a 0 value does not skip.
            if (codEmp.intValue() == -1 || codParc.intValue() == -1 || (exprFormula != null && valorFormula == 0))
                continue;

            if (!temTipTitGnreFcpInt && ppgVO.asBoolean("PARCEXCLUSIVAFCPST")) {
                continue;
            }

            // The counter is read here and only incremented after the title is built, so skipped
            // rows use no number and each company's sequence stays contiguous.
            desdob = desdobramentoPorEmpresa.get(codEmp).intValue();
            DynamicVO finVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("Financeiro");
            int recDespPPG = definirRecDespParaParcela(ppgVO, recDesp).intValue();
            popularFinanceiroVO(finVO, ppgVO, recDespPPG, provisao, codUsuLogado, Double.valueOf(valorFormula), exprFormula);
            finVO.setProperty("DESDOBRAMENTO", String.valueOf(desdob));
            if (valorFormulaDois > 0.0) {
                finVO.setProperty("VLRGNREDOIS", BigDecimalUtil.valueOf(valorFormulaDois));
            }
            if (codParcGNRE.intValue() != 0) {
                finVO.setProperty("CODPARC", codParcGNRE);
                // GNRE titles are always expenses, whatever recDespPPG says.
                finVO.setProperty("RECDESP", BigDecimal.valueOf(-1L));
                if (ppgVO.asInt("CODTIPTITPAD") == tipTitGnreFcpSt) {
                    finVO.setProperty("CODTIPTIT", BigDecimal.valueOf(tipTitGnreFcpSt));
                } else if (ppgVO.asInt("CODTIPTITPAD") == tipTitGNRECte) {
                    finVO.setProperty("CODTIPTIT", BigDecimal.valueOf(tipTitGNRECte));
                } else {
                    finVO.setProperty("CODTIPTIT", BigDecimal.valueOf(tipTitGNREST));
                }
                finVO.setProperty("VLRVENDOR", BigDecimal.ZERO);
                BigDecimal vlrStFcpInt = BigDecimal.ZERO;
                if (cabVO.asBigDecimalOrZero("VLRSUBST").doubleValue() > 0.0) {
                    vlrStFcpInt = cabVO.asBigDecimalOrZero("VLRSTFCPINT");
                    if (finVO.asInt("CODTIPTIT") == tipTitGNREST) {
                        if (temTipTitGnreFcpInt && ppgVO.asInt("CODTIPTITPAD") != tipTitGnreFcpSt) {
                            // When a separate FCP ST title is also generated, the ST title carries
                            // VLRSUBST minus VLRSTFCPINT so the FCP part is not counted twice:
                            // VLRSUBST 100 and VLRSTFCPINT 15 give 85 here and 15 on the FCP
                            // title.
                            finVO.setProperty("VLRDESDOB", cabVO.asBigDecimalOrZero("VLRSUBST").subtract(vlrStFcpInt));
                        } else if (!temTipTitGnreFcpInt) {
                            finVO.setProperty("VLRDESDOB", cabVO.asBigDecimalOrZero("VLRSUBST"));
                        }
                    } else if (ppgVO.asInt("CODTIPTITPAD") == tipTitGnreFcpSt) {
                        finVO.setProperty("VLRDESDOB", vlrStFcpInt);
                    }
                } else if (cabVO.asBigDecimalOrZero("VLRSTEXTRANOTATOT").doubleValue() > 0.0) {
                    finVO.setProperty("VLRDESDOB", cabVO.asBigDecimal("VLRSTEXTRANOTATOT"));
                } else if (ppgVO.asInt("CODTIPTITPAD") == tipTitGnreFcpSt) {
                    finVO.setProperty("VLRDESDOB", cabVO.asBigDecimalOrZero("VLRSTFCPINT"));
                } else if (ppgVO.asInt("CODTIPTITPAD") == tipTitGNRECte) {
                    finVO.setProperty("VLRDESDOB", cabVO.asBigDecimalOrZero("VLRICMS"));
                } else {
                    finVO.setProperty("VLRDESDOB", BigDecimal.ZERO);
                }
            } else if (codParcFormulasParcInd.intValue() != 0) {
                finVO.setProperty("CODPARC", codParcFormulasParcInd);
                finVO.setProperty("RECDESP", BigDecimal.valueOf(recDespPPG));
                finVO.setProperty("CODTIPTIT", ppgVO.asBigDecimal("CODTIPTITPAD"));
                finVO.setProperty("VLRVENDOR", BigDecimal.ZERO);
                finVO.setProperty("VLRDESDOB", BigDecimal.valueOf(valorFormula));
                finVO.setProperty("CODCENCUS", codCentroCustoInd);
            }
            if (paramHabilitaTipAltDtVencCentral) {
                // With the parameter on, an existing DTVENC is kept only when TIPALTDTVENC is "M";
                // otherwise dtBaseVct replaces it.
                if (!"M".equals(topVO.getProperty("TIPALTDTVENC")) || finVO.asTimestamp("DTVENC") == null) {
                    finVO.setProperty("DTVENC", dtBaseVct);
                }
            } else {
                finVO.setProperty("DTVENC", "S".equals(StringUtils.getNullAsEmpty(ppgVO.asString("USARDTENTSAIGNRE"))) ? cabVO.asTimestamp("DTENTSAI") : dtBaseVct);
            }

            desdobramentoPorEmpresa.put(codEmp, desdobramentoPorEmpresa.get(codEmp).intValue() + 1);
            atualizaTipTitArmazens(finVO);
            ajustarFinanceiroVO(finVO, ppgVO, recDesp, provisao, codUsuLogado);
            // Set after ajustarFinanceiroVO, so this account is the one persisted.
            if (paramContaInfoFat != null && paramContaInfoFat.intValue() > 0) {
                finVO.setProperty("CODCTABCOINT", paramContaInfoFat);
            }
            dwfEntityFacade.createEntity("Financeiro", (EntityVO) finVO);
        }
    }

    /**
     * Sets DTPRAZO and DTVENC on param.finVO. Month, fixed day and last-date state live in param,
     * so one param must be reused across installments in order.
     */
    private void calcularVencimentoAPrazo(VencimentoAPrazoParam param) throws Exception {
        NavegadorLinearVencimento nav = NavegadorLinearVencimento.getInstance();
        if (nav != null) {
            // The first installment uses the navigator's current date; later ones advance it by
            // PRAZO.
            Timestamp dt = param.desdobramento == 0 ? nav.getVencimentoAtual() : nav.proximoVencimento(param.ppgVO.asInt("PRAZO"));
            param.finVO.setProperty("DTPRAZO", dt);
            int vencNaoUtil = param.ppgVO.asInt("VENCNAOUTIL");

            if (vencNaoUtil == 0) // segunda-feira
                dt = ComercialUtils.vctSegunda(dt, cabVO, param.codParc);
            else
                // deve sempre utilizar um dia util para pagamento
                dt = ComercialUtils.vencimentoDiaUtil(dt, cabVO, param.codParc, vencNaoUtil == 2);
            param.finVO.setProperty("DTVENC", dt);
            ProcessLoggerHelper.selectSubID("br.com.meldaria.modelcore.comercial.CentralFaturamento.LOGGER_DATA_VENCIMENTO_FATURAMENTO", getLoggerSubID(cabVO));
            ProcessLoggerHelper.log("br.com.meldaria.modelcore.comercial.CentralFaturamento.LOGGER_DATA_VENCIMENTO_FATURAMENTO", "CentralFinanceiro.calcularVencimentoAPrazo.param.finVO1: " + param.finVO.asTimestamp("DTVENC"));
        } else {
            Calendar cal = new GregorianCalendar();
            boolean utilizaVencDiasFixos =
                    MGECoreParameter.getParameterAsBoolean("mgecom.utiliza.regra.vencimento.dias.fixos")
                            && MGECoreParameter.getParameterAsBoolean("mgecom.acumula.vencimento.dias.fixos");

            // Restart from the base date when accumulation is off, no earlier date exists, or
            // BASEPRAZO changed since the last installment (-99 means none recorded yet).
            // Otherwise add only the prazo difference: a previous PRAZO 30 that gave X and a
            // current PRAZO 60 give X + 30 days.
            if (!utilizaVencDiasFixos || param.ultimaDataVencimentoCalculada == null
                    || (param.ultimaBasePrazoUtilizada != -99
                    && param.ultimaBasePrazoUtilizada != param.ppgVO.asInt("BASEPRAZO"))) {
                cal.setTimeInMillis(param.dtBaseVct.getTime());
                // Field 5 is DAY_OF_MONTH, so this adds PRAZO days.
                cal.add(5, param.ppgVO.asInt("PRAZO")); // somando com o prazo
            } else {
                cal.setTimeInMillis(param.ultimaDataVencimentoCalculada.getTime());
                cal.add(5, param.ppgVO.asInt("PRAZO") - param.ultimoPrazoUtilizado);
            }
            Timestamp dataFixaVencimento = null;
            String strDataFixaVencimento = StringUtils.getEmptyAsNull((String) JapeSession.getProperty("br.com.meldaria.mgefin.fixa.vencimento"));
            SimpleDateFormat sdf;
            if (strDataFixaVencimento != null) {
                sdf = new SimpleDateFormat("dd/MM/yyyy");
                // The session date must be dd/MM/yyyy; a parse failure propagates.
                dataFixaVencimento = new Timestamp(sdf.parse(strDataFixaVencimento).getTime());
                // Only the second installment (desdobramento 1) with FIXAVENC "S" takes the fixed
                // date; the start of the prazo is that date minus PRAZO, so a fixed 15/04 with
                // PRAZO 30 starts on 16/03.
                if (param.desdobramento == 1 && "S".equals(tpvVO.asString("FIXAVENC"))) {
                    cal.setTimeInMillis(dataFixaVencimento.getTime());
                    param.diaFixo = cal.get(5);
                    Calendar calBase = new GregorianCalendar();
                    calBase.setTimeInMillis(dataFixaVencimento.getTime());
                    calBase.add(5, param.ppgVO.asInt("PRAZO") * -1); // subtraindo com o prazo
                    param.dataInicialCalcPrazo = new Timestamp(TimeUtils.clearTime(calBase.getTimeInMillis()));
                }
            } else {
                // Without a fixed date, diaFixo is taken again from each newly computed date.
                param.diaFixo = cal.get(5);
            }
            if (param.ppgVO.asInt("PRAZO") > 0 && "S".equals(tpvVO.asString("FIXAVENC"))) {
                // If mesAnterior is 0 and the date falls in March, go back to the last day of
                // February by subtracting the day of month: 30/03 becomes 28/02 or 29/02.
                if (param.mesAnterior == 0 && cal.get(2) == 2) {
                    cal.add(5, -1 * cal.get(5));
                } else {
                    // An installment landing in the same month as the previous one is pushed to
                    // the end of the next month, so two installments never share a month before
                    // diaFixo is applied.
                    if (param.mesAnterior == cal.get(2)) {
                        cal.setTimeInMillis(TimeUtils.getMonthEnd(cal.getTimeInMillis()));
                        cal.add(5, 1);
                        cal.setTimeInMillis(TimeUtils.getMonthEnd(cal.getTimeInMillis()));
                    }
                    int mesAux = cal.get(2);
                    param.ano = cal.get(1);
                    // Dia fixo inexistente no mês: usa o último dia do mês
                    if ((mesAux == 1 && param.diaFixo > 28) || param.diaFixo == 31) {
                        cal.setTimeInMillis(TimeUtils.getMonthEnd(cal.getTimeInMillis()));
                    } else {
                        cal.set(5, param.diaFixo);
                        cal.set(2, mesAux);
                        cal.set(1, param.ano);
                    }
                }
                // Remembered for the next installment's same-month check.
                param.mesAnterior = cal.get(2);
            }

            // This local shadows the field and comes from the header's TipoOperacao.
            DynamicVO topVO = cabVO.asDymamicVO("TipoOperacao");
            boolean vencido = TimeUtils.compareOnlyDates(param.finVO.asTimestamp("DTVENC"), cabVO.asTimestamp("DTNEG")) < 0;
            boolean ehDevolucaoDeVenda = "D".indexOf(topVO.asString("TIPMOV")) > -1;
            boolean ehComplemento = "S".equals(topVO.asString("COMPLEMENTO"));
            // Past-due returns and complements ignore DTFIX and go through the calculation.
            boolean forcaCalculoDtvencDtFix = vencido && (ehDevolucaoDeVenda || ehComplemento);

            if ((param.finVO.getProperty("DTVENC") == null && param.ppgVO.getProperty("DTFIX") != null) && !forcaCalculoDtvencDtFix) {
                param.finVO.setProperty("DTVENC", param.ppgVO.getProperty("DTFIX"));
                ProcessLoggerHelper.selectSubID("br.com.meldaria.modelcore.comercial.CentralFaturamento.LOGGER_DATA_VENCIMENTO_FATURAMENTO", getLoggerSubID(cabVO));
                ProcessLoggerHelper.log("br.com.meldaria.modelcore.comercial.CentralFaturamento.LOGGER_DATA_VENCIMENTO_FATURAMENTO", "CentralFinanceiro.calcularVencimentoAPrazo.param.finVO2: " + param.finVO.asTimestamp("DTVENC"));
            } else if (param.ppgVO.asInt("PRAZO") > 0) {
                if (MGECoreParameter.getParameterAsBoolean("mgecom.utiliza.regra.vencimento.dias.fixos")) {
                    // Cleared so DTVENC is rebuilt from the adjusted calendar below.
                    param.finVO.setProperty("DTVENC", null);
                    if (MGECoreParameter.getParameterAsBoolean("mgecom.posterga.vencimento.dias.fixos")) {
                        ComercialUtils.ajustaDiaPagamentoParceiro(param.parcVO, cal);
                    } else {
                        ComercialUtils.ajustaDiaPagamentoParceiro(param.parcVO, cal, false);
                    }
                }
                // DTPRAZO keeps the date before the Monday or business-day shift.
                param.finVO.setProperty("DTPRAZO", new Timestamp(cal.getTimeInMillis()));
                int vencNaoUtil = param.ppgVO.asInt("VENCNAOUTIL");
                if (vencNaoUtil == 0) // segunda-feira
                    cal.setTimeInMillis(ComercialUtils.vctSegunda(new Timestamp(cal.getTimeInMillis()), cabVO, param.codParc).getTime());
                else
                    // deve sempre utilizar um dia util para pagamento
                    cal.setTimeInMillis(ComercialUtils.vencimentoDiaUtil(new Timestamp(cal.getTimeInMillis()), cabVO, param.codParc, vencNaoUtil == 2).getTime());

            }
            if (param.finVO.getProperty("DTVENC") == null) {
                // Only the first installment, with vctNegoc and BASEPRAZO below 1, falls back to
                // the negotiation date.
                if (param.desdobramento == 0 && param.vctNegoc && param.ppgVO.asInt("BASEPRAZO") < 1) {
                    param.finVO.setProperty("DTVENC", param.dtNeg);
                } else {
                    param.finVO.setProperty("DTVENC", new Timestamp(TimeUtils.clearTime(cal.getTimeInMillis())));
                }
            }
            ProcessLoggerHelper.selectSubID("br.com.meldaria.modelcore.comercial.CentralFaturamento.LOGGER_DATA_VENCIMENTO_FATURAMENTO", getLoggerSubID(cabVO));
            ProcessLoggerHelper.log("br.com.meldaria.modelcore.comercial.CentralFaturamento.LOGGER_DATA_VENCIMENTO_FATURAMENTO", "CentralFinanceiro.calcularVencimentoAPrazo.param.finVO3: " + param.finVO.asTimestamp("DTVENC"));
        }
    }

    /**
     * Mutable state carried from one installment's due-date calculation to the next.
     */
    private static class VencimentoAPrazoParam {
        Timestamp dtBaseVct;
        Timestamp dataInicialCalcPrazo;
        Timestamp dataInicialCalcPrazoAjustado;
        Timestamp dtNeg;
        Timestamp ultimaDataVencimentoCalculada;
        int desdobramento;
        int diaFixo;
        int mesAnterior;
        int ano;
        int ultimoPrazoUtilizado;
        int ultimaBasePrazoUtilizada = -99;
        boolean vctNegoc;
        BigDecimal codParc;
        DynamicVO finVO;
        DynamicVO parcVO;
        DynamicVO ppgVO;

    }
}
