package br.com.meldaria.modelcore.helper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.helper.wms.IWmsHelper;
import br.com.meldaria.modelcore.servicos.listeners.MgeWmsSPListener;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import javax.ejb.SessionContext;

public class WmsHelper implements IWmsHelper {

    public static AjusteDivergenciaWMS corrigirDivergenciasDeEstoque(SessionContext context, JdbcWrapper jdbc,
                                                                     EntityFacade dwfEntityFacade, List<DivergenciaEstoque> estoqueList, String tipAlg) throws MGEModelException {
        ResultSet rset = null;
        NativeSql queEstoqueDivergente = null;
        String erros = null;
        BigDecimal erro = BigDecimalUtil.ZERO_VALUE;
        BigDecimal acerto = BigDecimalUtil.ZERO_VALUE;
        AjusteDivergenciaWMS ajustes = new AjusteDivergenciaWMS();
        try {
            ajustes.setQtdProd(BigDecimalUtil.valueOf(estoqueList.size()));
            // The map is created only when absent, so a map already set is reused and not
            // replaced.
            if (MgeWmsSPListener.produtosAtualizadosPorEndereco.get() == null) {
                MgeWmsSPListener.produtosAtualizadosPorEndereco.set(new HashMap<>());
            }
            for (DivergenciaEstoque estoqueDiv : estoqueList) {
                try {
                    try {
                        // The local is part of the EstoqueEndereco key, so a null local becomes
                        // zero before any lookup or update.
                        if (estoqueDiv.getCodLocal() == null) {
                            estoqueDiv.setCodLocal(BigDecimalUtil.ZERO_VALUE);
                        }
                        if (estoqueDiv.isDifEntSai()) {
                            if (TipoAjuste.AJUSTEFALTAESTOQUETGWEST.getSigla() == estoqueDiv.getTipAjuste()) {
                                erros = deleteTGWESTVAL(dwfEntityFacade, estoqueDiv);
                                // In this branch a failure to write history is only printed. The
                                // deletion still counts by its own result, while history failures
                                // in the other branches reach the catch below.
                                try {
                                    insertTGWHAJ(dwfEntityFacade, estoqueDiv, "exclusão", erros);
                                } catch (Exception exp) {
                                    exp.printStackTrace();
                                }
                            } else if (TipoAjuste.AJUSTEESTOQUESAIDA.getSigla() == estoqueDiv.getTipAjuste()) {
                                erros = extracted(jdbc, dwfEntityFacade, estoqueDiv, "saida");
                            } else if (TipoAjuste.AJUSTEESTOQUEENTRADA.getSigla() == estoqueDiv.getTipAjuste()) {
                                erros = extracted(jdbc, dwfEntityFacade, estoqueDiv, "entrada");
                            } else if (TipoAjuste.AJUSTEESTOQUEENTRADAFALTAWEST.getSigla() == estoqueDiv.getTipAjuste()
                                    || TipoAjuste.AJUSTEESTOQUESAIDAFALTAWEST.getSigla() == estoqueDiv.getTipAjuste()) {
                                DivergenciaEstoque estoque = estoqueDiv;
                                // Pending entries and exits are taken from the TGWITT totals. The
                                // validity date is the earliest among the matching TGWEST rows.
                                BigDecimal ttTgwittE = pegarTotalTGWITT(jdbc, true, estoque);
                                BigDecimal ttTgwittS = pegarTotalTGWITT(jdbc, false, estoque);
                                Timestamp minDate = pegarMenorDataTGWESTs(jdbc, true, estoque);
                                estoqueDiv.setEntrPend(ttTgwittE);
                                estoqueDiv.setEntrPendPad(ttTgwittE);
                                estoqueDiv.setSaidPend(ttTgwittS);
                                estoqueDiv.setSaidPendPad(ttTgwittS);
                                estoqueDiv.setVlTotal(ttTgwittS);
                                // Tip 2 stores the entry total. Every other tip in this branch
                                // stores the exit total.
                                if (estoqueDiv.getTipAjuste() == 2) {
                                    estoqueDiv.setVlTotal(ttTgwittE);
                                }
                                // With no earlier TGWEST date, the date comes from TGWCOI or the
                                // shelf life, depending on tipAlg.
                                if (minDate == null) {
                                    minDate = getDtValPorAlgo(tipAlg, estoqueDiv);
                                }
                                estoqueDiv.setDtValidade(minDate);
                                estoqueDiv.setQtdEntLogic(ttTgwittE);
                                estoqueDiv.setQtdEntReal(ttTgwittS);
                                erros = insertTGWEST(dwfEntityFacade, estoqueDiv, estoqueDiv.getTipAjuste());
                                insertTGWHAJ(dwfEntityFacade, estoqueDiv, "entrada", erros);
                            } else if (TipoAjuste.AJUSTEDATACRIARWESTVALEST.getSigla() == estoqueDiv.getTipAjuste()) {
                                // Key values must follow this order: company, local, control,
                                // address, product, unit, partner.
                                DynamicVO tgWestVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("EstoqueEndereco",
                                        new Object[]{estoqueDiv.getCodEmp(), estoqueDiv.getCodLocal() != null ? estoqueDiv.getCodLocal() : BigDecimalUtil.ZERO_VALUE,
                                                estoqueDiv.getControle(), estoqueDiv.getCodEnd(), estoqueDiv.getCodProd(), estoqueDiv.getCodVol(), estoqueDiv.getCodParc()});
                                // The date is filled only when the row has none. A date that is
                                // already set is kept.
                                if (tgWestVO.asTimestamp("DTVAL") == null) {
                                    estoqueDiv.setDtValidade(pegarMenorDataTGWESTs(jdbc, true, estoqueDiv));
                                    if (estoqueDiv.getDtValidade() == null) {
                                        estoqueDiv.setDtValidade(getDtValPorAlgo(tipAlg, estoqueDiv));
                                    }
                                    updateTGWEST(dwfEntityFacade, estoqueDiv, estoqueDiv, "data");
                                }
                                if (erros == null) {
                                    // The pending exits already stored on the row become the value
                                    // written by the "estoque" update.
                                    estoqueDiv.setVlTotal(tgWestVO.asBigDecimalOrZero("SAIDASPEND"));
                                    updateTGWEST(dwfEntityFacade, estoqueDiv, estoqueDiv, "estoque");
                                }
                                insertTGWHAJ(dwfEntityFacade, estoqueDiv, "saidas", erros);
                            }
                        } else if (estoqueDiv.isDivDtVal()) {
                            DynamicVO tgWestVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("EstoqueEndereco",
                                    new Object[]{estoqueDiv.getCodEmp(), estoqueDiv.getCodLocal() != null ? estoqueDiv.getCodLocal() : BigDecimalUtil.ZERO_VALUE,
                                            estoqueDiv.getControle(), estoqueDiv.getCodEnd(), estoqueDiv.getCodProd(), estoqueDiv.getCodVol(), estoqueDiv.getCodParc()});
                            // Stock and validity date are loaded from the row first, so the
                            // branches below start from the stored values.
                            estoqueDiv.setEstoque(tgWestVO.asBigDecimalOrZero("ESTOQUE"));
                            estoqueDiv.setDtValidade(tgWestVO.asTimestamp("DTVAL"));
                            if (TipoAjuste.AJUSTEDATACRIARWESTVAL.getSigla() == estoqueDiv.getTipAjuste()) {
                                // A date is computed only when the row has none, and is then
                                // written before the TGWESTVAL row is inserted.
                                if (estoqueDiv.getDtValidade() == null) {
                                    estoqueDiv.setDtValidade(getDtValPorAlgo(tipAlg, estoqueDiv));
                                    updateTGWEST(dwfEntityFacade, estoqueDiv, estoqueDiv, "data");
                                }
                                if (erros == null) {
                                    erros = insertTGWESTVAL(dwfEntityFacade, estoqueDiv);
                                }
                                estoqueDiv.setDtValatu(estoqueDiv.getDtValidade());
                                insertTGWHAJ(dwfEntityFacade, estoqueDiv, "data", erros);
                            } else if (TipoAjuste.AJUSTEDATANOTWEST.getSigla() == estoqueDiv.getTipAjuste()) {
                                DivergenciaEstoque chave = estoqueDiv;
                                // The earliest TGWEST date replaces the current one and may be
                                // null when no row matches.
                                estoqueDiv.setDtValidade(pegarMenorDataTGWESTs(jdbc, true, estoqueDiv));
                                erros = updateTGWEST(dwfEntityFacade, chave, estoqueDiv, "data");
                                estoqueDiv.setDtValatu(estoqueDiv.getDtValidade());
                                insertTGWHAJ(dwfEntityFacade, estoqueDiv, "data", erros);
                            } else if (TipoAjuste.AJUSTEDATANOTWESTVAR.getSigla() == estoqueDiv.getTipAjuste()) {
                                // This date comes from tipAlg and shelf life, not from other
                                // TGWEST rows.
                                estoqueDiv.setDtValidade(getDtValPorAlgo(tipAlg, estoqueDiv));
                                erros = updateTGWESTVAL(dwfEntityFacade, estoqueDiv, estoqueDiv);
                                estoqueDiv.setDtValatu(estoqueDiv.getDtValidade());
                                insertTGWHAJ(dwfEntityFacade, estoqueDiv, "data", erros);
                            } else if (TipoAjuste.AJUSTEDATANOTDATES.getSigla() == estoqueDiv.getTipAjuste()) {
                                // TGWESTVAL is updated only after the TGWEST date update reports
                                // no error.
                                erros = updateTGWEST(dwfEntityFacade, estoqueDiv, estoqueDiv, "data");
                                if (erros == null) {
                                    erros = updateTGWESTVAL(dwfEntityFacade, estoqueDiv, estoqueDiv);
                                }
                                estoqueDiv.setDtValatu(estoqueDiv.getDtValidade());
                                insertTGWHAJ(dwfEntityFacade, estoqueDiv, "data", erros);
                            } else if (TipoAjuste.AJUSTEDATADIFERENTE.getSigla() == estoqueDiv.getTipAjuste()) {
                                estoqueDiv.setDtValidade(pegarMenorDataTGWESTs(jdbc, true, estoqueDiv));
                                erros = updateTGWEST(dwfEntityFacade, estoqueDiv, estoqueDiv, "data");
                                estoqueDiv.setDtValatu(estoqueDiv.getDtValidade());
                                insertTGWHAJ(dwfEntityFacade, estoqueDiv, "data", erros);
                            } else if (TipoAjuste.AJUSTEESTOQUEWESTVAL.getSigla() == estoqueDiv.getTipAjuste()) {
                                estoqueDiv.setVlTotal(BigDecimalUtil.getValueOrZero(estoqueDiv.getEstoqueVolPad()));
                                // A missing date is first filled, using the earliest TGWEST date
                                // or else the computed one.
                                if (estoqueDiv.dtValidade == null) {
                                    estoqueDiv.setDtValidade(pegarMenorDataTGWESTs(jdbc, true, estoqueDiv));
                                    if (estoqueDiv.dtValidade == null) {
                                        estoqueDiv.setDtValidade(getDtValPorAlgo(tipAlg, estoqueDiv));
                                    }
                                    erros = updateTGWEST(dwfEntityFacade, estoqueDiv, estoqueDiv, "data");
                                }
                                if (erros == null) {
                                    // Once there is no error, the earliest TGWEST date is looked
                                    // up again and written again. This runs even when the block
                                    // above already wrote a date.
                                    estoqueDiv.setDtValidade(pegarMenorDataTGWESTs(jdbc, true, estoqueDiv));
                                    erros = updateTGWEST(dwfEntityFacade, estoqueDiv, estoqueDiv, "data");
                                }
                                if (erros == null) {
                                    erros = updateTGWESTVAL(dwfEntityFacade, estoqueDiv, estoqueDiv);
                                }
                                estoqueDiv.setDtValatu(estoqueDiv.getDtValidade());
                                insertTGWHAJ(dwfEntityFacade, estoqueDiv, "data", erros);
                            } else if (TipoAjuste.AJUSTEESTOQUEDELWESTVAL.getSigla() == estoqueDiv.getTipAjuste()) {
                                DivergenciaEstoque chave = estoqueDiv;
                                estoqueDiv.setVlTotal(BigDecimalUtil.getValueOrZero(estoqueDiv.getEstoqueVolPad()));
                                estoqueDiv.setDtValidade(pegarMenorDataTGWESTs(jdbc, true, estoqueDiv));
                                if (estoqueDiv.dtValidade == null) {
                                    estoqueDiv.setDtValidade(pegarMenorDataTGWESTs(jdbc, true, estoqueDiv));
                                    if (estoqueDiv.dtValidade == null) {
                                        estoqueDiv.setDtValidade(getDtValPorAlgo(tipAlg, estoqueDiv));
                                    }
                                }
                                if (erros == null) {
                                    erros = updateTGWEST(dwfEntityFacade, estoqueDiv, estoqueDiv, "data");
                                }
                                if (erros == null) {
                                    // Stock in TGWESTVAL is updated only after the date update
                                    // reports no error.
                                    erros = updateWestValEstoque(jdbc, dwfEntityFacade, chave, estoqueDiv);
                                }
                                estoqueDiv.setDtValatu(estoqueDiv.getDtValidade());
                                insertTGWHAJ(dwfEntityFacade, estoqueDiv, "data", erros);
                            }
                        }
                        // Every item ends up in one of the two counters. Items that match no
                        // branch count as adjusted when erros is null.
                        if (erros != null) {
                            erro = erro.add(BigDecimalUtil.valueOf(1L));
                        } else {
                            acerto = acerto.add(BigDecimalUtil.valueOf(1L));
                        }
                    } catch (Exception e) {
                        erro = erro.add(BigDecimalUtil.valueOf(1L));
                        insertTGWHAJ(dwfEntityFacade, estoqueDiv, "error", e.getMessage());
                    }
                } catch (Throwable e) {
                    throw e;
                }
            }
        } catch (Exception e) {
            // a failure stops the loop; the counts gathered so far are still returned
        } finally {
            JdbcUtils.closeResultSet(rset);
            NativeSql.releaseResources(queEstoqueDivergente);
        }
        // The two counts can add up to less than QtdProd when the loop stopped early.
        ajustes.setQtdProdAjust(acerto);
        ajustes.setQtdProdNaoAjust(erro);
        return ajustes;
    }

