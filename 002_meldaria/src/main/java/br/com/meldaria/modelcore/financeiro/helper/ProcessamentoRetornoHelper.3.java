package br.com.meldaria.modelcore.financeiro.helper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.financeiro.util.MGEFinParameter;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Helper for processing a bank return file. It resolves each occurrence to financial records
 * (NUFIN) and collects log entries for anything that cannot be matched.
 */
public class ProcessamentoRetornoHelper {

    private Collection<LogEntry> logEntryList;
    private Map<String, String> mapDeCampos;
    private Map<BigDecimal, Map<String, BigDecimal>> mapDeCamposCartao;
    private boolean isFebraban;
    private boolean usarBancoJuntoComNossoNumero;
    private EntityFacade dwfEntityFacade;

    private int quantidadeTitulos;

    private NativeSql queQtdAgrupamento;

    /**
     * Actions deferred until the occurrence is processed, keyed by placeholder NUFIN. Every card
     * case uses key -2, so a later put replaces an earlier pending action.
     */
    private Map<BigDecimal, OcorrenciaRunnable> execOnProcessaOcorrencia;

    /**
     * Deferred step that creates a title and returns its NUFIN.
     */
    private interface OcorrenciaRunnable {
        BigDecimal exec() throws Exception;
    }

    // Resolves the financial records (NUFIN) of a return-file occurrence, using either the SQL supplied
    // by the occurrence or the bank-slip fields, and records log entries for the outcome.
    private Collection<BigDecimal> getListatNuFin(final Ocorrencia ocorrencia) throws Exception {
        final Collection<BigDecimal> listaNuFins = new ArrayList<>();
        boolean agrupTitReceita = (Boolean) MGEFinParameter.getParameter("mgefin.agrupa.titulos.receita.geracao.remessa.edi");

        if (StringUtils.getEmptyAsNull(ocorrencia.getSqlNuFin()) == null) {
            // -1 means "no financial record", both here and in the returned list.
            BigDecimal nuFin = BigDecimalUtil.valueOf(-1L);
            if (StringUtils.getEmptyAsNull(mapDeCampos.get("NUFIN")) != null) {
                try {
                    nuFin = BigDecimalUtil.valueOf(mapDeCampos.get("NUFIN"));
                } catch (NumberFormatException exception) {
                    if (!ocorrencia.isInserir()) {
                        gravaErroConversao("Número Único do Financeiro", "NuFin", ocorrencia);
                    }
                }
            }
            // A NUFIN from the file is used directly only when there is no PIX TXID and the Nosso
            // Número lacks the "PG" prefix. Otherwise the record is searched by Nosso Número or
            // TXID.
            if (nuFin.intValue() != -1 && !StringUtils.getNullAsEmpty(mapDeCampos.get("NOSSONUMERO")).startsWith("PG")
                    && !StringUtils.isNotEmpty(mapDeCampos.get("TXID"))) {

                if (agrupTitReceita) {
                    DynamicVO tituloVO = null;
                    try {
                        tituloVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ViewFinanceiro", new Object[]{nuFin});
                    } catch (Exception ex) {
                        // A failed lookup is only logged. tituloVO stays null and the file's NUFIN
                        // is still returned.
                        logEntryList.add(new LogEntry(3).oco(ocorrencia).getCamposMap()
                                .msg(String.format("Não encontramos o financeiro para a linha %d.", ocorrencia.getNroLinha())));
                    }

                    // Only RECDESP 1 titles are expanded into their grouped titles. The group
                    // members come first in the list, and the file's NUFIN is appended after them.
                    if (tituloVO != null && tituloVO.asInt("RECDESP") == 1) {
                        JdbcWrapper jdbc = null;
                        try {

                            jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
                            jdbc.openSession();

                            NativeSql queTitulosAgrupados = new NativeSql(jdbc, getClass(), "ProcessamentoRetornoHelper_queTitAgrupProcessaRetorno.sql");
                            queTitulosAgrupados.setNamedParameter("NUFIN", tituloVO.asBigDecimal("NUFIN"));
                            ResultSet rsTitulosAgrupados = queTitulosAgrupados.executeQuery();
                            while (rsTitulosAgrupados.next()) {
                                listaNuFins.add(rsTitulosAgrupados.getBigDecimal(1));
                            }

                            if (!listaNuFins.isEmpty()) {
                                ocorrencia.setPossuiTitAgrupados(true);
                            }

                            ocorrencia.setUltNuFinAgrup(nuFin);
                            // Statement resources are released only on success. The session is
                            // always closed.
                            NativeSql.releaseResources(queTitulosAgrupados);
                        } finally {
                            JdbcWrapper.closeSession(jdbc);
                        }
                    }
                }
            } else {
                // A code of 0 turns off the bank condition in the finder below, through "? = 0 OR
                // CODBCO = ?".
                BigDecimal codBco = BigDecimal.ZERO;
                if (usarBancoJuntoComNossoNumero) {
                    codBco = (StringUtils.getEmptyAsNull(mapDeCampos.get("BANCO")) == null) ? BigDecimal.ZERO : BigDecimalUtil.valueOf(mapDeCampos.get("BANCO"));
                }
                FinderWrapper finder = new FinderWrapper("Financeiro", "this.NOSSONUM = ? AND (? = 0 OR this.CODBCO = ?)", new Object[]{mapDeCampos.get("NOSSONUMERO"), codBco, codBco});

                // When a TXID is present, the Nosso Número search is replaced. The record comes
                // from the highest NUFIN among PIX records of type 'C' with that transaction id.
                if (StringUtils.isNotEmpty(mapDeCampos.get("TXID"))) {
                    finder = new FinderWrapper("Financeiro",
                            "this.NUFIN = (SELECT MAX(P.NUFIN) FROM TGFPIX P WHERE P.IDTRANSACAO = ? AND P.TIPOPIX = 'C')",
                            new Object[]{mapDeCampos.get("TXID")});
                }

                // RECDESP DESC puts RECDESP 1 records before 0 and lower, so the first element is
                // the preferred match.
                finder.setOrderBy("this.RECDESP DESC, this.VLRBAIXA");
                Collection<?> financeiros = dwfEntityFacade.findByDynamicFinderAsVO(finder);
                if (!financeiros.isEmpty()) {
                    Iterator<?> iteFinanceiro = financeiros.iterator();
                    DynamicVO financeiroVO = (DynamicVO) iteFinanceiro.next();
                    nuFin = financeiroVO.asBigDecimal("NUFIN");

                    // For "PG" Nosso Números, the aggregate query is the source of the result.
                    // Inconsistencies are logged, but the query's NUFIN and QTDTIT are still
                    // taken.
                    if (StringUtils.getNullAsEmpty(mapDeCampos.get("NOSSONUMERO")).startsWith("PG")) {

                        nuFin = BigDecimalUtil.valueOf(-1L);
                        queQtdAgrupamento.setNamedParameter("NOSSONUM", mapDeCampos.get("NOSSONUMERO"));
                        ResultSet rs = queQtdAgrupamento.executeQuery();
                        if (rs.next()) {
                            if (rs.getInt("QTDPARC") > 1) {
                                logEntryList.add(new LogEntry(1).oco(ocorrencia).getCamposMap()
                                        .msg(String.format("Encontramos mais de um parceiro para o Nosso Número \"%s\" no BD.",
                                                mapDeCampos.get("NOSSONUMERO"))));
                            } else if (rs.getInt("QTDVENC") > 1) {
                                logEntryList.add(new LogEntry(1).oco(ocorrencia).getCamposMap()
                                        .msg(String.format("Encontramos mais de um vencimento para o Nosso Número \"%s\" no BD.",
                                                mapDeCampos.get("NOSSONUMERO"))));
                            } else if (rs.getInt("QTDRECDESP") > 1) {
                                logEntryList.add(new LogEntry(1).oco(ocorrencia).getCamposMap()
                                        .msg(String.format("Encontramos Receitas e Despesas misturadas para o Nosso Número \"%s\" no BD.",
                                                mapDeCampos.get("NOSSONUMERO"))));
                            } else if (rs.getDouble("VLRESPERADO") != Double.valueOf(mapDeCampos.get("VALORBAIXA"))) {
                                logEntryList.add(new LogEntry(1).oco(ocorrencia).getCamposMap()
                                        .msg(String.format("Somatória do (Valor Desdob. - Taxa Adm.) diferente do valor da baixa para o Nosso Número \"%s\" no BD.",
                                                mapDeCampos.get("NOSSONUMERO"))));
                            }
                            quantidadeTitulos = rs.getInt("QTDTIT");
                            nuFin = rs.getBigDecimal("NUFIN");

                            rs.close();
                        }
                    } else if (financeiroVO.asBigDecimalOrZero("RECDESP").intValue() == 0) {
                        if (financeiroVO.asDouble("VLRFATCARTAO") > 0) {
                            nuFin = BigDecimal.valueOf(-2);
                            final DynamicVO fnlFinVO = financeiroVO;
                            execOnProcessaOcorrencia.put(nuFin, new OcorrenciaRunnable() {
                                @Override
                                public BigDecimal exec() throws Exception {
                                    return incluirTituloCartao(fnlFinVO, BigDecimalUtil.valueOf(mapDeCampos.get("VALORBAIXA"))
                                            .movePointLeft(2));
                                }
                            });
                        } else if (!ocorrencia.isInserir()) {
                            logEntryList.add(new LogEntry(2).oco(ocorrencia).getCamposMap()
                                    .msg(String.format("Nosso Número \"%s\" renegociado.", mapDeCampos.get("NOSSONUMERO"))));
                        }
                    } else if (financeiroVO.asTimestamp("DHBAIXA") != null) {
                        if (financeiroVO.asDouble("VLRFATCARTAO") > 0) {
                            nuFin = BigDecimal.valueOf(-2);
                            final DynamicVO fnlFinVO = financeiroVO;
                            execOnProcessaOcorrencia.put(nuFin, new OcorrenciaRunnable() {
                                @Override
                                public BigDecimal exec() throws Exception {
                                    return incluirTituloCartao(fnlFinVO, BigDecimalUtil.valueOf(mapDeCampos.get("VALORBAIXA"))
                                            .movePointLeft(2));
                                }
                            });
                        } else if (!ocorrencia.isInserir()) {
                            logEntryList.add(new LogEntry(2).oco(ocorrencia).getCamposMap()
                                    .msg(String.format("Nosso Número \"%s\" já baixado.", mapDeCampos.get("NOSSONUMERO"))));
                        }
                    } else {
                        // With more than one match, the next record with RECDESP other than 0 is
                        // searched. Ambiguity exists only if that record is open and has a
                        // different NUFIN than the first.
                        if (iteFinanceiro.hasNext()) {
                            final DynamicVO primeiroVO = financeiroVO;
                            financeiroVO = null;
                            while (iteFinanceiro.hasNext()) {
                                financeiroVO = (DynamicVO) iteFinanceiro.next();
                                if (financeiroVO.asInt("RECDESP") != 0) {
                                    break;
                                }
                                financeiroVO = null;
                            }
                            if (financeiroVO != null && financeiroVO.asTimestamp("DHBAIXA") == null && nuFin.intValue() != financeiroVO.asInt("NUFIN")) {
                                // For Febraban layouts an ambiguous Nosso Número is not resolved
                                // and yields -1.
                                if (isFebraban) {
                                    if (!ocorrencia.isInserir()) {
                                        logEntryList.add(new LogEntry(2).oco(ocorrencia).getCamposMap()
                                                .msg(String.format("Encontramos mais de um Financeiro para o Nosso Número \"%s\" no BD.",
                                                        mapDeCampos.get("NOSSONUMERO"))));
                                    }
                                    nuFin = BigDecimalUtil.valueOf(-1L);
                                } else {
                                    // VALORTITULO carries cents without a separator, e.g. "15050"
                                    // -> 150.50. It is matched against VLRDESDOB with RECDESP
                                    // other than 0, and the last match wins.
                                    final double vlrDesdob = BigDecimalUtil.valueOf(mapDeCampos.get("VALORTITULO")).doubleValue() / 100;
                                    nuFin = BigDecimalUtil.valueOf(-1L);
                                    final Iterator<?> ite2 = financeiros.iterator();
                                    while (ite2.hasNext()) {
                                        financeiroVO = (DynamicVO) ite2.next();
                                        if (financeiroVO.asInt("RECDESP") != 0 && financeiroVO.asDouble("VLRDESDOB") == vlrDesdob) {
                                            nuFin = financeiroVO.asBigDecimal("NUFIN");
                                        }
                                    }
                                    // If nothing matched, financeiroVO is the last record
                                    // iterated, and its NOSSONUM is the one logged.
                                    if (nuFin.intValue() == -1 && !ocorrencia.isInserir()) {
                                        logEntryList.add(new LogEntry(2).oco(ocorrencia).getCamposMap()
                                                .msg(String.format("Encontramos mais de um titulo com o Nosso Número \"%s\" no BD. Nenhum deles possui o valor de desd. = %f",
                                                        financeiroVO.asString("NOSSONUM"), vlrDesdob)));
                                    }
                                }
                            } else {
                                // No ambiguity, so the first (highest RECDESP) record is used.
                                financeiroVO = primeiroVO;
                            }
                        }

                        // When a receivable card-invoice title receives more than VLRTOTALCALC,
                        // the surplus becomes a deferred card title. Example: VALORBAIXA "12000"
                        // -> 120.00 and VLRTOTALCALC 100.00 give a title of 20.00.
                        if (nuFin.intValue() > 0) {
                            if (financeiroVO.asDouble("VLRFATCARTAO") > 0 && financeiroVO.asInt("RECDESP") == 1
                                    && (BigDecimalUtil.valueOf(mapDeCampos.get("VALORBAIXA")).movePointLeft(2))
                                    .compareTo(financeiroVO.asBigDecimal("VLRTOTALCALC")) > 0) {

                                BigDecimal novoNuFin = BigDecimal.valueOf(-2);
                                final DynamicVO fnlFinVO = financeiroVO;
                                execOnProcessaOcorrencia.put(novoNuFin, new OcorrenciaRunnable() {
                                    @Override
                                    public BigDecimal exec() throws Exception {
                                        return incluirTituloCartao(fnlFinVO, BigDecimalUtil.valueOf(mapDeCampos.get("VALORBAIXA"))
                                                .movePointLeft(2).subtract(fnlFinVO.asBigDecimal("VLRTOTALCALC")));
                                    }
                                });

                                // -2 goes before the real NUFIN, which is appended below. The base
                                // title is recorded to settle by its VLRDESDOB.
                                listaNuFins.add(novoNuFin);
                                registraValoresFatCartao(financeiroVO.asBigDecimal("NUFIN"), financeiroVO.asBigDecimal("VLRDESDOB"));
                            }
                        }
                    }
                } else if (!ocorrencia.isInserir()) {
                    logEntryList.add(new LogEntry(2).oco(ocorrencia).getCamposMap()
                            .msg(String.format("Não encontramos o Nosso Número \"%s\" no BD.", mapDeCampos.get("NOSSONUMERO"))));
                }
            }
            // This branch always returns at least one entry, possibly -1.
            listaNuFins.add(nuFin);
        } else {
            JdbcWrapper jdbc = dwfEntityFacade.getJdbcWrapper();
            jdbc.openSession();
            try {
                NativeSql sqlNuFin = new NativeSql(jdbc);
                // The occurrence's SQL gets every field as a named parameter.
                sqlNuFin.appendSql(ocorrencia.getSqlNuFin());
                Iterator<Map.Entry<String, String>> ite = mapDeCampos.entrySet().iterator();
                while (ite.hasNext()) {
                    Map.Entry<String, String> entry = ite.next();
                    // Fields prefixed "TXT_" are also bound without the prefix, as text.
                    if (entry.getKey().startsWith("TXT_")) {
                        sqlNuFin.setNamedParameter(entry.getKey().substring(4), String.valueOf(entry.getValue()));
                    }
                    sqlNuFin.setNamedParameter(entry.getKey(), entry.getValue());
                }
                ResultSet rs = sqlNuFin.executeQuery();
                boolean temNuFin = false;
                BigDecimal nuFin = null;
                while (rs.next()) {
                    temNuFin = true;
                    nuFin = rs.getBigDecimal(1);
                    listaNuFins.add(nuFin);
                }
                rs.close();

                // With receivable grouping on, several rows always count as grouped. The last
                // row's NUFIN becomes the last grouped NUFIN.
                if (agrupTitReceita && listaNuFins.size() > 1) {
                    ocorrencia.setPossuiTitAgrupados(true);
                    ocorrencia.setUltNuFinAgrup(nuFin);
                } else if (listaNuFins.size() > 1) {

                    // Without that parameter, the first title's NOSSONUM, account code and agency
                    // are the reference. A title with a different NOSSONUM clears the grouped
                    // flag.
                    boolean agrupados = true;
                    Iterator<BigDecimal> ite1 = listaNuFins.iterator();
                    BigDecimal nuFinLista = ite1.next();

                    DynamicVO finVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Financeiro", nuFinLista);

                    DynamicVO ctaBancariaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ContaBancaria", finVO.asBigDecimalOrZero("CODCTABCOINT"));


                    String nossonum = finVO.asString("NOSSONUM");
                    String codBco = ctaBancariaVO.asString("CODCTABCO");
                    String codAge = ctaBancariaVO.asString("CODAGE");

                    do {
                        nuFinLista = ite1.next();

                        finVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Financeiro", nuFinLista);

                        if (!finVO.asString("NOSSONUM").equals(nossonum) ||
                                !ctaBancariaVO.asString("CODCTABCO").equals(codBco) ||
                                !ctaBancariaVO.asString("CODAGE").equals(codAge)) {
                            agrupados = false;
                        }
                        ocorrencia.setUltNuFinAgrup(nuFin);
                    } while (ite1.hasNext());

                    ocorrencia.setPossuiTitAgrupados(agrupados);
                }

                // An empty result still yields a single -1 and an error-level log.
                if (!temNuFin) {
                    listaNuFins.add(BigDecimalUtil.valueOf(-1L));

                    logEntryList.add(new LogEntry(3).oco(ocorrencia).getCamposMap()
                            .msg(String.format("Não encontramos o financeiro para a linha %d.", ocorrencia.getNroLinha())));
                }
            } catch (Exception e) {
                listaNuFins.clear();
                listaNuFins.add(BigDecimalUtil.valueOf(-1L));
            } finally {
                JdbcWrapper.closeSession(jdbc);
            }
        }

        return listaNuFins;
    }

    /**
     * Stores settlement values for a card-invoice title. The whole amount is settled, with
     * interest, discounts and fine set to zero. A second call for the same NUFIN replaces the
     * first.
     */
    private void registraValoresFatCartao(BigDecimal nuFin, BigDecimal vlrBaixa) {
        Map<String, BigDecimal> mTit = new HashMap<>();
        mTit.put("VALORBAIXA", vlrBaixa);
        mTit.put("VALORJUROS", BigDecimal.ZERO);
        mTit.put("VALORDESCONTOS", BigDecimal.ZERO);
        mTit.put("VALORMULTA", BigDecimal.ZERO);
        mapDeCamposCartao.put(nuFin, mTit);
    }

}
