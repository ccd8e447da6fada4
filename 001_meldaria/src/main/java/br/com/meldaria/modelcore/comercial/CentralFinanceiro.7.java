package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;

public class CentralFinanceiro {
    private DynamicVO cabVO;
    private DynamicVO tpvVO;
    private EntityFacade dwfEntityFacade;
    /**
     * Formula value of each title created by the term generation, keyed by NUFIN.
     */
    private Map<BigDecimal, BigDecimal> cacheValorFormulaPorNUFIN = new HashMap<>();

    /**
     * Working state shared by one run of gerarFinanceiroAPrazo with calcularVencimentoAPrazo. It
     * is reset per installment only where the loop assigns it.
     */
    private static class VencimentoAPrazoParam {
        Timestamp dtBaseVct;
        Timestamp dataInicialCalcPrazo;
        Timestamp dataInicialCalcPrazoAjustado;
        Timestamp dtNeg;
        int desdobramento;
        int diaFixo;
        int mesAnterior;
        int ano;
        boolean vctNegoc;
        BigDecimal codParc;
        DynamicVO finVO;
        DynamicVO parcVO;
        DynamicVO ppgVO;
    }

    /**
     * Creates one Financeiro title per qualifying installment of the sale type, numbered per
     * company. GNRE titles get their own partner, type, value and due date. The others get their
     * due date from calcularVencimentoAPrazo.
     */
    private void gerarFinanceiroAPrazo(Timestamp dtBaseVct, Timestamp dtNeg, int recDesp, String provisao, BigDecimal codUsuLogado) throws Exception {
        Timestamp dataDoc = ComercialUtils.dataBaseVencimento(cabVO);
        DynamicVO baseVO = ComercialUtils.getDataBasePorPeriodoVO(this.dwfEntityFacade, cabVO.asBigDecimal("CODTIPVENDA"), dataDoc);
        GregorianCalendar cal = ComercialUtils.buildCalendarFromBaseVO(baseVO, dataDoc);
        if (cal != null) {
            // Only registered when the base period yields a calendar.
            NavegadorLinearVencimento.registry(cal, baseVO.asInt("DIABASEVENCIMENTO"));
        }
        VencimentoAPrazoParam param = new VencimentoAPrazoParam();
        param.dtBaseVct = dtBaseVct;
        param.dtNeg = dtNeg;
        // Compared before dtBaseVct is replaced below, so it reflects the date as passed in.
        param.vctNegoc = (dtNeg.getTime() == param.dtBaseVct.getTime());
        param.parcVO = cabVO.asDymamicVO("Parceiro");
        // Keeps the unadjusted date, so installments with their own BASEPRAZO recompute from it.
        // The others reuse the adjusted copy.
        param.dataInicialCalcPrazo = param.dtBaseVct;
        param.dtBaseVct = ComercialUtils.dataInicialParaCalcularPrazo(tpvVO, param.parcVO, param.dataInicialCalcPrazo);
        param.dataInicialCalcPrazoAjustado = param.dtBaseVct;
        param.mesAnterior = -1;
        param.diaFixo = 0;
        param.ano = 0;
        param.desdobramento = 0;
        param.codParc = null;
        BigDecimal codEmp = null;
        BigDecimal codParcGNRE = null;
        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
        FinderWrapper finder = new FinderWrapper("ParcelaPagamento", "this.CODTIPVENDA = ?", new Object[] { this.cabVO.asBigDecimal("CODTIPVENDA") });
        // Sorting by PRAZO first makes the per-company numbering follow the terms' order.
        finder.setOrderBy("this.PRAZO, this.TIPOEMP, this.CODEMP, this.TIPOPAR, this.CODPARC");
        Collection<DynamicVO> parcelasPagamentos = dwfEntityFacade.findByDynamicFinderAsVO(finder);
        Map<BigDecimal, Integer> desdobramentoPorEmpresa = new HashMap<>();
        int tipTitGNREST = BigDecimalUtil.getValueOrZero((BigDecimal)MGECoreParameter.getParameter("com.tipo.titulo.gnre.st")).intValue();
        int tipTitGnreFcpSt = this.cabVO.asInt("Parceiro.Cidade.UnidadeFederativa.TIPTITGNREFCPST");
        // Computed once over all installments, so each iteration knows whether a separate FCP-ST
        // title will carry that share.
        boolean temTipTitGnreFcpInt = temTipTitGnreFcpInt(parcelasPagamentos, tipTitGnreFcpSt);
        for (DynamicVO ppgVO : parcelasPagamentos) {
            codEmp = ComercialUtils.getCodEmp(ppgVO.asString("TIPOEMP"), ppgVO, this.cabVO);
            param.codParc = ComercialUtils.getCodParc(ppgVO.asString("TIPOPAR"), ppgVO, this.cabVO);
            param.ppgVO = ppgVO;
            if (ppgVO.asInt("BASEPRAZO") > -1) {
                param.dtBaseVct = ComercialUtils.dataInicialParaCalcularPrazo(ppgVO.asInt("BASEPRAZO"), ppgVO.asBoolean("SOMAPRAZOCLIENTE"), param.parcVO, param.dataInicialCalcPrazo);
            } else {
                param.dtBaseVct = param.dataInicialCalcPrazoAjustado;
            }
            String exprFormula = StringUtils.getEmptyAsNull(ppgVO.asString("FORMULA"));
            double valorFormula = avaliaFormula(exprFormula, ppgVO.asInt("SEQUENCIA"));
            // Skips the installment when company or partner resolves to -1, or when its formula
            // evaluates to zero. It also skips FCP-ST exclusive installments when no FCP-ST
            // installment exists.
            if (codEmp.intValue() != -1 && param.codParc.intValue() != -1 && (exprFormula == null || valorFormula != 0.0D) && (
                    temTipTitGnreFcpInt || !ppgVO.asBoolean("PARCEXCLUSIVAFCPST"))) {
                codParcGNRE = BigDecimal.ZERO;
                // Titles of the GNRE ST or GNRE FCP-ST type go to the GNRE partner. When none
                // resolves to non-zero, the installment is skipped and its company's numbering
                // does not advance.
                if ((tipTitGNREST != 0 && ppgVO.asInt("CODTIPTITPAD") == tipTitGNREST) || (tipTitGnreFcpSt != 0 && ppgVO.asInt("CODTIPTITPAD") == tipTitGnreFcpSt)) {
                    codParcGNRE = ComercialUtils.getParceiroGNRE(this.cabVO);
                    if (codParcGNRE.intValue() == 0)
                        continue;
                }
                // Installments with no term start numbering at 0, the others at 1
                if (desdobramentoPorEmpresa.get(codEmp) == null) {
                    if (ppgVO.asInt("PRAZO") == 0) {
                        desdobramentoPorEmpresa.put(codEmp, 0);
                    } else {
                        desdobramentoPorEmpresa.put(codEmp, 1);
                    }
                }
                param.desdobramento = desdobramentoPorEmpresa.get(codEmp).intValue();
                param.finVO = (DynamicVO)dwfEntityFacade.getDefaultValueObjectInstance("Financeiro");
                popularFinanceiroVO(param.finVO, ppgVO, recDesp, provisao, codUsuLogado, Double.valueOf(valorFormula));
                // Size validation only runs from 100 upwards. Lower numbers are accepted as they
                // are.
                if (param.desdobramento >= 100)
                    ComercialUtils.validarTamanhoDesdobramento(EntityFacadeFactory.getDWFFacade(), param.desdobramento);
                param.finVO.setProperty("DESDOBRAMENTO", String.valueOf(param.desdobramento));
                if (codParcGNRE.intValue() != 0) {
                    param.finVO.setProperty("CODPARC", codParcGNRE);
                    // GNRE titles get RECDESP -1 whatever recDesp was passed.
                    param.finVO.setProperty("RECDESP", BigDecimal.valueOf(-1L));
                    if (ppgVO.asInt("CODTIPTITPAD") == tipTitGnreFcpSt) {
                        param.finVO.setProperty("CODTIPTIT", BigDecimal.valueOf(tipTitGnreFcpSt));
                    } else {
                        param.finVO.setProperty("CODTIPTIT", BigDecimal.valueOf(tipTitGNREST));
                    }
                    param.finVO.setProperty("VLRVENDOR", BigDecimal.ZERO);
                    // GNRE titles fall due on the negotiation date instead of a computed term.
                    param.finVO.setProperty("DTVENC", param.dtNeg);
                    BigDecimal vlrStFcpInt = BigDecimal.ZERO;
                    // Splits the ST amount between the GNRE ST title and the FCP-ST title. With
                    // VLRSUBST 100 and VLRSTFCPINT 20 and an FCP installment present, the ST title
                    // gets 80 and the FCP title gets 20. With no FCP installment, the ST title
                    // carries the whole 100.
                    if (this.cabVO.asBigDecimalOrZero("VLRSUBST").doubleValue() > 0.0D) {
                        vlrStFcpInt = this.cabVO.asBigDecimalOrZero("VLRSTFCPINT");
                        if (param.finVO.asInt("CODTIPTIT") == tipTitGNREST) {
                            if (temTipTitGnreFcpInt && ppgVO.asInt("CODTIPTITPAD") != tipTitGnreFcpSt) {
                                param.finVO.setProperty("VLRDESDOB", this.cabVO.asBigDecimalOrZero("VLRSUBST").subtract(vlrStFcpInt));
                            } else if (!temTipTitGnreFcpInt) {
                                param.finVO.setProperty("VLRDESDOB", this.cabVO.asBigDecimalOrZero("VLRSUBST"));
                            }
                        } else if (ppgVO.asInt("CODTIPTITPAD") == tipTitGnreFcpSt) {
                            param.finVO.setProperty("VLRDESDOB", vlrStFcpInt);
                        }
                    } else if (this.cabVO.asBigDecimalOrZero("VLRSTEXTRANOTATOT").doubleValue() > 0.0D) {
                        param.finVO.setProperty("VLRDESDOB", this.cabVO.asBigDecimal("VLRSTEXTRANOTATOT"));
                    } else if (ppgVO.asInt("CODTIPTITPAD") == tipTitGnreFcpSt) {
                        param.finVO.setProperty("VLRDESDOB", this.cabVO.asBigDecimalOrZero("VLRSTFCPINT"));
                    } else {
                        param.finVO.setProperty("VLRDESDOB", BigDecimal.ZERO);
                    }
                } else {
                    if ("TROCO".equals(ppgVO.asString("FORMULA")))
                        param.finVO.setProperty("HISTORICO", "TROCO");
                    calcularVencimentoAPrazo(param);
                }
                // Runs after all overrides above and before the insert, so its adjustments see the
                // final values.
                ajustarFinanceiroVO(param.finVO, ppgVO, recDesp, provisao, codUsuLogado);
                dwfEntityFacade.createEntity("Financeiro", (EntityVO)param.finVO);
                // Keyed by NUFIN as read after createEntity. Holds the formula value used for that
                // title.
                this.cacheValorFormulaPorNUFIN.put(param.finVO.asBigDecimal("NUFIN"), BigDecimal.valueOf(valorFormula));
                // Advances only for titles actually created, per company.
                desdobramentoPorEmpresa.put(codEmp, desdobramentoPorEmpresa.get(codEmp).intValue() + 1);
            }
        }
    }