    public static String extracted(JdbcWrapper jdbc, EntityFacade dwfEntityFacade, DivergenciaEstoque estoqueDiv, String tipo) throws Exception {
        String error = null;
        // chave is the same object as estoqueDiv, not a copy. The key used by updateTGWEST
        // therefore comes from the same fields that carry the new values.
        DivergenciaEstoque chave = estoqueDiv;
        // Only "entrada", matched ignoring case, selects the entry total. Every other tipo uses
        // the exit total.
        BigDecimal ttTgwitt = pegarTotalTGWITT(jdbc, "entrada".equalsIgnoreCase(tipo), estoqueDiv);
        if (ttTgwitt == null) {
            ttTgwitt = BigDecimalUtil.ZERO_VALUE;
        }
        estoqueDiv.setVlTotal(ttTgwitt);
        error = updateTGWEST(dwfEntityFacade, chave, estoqueDiv, tipo);
        estoqueDiv.setQtdSaiLogic(estoqueDiv.getQtdSaiLogic());
        // Real exits are zeroed before the history row is written, so that row records zero.
        estoqueDiv.setQtdSaiReal(BigDecimalUtil.ZERO_VALUE);
        insertTGWHAJ(dwfEntityFacade, estoqueDiv, tipo, error);
        return error;
    }

