package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.metadata.DataDictionaryUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class Metas {
    /**
     * Instances are created only inside Metas because the constructor is private.
     */
    public static class CampoSubstituto {
        private String nome;
        private int grau;

        private CampoSubstituto(String nome, int grau) {
            this.nome = nome;
            this.grau = grau;
        }
    }

    /**
     * Starts at zero rather than null because the observation builder calls intValue() on it.
     */
    private BigDecimal              codCenCus                        = BigDecimal.ZERO;

    private BigDecimal              codGrupoProd;
    private BigDecimal              codNat;
    private BigDecimal              codProj;
    private BigDecimal              codTipOper;
    private BigDecimal              nuFin;
    private BigDecimal              nuNota;
    private Collection<LiberacaoSolicitada> liberacoesSolicitadas;
    private Collection<String>      mensagens;
    private EntityFacade            dwfEntityFacade;
    private Timestamp               dtEntSai;
    private double                  valor;

    private NativeSql           sqlTGMCFG;
    private NativeSql           sqlTGFMET;
    private int sequenciaLiberacaoMetasDespesa;
    private Map<Metas.ParametrosTGFMET, Double>cachevalor                = new HashMap<ParametrosTGFMET, Double>();
    private BigDecimal          vlrRealizado                     = BigDecimal.ZERO;

    boolean                     printLog;

    /**
     * Returns false when any release request is left pending. Throws when the data type is
     * unsupported or when an excess is not allowed or not released.
     */
    public boolean validaMetas() throws Exception {
        boolean resultado = true;
        JdbcWrapper jdbcWrapper = null;
        try {
            boolean consideraOrcamentoZeradoComoNaoPrevisto = MGECoreParameter
                    .getParameterAsBoolean("com.considera.orcamento.zerado.como.nao.previsto");

            boolean consideraOrcamentoPendenteComoValorExtra = MGECoreParameter
                    .getParameterAsBoolean("com.usa.orcamento.pendente.vextra");

            jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
            inicializaQueries(jdbcWrapper);

            // The statements are reused across calls, so earlier bindings are cleared before new
            // ones are set.
            sqlTGMCFG.cleanParameters();
            sqlTGMCFG.setNamedParameter("CODTIPOPER", codTipOper);
            sqlTGMCFG.setNamedParameter("CODMETA", BigDecimal.ZERO);

            // Keyed by parameter set, so with the cache on only the last message per set is kept.
            Map<Metas.ParametrosTGFMET, String> mensagensPorCamposSignificativos = new HashMap<Metas.ParametrosTGFMET, String>();

            Metas.ParametrosTGFMET par = new Metas.ParametrosTGFMET();
            par.parCodNat = codNat;
            par.parCodCenCus = codCenCus;
            par.parCodGrupoProd = codGrupoProd;
            par.parCodProj = codProj;

            ResultSet rsetTGMCFG = sqlTGMCFG.executeQuery();

            while (rsetTGMCFG.next()) {
                // TIPODATA "B" is rejected outright, and the exception ends the whole validation.
                if ("B".equals(rsetTGMCFG.getString("TIPODATA"))) {
                    throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E00968",
                            new IllegalStateException("Não preparado para Meta/Orçamento por data da Baixa."));
                }

                Map<String, CampoSubstituto> campoSubstitutoPorCampo = carregaCamposSubstitutos(
                        rsetTGMCFG.getBigDecimal("CODMETA"), par);
                Metas.ParametrosTGFMET parTGFMET = buildParametrosMeta(rsetTGMCFG, campoSubstitutoPorCampo);

                sqlTGFMET.cleanParameters();
                parTGFMET.setParametersByName(sqlTGFMET);
                ResultSet rsetTGFMET = sqlTGFMET.executeQuery();

                // total starts as the document value; the realized amount is added later. max
                // stays 0 when no forecast row exists.
                double max = 0, maiorMax = 0, total = valor;

                // The filter check runs before the forecast row is read, so filtered rows produce
                // no message and no release.
                if (getFiltroRealizado() != null) {
                    if (!isParametrosAtendemFiltroRealizado(parTGFMET, jdbcWrapper)) {
                        continue;
                    }
                }

                String msg = null;
                String tipoMsg = rsetTGMCFG.getString("TIPOMSG");
                // With no forecast row, max stays 0 and total equals valor. Any positive document
                // value then counts as exceeding in the checks below, unless IGNORCNAOPREV is "S".
                if (!rsetTGFMET.next()) {
                    if ("S".equals(rsetTGMCFG.getString("IGNORCNAOPREV")))
                        continue;

                    msg = "Não há previsão orçamentária para:" + montaMensagem(parTGFMET);

                    if (usaCacheRealizado()) {
                        mensagensPorCamposSignificativos.put(parTGFMET, msg);
                    } else {
                        mensagens.add(msg);
                    }
                } else {
                    double percAviso = 0;

                    // A TIPOMSG and PERCAVISO on the forecast row override the config row, except
                    // when that TIPOMSG is empty or "Z".
                    if (StringUtils.getEmptyAsNull(rsetTGFMET.getString("TIPOMSG")) != null
                            && !"Z".equals(StringUtils.trim(rsetTGFMET.getString("TIPOMSG")))) {
                        tipoMsg = StringUtils.trim(rsetTGFMET.getString("TIPOMSG"));
                        percAviso = rsetTGFMET.getDouble("PERCAVISO");
                    } else {
                        tipoMsg = StringUtils.trim(rsetTGMCFG.getString("TIPOMSG"));
                        percAviso = rsetTGMCFG.getDouble("PERCAVISO");
                    }
                    // The adjusted forecast is PREVDESP + SUPLEMENTODESP + ANTECIPDESP +
                    // TRANSFDESP + TRANSFSALDODESP - REDUCAODESP, rounded to 2 places. For
                    // example, 1000 + 200 + 0 + 50 + 0 - 100 = 1150.00.
                    max = BigDecimalUtil.getRoundedDouble(rsetTGFMET.getDouble("PREVDESP")
                            + rsetTGFMET.getDouble("SUPLEMENTODESP") + rsetTGFMET.getDouble("ANTECIPDESP")
                            + rsetTGFMET.getDouble("TRANSFDESP") + rsetTGFMET.getDouble("TRANSFSALDODESP")
                            - rsetTGFMET.getDouble("REDUCAODESP"), 2);

                    double extras = 0d;
                    // A zero forecast is treated like a missing one only when the parameter is on
                    // and the config ignores unforeseen budgets.
                    if (consideraOrcamentoZeradoComoNaoPrevisto
                            && "S".equals(rsetTGMCFG.getString("IGNORCNAOPREV")) && max == 0)
                        continue;

                    // Pending amounts raise the limit only when the parameter is on and approval
                    // levels exist.
                    if (consideraOrcamentoPendenteComoValorExtra && temNivAprov()) {
                        extras = vlrExtras(parTGFMET);
                    }
                    max = BigDecimalUtil.getRoundedDouble(max + extras, 2);

                    printLogMeta("Validando metas nota " + nuNota + " nufin " + nuFin + " valor " + valor);
                    printLogMeta("Valor maximo calculado max " + max + " com extras " + extras);
                    // With the cache, the realized value is queried once per parameter set. A
                    // later row whose key is equal adds the cached value instead of querying
                    // again. Matching relies on equals/hashCode of ParametrosTGFMET.
                    if (usaCacheRealizado()) {
                        double realizado = 0;
                        if (cachevalor.containsKey(parTGFMET)) {
                            total += cachevalor.get(parTGFMET).doubleValue();
                        } else {
                            realizado = vlrRealizado(parTGFMET, rsetTGMCFG, BigDecimalUtil.getValueOrZero(nuNota),
                                    BigDecimalUtil.getValueOrZero(nuFin), campoSubstitutoPorCampo);
                            printLogMeta("Valor realizado " + realizado + " com totalnota " + total);
                            total = BigDecimalUtil.getRoundedDouble(realizado + total, 2);
                        }
                        cachevalor.put(parTGFMET, realizado);
                    } else {
                        double realizado = vlrRealizado(parTGFMET, rsetTGMCFG, BigDecimalUtil.getValueOrZero(nuNota),
                                BigDecimalUtil.getValueOrZero(nuFin), campoSubstitutoPorCampo);
                        printLogMeta("Valor realizado " + realizado + " com totalnota " + total);
                        total = BigDecimalUtil.getRoundedDouble(realizado + total, 2);
                        printLogMeta("Valor total " + total);
                    }

                    String msgTotalPrevTotalRealiz = String.format(
                            "Previsão ajustada: %,.2f" + "\n\t" + "Total Realizado: %,.2f", max, total);
                    // The budget counts as exceeded when total passes max. Below that, a warning
                    // fires when total passes percAviso percent of max. For example, max 1000 and
                    // percAviso 80 give a base of 800, so a total of 850 warns.
                    if (max < total) {
                        msg = "Orçamento de Despesas excedido !" + "\n" + msgTotalPrevTotalRealiz;
                    } else if (percAviso != 0) {
                        double baseAviso = BigDecimalUtil.getRoundedDouble(max * percAviso / 100, 2);
                        if (baseAviso < total) {
                            msg = "Orçamento de Despesas próximo do limite !" + "\n" + msgTotalPrevTotalRealiz
                                    + montaMensagem(parTGFMET);
                        }
                    }

                    if (StringUtils.getEmptyAsNull(msg) != null) {
                        if (usaCacheRealizado()) {
                            mensagensPorCamposSignificativos.put(parTGFMET, msg);
                        } else {
                            mensagens.add(msg);
                        }
                    }
                }

                // When this session property is true, the check becomes all-or-nothing. An
                // exceeded budget throws, and a budget within its limit returns true at once. That
                // return skips the remaining config rows and all release handling.
                boolean metaAcimaPermitidoLancaExcessao = JapeSession.getPropertyAsBoolean(
                        "nota.confirmada.meta.acima.permitido.lanca.excessao", "false");

                if (metaAcimaPermitidoLancaExcessao) {
                    if (max < total) {
                        if (StringUtils.getEmptyAsNull(msg) != null) {
                            throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E00970", new Exception(msg));
                        }
                        throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E00969",
                                new Exception("Rateio não realizado. Meta de Despesa acima do permitido."));
                    } else {
                        return true;
                    }
                }

                // With nothing to report, stale event-16 requests for nuFin are cleared. This
                // happens only when no release was requested earlier in this run.
                if (msg == null && !"S".equals(tipoMsg)) {
                    if (liberacoesSolicitadas.isEmpty()) {
                        LiberacaoAlcadaHelper.removeSolicitacoesNaoLiberadas(nuFin, "TGFFIN", BigDecimal.ZERO, 16);
                    }
                } else {
                    // The exceeded or warning text is overwritten here with the meta code and
                    // reference date. The date is dtEntSai only when TIPODATA is "E" and the
                    // delivery-date parameter is on; otherwise it is parDtRef.
                    if ("E".equals(rsetTGMCFG.getString("TIPODATA"))
                            && MGECoreParameter.getParameterAsBoolean("mge.utiliza.orcamento.dt.entrega.saida")) {
                        msg = String.format("\n Meta/Orçamento: %s %s", rsetTGMCFG.getBigDecimal("CODMETA"),
                                TimeUtils.formataDDMMYYYY(dtEntSai));
                    } else {
                        msg = String.format("\n Meta/Orçamento: %s %s", rsetTGMCFG.getBigDecimal("CODMETA"),
                                TimeUtils.formataDDMMYYYY(parTGFMET.parDtRef));
                    }
                    // With tipoMsg "S" the whole document value is requested. Otherwise only the
                    // excess is requested, capped at the document value. For example, max 1000 and
                    // total 1300 give 300 when valor is 500, and 200 when valor is 200.
                    double solicitado = 0;
                    if ("S".equals(tipoMsg)) {
                        solicitado = valor;
                    } else {
                        solicitado = total - max;
                        if (solicitado > valor) {
                            solicitado = valor;
                        }
                    }
                    printLogMeta("Valor solicitado " + solicitado + " tipoMsg " + tipoMsg + " total " + total + " max "
                            + max + " valor " + valor);

                    if ("S".equals(tipoMsg) || ("L".equals(tipoMsg) && max < total)) {
                        LiberacaoSolicitada liberacao = null;

                        // The requester defaults to the logged user. It is replaced by AD_REQUISIT
                        // from the note header when that column exists and holds a value.
                        BigDecimal codRequisit = AuthenticationInfo.getCurrent().getUserID();
                        if (nuNota != null && nuNota.intValue() != 0) {
                            DynamicVO cabVO = (DynamicVO) EntityFacadeFactory.getDWFFacade()
                                    .findEntityByPrimaryKeyAsVO("CabecalhoNota", nuNota);
                            if (DataDictionaryUtils.campoExisteEmTabela("AD_REQUISIT", "TGFCAB")
                                    && !BigDecimalUtil.isEmpty(cabVO.asBigDecimal("AD_REQUISIT"))) {
                                codRequisit = cabVO.asBigDecimal("AD_REQUISIT");
                            }
                        }

                        // With approval levels the request goes to incluirTGMTRA and no
                        // LiberacaoSolicitada is built, so the block below is skipped. Setting max
                        // to total stops the later max < total checks from firing for this row.
                        if (temNivAprov()) {
                            resultado = !incluirTGMTRA(rsetTGMCFG, parTGFMET, solicitado);
                            max = total;
                        } else if (nuFin.intValue() != 0) {
                            StringBuffer observacao = new StringBuffer();
                            BigDecimal sequencia = BigDecimal.ZERO;

                            if ("E".equals(rsetTGMCFG.getString("TIPODATA"))
                                    && MGECoreParameter.getParameterAsBoolean("mge.utiliza.orcamento.dt.entrega.saida")) {
                                observacao.append(String.format("Orçamento: %s %s", rsetTGMCFG.getBigDecimal("CODMETA"),
                                        TimeUtils.formataDDMMYYYY(dtEntSai)));
                            } else {
                                observacao.append(String.format("Orçamento: %s %s", rsetTGMCFG.getBigDecimal("CODMETA"),
                                        TimeUtils.formataDDMMYYYY(parTGFMET.parDtRef)));
                            }
                            if (parTGFMET.parCodEmp.intValue() != 0) {
                                observacao.append(" Empresa: ").append(parTGFMET.parCodEmp);
                            }
                            if (parTGFMET.parCodCenCus.intValue() != 0) {
                                observacao.append(" CR: ").append(parTGFMET.parCodCenCus);
                            }
                            if (parTGFMET.parCodNat.intValue() != 0) {
                                observacao.append(" Natureza: ").append(parTGFMET.parCodNat);
                            }
                            if (parTGFMET.parCodProj.intValue() != 0) {
                                observacao.append(" Projeto: ").append(parTGFMET.parCodProj);
                            }
                            if (parTGFMET.parCodParc.intValue() != 0) {
                                observacao.append(" Parceiro: ").append(parTGFMET.parCodParc);
                            }
                            if (parTGFMET.parCodReg.intValue() != 0) {
                                observacao.append(" Região: ").append(parTGFMET.parCodReg);
                            }
                            if (parTGFMET.parCodGer.intValue() != 0) {
                                observacao.append(" Gerente: ").append(parTGFMET.parCodGer);
                            }
                            if (parTGFMET.parCodVend.intValue() != 0) {
                                observacao.append(" Vendedor: ").append(parTGFMET.parCodVend);
                            }
                            if (parTGFMET.parCodCid.intValue() != 0) {
                                observacao.append(" Cidade: ").append(parTGFMET.parCodCid);
                            }
                            if (parTGFMET.parCodUf.intValue() != 0) {
                                observacao.append(" Cód.UF: ").append(parTGFMET.parCodUf);
                            }
                            if (parTGFMET.parCodPais.intValue() != 0) {
                                observacao.append(" Pais: ").append(parTGFMET.parCodPais);
                            }
                            if (parTGFMET.parCodTipParc.intValue() != 0) {
                                observacao.append(" Tip.Parc.: ").append(parTGFMET.parCodTipParc);
                            }
                            if (BigDecimalUtil.getValueOrZero(parTGFMET.parCodGrupoNat).intValue() != 0) {
                                observacao.append(" Grupo Nat.: ").append(parTGFMET.parCodGrupoNat);
                            }

                            // The counter is used as the sequence only when it is positive, and
                            // only then advanced. Otherwise the sequence stays 0.
                            if (sequenciaLiberacaoMetasDespesa > 0) {
                                sequencia = BigDecimal.valueOf(sequenciaLiberacaoMetasDespesa);
                            }

                            liberacao = new LiberacaoSolicitada(nuFin, "TGFFIN",
                                    16, sequencia, observacao.toString(),
                                    BigDecimalUtil.valueOf(max), BigDecimalUtil.valueOf(valor),
                                    BigDecimalUtil.valueOf(total), BigDecimal.ZERO, codRequisit);

                            if (sequencia.compareTo(BigDecimal.ZERO) > 0) {
                                sequenciaLiberacaoMetasDespesa++;
                            }
                        } else {
                            // Without a financial record, the request is keyed on the note header
                            // with an empty observation.
                            liberacao = new LiberacaoSolicitada(nuNota, "TGFCAB",
                                    16, BigDecimal.ZERO, "",
                                    BigDecimalUtil.valueOf(max), BigDecimalUtil.valueOf(valor),
                                    BigDecimalUtil.valueOf(total), BigDecimal.ZERO, codRequisit);
                        }

                        if (liberacao != null) {
                            liberacao.setCodTipOper(codTipOper);
                            liberacao.setCodCenCus(codCenCus);
                            // maiorMax is declared inside the loop and starts at 0, so this branch
                            // runs whenever max is not negative. It drops earlier unreleased
                            // event-16 requests for nuFin, both stored and in memory, before the
                            // current one is processed.
                            if (maiorMax <= max) {
                                maiorMax = max;

                                // Remove as liberações anteriores e mantém a atual, que possui o maior montante.
                                LiberacaoAlcadaHelper.removeSolicitacoesNaoLiberadas(nuFin, "TGFFIN",
                                        BigDecimal.ZERO, 16);
                                // Removing through the iterator avoids a
                                // ConcurrentModificationException while the collection is being
                                // walked.
                                Iterator<LiberacaoSolicitada> libIterator = liberacoesSolicitadas.iterator();
                                while (libIterator.hasNext()) {
                                    LiberacaoSolicitada lib = libIterator.next();
                                    if (lib.getChave().compareTo(nuFin) == 0) {
                                        libIterator.remove();
                                    }
                                }
                            }

                            // A non-zero released amount replaces max, so the exceeded test below
                            // compares total against what was actually released.
                            LiberacaoAlcadaHelper.processarLiberacao(liberacao);
                            if (BigDecimalUtil.getValueOrZero(liberacao.getVlrLiberado()).compareTo(BigDecimal.ZERO) != 0) {
                                max = liberacao.getVlrLiberado().doubleValue();
                            }
                            // For "S", the request stays open while the released amount is still
                            // below total.
                            boolean pedirSolicitacao = "S".equals(tipoMsg)
                                    && liberacao.getVlrLiberado().doubleValue() < total;
                            if (liberacao.isPendente() || pedirSolicitacao) {
                                resultado = false;
                                liberacoesSolicitadas.add(liberacao);
                                if (usaCacheRealizado()) {
                                    mensagensPorCamposSignificativos.put(parTGFMET, msg);
                                } else {
                                    mensagens.add(msg);
                                }
                            }
                            // Reaching here with resultado still true means no request is pending.
                            // An excess that the released amount does not cover is then rejected.
                            if (max < total && !isEstouroDeOrcamentoLiberado(liberacao, max) && resultado) {
                                throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E00971",
                                        new Exception("Despesa acima do permitido na liberação."));
                            }
                        }
                    } else if ("I".equals(tipoMsg)) {
                        LiberacaoAlcadaHelper.removeSolicitacoesNaoLiberadas(nuFin, "TGFFIN", BigDecimal.ZERO, 16);
                    } else {
                        if (usaCacheRealizado()) {
                            mensagensPorCamposSignificativos.put(parTGFMET, msg);
                        } else {
                            mensagens.add(msg);
                        }
                        LiberacaoAlcadaHelper.removeSolicitacoesNaoLiberadas(nuFin, "TGFFIN", BigDecimal.ZERO, 16);
                    }
                }
                if (usaCacheRealizado()) {
                    mensagens.addAll(mensagensPorCamposSignificativos.values());
                }
            }
        } finally {
            // Runs on every exit, including exceptions and the early return.
            JdbcWrapper.closeSession(jdbcWrapper);
        }
        return resultado;
    }

    /**
     * Output goes to standard out only while printLog is set.
     */
    private void printLogMeta(String log) {
        if (printLog) {
            System.out.println("[Metas] " + log);
        }
    }

    private void printVLRRealizado(String log1, double resultado) {
        printLogMeta(log1 + " Realizado calculado para " + resultado);
    }

    /**
     * True only for event 16 with a positive released amount covering the request total, and only
     * when no approval levels exist. For example, a total of 1300 with 1300 released gives true;
     * with 1200 released it gives false.
     */
    public static boolean isEstouroDeOrcamentoLiberado(LiberacaoSolicitada liberacao, double vlrLiberado)
            throws Exception {
        boolean ehEvento16 = liberacao.getEvento() == 16;
        boolean montanteLiberado = vlrLiberado > 0
                && vlrLiberado >= BigDecimalUtil.getValueOrZero(liberacao.getVlrTotal()).doubleValue();
        boolean temNivelDeAprovacao = temNivAprov();

        return !temNivelDeAprovacao && ehEvento16 && montanteLiberado;
    }

    /**
     * Commitment ("C") and "M" transfers are excluded. When nuNota is zero, status "A" rows are
     * also filtered out.
     */
    public static Collection listTransferencias(BigDecimal nuFin, BigDecimal nuNota) throws Exception {

        String where = "this.NUFIN = ? AND this.NUNOTA = ? AND this.TIPO <> 'C' AND this.TIPO <> 'M'";

        if (BigDecimalUtil.getValueOrZero(nuNota).intValue() == 0)
            where = where + "AND STATUS <> 'A'";

        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

        return dwfEntityFacade.findByDynamicFinder(new FinderWrapper("Transferencia", where, new Object[] { nuFin, nuNota }));
    }

    /**
     * Matches by note only, across any financial record, always excluding status "A".
     */
    public static Collection listTransferencias(BigDecimal nuNota) throws Exception {

        String where = "this.NUNOTA = ? AND this.TIPO <> 'C' AND this.TIPO <> 'M' AND STATUS <> 'A'";

        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

        return dwfEntityFacade.findByDynamicFinder(new FinderWrapper("Transferencia", where, new Object[] {nuNota }));
    }

    public static boolean existeTransfCompAnteriores(BigDecimal nuNota) throws Exception {
        // Verifica se há transferências de compromisso vindas das notas de origem.
        StringBuffer whereBuf = new StringBuffer();
        // Only commitment transfers whose note is an origin of nuNota count; the self-reference is
        // excluded.
        whereBuf.append(" this.TIPO = 'C' ");
        whereBuf.append(" AND TGMTRA.NUNOTA IN ( ");
        whereBuf.append("   SELECT DISTINCT VAR.NUNOTAORIG ");
        whereBuf.append("   FROM TGFVAR VAR ");
        whereBuf.append("   WHERE VAR.NUNOTA = ? ");
        whereBuf.append("     AND VAR.NUNOTA <> VAR.NUNOTAORIG) ");

        FinderWrapper finder = new FinderWrapper("Transferencia", whereBuf.toString(), new Object[] {nuNota });
        finder.setOrderBy(" this.CODMETA, this.CODCENCUS, this.CODNAT, this.CODPROJ, this.SEQUENCIAITE ");

        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
        Collection<?> compromAnt = dwfEntityFacade.findByDynamicFinder(finder);

        return !compromAnt.isEmpty();
    }
}