    /**
     * Cash counterpart of the term generation. Numbering always starts at 0 per company. Every
     * title, GNRE included, falls due on dtBaseVct, and no formula value is cached.
     */
    private void gerarFinanceiroAVista(Timestamp dtBaseVct, String provisao, int recDesp, BigDecimal codUsuLogado) throws Exception {
        BigDecimal codEmp = null;
        BigDecimal codParc = null;
        BigDecimal codParcGNRE = null;
        int desdob = 0;
        FinderWrapper finder = new FinderWrapper("ParcelaPagamento", "this.CODTIPVENDA = ?", new Object[] { this.cabVO.asBigDecimal("CODTIPVENDA") });
        finder.setOrderBy("this.PRAZO, this.TIPOEMP, this.CODEMP, this.TIPOPAR, this.CODPARC");
        Collection<DynamicVO> parcelasPagamentos = this.dwfEntityFacade.findByDynamicFinderAsVO(finder);
        Map<BigDecimal, Integer> desdobramentoPorEmpresa = new HashMap<>();
        int tipTitGNREST = BigDecimalUtil.getValueOrZero((BigDecimal)MGECoreParameter.getParameter("com.tipo.titulo.gnre.st")).intValue();
        int tipTitGnreFcpSt = this.cabVO.asInt("Parceiro.Cidade.UnidadeFederativa.TIPTITGNREFCPST");
        boolean temTipTitGnreFcpInt = temTipTitGnreFcpInt(parcelasPagamentos, tipTitGnreFcpSt);
        for (DynamicVO ppgVO : parcelasPagamentos) {
            codEmp = ComercialUtils.getCodEmp(ppgVO.asString("TIPOEMP"), ppgVO, this.cabVO);
            codParc = ComercialUtils.getCodParc(ppgVO.asString("TIPOPAR"), ppgVO, this.cabVO);
            // Initialised before the filter, so skipped installments still create an entry at 0.
            if (desdobramentoPorEmpresa.get(codEmp) == null)
                desdobramentoPorEmpresa.put(codEmp, 0);
            String exprFormula = StringUtils.getEmptyAsNull(ppgVO.asString("FORMULA"));
            if (codEmp.intValue() != -1 && codParc.intValue() != -1 && (exprFormula == null || avaliaFormula(exprFormula, ppgVO.asInt("SEQUENCIA")) != 0.0D) && (temTipTitGnreFcpInt || !ppgVO.asBoolean("PARCEXCLUSIVAFCPST"))) {
                codParcGNRE = BigDecimal.ZERO;
                if ((tipTitGNREST != 0 && ppgVO.asInt("CODTIPTITPAD") == tipTitGNREST) || (tipTitGnreFcpSt != 0 && ppgVO.asInt("CODTIPTITPAD") == tipTitGnreFcpSt)) {
                    codParcGNRE = ComercialUtils.getParceiroGNRE(this.cabVO);
                    if (codParcGNRE.intValue() == 0)
                        continue;
                }
                desdob = desdobramentoPorEmpresa.get(codEmp).intValue();
                DynamicVO finVO = (DynamicVO)this.dwfEntityFacade.getDefaultValueObjectInstance("Financeiro");
                popularFinanceiroVO(finVO, ppgVO, recDesp, provisao, codUsuLogado);
                finVO.setProperty("DESDOBRAMENTO", String.valueOf(desdob));
                if (codParcGNRE.intValue() != 0) {
                    finVO.setProperty("CODPARC", codParcGNRE);
                    finVO.setProperty("RECDESP", BigDecimal.valueOf(-1L));
                    if (ppgVO.asInt("CODTIPTITPAD") == tipTitGnreFcpSt) {
                        finVO.setProperty("CODTIPTIT", BigDecimal.valueOf(tipTitGnreFcpSt));
                    } else {
                        finVO.setProperty("CODTIPTIT", BigDecimal.valueOf(tipTitGNREST));
                    }
                    finVO.setProperty("VLRVENDOR", BigDecimal.ZERO);
                    BigDecimal vlrStFcpInt = BigDecimal.ZERO;
                    if (this.cabVO.asBigDecimalOrZero("VLRSUBST").doubleValue() > 0.0D) {
                        vlrStFcpInt = this.cabVO.asBigDecimalOrZero("VLRSTFCPINT");
                        if (finVO.asInt("CODTIPTIT") == tipTitGNREST) {
                            if (temTipTitGnreFcpInt && ppgVO.asInt("CODTIPTITPAD") != tipTitGnreFcpSt) {
                                finVO.setProperty("VLRDESDOB", this.cabVO.asBigDecimalOrZero("VLRSUBST").subtract(vlrStFcpInt));
                            } else if (!temTipTitGnreFcpInt) {
                                finVO.setProperty("VLRDESDOB", this.cabVO.asBigDecimalOrZero("VLRSUBST"));
                            }
                        } else if (ppgVO.asInt("CODTIPTITPAD") == tipTitGnreFcpSt) {
                            finVO.setProperty("VLRDESDOB", vlrStFcpInt);
                        }
                    } else if (this.cabVO.asBigDecimalOrZero("VLRSTEXTRANOTATOT").doubleValue() > 0.0D) {
                        finVO.setProperty("VLRDESDOB", this.cabVO.asBigDecimal("VLRSTEXTRANOTATOT"));
                    } else if (ppgVO.asInt("CODTIPTITPAD") == tipTitGnreFcpSt) {
                        finVO.setProperty("VLRDESDOB", this.cabVO.asBigDecimalOrZero("VLRSTFCPINT"));
                    } else {
                        finVO.setProperty("VLRDESDOB", BigDecimal.ZERO);
                    }
                }
                // Set after the GNRE branch, so GNRE titles here also fall due on dtBaseVct.
                finVO.setProperty("DTVENC", dtBaseVct);
                // Incremented before ajustarFinanceiroVO. The title already holds its number, so
                // the order does not change it.
                desdobramentoPorEmpresa.put(codEmp, desdobramentoPorEmpresa.get(codEmp).intValue() + 1);
                ajustarFinanceiroVO(finVO, ppgVO, recDesp, provisao, codUsuLogado);
                this.dwfEntityFacade.createEntity("Financeiro", (EntityVO)finVO);
            }
        }
    }

}