    public static Timestamp getDtValPorAlgo(String tipAlg, DivergenciaEstoque estoqueDiv) throws Exception {
        Timestamp dtTime = null;
        if ("S".equals(tipAlg)) {
            dtTime = NativeSql.getTimestamp("MAX(DTVAL)", "TGWCOI", "CODPROD = :CODPROD AND CONTROLE = :CONTROLE",
                    new Object[]{estoqueDiv.getCodProd(), estoqueDiv.getControle()});
        }
        // Shelf life is added in three cases: for "N", for any other tipAlg value, and for "S"
        // when TGWCOI has no date. In each of these the base date is the current time. A null or
        // zero shelf life adds nothing, so the result can stay null.
        if (("N".equals(tipAlg) || dtTime == null) && !BigDecimalUtil.isNullOrZero(estoqueDiv.getShelflife())) {
            if (dtTime == null) {
                dtTime = new Timestamp(System.currentTimeMillis());
            }
            Calendar cal = Calendar.getInstance();
            cal.setTime(dtTime);
            // Calendar field 7 is DAY_OF_WEEK, and adding to it moves the date by whole days. A
            // shelf life of 30 added to today gives a date 30 days ahead.
            cal.add(7, estoqueDiv.getShelflife().intValue());
            // The Timestamp is changed in place and then returned. With "S" and no shelf life, the
            // maximum date from TGWCOI is returned unchanged.
            dtTime.setTime(cal.getTime().getTime());
        }
        return dtTime;
    }

