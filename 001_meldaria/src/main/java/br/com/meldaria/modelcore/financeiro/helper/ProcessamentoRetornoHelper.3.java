package br.com.meldaria.modelcore.financeiro.helper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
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
import java.util.Set;

public class ProcessamentoRetornoHelper {

    private Collection<LogEntry> logEntryList;
    private Map<String, String> mapDeCampos;
    private Map<BigDecimal, Map<String, BigDecimal>> mapDeCamposCartao;
    private boolean isFebraban;
    private boolean usarBancoJuntoComNossoNumero;
    private BigDecimal codUsuarioLogado;
    private EntityFacade dwfEntityFacade;
    private int quantidadeTitulos;

    private NativeSql queQtdAgrupamento;

    private Set<BigDecimal> ignorarNossoNum;

    private Map<BigDecimal, OcorrenciaRunnable> execOnProcessaOcorrencia;

    /**
     * Returns the NUFINs for one occurrence. -1 means not found, and -2 means a card title is
     * created later by execOnProcessaOcorrencia. When there is no SQL, the NUFIN resolved here is
     * always the last element.
     */
    private Collection<BigDecimal> getListatNuFin(Ocorrencia ocorrencia) throws Exception {
        Collection<BigDecimal> listaNuFins = new ArrayList<BigDecimal>();

        boolean agrupTitReceita = (Boolean) MGEFinParameter.getParameter("mgefin.agrupa.titulos.receita.geracao.remessa.edi");

        if (StringUtils.getEmptyAsNull(ocorrencia.getSqlNuFin()) == null) {

            // -1 is the "not found" value checked below and by callers.
            BigDecimal nuFin = BigDecimalUtil.valueOf(-1L);

            if (StringUtils.getEmptyAsNull(mapDeCampos.get("NUFIN")) != null) {
                try {
                    nuFin = BigDecimalUtil.valueOf(mapDeCampos.get("NUFIN"));
                } catch (NumberFormatException exception) {
                    // An unparsable NUFIN leaves -1, so the lookup falls back to Nosso Número. The
                    // error is logged only when the occurrence does not insert.
                    if (!ocorrencia.isInserir()) {
                        gravaErroConversao("Número Único do Financeiro", "NuFin", ocorrencia);
                    }
                }
            }

            // A Nosso Número starting with "PG" forces the lookup by Nosso Número even when NUFIN
            // parsed.
            if (nuFin.intValue() == -1 || StringUtils.getNullAsEmpty(mapDeCampos.get("NOSSONUMERO")).startsWith("PG")) {
                BigDecimal codBco = BigDecimal.ZERO;

                if (usarBancoJuntoComNossoNumero) {
                    codBco = (StringUtils.getEmptyAsNull(mapDeCampos.get("BANCO")) == null) ? BigDecimal.ZERO : BigDecimalUtil.valueOf(mapDeCampos.get("BANCO"));
                }

                // A codBco of zero makes "? = 0" true, which turns off the bank filter. It is zero
                // unless usarBancoJuntoComNossoNumero is set and BANCO is filled.
                FinderWrapper finder = new FinderWrapper("Financeiro", "this.NOSSONUM = ? AND (? = 0 OR this.CODBCO = ?)", new Object[]{mapDeCampos.get("NOSSONUMERO"), codBco, codBco});
                // Within a Nosso Número, receivables (RECDESP 1) come first, then renegotiated
                // (0), then payables (-1). The first row is a receivable whenever one exists.
                finder.setOrderBy("this.RECDESP DESC, this.VLRBAIXA");

                Collection<?> financeiros = dwfEntityFacade.findByDynamicFinderAsVO(finder);

                // A receivable with a card invoice paid above VLRTOTALCALC gets a -2 placeholder
                // for the excess, and the original title stays in the list too, added last. For
                // example, VALORBAIXA "15000" (150.00) against VLRTOTALCALC 120.00 creates a new
                // title of 30.00, and the original is settled at its own VLRDESDOB.
                if (!financeiros.isEmpty()) {
                    Iterator<?> iteFinanceiro = financeiros.iterator();
                    DynamicVO financeiroVO = (DynamicVO)iteFinanceiro.next();
                    nuFin = financeiroVO.asBigDecimal("NUFIN");

                    // For "PG" numbers, the NUFIN comes from the grouping query, not from the
                    // finder row. If that query returns no row, nuFin stays -1. The checks below
                    // only log; the NUFIN is still taken.
                    if (StringUtils.getNullAsEmpty(mapDeCampos.get("NOSSONUMERO")).startsWith("PG")) {
                        nuFin = BigDecimalUtil.valueOf(-1L);
                        queQtdAgrupamento.setNamedParameter("NOSSONUM", mapDeCampos.get("NOSSONUMERO"));
                        ResultSet rs = queQtdAgrupamento.executeQuery();
                        if (rs.next()) {
                        	if(rs.getInt("QTDPARC") > 1) {
                        		logEntryList.add(new LogEntry(1).oco(ocorrencia).getCamposMap().msg(String.format("Encontramos mais de um parceiro para o Nosso Número \"%s\" no BD.", mapDeCampos.get("NOSSONUMERO"))));
                        	} else if(rs.getInt("QTDVENC") > 1) {
                                logEntryList.add(new LogEntry(1).oco(ocorrencia).getCamposMap().msg(String.format("Encontramos mais de um vencimento para o Nosso Número \"%s\" no BD.", mapDeCampos.get("NOSSONUMERO"))));
                            } else if(rs.getInt("QTDRECDESP") > 1) {
                                logEntryList.add(new LogEntry(1).oco(ocorrencia).getCamposMap().msg(String.format("Encontramos Receitas e Despesas misturadas para o Nosso Número \"%s\" no BD.", mapDeCampos.get("NOSSONUMERO"))));
                            } else if(rs.getDouble("VLRESPERADO") != Double.valueOf(mapDeCampos.get("VALORBAIXA"))) {
                                logEntryList.add(new LogEntry(1).oco(ocorrencia).getCamposMap().msg(String.format("Somatória do (Valor Desdob. - Taxa Adm.) diferente do valor da baixa para o Nosso Número \"%s\" no BD.", mapDeCampos.get("NOSSONUMERO"))));
                            }

                        	quantidadeTitulos = rs.getInt("QTDTIT");

                        	nuFin = rs.getBigDecimal("NUFIN");
                        	rs.close();
                        }
                    } else if (financeiroVO.asBigDecimalOrZero("RECDESP").intValue() == 0) {
                        if (financeiroVO.asDouble("VLRFATCARTAO") > 0) {
                            // -2 indica que o título do cartão será incluído ao processar a ocorrência
                            nuFin = BigDecimal.valueOf(-2L);
                            final DynamicVO fnlFinVO = financeiroVO;
                            // The -2 placeholder asks the caller to run this entry when the
                            // occurrence is processed. A later put under the same -2 key replaces
                            // an earlier pending entry.
                            execOnProcessaOcorrencia.put(nuFin, new OcorrenciaRunnable() {
                                public BigDecimal exec() throws Exception {
                                    // VALORBAIXA arrives in cents, so "12345" becomes 123.45.
                                    return incluirTituloCartao(fnlFinVO, BigDecimalUtil.valueOf(mapDeCampos.get("VALORBAIXA")).movePointLeft(2));
                                }
                            });
                        } else if (!ocorrencia.isInserir()) {
                            logEntryList.add(new LogEntry(2).oco(ocorrencia).getCamposMap().msg(String.format("Nosso Número \"%s\" renegociado.", mapDeCampos.get("NOSSONUMERO"))));
                        }
                    } else if (financeiroVO.asTimestamp("DHBAIXA") != null) {
                        if (financeiroVO.asDouble("VLRFATCARTAO") > 0) {
                            nuFin = BigDecimal.valueOf(-2L);
                            final DynamicVO fnlFinVO = financeiroVO;
                            execOnProcessaOcorrencia.put(nuFin, new OcorrenciaRunnable() {
                                public BigDecimal exec() throws Exception {
                                    return incluirTituloCartao(fnlFinVO, BigDecimalUtil.valueOf(mapDeCampos.get("VALORBAIXA")).movePointLeft(2));
                                }
                            });
                        } else if (!ocorrencia.isInserir()) {
                            logEntryList.add(new LogEntry(2).oco(ocorrencia).getCamposMap().msg(String.format("Nosso Número \"%s\" já baixado.", mapDeCampos.get("NOSSONUMERO"))));
                        }
                    } else {
                        // The first row is an open, non-renegotiated title. A second candidate is
                        // sought only among rows with RECDESP other than zero.
                        if (iteFinanceiro.hasNext()) {

                            DynamicVO primeiroVO = financeiroVO;
                            financeiroVO = null;
                            // procura o próximo financeiro com RECDESP diferente de zero
                            do {
                                financeiroVO = (DynamicVO) iteFinanceiro.next();
                                if (financeiroVO.asInt("RECDESP") != 0) {
                                    break;
                                }
                                else {
                                    financeiroVO = null;
                                }
                        	} while (iteFinanceiro.hasNext());

                            // The first row is kept if no other candidate exists, the candidate is
                            // already settled, or it is the same NUFIN.
                            if (financeiroVO == null || financeiroVO.asTimestamp("DHBAIXA") != null || nuFin.intValue() == financeiroVO.asInt("NUFIN")) {
                                financeiroVO = primeiroVO;
                            } else{
                                // Under FEBRABAN, two open titles for one Nosso Número are not
                                // disambiguated: the result is -1.
                                if (isFebraban) {
                                    if (!ocorrencia.isInserir()) {
                                        logEntryList.add(new LogEntry(2).oco(ocorrencia).getCamposMap().msg(String.format("Encontramos mais de um Financeiro para o Nosso Número \"%s\" no BD.", mapDeCampos.get("NOSSONUMERO"))));
                                    }
                                    nuFin = BigDecimalUtil.valueOf(-1L);
                                } else {

                                    // VALORTITULO is in cents and is matched exactly against
                                    // VLRDESDOB. When several rows match, the last one wins. With
                                    // no match, financeiroVO is left at the last row of the list.
                                    double vlrDesdob = BigDecimalUtil.valueOf(mapDeCampos.get("VALORTITULO")).doubleValue() / 100;

                                    nuFin = BigDecimalUtil.valueOf(-1L);

                                    Iterator<?> ite = financeiros.iterator();
                                    while (ite.hasNext()) {
                                        financeiroVO = (DynamicVO) ite.next();

                                        if (financeiroVO.asInt("RECDESP") != 0 && financeiroVO.asDouble("VLRDESDOB") == vlrDesdob) {
                                            nuFin = financeiroVO.asBigDecimal("NUFIN");
                                        }
                                    }

                                    if (nuFin.intValue() == -1 && !ocorrencia.isInserir()) {

                                        logEntryList.add(new LogEntry(2).oco(ocorrencia).getCamposMap().msg(String.format("Encontramos mais de um titulo com o Nosso Número \"%s\" no BD. Nenhum deles possui o valor de desd. = %f", financeiroVO.asString("NOSSONUM"), vlrDesdob)));

                                    }
                                }
                            }
                        }

                        // Pagamento acima do valor total calculado de uma receita com fatura de cartão
                        if (nuFin.intValue() > 0 && financeiroVO.asDouble("VLRFATCARTAO") > 0 && financeiroVO.asInt("RECDESP") == 1 && BigDecimalUtil.valueOf(mapDeCampos.get("VALORBAIXA")).movePointLeft(2).compareTo(financeiroVO.asBigDecimal("VLRTOTALCALC")) > 0) {
                            BigDecimal novoNuFin = BigDecimal.valueOf(-2L);
                            final DynamicVO fnlFinVO = financeiroVO;
                            execOnProcessaOcorrencia.put(novoNuFin, new OcorrenciaRunnable() {
                                public BigDecimal exec() throws Exception {
                                    return incluirTituloCartao(fnlFinVO, BigDecimalUtil.valueOf(mapDeCampos.get("VALORBAIXA")).movePointLeft(2).subtract(fnlFinVO.asBigDecimal("VLRTOTALCALC")));
                                }
                            });
                            listaNuFins.add(novoNuFin);
                            registraValoresFatCartao(financeiroVO.asBigDecimal("NUFIN"), financeiroVO.asBigDecimal("VLRDESDOB"));
                        }
                    }

                }  else if (!ocorrencia.isInserir()) {
                    logEntryList.add(new LogEntry(2).oco(ocorrencia).getCamposMap().msg(String.format("Não encontramos o Nosso Número \"%s\" no BD.", mapDeCampos.get("NOSSONUMERO"))));
                }


            } else {
                // Grouping is checked only when NUFIN came straight from the file, and only for
                // receivables.
                if (agrupTitReceita) {
                    DynamicVO tituloVO = null;
                    try {
                        tituloVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ViewFinanceiro", new Object[]{nuFin});
                    } catch (Exception ex) {
                        // A lookup failure is logged but not rethrown. The parsed NUFIN is still
                        // returned at the end.
                        logEntryList.add(new LogEntry(3).oco(ocorrencia).getCamposMap().msg(String.format("Não encontramos o financeiro para a linha %d.", ocorrencia.getNroLinha())));
                    }

                    if (tituloVO != null && tituloVO.asInt("RECDESP") == 1)  {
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
                            // The last grouped NUFIN is set to the parsed one even when the query
                            // returns no rows.
                            ocorrencia.setUltNuFinAgrup(nuFin);
                            NativeSql.releaseResources(queTitulosAgrupados);

                        } finally {
                            JdbcWrapper.closeSession(jdbc);
                        }
                    }
                }
            }

            listaNuFins.add(nuFin);
        } else {
            // With custom SQL, every returned row is a NUFIN, and grouping applies only with more
            // than one row.
            JdbcWrapper jdbc = dwfEntityFacade.getJdbcWrapper();
            jdbc.openSession();
            try {
                NativeSql sqlNuFin = new NativeSql(jdbc);
                sqlNuFin.appendSql(ocorrencia.getSqlNuFin());

                Iterator<Map.Entry<String, String>> ite = mapDeCampos.entrySet().iterator();
                while (ite.hasNext()) {
                    Map.Entry<String, String> entry = ite.next();
                    // "TXT_" fields are bound twice: under the name without the prefix as text,
                    // and under the full name.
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

                if (agrupTitReceita && listaNuFins.size() > 1) {
                    ocorrencia.setPossuiTitAgrupados(true);
                    // nuFin holds the last row read, which becomes the last grouped NUFIN.
                    ocorrencia.setUltNuFinAgrup(nuFin);
                }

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
     * Stores the settlement values for a card title, with no interest, discount or fine. A second
     * call for the same NUFIN replaces the first.
     */
    private void registraValoresFatCartao(BigDecimal nuFin, BigDecimal vlrBaixa) {
        Map<String, BigDecimal> mTit = new HashMap<>();
        mTit.put("VALORBAIXA", vlrBaixa);
        mTit.put("VALORJUROS", BigDecimal.ZERO);
        mTit.put("VALORDESCONTOS", BigDecimal.ZERO);
        mTit.put("VALORMULTA", BigDecimal.ZERO);
        mapDeCamposCartao.put(nuFin, mTit);
    }

    /**
     * Creates a receivable (RECDESP 1) and a matching payable (RECDESP -1) for the same amount and
     * returns the receivable's NUFIN. The payable keeps the source VLRFATCARTAO. The receivable
     * gets none.
     */
    private BigDecimal incluirTituloCartao(DynamicVO finVO, BigDecimal vlrDesdob) throws Exception {
        // Recebe
        DynamicVO novoTituloReceita = finVO.buildClone();
        novoTituloReceita.setPrimaryKey(null);
        novoTituloReceita.setProperty("NUFIN", null);
        // The history text records why the clone exists: a renegotiated source, an already-settled
        // source, or an overpayment.
        if (finVO.asInt("RECDESP") == 0) {
            novoTituloReceita.setProperty("HISTORICO", "Pgto Fat. cartão após data de corte NUFIN=" + finVO.asBigDecimal("NUFIN"));
        } else if (finVO.asTimestamp("DHBAIXA") != null) {
            novoTituloReceita.setProperty("HISTORICO", "Pgto com Fat. cartão já paga NUFIN=" + finVO.asBigDecimal("NUFIN"));
            novoTituloReceita.setProperty("VLRVARCAMBIAL", null);
            novoTituloReceita.setProperty("VLRMOEDABAIXA", null);
            novoTituloReceita.setProperty("VLRCHEQUE", null);
            novoTituloReceita.setProperty("EmpresaBaixa", null);
            novoTituloReceita.setProperty("VLRMULTALIB", null);
            novoTituloReceita.setProperty("CODEMPBAIXA", null);
            novoTituloReceita.setProperty("CTABCOBAIXA", null);
            novoTituloReceita.setProperty("VLRMULTANEGOC", null);
            novoTituloReceita.setProperty("VLRJUROLIB", null);
            novoTituloReceita.setProperty("VLRJURONEGOC", null);
            novoTituloReceita.setProperty("DHBAIXA", null);
            novoTituloReceita.setProperty("CODTIPOPERBAIXA", BigDecimal.ZERO);
        } else {
            novoTituloReceita.setProperty("HISTORICO", "Pgto Fat. cartão a maior NUFIN=" + finVO.asBigDecimal("NUFIN"));
        }
        novoTituloReceita.clearReferences();
        novoTituloReceita.setProperty("RECDESP", BigDecimal.ONE);
        novoTituloReceita.setProperty("NURENEG", null);
        novoTituloReceita.setProperty("CODUSU", codUsuarioLogado);
        novoTituloReceita.setProperty("VLRFATCARTAO", null);
        // NOSSONUM is cleared on both clones, so a later lookup by Nosso Número never finds them
        // instead of the source.
        novoTituloReceita.setProperty("NOSSONUM", null);
        novoTituloReceita.setProperty("VLRJURO", BigDecimal.ZERO);
        novoTituloReceita.setProperty("VLRMULTA", BigDecimal.ZERO);
        novoTituloReceita.setProperty("VLRDESC", BigDecimal.ZERO);
        novoTituloReceita.setProperty("DESPCART", BigDecimal.ZERO);
        novoTituloReceita.setProperty("VLRDESDOB", vlrDesdob);
        PersistentLocalEntity persistentTituloCartao = dwfEntityFacade.createEntity("Financeiro", (EntityVO) novoTituloReceita);
        // NUFIN was nulled before creation, so the generated key is read back from the persisted
        // value object.
        novoTituloReceita = (DynamicVO) persistentTituloCartao.getValueObject();

        registraValoresFatCartao(novoTituloReceita.asBigDecimal("NUFIN"), novoTituloReceita.asBigDecimal("VLRDESDOB"));
        // The new receivable's NUFIN is recorded as one whose Nosso Número handling is skipped
        // later.
        ignorarNossoNum.add(novoTituloReceita.asBigDecimal("NUFIN"));

        // Paga
        DynamicVO novoTituloDespesa = finVO.buildClone();
        novoTituloDespesa.setPrimaryKey(null);
        novoTituloDespesa.setProperty("NUFIN", null);
        if (finVO.asTimestamp("DHBAIXA") != null) {
            novoTituloDespesa.setProperty("VLRVARCAMBIAL", null);
            novoTituloDespesa.setProperty("VLRMOEDABAIXA", null);
            novoTituloDespesa.setProperty("VLRCHEQUE", null);
            novoTituloDespesa.setProperty("EmpresaBaixa", null);
            novoTituloDespesa.setProperty("VLRMULTALIB", null);
            novoTituloDespesa.setProperty("CODEMPBAIXA", null);
            novoTituloDespesa.setProperty("CTABCOBAIXA", null);
            novoTituloDespesa.setProperty("VLRMULTANEGOC", null);
            novoTituloDespesa.setProperty("VLRJUROLIB", null);
            novoTituloDespesa.setProperty("VLRJURONEGOC", null);
            novoTituloDespesa.setProperty("DHBAIXA", null);
            novoTituloDespesa.setProperty("CODTIPOPERBAIXA", BigDecimal.ZERO);
        }
        novoTituloDespesa.clearReferences();
        novoTituloDespesa.setProperty("RECDESP", BigDecimal.ONE.negate());
        novoTituloDespesa.setProperty("HISTORICO", "Crédito a compensar Fat. cartão NUFIN=" + finVO.asBigDecimal("NUFIN"));
        novoTituloDespesa.setProperty("NURENEG", null);
        novoTituloDespesa.setProperty("CODUSU", codUsuarioLogado);
        novoTituloDespesa.setProperty("VLRFATCARTAO", finVO.asBigDecimal("VLRFATCARTAO"));
        novoTituloDespesa.setProperty("NOSSONUM", null);
        novoTituloDespesa.setProperty("VLRJURO", BigDecimal.ZERO);
        novoTituloDespesa.setProperty("VLRMULTA", BigDecimal.ZERO);
        novoTituloDespesa.setProperty("VLRDESC", BigDecimal.ZERO);
        novoTituloDespesa.setProperty("DESPCART", BigDecimal.ZERO);
        novoTituloDespesa.setProperty("VLRDESDOB", vlrDesdob);

        persistentTituloCartao = dwfEntityFacade.createEntity("Financeiro", (EntityVO) novoTituloDespesa);

        return novoTituloReceita.asBigDecimal("NUFIN");
    }

    /**
     * Deferred action returning the NUFIN it created.
     */
    private interface OcorrenciaRunnable {
        public BigDecimal exec() throws Exception;
    }

}