    private static List<DivergenciaEstoque> calcularDivergenciasEntradaSaidas(JdbcWrapper jdbc, boolean isEntrada, StringBuffer where) throws MGEModelException {
        List<DivergenciaEstoque> estoqueList = new ArrayList<>();
        ResultSet rset = null;
        NativeSql queEstoqueDivergente = new NativeSql(jdbc);
        try {
            // Both queries return the same column names. The flag decides whether they fill the
            // entry fields or the exit fields.
            if (isEntrada) {
                queEstoqueDivergente.loadSql(WmsHelper.class, "queEstoqueEntrada.sql");
            } else {
                queEstoqueDivergente.loadSql(WmsHelper.class, "queEstoqueSaida.sql");
            }
            // ${where} is replaced by the caller's text exactly as given, so that text must fit
            // the query at that position.
            StringUtils.replaceString("${where}", where.toString(), queEstoqueDivergente.getSqlBuf(), true);
            rset = queEstoqueDivergente.executeQuery();
            while (rset.next()) {
                DivergenciaEstoque result = new DivergenciaEstoque();
                result.setCodEmp(rset.getBigDecimal("CODEMP"));
                result.setCodProd(rset.getBigDecimal("CODPROD"));
                result.setControle(rset.getString("CONTROLE"));
                result.setCodEnd(rset.getBigDecimal("CODEND"));
                result.setCodVol(rset.getString("CODVOL"));
                result.setCodLocal(rset.getBigDecimal("CODLOCAL"));
                // Each row is tagged with the entry or exit adjustment type, which sends it
                // through extracted in the main loop.
                if (isEntrada) {
                    result.setQtdEntReal(rset.getBigDecimal("ENTSAIPEN_REAL"));
                    result.setQtdEntLogic(rset.getBigDecimal("ENTSAIPEN_LOGICO"));
                } else {
                    result.setQtdSaiReal(rset.getBigDecimal("ENTSAIPEN_REAL"));
                    result.setQtdSaiLogic(rset.getBigDecimal("ENTSAIPEN_LOGICO"));
                }
                if (isEntrada) {
                    result.setTipAjuste(TipoAjuste.AJUSTEESTOQUEENTRADA.getSigla());
                } else {
                    result.setTipAjuste(TipoAjuste.AJUSTEESTOQUESAIDA.getSigla());
                }
                estoqueList.add(result);
            }
        } catch (Exception e) {
            // Any failure is rethrown as MGEModelException. An empty result gives an empty list.
            MGEModelException.throwMe(e);
        } finally {
            JdbcUtils.closeResultSet(rset);
            NativeSql.releaseResources(queEstoqueDivergente);
        }
        return estoqueList;
    }

    private static List<DivergenciaEstoque> calcularDivergenciasTGWESTVAL(JdbcWrapper jdbc, StringBuffer where) throws MGEModelException {
        List<DivergenciaEstoque> estoqueList = new ArrayList<>();
        ResultSet rset = null;
        NativeSql queEstoqueDivergente = new NativeSql(jdbc);
        try {
            queEstoqueDivergente.loadSql(WmsHelper.class, "queEstoqueDivergenciasTGWESTVAL.sql");
            StringUtils.replaceString("${where}", where.toString(), queEstoqueDivergente.getSqlBuf(), true);
            rset = queEstoqueDivergente.executeQuery();
            while (rset.next()) {
                DivergenciaEstoque result = new DivergenciaEstoque();
                result.setCodEmp(rset.getBigDecimal("CODEMP"));
                result.setCodProd(rset.getBigDecimal("CODPROD"));
                result.setControle(rset.getString("CONTROLE"));
                result.setCodEnd(rset.getBigDecimal("CODEND"));
                result.setCodVol(rset.getString("CODVOL"));
                result.setCodLocal(rset.getBigDecimal("CODLOCAL"));
                result.setQtdEntReal(rset.getBigDecimal("ENTSAIPEN_REAL"));
                result.setQtdEntLogic(rset.getBigDecimal("ENTSAIPEN_LOGICO"));
                // Every row here is tagged for the TGWESTVAL deletion branch of the main loop.
                result.setTipAjuste(TipoAjuste.AJUSTEFALTAESTOQUETGWEST.getSigla());
                estoqueList.add(result);
            }
        } catch (Exception e) {
            MGEModelException.throwMe(e);
        } finally {
            JdbcUtils.closeResultSet(rset);
            NativeSql.releaseResources(queEstoqueDivergente);
        }
        return estoqueList;
    }
}
